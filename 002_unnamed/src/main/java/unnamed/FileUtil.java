package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

import util.RvUtilFile;

/**
 * File and folder helpers. The helpers that change files return whether they succeeded
 * instead of throwing.
 */
public final class FileUtil {

	/** The empty path, standing for "no path set". */
	public static final Path EMPTY_PATH = Paths.get("");
	public static final Path EMPTY = EMPTY_PATH;
	/** The path used when none can be found: the empty path, as 001 RvUtilFile.PATH_EMPTY. */
	public static final Path DEFAULT_PATH = EMPTY_PATH;
	public static final Path defaultPath = DEFAULT_PATH;
	/** The folder the program was started in, the root of its data. */
	public static final Path root = EMPTY_PATH.toAbsolutePath();

	private FileUtil() {
	}

	/**
	 * The existing image for the file: the file itself, else the file named with the extension of one of
	 * the formats (added, or replacing its own with replace); null when none exists.
	 */
	public static File findImage(File file, boolean replace, ImageFormat... formats) {
		if (file == null) {
			return null;
		}
		if (file.isFile()) {
			return file;
		}
		for (ImageFormat format : formats) {
			File candidate = new File(file.getParentFile(), format.withExtension(file.getName(), replace));
			if (candidate.isFile()) {
				return candidate;
			}
		}
		return null;
	}

	// ---- names

	/**
	 * The name of the file without its folder and extension.
	 */
	public static String baseName(String path) {
		return stripExtension(new File(path).getName());
	}

	public static String getBaseName(String path) {
		return baseName(path);
	}

	public static String stripExtension(String name) {
		int dot = name.lastIndexOf('.');
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return dot > sep + 1 ? name.substring(0, dot) : name;
	}

	public static File stripExtension(File file) {
		return new File(file.getParentFile(), stripExtension(file.getName()));
	}

	/** The name with the text put before its extension (001 RvUtilFile.appendBeforeExtension). */
	public static String stripSuffix(String name, String suffix) {
		return RvUtilFile.appendBeforeExtension(name, suffix);
	}

