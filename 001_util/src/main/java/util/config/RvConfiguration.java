/*
 * Keeps the application's system settings in one RvConfigurationManager store. The constructor
 * seeds the store with the name and default of every Key constant. System .conf files of
 * key::value lines then overlay it, and typed getters read values back, expanding <NAME>
 * placeholders from the store and %NAME% environment variables. A value written with a leading '+'
 * locks its key, and later writes to a locked key are refused unless they come from the private
 * system file. Per-computer and per-project user files are read through ILineParser callbacks that
 * offer each line in turn to bindings, user settings, units and point-cloud handlers, and are
 * written back through an ILineWriter; display settings move between XML and the current
 * RvAppState.
 */
package util.config;

import algo.octree.RvModel3DOctree;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;

import database.RvDatabaseHelper;

import demolition.RvDemoManager;
import demolition.RvOCLDrawParams;

import input.InputBinding;

import io.project.IRvProject;
import io.util.RvUtilFormat;
import io.xml.RvXmlHelper;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvColorSettings;
import settings.RvGraphicalSettings;

import tuples.Col3f;

import util.HyperPath;
import util.RvDebug;
import util.RvTranslation;
import util.RvUtilFile;
import util.gen.ILineParser;
import util.gen.ILineWriter;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.units.RvUtilUnits;

import view.gen.CameraManipulator;
import view.gen.ManipulatorFirstPerson;
import view.gen.ManipulatorPlanar;
import view.gen.ManipulatorStatic;

public class RvConfiguration
{
    /**
     * Both separator characters are checked on every platform; computeUserPath strips any leading
     * one from the user-path suffix so Path.resolve appends the suffix instead of treating it as a
     * rooted path.
     */
    private static final List<String> SLASH_TAB = Arrays.asList("\\","/");

	private static final String FALSE = "false";
	/**
	 * Value stored under a key's read-only companion entry; isSystemKeyReadOnly reads it back with
	 * Boolean.valueOf, which accepts it in any letter case.
	 */
	private static final String TRUE = "true";
	
	/**
	 * Folder names appended to placeholder roots in the Key defaults, so EXPORTFOLDER_PATH
	 * defaults to <USER_PATH>, the platform separator and EXPORTS, resolved only when read.
	 */
	public static final String DEFNAME_DOCUMENTFOLDER	= "DOCUMENTS";
	public static final String DEFNAME_EXPORTFOLDER		= "EXPORTS";
	private static final String DEFNAME_SHAREFOLDER		= "SHARES";
	public static final String DEFNAME_ANNOTATIONFOLDER	= "ANNOTATIONS";
	private static final String DEFNAME_MODELFOLDER		= "MODELES3D";
	
	
	/**
	 * Placeholder tokens in angle brackets that configuration values may contain. key() gives the
	 * bracketed text. solveStringValueWithProjectVariables replaces the project ones directly, and
	 * getSolvedVariablesFromString replaces any of them by looking up the name between the
	 * brackets in the store.
	 */
	public static enum MSVariableKey
	{
		APPLICATION_PATH ("<APPLICATION_PATH>"),
		HOSTCOMPUTER_NAME ("<HOSTCOMPUTER_NAME>"), 
		HOSTUSER_HOMEPATH ("<HOSTUSER_HOMEPATH>"), 
		HOSTUSER_NAME("<HOSTUSER_NAME>"), 
		PROJECT_UUID("<PROJECT_UUID>"),
		PROJECT_NAME("<PROJECT_NAME>"), 
		PROJECT_OWNER("<PROJECT_OWNER>"), 
		PROJECT_PATH("<PROJECT_PATH>"), 
		USER_NAME("<USER_NAME>"),
		USER_PATH("<USER_PATH>"),
		;
		private String key;
		private MSVariableKey(String keyValue)
		{
			key = keyValue;
		}
		
		public String key()
		{
			return key;
		}
	}
	
	/**
	 * Every predefined system key with its default text. initializeSystemVariables copies each
	 * name and default into the store, which is why parseConfigFile accepts these names without
	 * reporting them as unknown. Defaults may hold MSVariableKey placeholders, e.g.
	 * SHAREFOLDER_PATH starts as <PROJECT_PATH> followed by the separator and SHARES, and they
	 * stay unresolved in the store until a solving getter reads them.
	 */
	public static enum Key
	{
		loadSharedDataOnLaunch("false"),loadlastUserApplicationState("true"), CopylinksIntoSHAREFOLDER("false"), CopylinksIntoDOCUMENTSPATH("false"),
		WARN_USERFOLDER_EXIST("false"),PROMPT_FORLICENCE("true"), PROMPT_FORNEWPROJECTLAUNCH("true"), PROMPT_FORLANGUAGE("true"), ALLOW_SHAREASUSER_CHANGE("true"), SHAREASUSER(MSVariableKey.USER_NAME.key()),
		SHAREFOLDERLOAD_PATH(MSVariableKey.PROJECT_PATH.key() + File.separator + DEFNAME_SHAREFOLDER), SHAREFOLDER_PATH(MSVariableKey.PROJECT_PATH.key() + File.separator + DEFNAME_SHAREFOLDER),
		MODELFOLDER_PATH(MSVariableKey.APPLICATION_PATH.key() + File.separator + DEFNAME_MODELFOLDER),MACRO_EXPORT_EXE(), MACRO_EXPORT_PATH(""),ANNOTATIONFOLDER_PATH(MSVariableKey.APPLICATION_PATH.key() + File.separator + DEFNAME_ANNOTATIONFOLDER), 
		EXPORTFOLDER_PATH(MSVariableKey.USER_PATH.key() + File.separator + DEFNAME_EXPORTFOLDER), 
		ALLOW_USERNAMECHANGE("true"), USER_PATH_SUFFIX_NOTINPROJECT(MSVariableKey.PROJECT_NAME.key() + File.separator + MSVariableKey.USER_NAME.key()), USER_PATH_SUFFIX_INPROJECT("USERDATA" + File.separator + MSVariableKey.USER_NAME.key()),
		USER_DOCUMENTSPATH(MSVariableKey.USER_PATH.key() + File.separator + DEFNAME_DOCUMENTFOLDER),
		LOOKANDFEELNAME("Métalique"),USER_UUID, USER_PATH, USER_NAME, SITE_LOCAL_AREA_STRUCTURE("SiteLocalAreaStructure"), SITE_STRUCTURE("Site_Structure"),
		/**
		 * APPLICATION_SHORTCUT_PATH, USER_BASEPATH and HOSTUSER_SETTINGPATH take their defaults
		 * from RvUtil.OperatingSystem calls made once, when the enum is first initialised.
		 */
		APPLICATION_SHORTCUT_PATH(RvUtil.OperatingSystem.userDesktopPath()), CREATE_APPLICATION_SHORTCUT("true"),APPLICATION_FILENAME(""),APPLICATION_ACCESSLOG_PATH(MSVariableKey.APPLICATION_PATH.key() + File.separator + "LOGS"),HOSTUSERSUFFIX(""),APPLICATION_PATH,USER_BASEPATH(RvUtil.OperatingSystem.localAppDataPath()),
		HOSTUSER_HOMEPATH(""), HOSTCOMPUTER_DOMAIN(""),HOSTCOMPUTER_DNSDOMAIN(""), SAVEDUSER_APPLICATIONPATH(""), SAVEDUSER_APPLICATIONFILENAME(""),HOSTUSER_SETTINGPATH(RvUtil.OperatingSystem.appDataPath()),HOSTUSER_NAME(""),HOSTCOMPUTER_NAME(""),USE_3D_FOR_SITEVIEW("false"),USE_JAVAFX_COLORPICKER("false"),
		/**
		 * The AUTOSAVE_TO_DATABASE default is the text of RvDatabaseHelper.SETTING_AUTOSAVE as it
		 * stands at enum initialisation; later changes to that field do not reach this default.
		 */
		LAST_MYSURVEYAPPLICATIONPATH, CONDITIONAL_START_ONLY_IF_EXIST, CONDITIONAL_NOTALLOWED_TEXT, CONDITIONAL_NOTALLOWED_TITLE, AUTOSAVE_TO_DATABASE(String.valueOf(RvDatabaseHelper.SETTING_AUTOSAVE)), SAVE_ON_NAVIGATION("true"),
		ALLOW_UNPACK_SUBASSEMBLY("true"),
		TOUCH_PANEL_MODE("false"),
		AUTOFOCUS("false");
		
		/**
		 * Mutable and held by the enum constant itself, so a change made through setDefault is
		 * seen by every RvConfiguration instance in the JVM.
		 */
		private String m_sDefaultValue;
		
		private Key(String sDefaultValue)
		{
			setDefault(sDefaultValue);
		}
		
		/**
		 * Constants declared without an argument, such as USER_UUID or APPLICATION_PATH, start
		 * with the empty string as their default.
		 */
		private Key()
		{
			this("");
		}
		
		public String getDefaultValue()
		{
			return m_sDefaultValue;
		}
		
		/**
		 * initializeSystemVariables uses this to replace defaults with host-derived values before
		 * it copies all defaults into the store. On its own this call does not touch values
		 * already in a store.
		 */
		public void setDefault(final String sDefaultValue)
		{
			m_sDefaultValue = sDefaultValue;
		}
		
		/**
		 * Returns the constant name, which is also the store key, so printing a Key or
		 * concatenating it gives the same text as name().
		 */
		@Override
		public String toString()
		{
			return name();
		}
	}
	
	/**
	 * factor is the length of one unit in metres, so a length in metres divided by it gives the
	 * count of units, e.g. 2 m divided by 0.01 gives 200 centimeters. Display names are looked up
	 * in the translations when the enum is initialised: singular under RvSystem.units.metric. and
	 * plural under RvSystem.units.metrics., each followed by the short name.
	 */
	@Deprecated
	public static enum MetricUnits
	{
		milimeters("mm", 1e-3f), centimeters("cm", 1e-2f), decimeters("dm", 1e-1f), meters("m", 1.0f), kilometers("km", 1e3f);
		private String nameSingle = "", nameMultiple = "", shortname = ""; 
		private float factor = 1;
		MetricUnits(String shortname, float factor)
		{
			this.nameSingle = RvTranslation.getString("RvSystem.units.metric." + shortname);
			this.nameMultiple = RvTranslation.getString("RvSystem.units.metrics." + shortname);
			this.shortname = shortname;
			this.factor = factor;
		}
		public String getNameSingle() { return nameSingle; }
		public String getShortName() { return shortname; }
		public float getFactor() { return factor;}
		@Override
		public String toString() {return shortname;}
	}
	
	/**
	 * Never returns null. While no instance has been stored as current, callers receive
	 * NULL_CONFIG, so getters can be called on the result without a check.
	 */
	@NotNull
	public static RvConfiguration getcurrent(){ return s_currentConfiguration != null ? s_currentConfiguration : NULL_CONFIG; }
	/**
	 * Built during class initialisation through the normal constructor, which stores it as the
	 * current configuration; it stays current until another RvConfiguration is constructed.
	 */
	private static final RvConfiguration NULL_CONFIG = new RvConfiguration();
	@Deprecated
	public static String SoftwareName = "MYSURVEY";

	public final static String 	COMPUTER_USER_CONFIG_FILENAME = "MySurvey.conf";
	private static String 		computerUser_langage = "";
	/**
	 * Null until set_LICENSEAGREEMENT parses a date; until then get_LICENSEAGREEMENT returns an
	 * empty string.
	 */
	private static Date 		s_computerUser_licenseAgreed = null;

	private static String 		s_computerUserOCLDevice = "";
	/**
	 * Assigned by every constructor call, so the last instance built is the one getcurrent
	 * returns.
	 */
	private static RvConfiguration s_currentConfiguration; // static semi-singleton
	private static String 		s_currentLookAndFeelName = "";
	/**
	 * Zero means no size was chosen; writeUserConfigLines then leaves out the APP_ICON_SIZE line.
	 */
	private static int 			user_iconSize = 0;

	/**
	 * Within this class only checkifResetUserconfiguration sets it, and only ever to true; callers
	 * read it through isResetUserConfiguration.
	 */
	private boolean				m_resetUserConfiguration = false;

	/**
	 * Marker file looked up in the application data folder; checkifResetUserconfiguration compares
	 * its modification time with that of the user configuration file.
	 */
	private static final String 		RESET_USER_CONFIGURATION_FILENAME = "resetUserConfig.conf";
	public static String getCurrentLookAndFeel() {return s_currentLookAndFeelName;}
	public static void setCurrentLookAndFeel(String currentLookAndFeel){s_currentLookAndFeelName = currentLookAndFeel;}

	public boolean isResetUserConfiguration() { return m_resetUserConfiguration;}
	public void setResetUserConfiguration(boolean resetUserConfiguration) { m_resetUserConfiguration = resetUserConfiguration;}

	/**
	 * loadSystemConfigFile prints console messages about presence only for this file name.
	 * parseConfigFile treats PRIVATE_SYSTEM_CONFIG_FILENAME specially by letting it overwrite
	 * locked keys.
	 */
	public final static String 	SYSTEM_CONFIG_FILENAME = "system.conf";
	public final static String	ADMIN_CONFIG_FILENAME = "admin.conf";
	public final static String	PRIVATE_SYSTEM_CONFIG_FILENAME = "systemprivate.conf";
	/**
	 * Appended to a key name to form its read-only companion entry, e.g. USER_NAME#READONLY
	 * holding true locks USER_NAME.
	 */
	private static String readOnlySuffix = "#READONLY";

    public static SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd-MM-yyyy");

	// ---------------------------------------------------------------------------------
    public boolean isSystemKeyReadOnly(String key)
    {
    	// Looks up the companion entry for the key. Only a value that Boolean.valueOf reads as
    	// true locks it, so a missing entry or any other text leaves the key writable.
    	boolean result = false;
    	String value = (String)m_cmSystem.getConfigurationItem(key + readOnlySuffix);
    	if (value != null
    			&& Boolean.valueOf(value).booleanValue())
    	{
    		result = true;
    	}
    	return result;
    }
    
	/**
	 * Gives the live store; writes made directly on it skip the read-only check and '+' handling
	 * that setSystemConfigurationItem applies.
	 */
	public RvConfigurationManager manager()
	{
		return m_cmSystem;
	}
	
	public Object getSystemConfigurationItem(final Object key)
	{
		return m_cmSystem.getConfigurationItem(key);
	}
	
	/**
	 * Public writes never override a locked key; only parseConfigFile, when reading the private
	 * system file, passes the flag that does.
	 */
	public void setSystemConfigurationItem(final Object key, final Object item)
	{
		setSystemConfigurationItem(key, item, false);
	}
	
	/**
	 * A null key or item is logged and ignored. For a writable key, or any key while the private
	 * file is read, a String written onto a key whose current value is an ArrayList is appended to
	 * that list; otherwise the new value replaces the old one. A locked key keeps its value:
	 * writing the same value again is silent, and a different value only logs a warning.
	 */
	private void setSystemConfigurationItem(final Object key, Object item, final boolean readingPrivateConf)
	{
		if (key == null || item == null)
		{
			Rvlog.logger.error("Try set system configuration item with key or item null !");
			return;
		}
		if (readingPrivateConf || !isSystemKeyReadOnly(key.toString()))
        {
			Object valueBefore = m_cmSystem.getConfigurationItem(key);
			// List-valued keys gain one entry per assignment. The '+' prefix is not interpreted
			// here, so the text is appended exactly as written, and the early return also skips
			// the lock step below.
			if (valueBefore instanceof ArrayList<?> && item instanceof String)
			{
				try
				{
					@SuppressWarnings("unchecked")
					ArrayList<String> list = (ArrayList<String>) valueBefore;
					list.add((String)item);
				}catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
				return;
			}
			// For example, writing +C:\Data stores C:\Data and sets the companion entry to true,
			// after which only the private system file can change the key.
			if (item.toString().startsWith("+")) //On bloque la saisie ultérieure et on supprime le + en début de clé
			{
				m_cmSystem.setConfigurationItem(key + readOnlySuffix, TRUE);
				item = item.toString().substring(1, item.toString().length());
			}
			m_cmSystem.setConfigurationItem(key,item);
		}
		else
		{
			// Values are compared as text, so a locked key set again to an equal value, for
			// instance when initializeSystemVariables runs a second time, produces no warning.
			String existingkeyValue = get_ConfigurationItem(m_cmSystem,key.toString(),false);
			if (existingkeyValue.equals(item.toString()))
			{
				//on ne dit rien, la clé est déjà dans le système
			}
			else
			{
				if (Rvlog.logger != null)
					Rvlog.logger.error("Warning: the configuration key '" + key.toString() + "' is set as read-only and can't be overwritten with '" + item.toString() + "'");
				else
					System.err.println("Warning: the configuration key '" + key.toString() + "' is set as read-only and can't be overwritten with '" + item.toString() + "'");
			}
		}
	}
	
