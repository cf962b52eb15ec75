package unnamed;

/**
 * Naming of the block files of a reader: their extension and chooser filter.
 */
public class BlockConfig {

	private final String extension;
	private final NameFilter fileType;

	public BlockConfig(String extension, NameFilter fileType) {
		this.extension = extension;
		this.fileType = fileType;
	}

	/** @return the file extension */
	public String getFileName() {
		return extension;
	}

	/** @return the file name of block {@code index} */
	public String getFileName(int index) {
		return index + extension;
	}

	public NameFilter getFileType() {
		return fileType;
	}
}