	/**
	 * The extension of the file name without its dot, empty when it has none.
	 */
	public static String extensionOf(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot + 1) : "";
	}

	public static NameFilter detectNameFilter(Path path) {
		return NameFilter.of(path);
	}

	public static NameFilter nameFilterOf(Path path) {
		return NameFilter.extension(path);
	}

	/**
	 * The name without the characters not allowed in file names (001 RvUtilFile.sanitizeForFile).
	 */
	public static String normalize(String name) {
		return RvUtilFile.sanitizeForFile(name).toString();
	}

	/**
	 * The text without the characters not allowed in file names, trimmed (001 RvUtilFile.sanitizeForFile).
	 */
	public static String sanitize(String name) {
		return name == null ? "" : RvUtilFile.sanitizeForFile(name).toString();
	}

	/**
	 * The path as text, cut in its middle to at most the given length.
	 */
	public static String shorten(Path path, int maxLength) {
		return RvUtilFile.shorten(path, maxLength);
	}

	public static String abbreviate(Path path, int maxLength) {
		return shorten(path, maxLength);
	}

	public static Path getPath(String first, String... more) {
		return Paths.get(first, more);
	}

	public static Path toPath(String first, String... more) {
		return Paths.get(first, more);
	}

	public static Path resolve(Path path) {
		return path.toAbsolutePath().normalize();
	}

	/**
	 * The path as text with '/' separators (001 RvUtilFile.convertDelimsUnix), null for null.
	 */
	public static String checkExists(Path path) {
		return path != null ? RvUtilFile.convertDelimsUnix(path) : null;
	}

	/**
	 * Switches of the callers; none are set.
	 */
	public static int[] getFlags() {
		return null;
	}

	// ---- tests

	public static boolean exists(Path path) {
		return path != null && Files.exists(path);
	}

	public static boolean exists(File file) {
		return file != null && file.exists();
	}

	public static boolean isDirectory(Path path) {
		return path != null && Files.isDirectory(path);
	}

	public static boolean isFile(Path path) {
		return path != null && Files.isRegularFile(path);
	}

	public static boolean isWritable(File file) {
		return file != null && Files.isWritable(file.toPath());
	}

	public static boolean isWritableDirectory(Path path) {
		return isDirectory(path) && Files.isWritable(path);
	}

	// ---- folders

	public static boolean ensureDirectory(Path dir) {
		if (dir == null) {
			return false;
		}
		try {
			Files.createDirectories(dir);
			return true;
		} catch (IOException | InvalidPathException e) {
			return false;
		}
	}

	public static boolean ensureDirectories(Path dir) {
		return ensureDirectory(dir);
	}

	public static boolean ensureDir(Path dir) {
		return ensureDirectory(dir);
	}

	public static boolean ensureExists(Path dir) {
		return ensureDirectory(dir);
	}

	/**
	 * Makes sure the folder exists and is empty, asking first when prompt is set.
	 */
	public static boolean ensureExists(Path dir, boolean prompt) {
		return prepareDirectory(dir, prompt);
	}

	public static boolean createDirectories(Path dir) {
		return ensureDirectory(dir);
	}

	/**
	 * Creates the folder; with clean set an existing folder is emptied.
	 */
	public static boolean createDirectory(Path dir, boolean clean) {
		return clean ? prepareDirectory(dir, false) : ensureDirectory(dir);
	}

	/**
	 * Creates the folder, or an empty file when asFile is set, with its parent folders.
	 */
	public static boolean create(Path path, boolean asFile) {
		if (!asFile) {
			return ensureDirectory(path);
		}
		try {
			ensureDirectory(path.getParent());
			if (!Files.exists(path)) {
				Files.createFile(path);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Creates the folder when needed and deletes what it holds, asking first when prompt is set
	 * (001 RvUtilFile.ensureEmptyDirectory).
	 */
	public static boolean prepareDirectory(Path dir, boolean prompt) {
		return RvUtilFile.ensureEmptyDirectory(dir, prompt);
	}

	public static boolean reset(Path dir, boolean prompt) {
		return prepareDirectory(dir, prompt);
	}

	/**
	 * Makes sure the target folder exists and is empty, asking first when prompt is set.
	 */
	public static boolean prepareTarget(Path target, boolean prompt) {
		return prepareDirectory(target, prompt);
	}

	/** Whether the file can be opened for writing (001 RvUtilFile.isAvailableForWriting). */
	public static boolean prepareOutputFile(String path) {
		return path != null && RvUtilFile.isAvailableForWriting(path);
	}

	/**
	 * Deletes what the folder holds; with self set, the folder too.
	 */
	public static boolean clear(Path dir, boolean self) {
		return self ? deleteDirectory(dir) : clearDirectory(dir);
	}

	public static boolean clearDir(Path dir, boolean self) {
		return clear(dir, self);
	}

	public static boolean clearDirectory(Path dir) {
		if (dir == null || !Files.isDirectory(dir)) {
			return dir != null && !Files.exists(dir);
		}
		try {
			FileUtils.cleanDirectory(dir.toFile());
			return true;
		} catch (IOException | IllegalArgumentException e) {
			return false;
		}
	}

	public static boolean deleteDirectory(Path dir) {
		return delete(dir, true);
	}

	/**
	 * Deletes the folder with what it holds; with quiet set, a folder that cannot be
	 * deleted is left in place for deletion on exit.
	 */
	public static boolean deleteDirectory(Path dir, boolean quiet) {
		boolean deleted = deleteDirectory(dir);
		if (!deleted && quiet && dir != null) {
			dir.toFile().deleteOnExit();
		}
		return deleted;
	}

	// ---- files

	/** Empties a folder, keeping it (001 RvUtilFile.cleanDirectory); deletes anything else. */
	public static boolean delete(Path path) {
		return isDirectory(path) ? clearDirectory(path) : delete(path, false);
	}

	/**
	 * Deletes the file or empty folder, or with recursive set any folder with what it holds.
	 * A missing path counts as deleted.
	 */
	public static boolean delete(Path path, boolean recursive) {
		if (path == null) {
			return false;
		}
		try {
			if (recursive && Files.isDirectory(path)) {
				FileUtils.deleteDirectory(path.toFile());
			} else {
				Files.deleteIfExists(path);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean delete(File file) {
		return file != null && delete(file.toPath(), false);
	}

	public static boolean delete(File file, boolean recursive) {
		return file != null && delete(file.toPath(), recursive);
	}

	/** Copies the file, or the folder with all it holds, to the target (001 RvUtilFile.copyFolder). */
	public static boolean copy(Path source, Path target) {
		return RvUtilFile.copyFolder(source, target);
	}

	/** Copies the source file onto the target (target first, as 001 RvUtilFile.copyFile). */
	public static boolean copyFile(File target, File source) {
		return RvUtilFile.copyFile(target, source);
	}

	public static String readString(Path path) throws IOException {
		return Files.readString(path, StandardCharsets.UTF_8);
	}

	/**
	 * The files of the folder of the given type, in its sub-folders too when recursive.
	 */
	public static List<File> listFiles(File dir, FileExtension type, boolean recursive) {
		List<File> result = new ArrayList<>();
		File[] files = dir != null ? dir.listFiles() : null;
		if (files == null) {
			return result;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (recursive) {
					result.addAll(listFiles(file, type, true));
				}
			} else if (type == null || type.equals(FileExtension.of(file.getName()))) {
				result.add(file);
			}
		}
		return result;
	}

	/**
	 * The archive, or null when it cannot be opened.
	 */
	public static ZipFile openZip(File file) {
		try {
			return new ZipFile(file);
		} catch (IOException e) {
			return null;
		}
	}
}
