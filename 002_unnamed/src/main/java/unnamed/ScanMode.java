package unnamed;

/**
 * How the thumbnail tool walks the folders for images (the locator filter of LocatorHelper): the high-resolution
 * stations only, the scans only, or both; NONE when no mode was given, which takes both too.
 */
public enum ScanMode {
	NONE, UHD_ONLY, SCAN_ONLY, BOTH;
}
