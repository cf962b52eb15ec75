package main;
import app.RvApplication;
import app.appstate.RvAppState;
import app.project.MySurveyNoProject;
import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;
import bibliothek.gui.DockFrontend;
import bibliothek.util.xml.XElement;

import clash.ClashDEElement;
import clash.RvClashManager;
import components.panelStatus.MainStatusPanel;
import components.panelStatus.PanelCoordinates;

import demolition.RvDemoManager;

import cysabex.DFClash;
import cysabex.DF_Clipping;
import cysabex.DF_Demolition;
import cysabex.DF_PovView;
import cysabex.DF_SiteLevelView;

import gpu.computing.RvGPUManager;

import inout.AccessLog;
import io.project.IRvProject;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import license.LicenseManager;

import main.launch.MySurvey_Application;
import main.launch.WarnDialog;
import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;
import subscriptions.SubscriptionObject;
import subscriptions.SubscriptionsManager;

import system.MySurveyConfiguration;

import tasks.RvTask;

import trajectories.SaveData;
import trajectories.TrajectoryBrowser;
import trajectories.TrajectoryData;
import util.RvNonTranslation;
import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvFunctionManager;

import view.gen.ManipulatorFirstPerson;
import view.gen.ManipulatorStatic;
import view.gen.RvPanel;
import view.keyplan.RvPanelKeyPlan;
import view.ortho.RvPanelOrtho;
import view.sitelevel.RvSiteNodeContainer;

/**
 * main MySurvey class. This is the key Application class of MySurvey.
 */
@SuppressWarnings("serial")
public class MySurvey_Core {
	// Starting variables


  /** the user based configuration */
  @NotNull
  @Deprecated
  private MySurveyConfiguration mySurvey_Config;

  /** the main application state. */
  @NotNull
  private MySurveyAppState m_appState;

  // Quick File access menu items
 
  private MainStatusPanel statusPanel;
  private JMenuItem menuFileItemImportListingDialog = null;
  private JMenuItem menuFileItemImportListingBox = null;
  private JMenuItem menuFileItemImportDialog = null;
  private JMenuItem menuFileItemImportPano = null;
  private JMenuItem menuFileItemModelDialog = null;
  @Nullable
  private JMenuItem menuFileExportDialog = null;
  private JMenuItem menuFileItemSubscriptionFolderDialog = null;
  
  // -----------------------------------------------------

  // -------------------View management--------------------
 
  @NotNull
  private DockFrontend mainfrontend;
  @Nullable
  private DF_PovView[] df_PovViews = null;

  @Nullable
  private DF_SiteLevelView m_dfSiteNode = null;
  @Nullable
  private DF_Demolition m_dfDemolition = null;
  @Nullable
  private DFClash m_dfClash = null;
  @Nullable
  private DF_Clipping m_dfClipping = null;

  /** flag indicating the application is forced to full screen */
  private boolean m_isFullScreenForced;

  // ==========================================================================
  // **************************************************************************

