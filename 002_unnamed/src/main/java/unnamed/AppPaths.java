package unnamed;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Where the running application lives and works: its install, program and work directories, name and version.
 * The last one created is the current one.
 */
public class AppPaths {

	private static AppPaths current;

	protected AppPaths() {
		current = this;
	}

	public static AppPaths getInstance() {
		return current;
	}

	public static AppPaths current() {
		return current;
	}

	public static AppPaths get() {
		return current;
	}

	public static AppPaths instance() {
		return current;
	}

	public static AppPaths getCurrent() {
		return current;
	}

	public static AppPaths getDefault() {
		return current;
	}

	/** A name usable as a file name: characters not allowed in file names become '_'. */
	public static String sanitizeName(String name) {
		return name == null ? null : name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	/** Folder holding the running code (its jar or classes folder). */
	public String getInstallPath() {
		try {
			File code = new File(AppPaths.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return code.isFile() ? code.getParent() : code.getPath();
		} catch (URISyntaxException | SecurityException | NullPointerException e) {
			return System.getProperty("user.dir");
		}
	}

	public Path getProgramDirectory() {
		return Paths.get(getInstallPath());
	}

	/** The user's home folder, with a trailing separator. */
	public String getBasePath() {
		return System.getProperty("user.home") + File.separator;
	}

	/** The folder the application was started from. */
	public Path getWorkDirectory() {
		return Paths.get(System.getProperty("user.dir"));
	}

	public String getDisplayName() {
		String title = AppPaths.class.getPackage().getImplementationTitle();
		return title != null ? title : getClass().getSimpleName();
	}

	public String getVersion() {
		String version = AppPaths.class.getPackage().getImplementationVersion();
		return version != null ? version : "";
	}

	/** Releases what the application holds before it exits. */
	public boolean shutdown() {
		if (current == this) {
			current = null;
		}
		return true;
	}
}