    /**
     * One draw parameter set per projection type, filled from the user file through setDrawParams;
     * the EnumMap keeps them in enum order.
     */
    private Map<RvDemoManager.OctreeProjectionType, RvOCLDrawParams> m_hDrawParams = new EnumMap<RvDemoManager.OctreeProjectionType, RvOCLDrawParams>(RvDemoManager.OctreeProjectionType.class);

    /**
     * DISABLED has no parameters and yields null. A type that was never set gets a fresh default
     * object, which is returned without being stored, so each such call builds a new one; changes
     * to it are kept only after it is passed to setDrawParams.
     */
    public RvOCLDrawParams getDrawParams(RvDemoManager.OctreeProjectionType type)
    {
    	if (type == RvDemoManager.OctreeProjectionType.DISABLED)
    		return null;
    	RvOCLDrawParams params = m_hDrawParams.get(type);
    	if (params == null)
    	{
    		Rvlog.logger.debug("Creating default DrawParams for " + type);
    		params = new RvOCLDrawParams(type);
    	}
    	return params;
	}
	
	/**
	 * Keyed by the object's own type, so a later call for the same type replaces the earlier
	 * entry.
	 */
	public void setDrawParams(RvOCLDrawParams params)
	{
		m_hDrawParams.put(params.getType(), params);
	}
	
    // ---------------------------------------------------------------------------------
    protected RvMetadataSet m_systemConfigFiles = new RvMetadataSet();
    /**
     * The system key/value store that the getters and setters here read and write. Values are
     * usually strings, but list-valued entries, and a Boolean stored by setAutoFocus, can also
     * appear.
     */
    protected RvConfigurationManager m_cmSystem = new RvConfigurationManager();
    
    public final String HELPSYSTEM_ShortcutHelpFile = "Help/MySurvey_Shortcuts";
    public final String HELPSYSTEM_ShortcutHelpFile_ext = "pdf";
    public final String HELPSYSTEM_HelpFile = "Help/MySurvey_Guide";
    public final String HELPSYSTEM_HelpFile_ext = "pdf";

    public static final IRvFileExt mySurveyObjectFilesExtension_compressed = RvUtilFormat.EXT_MSZ;

	// ---------------------------------------------------------------------------------
    private final CloudVisParams m_paramsCloudVis = new CloudVisParams();

    /**
     * The returned object is filled from POINTCLOUD_ and CAD_ user lines and, for older projects,
     * from the XML background colour.
     */
    @NotNull
	public CloudVisParams getCloudVisParams()
	{
		return m_paramsCloudVis;
	}
	
	/**
	 * getcurrent returns this instance from this point on, even while the defaults below are still
	 * being seeded into the empty store.
	 */
	public RvConfiguration()
	{
		s_currentConfiguration = this;
		initializeSystemVariables();
	}

	/**
	 * Recomputes host-dependent defaults, then writes every Key default into the store. The host
	 * getters read the store first and fall back to environment lookups, storing what they find.
	 * On a fresh store they therefore query the OS, while on a later call they return what is
	 * already stored. A later call also overwrites each writable key with its default, while
	 * locked keys keep their values.
	 */
	public void initializeSystemVariables()
	{
		Key.MACRO_EXPORT_PATH.setDefault("");
		Key.APPLICATION_FILENAME.setDefault("");
		Key.HOSTUSERSUFFIX.setDefault(get_HOSTUSERSUFFIX());
	    Key.HOSTCOMPUTER_DOMAIN.setDefault(get_HOSTCOMPUTER_DOMAIN());
	    Key.HOSTUSER_HOMEPATH.setDefault(get_HOSTUSER_HOMEPATH());
	    Key.HOSTUSER_SETTINGPATH.setDefault(Key.HOSTUSER_SETTINGPATH.getDefaultValue());
	    Key.HOSTCOMPUTER_DNSDOMAIN.setDefault(get_HOSTCOMPUTER_DNSDOMAIN());
	    Key.HOSTUSER_NAME.setDefault(get_HOSTUSER_NAME());
	    Key.HOSTCOMPUTER_NAME.setDefault(get_HOSTCOMPUTER_NAME());

	    // Goes through the public setter, so locked keys are respected and a key already holding a
	    // list gets the default appended instead of replaced.
	    for (Key key : Key.values())
		{
			setSystemConfigurationItem(key.name(), key.getDefaultValue());
		}
	}

	/**
	 * Derives paths from where the sender class was loaded. When packaged, the code source is the
	 * jar file, so its parent folder becomes APPLICATION_PATH and its name APPLICATIONFILENAME,
	 * e.g. /opt/app/tool.jar gives /opt/app and tool.jar. In the development environment the
	 * location itself is used both as launch path and as application path; otherwise the launch
	 * path is the working directory. set_APPLICATION_PATH also reloads the application colours, so
	 * colours are available only after this runs.
	 */
	public void initialize_ApplicationPaths(Class sender)
	{
		String LaunchPath = RvUtil.addPathSeparator(System.getProperty("user.dir"));
		
	    URI exeURI = null;
		try
		{
			exeURI = sender.getProtectionDomain().getCodeSource().getLocation().toURI();
		}
		catch (URISyntaxException e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	    File launchedExecutableFile = Paths.get(exeURI).toFile();
	    Path applicationPath = launchedExecutableFile.toPath().toAbsolutePath();
	    String fname = applicationPath.getFileName().toString();
	    
	    if (RvDebug.isDevelopmentEnvironment())
		{
			LaunchPath = applicationPath.toString();
			fname = "DevEnvironment launch";
		}else
		{
			applicationPath = applicationPath.getParent();
		}
	    set_APPLICATIONFILENAME  (fname);
	    set_LAUNCHPATH           (LaunchPath);
	    set_APPLICATION_PATH     (applicationPath.toString());
	}
	/**
	 * Copies each key of the given manager into the system store as text, empty when absent,
	 * through the normal setter. Locked keys therefore stay unchanged and '+' values lock their
	 * keys; each pair is logged at info level.
	 */
	public void addUserDefinedVariableFromXML_LaunchFile(RvConfigurationManager userVariables)
	{
		for (Object configKey : userVariables.getKeys())
		{
			String item = userVariables.getString(configKey, "");
			setSystemConfigurationItem(configKey,item,false);
			Rvlog.logger.info("added custom variable from XML launch file : " + configKey + " = "+ item);
		}
	}
	
	/**
	 * Project-level colours take precedence when set. Otherwise the result is the application
	 * colours loaded by set_APPLICATION_PATH, which stay null until that call has succeeded.
	 */
	public static RvColorSettings GetColorSettings()
	{
		if(projectColorSettings != null) return projectColorSettings;
		return appColorSettings;
	}
	
	private static RvColorSettings	appColorSettings = null;
	private static RvColorSettings	projectColorSettings = null;

	public static MetricUnits get_currentUnits() { return m_currentUnits; }
	/**
	 * The instance setter writes the static field, so the unit choice is shared by every instance.
	 */
	public void set_currentUnits(MetricUnits units) { m_currentUnits = units; }
	private static MetricUnits m_currentUnits = MetricUnits.meters;
	
    /**
     * Cached by get_HOSTCOMPUTER_INETAddress after the first successful lookup; stays null while
     * lookups fail.
     */
    private static InetAddress HOSTCOMPUTER_INETAddress = null;
	
	// ---------------------------------------------------------------------------------
    public boolean isIgnoreLegacyVisualParams() {return m_bIgnoreLegacyVisualParams;}
	/**
	 * Becomes true as soon as readConfigLineCloud accepts a line. readConfigXML then skips the
	 * older background colour and the point-cloud size, budget and degrade values, so the user
	 * file's settings are not overwritten.
	 */
	private boolean m_bIgnoreLegacyVisualParams = false;
	
    public String senderClassName = "undefined";

	//---------------------------------------------------------------------------------------------------------------------------
    
    protected boolean bindingExist = false;
    /**
     * One shared list built from the three manipulators at class initialisation.
     * writeCameraBindingLines writes it, and the parsers offer lines to it, in the same order.
     */
    @NotNull public static List<InputBinding> getBindingsAll() { return s_bindings; }
    @NotNull private static List<InputBinding> s_bindings = createBindingsAll();
    
	//---------------------------------------------------------------------------------------------------------------------------
	
	public void logloadedConfiguration()
	{
		// Logs at info level the files recorded during parsing, then every store key with its raw,
		// unresolved value, in the order given by the manager's sorted key list.
		Rvlog.logger.info("********************************************");
		Rvlog.logger.info("System settings were loaded from the files :");
		for (Object configKey : m_systemConfigFiles.getKeys())
            Rvlog.logger.info(String.format(" > file #%s : %s", configKey, m_systemConfigFiles.getMetadata((String) configKey)));
		
		Rvlog.logger.info("*********************************");
		Rvlog.logger.info("System settings :");
		List<String> list = m_cmSystem.getsortedKeyList();
		for (Object configKey : list)
			Rvlog.logger.info(String.format(" > %s :: %s", configKey, m_cmSystem.getConfigurationItem(configKey)));
		Rvlog.logger.info("");
		Rvlog.logger.info("********************************");
	}
	
	/**
	 * Resolves the file name inside the folder and delegates to the Path overload.
	 */
	public boolean loadSystemConfigFile(Path pathtoFolder, String configfileName)
	{
		return loadSystemConfigFile(pathtoFolder.resolve(configfileName));
	}

	/**
	 * Returns false without reading when the file is missing; otherwise returns the result of
	 * parseConfigFile.
	 */
	public boolean loadSystemConfigFile(Path path)
	{
		File file = path.toFile();
		boolean fileExist = file.exists();
        String configFileName = file.getName();
        if (configFileName.equals(SYSTEM_CONFIG_FILENAME))
		{
			if(fileExist)
				System.out.println("Loading General Application System configuration file : " + file);
			else
				System.out.println("General Application System configuration file not found : " + file);
		}
		boolean fileloaded = false;
		if (fileExist)
			fileloaded = parseConfigFile(file,configFileName);
		return fileloaded;
	}

	/**
	 * Reads key::value lines into the store. Each line is trimmed, and empty lines and lines
	 * starting with '*' are skipped. The text before the first '::' is the key and is not trimmed
	 * further, so a space before '::' becomes part of it. The text after it, trimmed, is the
	 * value, and anything after a second '::' is dropped. A key unknown to the store is reported
	 * but still stored. Any exception stops reading, shows a dialog and returns false; lines read
	 * before it stay applied.
	 */
	protected boolean parseConfigFile(@NotNull File file, String configFileName)
	{
		boolean readingPrivateConf = false;
        if (configFileName.equals(PRIVATE_SYSTEM_CONFIG_FILENAME))
		{
			System.out.println("!! loading private System configuration file (overriding previous system settings) : " + file);
			readingPrivateConf = true;
		}
		// Files are recorded under keys 1, 2, 3 in load order, as absolute paths, before reading
		// starts, so a file that fails midway is still listed by logloadedConfiguration.
		String lstr = String.valueOf(m_systemConfigFiles.getKeys().length+1);
		m_systemConfigFiles.addMetadata(lstr, file.toPath().toAbsolutePath().toString());
		
		String line = null;
		int linenumber = 0;
		try (BufferedReader in = new BufferedReader(new FileReader(file)) )
		{
			while ((line = in.readLine()) != null)
			{
				linenumber ++;
				line = line.trim();
				if(line.isEmpty()) continue;
				if(line.startsWith(COMMENT_A)) continue;
				// split drops trailing empty strings, so a line KEY:: yields a single part and
				// stores an empty value.
				String[] tmpSplit = line.split(DELIM_KEY_VAL);
				if (tmpSplit.length > 0)
				{
					String tag = tmpSplit[0];
					String dataStr = "";
					if (tmpSplit.length == 1)
						dataStr = "";//pas de valeur
					else
						dataStr = tmpSplit[1].trim();
					// A '+' on the key only silences the unknown-key report; the lock comes from a
					// '+' on the value, e.g. USER_NAME::+SURVEYOR stores SURVEYOR and locks
					// USER_NAME.
					if(tag.startsWith("+"))//on enlève le + en début de clé
					{
						tag = tag.substring(1, tag.length());
					}else
					{
						if (tag.equals("WARN_SHAREFOLDERS_MISSING"))
						{
							System.out.println();
						}
						if (!m_cmSystem.containsConfigurationItem(tag))//signale une clé inconnue
						{
							showUnreadLineError(file, line, false);
						}
					}
					// Host, application and project names are refused from files, so the values
					// computed at run time stay in place. The check runs after the '+' has been
					// stripped from the key, so that prefix does not get round it.
					if (ReservedVariables.contains(tag))
					{
						if (Rvlog.logger != null)
							Rvlog.logger.error("Warning: the configuration key '" + tag + "' is a system variable and can't be overwritten with '" + dataStr + "'");
						continue;
					}
					setSystemConfigurationItem(tag, dataStr, readingPrivateConf);
				}
			}
		} 
		catch (Exception ex)
		{
			// The message names the file, the count of lines read so far and the text of the line
			// being processed.
			String msg = RvTranslation.getString("Errors.ttc.configFile1") + file + "\n on line #" + linenumber + " ("+line+")";
			
			String title = RvTranslation.getString("Errors.ttc.ErrorTitle1");
			
			RvAppState current = RvAppState.getCurrent();
			
			if (current != null)
				JOptionPane.showMessageDialog(current.getApplicationFrame(), msg, title, JOptionPane.OK_OPTION);
			else
				System.err.println(msg);
			
			if (RvAppState.getCurrent() != null)
				JOptionPane.showMessageDialog(RvAppState.getCurrent().getApplicationFrame(), msg, title, JOptionPane.OK_OPTION);
			else
				JOptionPane.showMessageDialog(null, msg, title, JOptionPane.OK_OPTION);
			
			if (Rvlog.logger != null)
			{
				Rvlog.logger.error("Error while reading the file : " + file + " on line #" + linenumber + " ("+line+")");
				Rvlog.logger.error(Rvlog.toString(ex));
			}
			return false;
		}
		return true;
	}

	// ---------------------------------------------------------------------------------
	public final static String COMMENT = "#";
	/**
	 * The system file parser skips lines starting with COMMENT_A, while the user and project
	 * parsers treat lines starting with COMMENT as comments.
	 */
	@Deprecated
	public final static String COMMENT_A = "*";
	/**
	 * Key/value separator shared by the system, user and project files, including the lines
	 * writeProjectUserConfig writes by hand.
	 */
	public final static String DELIM_KEY_VAL = "::";
	public final static char CHAR_EQUALS = '=';
	public final static String KEY_EQUALS = Character.toString(CHAR_EQUALS);
	public final static String LIST_OPEN = "{";
	public final static String LIST_CLOSE = "}";
	public final static String LIST_DELIM = ";";
	
	// ---------------------------------------------------------------------------------
	public final static String DELIM_PATH = File.separator;
	public final static char DELIM_PATH_CHAR = File.separatorChar;
	public final static String DELIM_LINE = System.getProperty("line.separator");

	// ---------------------------------------------------------------------------------
	// GESTION DE CONFIGURATION UTILISATEUR
	private final static String DEFAULT_USER_BASEBATH = "<LOCALAPPDATA>";

	// SYSTEM CONFIGURATION
	public String get_LOOKANDFEELNAME() 
	{
		return (String) m_cmSystem.getConfigurationItem(Key.LOOKANDFEELNAME.name());
	}
	/**
	 * Refuses the change when the stored name begins with '+', on top of the lock check inside
	 * setSystemConfigurationItem.
	 */
	public void set_LOOKANDFEELNAME(String s) 
	{
		if (!get_LOOKANDFEELNAME().startsWith("+"))
			setSystemConfigurationItem(Key.LOOKANDFEELNAME.name(), s);
	}

	/**
	 * Application path and file name read back from the user file, kept apart from the live
	 * APPLICATION_PATH. In the development environment writeUserConfigLines writes these back
	 * unchanged.
	 */
	public String get_SAVEDUSER_APPLICATIONPATH() { return (String) m_cmSystem.getConfigurationItem(Key.SAVEDUSER_APPLICATIONPATH.name());}
	public void set_SAVEDUSER_APPLICATIONPATH(String s) { setSystemConfigurationItem(Key.SAVEDUSER_APPLICATIONPATH.name(), RvUtil.addPathSeparator(s));}

	public String get_SAVEDUSER_APPLICATIONFILENAME() { return (String) m_cmSystem.getConfigurationItem(Key.SAVEDUSER_APPLICATIONFILENAME.name());}
	public void set_SAVEDUSER_APPLICATIONFILENAME(String s) { setSystemConfigurationItem(Key.SAVEDUSER_APPLICATIONFILENAME.name(), s);}
    
    public String get_APPLICATION_PATH(){ return (String) m_cmSystem.getConfigurationItem(Key.APPLICATION_PATH.name());}

	/**
	 * Changing the path also reloads the application colours from the data folder under the new
	 * path.
	 */
	public void set_APPLICATION_PATH(String s) 
	{ 
		setSystemConfigurationItem(Key.APPLICATION_PATH.name(), RvUtil.addPathSeparator(s));
		updateColorSettings();
	}
	
	/**
	 * Reads color.conf from the application data folder. Any Throwable is logged, and the previous
	 * colour settings are kept.
	 */
	private void updateColorSettings()
	{
		String path = get_APPLICATION_DATAPATH().toString();
		try
		{
			appColorSettings = new RvColorSettings(path + "/color.conf");
		}
		catch(Throwable t)
		{
			if(Rvlog.logger != null){ Rvlog.logger.error("Erreur à la lecture des couleurs"); Rvlog.logger.error(Rvlog.toString(t)); }
		}
	}
	
	/**
	 * The PROGRAMDATA folder under the application path, e.g. C:\App\ gives C:\App\PROGRAMDATA.
	 */
	public Path get_APPLICATION_DATAPATH()
	{ 
		return Paths.get(get_APPLICATION_PATH(), "PROGRAMDATA");
	}
	@Deprecated
	public String get_APPLICATION_DATAPATH_STRING(){ return get_APPLICATION_PATH() + "PROGRAMDATA" + File.separator;}

	/**
	 * LAUNCH_PATH is not a Key constant, so it is absent from the seeded store until
	 * initialize_ApplicationPaths or a file sets it.
	 */
	public String get_LAUNCHPATH() { return (String) m_cmSystem.getConfigurationItem("LAUNCH_PATH"); }
	public void set_LAUNCHPATH(String s) { setSystemConfigurationItem("LAUNCH_PATH", RvUtil.addPathSeparator(s)); }

	/**
	 * Stored under APPLICATIONFILENAME, which is distinct from Key.APPLICATION_FILENAME and
	 * returns an empty string when unset. writeUserConfigLines writes this value under the Key
	 * name, and reading that line back fills the saved-user entry instead.
	 */
	public String get_APPLICATIONFILENAME() { return m_cmSystem.getString("APPLICATIONFILENAME", "");}
	public void set_APPLICATIONFILENAME(String s) { setSystemConfigurationItem("APPLICATIONFILENAME",RvUtil.addPathSeparator(s));}

	/**
	 * The per-user settings folder of the OS plus a fixed application subfolder; the computer-user
	 * configuration file is read from and written to this folder.
	 */
	public Path get_OS_USER_APPLICATION_DATAPATH()
	{
		return Paths.get(get_HOSTUSER_SETTINGSPATH(), "MySurvey");
	}

	/**
	 * Last error log file path. It is not kept in the store; it is written to and read from the
	 * project user file under APP_LastErrlogfile.
	 */
	private Path APP_LastErrlogfile = RvUtilFile.PATH_EMPTY;
	public Path get_APP_LastErrlogfile(){return APP_LastErrlogfile;}
	public void set_APP_LastErrlogfile(Path s) { APP_LastErrlogfile = s;}

	/**
	 * Removes spaces and the characters \ / : * ? < > | and the double quote, then upper-cases the
	 * rest, e.g. team a/b becomes TEAMAB.
	 */
	public static String get_UserformattedName(String username)
	{
		username = username.replaceAll("[ \\\\/:*?<>|\"]", "");
		username = username.toUpperCase();
		return username;
	}
	
	/**
	 * Sets the JVM-wide preferIPv4Stack property before the lookup. The address is cached after
	 * the first success; a failed lookup prints the error, returns null and is tried again on the
	 * next call.
	 */
	public static InetAddress get_HOSTCOMPUTER_INETAddress()
	{
		if (HOSTCOMPUTER_INETAddress != null) 
		{
			return HOSTCOMPUTER_INETAddress;
		}
		try {
			System.setProperty("java.net.preferIPv4Stack" , "true");
			HOSTCOMPUTER_INETAddress = InetAddress.getLocalHost();
		} catch (UnknownHostException e1) {
			System.err.println(e1);
		}
		return HOSTCOMPUTER_INETAddress;
	}
	
	/**
	 * Reads COMPUTERNAME, then HOSTNAME, from the environment; returns an empty string when
	 * neither is set.
	 */
	public static String getComputerName_Local()
	{
	    Map<String, String> env = System.getenv();
	    if (env.containsKey("COMPUTERNAME"))
	        return env.get("COMPUTERNAME");
	    else if (env.containsKey("HOSTNAME"))
	        return env.get("HOSTNAME");
	    else
	        return "";
	}

	/**
	 * A non-empty stored name is returned upper-cased, while the store keeps its original case.
	 * Otherwise the environment name is used, then the host name of the local address; either is
	 * upper-cased and stored, so later calls skip the lookups. When every source fails, the empty
	 * result is stored and the lookups repeat on the next call.
	 */
	public String get_HOSTCOMPUTER_NAME() 
	{ 
		String value = ""; 
		if(m_cmSystem.containsConfigurationItem(Key.HOSTCOMPUTER_NAME.name()))
		{
    		value = (String) m_cmSystem.getConfigurationItem(Key.HOSTCOMPUTER_NAME.name());
		}
		if (RvUtil.isNullOrEmpty(value))
		{
    		value = getComputerName_Local();
    		value = value != null ? value.toUpperCase() : "";
    		if (value.equals(""))
    		{
    			InetAddress localMachine = get_HOSTCOMPUTER_INETAddress();
    			if (localMachine != null) value = localMachine.getHostName();
    			value = value != null ? value.toUpperCase() : "";
    		}
    		setSystemConfigurationItem(Key.HOSTCOMPUTER_NAME.name(),value);
		}
		else { value = value.toUpperCase(); }
		return value;
	}

	/**
	 * Raw stored suffix, empty when absent; get_HOSTUSER_NAME appends it to every name it returns.
	 */
	public String get_HOSTUSERSUFFIX() 
	{ 	
		String value = ""; 
		if(m_cmSystem.containsConfigurationItem(Key.HOSTUSERSUFFIX.name()))
		{
    		value = (String) m_cmSystem.getConfigurationItem(Key.HOSTUSERSUFFIX.name());
		}
		return value;
	}

	/**
	 * Uses the stored name with placeholders resolved; if that is empty, it uses the user.name
	 * system property and stores it upper-cased. The suffix is added only to the returned value,
	 * e.g. user.name tech with suffix _2 stores TECH and returns TECH_2.
	 */
	public String get_HOSTUSER_NAME() 
	{ 
		String value = null; 
		if(m_cmSystem.containsConfigurationItem(Key.HOSTUSER_NAME.name()))
		{
			value = get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.HOSTUSER_NAME.name());
		}
		if (RvUtil.isNullOrEmpty(value))
		{
    		value = System.getProperty("user.name").toUpperCase();
            setSystemConfigurationItem(Key.HOSTUSER_NAME.name(),value);
		}
		else { value = value.toUpperCase(); }
		value+=get_HOSTUSERSUFFIX();
		return value;
	}

