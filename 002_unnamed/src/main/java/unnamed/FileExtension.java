package unnamed;

import java.nio.file.Path;

/**
 * A file type, known by the extension of file names.
 */
public abstract class FileExtension {

	/**
	 * The type of names without extension.
	 */
	public static final FileExtension NONE = new NameFilter("");

	/**
	 * The type given to a source that has none of its own.
	 */
	public static final FileExtension DEFAULT = NONE;

	/**
	 * The type of the file name, from its extension.
	 */
	public static FileExtension of(String fileName) {
		return NameFilter.from(fileName);
	}

	/**
	 * The file name without its extension.
	 */
	public static Path baseName(Path fileName) {
		Path last = fileName.getFileName();
		String name = last == null ? "" : last.toString();
		int dot = name.lastIndexOf('.');
		return dot <= 0 ? fileName : fileName.resolveSibling(name.substring(0, dot));
	}

	/**
	 * The name with this type's extension: in place of the name's own extension when
	 * replace is true, else appended unless already there.
	 */
	public abstract String toFileName(String name, boolean replace);

	public String getFileName(String baseName, boolean replace) {
		return toFileName(baseName, replace);
	}

	/** True when the file's name has this type (none has no type). */
	public boolean accepts(java.io.File file) {
		return file != null && !equals(NONE) && equals(of(file.getName()));
	}
}