  private boolean adjustGUItoCurrentUserContext(@NotNull RvTask task, int dedicatedTaskProgression, IRvProject project) {
    // The three slots add up to 1.0 of dedicatedTaskProgression; with 100, the frontend gets 35
    // and the projects get 60. The 0.05 for reading XML is not passed to any step here.
    final float progressSlotDedicatedToLoadFrontEnd = 0.35f;// 0,35;
    final float progressSlotDedicatedToLoadProjects = 0.60f;// 0,60
    final float progressSlotDedicatedToReadXML = 0.05f;// 0,05;
    task.setLabelText(Translation.getString("MySurvey_Core.ttc.37"));

    long timeStart = Rvlog.setStartTimeStamp();
    Path rootDir = mySurvey_Config.get_COMPUTED_USER_PATH(project, false);
    Rvlog.logger.info("root dir (User path) = " + rootDir);
    // Any locator still open on a point-of-view dock is closed before the frontend layout is
    // reloaded. Null array entries are skipped.
    if (df_PovViews != null) {
      for (DF_PovView df_PovView : df_PovViews) {
        if (df_PovView != null)
          df_PovView.closeLocator();
      }
    }
    // The frontend is loaded before the DE folder check, so the layout is applied even when this
    // method later returns false.
    loadFrontend(rootDir, task, (int) (progressSlotDedicatedToLoadFrontEnd * dedicatedTaskProgression), timeStart);

    String deDirectorySuffix = getFilenameManager()
        .getString("DE_DIRECTORY", "DE");
    Path deFolder = rootDir.resolve(deDirectorySuffix);
    // A DE folder that cannot be created is the only failure this method reports. The caller gets
    // false and no project is loaded.
    if (!RvUtilFile.ensureFolderExists(deFolder)) {
      Rvlog.logger.error(
          MessageFormat.format("[FATAL] le dossier de DE à {0} n'a pas pu être créé", deFolder.toString()));
      return false;
    }
    task.setLabelText(Translation.getString("MySurvey_Core.ttc.40"));
    {
      // Any Throwable from reading the configuration (for example a missing item or a value that
      // is not a Double in the cast) is only logged. The later settings in this block are then
      // skipped, but loading goes on.
      try {
        double stationDisplayDistanceThreshold_custom = (double) m_appState.configurationManager()
            .getConfigurationItem("STATION DISPLAY DISTANCE THRESHOLD");
        m_appState.setStationDisplayDistanceThreshold(stationDisplayDistanceThreshold_custom, false);
        m_appState.setMouseZoomDirectionSpeedInPanel(ManipulatorStatic.getZoomSpeed());
        m_appState.setMouseZoomIsInvertInPanel(ManipulatorStatic.getMouseZoomControlInvert());
        m_appState.setMouseZoomDirectionSpeedInPanel3D(ManipulatorFirstPerson.getZoomSpeed3D());
        m_appState.setMouseZoomIsInvertInPanel3D(ManipulatorFirstPerson.isZoomControlInvert());
        m_appState.setSiteNodeDisplayType("DISPLAY_ALL");
      }catch (Throwable t) {
        Rvlog.logger.error(Rvlog.toString(t));
      }
    }
    task.step(new RvTranslation("MySurvey_Core.ttc.38"));
    Rvlog.logger.info("Reading {}", "app.xml");
    timeStart = Rvlog.setStartTimeStamp();
    Path appXmlFullPath = rootDir.resolve("app.xml");
    File appFile = appXmlFullPath.toFile();
    // On a first run without app.xml, the Site dock is shown so the user has one visible view. The
    // file is created only when saving to the database is allowed.
    if ((appFile == null) || (!appFile.exists())) {
      // app.xml file never loaded
      // make sure Site dock appears
      if (m_dfSiteNode != null) {
        m_dfSiteNode.doShow();
        m_dfSiteNode.getSiteNodeContainer().setShown(true);
      }
      // create app.xml on the fly if user allows to record user-borrowed
      // data
      if (Feature.SaveInDatabase.isAvailable()) {
			writeXML_APP(appXmlFullPath);
      }
    }
    // read conf folder
    File sharesFileName = mySurvey_Config.get_COMPUTED_USER_PATH(project, false).resolve("Subscriptions.conf")
        .toFile();
    List<SubscriptionObject> subsFromConf = SubscriptionsManager.loadSubscriptionConfList(sharesFileName, project);
    task.setLabelText(Translation.getString("MySurvey_Core.ttc.39"));

    this.startWatchingShareFolder();
    // Modal dialog box creation
    Rvlog.logger.info("--> create dialogs <--");
    createDialogs();

    // This check is made again because writeXML_APP above may just have created the file. The read
    // is only scheduled, not done here.
    if (RvUtilFile.isExistingFile(appXmlFullPath)) {
      scheduleReadXML(appXmlFullPath);
    }
    // ---------- projects -----------
    SubscriptionsManager subManager = RvAppState.getCurrent().getSubscriptionMan();
    // The subscription manager gets the list from Subscriptions.conf before projects load and is
    // told again afterwards. Both calls must bracket loadProjectsAccordingToInitialStates.
    subManager.beforeLoadingProjects(subsFromConf);

    RvProjectManager projectManager = RvProjectManager.getCurrent();
    projectManager.setUserName(mySurvey_Config.get_USER_NAME());

    projectManager.loadProjectsAccordingToInitialStates(task,
        (int) (progressSlotDedicatedToLoadProjects * dedicatedTaskProgression), true);
    subManager.whenProjectsLoaded();
    Rvlog.doStamp("app.xml" + " loaded", timeStart);
    
    task.setLabelText(Translation.getString("MySurvey_Core.ttc.loadingattachedFiles"));
    // Clash and trajectory files are read from the project's DE directory after all projects are
    // loaded.
    loadClashableObjects(project);
    loadTrajectoryObjects(project);
    
    return true;
  }

