/*
 * Runs the application start-up as a background task whose progress goes to the splash screen.
 * doInBackground first checks the usage agreement, then has the core load the site path and app
 * state, sets the performance settings and display distance thresholds, and builds the GUI. It
 * then hands the launch arguments and a configuration manager to the core, points the view at any
 * requested target, and finalizes, marking the app ready. Most start-up failures exit the process
 * with status 1, while a failed user context returns -1 after asking the app state to shut down.
 */
package main.launch;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.MySurveyProject;

import io.project.IRvProject;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import javax.swing.JOptionPane;

import main.MySurveyAppState;
import main.MySurvey_Core;
import main.launch.licenceagreement.Dialog_UsageAgreement;

import preferences.PerformanceRepresentation;
import preferences.Translation;

import rv3D.Nullable;

import settings.RvGraphicalSettings;

import system.MySurveyConfiguration;

import tasks.IRvTaskProgressListener;
import tasks.RvTask;

import tuples.Points;

import util.RvNonTranslation;
import util.RvTranslation;

import util.components.RvUtilComponent;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;

import view.pov.RvPanelPointOfView;

public class MySurveyTaskLoadApplication extends RvTask
{
	/**
	 * Passed to the core both when the app state is created and at launch, and used to compute the
	 * user root directory; the constructor rejects null before any field is set.
	 */
	final private MySurveyProject m_project;
	private MySurveyConfiguration m_MySurvey_Config;
	private MySurvey_Core core;
	private String ApplicationTitle = "";
	private Map<String, String> m_args;
	private Window m_frame;

	public MySurveyTaskLoadApplication(MySurveyConfiguration mySurveyConfigParam, MySurvey_Core core,
			IRvTaskProgressListener frameSplash, String appTitleParam, Map<String, String> args, MySurveyProject project)
	{
		super(null);
		if (project == null)
			throw new IllegalArgumentException("Tried to Start MySurvey without a project... That's illegal");
		m_MySurvey_Config = mySurveyConfigParam;
		this.core = core;
		m_project = project;
		// The splash screen is both the progress listener (its end() is called on success) and, when
		// it is a window (not headless), the frame whose task bar mirrors progress in setPercent.
		m_progressListener = frameSplash;
		m_frame = frameSplash instanceof Window ? (Window) frameSplash : null;
		ApplicationTitle = appTitleParam;
		m_args = args;
	}

	@Override
	public Integer doInBackground()
	{

		setProgress(0);
		setLabelText("Démarrage de l'application");

		// control terms and conditions
		Rvlog.logger.debug("--> MySurveyTaskLoadApplication : control Terms and conditions of use...");
		// This runs before the core holds its app state. It may block on the agreement dialog (or
		// the console question of a state without windows), and it exits the process if the
		// stored acceptance date cannot be parsed.
		controlUserAgreement();

		// OK -> next step
		Rvlog.logger.debug("--> MySurveyTaskLoadApplication : loadSitePathAndCreateAppState...");
		try
		{
			// This task is passed so the core can report progress on it. Any of these reflective
			// failures ends the process with status 1, because every later step reads
			// core.appState().
			core.loadSitePathAndInitAppState(m_project, this);
		} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			System.exit(1);
		}

