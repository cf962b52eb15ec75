package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import javax.swing.filechooser.FileNameExtensionFilter;

/** A file type named by its extension (without dot, lower case); DIRECTORY stands for folders. */
public class NameFilter extends FileExtension {

	public static final NameFilter DIRECTORY = new NameFilter("", true);

	private final String extension;
	private final boolean directory;

	public NameFilter(String extension) {
		this(extension, false);
	}

	private NameFilter(String extension, boolean directory) {
		this.directory = directory;
		String e = extension == null ? "" : extension.trim();
		this.extension = (e.startsWith(".") ? e.substring(1) : e).toLowerCase(Locale.ROOT);
	}

	/** The type of the file, from the extension of its name. */
	public NameFilter(File file) {
		this(extensionOfName(file.getName()));
	}

	private static String extensionOfName(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 || dot < name.lastIndexOf(File.separatorChar) ? "" : name.substring(dot + 1);
	}

	public static NameFilter from(String fileName) {
		return new NameFilter(extensionOfName(fileName));
	}

	public static NameFilter of(File file) {
		return file.isDirectory() ? DIRECTORY : new NameFilter(file);
	}

	public static NameFilter of(Path path) {
		return Files.isDirectory(path) ? DIRECTORY : from(path.getFileName().toString());
	}

	public static NameFilter forFile(File file) {
		return of(file);
	}

	public static NameFilter typeOf(File file) {
		return of(file);
	}

	public static NameFilter extension(Path path) {
		return from(path.getFileName().toString());
	}

	/** The extensions of the types, for a file chooser filter. */
	public static String[] extensionsOf(List<NameFilter> types) {
		return types.stream().map(t -> t.extension).toArray(String[]::new);
	}

	/** The extension with its dot, empty for DIRECTORY. */
	public String getExtension() {
		return this.extension.isEmpty() ? "" : "." + this.extension;
	}

	public String getSuffix() {
		return getExtension();
	}

	/** The extension without its dot, as the type is named. */
	public String getName() {
		return this.extension;
	}

	public FileNameExtensionFilter getFilter() {
		return new FileNameExtensionFilter(this.extension, this.extension);
	}

	/** True when the file name has this extension. */
	public boolean accepts(String fileName) {
		return !this.extension.isEmpty() && equals(from(fileName));
	}

	public boolean matches(Path path) {
		return !this.extension.isEmpty() && equals(extension(path));
	}

	/** The name with this extension: in place of the name's own extension when replace is true, else appended unless already there. */
	public String toFileName(String name, boolean replace) {
		String own = extensionOfName(name);
		if (replace && !own.isEmpty()) {
			name = name.substring(0, name.length() - own.length() - 1);
		} else if (own.equalsIgnoreCase(this.extension)) {
			return name;
		}
		return name + getExtension();
	}

	public String format(String name) {
		return toFileName(name, false);
	}

	public String resolve(String name, boolean replace) {
		return toFileName(name, replace);
	}

	public Path resolve(Path path, boolean replace) {
		return path.resolveSibling(toFileName(path.getFileName().toString(), replace));
	}

	public Path withExtension(Path path, boolean replace) {
		return resolve(path, replace);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NameFilter && ((NameFilter) o).extension.equals(this.extension) && ((NameFilter) o).directory == this.directory;
	}

	@Override
	public int hashCode() {
		return this.extension.hashCode();
	}

	/** The extension with its dot, as 001 IRvFileExt.RvFileExt shows it (file names are built with it). */
	@Override
	public String toString() {
		return getExtension();
	}
}
