package main.launch;

import app.RvApplication;
import app.appstate.RvAppState;
import app.appstate.RvAppState.MessageTypes;
import app.project.MySurveyNoProject;
import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;

import components.LanguageSelector;

import gpu.computing.RvGPUManager;

import inout.CreateLogFiles;
import inout.ShellLink;

import io.project.IRvProject;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import license.LicenseManager;
import license.MySurveyLicenceUtility;
import license.MySurvey_versionInfo;
import license.ProductLicense;
import license.format.LicenseFormat;

import main.EditorAppState;
import main.HeadlessAppState;
import main.MySurveyAppState;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.Level;

import preferences.ChooseLanguage_Dialog;
import preferences.LookAndFeel;
import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;
import system.MySurveyUser;
import system.UserHostconfig;

import util.RvDebug;
import util.RvFileChooser;
import util.RvNonTranslation;
import util.RvNonTranslation.LazyTempTranslation;
import util.RvTranslation;
import util.RvUtilFile;
import util.appearance.RvManagedAppearance;
import util.config.RvConfiguration;
import util.config.RvProjectAccessConfiguration;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.images.IRvFileExt.RvFileExt;
import util.logging.Rvlog;
import util.orga.Feature;
import util.profiling.RvProfiler;
import util.resource.Rv_Resourceloader;
import util.units.RvUtilUnits;

/**
 * The MySurvey class. This REALLY starts the whole program.
 * <p>
 * Conventions on Command line : see PROJECT_ARG etc.
 */
public class MySurvey_Application extends RvApplication {

	/**
	 * PROJECT : ("Mysurvey.exe -project path..": affiche le projet at the given location
	 */
	public static final String PROJECT_ARG = "project";
	/**
	 * INITIALIZE :("MySurvey.exe -initialize path..": Creates a project at the given location &
	 * Affiche ce projet.
	 */
	public static final String INIT_ARG = "initialize";
	/**
	 * port args
	 */
	public static final String PORT_ARG = "port";
	/**
	 * OLD PROJECT : ("MySurvey.exe -LoadBuilding path. KEPT FOR COMPATIBILITY
	 */
	public static final String PROJECT_ARG2 = "LoadBuilding";
	/**
	 * STATION : (format "Mysurvey.exe -l station_name" or old format "MySurvey.exe station_name":
	 * affiche le scan directement, on suppose que le projet est &agrave; la m&ecirc;me place que ce
	 * document.
	 */
	public static final String STATION_ARG = "station";
	/**
	 * LOOK AT : ( MySurvey.exe -lookat x y z : affiche et lookat selectionne lookat et une selection
	 * en coord cartesian
	 */
	public static final String LOOKAT_ARG = "lookat";
	/**
	 * LOOK AT POLAR : ( MySurvey.exe -lookatpolar yaw pitch : affiche et lookat selectionne lookat et
	 * une selection en coord polarian
	 */
	public static final String LOOKAT_POLAR_ARG = "lookatpolar";
	/**
	 * quadro : init the graphic card at start with these options
	 */
	public static final String QUADRO_ARG = "quadro";
	/**
	 * no performance gpu for windows
	 */
	public static final String NOGPUPERF = "nogpuperf";
	/**
	 * LOOK AT TAG : ( MySurvey.exe -lookattag tagname : affiche et lookat selectionne la scan qui le
	 * contient
	 */
	public static final String LOOKAT_TAG_ARG = "lookattag";
	/**
	 * FROM SHORTCUT : set this app as launched from a shortcut, i.e BY the shortcut to exe. it will
	 * not create a new shortcut
	 */
	public static final String FROM_SHORTCUT = "shortcut";
	/**
	 * DEBUG : create a debug Log level
	 */
	public static final String DEBUG_LOG_LEVEL = "logdebug";
	/**
	 * whether to always show config window (useful dev, test )
	 */
	public static final String FORCE_CONFIG_WINDOW = "configwindow";
	/**
	 * use full screen mode (test)
	 */
	public static final String FORCE_FULL_SCREEN = "forcefullscreen";
	/**
	 * force a different username than the current user
	 */
	public static final String CMD_USER_NAME = "forceusername";
	/**
	 * argument for a license key
	 */
	public static final String LICENSE_KEY = "licence";
	/**
	 * force creation of the MySurvey project
	 */
	public static final String NEW_PROJECT = "newproject";
	private static final String NO_PROJECT = "noproject";
	private static String s_ressourcePathinApplication = Rv_Resourceloader.getPathResDir();
	private static boolean islaunchedFromShortcut = false;

	static {
		// The 3D canvases are heavyweight and drawn over the docks' transparent overlays, as the
		// heavyweight popups are; AWT reads this once, when the first window is made
		System.setProperty("sun.awt.disableMixing", "true");
	}

	// ----------------------------------------

	/**
	 * static accessor to the remote implementation of MS
	 */
	protected static MySurveyRemoteImplementation s_remote;

	protected static MySurveyRemoteImplementation getRemote() {
		if (s_remote == null) { s_remote = new MySurveyRemoteImplementation(); }
		return s_remote;
	}

	private static MySurvey_Application s_app;

	protected MySurvey_Application() {
		s_app = this;
	}

	/**
	 * The entry point of MySurvey application.
	 *
	 * @param args the command line arguments
	 */

	public static void main(String[] args) {
		MySurvey_Application me = new MySurvey_Application();
		runApp(me, args);
	}

	@Override
	protected void postRun(ExitCode code) {
		if (code != ExitCode.SUCCESS) {
			if (code == ExitCode.USER_ABORT || code == ExitCode.LICENCE_REJECTED || code == ExitCode.NOTALLOAWED_BYADMIN)
				deleteLockFile();
			System.exit(code.ordinal());
		}
	}

	/**
	 * Cr&eacute;e par d&eacute;faut une instance d'application State de type MySurveyAppState
	 *
	 * @return /!\ ne peut jamais retourner null sinon l'application s'arrete brutalement
	 */
	@Override
	protected MySurveyAppState createAppState(String[] args) {
		// before the log's start loads AWT; the editor's GUI state ignores -headless
		Supplier<HeadlessAppState> supH = EditorAppState.isEditor(args) ? null : HeadlessAppState.getFactoryIfArgsAskForIt(args);
		initLogAppData();
		if (EditorAppState.isEditor(args))
			return new EditorAppState();
		Supplier<MySurveyAppState> sup = MySurveyAppState::new;

		if (supH != null) // force non graphic mode
			return supH.get();
		return sup.get();
	}

