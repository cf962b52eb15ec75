package unnamed;

/** One licence found in a licence list file: its key and the text of the licence. */
public class LicenseEntry {

	private final String key;
	private final String text;

	public LicenseEntry(String key, String text) {
		this.key = key;
		this.text = text;
	}

	public String getKey() {
		return this.key;
	}

	public String getText() {
		return this.text;
	}
}
