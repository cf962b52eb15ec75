package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import io.gen.ZipUtils;

/**
 * Checks of files and archive entries, and compression of a folder into an archive of a
 * given type.
 */
public final class ExtensionChecker {

	private ExtensionChecker() {
	}

	/**
	 * Compresses the folder into an archive beside it, named after it with the type's
	 * extension.
	 */
	public static boolean compress(Path folder, String comments, NameFilter type, boolean verbose) {
		Path archive = folder.resolveSibling(type.toFileName(folder.getFileName().toString(), false));
		return ZipUtils.zipFolder(folder, comments, archive, verbose);
	}

	/**
	 * Whether the file exists and can be read from its start.
	 */
	public static boolean isValid(String fileName) throws IOException {
		Path path = Paths.get(fileName);
		if (!Files.isRegularFile(path) || Files.size(path) == 0) {
			return false;
		}
		try (InputStream in = Files.newInputStream(path)) {
			return in.read() >= 0;
		}
	}

	/**
	 * The entry of the archive at the path, or null.
	 */
	public static ZipEntry findEntry(Path path, ZipFile archive) {
		String name = path.toString().replace('\\', '/');
		ZipEntry entry = archive.getEntry(name);
		if (entry == null && name.startsWith("/")) {
			entry = archive.getEntry(name.substring(1));
		}
		return entry;
	}
}
