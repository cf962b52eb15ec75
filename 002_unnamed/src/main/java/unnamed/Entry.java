package unnamed;

import java.util.Date;

/**
 * A stored entry: a text over a time span, or a named file of a folder.
 */
public class Entry {

	private String text;
	private final Date start = new Date();
	private final Date end = new Date();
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
	public Date getStart() {
		return start;
	}

	/**
	 * The end of the span; changed in place.
	 */
	public Date getEnd() {
		return end;
	}

	public String getDirectory() {
		return directory;
	}

	public String getName() {
		return name;
	}
}
