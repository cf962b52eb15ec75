package unnamed;

import java.io.File;

/**
 * What a group file format allows when importing: a transform with units, inverted axes
 * (kept in subfolders), detection of its own coordinate system, and rebuilt primitives
 * (overwriting the plain shapes).
 */
public interface ImportCapabilities {

	default boolean supportsUnits() {
		return true;
	}

	default boolean supportsSubfolders() {
		return supportsUnits();
	}

	/**
	 * Whether the file gives its own coordinate system.
	 */
	default boolean supportsRecall(File file) {
		return false;
	}

	default boolean supportsOverwrite() {
		return true;
	}

	/** The main file type of the format; none for a format of no known file type. */
	default NameFilter getType() {
		return new NameFilter("");
	}
}
