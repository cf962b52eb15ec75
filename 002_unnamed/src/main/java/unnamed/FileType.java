package unnamed;

/**
 * The kinds of files the program writes by itself, with their extension.
 */
public enum FileType {
	LOG("log");

	private final String ext;

	FileType(String ext) {
		this.ext = ext;
	}

	/** The extension with its leading dot. */
	public String extension() {
		return "." + ext;
	}
}
