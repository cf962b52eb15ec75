package unnamed;

/** How the thumbnail tool walks the folders for images; NONE when no mode was given. */
public enum ScanMode {
	NONE;
}
