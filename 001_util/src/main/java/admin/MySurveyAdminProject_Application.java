/*
 * Starts the project administration tool as a SwingWorker: main launches the worker and blocks on
 * its result, while doInBackground sets up look and feel, translations, paths, version info,
 * configuration files, the log folder, the host user and the license, then shows the admin dialog.
 * Configuration files are loaded in a fixed order: system.conf, then the developer-only private
 * file, then admin.conf, then the user's own admin file when it exists. Some checks end the
 * process directly with System.exit instead of returning a value: a second running instance, a
 * version failure and a refused license.
 */
package admin;

import app.site.RvSiteStructure;

import dialogs.PromptSaveFolder_Dialog;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import license.LicenseManager;
import license.MySurvey_versionInfo;
import license.ProductLicense;

import preferences.LookAndFeel;
import preferences.Translation;

import system.MySurveyConfiguration;
import system.MySurveyUser;

import util.RvDebug;
import util.RvTranslation;
import util.logging.RvLogger;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

public class MySurveyAdminProject_Application extends SwingWorker<Integer, Void>
{
	/**
	 * Filled once in doInBackground before any dialog is created, and handed to the dialogs, the
	 * user and the license manager.
	 */
	private static MySurveyAdminConfiguration adminModuleConfig;
	
	private static AdminProject_Dialog UserAccessConfig_Dialog;
	private static String dialogmsg = "";
	private static String dialogtitle = "";

	//----------------------------------------------
	// Log management.
	//----------------------------------------------
	private static final RvLogger adminLog = RvLogger.createSimple();

	public static void main(final String[] theArgs)
	{
			// Set before execute, so the setting is already off when the worker thread starts.
			RvSiteStructure.setLocatorCacheEnabled(false);
			MySurveyAdminProject_Application mySurvey_Application = new MySurveyAdminProject_Application();
			mySurvey_Application.execute();
			
			// The main thread waits until the worker finishes, so the JVM does not exit while the
			// admin dialog is open; get() also hands on the worker's failure.
			try
			{
				mySurvey_Application.get();
			}
			catch (InterruptedException | ExecutionException e)
			{
				// An ExecutionException wraps whatever doInBackground throws, so any startup
				// exception ends here with status -1.
				adminLog.printErr(e, "Startup failed : {0}", e);
				System.exit(-1);
			}
			
			// A normal end always exits with status 0, whatever value the worker returns.
			System.exit(0);
	}