  /**
   * loads the user frontend from the given folder if available, otherwise
   * resets the windows layout to the default one.
   * 
   * @param deDirPath
   * @param task
   * @param taskProgression
   * @param timeStart
   */
  private void loadFrontend(Path deDirPath, RvTask task, int taskProgression, long timeStart) {
    // frontend
    if (Feature.ReadUserFrontend.isAvailable() && deDirPath != null) {
      // A saved user layout is used only when the ReadUserFrontend feature is on and the file
      // exists. Otherwise the default layout is applied, and the same progress share is used
      // either way.
      Path pathToFrontend = deDirPath.resolve("frontend.xml");
      if (RvUtilFile.isExistingFile(pathToFrontend)) {
        loadFrontEnd(pathToFrontend, task, taskProgression);
        Rvlog.doStamp("Frontend loaded", timeStart);
        return;
      }
    }
    resetWindowsLayout(task, taskProgression);
    Rvlog.doStamp("Default Frontend loaded", timeStart);
  }

	private static void loadClashableObjects(@NotNull IRvProject project) {
		StringBuilder userDEFolder = new StringBuilder(project.getDE().DEDirectory());
		// The path is joined with a backslash, so it assumes Windows path syntax, unlike the
		// Path.resolve used elsewhere.
		String fileName = userDEFolder.append("\\").append("ClashableElements.json").toString();

		if (!RvUtilFile.isExistingFile(Path.of(fileName))) {
			Rvlog.logger.info("[LOAD CLASHABLE OBJECTS] There is no ClashableElements.json yet at {}", userDEFolder);
			return;
		}

		Object data = null;
		try {
			data = RvUtilParsing.readJsonFromFile(fileName);
		} catch (IOException e) {
			Rvlog.logger.error("[LOAD CLASHABLE OBJECTS] Error while reading : {}", e.getMessage());
		}
		// Data is null both when the read threw and when the file held nothing, so one return
		// covers both cases.
		if (data == null) {
			Rvlog.logger.error("[LOAD CLASHABLE OBJECTS] File {} is empty!", fileName);
			return;
		}

		// The JSON root must be an array of objects; any other shape fails with a
		// ClassCastException that is not caught here.
		@SuppressWarnings("unchecked") List<Map<String, Object>> listOfMaps = (List<Map<String, Object>>) data;
		List<ClashDEElement> clashElements = new ArrayList<>();
		for (Map<String, Object> map : listOfMaps) {
			clashElements.add(new ClashDEElement(map, project));
		}
		// Elements are built before any is added, so a bad entry stops the loop before the clash
		// manager receives part of the file.
		clashElements.forEach(clashElem -> RvClashManager.getInstance().addClashElement(clashElem, false));
	}

	private static void loadTrajectoryObjects(@NotNull IRvProject project) {
		StringBuilder userDEFolder = new StringBuilder(project.getDE().DEDirectory());
		String fileName = userDEFolder.append("\\").append("TrajectoryObjects.json").toString();

		if (!RvUtilFile.isExistingFile(Path.of(fileName))) {
			Rvlog.logger.info("[LOAD TRAJECTORY OBJECTS] There is no TrajectoryObjects.json yet at {}", userDEFolder);
			return;
		}
		try {
			// Any parse failure, or a null result, is only logged, and the trajectory browser
			// keeps its previous list.
			SaveData saveData = RvUtilParsing.readJson(Path.of(fileName), SaveData.class);
			List<TrajectoryData> trajectoryList = saveData.getTrajList();
			TrajectoryBrowser browser = TrajectoryBrowser.getCurrent();
			browser.setTrajectoryDataList(trajectoryList);
		} catch (Exception e) {
			Rvlog.logger.error(e.getMessage());
		}
	}

	private void initDemolitionMan() {
        // The call is made only for the side effect of creating the singleton.
        RvDemoManager.getInstance(); // force load
	}

  /**
   * find front end according to user category. TOUCHSCREEN and desktop would
   * have distinct layouts
   * 
   * @return the path of the default frontend file
   */
	private Path getDefaultFrontPath() {
		if (Feature.TOUCH_SCREEN.isAvailable()) {
			return mySurvey_Config.get_APPLICATION_DATAPATH().resolve("pupitre_frontend.xml");
		}
		return mySurvey_Config.get_APPLICATION_DATAPATH().resolve("default_frontend.xml");
	}

 

