package unnamed;

/** Point cloud file formats (text ones and E57) that can be read and written, each with its file type. */
public enum ParseOptions implements LicenseSource {
	XYZ("XYZ", "xyz"),
	PTS("PTS", "pts"),
	PTX("PTX", "ptx"),
	E57("E57", "e57");

	private final String displayName;
	private final NameFilter nameFilter;

	ParseOptions(String displayName, String extension) {
		this.displayName = displayName;
		this.nameFilter = new NameFilter(extension);
	}

	public String getDisplayName() { return displayName; }
	public NameFilter getNameFilter() { return nameFilter; }
	public NameFilter getFormat() { return nameFilter; }

	@Override public FileExtension[] getFileTypes() { return new FileExtension[] { nameFilter }; }
	@Override public boolean isLicensed() { return FeatureLicence.getReady(); }
}
