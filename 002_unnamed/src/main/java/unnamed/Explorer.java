package unnamed;

import java.awt.Desktop;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A location given as text and read either as a file path or as a URI; it can be opened
 * in the system's file explorer or browser.
 */
public class Explorer {

	private String text;
	private Class<?> valueClass;
	private Object resolved;

	public Explorer() {
		this((String) null, Path.class, false);
	}

	public Explorer(Path path) {
		this.text = path != null ? path.toString() : null;
		this.valueClass = Path.class;
		this.resolved = path;
	}

	public Explorer(java.io.File file) {
		this(file != null ? file.toPath() : null);
	}

	public Explorer(URI uri) {
		this.text = uri != null ? uri.toString() : null;
		this.valueClass = URI.class;
		this.resolved = uri;
	}

	public Explorer(String text, Class<?> valueClass) {
		this(text, valueClass, true);
	}

	/**
	 * @param resolveNow read the text at once instead of on first use
	 */
	public Explorer(String text, Class<?> valueClass, boolean resolveNow) {
		this.text = text;
		this.valueClass = valueClass != null ? valueClass : Path.class;
		if (resolveNow) {
			resolve(false);
		}
	}

	/**
	 * Reads the text as the value class; returns null when it cannot be read.
	 *
	 * @param force read again even when already read
	 */
	public Object resolve(boolean force) {
		if (resolved != null && !force) {
			return resolved;
		}
		resolved = null;
		if (text == null || text.isEmpty()) {
			return null;
		}
		try {
			resolved = valueClass == URI.class ? new URI(text) : Paths.get(text);
		} catch (URISyntaxException | InvalidPathException e) {
			resolved = null;
		}
		return resolved;
	}

	/** Whether the value is a file path (a path, or a file: URI), as 001 HyperPath.isPath(). */
	public boolean isResolved() {
		return toPath() != null;
	}

	public boolean isLocal() {
		if (valueClass != URI.class) {
			return true;
		}
		URI uri = getUri();
		return uri != null && "file".equalsIgnoreCase(uri.getScheme());
	}

	public boolean isReadable() {
		Path path = toPath();
		return path != null && Files.isReadable(path);
	}

	public Path getPath() {
		return toPath();
	}

	public Path toPath() {
		Object value = resolve(false);
		if (value instanceof Path) {
			return (Path) value;
		}
		if (value instanceof URI && isLocal()) {
			return Paths.get((URI) value);
		}
		return null;
	}

	public URI getUri() {
		return getUri(false);
	}

	/** The value as a URI; with force, the text is read again. */
	public URI getUri(boolean force) {
		Object value = resolve(force);
		if (value instanceof URI) {
			return (URI) value;
		}
		return value instanceof Path ? ((Path) value).toUri() : null;
	}

	/** The name shown for the location: its file name, or its text. */
	public String getDisplayName() {
		Path path = toPath();
		if (path != null && path.getFileName() != null) {
			return path.getFileName().toString();
		}
		return text != null ? text : "";
	}

	public Class<?> getValueClass() {
		return valueClass;
	}

	public void setValueClass(Class<?> valueClass) {
		this.valueClass = valueClass;
		resolve(true);
	}

	@Override
	public String toString() {
		return text != null ? text : "";
	}

	/**
	 * Whether the text names a URI with a scheme other than a drive letter.
	 */
	public static boolean isUri(String value) {
		if (value == null) {
			return false;
		}
		try {
			String scheme = new URI(value).getScheme();
			return scheme != null && scheme.length() > 1;
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * The text as a URL, or null when it is none.
	 */
	public static URL toUrl(String value) {
		if (!isUri(value)) {
			return null;
		}
		try {
			return new URI(value).toURL();
		} catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Opens the file or folder with the system's application for it.
	 */
	public static boolean open(Path path) {
		if (path == null || !Desktop.isDesktopSupported()) {
			return false;
		}
		try {
			Desktop.getDesktop().open(path.toFile());
			return true;
		} catch (IOException | IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Opens the folder of the path, or the path itself when it is a folder.
	 */
	public static boolean openDirectory(Path path) {
		if (path == null) {
			return false;
		}
		return open(Files.isDirectory(path) ? path : path.getParent());
	}
}
