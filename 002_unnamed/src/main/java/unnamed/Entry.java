package unnamed;

import java.util.Calendar;

/**
 * A stored entry: a text over a time span, or a named file of a folder.
 */
public class Entry {

	private String text;
	private final Calendar start = Calendar.getInstance();
	private final Calendar end = Calendar.getInstance();
	private String directory;
	private String name;

	public Entry() {
	}

	public Entry(String directory, String name) {
		this.directory = directory;
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * The start of the span; changed in place.
	 */
	public Calendar getStart() {
		return start;
	}

	/**
	 * The end of the span; changed in place.
	 */
	public Calendar getEnd() {
		return end;
	}

	public String getDirectory() {
		return directory;
	}

	public String getName() {
		return name;
	}
}
