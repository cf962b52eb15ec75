package util.config;

import app.site.RvSiteStructure;
import io.project.IRvProject;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import rv3D.NotNull;
import rv3D.Nullable;
import subscriptions.SubscriptionRoles;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * Settings of a project read from the "KEY:: value" file project.conf of its data folder: the
 * users allowed and their roles, the share policy, file and folder names, and the autoload
 * folders. A key may be repeated; a value may be a list "{a;b}". Without the file every user is
 * allowed and every name has its default.
 */
public class RvProjectAccessConfiguration {

	public static final String CONFIG_FILENAME = "project.conf";
	/** Data folder of a project, when only its root is known */
	private static final String DEFAULT_DATA_FOLDER = "DATA";

	/** Entries "NAME" or "NAME=ROLE"; none means that every user is allowed */
	public static final String KEY_USERS = "USERS";
	public static final String KEY_SHARE_POLICY = "SHARE_POLICY";
	public static final String KEY_VALIDATION_FOLDERS = "VALIDATIONFOLDERS";
	public static final String KEY_SITE_STRUCTURE_FILENAME = "SITE_STRUCTURE_FILENAME";
	public static final String KEY_COORDINATE_SYSTEMS_FILENAME = "COORDINATE_SYSTEMS_FILENAME";
	public static final String KEY_USE_LOCAL_LOCATOR_CACHE = "USE_LOCAL_LOCATOR_CACHE";
	public static final String KEY_FOREIGN_LOCATOR_ALTITUDE_COMPLIANT = "FOREIGN_LOCATOR_ALTITUDE_COMPLIANT_MODE";
	public static final String KEY_FOREIGN_LOCATOR_MAPNAME_COMPLIANT = "FOREIGN_LOCATOR_MAPNAME_COMPLIANT_MODE";
	public static final String KEY_AUTOLOAD_FILES = "AUTOLOAD_FILES";
	public static final String KEY_DEMOCAMP_FOLDER = "DEMOCAMP_FOLDER";
	public static final String KEY_POINTCLOUD_FOLDER = "POINTCLOUD_FOLDER";
	public static final String KEY_LOCAL_AREA_MSZFILE = "LOCAL_AREA_MSZFILE";

	private static final String DEFAULT_COORDINATE_SYSTEMS_FILENAME = "Reperes.xml";
	private static final String DEFAULT_POINTCLOUD_FOLDER = "SIOC";

	@NotNull private final IRvProject m_project;
	/** values of each key, in file order */
	@NotNull private final Map<String, List<String>> m_values = new HashMap<>();

	public RvProjectAccessConfiguration(@NotNull IRvProject project) {
		m_project = project;
	}

	/** @return the configuration file of the project whose root folder is given */
	public static Path getConfigFilePath(@NotNull Path projectPath) {
		return projectPath.resolve(DEFAULT_DATA_FOLDER).resolve(CONFIG_FILENAME);
	}

	private Path getConfigFile() {
		return m_project.getPathData().resolve(CONFIG_FILENAME);
	}