	private void launchGUI(IRvProject mainProject) {
        // In a mode without a GUI, neither the GUI finalization nor the post-launch step is
        // queued.
        if (!appState().allowsGUI()) {
            return;
        }
        // Both steps wait until the app state is ready. finalizeGUI is registered first, and the
        // frame is only made visible in the second step.
        RvAppState.whenReady(as -> finalizeGUI(mainProject), new RvNonTranslation("Launch GUI"));
        RvAppState.whenReady(as -> postLaunchLater(), new RvNonTranslation("Post Launch"));
    }

    private void finalizeGUI(IRvProject mainProject) {
        // -------- MAIN MENU -------------//
        try {

            // The menu bar is built on the event dispatch thread, and this call blocks until it is
            // set. Because it uses invokeAndWait, finalizeGUI must not itself run on that thread.
            SwingUtilities.invokeAndWait(() -> createAndSetMenuBar());
        } catch (InvocationTargetException | InterruptedException e) {
            Rvlog.logger.warn(Rvlog.toString(e));
        }

        Rvlog.logger.info("--> apply features <--");
        applyLicenseFeatures();
        Rvlog.logger.info("--> update toolbar <--");
        updateButtons(null);

        // force a refresh in the Demolition tab docking frame.
        if (m_dfDemolition != null) {
            m_dfDemolition.updateStructures();
        }

        if (m_dfClipping != null) {
            m_dfClipping.updateStructures();
        }

        if (m_dfClash != null) {
            m_dfClash.updateStructures();
        }

        initDemolitionMan();

        // --- Component settings ----
        // --- full screen

        boolean isTouchScreen = Feature.TOUCH_SCREEN.isAvailable();
        // A touch screen always runs full screen without a menu bar. On a desktop, full screen
        // follows the forced flag.
        setFullScreen(isTouchScreen || isFullScreenForced());

        setMenubarVisible(!isTouchScreen);

        Rvlog.logger.info("--------------------------------------------------");
        Rvlog.logger.info("** Mysurvey ready **");
        Rvlog.doStamp("** Complete loading time", Rvlog.s_timeAt_Applicationstart);
        Rvlog.logger.info("--------------------------------------------------");
    }

  /**
   * @return <code>true</code> if the application is forced to full screen,
   *         <code>false</code> otherwise
   */
  public boolean isFullScreenForced() {
    return m_isFullScreenForced;
  }

  /**
   * sets whether the application is forced to full screen
   * 
   * @param b
   */
  public void setForcedFullScreen(boolean b) {
    m_isFullScreenForced = b;
  }

  /**
   * create and set the menu bar on the application's main frame
   */
  protected void createAndSetMenuBar() {
    Rvlog.logger.info("--> menu bar <--");
    try {
      JMenuBar menuBar = createMenuBar();
      getFrame().setJMenuBar(menuBar);
    } catch (Exception e) {
      Rvlog.logger.error(Rvlog.toString(e));
    }
  }

  /**
   * displays the main frame later on the event dispatch thread, then runs the
   * post launch steps
   */
  private void postLaunchLater() {
    // Showing the frame and the later wiring of Swing components happen on the event dispatch
    // thread.
    SwingUtilities.invokeLater(() -> {
      // display app
      getFrame().setVisible(true);
      getFrame().toFront();
      Rvlog.doStamp("postLaunch ", Rvlog.s_timeAt_Applicationstart);
      postLaunch();
    });
  }

