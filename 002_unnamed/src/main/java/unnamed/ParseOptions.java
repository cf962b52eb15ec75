package unnamed;

/** Point cloud text formats that can be read and written, each with its file type. */
public enum ParseOptions implements LicenseSource {
	XYZ("XYZ", "xyz");

	private final String displayName;
	private final NameFilter nameFilter;

	ParseOptions(String displayName, String extension) {
		this.displayName = displayName;
		this.nameFilter = new NameFilter(extension);
	}

	public String getDisplayName() { return displayName; }
	public NameFilter getNameFilter() { return nameFilter; }
	public NameFilter getFormat() { return nameFilter; }

	@Override public FileFilter2[] getFileTypes() { return new FileFilter2[] { nameFilter }; }
	@Override public boolean isLicensed() { return FeatureLicence.getReady(); }
}
