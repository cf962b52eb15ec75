package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A report of titled entries, in the order they were made, written out as text.
 */
public class HelpInfo {

	private final Map<String, String> entries = new LinkedHashMap<>();

	public HelpInfo() {
	}

	/**
	 * A report holding one entry.
	 */
	public HelpInfo(String title, String text) {
		set(title, text);
	}

	/**
	 * Sets the entry of the title, replacing an earlier one.
	 */
	public void set(String title, String text) {
		entries.put(title != null ? title : "", text != null ? text : "");
	}

	/**
	 * Appends the text to the entry of the title.
	 */
	public void add(String title, String text) {
		String key = title != null ? title : "";
		String value = text != null ? text : "";
		entries.merge(key, value, (a, b) -> a.isEmpty() ? b : a + "\n" + b);
	}

	public void report(String title, String text) {
		add(title, text);
	}

	/**
	 * Appends the text to the entry of the title (as 001 RvMessageManager.logMessage), and to the debug log when
	 * asked; a missing title or text is dropped.
	 */
	public void log(String title, String text, boolean alsoToConsole) {
		if (title == null || text == null) {
			return;
		}
		add(title, text);
		if (alsoToConsole) {
			Log.Logger2.debug(title + ": " + text);
		}
	}

	public void clear() {
		entries.clear();
	}

	public void reset() {
		clear();
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	/**
	 * The whole report: each title followed by its text.
	 */
	public String getEntries() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : entries.entrySet()) {
			if (!entry.getKey().isEmpty()) {
				sb.append(entry.getKey()).append('\n');
			}
			sb.append(entry.getValue()).append('\n');
		}
		return sb.toString();
	}

	public String getText() {
		return getEntries();
	}

	public String getSummary() {
		return getEntries();
	}

	/**
	 * The texts of the entries without their titles.
	 */
	public String getDetails() {
		return String.join("\n", entries.values());
	}

	/** True when the report holds nothing worth keeping, so that its view may be dismissed. */
	public boolean isDismissable() {
		return isEmpty();
	}
}