	@Override
	protected Integer doInBackground() throws Exception
	{
		LookAndFeel.setLookAndFeel(LookAndFeel.LAF.GRAPHITE);
		
		Translation.init();
		AdminTranslation.init();

		 adminModuleConfig = new MySurveyAdminConfiguration();
		// Paths must be set up first, because every later config load and the log folder read
		// their locations from this object.
		adminModuleConfig.initialize_ApplicationPaths(MySurveyAdminProject_Application.class);		
		
		try
		{
			adminLog.printLn("Trying to initialize version");
			MySurvey_versionInfo.initialize();
		}
		catch (IOException | URISyntaxException e)
		{
			adminLog.printErr(e, "Could not initialize version : {0}", e);
			System.exit(-1);
		}

		adminLog.printLn("Starting MySurvey Administration module..");

		String applicationTitle =  String.format("Administration de projets MySurvey (%s)", MySurvey_versionInfo.getMySurveyVersion());
		
		// The version is part of the title, and that title is passed to the running-instance check
		// and reused for the admin dialog.
		if (MySurveyConfiguration.isApplicationRunning(applicationTitle))
		{
			dialogmsg = "Le logiciel d'administration MySurvey est déjà en cours d'utilisation.\r\nImpossible d'exécuter une deuxième instance du logiciel.";
			dialogtitle = "Erreur MySurvey";

			JOptionPane.showMessageDialog(null, dialogmsg, dialogtitle, JOptionPane.ERROR_MESSAGE, Rv_Resourceloader.getmySurveyIcon());

			// Exits with status 0 here, so a refused second instance ends like a normal run.
			System.exit(0);
		}
		
		//----------------------------------------------
		//System configuration file.
		//----------------------------------------------
		adminModuleConfig.loadSystemConfigFile(adminModuleConfig.get_APPLICATION_DATAPATH(), "system.conf");
		
		// Load private conf data only for developer.
		if(RvDebug.isDevelopmentEnvironment())
		{
			adminLog.printLn("--> Checking for private system.conf");
			adminModuleConfig.loadSystemConfigFile(adminModuleConfig.get_APPLICATION_DATAPATH(), "systemprivate.conf");
		}
		
		//----------------------------------------------
		//Admin configuration file.
		//----------------------------------------------	
		adminLog.printLn("--> Checking for admin.conf ");
		adminModuleConfig.loadSystemConfigFile(adminModuleConfig.get_APPLICATION_DATAPATH(), "admin.conf");		
		adminLog.printLn("--> Checking for users's admin.conf");
		// The user's own admin file is looked up in the OS user data folder, not in the
		// application data folder used above.
		Path userfilepath = adminModuleConfig.get_OS_USER_APPLICATION_DATAPATH().resolve(Definitions.userAdmin_configFileName);
		
		if(userfilepath.toFile().exists())
		{
			adminModuleConfig.loadSystemConfigFile(userfilepath);
		}
		else
		{
			// When the user file is missing, the folder prompt is shown; a null selectedPath
			// afterwards means no folder was chosen, and the worker returns 1, which main still
			// turns into exit status 0.
			PromptSaveFolder_Dialog promptDialog = new PromptSaveFolder_Dialog(null , adminModuleConfig, ProductLicense.Product.MYSURVEYADMIN.toString());
			promptDialog.setVisible(true);
			if(promptDialog.selectedPath == null)
				
				return 1;
		}
		
		// The log folder is built from the documents path and the product name on both branches
		// above, so file logging starts only after the save-folder question; mkdirs creates any
		// missing parent folders.
		Path basepath = PromptSaveFolder_Dialog.formatDefaultPath(adminModuleConfig.get_USER_DOCUMENTSPATH(), ProductLicense.Product.MYSURVEYADMIN.toString());
		basepath.toFile().mkdirs();
		Rvlog.initialize(basepath.resolve("MSADMINLOGS"));
		adminLog.printLn("Application DATAPATH : {0}", adminModuleConfig.get_APPLICATION_DATAPATH());
		adminLog.printLn("User''s save path : {0}", basepath);

		//----------------------------------------------
		//Current user management.
		//----------------------------------------------
		MySurveyUser mySurveyUser = new MySurveyUser(adminModuleConfig.get_HOSTUSER_NAME(), adminModuleConfig.get_HOSTUSER_NAME());
		
		adminLog.printLn("--> setting the user as logged user");
		adminModuleConfig.setUser(mySurveyUser);
		
		adminLog.printLn("--> Checking License");
		LicenseManager licenseManager = new LicenseManager(adminModuleConfig, ProductLicense.Product.MYSURVEYADMIN);
				
		adminModuleConfig.setLicenseManager(licenseManager);
				
		// The license must be loaded before isLicenseAllowed is read.
		licenseManager.loadExistingLicense(false);
		boolean licenceAllowed = licenseManager.isLicenseAllowed();
		
		if(!licenceAllowed)
		{
			JOptionPane.showMessageDialog(null, "Vous ne disposez pas de licence valide,\nle programme ne peut être exécuté.\n", "MySurvey - erreur de licence", JOptionPane.WARNING_MESSAGE);
			System.exit(0);
		}
				
		//Show user configuration  Dialog.
		UserAccessConfig_Dialog = new AdminProject_Dialog(applicationTitle, adminModuleConfig);
		UserAccessConfig_Dialog.setVisible(true);
		
		// The worker stays in this loop until the dialog is hidden, so doInBackground, and with it
		// main's get(), does not finish while the dialog is shown.
		while(UserAccessConfig_Dialog.isVisible())
		{
			Thread.yield();
		}
		
		
		return 0;
	}

	/**
	 * Adds the admin bundle as an extra lookup to RvTranslation: internalGet gives null for a
	 * missing key, while getString wraps it in exclamation marks, so a missing key "title" yields
	 * "!title!".
	 */
	private static class AdminTranslation extends RvTranslation
	{
		private static final String BUNDLE_NAME = "PROGRAMDATA.lang";
		/**
		 * Loaded once, when the class is first used by the init call in doInBackground, with the
		 * s_locale inherited from RvTranslation at that moment.
		 */
		private static ResourceBundle s_bundle = ResourceBundle.getBundle(BUNDLE_NAME, s_locale);

		public static void init()
		{
			addFunction(AdminTranslation::internalGet);
		}

		private static String internalGet( String key  )
		{
			try
			{
				return s_bundle.getString(key);
			}
			catch( MissingResourceException e )
			{
				// Null here, unlike the marker string returned by getString.
				return null;	
			}	
		}

		public static String getString( String key )
		{
			try
			{
				return s_bundle.getString(key);
			}
			catch( MissingResourceException e )
			{
				return "!"+key+"!";	
			}	
		}

	}

}