		try
		{
			RvFunctionManager.recheck_features();

			MySurveyConfiguration conf = core.get_MySurvey_Configuration();
			final Path appDataPath = conf.get_OS_USER_APPLICATION_DATAPATH();

			// On a reset request the stored performance.conf is deleted first and the
			// representation is initialized without the data path; a failed delete is only logged
			// and start-up goes on.
			if (!conf.isResetUserConfiguration())
			{
				PerformanceRepresentation.init(appDataPath);
			} else
			{
				final Path perfSettingPath = appDataPath.resolve("performance.conf");
				final File perfFile = perfSettingPath.toFile();
				if (perfFile.exists())
				{
					if (!perfFile.delete())
						Rvlog.logger.error("couldn't delete performance settings");
				}
				PerformanceRepresentation.init();
			}

			// A stored threshold is clamped to the computed maximum: stored 500 with a maximum of
			// 300 gives 300, and an unset key falls back to the maximum itself.
			double maxDistance = RvGraphicalSettings.getMaxDistanceObjects();
			double distance = core.appState().configurationManager()
					.getDouble("ITEM DISPLAY DISTANCE THRESHOLD", maxDistance);
			core.appState().setItemDisplayDistanceThreshold(Math.min(distance, maxDistance), false);

			maxDistance = RvGraphicalSettings.getMaxDistanceStations();
			distance = core.appState().configurationManager()
					.getDouble("STATION DISPLAY DISTANCE THRESHOLD", maxDistance);
			core.appState().setStationDisplayDistanceThreshold(Math.min(distance, maxDistance), false);
			// The log lines below re-read the raw stored values, so a logged "retained" distance
			// can be larger than the clamped threshold actually applied.
			Rvlog.logger.info("Perf mode : " + (RvGraphicalSettings.IS_HIGHPERF ? "YES" : "NO"));
			Rvlog.logger.info("calculated max station distance : " + RvGraphicalSettings.getMaxDistanceStations());
			distance = core.appState().configurationManager()
					.getDouble("STATION DISPLAY DISTANCE THRESHOLD", maxDistance);
			Rvlog.logger.info("retained station distance : " + distance);

			Rvlog.logger.info("calculated max item distance : " + RvGraphicalSettings.getMaxDistanceObjects());
			distance = core.appState().configurationManager()
					.getDouble("ITEM DISPLAY DISTANCE THRESHOLD", maxDistance);
			Rvlog.logger.info("retained item distance : " + distance);
			Rvlog.logger.info("");

			Rvlog.logger.info("********************************");

			Rvlog.logger.debug("--> MySurveyTaskLoadApplication : createDefaultApplicationGUI...");

			// The GUI is built only after the app state and the distance thresholds exist.
			core.createDefaultApplicationGUI(this, 40, ApplicationTitle);

			Rvlog.logger.debug("--> MySurveyTaskLoadApplication : setUserName...");
			core.appState().setUserName(m_MySurvey_Config.get_USER_NAME());

			// mgr carries the launch settings to the core, including this task under "TASK" so the
			// core can report progress on it; the keys must match what the core reads.
			RvConfigurationManager mgr = new RvConfigurationManager();
			mgr.setConfigurationItem("USER ID", 1);
			mgr.setConfigurationItem("DEDICATED TASK PROGRESSION", 20);
			mgr.setConfigurationItem("TASK", this);
			mgr.setConfigurationItem("action", "before_adapt_gui");
			mgr.setConfigurationItem("rootDir", m_MySurvey_Config.get_COMPUTED_USER_PATH(m_project, false));

			// We change the UI
			Rvlog.logger.debug("--> MySurveyTaskLoadApplication : setUserContextAndLaunch...");

			core.AcceptParams(m_args, mgr);

			// A failed launch shows the error in a dialog, asks the app state to shut down and
			// returns -1 instead of exiting.
			if (!core.setUserContextAndLaunch(mgr, m_project))
			{
				String msg = Translation.getString("MySurveySplashScreen.ttc.fatalError");
				Rvlog.logger.error(msg);
				JOptionPane.showMessageDialog(null, msg, "ERROR", JOptionPane.ERROR_MESSAGE);
				core.appState().tryToShutDown();
				return -1;
			}

			// Focus settings are applied only when the app state allows windows.
			if (core.appState().allowsGUI())
			{
				core.getFrame().setFocusable(true);
				core.getFrame().setFocusTraversalKeysEnabled(true);
			}

			userDataManager().setConfigurationItem("CORE", core);

			// Get the lookat if exists
			Object lookAt = mgr.getConfigurationItem("POINT AT");
			// "POINT AT" is normalized to a point: an item becomes the centre of its bounding box
			// together with its project, and a bare point gets no reference project. Any other
			// value is left as it is.
			if (lookAt instanceof RvDEItem)
			{
				mgr.setConfigurationItem("POINT AT", ((RvDEItem) lookAt).getBoundingBox().center());
				mgr.setConfigurationItem("POINT AT REF PROJECT", ((RvDEItem) lookAt).getRelatedProject());
			} else if (lookAt instanceof Points.Point3d)
			{
				Points.Point3d pos = (Points.Point3d) lookAt;
				mgr.setConfigurationItem("POINT AT", pos);
				mgr.setConfigurationItem("POINT AT REF PROJECT", null);
			}

			// "LOCATOR" takes precedence over "POINT AT". For a point, the current eye position is
			// kept and only the target changes, and only if a point-of-view panel has been active;
			// otherwise the point is ignored.
			if (mgr.containsConfigurationItem("LOCATOR"))
			{
				core.appState().setPovPanel(mgr);
			} else if (mgr.containsConfigurationItem("POINT AT"))
			{
				RvPanelPointOfView povView = RvPanelPointOfView.getLatestActive();
				if (povView != null)
				{
					Points.Point3d eye = new Points.Point3d();
					povView.canvas().getLookAtParameters(null, eye, null, null);
					final Points.Point3d pointAt = mgr.get("POINT AT", Points.Point3d.class);
					final IRvProject srcProject = (IRvProject) mgr.getConfigurationItem("POINT AT REF PROJECT");
					povView.canvas().setLookAt(eye, null, pointAt, srcProject, true, false);
				}
			}

			// Parameters are finalized, then start-up, and only then is the app marked ready,
			// progress set to 100 and the splash listener ended.
			core.finalizeParams();

			core.finalizeStartup();
			core.appState().appReady(this);
			setProgress(100);
			m_progressListener.end();
			return 0;
		} catch (final Exception e)
		{
			Rvlog.logger.error("irrecoverable error at lauch");
			Rvlog.logger.error(Rvlog.toString(e));
			System.exit(1);
		}
		return -1;
	}

	/**
	 * Asks for agreement only when the feature is allowed and the stored acceptance date is empty
	 * or strictly earlier than the date parsed from the agreement file picked for the configured
	 * language. For example, a stored date equal to the file's date is not asked again, but any
	 * earlier one is.
	 */
	private void controlUserAgreement()
	{
		try
		{
			if (Feature.LICENCE_AGREEMENT.isAllowed())
			{
				String dateOfLastLicAgreementStr = m_MySurvey_Config.get_LICENSEAGREEMENT();
				Date dateOfLastLicAgreement = null;
				if (!RvUtil.isNullOrEmpty(dateOfLastLicAgreementStr))
					dateOfLastLicAgreement = RvConfiguration.getLicenseDateFormat()
							.parse(dateOfLastLicAgreementStr);
				Path pathToLicAgreementFile = Dialog_UsageAgreement.getAppropriateLicLanguage(m_MySurvey_Config);
				Date licAgreementFileVersionDate = RvConfiguration.parseLicAgreementDate(pathToLicAgreementFile);
				boolean hasNeverBeenAccepted = (dateOfLastLicAgreement == null)
						|| RvUtil.isNullOrEmpty(dateOfLastLicAgreementStr);

				if (hasNeverBeenAccepted || dateOfLastLicAgreement.before(licAgreementFileVersionDate))
				{
					MySurveyAppState appState = MySurveyAppState.getCurrent();
					// A state that allows no window asks on its console; a refusal ends the start
					// as a confirmed cancel of the dialog does.
					if (appState.allowsGUI())
						Dialog_UsageAgreement.createAndShow(pathToLicAgreementFile, m_MySurvey_Config);
					else if (appState.askForConfirm(new RvNonTranslation(Files.readString(pathToLicAgreementFile)),
							new RvTranslation("Dialog_UsageAgreement.ttc.CancelDialogTitle"), RvAppState.MessageTypes.QUESTION))
						m_MySurvey_Config.set_LICENSEAGREEMENT(RvConfiguration.getLicenseDateFormat().format(licAgreementFileVersionDate));
					else
						System.exit(-2);
				}
			}
		} catch (ParseException e)
		{
			Rvlog.logger.error("Last date of license acceptance is corrupted");
			Rvlog.logger.error(Rvlog.toString(e));
			System.exit(1);
		} catch (IOException e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			System.exit(1);
		}
	}

	@Override
	public boolean setPercent(@Nullable Float fPercent)
	{
		// The task bar is updated only when the base task accepted the value.
		if (!super.setPercent(fPercent))
			return false;
		RvUtilComponent.setProgressTaskBar(m_frame, fPercent);
		return true;
	}
}