  private void postLaunch() {
    if (m_appState.siteBrowser() != null) {
      m_appState.siteBrowser().synchronizeHard();
    }
    if (m_appState.groupBrowser() != null) {
      m_appState.groupBrowser().synchronizeHard();
    }

		// The site node container is null when the Site dock does not exist.
		RvSiteNodeContainer siteNodeContainer = RvUtil.defaultIfNull(this.m_dfSiteNode, DF_SiteLevelView::getSiteNodeContainer, null);
    if (siteNodeContainer != null) {
      if (siteNodeContainer.isOrtho()) {
        siteNodeContainer.panelOrtho().acknowledgeDisplayParametersChanged();
      }
		}
    if (m_appState.panels() != null) {
      for (RvPanel panel : m_appState.panels()) {
        RvPanelKeyPlan keyplan = panel.keyplan();
        RvPanelOrtho slpanel = RvUtil.defaultIfNull(keyplan, RvPanelKeyPlan::siteLevelPanel, null);
        if (slpanel != null) {
          keyplan.siteLevelPanel().acknowledgeDisplayParametersChanged();
        }
      }
    }
    //statuspanel link to application
    m_appState.setInformationStateLabel(statusPanel.get_InformationPanel().getLabel());
    PanelCoordinates panelCoord = statusPanel.get_CoordinatePanel();
      if (panelCoord != null) {
		m_appState.setMouseCoordinateTextFields(panelCoord.getTextFieldX(), panelCoord.getTextFieldY(),
				panelCoord.getTextFieldZ(), panelCoord.getTextFieldPointInfo());
      m_appState.setCoordinateConstraintButtons(panelCoord.getButtonX(),
            panelCoord.getButtonY(), panelCoord.getButtonZ());
      }
    
    m_appState.setMainProgressBar(statusPanel.get_TasksPanel().getprogressBar());

    MainStatusPanel mainStatusPanel = get_statusPanel();
    PanelCoordinates coordPanel = mainStatusPanel.get_CoordinatePanel();
    if (getDockSiteNode() != null) {
      getDockSiteNode().panel().centerZoomASAP();
    }
    // Plugging the coordinate panel is deferred until the app state is ready. coordPanel can be
    // null here, since only panelCoord was checked above.
    RvAppState.whenReady(coordPanel::plugToApplicationState,  new RvNonTranslation("Plug App State"));

    // This cast requires getProjects to return an ArrayList instance, not just any List.
    ArrayList<RvProject> projects = (ArrayList<RvProject>) RvProjectManager.getCurrent().getProjects(RvProject.class);
    WarnDialog.initializeIfNeeded(getFrame(), projects);
    
    // Files are offered for import only in no-project mode and only when that mode holds a
    // non-empty path list.
    if(m_appState.isNoProject() && !RvUtil.isNullOrEmpty(MySurveyNoProject.getPathList())) {
    	List<File> files = RvUtilFile.getFiles(MySurveyNoProject.getPathList());
    	m_appState.askToImport(files);
    }

  }

  /**
   * bLicenseOK and bHardwareOK symetrical in computation but not in result. if
   * any is false, no matter the other
   * 
   * @param c
   * @param bLicenseOK
   * @param bHardwareOK
   */
  private void applyFeatureOnComponent(JComponent c, boolean bLicenseOK, boolean bHardwareOK) {
    if (c == null) {
      return;
    }
    // A component is enabled only when both the license and the hardware allow it. Otherwise it
    // stays visible with an explanatory tooltip, unless the license is missing and disabled
    // features are set to be hidden.
    boolean bEnabled = (bLicenseOK && bHardwareOK);

    c.setVisible(true);
    c.setEnabled(bEnabled);
    
    if (bEnabled) {
      return;
    }
    // When both are false, the license message takes priority over the hardware message.
    if (!bLicenseOK) {
		if (!RvFunctionManager.isHideDisabledFeatures()) {
			c.setToolTipText(RvTranslation.getString("System.Errors.FeatureNoLicense", mySurvey_Config.getLicenseManager().getLicenseVersion().getName()));
		} else {
			c.setVisible(false);
		}
    } else// no HW
    {
      c.setToolTipText(RvTranslation.getString("System.Errors.FeatureNoHardware"));
    }

  }

  /**
   * applies the license features to the toolbars and to the file menu items,
   * then updates the frame title
   */
  public void applyLicenseFeatures() {
    if (getToolBarsPanel() == null) {
      Rvlog.logger.error("Cannot apply license features to missing toolbar!");
    } else {
      getToolBarsPanel().applyLicenseFeatures();
    }
    // File menu
    applyFeatureOnComponent(menuFileItemModelDialog, false, true);
    applyFeatureOnComponent(menuFileItemModelDialog, Feature.Import.isAvailable(), true);
    applyFeatureOnComponent(menuFileItemImportDialog, Feature.Import.isAvailable(), true);
    applyFeatureOnComponent(menuFileItemImportListingDialog, Feature.ImportPointList.isAvailable(), true); // point
                                                                                                            // list
    applyFeatureOnComponent(menuFileItemImportListingBox, Feature.ImportBoxList.isAvailable(), true); // box
                                                                                                      // list
    applyFeatureOnComponent(menuFileExportDialog, Feature.Export.isAvailable(), true); // Export model
    applyFeatureOnComponent(menuFileItemSubscriptionFolderDialog, Feature.Sharing.isAvailable()
        || Feature.Subscription.isAvailable(), true);
    applyFeatureOnComponent(menuFileItemImportPano, Feature.ImportPanoramicImages.isAvailable(), true); // Pano

    // title modification
    getFrame().setTitle(mySurvey_Config.get_ApplicationTitle(true));
  }