	/**
	 * The stored path with placeholders resolved; if that is empty, the default directory of
	 * Swing's FileSystemView, which is then stored.
	 */
	public String get_HOSTUSER_HOMEPATH() 
	{
		String value = null;
		if(m_cmSystem.containsConfigurationItem(Key.HOSTUSER_HOMEPATH.name()))
		{
			value = get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.HOSTUSER_HOMEPATH.name());
		}
		if (RvUtil.isNullOrEmpty(value))
		{
			value = FileSystemView.getFileSystemView().getDefaultDirectory().getAbsolutePath();
    		setSystemConfigurationItem(Key.HOSTUSER_HOMEPATH.name(),value);
		}
		return value;
	}

	/**
	 * USERDOMAIN from the environment, lower-cased and stored. It is an empty string when unset,
	 * which makes the next call look again.
	 */
	public String get_HOSTCOMPUTER_DOMAIN() 
	{
		String value = null;
		if(m_cmSystem.containsConfigurationItem(Key.HOSTCOMPUTER_DOMAIN.name()))
		{
			value = (String) m_cmSystem.getConfigurationItem(Key.HOSTCOMPUTER_DOMAIN.name());
		}
		if (RvUtil.isNullOrEmpty(value))
		{
			value = System.getenv ("USERDOMAIN");
    		value = value != null ? value.toLowerCase() : "";
			setSystemConfigurationItem(Key.HOSTCOMPUTER_DOMAIN.name(),value);
		}
		return value;		
	}
	
	/**
	 * Same scheme as the domain getter above, reading USERDNSDOMAIN.
	 */
	public String get_HOSTCOMPUTER_DNSDOMAIN() 
	{
		String value = null;
		if(m_cmSystem.containsConfigurationItem(Key.HOSTCOMPUTER_DNSDOMAIN.name()))
		{
			value = (String) m_cmSystem.getConfigurationItem(Key.HOSTCOMPUTER_DNSDOMAIN.name());
		}
		if (RvUtil.isNullOrEmpty(value))
		{
			value = System.getenv ("USERDNSDOMAIN");
    		value = value != null ? value.toLowerCase() : "";
			setSystemConfigurationItem(Key.HOSTCOMPUTER_DNSDOMAIN.name(),value);
		}
		return value;		
	}

	/**
	 * Boolean.parseBoolean gives true only for the text true in any letter case, so a missing key
	 * or any other text reads as false; the setters store the string as given.
	 */
	public boolean get_WARN_USERFOLDER_EXIST() { return Boolean.parseBoolean((String)m_cmSystem.getConfigurationItem(Key.WARN_USERFOLDER_EXIST.name()));}
	public void set_WARN_USERFOLDER_EXIST(String s) { setSystemConfigurationItem(Key.WARN_USERFOLDER_EXIST.name(), s);}

	public boolean get_PROMPT_FORLANGUAGE() { return Boolean.parseBoolean((String)m_cmSystem.getConfigurationItem(Key.PROMPT_FORLANGUAGE.name()));}
	public void set_PROMPT_FORLANGUAGE(String s) { setSystemConfigurationItem(Key.PROMPT_FORLANGUAGE.name(), s);}

	public boolean get_PROMPT_FORNEWPROJECTLAUNCH() { return Boolean.parseBoolean((String)m_cmSystem.getConfigurationItem(Key.PROMPT_FORNEWPROJECTLAUNCH.name()));}
	public void set_PROMPT_FORNEWPROJECTLAUNCH(String s) { setSystemConfigurationItem(Key.PROMPT_FORNEWPROJECTLAUNCH.name(), s);}

	public boolean get_PROMPT_FORLICENCE() { boolean b = Boolean.parseBoolean((String)m_cmSystem.getConfigurationItem(Key.PROMPT_FORLICENCE.name())); return b;}
	public void set_PROMPT_FORLICENCE(String s) { setSystemConfigurationItem(Key.PROMPT_FORLICENCE.name(), s);}

	public boolean get_USER_NAME_isReadOnly()
	{
		return isSystemKeyReadOnly(Key.USER_NAME.name());
	}
	
	/**
	 * Resolves placeholders in the stored name. USER_NAME defaults to empty, and SHAREASUSER
	 * defaults to <USER_NAME>, so it follows this value unless overridden.
	 */
	public String get_USER_NAME() 
	{ 
		return get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.USER_NAME.name());
	}
	public void set_USER_NAME(String s) { setSystemConfigurationItem(Key.USER_NAME.name(), s);}

	public String get_HOSTUSER_SETTINGSPATH()
	{
		return get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.HOSTUSER_SETTINGPATH.name());
	}
	
	public void set_HOSTUSER_SETTINGSPATH(String s) { setSystemConfigurationItem(Key.HOSTUSER_SETTINGPATH.name(), RvUtil.addPathSeparator(s));}

	public boolean get_USER_BASEPATH_isReadOnly()
	{
		return isSystemKeyReadOnly(Key.USER_BASEPATH.name());
	}

	/**
	 * Resolves USER_BASEPATH, including project placeholders when a project is given. When the
	 * result is empty, it falls back to the entry named by DEFAULT_USER_BASEBATH.
	 */
	public String get_USER_BASEPATH(@Nullable IRvProject project)
	{
		String pathProj = getConfigItemWithSolvedVariablesString(m_cmSystem,Key.USER_BASEPATH.name(), true, project);
		if (RvUtil.isNullOrEmpty(pathProj))
		{
			return getConfigItemWithSolvedVariablesString(m_cmSystem,DEFAULT_USER_BASEBATH, true, project);
		}
		return pathProj;
	}
	
	public void set_USER_BASEPATH(String s)
	{
		setSystemConfigurationItem(Key.USER_BASEPATH.name(), RvUtil.addPathSeparator(s));
	}

	/**
	 * Tests the raw, unresolved value, so a base written as <PROJECT_PATH> followed by more text
	 * is recognised even without a project.
	 */
	public boolean get_USER_BASEPATH_isInProjectPath(IRvProject project)
	{
		String value = rawUserBasepath();
		return isBaseInProject(project, value);
	}

	/**
	 * True when the upper-cased text begins with <PROJECT_PATH>, or when a project is given and
	 * the text begins with its absolute path, compared case-sensitively. A placeholder later in
	 * the text only logs an error and does not count. An empty or null candidate logs and returns
	 * false. For example, <project_path>\USERS upper-cases to <PROJECT_PATH>\USERS and matches.
	 */
	public boolean isBaseInProject(IRvProject project, String candidateStr)
	{
		if (RvUtil.isNullOrEmpty(candidateStr))
		{
			Rvlog.logger.error(RvUtil.fmt("USER_BASEPATH should never be empty. here it is {0}", candidateStr));
			return false;
		}
		
		String upperCase = candidateStr.toUpperCase();
		boolean startsWith = upperCase.startsWith(MSVariableKey.PROJECT_PATH.key());
		if (upperCase.contains(MSVariableKey.PROJECT_PATH.key()) && !startsWith)
		{
			Rvlog.logger.error(RvUtil.fmt("USER_BASEPATH can't contain <PROJECT_PATH> except at the beginning! here it is {0}", candidateStr));
		}
		
		if (project != null)
		{
			startsWith |= candidateStr.startsWith(project.getPath().toAbsolutePath().toString());		
		}
		
		return startsWith;
	}

	/**
	 * The unresolved stored text; null, with an error log, when the key is missing.
	 */
	public String rawUserBasepath()
	{
		return get_ConfigurationItem(m_cmSystem, Key.USER_BASEPATH.name());
	}
	
	protected String get_USER_PATH_SUFFIX_INPROJECT(IRvProject project, boolean bWarn)
	{
		return getConfigItemWithSolvedVariablesString(m_cmSystem, Key.USER_PATH_SUFFIX_INPROJECT.name(), bWarn, project);
	}
	
	protected String get_USER_PATH_SUFFIX_NOTINPROJECT(IRvProject project, boolean bWarn)
	{
		return getConfigItemWithSolvedVariablesString(m_cmSystem, Key.USER_PATH_SUFFIX_NOTINPROJECT.name(), bWarn, project);
	}

	/**
	 * Picks the in-project template (USERDATA then <USER_NAME>) or the other template
	 * (<PROJECT_NAME> then <USER_NAME>). It resolves the template with the project, resolves any
	 * remaining placeholders again from the store and collapses doubled separators. For example,
	 * inside a project with USER_NAME set to TECH, the result is USERDATA, the separator and TECH.
	 */
	public String get_USER_PATH_SUFFIX(IRvProject project, boolean bWarn, boolean isInProjectPath){
		String s = "";
		if (isInProjectPath)
		{
			s = get_USER_PATH_SUFFIX_INPROJECT(project, bWarn);
		}else
		{
			s = get_USER_PATH_SUFFIX_NOTINPROJECT(project, bWarn);
		}
		String value = getSolvedVariablesFromString(m_cmSystem, s, bWarn);
		if (value.contains(DELIM_PATH + DELIM_PATH))
		{
			value = value.replace(DELIM_PATH + DELIM_PATH,DELIM_PATH);
		}
		return value;
	}
	
	@Deprecated
	public String get_COMPUTED_USER_PATH_ASSTRING(IRvProject project, boolean bThrow)
	{
		Path p = get_COMPUTED_USER_PATH(project, bThrow);
		return p.toString();
	}

	@NotNull
	public Path get_COMPUTED_USER_PATH(IRvProject project, boolean bThrow)
	{
		return computeUserPath(project, bThrow, get_USER_BASEPATH(project));
	}

	/**
	 * When the base lies inside the project and a project is given, the user folder sits under the
	 * project path with the in-project suffix. Otherwise the base text is resolved from the store
	 * and the other suffix is used, with a warning if the base pointed into a project that was not
	 * supplied. For example, base <PROJECT_PATH> with a project at D:\Site gives
	 * D:\Site\USERDATA\TECH. bThrow only adds error logs for an empty base or suffix; nothing is
	 * thrown, and the result is absolute.
	 */
	@NotNull
	public Path computeUserPath(IRvProject project, boolean bThrow, String basepath)
	{
		Path base;
		String suffix;

		boolean inProjectFolder = isBaseInProject(project, basepath);
		if (inProjectFolder && project != null)
		{
			base = project.getPath();
			suffix = get_USER_PATH_SUFFIX(project, bThrow, true);
		}else
		{
			if (inProjectFolder)
			{
				Rvlog.logger.warn("trying to create a path in project folder, but we don't have one");
				Rvlog.logger.debug(Rvlog.toString(new Throwable("project is null")));
			}
			base = Paths.get(get_SolvedVariablesFromString(basepath, false));
			suffix = get_USER_PATH_SUFFIX(project, bThrow, false);
		}
		
		// Path.resolve does not simply append a suffix that begins with a separator; on a Unix
		// file system /TECH would replace the base entirely. Stripping every leading slash or
		// backslash keeps the suffix relative.
		while(SLASH_TAB.stream().anyMatch(suffix::startsWith))
        {
			suffix = suffix.substring(1);
		}		
		if (bThrow)
		{
			if (RvUtil.isNullOrEmpty(base)) Rvlog.logger.error(Rvlog.toString(new Throwable("basepath is null or empty !")));
			if (RvUtil.isNullOrEmpty(suffix)) Rvlog.logger.error(Rvlog.toString(new Throwable("suffix for get user path is null or empty !")));
		}
		
		return base.resolve(suffix).toAbsolutePath();
	}

	public String get_USER_UUID() 
	{ 
		return get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.USER_UUID.name());
	}
	public void set_USER_UUID(String s) { setSystemConfigurationItem(Key.USER_UUID.name(), RvUtil.addPathSeparator(s));}

	public boolean get_USER_DOCUMENTSPATH_isReadOnly()
	{
		return isSystemKeyReadOnly(Key.USER_DOCUMENTSPATH.name());
	}

	/**
	 * Resolved with project placeholders, then passed through RvUtil.addPathSeparator.
	 */
	public String get_USER_DOCUMENTSPATH(IRvProject project) 
	{ 
		return RvUtil.addPathSeparator(getConfigItemWithSolvedVariablesString(m_cmSystem, Key.USER_DOCUMENTSPATH.name(), true, project));
	}

	/**
	 * Stores the path text as given, while the string setter below also passes it through
	 * RvUtil.addPathSeparator.
	 */
	public void set_USER_DOCUMENTSPATH(Path p)
	{
		setSystemConfigurationItem(Key.USER_DOCUMENTSPATH.name(), p.toString());
	}
	public void set_USER_DOCUMENTSPATH_AS_STRING(String s) { setSystemConfigurationItem(Key.USER_DOCUMENTSPATH.name(), RvUtil.addPathSeparator(s));}

	public boolean get_ANNOTATIONFOLDER_PATH_isReadOnly()
	{
		return isSystemKeyReadOnly(Key.ANNOTATIONFOLDER_PATH.name());
	}

	/** Retourne le chemin résolu, ou null si la clé n'existe pas
	 * 
	 * @param project
	 * @return le chemin résolu
	 */
	public Path get_ANNOTATIONFOLDER_PATH(IRvProject project)
	{
		return getConfigItemWithSolvedVariables(m_cmSystem, Key.ANNOTATIONFOLDER_PATH.name(), true, project);
	}
	
	@Deprecated
	public String get_ANNOTATIONFOLDER_PATH_STRING(IRvProject project) 
	{ 
		String value = getConfigItemWithSolvedVariablesString(m_cmSystem, Key.ANNOTATIONFOLDER_PATH.name(), true, project);
		return RvUtil.addPathSeparator(value);
	}

	public void set_ANNOTATIONFOLDER_PATH(String s) { setSystemConfigurationItem(Key.ANNOTATIONFOLDER_PATH.name(), RvUtil.addPathSeparator(s));}

	/**
	 * Kept only in this field, not in the store; saved and restored through the project user file.
	 */
	private String ANNOTATIONICONSIZE = "MEDIUM";
	public String get_ANNOTATIONICONSIZE() { return ANNOTATIONICONSIZE; }
	public void set_ANNOTATIONICONSIZE(String s) { ANNOTATIONICONSIZE = s;}

	public boolean get_MODELFOLDER_PATH_isReadOnly()
	{
		return isSystemKeyReadOnly(Key.MODELFOLDER_PATH.name());
	}

	/**
	 * Resolved without a project. A missing key resolves to an empty string, which Paths.get turns
	 * into an empty path.
	 */
	public Path get_MODELFOLDER_PATH() 
	{ 
		return Paths.get(get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.MODELFOLDER_PATH.name()));
	}
	public void set_MODELFOLDER_PATH(String s) { setSystemConfigurationItem(Key.MODELFOLDER_PATH.name(), RvUtil.addPathSeparator(s));}

	public boolean get_SHAREFOLDER_PATH_isReadOnly()
	{
		return isSystemKeyReadOnly(Key.SHAREFOLDER_PATH.name());
	}

	/**
	 * Resolves against the main project of the current project manager, which therefore has to
	 * exist when this is called.
	 */
	public Path get_SHAREFOLDER_PATH()
	{
		return get_SHAREFOLDER_PATH(RvProjectManager.getCurrent().getMainProject());
	}

	public Path get_SHAREFOLDER_PATH(IRvProject project)
	{
		// Project placeholders are resolved before Paths.get; a missing key logs an error and
		// gives an empty path.
		return Paths.get(getConfigItemWithSolvedVariablesString(m_cmSystem, Key.SHAREFOLDER_PATH.name(), true, project ));
	}

	public void set_SHAREFOLDER_PATH(String s) { setSystemConfigurationItem(Key.SHAREFOLDER_PATH.name(), RvUtil.addPathSeparator(s));}

	public boolean get_EXPORTFOLDER_PATH_isReadOnly()
	{
		return isSystemKeyReadOnly(Key.EXPORTFOLDER_PATH.name());
	}

	/**
	 * The raw value is flattened against the store and the project through HyperPath instead of
	 * being resolved as plain text.
	 */
	public Path get_EXPORTFOLDER_PATH(IRvProject project)
	{
		// On populate une structure hiérarchique à partir de la chaine de caractères
		HyperPath path = new HyperPath(get_ConfigurationItem(m_cmSystem, Key.EXPORTFOLDER_PATH.name()));
		return path.getFlat(m_cmSystem, project).getPath();
	}
	
	public void set_EXPORTFOLDER_PATH(String s) { setSystemConfigurationItem(Key.EXPORTFOLDER_PATH.name(), RvUtil.addPathSeparator(s));}

	public boolean get_SHAREASUSER_isReadOnly()
	{
		return isSystemKeyReadOnly(Key.SHAREASUSER.name());
	}
	
	/**
	 * Placeholders are resolved without a project; a missing key logs an error and yields an empty
	 * string.
	 */
	@Nullable 
	public String get_SHAREASUSER()
	{ 
		return get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.SHAREASUSER.name());
	}
	public void set_SHAREASUSER(String s) { setSystemConfigurationItem(Key.SHAREASUSER.name(), s);}

	public boolean get_SHAREFOLDERLOAD_PATH_isReadOnly()
	{
		return isSystemKeyReadOnly(Key.SHAREFOLDERLOAD_PATH.name());
	}

	/**
	 * Resolved through HyperPath with warnings off, so a missing key returns null without any log.
	 */
	@Nullable
	public Path getMacroExportExe(RvProject proj)
	{
		return getConfigItemWithSolvedVariables(m_cmSystem, Key.MACRO_EXPORT_EXE.name(), false, proj);
	}

	public Path getMacroExportPath(RvProject proj)
	{
		return getConfigItemWithSolvedVariables(m_cmSystem, Key.MACRO_EXPORT_PATH.name(), false, proj);
	}

	private void setMacroExportExe(String s) { setSystemConfigurationItem(Key.MACRO_EXPORT_EXE.name(), s);}
	private void setMacroExportPath(String s) { setSystemConfigurationItem(Key.MACRO_EXPORT_PATH.name(), s);}

	/**
	 * The no-argument form resolves against the current main project.
	 */
	public Path get_SHAREFOLDERLOAD_PATH()
	{
		return get_SHAREFOLDERLOAD_PATH(RvProjectManager.getCurrent().getMainProject());
	}

	public Path get_SHAREFOLDERLOAD_PATH(IRvProject project)
	{
		return getConfigItemWithSolvedVariables(m_cmSystem, Key.SHAREFOLDERLOAD_PATH.name(), true, project);
	}
	public void set_SHAREFOLDERLOAD_PATH(String s) { setSystemConfigurationItem(Key.SHAREFOLDERLOAD_PATH.name(), RvUtil.addPathSeparator(s));}
	
	public boolean get_CopylinksIntoSHAREFOLDER() { return Boolean.parseBoolean((String)m_cmSystem.getConfigurationItem(Key.CopylinksIntoSHAREFOLDER.name()));}
	public void set_CopylinksIntoSHAREFOLDER(String s) { setSystemConfigurationItem(Key.CopylinksIntoSHAREFOLDER.name(), s);}
	
	public boolean get_loadlastUserApplicationState() { return Boolean.parseBoolean((String)m_cmSystem.getConfigurationItem(Key.loadlastUserApplicationState.name()));}
	public void set_loadlastUserApplicationState(String s) { setSystemConfigurationItem(Key.loadlastUserApplicationState.name(), s);}

	public boolean get_loadSharedDataOnLaunch() { return Boolean.parseBoolean((String)m_cmSystem.getConfigurationItem(Key.loadSharedDataOnLaunch.name()));}
	public void set_loadSharedDataOnLaunch(String s) { setSystemConfigurationItem(Key.loadSharedDataOnLaunch.name(), s);}
	
	public boolean get_CopylinksIntoDOCUMENTSPATH() { return Boolean.parseBoolean((String)m_cmSystem.getConfigurationItem(Key.CopylinksIntoDOCUMENTSPATH.name()));}
	public void set_CopylinksIntoDOCUMENTSPATH(String s) { setSystemConfigurationItem(Key.CopylinksIntoDOCUMENTSPATH.name(), s);}
	
	/**
	 * Resolved without a project, then passed through RvUtil.addPathSeparator.
	 */
	public String get_APPLICATION_ACCESSLOG_PATH() {return RvUtil.addPathSeparator(get_ConfigurationItemWithSolvedVariables(m_cmSystem,Key.APPLICATION_ACCESSLOG_PATH.name()));}
	public void set_APPLICATION_ACCESSLOG_PATH(String s) { setSystemConfigurationItem(Key.APPLICATION_ACCESSLOG_PATH.name(), RvUtil.addPathSeparator(s));}
	
	public boolean get_CREATE_APPLICATION_SHORTCUT() { return Boolean.parseBoolean((String)m_cmSystem.getConfigurationItem(Key.CREATE_APPLICATION_SHORTCUT.name()));}
	public void set_CREATE_APPLICATION_SHORTCUT(boolean b) { setSystemConfigurationItem(Key.CREATE_APPLICATION_SHORTCUT.name(), String.valueOf(b));}
	
	/**
	 * Resolved through HyperPath with the project, then turned into text and passed through
	 * RvUtil.addPathSeparator.
	 */
	public String get_APPLICATION_SHORTCUT_PATH(IRvProject project) {return RvUtil.addPathSeparator(getConfigItemWithSolvedVariables(m_cmSystem,Key.APPLICATION_SHORTCUT_PATH.name(), true, project).toString());}
	
	/**
	 * All double quotes are removed, so a quoted path in the file still parses. The default is
	 * empty, which Paths.get turns into an empty path rather than null; null is returned only when
	 * Paths.get rejects the text.
	 */
	public Path get_CONDITIONNAL_LAUNCHFILEPATH()
	{
		String s = (String)m_cmSystem.getConfigurationItem("CONDITIONAL_START_ONLY_IF_EXIST");
		s = s.replaceAll("\"", "");
		Path p;
		try
		{
			p = Paths.get(s);
		}
		catch (Exception e) 
		{
			Rvlog.logger.error("parameter 'CONDITIONAL_START_ONLY_IF_EXIST' in system.conf is invalid: " + s );
			p = null;
		}
		return p;
	}
	
	public String get_CONDITIONNAL_NOTALLOWED_MESSAGE(){ return (String)m_cmSystem.getConfigurationItem("CONDITIONAL_NOTALLOWED_TEXT"); }
	public String get_CONDITIONNAL_NOTALLOWED_TITLE(){ return (String)m_cmSystem.getConfigurationItem("CONDITIONAL_NOTALLOWED_TITLE"); }
	
	public void set_APPLICATION_SHORTCUT_PATH(String s) { setSystemConfigurationItem(Key.APPLICATION_SHORTCUT_PATH.name(), RvUtil.addPathSeparator(s));}

	/**
	 * Falls back to the Key default when the key is absent; Boolean.valueOf reads only true, in
	 * any letter case, as true.
	 */
	public boolean get_ALLOW_UNPACK_SUBASSEMBLY()
	{ 
		String b = m_cmSystem.getString(Key.ALLOW_UNPACK_SUBASSEMBLY.name(), Key.ALLOW_UNPACK_SUBASSEMBLY.getDefaultValue());
		return Boolean.valueOf(b);
	}

	
	/**
	 * Same fallback and parsing as the subassembly flag, applied to TOUCH_PANEL_MODE.
	 */
	public boolean touchPanelModeActivated()
	{
		return Boolean.valueOf(m_cmSystem.getString(Key.TOUCH_PANEL_MODE.name(), Key.TOUCH_PANEL_MODE.getDefaultValue()));
	}
	public static Path stripAccents(Path path) { return Paths.get(stripAccents(path.toString()));}
	/**
	 * Decomposes characters into base letters plus combining marks and removes the marks, e.g. Été
	 * becomes Ete.
	 */
	public static String stripAccents(String text) {
	    // décompose les caractères puis supprime les diacritiques
	    text = Normalizer.normalize(text, Normalizer.Form.NFD);
	    text = text.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
	    return text;
	}

	/**
	 * The project name without accents; empty for a null project.
	 */
	public String get_Normalized_PROJECT_NAME(IRvProject project)
	{
		if (project != null) 
		{
			return stripAccents(project.getName());
		}
		else return "";
	}
	
	/**
	 * Each call creates a new, uniquely named temporary directory, and nothing here deletes it.
	 * When creation fails, the error is logged and null is returned.
	 */
	public File get_HOST_TEMPFOLDER()
	{
		Path createTempDirectory = null;
		try
		{
			createTempDirectory = Files.createTempDirectory("MySurvey");
		} catch (IOException e)
		{
			if (Rvlog.logger != null)
				Rvlog.logger.error("Error: creation of temp folder failed: " + e.getMessage());
			else
				System.err.println("Error: creation of temp folder failed: " + e.getMessage());
			return null;
		}
		return createTempDirectory.toFile();
	}
	
	// ---------------------------------------------------------------------------------
	public static String get_USERLANGUAGE(){ return computerUser_langage;}
	/**
	 * Language, OCL device and icon size are static, so they are shared by every instance and stay
	 * as they are when a new configuration becomes current.
	 */
	public static void set_USERLANGUAGE(String s){computerUser_langage = s;}
	// ---------------------------------------------------------------------------------
	public static String getUSEROCLDEVICE(){ return s_computerUserOCLDevice;}
	public static void setUSEROCLDEVICE(String s){ s_computerUserOCLDevice = s;}

	public static int get_USERICONSIZE() { return user_iconSize; }
	public static void set_USERICONSIZE(int i) { user_iconSize = i; }
	// ---------------------------------------------------------------------------------
	private int m_isFullScreenModeActivated = 6;// MAXIMIZED_HORIZ + MAXIMIZED_VERT = 2+4 = 6
	public void setFULLSCREENMODESTATE(int i){m_isFullScreenModeActivated = i;}
	public int getFULLSCREENMODESTATE()
	{
		return m_isFullScreenModeActivated;
	}
	// ---------------------------------------------------------------------------------
	public void writeUserConfigLines(ILineWriter lineWriter, PrintWriter out) 
	{
		// Writes the body of the computer-user file. In the development environment, the
		// application path and file name last read from the file are written back instead of the
		// live values. The icon size line appears only when the size is non-zero. An empty
		// language is logged but still written.
		if (RvDebug.isDevelopmentEnvironment())
		{
			lineWriter.writeLine(out,Key.APPLICATION_PATH.name(), get_SAVEDUSER_APPLICATIONPATH());
			lineWriter.writeLine(out,Key.APPLICATION_FILENAME.name(), get_SAVEDUSER_APPLICATIONFILENAME());
		}else
		{
			lineWriter.writeLine(out,Key.APPLICATION_PATH.name(), get_APPLICATION_PATH());
			lineWriter.writeLine(out,Key.APPLICATION_FILENAME.name(), get_APPLICATIONFILENAME());
		}

		lineWriter.writeLine(out,"APPDISP_LAF", get_LOOKANDFEELNAME());
		if (user_iconSize != 0)
		{
			lineWriter.writeLine(out,"APP_ICON_SIZE", Integer.toString(get_USERICONSIZE()));
		}
		
		lineWriter.writeLine(out, Key.AUTOFOCUS.name(), String.valueOf(isAutoFocus()));
		
		// UI BINDINGS
		writeCameraBindingLines(lineWriter, out);
		
		
		lineWriter.writeLine(out,"SETTING_SHOW_3D_FOV_ON_PLAN", Boolean.toString(RvGraphicalSettings.SETTING_SHOW_3D_FOV_ON_PLAN));
		lineWriter.writeLine(out,"AUTOCOMPUTE_PRECISE_BEST_LOCATOR", Boolean.toString(RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR));
		
		lineWriter.writeLine(out,"APP_OCL_DEVICE", getUSEROCLDEVICE());
		
    	// serialize writes to the PrintWriter directly rather than through lineWriter, and for a
    	// type never set it writes a freshly built default.
    	getDrawParams(RvDemoManager.OctreeProjectionType.DEMO_PATCH).serialize(out);
    	getDrawParams(RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN).serialize(out);
    	getDrawParams(RvDemoManager.OctreeProjectionType.VIRTUAL).serialize(out);

		String userlanguage = get_USERLANGUAGE();
		lineWriter.writeLine(out,"FULLSCREENMODESTATE", Integer.toString(getFULLSCREENMODESTATE()));
		if (userlanguage == null || userlanguage.equals(""))
		{
			if (Rvlog.logger != null)
				Rvlog.logger.error("erreur dans la sauvegarde de la configuration : la langue choisie n'est pas définie !");
			else
				System.err.println("erreur dans la sauvegarde de la configuration : la langue choisie n'est pas définie !");
		}
		lineWriter.writeLine(out,"LANGUAGE", get_USERLANGUAGE());
		
		lineWriter.writeLine(out,"LICENSE_AGREEMENT", get_LICENSEAGREEMENT());
		lineWriter.writeLine(out,"CONTACT_EMAIL_SUPPORT", getContactEmailSupport());
	}
	// ---------------------------------------------------------------------------------
	protected void writeCameraBindingLines(ILineWriter lineWriter, PrintWriter out) {
		// One line per shared binding, followed by the settings of the first-person and static
		// manipulators.
		for (InputBinding b : getBindingsAll())
			lineWriter.writeLine(out, b.writeLine());
		
		ManipulatorFirstPerson.writeSettings(lineWriter, out);
		ManipulatorStatic.writeSettings(lineWriter, out);
	}

    // ---------------------------------------------------------------------------------
	// LICENSE AGREEMENT
    // ---------------------------------------------------------------------------------
	public static SimpleDateFormat getLicenseDateFormat()
	{
		// A new formatter on each call, using day.month.year with dots.
		return new SimpleDateFormat("dd.MM.yyyy");
	}
	/**
	 * Takes the first ten characters of the file name as the date and turns dashes into dots, so a
	 * name starting dd-MM-yyyy parses with the dotted pattern. A parse failure is logged and null
	 * is returned; a name shorter than ten characters throws from substring.
	 */
	public static Date parseLicAgreementDate(Path licenseAgreementFile)
	{
		String dateStr = licenseAgreementFile.getFileName().toString().substring(0, 10).replace("-", ".");
		Date date = null;
		try
		{
			date = getLicenseDateFormat().parse(dateStr);
		}
		catch (ParseException e)
		{
			Rvlog.logger.error("Error during license date parsing");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return date;
	}

	/**
	 * Empty when no agreement date is set; otherwise the date in the dotted pattern that
	 * set_LICENSEAGREEMENT parses back.
	 */
	public String get_LICENSEAGREEMENT()
    {
    	if (s_computerUser_licenseAgreed == null)
    		return "";
		return getLicenseDateFormat().format(s_computerUser_licenseAgreed);
    }
    
	/**
	 * An unparseable string keeps the previous date and is logged at debug level.
	 */
	public void set_LICENSEAGREEMENT(String dataStr)
	{
		try 
		{
			s_computerUser_licenseAgreed = getLicenseDateFormat().parse(dataStr);
		}
		catch (ParseException e) 
		{
			Rvlog.logger.debug("No license agreement acceptation was found");
		}
	}
	// ---------------------------------------------------------------------------------

	private void showUnreadLineError(File file, String line, boolean popup)
	{
		// The dialog is shown only when popup is true, and parseConfigFile passes false, so config
		// loading only logs the line as a warning.
		if (popup)
		{
    		String msg = RvTranslation.getString("Errors.ttc.configFile1") + file.toString() + "\n"+RvTranslation.getString("Errors.ttc.configFile2") + line ;
    		RvAppState current = RvAppState.getCurrent();
    		String title = RvTranslation.getString("Errors.ttc.ErrorTitle1");
    		
    		JFrame applicationFrame = current != null ? current.getApplicationFrame() : null;
			JOptionPane.showMessageDialog(applicationFrame, msg,title, JOptionPane.OK_OPTION);
		}
		String string = "Configuration line not processed : " + line;
		if (Rvlog.logger != null) Rvlog.logger.warn(string);
		else System.err.println(string);
	}
	// --------------------------------------------------------------------------------- DESTINE A LA LECTURE DU FICHIER DE CONFIGURATION GLOBALE

    public ILineParser createUserConfigParser()
    {
    	// Parser for the computer-user file: '::' between key and value, ',' between values, '#'
    	// for comments. Each line goes to the handlers in a fixed order: bindings and older camera
    	// lines, then user settings, units and point-cloud values. The first handler that accepts
    	// the line ends the search; false means no handler knew the key.
    	return new ILineParser()
    	{
			@Override
			public String getDelimKeyVal()
			{
				return RvConfiguration.DELIM_KEY_VAL;
			}

			@Override
			public String getDelimVals()
			{
				return ",";
			}

			@Override
			public String getComment()
			{
				return COMMENT;
			}
			
			@Override
			public boolean parseLine(final List<String> vParams)
			{
				if (parseLegacyManipulatorBinding(vParams))
				{
					return true;
				}else
				if (readUserConfigLine(vParams))
				{
					return true;
				}else
				if (RvUtilUnits.readConfigLine(vParams))
				{
					return true;
				}else
				if (readConfigLineCloud(vParams))
				{
					return true;
				}
				return false;
			}
    	};
    }
    
    // ---------------------------------------------------------------------------------
    public ILineWriter createUserConfigWriter()
    {
    	// Writer for the same file. It writes user lines first, then units, then point-cloud
    	// values, matching the handlers the parser offers lines to.
    	return new ILineWriter()
    	{
			@Override
			public String getDelimKeyVal() { return RvConfiguration.DELIM_KEY_VAL; }
			
			@Override
			public void writeLines(PrintWriter pw)
			{
				writeUserConfigLines(this,pw);
				RvUtilUnits.writeUserConfigLines(this, pw);
				writeUserConfigLinesCloud(this, pw);
			}
    	};
    }
    /**
     * Support contact address, kept only in memory and in the computer-user file.
     */
    private String m_contactEmailSupport = "";

	// ---------------------------------------------------------------------------------
    // GESTION DE CONFIGURATION UTILISATEUR
    // ---------------------------------------------------------------------------------
    public boolean writeUserConfig()
	{
		// Writes the computer-user file in the OS settings folder; the result is the one returned
		// by the writer's writeConfigFile.
		File file = get_OS_USER_APPLICATION_DATAPATH().resolve(COMPUTER_USER_CONFIG_FILENAME).toFile();
		return createUserConfigWriter().writeConfigFile(file);
	}
    
    /**
     * Flushes but does not close the writer or the stream, so the caller keeps ownership of the
     * stream.
     */
    public boolean writeUserConfig(OutputStream stream)
    {
		PrintWriter printWriter = new PrintWriter(stream);
		boolean ret = createUserConfigWriter().writeConfig(printWriter);
		printWriter.flush();
		return ret;
    }

    // lecture/écriture des paramètres de visualisation du nuage de points
	public boolean readConfigLineCloud(final List<String> params)
	{
		// Handles POINTCLOUD_ and CAD_ keys by parsing the second element; POINTCLOUD_DEGRADE is
		// on only for the value 1. Accepting any key sets m_bIgnoreLegacyVisualParams, so a user
		// file with cloud settings takes over from the older XML values. Unknown keys return false
		// so the next handler can try.
		final String sIdentifier = params.get(0);
		boolean bResult = true;
		switch (sIdentifier)
		{
			case "POINTCLOUD_BUDGET":
				m_paramsCloudVis.setPointsBudget(RvUtilParsing.parseInt(params.get(1)));
				break;
			case "POINTCLOUD_ENHANCE":
				m_paramsCloudVis.setSizeEnhance(RvUtilParsing.parseInt(params.get(1)));
				break;
			case "POINTCLOUD_DEGRADE":
				m_paramsCloudVis.setDoDegrade(RvUtilParsing.parseInt(params.get(1)) == 1);
				break;
			case "POINTCLOUD_COLORBG":
				final Color color = RvUtilParsing.parseColor(params.get(1));
				m_paramsCloudVis.setColorBGTop(color);
				break;
			case "POINTCLOUD_COLORBG2":
				final Color color2 = RvUtilParsing.parseColor(params.get(1));
				m_paramsCloudVis.setColorBGBottom(color2);
				break;
				//----------------------------------------------------------------------------------------------------------------------------------------------------------
			case "CAD_TRIANGLE_BUDGET":
				m_paramsCloudVis.setTriangleBudget(RvUtilParsing.parseInt(params.get(1)));
				break;
			case "CAD_MIN_POINTS_SIZE_DISPLAY":
				m_paramsCloudVis.setMinSizeDisplay(RvUtilParsing.parseInt(params.get(1)));
				break;
			case "CAD_DISTANCE_FORCE_DISPLAY":
				m_paramsCloudVis.setDistanceForceDisplay(RvUtilParsing.parseInt(params.get(1)));
				break;
				//----------------------------------------------------------------------------------------------------------------------------------------------------------
			default:
				bResult = false;
		}
		if (bResult) m_bIgnoreLegacyVisualParams = true;
		return bResult;
	}

	/**
	 * Writes the keys readConfigLineCloud reads, with degrade as 1 or 0. The header line begins
	 * with '#', which the user parser treats as a comment.
	 */
	public void writeUserConfigLinesCloud(ILineWriter lineWriter, PrintWriter out)
	{
		out.println("## User's point cloud visual performance ##");
		lineWriter.writeLine(out, "POINTCLOUD_BUDGET",Integer.toString(m_paramsCloudVis.getPointsBudget()));
		lineWriter.writeLine(out, "POINTCLOUD_ENHANCE",Integer.toString(m_paramsCloudVis.getSizeEnhance()));
		lineWriter.writeLine(out, "POINTCLOUD_DEGRADE",m_paramsCloudVis.isDoDegrade() ? "1" : "0");
		final String colorValue = RvUtilParsing.writeColor(m_paramsCloudVis.getColorBGTop());
		lineWriter.writeLine(out, "POINTCLOUD_COLORBG",colorValue);
		final String colorValue2 = RvUtilParsing.writeColor(m_paramsCloudVis.getColorBGBottom());
		lineWriter.writeLine(out, "POINTCLOUD_COLORBG2", colorValue2);
		lineWriter.writeLine(out, "CAD_TRIANGLE_BUDGET",Integer.toString(m_paramsCloudVis.getTriangleBudget()));
		lineWriter.writeLine(out, "CAD_MIN_POINTS_SIZE_DISPLAY",Integer.toString(m_paramsCloudVis.getMinSizeDisplay()));
		lineWriter.writeLine(out, "CAD_DISTANCE_FORCE_DISPLAY",Integer.toString(m_paramsCloudVis.getDistanceForceDisplay()));
	}

	
    /**
     * Names that are Key constants go to the first switch. AUTOFOCUS is applied, and
     * APPLICATION_PATH and APPLICATION_FILENAME fill the saved-user entries rather than the live
     * ones; any other Key name returns false. Names outside Key make valueOf throw, and the catch
     * switch then handles the older line names, finally offering the line to each binding. An
     * exception from a setter in the first switch also lands in the catch and is matched by name
     * there.
     */
    public boolean readUserConfigLine(final List<String> params)
	{
		final String keyStr = params.get(0);
		final String dataStr = params.get(1);
		try {
			Key key = Key.valueOf(keyStr);
			switch (key)
			{
				case AUTOFOCUS :
					setAutoFocus(Boolean.parseBoolean(dataStr));
					break;
				case APPLICATION_FILENAME :
					set_SAVEDUSER_APPLICATIONFILENAME(dataStr);
					break;
				case APPLICATION_PATH : 
					set_SAVEDUSER_APPLICATIONPATH(dataStr);
					break;
					
				default: 
					return false;
			}
			return true;
			
		} catch (Exception e)
		{
			switch (keyStr)
			{
				case "APPDISP_LAF":
					set_LOOKANDFEELNAME(dataStr);
					break;
				case "APP_ICON_SIZE": 
					set_USERICONSIZE(Integer.parseInt(dataStr));
					break;
				case   "APP_OCL_DEVICE"                : setUSEROCLDEVICE(dataStr);										break;
				case   "APP_OCL_DP_DEMO_HQ_FLATTEN"    : setDrawParams(new RvOCLDrawParams(RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN   , dataStr));  	    break;
				case   "APP_OCL_DP_DEMO_PATCH"         : setDrawParams(new RvOCLDrawParams(RvDemoManager.OctreeProjectionType.DEMO_PATCH        , dataStr));  	    break;
				case   "APP_OCL_DP_VIRTUAL"            : setDrawParams(new RvOCLDrawParams(RvDemoManager.OctreeProjectionType.VIRTUAL           , dataStr));  	    break;
				case   "LANGUAGE"                : set_USERLANGUAGE(dataStr);  	    break;
				case   "FULLSCREENMODESTATE"     : setFULLSCREENMODESTATE( Integer.parseInt(dataStr) );  	break;
				case   "LICENSE_AGREEMENT"       : set_LICENSEAGREEMENT(dataStr);  						break;
				case   "CONTACT_EMAIL_SUPPORT"   : setContactEmailSupport(dataStr);  										break;
				case   "SETTING_SHOW_3D_FOV_ON_PLAN"      : RvGraphicalSettings.SETTING_SHOW_3D_FOV_ON_PLAN = Boolean.parseBoolean(dataStr);       break;
				case   "AUTOCOMPUTE_PRECISE_BEST_LOCATOR" : RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR = Boolean.parseBoolean(dataStr);  break;
				default:
				{
					for (InputBinding b : getBindingsAll())
					{
						if (b.parseLine(params))
							return true;
					}
					return false;
				}
			}
			return true;
		}
	}
    
	public void setContactEmailSupport(String dataStr) { m_contactEmailSupport = dataStr; }
	public String getContactEmailSupport() { return m_contactEmailSupport ; }
	// ---------------------------------------------------------------------------------

	public void writeProjectUserConfig(IRvProject project)
	{
		// Writes the project user file in the computed user folder. Path entries are written raw,
		// so placeholders such as <USER_PATH> survive and are resolved again on load, while host
		// name, user id and user name are written resolved. I/O errors, such as a missing folder,
		// are logged at debug level only; no folder is created.
		Path userPath = get_COMPUTED_USER_PATH(project, false);
		File file = userPath.resolve(COMPUTER_USER_CONFIG_FILENAME).toFile();
		try (PrintWriter outFileprinter =new PrintWriter(new FileWriter(file)))
		{
			outFileprinter.println("HOSTNAME::" + get_HOSTCOMPUTER_NAME());
			outFileprinter.println(Key.USER_UUID.name() + "::"+get_USER_UUID());
			outFileprinter.println(Key.USER_DOCUMENTSPATH.name() + "::"+get_ConfigurationItem(m_cmSystem, Key.USER_DOCUMENTSPATH.name()));
			outFileprinter.println(Key.USER_NAME.name() + "::"+get_USER_NAME());
			outFileprinter.println(Key.USER_PATH.name() + "::"+get_ConfigurationItem(m_cmSystem, Key.USER_PATH.name()));
			
			outFileprinter.println(Key.ANNOTATIONFOLDER_PATH.name() + "::"+get_ConfigurationItem(m_cmSystem, Key.ANNOTATIONFOLDER_PATH.name()));
			outFileprinter.println("ANNOTATIONICONSIZE::"+get_ANNOTATIONICONSIZE());
			
			outFileprinter.println(Key.SHAREASUSER.name() + "::"+get_SHAREASUSER());
			outFileprinter.println(Key.SHAREFOLDER_PATH.name() + "::"+get_ConfigurationItem(m_cmSystem, Key.SHAREFOLDER_PATH.name()));
			outFileprinter.println(Key.SHAREFOLDERLOAD_PATH.name() + "::"+get_ConfigurationItem(m_cmSystem, Key.SHAREFOLDERLOAD_PATH.name()));
			
			outFileprinter.println(Key.EXPORTFOLDER_PATH.name() + "::"+get_ConfigurationItem(m_cmSystem, Key.EXPORTFOLDER_PATH.name()));
			
			outFileprinter.println("APP_LastErrlogfile::"+get_APP_LastErrlogfile());
			outFileprinter.println(Key.CopylinksIntoDOCUMENTSPATH.name() + "::"+get_CopylinksIntoDOCUMENTSPATH());
			outFileprinter.println(Key.CopylinksIntoSHAREFOLDER.name() + "::"+get_CopylinksIntoSHAREFOLDER());
			outFileprinter.println(Key.loadlastUserApplicationState.name() + "::"+get_loadlastUserApplicationState());
			outFileprinter.println(Key.loadSharedDataOnLaunch.name() + "::"+get_loadSharedDataOnLaunch());
		} catch (IOException e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	// ---------------------------------------------------------------------------------
	// GESTION DES PARAMETRES DE CONFIGURATION DE L'APPLICATION/PROJET DANS LES FICHIERS XML
	public boolean writeXML(Element parentElem)
	{
	    // Adds an appstate element and lets the project manager write its part first, then appends
	    // the configuration element. The first writer that returns false makes the method return
	    // false.
	    Element appstateElem = RvXmlHelper.appendChildWithNodeName(parentElem, "appstate");

	    if (!RvProjectManager.getCurrent().writeIDDEToXML(appstateElem))   
	        return false;
	    
	    if (!writeConfigXML(appstateElem))   
	    	return false;
	    return true;
	}
	/**
	 * A missing appstate element leaves everything unchanged. Only the configuration part is read;
	 * site information is not.
	 */
	public void readXML(Element xml_parentElem)
	{
	    Element el = RvXmlHelper.getFirstChild(xml_parentElem, "appstate");
	    if (el == null)
	    {
	        return;
	    }
	    Rvlog.logger.warn("Lecture de app.xml : ===> ON NE LIT PAS LES INFOS SITE");
	    readConfigXML(el);
	}
	/**
	 * Every child element is optional, and a missing one leaves the current value in place, except
	 * pointCloudBasisColor, which falls back to white. Numbers are trimmed before parsing, and a
	 * malformed number throws. Most values go to RvAppState setters; the legacy background goes to
	 * CloudVisParams, and three octree thresholds go to static fields of RvModel3DOctree.
	 */
	public void readConfigXML(Element xml_parentElem)
	{
	    Element xml_config = RvXmlHelper.getFirstChild(xml_parentElem, "configuration");
	    if (xml_config == null)
	        return;
	    String value;
	    // Most values below are handed to this application state, so one must exist before
	    // reading.
	    RvAppState as = RvAppState.getCurrent();
	    value = RvXmlHelper.getTextValue(xml_config, "itemSelectedVertexTransparency");
	    if (value != null)
	    	as.setItemSelectedVertexTransparency_DUM(Double.parseDouble(value.trim()));
	    value = RvXmlHelper.getTextValue(xml_config, "itemMaterialShininessDefault");
	    if (value != null)
	        as.setItemMaterialShininessDefault_DUM(Double.parseDouble(value.trim()));
	    value = RvXmlHelper.getTextValue(xml_config, "itemDisplayDistanceThreshold");
	    if (value != null) 
	    	as.setItemDisplayDistanceThreshold(Double.parseDouble(value.trim()),false);
	    value = RvXmlHelper.getTextValue(xml_config, "stationDisplayDistanceThreshold");
	    if (value != null) 
	    	as.setStationDisplayDistanceThreshold(Double.parseDouble(value.trim()),false);

	    value = RvXmlHelper.getTextValue(xml_config, "cursor3DColorCursor");
	    if (value != null) 
	    {
		    // Colours are three floats separated by single spaces, the form writeConfigXML writes,
		    // e.g. 1.0 0.5 0.0.
		    String[] tmpSplit = value.split(" ");
	    	as.setCursor3DColorCursor_DUM(new Col3f(RvUtilParsing.parseFloat(tmpSplit[0]),RvUtilParsing.parseFloat(tmpSplit[1]),RvUtilParsing.parseFloat(tmpSplit[2])));
	    }
	    value = RvXmlHelper.getTextValue(xml_config, "cursor3DColorRay");
	    if (value != null) 
	    {
		    String[] tmpSplit = value.split(" ");
	    	as.setCursor3DColorRay_DUM(new Col3f(RvUtilParsing.parseFloat(tmpSplit[0]),RvUtilParsing.parseFloat(tmpSplit[1]),RvUtilParsing.parseFloat(tmpSplit[2])));
	    }
	    value = RvXmlHelper.getTextValue(xml_config, "cursor3DShininessCursor");
	    if (value != null)
	    	as.setCursor3DShininessCursor_DUM(Double.parseDouble(value.trim()));
	    value = RvXmlHelper.getTextValue(xml_config, "cursor3DTransparencyCursor");
	    if (value != null)
	    	as.setCursor3DTransparencyCursor_DUM(Double.parseDouble(value.trim()));
	    value = RvXmlHelper.getTextValue(xml_config, "cursor3DRadiusCursor");
	    if (value != null) 
	    	as.setCursor3DRadiusCursor_DUM(Double.parseDouble(value.trim()));
	    value = RvXmlHelper.getTextValue(xml_config, "cursor3DLineSizeRay");
	    if (value != null) 
	    	as.setCursor3DLineSizeRay_DUM(Double.parseDouble(value.trim()));
	    value = RvXmlHelper.getTextValue(xml_config, "navigationSphereColor");
	    if (value != null) 
	    {
		    String[] tmpSplit = value.split(" ");
	    	as.setNavigationSphereColor_DUM(new Col3f(RvUtilParsing.parseFloat(tmpSplit[0]),RvUtilParsing.parseFloat(tmpSplit[1]),RvUtilParsing.parseFloat(tmpSplit[2])));
	    }
	    value = RvXmlHelper.getTextValue(xml_config, "navigationSphereTransparency");
	    if (value != null) 
	    	as.setNavigationSphereTransparency_DUM(Double.parseDouble(value.trim()));
	    value = RvXmlHelper.getTextValue(xml_config, "navigationSphereRadius");
	    if (value != null) 
	    	as.setNavigationSphereRadius_DUM(Double.parseDouble(value.trim()));
	    value = RvXmlHelper.getTextValue(xml_config, "navigationSphereShininess");
	    if (value != null)  
	    	as.setNavigationSphereShininess_DUM(Double.parseDouble(value.trim()));

	    value = RvXmlHelper.getTextValue(xml_config, "navigationTriedreColorAxisX");
	    if (value != null) 
	    {
		    String[] tmpSplit = value.split(" ");
	    	as.setNavigationTriedreColorAxisX_DUM(new Col3f(RvUtilParsing.parseFloat(tmpSplit[0]),RvUtilParsing.parseFloat(tmpSplit[1]),RvUtilParsing.parseFloat(tmpSplit[2])));
	    }
	    value = RvXmlHelper.getTextValue(xml_config, "navigationTriedreColorAxisY");
	    if (value != null) 
	    {
		    String[] tmpSplit = value.split(" ");
	    	as.setNavigationTriedreColorAxisY_DUM(new Col3f(RvUtilParsing.parseFloat(tmpSplit[0]),RvUtilParsing.parseFloat(tmpSplit[1]),RvUtilParsing.parseFloat(tmpSplit[2])));
	    }
	    value = RvXmlHelper.getTextValue(xml_config, "navigationTriedreColorAxisZ");
	    if (value != null) 
	    {
		    String[] tmpSplit = value.split(" ");
	    	as.setNavigationTriedreColorAxisZ_DUM(new Col3f(RvUtilParsing.parseFloat(tmpSplit[0]),RvUtilParsing.parseFloat(tmpSplit[1]),RvUtilParsing.parseFloat(tmpSplit[2])));
	    }
	    value = RvXmlHelper.getTextValue(xml_config, "navigationTriedreAxisLength");
	    if (value != null) 
	    	as.setNavigationTriedreAxisLength_DUM(Double.parseDouble(value.trim()));
	    value = RvXmlHelper.getTextValue(xml_config, "navigationTriedreLineSize");
	    if (value != null) 
	    	as.setNavigationTriedreLineSize_DUM(Double.parseDouble(value.trim()));
	    // Skipped when the user file supplied point-cloud settings, so older project values do not
	    // overwrite them.
	    if (!isIgnoreLegacyVisualParams())
	    {
	    value = RvXmlHelper.getTextValue(xml_config, "backgroundColorView3D");
	    if (value != null)
	    {
	    	String[] tmpSplit = value.split(" ");
	    	Color color = new Color(RvUtilParsing.parseFloat(tmpSplit[0]),RvUtilParsing.parseFloat(tmpSplit[1]),RvUtilParsing.parseFloat(tmpSplit[2]));
	    	// The older format holds a single background colour, so it is used for both the top
	    	// and the bottom.
	    	m_paramsCloudVis.setColorsBG(color, color);//Top and bottom is the same = old project !!!
	    }
		value = RvXmlHelper.getTextValue(xml_config, "pointCloudPointSizeHR");
		if (value != null) as.setPointCloudPointSizeHR(Float.parseFloat(value.trim()),false);
		value = RvXmlHelper.getTextValue(xml_config, "pointCloudMaxDisplayedMillions");
		if (value != null) as.setPointCloudMaxDisplayedMillions(Double.parseDouble(value.trim()),true);
		value = RvXmlHelper.getTextValue(xml_config, "pointCloudDegradeMode");
		if (value != null) as.setPointCloudDegradeMode(Integer.parseInt(value.trim()),true);
	    }
	    
	    value = RvXmlHelper.getTextValue(xml_config, "fovMaxView3D");
	    if (value != null) as.setFovMaxView3D(Double.parseDouble(value.trim()),false);
	    value = RvXmlHelper.getTextValue(xml_config, "fovMinView3D");
	    if (value != null) as.setFovMinView3D(Double.parseDouble(value.trim()),false);
	    value = RvXmlHelper.getTextValue(xml_config, "pointCloudPointSizeMR");
	    if (value != null)  as.setPointCloudPointSizeMR(Double.parseDouble(value.trim()),false);
	    value = RvXmlHelper.getTextValue(xml_config, "pointCloudPointSizeLR");
	    if (value != null) as.setPointCloudPointSizeLR(Double.parseDouble(value.trim()),false);
	    value = RvXmlHelper.getTextValue(xml_config, "pointCloudAntialiasing");
	    if (value != null) as.setPointCloudAntialiasing(Integer.parseInt(value.trim()),false);
	    value = RvXmlHelper.getTextValue(xml_config, "pointCloudBasisColor");
	    if (value != null) 
	    {
            String[] tmpSplit = value.split(" ");
	    	as.setPointCloudBasisColor(new Col3f(RvUtilParsing.parseFloat(tmpSplit[0]),RvUtilParsing.parseFloat(tmpSplit[1]),RvUtilParsing.parseFloat(tmpSplit[2])),false);
	    }else	    	
	    	as.setPointCloudBasisColor(new Col3f(1.0f,1.0f,1.0f), false);
	    value = RvXmlHelper.getTextValue(xml_config, "pointCloudGammaCorrection");
	    if (value != null) 
	    	as.setPointCloudGammaCorrection(Double.parseDouble(value.trim()),false);
	    value = RvXmlHelper.getTextValue(xml_config, "annotationSize");
	    if (value != null) 
	    	as.setAnnotationSizeIn3D(Double.parseDouble(value.trim()),false);
	    value = RvXmlHelper.getTextValue(xml_config, "stationSize");
	    if (value != null) 
	    	as.setStationSizeIn3D(Double.parseDouble(value.trim()),false);
	    value = RvXmlHelper.getTextValue(xml_config, "MouseZoomDirectionSpeedInPanel");
	    if (value != null) 
	    	as.setMouseZoomDirectionSpeedInPanel(Integer.parseInt(value.trim()));
	    value = RvXmlHelper.getTextValue(xml_config, "MouseZoomDirectionSpeedInPanel3D");
	    if (value != null) 
	    	as.setMouseZoomDirectionSpeedInPanel3D(Integer.parseInt(value.trim()));

	    value = RvXmlHelper.getTextValue(xml_config, "UseTrashBin");
	    if (value != null) 
	    	as.setUseTrashBin(Boolean.parseBoolean(value.trim()));
	    value = RvXmlHelper.getTextValue(xml_config, "setEmptyTrashBinOnExit");
	    if (value != null) 
	    	as.setEmptyTrashBinOnExit(Boolean.parseBoolean(value.trim()));

	    value = RvXmlHelper.getTextValue(xml_config, "nbPixelsMinForAnElement");
	    if (value != null) 
	    	RvModel3DOctree.nbPixelsMinForAnElement=Integer.parseInt(value.trim());
	    value = RvXmlHelper.getTextValue(xml_config, "nbTrianglesMaxForceDisplay");
	    if (value != null) 
	    	RvModel3DOctree.nbTrianglesMaxForceDisplay=Integer.parseInt(value.trim());
	    value = RvXmlHelper.getTextValue(xml_config, "distanceThresholdForceDisplay");
	    if (value != null) 
	    	RvModel3DOctree.distanceThreshold=Double.parseDouble(value.trim());
	}

	/**
	 * Reads values from the application state's configuration manager, not from this class's
	 * store, and writes one child element per value. Each cast assumes the item exists with that
	 * type; a missing number fails on unboxing. The zoom speed and trash settings use lookups that
	 * supply fallbacks of 3 and false. Returns false when there is no application state.
	 */
	public boolean writeConfigXML(Element xml_parentElem)
	{
		Document doc = xml_parentElem.getOwnerDocument();
		Element xml_config = RvXmlHelper.appendChildWithNodeName(xml_parentElem, "configuration");
		RvAppState as = RvAppState.getCurrent();
		if (as == null) return false;
		RvConfigurationManager configManager = as.configurationManager();
		Element xml_el;
		double valDbl;
		
		xml_el = RvXmlHelper.appendChildWithNodeName(xml_config, "itemSelectedVertexTransparency");
		valDbl = (double) configManager.getConfigurationItem("ITEM SELECTED VERTEX TRANSPARENCY");
		xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
		
		xml_el = doc.createElement("itemMaterialShininessDefault");
		valDbl = (double) configManager.getConfigurationItem("ITEM MATERIAL SHININESS DEFAULT");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("itemDisplayDistanceThreshold");
		valDbl = (double) configManager.getConfigurationItem("ITEM DISPLAY DISTANCE THRESHOLD");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
	    xml_config.appendChild(xml_el);

	    xml_el = doc.createElement("stationDisplayDistanceThreshold");
		valDbl = (double) configManager.getConfigurationItem("STATION DISPLAY DISTANCE THRESHOLD");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
	    xml_config.appendChild(xml_el);

	    xml_el = doc.createElement("cursor3DColorCursor");
		Col3f col3f = (Col3f) configManager.getConfigurationItem("CURSOR3D COLOR CURSOR");
	    // Colour text is x, y and z joined by single spaces, the form readConfigXML splits.
	    Text text = doc.createTextNode(col3f.x + " " + col3f.y + " " + col3f.z);
	    xml_el.appendChild(text);
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("cursor3DColorRay");
		col3f = (Col3f) configManager.getConfigurationItem("CURSOR3D COLOR RAY");
	    text = doc.createTextNode(col3f.x + " " + col3f.y + " " + col3f.z);
	    xml_el.appendChild(text);
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("cursor3DShininessCursor");
		valDbl = (double) configManager.getConfigurationItem("CURSOR3D SHININESS CURSOR");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("cursor3DTransparencyCursor");
		valDbl = (double) configManager.getConfigurationItem("CURSOR3D TRANSPARENCY CURSOR");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("cursor3DRadiusCursor");
		valDbl = (double) configManager.getConfigurationItem("CURSOR3D RADIUS CURSOR");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("cursor3DLineSizeRay");
		valDbl = (double) configManager.getConfigurationItem("CURSOR3D LINE SIZE RAY");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("navigationSphereColor");
		col3f = (Col3f) configManager.getConfigurationItem("NAVIGATION SPHERE COLOR");
	    text = doc.createTextNode(col3f.x + " " + col3f.y + " " + col3f.z);
	    xml_el.appendChild(text);
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("navigationSphereTransparency");
		valDbl = (double) configManager.getConfigurationItem("NAVIGATION SPHERE TRANSPARENCY");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("navigationSphereRadius");
		valDbl = (double) configManager.getConfigurationItem("NAVIGATION SPHERE RADIUS");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
	    xml_config.appendChild(xml_el);

	    xml_el = doc.createElement("navigationSphereShininess");
		valDbl = (double) configManager.getConfigurationItem("NAVIGATION SPHERE SHININESS");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("navigationTriedreColorAxisX");
		col3f = (Col3f) configManager.getConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS X");
	    text = doc.createTextNode(col3f.x + " " + col3f.y + " " + col3f.z);
	    xml_el.appendChild(text);
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("navigationTriedreColorAxisY");
		col3f = (Col3f) configManager.getConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS Y");
	    text = doc.createTextNode(col3f.x + " " + col3f.y + " " + col3f.z);
	    xml_el.appendChild(text);
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("navigationTriedreColorAxisZ");
		col3f = (Col3f) configManager.getConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS Z");
	    text = doc.createTextNode(col3f.x + " " + col3f.y + " " + col3f.z);
	    xml_el.appendChild(text);
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("navigationTriedreAxisLength");
		valDbl = (double) configManager.getConfigurationItem("NAVIGATION TRIEDRE AXIS LENGTH");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
	    xml_config.appendChild(xml_el);

	    xml_el = doc.createElement("navigationTriedreLineSize");
		valDbl = (double) configManager.getConfigurationItem("NAVIGATION TRIEDRE LINE SIZE");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("pointCloudItemTANquality");
		valDbl = (double) configManager.getConfigurationItem("POINTCLOUD ITEM TAN QUALITY");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("fovMaxView3D");
		valDbl = (double) configManager.getConfigurationItem("RICH FRAME FOV MAX");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("fovMinView3D");
		valDbl = (double) configManager.getConfigurationItem("RICH FRAME FOV MIN");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("pointCloudPointSizeMR");
		valDbl = (double) configManager.getConfigurationItem("POINT CLOUD POINT SIZE MR");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
	    xml_config.appendChild(xml_el);

	    xml_el = doc.createElement("pointCloudPointSizeLR");
		valDbl = (double) configManager.getConfigurationItem("POINT CLOUD POINT SIZE LR");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("pointCloudAntialiasing");
		int valInt =  (int) configManager.getConfigurationItem("POINT CLOUD ANTIALIASING");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valInt)));
	    xml_config.appendChild(xml_el);
	    
	    
	    xml_el = doc.createElement("pointCloudBasisColor");
	    col3f = (Col3f) configManager.getConfigurationItem("3DVIEW POINT CLOUD BASIC COLOR");
	    text = doc.createTextNode(col3f.x + " " + col3f.y + " " + col3f.z);
	    xml_el.appendChild(text);
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("pointCloudGammaCorrection");
		valDbl =  (double) configManager.getConfigurationItem("POINTCLOUD ITEM GAMMA CORRECTION");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("annotationSize");
		valDbl =  (double) configManager.getConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("stationSize");
		valDbl =  (double) configManager.getConfigurationItem("STATION ITEM DEFAULT SIZE");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("MouseZoomDirectionSpeedInPanel");
		valInt =  (int) configManager.getConfigurationItem("MOUSE ZOOM DIRECTION AND SPEED IN PANEL", 3,true);
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valInt)));
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("MouseZoomDirectionSpeedInPanel3D");
		valInt =  (int) configManager.getConfigurationItem("MOUSE ZOOM DIRECTION AND SPEED IN PANEL 3D", 3,true);
	    xml_el.appendChild(doc.createTextNode(String.valueOf(valInt)));
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("setUseTrashBin");
	    Boolean flag = (Boolean) configManager.getConfigurationItem("USE TRASHBASKET", false,true);
	    xml_el.appendChild(doc.createTextNode(String.valueOf(flag)));
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("setEmptyTrashBinOnExit");
	    flag = (Boolean) configManager.getConfigurationItem("EMPTY TRASHBASKET ON EXIT", false,true);
	    xml_el.appendChild(doc.createTextNode(String.valueOf(flag)));
	    xml_config.appendChild(xml_el);
	    
	    // The octree thresholds come from static fields, not from the configuration manager.
	    xml_el = doc.createElement("nbPixelsMinForAnElement");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(RvModel3DOctree.nbPixelsMinForAnElement)));
	    xml_config.appendChild(xml_el);

	    xml_el = doc.createElement("nbTrianglesMaxForceDisplay");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(RvModel3DOctree.nbTrianglesMaxForceDisplay)));
	    xml_config.appendChild(xml_el);
	    
	    xml_el = doc.createElement("distanceThresholdForceDisplay");
	    xml_el.appendChild(doc.createTextNode(String.valueOf(RvModel3DOctree.distanceThreshold)));
	    xml_config.appendChild(xml_el);
	    
	    return true;
	}
	
	// ---------------------------------------------------------------------------------
	public void checkifResetUserconfiguration(Path pathToGlobalmySurveyConf,String configurationFile)
	{
		// Sets the reset flag when both the reset marker in the application data folder and the
		// given user file exist, and the marker was modified later. For example, editing the
		// marker after the user file was last saved flags a reset; saving the user file after the
		// marker leaves the flag as it was. The flag is never cleared here.
		Path resetFilePath = Paths.get(get_APPLICATION_DATAPATH_STRING(),RESET_USER_CONFIGURATION_FILENAME);
		File resetconfigFile = resetFilePath.toFile();
		Path userconfFilePath = pathToGlobalmySurveyConf.resolve(configurationFile);
		File userconfigFile = userconfFilePath.toFile();
		if ( resetconfigFile.exists() && userconfigFile.exists() )
		{
			Date appfiledate = new Date(resetconfigFile.lastModified());
			Date userfiledate = new Date(userconfigFile.lastModified());
			if ( appfiledate.after(userfiledate) )
			{
				if (Rvlog.logger != null)
					Rvlog.logger.error("WARNING the reset file "+RESET_USER_CONFIGURATION_FILENAME+" is newer than the user global configuration file, so it overrides user's one");
				else
					System.err.println("the reset file "+RESET_USER_CONFIGURATION_FILENAME+" is newer than the user global configuration file, so it overrides user's one");
				setResetUserConfiguration(true);
			}
		}
	}
	
	/**
	 * A missing or unreadable file, and any IOException raised while parsing, is only logged as a
	 * warning.
	 */
	public void loadAppdataConfig()
	{
		File fileConfig = get_OS_USER_APPLICATION_DATAPATH().resolve(COMPUTER_USER_CONFIG_FILENAME).toFile();
		try (InputStream inputStream = Files.newInputStream(fileConfig.toPath()))
		{
			loadAppdataConfig(inputStream, fileConfig.getAbsolutePath());
		} catch (IOException e)
		{
			Rvlog.logger.warn("Computer User Configuration file does not exist : {}", fileConfig);
		}
	}

	/**
	 * The path text is used only for error messages.
	 */
	public void loadAppdataConfig(InputStream inputStream, String strFilePath4Error) throws IOException
	{
		RvUtilParsing.parseConfigFile(createUserConfigParser(), inputStream, strFilePath4Error);
	}

	/**
	 * Reads the project user file from the computed user folder with the project-level parser; a
	 * missing file is logged as a warning.
	 */
	public void loadProjectUserConfigFile(IRvProject project)
	{
            Path userPath = get_COMPUTED_USER_PATH(project, false);
            File configFile = userPath.resolve(COMPUTER_USER_CONFIG_FILENAME).toFile();

	    try {
             RvUtilParsing.parseConfigFile(createProjectConfigParser(), configFile);
                } catch (IOException e)
		{
			Rvlog.logger.warn("User's Configuration file does not exist : {}", configFile);
	}
	}

	/**
	 * Parser for the project user file: '::' between key and value, '#' for comments, and every
	 * line handled by parseLineProjectLevel.
	 */
	public ILineParser createProjectConfigParser()
	{
		return new ILineParser()
		{
			@Override
			public String getDelimKeyVal()
			{
				return DELIM_KEY_VAL;
			}

			@Override
			public String getComment()
			{
				return COMMENT;
			}

			@Override
			public boolean parseLine(final List<String> vParams)
			{
				return parseLineProjectLevel(vParams);
			}
		};
	}

	/**
	 * Key names go first to parsePairProjectLevel; if it declines, the name is matched against
	 * older keys. Descriptive keys, such as project and generator fields, are accepted and ignored
	 * so they are not reported as unprocessed, and a few others are applied. Anything else is
	 * logged at debug level and returns false.
	 */
	private boolean parseLineProjectLevel(final List<String> params)
	{
    	String sKey = params.get(0);
        String sValue = params.get(1);

        Rvlog.logger.debug("ParseLine 0 : {} > {}", sKey, sValue);
    	
    	// RvUtil.valueOf with a null fallback gives null for names outside Key, which sends them
    	// straight to the switch.
    	Key key = RvUtil.valueOf(Key.class, sKey, null); 
    	if (key != null && parsePairProjectLevel(key, sValue))
    		return true;
		switch (sKey)
		{
		case "APPDISP_LAF":                                 	set_LOOKANDFEELNAME(sValue)                                                                                                         ;   return true     ; 
		case "SETTING_SHOW_3D_FOV_ON_PLAN"                  	: RvGraphicalSettings.SETTING_SHOW_3D_FOV_ON_PLAN = Boolean.parseBoolean(sValue);       return true       ;
		case "AUTOCOMPUTE_PRECISE_BEST_LOCATOR"             	: RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR = Boolean.parseBoolean(sValue);       return true       ;
		case "APP_ICON_SIZE":                               	set_USERICONSIZE(Integer.parseInt(sValue))                                                                                          ;   return true    ;

		case "USER_LOGIN":                                   	return true;
		case "GENERATOR_VERSION":                            	return true;
		case "GENERATOR_MYSURVEYVersion":                   	return true;
		case "GENERATOR_DATE":                              	return true     ;
		case "PROJECT_PRODUCER":                            	return true     ;
		case "PROJECT_CUSTOMER":                            	return true     ; 
		case "PROJECT_ID":                                  	return true     ;                                  
		case "PROJECT_NAME":                                	return true     ; 
		case "PROJECT_STATIONSQUANTITY":                    	return true     ; 
		case "PROJECT_DATAFOLDER":                          	return true     ;
		case "PROJECT_SURVEYDATE":                          	return true     ;
		case "PROJECT_PATH":                                	return true     ;
		case "PROJECT_OWNER":                               	return true     ;
		case "PROJECT_SITEPATH": 	                        	return true     ;
		case "HOSTNAME":                                    	return true;
		case "MODELFOLDER_PATHTYPE":                        	return true;
		case "SHAREFOLDER_PATHTYPE":                        	return true;
		case "SHAREFOLDERLOAD_PATHTYPE":                    	return true;
		case "ANNOTATIONFOLDER_PATHTYPE":                   	return true;
		case "Last_APPLICATION_PATH":                       	return true;
		case "ANNOTATIONICONSIZE":                          	set_ANNOTATIONICONSIZE(sValue)                                                                                                      ;return true                    ;
		case "APP_LastErrlogfile":                          	set_APP_LastErrlogfile(Paths.get(sValue))                                                                                                      ;return true                    ;
		case "USER_FOLDERPREFIX":                           	return true;
		case "SETTING_MESH_PRECISE_DISTANCE":               	return true;
		default :                                             	Rvlog.logger.debug("Configuration key not processed : {} = {}",sKey,sValue);                                                                  ;return false;
		}
	}

	/**
	 * Offers the line to each shared binding, then to CameraManipulator's older line format.
	 */
	private boolean parseLegacyManipulatorBinding(final List<String> params)
	{
		for (InputBinding b : getBindingsAll())
		{
			if (b.parseLine(params))
				return true;
		}
		return CameraManipulator.readConfigLine(params);
	}

	/**
	 * Applies project-level Key values through their setters, so locked keys are respected and
	 * path values pass through RvUtil.addPathSeparator. MODELFOLDER_PATH, USER_PATH, USER_NAME and
	 * APPLICATION_PATH are refused with a warning but still count as handled; other keys return
	 * false.
	 */
	protected boolean parsePairProjectLevel(Key key, String sValue)
	{
		switch (key)
		{
			case loadSharedDataOnLaunch: set_loadSharedDataOnLaunch(sValue);break;
			case loadlastUserApplicationState: set_loadlastUserApplicationState(sValue);break;
			case CopylinksIntoSHAREFOLDER: set_CopylinksIntoSHAREFOLDER(sValue);break;
			case CopylinksIntoDOCUMENTSPATH: set_CopylinksIntoDOCUMENTSPATH(sValue);break;
			case SHAREASUSER: set_SHAREASUSER(sValue);break;
			case SHAREFOLDERLOAD_PATH: set_SHAREFOLDERLOAD_PATH(sValue);break;
			case SHAREFOLDER_PATH: set_SHAREFOLDER_PATH(sValue);break;
			case MODELFOLDER_PATH:
			case USER_PATH:
			case USER_NAME:
			case APPLICATION_PATH:
				Rvlog.logger.warn("Trying to set unhandled / disabled variable : {}", key);
				break;
			case ANNOTATIONFOLDER_PATH: set_ANNOTATIONFOLDER_PATH(sValue);break;
			case EXPORTFOLDER_PATH: set_EXPORTFOLDER_PATH(sValue);break;
			case USER_DOCUMENTSPATH: set_USER_DOCUMENTSPATH_AS_STRING(sValue);break;
			case LOOKANDFEELNAME: set_LOOKANDFEELNAME(sValue);break;
			case USER_UUID: set_USER_UUID(sValue);break;
			default:
				return false;
		}
		return true;
	}
	
	/**
	 * Resolves placeholders in two passes. First, each <NAME> is replaced by the store value under
	 * NAME, itself resolved first, with a separator ensured after names ending in PATH; a name
	 * missing from the store becomes UNKNOWN@NAME. Then each %NAME% is replaced by the environment
	 * variable, with separators for names in PathSystemVariables; unknown names are logged and
	 * dropped. Text around each placeholder is trimmed, doubled separators are collapsed and a
	 * leading '+' is removed. On an exception the error is logged and the text resolved so far is
	 * returned.
	 */
	private static String getSolvedVariablesFromString(RvConfigurationManager cm, String origstr, boolean bWarn)
	{
		String remaining, before, after, variableKey, solvedvariable, solveditem;
		solveditem = "";
		int startIndex, endIndex;
		try
		{
			remaining = origstr;

			if (remaining.contains("<") )
			{
				// For example, with APPLICATION_PATH holding C:\App\, the text
				// <APPLICATION_PATH>\MODELES3D becomes C:\App\ joined to \MODELES3D, and the
				// doubled backslash is collapsed at the end to give C:\App\MODELES3D.
				while ( remaining.contains("<") )
				{
					startIndex = remaining.indexOf("<"); 
					endIndex = remaining.indexOf(">");
					before = "";
					after = "";
					variableKey = "";

					before = remaining.substring(0, startIndex).trim();
					// The first '>' is taken as the closing bracket, so one placeholder cannot sit
					// inside another within the same text.
					variableKey = remaining.substring(startIndex+1, endIndex).trim();
					if ( endIndex < remaining.length() )
					{
						after = remaining.substring(endIndex+1, remaining.length()).trim();
					}
					remaining = after;
					solvedvariable = (String)cm.getConfigurationItem(variableKey);
					if (solvedvariable == null)
					{
						if(bWarn)
						{
							if (Rvlog.logger != null) 
								Rvlog.logger.error("Error : The key <"+variableKey+"> does not exist in the project.conf configuration list!");
							else
								System.err.println("Error : The key <"+variableKey+"> does not exist in the project.conf configuration list!");
						}
						solveditem += "UNKNOWN@" + variableKey;
						continue;
					}
					// An empty PROJECT_NAME keeps its placeholder, so a later pass that has a
					// project can still fill it in.
					if (solvedvariable.isEmpty() && variableKey.equals("PROJECT_NAME"))
					{
						solvedvariable = "<"+variableKey+">";
					}else
					if ( !solvedvariable.equals("<"+variableKey+">") )// Si toutes les variables ont déjà été résolues, on n'y passe pas
					{
						// A value that is just its own placeholder is left as it is. Otherwise,
						// placeholders and %variables% inside the value are resolved before it is
						// inserted.
						if (solvedvariable.contains("<")) while(solvedvariable.contains("<")) solvedvariable = getSolvedVariablesFromString(cm,solvedvariable,bWarn);// rewind
						if (solvedvariable.contains("%")) while(solvedvariable.contains("%")) solvedvariable = getSolvedVariablesFromString(cm,solvedvariable,bWarn);// rewind
					}
					// Names ending in PATH, such as APPLICATION_PATH, get a separator ensured, so
					// the text after them forms a child path.
					if (variableKey.endsWith("PATH"))
					{
						solvedvariable = RvUtil.addPathSeparator(solvedvariable);
					}
					solveditem = solveditem + before + solvedvariable;
				}
			}
			solveditem = solveditem + remaining;
			// on peut avoir des % autour d'une variable système
			if (solveditem.contains("%"))
			{
				String pending = solveditem;
				solveditem = "";
				// on va chercher les variables système


				while ( pending.contains("%") )
				{
					startIndex = pending.indexOf("%"); 
					// Markers are taken in pairs: the next '%' after the opening one closes the
					// name.
					endIndex = pending.indexOf("%",startIndex+1);
					before = "";
					after = "";
					variableKey = "";

					before = pending.substring(0, startIndex).trim();
					variableKey = pending.substring(startIndex+1, endIndex).trim();
					if ( endIndex < pending.length() )
					{
						after = pending.substring(endIndex+1, pending.length()).trim();
					}
					pending = after;
					solvedvariable = System.getenv(variableKey);
					if(solvedvariable == null)
					{
						Rvlog.logger.error("Unknown variable : "+variableKey+" while trying to resolve the string: "+origstr);
						continue;
					}
					boolean variableIsaPath = PathSystemVariables.contains(variableKey);
					if (variableIsaPath)
					{
						solvedvariable = RvUtil.addPathSeparator(solvedvariable);
					}
					solveditem = solveditem + before + solvedvariable;
				}
				solveditem = solveditem + pending;
			}

			// Inserting paths ending in a separator in front of text starting with one doubles the
			// separator; such pairs are collapsed here.
			if(solveditem.contains(DELIM_PATH+DELIM_PATH))
			{
				solveditem = solveditem.replace(DELIM_PATH+DELIM_PATH, DELIM_PATH);
			}
			// After collapsing, a result that starts with a separator gets one added back, so a
			// Windows share path such as \\server\share keeps its two leading backslashes.
			if (solveditem.startsWith(DELIM_PATH))
			{
				solveditem = DELIM_PATH + solveditem;
			}
			// Strips a lock marker that came through from a stored value.
			if (solveditem.startsWith("+"))//on supprime le + en début de chaîne
			{
				solveditem = solveditem.substring(1, solveditem.length());
			}
		}catch (Exception e)
		{
			if (Rvlog.logger != null) 
			{
				Rvlog.logger.error("error in get_ConfigurationItemWithSolvedVariables on string : ("+origstr+")");
				Rvlog.logger.error(Rvlog.toString(e));
			}
			else e.printStackTrace();
		}

		return solveditem;
	}
	
	public String get_SolvedVariablesFromString(String origstr, boolean throwErrorifMissingKey)
	{
		return getSolvedVariablesFromString(m_cmSystem, origstr, throwErrorifMissingKey);
	}
	
	/**
	 * A missing key yields an empty string, with an error log when bWarn is set; otherwise the
	 * value is resolved with project and store placeholders.
	 */
	@Deprecated
	protected static String getConfigItemWithSolvedVariablesString(RvConfigurationManager cm, String key, boolean bWarn, @Nullable IRvProject project)
	{
		String origstr = cm.getString(key, null);
		String solvedValue = "";
		
		if (origstr != null)
		{
			solvedValue = solveStringValueWithProjectVariables(cm, bWarn, project, origstr);
		}else if (bWarn == true)
		{
			String sError = "ConfigurationManager key not found : " + key;
			if (Rvlog.logger != null) Rvlog.logger.error(sError);
			else System.err.println(sError);
		}
		
		return solvedValue;
	}

	/**
	 * Parses the value into a HyperPath and flattens it against the store and the project. A
	 * missing key returns null, logged only when bWarn is set.
	 */
	protected static Path getConfigItemWithSolvedVariables(RvConfigurationManager cm, String key, boolean bWarn, IRvProject project)
	{
		String origstr = cm.getString(key, null);
		HyperPath solvedValue = null;
		
		if (origstr != null)
		{
			solvedValue = new HyperPath(origstr, null);
			
			return solvedValue.getFlat(cm, project).getPath();
		} 
		
		if (bWarn)
		{
			String sError = "ConfigurationManager key not found : " + key;
			if (Rvlog.logger != null) Rvlog.logger.error(sError);
			else System.err.println(sError);
		}
		
		return null;
	}

	/**
	 * With a project, replaces <PROJECT_NAME> and <PROJECT_PATH> with its name and path and
	 * <USER_PATH> with the computed user folder, then lets the project resolve launch variables.
	 * When a store is given, the remaining placeholders are then resolved from it. Text equal to
	 * <PROJECT_PATH> with no project is resolved without warnings, and null input returns null.
	 */
	public static String solveStringValueWithProjectVariables(RvConfigurationManager cm, boolean bWarn, @Nullable IRvProject project, String strOrig)
	{
		if (strOrig == null) return null;
		
		if (project != null)
		{
			final String name = project.getName();
			if (RvUtil.isNullOrEmpty(name)) Rvlog.logger.debug("project name is empty");
			strOrig = strOrig.replace(MSVariableKey.PROJECT_NAME.key(), name);
				
			String pathAsString = project.getPath().toString();
			if (pathAsString.isEmpty()) Rvlog.logger.debug("project path is empty");
			strOrig = strOrig.replace(MSVariableKey.PROJECT_PATH.key(), pathAsString);
			
			if (strOrig.contains(MSVariableKey.USER_PATH.key()))
			{
				// Computed only when present, since computing the user folder resolves further
				// entries and may log errors.
				strOrig = strOrig.replace(MSVariableKey.USER_PATH.key(), getcurrent().get_COMPUTED_USER_PATH(project, true).toString());
			}
			strOrig = project.solveVariablesFromLaunch(strOrig);
		}
		if (strOrig.equals(MSVariableKey.PROJECT_PATH.key()) && project == null)
		{
			bWarn = false;
		}
		if (cm != null)
		{
			strOrig = getSolvedVariablesFromString(cm,strOrig,bWarn);
		}
		return strOrig;
	}

	/**
	 * Resolves a store entry without a project, logging missing keys; a missing key gives an empty
	 * string.
	 */
	public static String get_ConfigurationItemWithSolvedVariables(RvConfigurationManager cm, String key)
	{
		return getConfigItemWithSolvedVariablesString(cm, key, true, null);
	}
	/**
	 * The raw stored text; a missing key logs an error and returns null.
	 */
	private String get_ConfigurationItem(RvConfigurationManager cm, String key, boolean throwErrorifMissingKey)
	{
		String origstr = (String)cm.getConfigurationItem(key);
		if (origstr != null)
		{
			return origstr;
		}
		if (Rvlog.logger != null) 
			Rvlog.logger.error("configurationManager key not found : " + key);
		else
			System.err.println("configurationManager key not found : " + key);
		return null;
	}
	
	private String get_ConfigurationItem(RvConfigurationManager cm, String key)
	{
		return get_ConfigurationItem(cm, key, true);
	}
	
	/**
	 * Environment variable names whose values get a separator ensured when substituted from
	 * %NAME%. Matching is exact and case-sensitive, e.g. %APPDATA% qualifies but %appdata% does
	 * not.
	 */
	public static final List<String> PathSystemVariables = Arrays.asList(
			"ALLUSERSPROFILE"     ,
			"APPDATA"             ,
			"HOMEPATH",  
			"HOMEDRIVE",
			"LOCALAPPDATA"        ,
			"ProgramData"         ,
			"ProgramFiles"        ,
			"ProgramFiles(x86)"   ,
			"PUBLIC",
			"SystemDrive",
			"SystemRoot",  
			"USERPROFILE"        
			);
	
	/**
	 * Names parseConfigFile refuses to set from a system file. The project entries use the enum
	 * names without brackets, matching keys as they are written in the file, e.g. PROJECT_PATH.
	 */
	public static final List<String> ReservedVariables = Arrays.asList(
			Key.APPLICATION_PATH.name(),
			MSVariableKey.PROJECT_PATH.name(), 
			MSVariableKey.PROJECT_NAME.name(), 
			MSVariableKey.PROJECT_UUID.name(),
			Key.HOSTUSER_HOMEPATH.name(),
			Key.HOSTUSER_NAME.name(), 
			Key.HOSTCOMPUTER_NAME.name(),
			Key.HOSTCOMPUTER_DOMAIN.name()
			);
	
	/**
	 * Each list entry is converted with toString, and a single value becomes a one-element list.
	 * Every entry is then resolved from the store without warnings. List values come from
	 * setSystemConfigurationItem appending strings to an existing list.
	 */
	public List<String> getListOfStrings_Solved(String key)
	{
		Object config = m_cmSystem.getConfigurationItem(key);
		List<String> ret;
		if (config instanceof List)
		{
			List list = (List) config;
			ret = new ArrayList<>(list.size());
			for (Object item : list)
			{
				ret.add(item.toString()); 
			}
		}else{
			ret = new ArrayList<>(1);
			ret.add(config.toString());
		}
		for (int i = 0; i < ret.size(); i++)
		{
			String s = ret.get(i);
			ret.set(i, get_SolvedVariablesFromString(s, false));
		}
		return ret;
	}
	
	/**
	 * Concatenates first-person, static and planar bindings in that order. Because parsing stops
	 * at the first binding that accepts a line, earlier manipulators take precedence.
	 */
	@NotNull
	private static List<InputBinding> createBindingsAll() 
	{
		List<InputBinding> bindings = new ArrayList<InputBinding>();
		bindings.addAll(ManipulatorFirstPerson.getBindings());
		bindings.addAll(ManipulatorStatic.getBindings());
		bindings.addAll(ManipulatorPlanar.getBindings());
		return bindings;
	}
	
	/**
	 * Checks each manipulator's bindings separately, so the same binding appearing in two
	 * different manipulators is not reported.
	 */
	public static boolean hasDuplicates()
	{
		if (InputBinding.hasDuplicates(ManipulatorFirstPerson.getBindings().toArray(new InputBinding[0]))) return true;
		if (InputBinding.hasDuplicates(ManipulatorStatic.getBindings().toArray(new InputBinding[0]))) return true;
		if (InputBinding.hasDuplicates(ManipulatorPlanar.getBindings().toArray(new InputBinding[0]))) return true;
		return false;
	}

	@NotNull
	public String getLicenseVersionName(){return "";}

	/**
	 * Uses toString because setAutoFocus stores a Boolean while the defaults and file loading
	 * store text; both read back the same way.
	 */
	public boolean isAutoFocus() {
		final String value = getSystemConfigurationItem(Key.AUTOFOCUS.name()).toString();
		return Boolean.parseBoolean(value);
	}

	public void setAutoFocus(boolean isAutoFocus) {
		setSystemConfigurationItem(Key.AUTOFOCUS.name(), isAutoFocus);
	}
}
