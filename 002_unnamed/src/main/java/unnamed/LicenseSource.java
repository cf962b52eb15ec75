package unnamed;

/** A group of importable file types, open only while the licence covers it. */
public interface LicenseSource {

	/** The group holding no file type. */
	LicenseSource DEFAULT = new LicenseSource() {

		@Override
		public FileFilter2[] getFileTypes() {
			return new FileFilter2[0];
		}

		@Override
		public boolean isLicensed() {
			return true;
		}
	};

	FileFilter2[] getFileTypes();

	boolean isLicensed();
}