	@Override
	protected ExitCode run(RvAppState appState, String args[]) {
		appState.initGUIEnvironment();

		Path launcherPath = null;
		try {
			Rvlog.logs("Trying to initialize version");
			MySurvey_versionInfo.initialize();
		} catch (IOException | URISyntaxException e) {
			Rvlog.errors(e, "Could not initialize version : {0}", e);
			return ExitCode.MANIFEST_CORRUPTED;
		}

		// -----------------------------------------------------------------------------------
		// Early checks of special MySurvey commands
		// -----------------------------------------------------------------------------------
		System.out.println("MySurvey with arguments : " + String.join(", ", args));
		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				String arg = args[i];
				switch (arg.toLowerCase()) {
					case "-v":
						System.out.println("MySurvey version: " + MySurvey_versionInfo.getMySurveyVersion() + " - Date:" + MySurvey_versionInfo.getMySurveyVersionDate());
						System.exit(ExitCode.SUCCESS.ordinal());
						return ExitCode.SUCCESS;
					case "-launcher":
						System.out.println("MySurvey is launched via a launcher. changing AppPath");
						launcherPath = Paths.get(args[++i]).toAbsolutePath();
				}
			}

		}

		System.out.println("Starting MySurvey..");
		Rvlog.s_timeAt_Applicationstart = Rvlog.setStartTimeStamp();

		try {
			return setupRun(appState, args, launcherPath);
		} catch (Exception e) {
			if (Rvlog.logger != null)
				Rvlog.logger.error(Rvlog.toString(e));
			else
				System.err.println(Rvlog.toString(e));
			appState.showMessageBeforeClose(
					new RvTranslation("MySurvey_Application.ttc.unhandled", Rvlog.toString(e)),
					new RvTranslation("MySurvey_Application.ttc.unhandledTitle"), MessageTypes.ERROR, null);
		}
		return ExitCode.FAILED;
	}

	private ExitCode setupRun(RvAppState appState, String args[], Path launcherPath) {
		// -----------------------------------------------------------------------------------
		// Preload parameters
		// -----------------------------------------------------------------------------------
		Map<String, String> argsAsMap = parseParams(args);
		MySurveyConfiguration mySurveyConfig = MySurveyConfiguration.getcurrent();

		if (argsAsMap.containsKey(NO_PROJECT))
			appState.setSettingNoProject(Boolean.parseBoolean(argsAsMap.get(NO_PROJECT)));

		if (argsAsMap.containsKey(CMD_USER_NAME)) //  force content of mySurveyConfig
			mySurveyConfig.set_USER_NAME(argsAsMap.get(CMD_USER_NAME));
		if (argsAsMap.containsKey(NEW_PROJECT) && argsAsMap.containsKey(PROJECT_ARG) && EditorAppState.isEditor(args))
			RvProject.createNewProject(Paths.get(argsAsMap.get(PROJECT_ARG)), MySurveyProject.class, MySurveyProject.MS_TEMPLATE_PATH);

		Translation.init();

		RvManagedAppearance.init();
		Rvlog.logger.info("initializing static shaders.");

		//connect to other launcher if any
		if (!afterParamParsing(argsAsMap)) {
			Rvlog.logger.info("shutting down gracefully, because the params told us to.");
			System.exit(ExitCode.SUCCESS.ordinal());
			return ExitCode.SUCCESS;
		}

		//create the lock file of this instance, detecting a previous crash
		createLockFile(mySurveyConfig, appState);

		LookAndFeel.setLookAndFeel_byName(LookAndFeel.getLookAndFeelName());

		// -----------------------------------------------------------------------------------
		// Init the paths in which the program will find app data OS_USER_APP_DATA  and  OS_COMMON_APP_DATA
		// -----------------------------------------------------------------------------------
		initAppPaths(launcherPath, mySurveyConfig);

		// load settings from the system conf file describing at least the APP_DATA
		mySurveyConfig.loadSystemConfigFile(mySurveyConfig.get_APPLICATION_DATAPATH(), "system.conf");
		if (RvDebug.isDevelopmentEnvironment())
			mySurveyConfig.loadSystemConfigFile(mySurveyConfig.get_APPLICATION_DATAPATH(), "systemprivate.conf");

		// -----------------------------------------------------------------------------------
		// Check if opening authorized/linkfile Or ask for limited rights
		// -----------------------------------------------------------------------------------
		if (!isAllowedToStart(appState, mySurveyConfig))
			return ExitCode.NOTALLOAWED_BYADMIN;

		// -----------------------------------------------------------------------------------
		// Load Configuration Files
		// -----------------------------------------------------------------------------------
		if (!readProgramData(appState, mySurveyConfig))// look at resources in .class  dir and app dir
			return ExitCode.FAILED;


		mySurveyConfig.loadAppdataConfig();

		// ########################################################  User Dependent Configuration  #######################
		// -----------------------------------------------------------------------------------
		// Load User configuration
		// -----------------------------------------------------------------------------------
		// --- Language selection --- (non static way)

		if (RvUtil.isNullOrEmpty(RvConfiguration.get_USERLANGUAGE())) { // if we have no current language defined, we use the default one from the VM
			String defaultLocale = Locale.getDefault().getLanguage();
			if (mySurveyConfig.get_PROMPT_FORLANGUAGE() && !GraphicsEnvironment.isHeadless()) {
				ChooseLanguage_Dialog chooseLangageDialog = new ChooseLanguage_Dialog(null, null, defaultLocale);
				chooseLangageDialog.setVisible(true);
				if (chooseLangageDialog.dialogConfirmed)
					RvConfiguration.set_USERLANGUAGE(chooseLangageDialog.newCurrentLanguage);
			} else { // the language will be selected automatically!
				LanguageSelector languageCombobox = new LanguageSelector();
				languageCombobox.setSelectedLanguage(defaultLocale);
				RvConfiguration.set_USERLANGUAGE(languageCombobox.getSelectedLanguage());
			}
		}
		//translations initialized here
		Locale myLocale = new Locale(MySurveyConfiguration.get_USERLANGUAGE());
		Locale.setDefault(myLocale);
		Translation.setLocalemsg(myLocale);
		RvUtilUnits.setLang(myLocale);
		RvUtil.setOptionPaneButtonsWithLocal();
		RvUtilUnits.setLocaleUnits(myLocale);
		System.out.println("Selected language : " + myLocale.getLanguage());

		// Makes sure the MS user profil is different from the Os user profile (an issue if OS is encrypted)
		String osLoginUserName = mySurveyConfig.get_HOSTUSER_NAME();
		System.out.println("Host user name: " + osLoginUserName);
		System.out.println("User Home Dir : " + mySurveyConfig.rawUserBasepath());
		String hostMachineName = mySurveyConfig.get_HOSTCOMPUTER_NAME();
		System.out.println("Hostname of local machine: " + hostMachineName);
		System.out.println("USERDOMAIN: " + System.getenv("USERDOMAIN"));
		System.out.println("COMPUTER : " + mySurveyConfig.get_HOSTCOMPUTER_NAME());
		String defaultMSUsername = mySurveyConfig.get_USER_NAME();

		// ------------------------ Identify the user
		MySurveyUser mySurveyUser = new MySurveyUser(osLoginUserName, defaultMSUsername);

		// -----------------------------------------------------------------------------------
		// ------------------------ Initial User history
		// -----------------------------------------------------------------------------------
		initializeUser(mySurveyConfig, mySurveyUser); // create an empty lastOpened list for mySurveyUser

		// -----------------------------------------------------------------------------------
		// ensure the MySurvey application is allowed to open in relation to its license
		// -----------------------------------------------------------------------------------
		LicenseManager licenseManager = instantiateLicenseManager(mySurveyConfig, argsAsMap);
		if (licenseManager == null || !licenseManager.isLicenseAllowed()) {
			return ExitCode.LICENCE_REJECTED;
		}

		MySurveyProject mainProject = null;
		RvProject projectStructureToLoad = null;

		if (RvAppState.getCurrent().isNoProject()) {
			projectStructureToLoad = new MySurveyNoProject(); // for now
		} else {
			// -----------------------------------------------------------------------------------
			// Search for Station argument Or Argument project Or try use association CurrentProject or last session  (((Ouvrir pno)))
			// -----------------------------------------------------------------------------------
			projectStructureToLoad = appState.findOrAskForProject(argsAsMap, mySurveyConfig, mySurveyUser);  // may ask about system version and file Versions.
		}

		if (projectStructureToLoad == null) {
			// can occur if: 1) first launch of mysurvey with "mysurvey.exe" + it fail to load the previous 
			// 2) no projects in arguments + cancel on the selection of projects (identical to launch with no argument)
			// 3) error with open file dialog
			Rvlog.logger.warn("After trying everything (or user cancelled), we could not determine a project to launch. Exiting application");
			return releaseLicenseBeforeLeave(ExitCode.USER_ABORT, licenseManager);
		}

		if (argsAsMap.containsKey(FROM_SHORTCUT))
			islaunchedFromShortcut = Boolean.valueOf(argsAsMap.get(FROM_SHORTCUT));

		IRvProject mainIProject = RvProjectManager.initMainProject(projectStructureToLoad, mySurveyConfig, mySurveyUser);
		if (!(mainIProject instanceof MySurveyProject)) {
			Rvlog.logger.info("Project settings failed to initialize a project.");
			Rvlog.logger.error("Project initialization was unsuccessful");
			RvTranslation dialogMsg = new RvTranslation("MySurvey_Application.ttc.projectFailedToOpen");
			RvTranslation dialogTitle = new RvTranslation("System.Errors.dialogTitleCantStart");
			appState.showMessageBeforeClose(dialogMsg, dialogTitle, MessageTypes.ERROR, null);
			return releaseLicenseBeforeLeave(ExitCode.NO_PROJECT, licenseManager);
		}
		mainProject = (MySurveyProject) mainIProject;
		// ------------------------ CHECK IF Access to Project allowed and move down the user system.conf if authorized
		RvProjectAccessConfiguration mySurveyProjectAccess = mainProject.getAccessConfig();
		if (mySurveyProjectAccess == null) {
			RvTranslation dialogMsg = new RvTranslation("MySurvey_Application.ttc.projectNeedsSecurityUpdate");
			RvTranslation dialogTitle = new RvTranslation("MySurvey_Application.ttc.incompatibleProject");
			appState.showMessageBeforeClose(dialogMsg, dialogTitle, MessageTypes.ERROR, Rv_Resourceloader.getmySurveyIcon());
			return releaseLicenseBeforeLeave(ExitCode.PROJECT_SECURITY, licenseManager);
		}
		if (!mySurveyProjectAccess.isUserAllowed(mySurveyConfig.get_USER_NAME())) {
			RvTranslation dialogMsg = new RvTranslation("MySurvey_Application.ttc.projectForbidden");
			RvTranslation dialogTitle = new RvTranslation("MySurvey_Application.ttc.projectForbiddenTitle");
			appState.showMessageBeforeClose(dialogMsg, dialogTitle, MessageTypes.ERROR, Rv_Resourceloader.getKeyIcon());
			return releaseLicenseBeforeLeave(ExitCode.PROJECT_SECURITY, licenseManager);
		}
		// ------------------------ Init the System configuration item: PROJECT_ACCESS & VALIDATIONFOLDERS
		mySurveyConfig.setSystemConfigurationItem("PROJECT_ACCESS", mySurveyProjectAccess);
		List<String> validationFolders = mySurveyProjectAccess.getValidationFolders();
		mySurveyConfig.setSystemConfigurationItem("VALIDATIONFOLDERS", validationFolders);
		// -----------------------------------------------------------------------------------
		// Parse System.Conf & Update the mySurveyUser profile.
		// -----------------------------------------------------------------------------------
		mySurveyConfig.loadSystemConfigFile(mainProject.getPathData(), "system.conf");
		UserHostconfig hostConfigForProject = mySurveyUser.getHostConfigForProject(hostMachineName, mainProject);
		if (hostConfigForProject != null) {
			hostConfigForProject.setLastProjectPath(mainProject.getPath());
			hostConfigForProject.setProjectLastOpenDateToNow();
			mainProject.setLastOpenedDate(hostConfigForProject.getProjectLastOpenDate());
		}

		// ########################################################  logging Parameters   #############################
		Level level = Level.INFO;
		if (argsAsMap.getOrDefault(DEBUG_LOG_LEVEL, "false").equals("true")) {
			RvAppState.SETTING_LOG_TO_FILE = true;
			level = org.apache.logging.log4j.Level.DEBUG;
		}
		RvAppState.setLogLevel(level);
		// -----------------------------------------------------------------------------------
		// Create Log file
		// -----------------------------------------------------------------------------------
		Path errLogName = CreateLogFiles.createlogs(mySurveyUser, mySurveyConfig, mainProject, level);
		Rvlog.logger.info("command line arguments : " + String.join(", ", args));
		Rvlog.logger.info("Log level set to " + RvAppState.getLoggingLevel().toString());

		// -----------------------------------------------------------------------------------
		// checkQuadro if user ask for it and restart the application
		// -----------------------------------------------------------------------------------
		checkQuadro(argsAsMap);

		// Select best gpu for application
		setBestGPUWindowsRegistry(argsAsMap);

		// just before doing the GUI operations:
		doConfig(mySurveyConfig, mySurveyUser, mainProject, errLogName);


		//  --- Update the MySurveyUser    - Requires  userHistoryDirPath
		Path userApplicationDataPath = mySurveyConfig.get_OS_USER_APPLICATION_DATAPATH();
		mySurveyUser.writeMySurveyXMLUser(mainProject, false, mySurveyConfig.get_HOSTCOMPUTER_NAME(), userApplicationDataPath);
		//  --- update the default File Chooser ---
		RvFileChooser.set_defaultFolder(mySurveyConfig.get_COMPUTED_USER_PATH(mainProject, false).toFile());

		createShortCut(args, mySurveyConfig, mySurveyUser, mainProject);
		// -------------------- set the Number format  -  Format & Symbols Generation.
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
		otherSymbols.setDecimalSeparator('.');
		otherSymbols.setGroupingSeparator(' ');

		String applicationTitle = mySurveyConfig.get_ApplicationTitle(false);
		if (MySurveyConfiguration.isApplicationRunning(applicationTitle)) {
			RvTranslation dialogMsg = new RvTranslation("MySurvey_Application.ttc.projectAlreadyOpen");
			RvTranslation dialogTitle = new RvTranslation("System.Errors.dialogTitle");
			appState.showMessageBeforeClose(dialogMsg, dialogTitle, MessageTypes.ERROR, Rv_Resourceloader.getmySurveyIcon());
			return releaseLicenseBeforeLeave(ExitCode.DUPLICATE_PROJECT, licenseManager);
		}

		ExitCode res = licenseTest(appState, mySurveyConfig, licenseManager, mainProject);
		if (res != ExitCode.SUCCESS)
			return releaseLicenseBeforeLeave(res, licenseManager);

		Rvlog.logger.info("--> Launch SplashScreen");

		Rvlog.doStamp("Starting load after ", Rvlog.s_timeAt_Applicationstart);
		Rvlog.s_timeAt_Applicationstart = Rvlog.setStartTimeStamp();

		ExitCode code = appState.launch(mySurveyConfig, projectStructureToLoad, argsAsMap);
		if (code == ExitCode.SUCCESS)
			if (appState instanceof MySurveyAppState)
				getRemote().link(((MySurveyAppState) appState).getCore());

		return code;
	}

	private LicenseManager instantiateLicenseManager(MySurveyConfiguration mySurveyConfig, Map<String, String> argsAsMap) {
		LicenseManager licenseManager = null;
		// try getting the server url to start in SERVER mode
		// here the try to use the server config file before the command line.
		String licenseServerUrl = searchServerUrl(mySurveyConfig);
		if (!RvUtil.isNullOrEmpty(licenseServerUrl)) {
			licenseManager = new LicenseManager(mySurveyConfig, licenseServerUrl);
			mySurveyConfig.setLicenseManager(licenseManager);
		}

		if (licenseManager == null || !licenseManager.isLicenseAllowed()) {
			// no usable server: look for a license key in the command line or the activation.lic file
			String licenseKey = searchLicenseKeyForInstance(mySurveyConfig, argsAsMap);
			if (licenseKey != null)
				licenseManager = createLicenceManager(mySurveyConfig, licenseKey);
			else
				licenseManager = createLicenceManager(mySurveyConfig);
		}
		return licenseManager;
	}

	/**
	 * reads the license server url from the server.conf file
	 *
	 * @param mySurveyConfig the configuration
	 * @return the content of server.conf, or null if it can't be read
	 */
	private String searchServerUrl(MySurveyConfiguration mySurveyConfig) {
		if (mySurveyConfig != null) {
			Path programDataPath = mySurveyConfig.get_APPLICATION_DATAPATH().resolve("server.conf");
			String readFileAsString;
			try {
				readFileAsString = RvUtilFile.readFileAsString(programDataPath);
				Rvlog.logger.info("Server config file found ! Try use it to start MySurvey by connecting to {}", readFileAsString);
				return readFileAsString;
			} catch (IOException e) {
				Rvlog.logger.debug(e.getMessage());
			}
		}
		return null;
	}

	/**
	 * release the license if the license is floating
	 *
	 * @param code           the exit code to return
	 * @param licenseManager the license manager
	 * @return the given exit code
	 */
	private ExitCode releaseLicenseBeforeLeave(ExitCode code, LicenseManager licenseManager) {
		if (licenseManager != null && licenseManager.isFloatLicense()) {
			licenseManager.releaseToken(false);
		}
		return code;
	}

	/**
	 * reads the license key from the arguments, else from the activation.lic file
	 *
	 * @param mySurveyConfig the configuration
	 * @param argsAsMap      the parsed arguments
	 * @return the license key, or null if none was found
	 */
	private String searchLicenseKeyForInstance(MySurveyConfiguration mySurveyConfig, Map<String, String> argsAsMap) {
		//search for the token in the arguments
		if (argsAsMap.containsKey(LICENSE_KEY)) {
			//found it, use it
			return argsAsMap.get(LICENSE_KEY);
		}
		String readFileAsString;
		try {
			Path programDataPath = mySurveyConfig.get_APPLICATION_DATAPATH().resolve("activation.lic");
			readFileAsString = RvUtilFile.readFileAsString(programDataPath);
			Rvlog.logger.info("Activation.lic file found ! Try use it to start MySurvey");
			return readFileAsString;
		} catch (IOException e) {
			Rvlog.logger.debug(e.getMessage());
			return null;
		}
	}

	private void initAppPaths(@Nullable Path launcherPath, @NotNull MySurveyConfiguration mySurveyConfig) {
		mySurveyConfig.initialize_ApplicationPaths(MySurvey_Application.class);
		if (launcherPath != null) {
			String applicationPath = launcherPath.getParent().toString();
			mySurveyConfig.set_APPLICATION_PATH(applicationPath);
		}
	}

	/**
	 * Tests and read the program data
	 *
	 * @param appState       the appState
	 * @param mySurveyConfig the mysurvey configuration
	 * @return true if it could load the program data, false else
	 */
	private boolean readProgramData(RvAppState appState, MySurveyConfiguration mySurveyConfig) {
		String applicationPathRessources = mySurveyConfig.get_APPLICATION_PATH() + s_ressourcePathinApplication;
		File f = new File(applicationPathRessources);
		boolean applicationResourcePathExist = f.exists();
		//try find the right application path folder in that case
		if (!applicationResourcePathExist) {
			System.err.println("impossible de trouver les resources du chemin de l'application : " + applicationPathRessources);
			String javaHomePath = System.getProperty("java.home");
			javaHomePath = javaHomePath.replace("%20", " ");
			if (javaHomePath.contains(s_ressourcePathinApplication)) {
				String tempApplicationPath = javaHomePath.substring(0,
						javaHomePath.indexOf(s_ressourcePathinApplication) - 1);
				applicationPathRessources = tempApplicationPath + "\\" + s_ressourcePathinApplication;
				f = new File(applicationPathRessources);
				applicationResourcePathExist = f.exists();
			}
		}

		if (!applicationResourcePathExist) {
			appState.showMessageDialog(new RvTranslation("System.Errors.filenotFoundClose", f.getAbsolutePath()),
					new RvTranslation("System.Errors.dialogTitle"), MessageTypes.ERROR, null);
			return false;
		}
		return true;
	}

	private void checkQuadro(Map<String, String> argsAsMap) {
		if (!argsAsMap.getOrDefault(MySurvey_Application.QUADRO_ARG, "false").equals("false")) {
			RvGPUManager hMan = RvGPUManager.getInstance();
			hMan.restartQuadro();
		}
	}

	public static Optional<String> getCommandOfCurrentProcess() {
		ProcessHandle processHandle = ProcessHandle.current();
		return processHandle.info().command();
	}

	/**
	 * Reads the GPU preference from the registry and sets to High Performance mode if not
	 * previously set. This is applied per application.
	 *
	 * @param argsAsMap the command line arguments in parsed format
	 */
	private void setBestGPUWindowsRegistry(Map<String, String> argsAsMap) {
		String value = "";
		boolean setGPUtoPerf = argsAsMap.getOrDefault(MySurvey_Application.NOGPUPERF, "false").equals("false");
		String javapath = getCommandOfCurrentProcess().get();

		Rvlog.logger.info("[GPUPERF] Checking the GPU performance setting from the registry for the path : {}", javapath);
		try {
			value = WinRegistry.getValue("HKEY_CURRENT_USER\\SOFTWARE\\Microsoft\\DirectX\\UserGpuPreferences", javapath);
			if (RvUtil.isNullOrEmpty(value)) {

				Rvlog.logger.info("[GPUPERF] No GPU performance is defined for the given software path in the registry");

				if (setGPUtoPerf != true) {
					return;
				}

				Rvlog.logger.info("[GPUPERF] Trying to set the GPU performance for the given software path in the registry...");

				WinRegistry.overwriteValue("HKEY_CURRENT_USER\\Software\\Microsoft\\DirectX\\UserGpuPreferences", javapath, "GpuPreference=2");
				Rvlog.logger.info("[GPUPERF] Successfully set the GPU performance for the software path in the registry : {}", javapath);
			} else {
				Rvlog.logger.info("[GPUPERF] GPU performance is already defined in the registry for the given software path, no change will be done : {}", value);
			}
		} catch (Exception e) {
			Rvlog.logger.error("[GPUPERF] An error occured while trying to get or set the GPU performance setting in the registry : {}", Rvlog.toString(e));
		}
	}

	private void doConfig(MySurveyConfiguration mySurveyConfig, MySurveyUser mySurveyUser, MySurveyProject mainProject, Path errLogName) {
		mySurveyConfig.setUser(mySurveyUser);
		if (!mySurveyConfig.isResetUserConfiguration())
			mySurveyConfig.loadProjectUserConfigFile(mainProject);
		mySurveyConfig.readCustomRules();
		mySurveyConfig.logloadedConfiguration();

		// update form reading of the preference.
		LookAndFeel.setLookAndFeel_byName(mySurveyConfig.get_LOOKANDFEELNAME());

		if (!RvUtil.isNullOrEmpty(errLogName))
			mySurveyConfig.set_APP_LastErrlogfile(errLogName);

		//--- Update the Mysurvey User Config file & Project Associated
		mySurveyConfig.writeProjectUserConfig(mainProject);

		mySurveyConfig.writeUserConfig();
	}

	// ====================================================================================================================
	// --------------------------------------------------  license management
	// ====================================================================================================================
	/**
	 * test the license
	 *
	 * @param appState       the application state
	 * @param mySurveyConfig the configuration
	 * @param licenseManager the license manager
	 * @param mainProject    the project
	 * @return ExitCode which is SUCCESS is launching is allowed and an error code else.
	 */
	private ExitCode licenseTest(RvAppState appState, MySurveyConfiguration mySurveyConfig, LicenseManager licenseManager, MySurveyProject mainProject) {
		Rvlog.logger.info("--> Checking License");

		boolean bEvalFeatureSetFromProjet = Feature.EVAL.isAvailable();

		if (bEvalFeatureSetFromProjet)
			Feature.EVAL.setAllowedExt(true);

		if (!licenceOKToStart(licenseManager, mainProject, mySurveyConfig)) {
			appState.showMessageDialog(new RvTranslation("MySurvey_Application.ttc.licError"), new RvTranslation("MySurvey_Application.ttc.licErrorTitle"),
					MessageTypes.ERROR, null);
			return ExitCode.LICENCE_REJECTED;
		} else {
			// ---- SMART ONLY TESTING
			if (Feature.SMART_ONLY.isAvailable()) {
				appState.showMessageDialog(new RvTranslation("MySurvey_Application.ttc.smartOnly"), new RvTranslation("System.Errors.dialogTitle"),
						MessageTypes.ERROR, null);
				return ExitCode.LICENCE_REJECTED;
			}
			if (!Feature.ProtectedProjectReading.isAvailable() && mainProject.isSecureWithLicence()) {
				RvTranslation msg = new RvTranslation("MySurvey_Application.ttc.protectedProject");
				RvTranslation title = new RvTranslation("MySurvey_Application.ttc.protectedProjectTitle");
				appState.showMessageDialog(msg, title, MessageTypes.ERROR, Rv_Resourceloader.getKeyIcon());
				return ExitCode.LICENCE_REJECTED;
			}

			if (!Feature.ProtectedProjectReading.isAvailable() && mainProject.isObfuscated()) {
				RvTranslation msg = new RvTranslation("MySurvey_Application.ttc.obfuscatedProject");
				RvTranslation title = new RvTranslation("MySurvey_Application.ttc.obfuscatedProjectTitle");
				appState.showMessageDialog(msg, title, MessageTypes.ERROR, Rv_Resourceloader.getKeyIcon());
				return ExitCode.LICENCE_REJECTED;
			}

			if (!Feature.MSCREATOR.isAvailable() && appState.getEditorMode()) {
				RvTranslation msg = new RvTranslation("MySurvey_Application.ttc.editModeNotAllowed");
				RvTranslation title = new RvTranslation("MySurvey_Application.ttc.editModeNotAllowedTitle");
				appState.showMessageDialog(msg, title, MessageTypes.ERROR, Rv_Resourceloader.getKeyIcon());
				return ExitCode.LICENCE_REJECTED;
			}

		}
		return ExitCode.SUCCESS;
	}

	/**
	 * Used to check the current license is allowed
	 *
	 * @param licenseManager the license manager
	 * @param mainProject    the project file
	 * @param mySurveyConfig the configuration
	 * @return true if the license is activated
	 */
	protected boolean licenceOKToStart(LicenseManager licenseManager, MySurveyProject mainProject, MySurveyConfiguration mySurveyConfig) {
		return licenseManager.isLicenseActivated();
	}

	/**
	 * Creates the license manager from the existing license
	 *
	 * @param mySurveyConfig the configuration
	 * @return the license manager if the license is activated, null else
	 */
	protected LicenseManager createLicenceManager(MySurveyConfiguration mySurveyConfig) {
		LicenseManager licenseManager = new LicenseManager(mySurveyConfig, ProductLicense.Product.MYSURVEYAPPLICATION);
		mySurveyConfig.setLicenseManager(licenseManager);
		licenseManager.loadExistingLicense(false);
		if (licenseManager.isLicenseActivated())
			return licenseManager;
		if (licenseManager.getCurrentFormat() == LicenseFormat.CRYPTLEX) // and it failed: we may have no license
			MySurveyLicenceUtility.displayLicenseDialog(null, mySurveyConfig);
		if (licenseManager.isLicenseActivated())
			return licenseManager;
		return null;
	}

	/**
	 * Creates the license manager using an existing key
	 *
	 * @param mySurveyConfig the configuration
	 * @param licenseKey     the license key
	 * @return the license manager
	 */
	private LicenseManager createLicenceManager(MySurveyConfiguration mySurveyConfig, String licenseKey) {
		LicenseManager licenseManager = new LicenseManager(mySurveyConfig, ProductLicense.Product.MYSURVEYAPPLICATION, licenseKey, true);
		mySurveyConfig.setLicenseManager(licenseManager);
		return licenseManager;
	}

	// ====================================================================================================================
	// --------------------------------------------------  user management: 
	// ==================================================================================================================== 

	/**
	 * read profile information
	 *
	 * @param mySurveyConfig the configuration
	 * @param mySurveyUser   the user
	 */
	protected void initializeUser(MySurveyConfiguration mySurveyConfig, MySurveyUser mySurveyUser) {
		mySurveyUser.initlastOpenedProjectList(mySurveyConfig);
	}

	/**
	 * the method to test if the application is allowed to start. Can occur after installing on disk.
	 *
	 * @param appState       the application state
	 * @param mySurveyConfig the configuration
	 * @return true if the application is allowed to launch, false else
	 */
	private boolean isAllowedToStart(RvAppState appState, MySurveyConfiguration mySurveyConfig) {

		Path conditionnal_LAUNCHFILEPATH = mySurveyConfig.get_CONDITIONNAL_LAUNCHFILEPATH(); // get the  file specified by the system.conf
		if (!RvUtil.isNullOrEmpty(conditionnal_LAUNCHFILEPATH) && !conditionnal_LAUNCHFILEPATH.toFile().exists()) {
			Rvlog.logger.info("MySurvey is not allowed because the file defined by system.conf does not exist: " + conditionnal_LAUNCHFILEPATH);

			appState.showMessageDialog(new LazyTempTranslation(mySurveyConfig.get_CONDITIONNAL_NOTALLOWED_MESSAGE()),
					new LazyTempTranslation(mySurveyConfig.get_CONDITIONNAL_NOTALLOWED_TITLE()), MessageTypes.WARNING, null);

			Rvlog.logger.info("shutting down gracefully...");
			return false;
		}
		if (!RvUtil.isNullOrEmpty(conditionnal_LAUNCHFILEPATH)) {
			Rvlog.logger.info("MySurvey is allowed by the presence of file set by system.conf: " + conditionnal_LAUNCHFILEPATH);
		}
		return true;
	}

	private void createShortCut(String[] args, MySurveyConfiguration mySurveyConfig, MySurveyUser mySurveyUser, MySurveyProject mainProject) {
		if (RvDebug.isDevelopmentEnvironment())
			return;

		// Manage The shortCut Creation  tests if already there
		if (islaunchedFromShortcut) {
			Rvlog.logger.info("MySurvey was launched from ashortcut: we will not create a new one !");
			return;
		}

		if (!mySurveyConfig.get_CREATE_APPLICATION_SHORTCUT()) {
			Rvlog.logger.info("Setting in System.conf disabled the shortcut creation.");
			return;
		}

		String fileName = mySurveyConfig.get_APPLICATIONFILENAME();
		String filePath = mySurveyConfig.get_APPLICATION_PATH();
		Path applicationFilePath = Paths.get(filePath, fileName);
		try {

			String shortcutFileName = "mySurvey_" + mainProject.getName() + ".lnk";
			Path desktopPath = Paths.get(System.getProperty("user.home"), "Desktop");
			Path shortcutPath = null;
			boolean shortcutPathisOK = false;
			try {
				shortcutPath = Paths.get(mySurveyConfig.get_APPLICATION_SHORTCUT_PATH(mainProject));
			} catch (Exception e) {
				Rvlog.logger.error("The given shortcut path defined in System.conf is not valid : " + mySurveyConfig.get_APPLICATION_SHORTCUT_PATH(mainProject));
			}
			if (!RvUtil.isNullOrEmpty(shortcutPath)) {
				shortcutPathisOK = true;
				if (!shortcutPath.toFile().exists())
					shortcutPathisOK = shortcutPath.toFile().mkdirs();
			}
			if (!shortcutPathisOK) { // default to use the Desktop
				Rvlog.logger.error("shortcut creation: defaulting to desktop path, can't use given path (" + shortcutPath + " )");
				shortcutPath = desktopPath;
			}

			for (int i = 0; i < args.length; i++) { // find if launched from a launcher, in that case we want to use the launcher path
				if ("-launcher".equals(args[i])) {
					if (i < args.length - 1) {
						applicationFilePath = Paths.get(args[++i]);
					}
				}
			}

			Rvlog.logger.info("creating a shortcut to : " + applicationFilePath + " in " + shortcutPath);

			Path shortcutFile = shortcutPath.resolve(shortcutFileName);
			ShellLink sl = ShellLink.createLink(applicationFilePath.toFile());
			sl.setWorkingDir(applicationFilePath.getParent());
			sl.setArguments("-p", mainProject.getPath().toString());
			sl.setIconPath(applicationFilePath);
			ShellLink previous = ShellLink.readLinkIfPossible(shortcutFile);
			Rvlog.logger.info("saving the link to " + applicationFilePath + " at " + shortcutFile);
			if (previous != null)
				Rvlog.logger.info("note, there was already one. it linked to " + previous.getApplicationToLinkTo() + " in " + previous.getWorkingDir());
			if (!sl.saveToBin(shortcutFile)) {
				Rvlog.logger.error("there was an error while creating the shortcut ! ");
				return;
			}
			Rvlog.logger.info("Shortcut created.");
		} catch (IOException e) {
			Rvlog.logger.error("there was an error creating the shortcut : ");
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	// ------------ lock file of the running instance -----//
	public final static IRvFileExt EXT_LOCK = new RvFileExt("lock");
	protected static File s_fileLock;

	/**
	 * returns the lock file for the given appData FOlder
	 *
	 * @param pathAppData the application data folder
	 * @return the lock file named after the current process id
	 */
	public static File getLockFile(Path pathAppData) {
		String sFilename = RvUtilProcess.getPID() + EXT_LOCK.getDotExt();
		Path path = pathAppData.resolve(sFilename);
		return path.toFile();
	}

	/**
	 * searches for the previous crash for the given appDataFolder
	 *
	 * @param pathAppData the application data folder
	 * @return true if a crash file was found (not ignored)
	 */
	public static boolean checkForLockCrash(Path pathAppData) {
		if (RvUtil.isNullOrEmpty(pathAppData) || !pathAppData.toFile().exists()) {
			Rvlog.logger.warn("Couldn't check for stale LOCK files!");
			return false;
		}

		File files[] = pathAppData.toFile().listFiles((dir, name) -> name.toLowerCase()
				.endsWith(EXT_LOCK.getDotExt()));
		if (files == null) {
			Rvlog.logger.warn("LOCK files list was null. That's unexpected but we'll continue as if no .lock files were found.");
			return false; //should never get there
		}

		boolean bFound = false;
		for (File file : files) {
			String sPID = FilenameUtils.getBaseName(file.getName());
			if (!RvUtilProcess.isStillAllive(sPID)) {
				Rvlog.logger.warn("Found stale LOCK file: " + file);
				if (!file.delete())
					Rvlog.logger.error("Couldn't delete stale LOCK file: " + file);
				bFound = true;
			}
		}

		if (RvDebug.isDevelopmentEnvironment() && bFound) {
			Rvlog.logger.error("SAFE MODE detection is ignored because running under IDE. let's continue the usual launch...");
			return false;
		}
		return bFound;
	}

	/**
	 * Creates a new lock file for this instance and remove it when exiting.
	 *
	 * @param conf     the configuration
	 * @param appState the application state
	 * @return true if the lock file was successfully created, false otherwise
	 */
	private static boolean createLockFile(MySurveyConfiguration conf, RvAppState appState) {
		Path path = conf.get_OS_USER_APPLICATION_DATAPATH();
		// assess the safe mode
		if (checkForLockCrash(path) && !Feature.SafeMode.isAvailable())
			// user did not reset the safe mode from interface yet & feature not allowed from license
			if (appState.askForConfirm(new RvTranslation("System.startup.safeMode"), new RvTranslation("System.startup.safeMode.title"), MessageTypes.QUESTION))
				//user accepted the safe mode
				Feature.SafeMode.setAllowedExt(true); //simulate the allowance of the feature here to guaranty loading the safe mode in reinitAll

		// create the LOCK file
		s_fileLock = getLockFile(path);
		Rvlog.logger.debug("Creating .LOCK file: " + s_fileLock);
		if (!RvUtilFile.ensureEmptyFile(s_fileLock)) {
			Rvlog.logger.error(".LOCK file cannot be created!");
			return false;
		}
		RvAppState.whenReady(as -> deleteLockFile(), new RvNonTranslation("Delete Lock File"));
		return true;
	}

	/**
	 * deletes the .lock file created at startup
	 *
	 * @return true if the file did not exists from the beginning or was successfully deleted.
	 */
	public static boolean deleteLockFile() {
		Rvlog.logger.info("Deleting .LOCK file: " + s_fileLock);
		if (s_fileLock == null)
			return false;
		if (!s_fileLock.exists())
			return true;
		return s_fileLock.delete();
	}
	// ------------ end lock file ------------------------------

	private static boolean m_doConnection;

	/**
	 * connect to another launcher, if any.
	 *
	 * @param map the parsed arguments
	 * @return true if this is a regular startup, false else.
	 */
	protected boolean afterParamParsing(Map<String, String> map) {
		if (m_doConnection) {
			return connectToOthers(map);
		}
		return true;
	}

	/**
	 * try connect to an open mysurvey.
	 *
	 * @param map the parsed arguments
	 * @return true if no previous one found, false else.
	 */
	private boolean connectToOthers(Map<String, String> map) {
		try {
			if (getRemote().connect()) {
				System.out.println("connected to previous mysurvey");
				if (getRemote().call(map))
					return false;
				do {
					Thread.sleep(500);
				} while (getRemote().connect());
			} else {
				System.out.println("connected as first mysurvey");
			}
			return true;
		} catch (RemoteException e) {
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			Rvlog.logger.error("interrupt received");
			return false;
		}
	}

	private static Map<String, String> parseParams(String[] args) {
		Map<String, String> ret = new HashMap<>();
		if (!RvUtil.isNullOrEmpty(args)) {
			if (args.length == 1 && Paths.get(args[0]).toFile().exists()) { //special case for the double click on file
				ret.put(PROJECT_ARG, args[0]);
				return ret;
			}

			return parseMultipleParams(args);
		}
		return ret;
	}

	private static Map<String, String> parseMultipleParams(String[] args) {
		Map<String, String> ret = new HashMap<>();
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			switch (arg.toLowerCase()) {
				case "-forceusername":
				case "-fun":    //force user name
					i = manageForceUserNameArg(args, ret, i);
					break;
				case "-setusername":
				case "-sun":
					i = manageUserNameArg(args, ret, i);
					break;
				case "-lookat":
					i = manageLookAtArg(args, ret, i);
					break;
				case "-connect":
					m_doConnection = true;
					break;
				case "-configwindow":
				case "-cw":
					ret.put(FORCE_CONFIG_WINDOW, "true");
					break;
				case "-quadro":
					ret.put(QUADRO_ARG, "true");
					break;
				case "-nogpuperf":
					ret.put(NOGPUPERF, "true");
					break;
				case "-shortcut":
					ret.put(FROM_SHORTCUT, "true");
					break;
				case "-lookatpolar":
					i = manageLookAtPolarArg(args, ret, i);
					break;
				case "-lookattag":
					i = manageLookAtTagArg(args, ret, i);
					break;
				case "-l":
				case "-s":
				case "-station":
				case "-loadstation":
				case "-load":
					i = manageStationArg(args, ret, i);
					break;
				case "loadbuilding":
				case "-platform":
				case "-project":
				case "-p":
				case "project":
					i = manageProjectArg(args, ret, i);
					break;
				case "-ffs":
				case "-forcefullscreen":
					ret.put(FORCE_FULL_SCREEN, "true");
					break;
				case "configwindow":
					ret.put(FORCE_CONFIG_WINDOW, "true");
					break;
				case "-license":
				case "licence": // only parse the string for a license type
					i = manageLicenseArg(args, ret, i);
					break;
				case "-new":
				case "-n":
					ret.put(NEW_PROJECT, "true");
					break;
				case "-logdebug":
					ret.put(DEBUG_LOG_LEVEL, "true");
					break;
				case "-noproject":
					i = manageNoProjectArg(args, ret, i);
					break;
				case "-poc":
					Feature.POCFeatures.setAllowedExt(true);
					break;
				case "-safe":
					Feature.SafeMode.setAllowedExt(true);
					break;
				case "-profile":
					RvProfiler.setProfilingEnabled(true);
				default:
					break;
			}
		}
		return ret;
	}

	/**
	 * manage the license key if possible
	 *
	 * @param args the command line arguments
	 * @param map  the parsed arguments
	 * @param i    the index of the current argument
	 * @return the index of the last consumed argument
	 */
	private static int manageLicenseArg(String args[], Map<String, String> map, int i) {
		if (i < args.length - 1) {
			String license = args[++i];
			map.put(LICENSE_KEY, license);
		} else {
			map.put(LICENSE_KEY, "");
		}
		return i;
	}

	private static int manageUserNameArg(String args[], Map<String, String> map, int i) {
		if (i < args.length - 1) {
			String name = args[++i];
			map.put(CMD_USER_NAME, name);
		} else {
			System.out.println(RvUtil.fmt("[WARN] argument {0} needs to be followed by a username", args[i]));
		}
		return i;
	}

	// the forced user name is stored with a "+" prefix
	private static int manageForceUserNameArg(String args[], Map<String, String> map, int i) {
		if (i < args.length - 1) {
			String name = args[++i];
			map.put(CMD_USER_NAME, "+" + name);
		} else {
			System.out.println(RvUtil.fmt("[WARN] argument {0} needs to be followed by a username", args[i]));
		}
		return i;
	}

	private static int manageLookAtArg(String args[], Map<String, String> map, int i) {
		try {
			if (i < args.length - 3) {
				double x = RvUtil.parseDouble(args[i + 1].replace(",", "."));
				double y = RvUtil.parseDouble(args[i + 2].replace(",", "."));
				double z = RvUtil.parseDouble(args[i + 3].replace(",", "."));
				map.put(LOOKAT_ARG, String.format("%s %s %s", RvUtil.fastDoubleToString(x, 5), RvUtil.fastDoubleToString(y, 5),
						RvUtil.fastDoubleToString(z, 5)));

			}
		} catch (Throwable t) {
			System.err.print(Rvlog.toString(t));
			System.err.println();
		}
		return i + 3;
	}

	private static int manageLookAtPolarArg(String args[], Map<String, String> map, int i) {
		try {
			if (i < args.length - 2) {
				double u = RvUtil.parseDouble(args[i + 1].replace(",", "."));
				double v = RvUtil.parseDouble(args[i + 2].replace(",", "."));
				map.put(LOOKAT_POLAR_ARG, String.format("%s %s", RvUtil.fastDoubleToString(u, 5), RvUtil.fastDoubleToString(v, 5)));

			}
		} catch (Throwable t) {
			System.err.print(Rvlog.toString(t));
			System.err.println();
		}
		return i + 2;
	}

	private static int manageLookAtTagArg(String args[], Map<String, String> map, int i) {
		if (i < args.length - 1) {
			String name = args[++i];
			map.put(LOOKAT_TAG_ARG, name);
		} else {
			System.out.println(RvUtil.fmt("[WARN] argument {0} needs to be followed by a tag.", args[i]));
		}
		return i;
	}

	private static int manageStationArg(String args[], Map<String, String> map, int i) {
		if (i < args.length - 1) {
			String station = args[++i];
			map.put(STATION_ARG, station);
		} else {
			System.out.println(RvUtil.fmt("[WARN] argument {0} needs to be followed by a station.", args[i]));
		}
		return i;
	}

	private static int manageProjectArg(String args[], Map<String, String> map, int i) {
		if (i < args.length - 1) {
			String project = args[++i];
			map.put(PROJECT_ARG, project);
			map.put(FROM_SHORTCUT, "true");
		} else {
			System.out.println(RvUtil.fmt("[WARN] argument {0} needs to be followed by a project path.", args[i]));
		}
		return i;
	}

	/**
	 * Marks the launch as without project and collects the paths given after the no project flag
	 * for MySurveyNoProject.
	 *
	 * @param args the command line arguments
	 * @param map  the parsed arguments
	 * @param i    the index of the current argument
	 * @return the index of the current argument
	 */
	private static int manageNoProjectArg(String args[], Map<String, String> map, int i) {
		map.put(NO_PROJECT, "true");
		// parse the path to load and put it in map
		List<Path> pathList = new ArrayList<>();
		String currentFlag = null;

		for (int argIndex = 0, length = args.length; argIndex < length; argIndex++) {
			String arg = args[argIndex];
			if (arg.startsWith("-") || arg.equals("loadbuilding"))
				currentFlag = arg;
			else {
				if (currentFlag != null && currentFlag.contains(NO_PROJECT)) {
					// is just after NoProject flag. it can be a project to load
					pathList.add(RvUtilFile.getPath(arg));
				}

			}

		}
		MySurveyNoProject.setPathList(pathList);
		return i;
	}

	// remote
	public static void appStateCreated(MySurveyAppState as) {
		s_app._appStateCreated(as);
	}

	protected void _appStateCreated(MySurveyAppState as) {}

	public static void disconnect() {
		getRemote().unlink();
		if (s_app != null)
			s_app.kill();
	}

	protected void kill() {
		Rvlog.logger.info("Kill MS called");
	}

	/**
	 * Return the Prefix use on log filename, override it on custom MySurvey to avoid log file name
	 * duplication on thirdParty Software.
	 *
	 * @return the log file name prefix
	 */
	protected String getPrefixForLog() {
		return "MS_";
	}

	/**
	 * Set the APPDATA path to CDS for log file and write logs info
	 */
	protected void initLogAppData() {
		Path folderMs = Paths.get(RvUtil.OperatingSystem.appDataPath(), "CDS", "MySurvey");
		File logFolderTest = folderMs.toFile();
		if (!logFolderTest.exists()) {
			if (!logFolderTest.mkdirs()) {
				System.err.println("Failed to create following folder " + logFolderTest);
				return;
			}
		}
		Path logPath = Rvlog.initialize(folderMs, getPrefixForLog(), Level.DEBUG);
		CreateLogFiles.logSystemInfos(null);
		if (logPath == null)
			System.err.println("Initialze log for debug failed !");
	}
}
