package unnamed;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;

import app.project.RvProjectManager;
import io.project.IRvProject;

/**
 * Where the running application lives and works: its install, program and work directories, name and version.
 * The last one created is the current one.
 */
public class AppPaths {

	private static AppPaths current;

	/** What the marked-up texts (StringUtil.wrapWithTags) put before each tag; nothing unless set. */
	public static String prefix = "";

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

	/** The user's data folder of the application: a folder named after it in the home folder. */
	public Path getDataDirectory() {
		return Paths.get(getBasePath(), sanitizeName(getDisplayName()));
	}

	/** The user's home folder, with a trailing separator. */
	public String getBaseDir() {
		return getBasePath();
	}

	public Path getDataDir() {
		return getDataDirectory();
	}

	/** The folder of the user's configuration files: the user's application data folder of the configuration. */
	public Path getConfigDir() {
		return util.config.RvConfiguration.getcurrent().get_OS_USER_APPLICATION_DATAPATH();
	}

	/** The user's application data folder of the configuration, where the user's files are written. */
	public Path getExportDirectory() {
		return util.config.RvConfiguration.getcurrent().get_OS_USER_APPLICATION_DATAPATH();
	}

	public Path getApplicationPath() {
		return getProgramDirectory();
	}

	/** The folder of the external tools run by the program: its install folder. */
	public String getToolPath() {
		return getInstallPath();
	}

	/** The folder of the main project, or null when none is open. */
	public Path getProjectPath() {
		return getProjectPath(RvProjectManager.getCurrent().getMainProject());
	}

	public Path getProjectPath(IRvProject project) {
		return project == null ? null : project.getPath();
	}

	/** Where the outputs of {@code project} go: the export folder of the configuration. */
	public Path getOutputPath(IRvProject project) {
		return util.config.RvConfiguration.getcurrent().get_EXPORTFOLDER_PATH(project);
	}

	/** The user folder of {@code project} (the fallback when the export folder cannot be made); {@code strict}: missing parts are logged. */
	public Path getDefaultOutputPath(IRvProject project, boolean strict) {
		return util.config.RvConfiguration.getcurrent().get_COMPUTED_USER_PATH(project, strict);
	}

	public String getUserName() {
		return System.getProperty("user.name");
	}

	/** {@code path} made absolute, without redundant parts. */
	public static Path normalize(Path path) {
		return path == null ? null : path.toAbsolutePath().normalize();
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

	/** Writes the first line of a report section: its name (see {@link Section#header()}). */
	public void writeHeader(Section section, java.io.PrintWriter writer) {
		writer.print(section.header());
	}

	/** Ends a report section with an empty line. */
	public void writeFooter(Section section, java.io.PrintWriter writer) {
		writer.println();
	}

	/** The application's log file: in the log folder ({@link inout.CreateLogFiles#LOG_FOLDER_NAME}) of the user's data folder. */
	public Path logFile() {
		return getDataDirectory().resolve(inout.CreateLogFiles.LOG_FOLDER_NAME).resolve(sanitizeName(getDisplayName()) + ".log");
	}

	private final ColorState colorState = new ColorState();

	/** The painting tool's colours and presets, kept for the session. */
	public ColorState getColorState() {
		return colorState;
	}

	/** The root folder of the workspace, where the user's files are filed: the user's data folder. */
	public Path getRoot() {
		return getDataDirectory();
	}

	/** The name of the root folder of the workspace. */
	public String getDirectoryName() {
		Path name = getRoot().getFileName();
		return name == null ? "" : name.toString();
	}

	public String getFolderName() {
		return getDirectoryName();
	}

	/** The DNS domain of the computer (USERDNSDOMAIN), lower case; empty when it has none. */
	public String getDomain() {
		String domain = System.getenv("USERDNSDOMAIN");
		return domain != null ? domain.toLowerCase() : "";
	}

	/** The stored drawing pattern of the projection type: the demolition manager's draw parameters, same fields. */
	public app.filter.Stroke2 forMode(demolition.RvDemoManager.OctreeProjectionType mode) {
		demolition.RvOCLDrawParams p = demolition.RvDemoManager.getInstance().getDrawParams(mode);
		app.filter.Stroke2 s = new app.filter.Stroke2(mode, p.getPatternType(), p.getLineSpacing(), p.getLineWidth(),
				p.getColor1(), p.getColor2());
		s.setOffsetX(p.getAlign()).setOffsetY(p.getDensity()).setOpacity(p.getBrush()).setCap(p.getEnhance())
				.setJoin(p.getMaxDistance());
		return s;
	}

	/** The build that runs, as a report names it: the folder of the running code. */
	public String getBuildPath() {
		return getInstallPath();
	}

	/** The folders the program works with, as a report lists them: its data and work folders. */
	public String getPathInfo() {
		return getDataDirectory() + java.io.File.pathSeparator + getWorkDirectory();
	}

	/** The size of the toolbar icons the user chose (0 or less when unset). */
	public static int getIconSize() {
		return util.config.RvConfiguration.get_USERICONSIZE();
	}
}