  // ==========================================================================
  // **************************************************************************

  /**
   * shuts the application down
   */
  public void relaunch() {
    // Relaunch does only a full shutdown; shutdown ends in System.exit, so nothing placed after
    // this call would run.
    shutdown();
  }

  /**
   * perform the necessary tasks for shutting down the application, then exits
   * the JVM
   */
  public void shutdown() {
    try {
      // Properly shutdown application.
      MySurvey_Application.disconnect();
      MySurvey_Application.deleteLockFile();

      // Preferences are saved after the lock file is removed. The frontend and app.xml are written
      // after the UI stops but before the database shuts down and projects are unloaded.
      MySurveyAppState.getCurrent().getSubscriptionMan().savePreferences();

      m_appState.stopUI();

      MySurveyProject mainProject = RvProjectManager.getCurrent().getMainProject(MySurveyProject.class);

      // The layout and app.xml are saved only when a main project exists, because the user path is
      // computed from it.
      if (Feature.ReadUserFrontend.isAvailable() && mainProject != null) {
        // write frontend part
        Path rootDir = mySurvey_Config.get_COMPUTED_USER_PATH(mainProject, false);
        writeXML_Frontend(rootDir);
        writeXML_APP(rootDir.resolve("app.xml"));
      }
      mySurvey_Config.setFULLSCREENMODESTATE(getFrame().getExtendedState());
      // save user config
      mySurvey_Config.writeUserConfig();

      // unload remaining projects
      RvProjectManager manager = RvProjectManager.getCurrent();

      m_appState.shutdownDataBase();

      manager.unloadAllProjects(RvTask.NULL());
      // close app
      if (m_appState.killApplicationSoftly()) {
        getFrame().dispose();
      }
      long[] diff = RvUtilDate.getTimeElapsed(Rvlog.s_timeAt_Applicationstart);
      AccessLog.writeStartStampFile(mySurvey_Config, mainProject, diff);
      String timeSpanstr = "Uptime: " + RvUtilDate.getTimeElapsedString(diff);
      Rvlog.logger.info("-----------------------------------------------------");
      Rvlog.logger.info("** MySurvey closing **");
      Rvlog.logger.info("Duration : {}", timeSpanstr);
      RvGPUManager.getInstance().release();

      if (m_appState.killApplicationSoftly()) {
        this.mainfrontend.getController().kill();
      }
    } finally {
      // end connections in case they remained opened
			LicenseManager licManager = mySurvey_Config.getLicenseManager();
      if (licManager != null) {
        if (licManager.isFloatLicense()) {
					licManager.releaseToken(false);
        }
      }

      MySurveyAppState.exitJavaFX();

      shutdownLogs();
      // Exit status is the ordinal of SUCCESS, so reordering the ExitCode constants changes the
      // code reported to the launching process.
      System.exit(RvApplication.ExitCode.SUCCESS.ordinal());
    }
	}

	private void writeXML_Frontend(Path rootDir) {
		XElement xroot = FrontendXElement();
		// The file is overwritten. An I/O failure is logged and shutdown continues. The
		// PrintWriter is not closed itself; it writes through outFile, which try-with-resources
		// closes.
		try (FileWriter outFile = new FileWriter(rootDir.resolve("frontend.xml").toFile())) {
			PrintWriter out = new PrintWriter(outFile);
			out.println(xroot.toString());
		} catch (IOException e) {
			Rvlog.logger.error("Error while writing frontend before shutdown.");
			Rvlog.logger.error(Rvlog.toString(e));
			Rvlog.logger.error("proceeding...");
		}
	}

	public void writeXML_Frontend(OutputStream outputStream) {
		XElement xroot = FrontendXElement();
		try {
			// The layout is written as UTF-8. The stream is left open for the caller to close.
			outputStream.write(xroot.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Rvlog.logger.error("Error while writing frontend before : " + Rvlog.toString(e));
		}
	}

	private XElement FrontendXElement() {
		XElement xroot = new XElement("layout");
		mainfrontend.writeXML(xroot);
		return xroot;
	}

}
