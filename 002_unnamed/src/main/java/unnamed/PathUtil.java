package unnamed;

import java.io.File;

/** Small helpers for file paths and keys. */
public final class PathUtil {

	private PathUtil() {
	}

	/** The file of the given name: inside the given folder, or beside the given file. */
	public static File resolve(File base, String name) {
		if (base == null) return new File(name);
		return base.isDirectory() ? new File(base, name) : new File(base.getParentFile(), name);
	}

	/** The file of the given name inside the given folder. */
	public static File resolve(java.nio.file.Path folder, String name) {
		return folder == null ? new File(name) : folder.resolve(name).toFile();
	}

	/** The key padded to its full length (see {@link LicenseChecker#padKey}). */
	public static String padKey(String key) {
		return LicenseChecker.padKey(key);
	}
}
