package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * File and folder helpers. The helpers that change files return whether they succeeded
 * instead of throwing.
 */
public final class FileUtil {

	/** The empty path, standing for "no path set". */
	public static final Path EMPTY_PATH = Paths.get("");
	public static final Path EMPTY = EMPTY_PATH;
	/** The folder files go to when none is chosen: the user's home folder. */
	public static final Path DEFAULT_PATH = Paths.get(System.getProperty("user.home"));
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

	public static String stripSuffix(String name, String suffix) {
		return name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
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
	 * The name in composed Unicode form.
	 */
	public static String normalize(String name) {
		return Normalizer.normalize(name, Normalizer.Form.NFC);
	}

	/**
	 * The text with the characters not allowed in file names replaced by underscores.
	 */
	public static String sanitize(String name) {
		return name == null ? "" : name.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}

	/**
	 * The path as text, cut in its middle to at most the given length.
	 */
	public static String shorten(Path path, int maxLength) {
		String text = String.valueOf(path);
		if (text.length() <= maxLength || maxLength < 5) {
			return text;
		}
		int head = (maxLength - 3) / 2;
		return text.substring(0, head) + "..." + text.substring(text.length() - (maxLength - 3 - head));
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
	 * The path as text when it exists, else null.
	 */
	public static String checkExists(Path path) {
		return path != null && Files.exists(path) ? path.toString() : null;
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
	 * Makes sure the folder exists and, when asked, that it can be written.
	 */
	public static boolean ensureExists(Path dir, boolean writable) {
		return ensureDirectory(dir) && (!writable || Files.isWritable(dir));
	}

	public static boolean createDirectories(Path dir) {
		return ensureDirectory(dir);
	}

	/**
	 * Creates the folder; with clean set an existing folder is emptied.
	 */
	public static boolean createDirectory(Path dir, boolean clean) {
		return clean ? prepareDirectory(dir, true) : ensureDirectory(dir);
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
	 * Creates the folder when needed and, when clean is set, deletes what it holds.
	 */
	public static boolean prepareDirectory(Path dir, boolean clean) {
		if (!ensureDirectory(dir)) {
			return false;
		}
		return !clean || clearDirectory(dir);
	}

	public static boolean reset(Path dir, boolean keepFiles) {
		return prepareDirectory(dir, !keepFiles);
	}

	/**
	 * Makes the folder of the target and, when replace is set, deletes an existing target.
	 */
	public static boolean prepareTarget(Path target, boolean replace) {
		if (target == null || !ensureDirectory(target.toAbsolutePath().getParent())) {
			return false;
		}
		return !Files.exists(target) || (replace && delete(target, true));
	}

	public static boolean prepareOutputFile(String path) {
		return path != null && prepareTarget(Paths.get(path), true);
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

	public static boolean delete(Path path) {
		return delete(path, false);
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

	public static boolean copy(Path source, Path target) {
		try {
			ensureDirectory(target.toAbsolutePath().getParent());
			Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Copies the source file onto the target (target first, as 001 RvUtilFile.copyFile). */
	public static boolean copyFile(File target, File source) {
		return copy(source.toPath(), target.toPath());
	}

	/**
	 * Copies the file to the target; an existing target is replaced only when replace is set.
	 */
	public static boolean copyInto(File source, File target, boolean replace) {
		if (target.exists() && !replace) {
			return false;
		}
		return copy(source.toPath(), target.toPath());
	}

	public static String readString(Path path) throws IOException {
		return Files.readString(path, StandardCharsets.UTF_8);
	}

	/**
	 * The files of the folder of the given type, in its sub-folders too when recursive.
	 */
	public static List<File> listFiles(File dir, FileFilter2 type, boolean recursive) {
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
			} else if (type == null || type.equals(FileFilter2.of(file.getName()))) {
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