	/**
	 * (Re)reads the configuration file; the previous values are dropped.
	 *
	 * @param bWarnIfMissing true to log a warning when the project has no file
	 * @return true if the file was read
	 */
	public boolean load(boolean bWarnIfMissing) {
		m_values.clear();
		Path file = getConfigFile();
		if (!Files.isRegularFile(file)) {
			if (bWarnIfMissing) {
				Rvlog.logger.warn("[CONF] No project configuration: {}", file);
			}
			return false;
		}
		try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith(RvConfiguration.COMMENT) || line.startsWith("*")) {
					continue;
				}
				String[] keyVal = line.split(RvConfiguration.DELIM_KEY_VAL, 2);
				String value = keyVal.length > 1 ? keyVal[1].trim() : "";
				List<String> values = m_values.computeIfAbsent(keyVal[0].trim(), k -> new ArrayList<>());
				if (value.startsWith(RvConfiguration.LIST_OPEN) && value.endsWith(RvConfiguration.LIST_CLOSE)) {
					for (String item : value.substring(1, value.length() - 1).split(RvConfiguration.LIST_DELIM)) {
						if (!item.trim().isEmpty()) {
							values.add(item.trim());
						}
					}
				} else if (!value.isEmpty()) {
					values.add(value);
				}
			}
			return true;
		} catch (IOException e) {
			Rvlog.logError("Cannot read the project configuration " + file, e);
			return false;
		}
	}

	@NotNull
	private List<String> getValues(String key) {
		return m_values.getOrDefault(key, List.of());
	}

	@Nullable
	private String getValue(String key) {
		List<String> values = getValues(key);
		return values.isEmpty() ? null : values.get(values.size() - 1);
	}

	private boolean getBoolean(String key) {
		return Boolean.parseBoolean(getValue(key));
	}

	/** @return the value with the project variables (&lt;PROJECT_PATH&gt; ...) replaced */
	private static String solve(@Nullable IRvProject project, String value) {
		return RvConfiguration.solveStringValueWithProjectVariables(RvConfiguration.getcurrent().manager(), false, project, value);
	}

	/** @return the USERS entry of the user ("NAME" or "NAME=ROLE"), null if not listed */
	@Nullable
	private String findUser(String username) {
		String name = RvConfiguration.get_UserformattedName(username);
		for (String entry : getValues(KEY_USERS)) {
			int iEq = entry.indexOf(RvConfiguration.CHAR_EQUALS);
			if (RvConfiguration.get_UserformattedName(iEq < 0 ? entry : entry.substring(0, iEq)).equals(name)) {
				return entry;
			}
		}
		return null;
	}

	/** @return true if no user list is set, or if it names the user */
	public boolean isUserAllowed(@Nullable String username) {
		return getValues(KEY_USERS).isEmpty() || (username != null && findUser(username) != null);
	}

	/** @return the role given to the user: USER when listed without one, UNDEFINED when not listed */
	public String getUserRole(@Nullable String username) {
		String entry = username == null ? null : findUser(username);
		if (entry == null) {
			return SubscriptionRoles.UNDEFINED.name();
		}
		int iEq = entry.indexOf(RvConfiguration.CHAR_EQUALS);
		return iEq < 0 ? SubscriptionRoles.USER.name() : entry.substring(iEq + 1).trim();
	}

	/** @return the name of the share policy (a SubscriptionMode), null when not set */
	@Nullable
	public String getSharePolicy() {
		return getValue(KEY_SHARE_POLICY);
	}

	/** @return the validation folders, their variables not yet replaced */
	@NotNull
	public List<String> getValidationFolders() {
		return new ArrayList<>(getValues(KEY_VALIDATION_FOLDERS));
	}

	public String getSiteStructureFileName() {
		String name = getValue(KEY_SITE_STRUCTURE_FILENAME);
		return name != null ? name : RvSiteStructure.SITE_STRUCTURE_XML;
	}

	public String getCoordinateSystemsFileName() {
		String name = getValue(KEY_COORDINATE_SYSTEMS_FILENAME);
		return name != null ? name : DEFAULT_COORDINATE_SYSTEMS_FILENAME;
	}

	/** @return true if the project lets the users keep a local cache of the locators */
	public boolean getUseLocalLocatorCache() {
		return getBoolean(KEY_USE_LOCAL_LOCATOR_CACHE);
	}

	/** @return true if a foreign locator must have a similar altitude to be shown */
	public boolean is_ForeignLocatorAltitudeCompliantMode() {
		return getBoolean(KEY_FOREIGN_LOCATOR_ALTITUDE_COMPLIANT);
	}

	/** @return true if a foreign locator must belong to a map of the same name to be shown */
	public boolean is_ForeignLocatorMapNameCompliantMode() {
		return getBoolean(KEY_FOREIGN_LOCATOR_MAPNAME_COMPLIANT);
	}

	/** @return the autoload folders, their variables replaced */
	@NotNull
	public List<Path> getAutoloadConfPaths() {
		List<Path> paths = new ArrayList<>();
		for (String value : getValues(KEY_AUTOLOAD_FILES)) {
			paths.add(Paths.get(solve(m_project, value)));
		}
		return paths;
	}

	/** @return the first autoload folder, null if none */
	@Nullable
	public Path getFirstAutoloadPath() {
		List<Path> paths = getAutoloadConfPaths();
		return paths.isEmpty() ? null : paths.get(0);
	}

	/**
	 * Adds an autoload folder by appending its line to a configuration file.
	 *
	 * @param path the folder, as the line gives it once solved
	 * @param confLine the text appended, "AUTOLOAD_FILES:: folder"
	 * @param confFile the file to append to; null for the project's one
	 * @return SKIP if the folder is already an autoload, FAIL if the file can't be written
	 */
	public RvUtil.Result addAutoLoadPath(@NotNull Path path, @NotNull String confLine, @Nullable Path confFile) {
		if (getAutoloadConfPaths().contains(path)) {
			return RvUtil.Result.SKIP;
		}
		Path file = confFile != null ? confFile : getConfigFile();
		try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
			out.write(confLine + System.lineSeparator());
		} catch (IOException e) {
			Rvlog.logError("Cannot add the autoload " + path + " to " + file, e);
			return RvUtil.Result.FAIL;
		}
		m_values.computeIfAbsent(KEY_AUTOLOAD_FILES, k -> new ArrayList<>()).add(path.toString());
		return RvUtil.Result.SUCCESS;
	}

	/** @return the folder of the demolition campaigns, under the data folder if relative; null if not set */
	@Nullable
	public Path getDemoCampFolder(@NotNull IRvProject project) {
		String value = getValue(KEY_DEMOCAMP_FOLDER);
		return value == null ? null : project.getPathData().resolve(solve(project, value));
	}

	/** @return the folder of the point cloud indexes, relative to the data folder */
	public String getPointCloudFolder(@NotNull IRvProject project) {
		String value = getValue(KEY_POINTCLOUD_FOLDER);
		return value == null ? DEFAULT_POINTCLOUD_FOLDER : solve(project, value);
	}

	/** @return the msz file of the local area, relative to the data folder; null if not set */
	@Nullable
	public Path getLocalAreaMszFileName(@NotNull IRvProject project) {
		String value = getValue(KEY_LOCAL_AREA_MSZFILE);
		return value == null ? null : Paths.get(solve(project, value));
	}
}
