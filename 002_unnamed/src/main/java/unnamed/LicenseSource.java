package unnamed;

/** A group of importable file types, open only while the licence covers it. */
public interface LicenseSource {

	/** The group holding no file type. */
	LicenseSource DEFAULT = new LicenseSource() {

		@Override
		public FileExtension[] getFileTypes() {
			return new FileExtension[0];
		}

		@Override
		public boolean isLicensed() {
			return true;
		}
	};

	FileExtension[] getFileTypes();

	boolean isLicensed();

	/** The family of the file types: a group of files, unless the source says otherwise (clouds). */
	default FileTypeRegistry getStorageType() {
		return FileTypeRegistry.GROUP;
	}

	/** Whether the file types are imported offline only; cloud sources say otherwise. */
	default boolean isOfflineOnly() {
		return true;
	}
}
