package main;

import app.ProgressRange;
import app.RvApplication;
import app.appstate.RvSelectionManager;
import app.project.MySurveyProject;
import app.project.RvProjectManager;
import app.site.RvProgressMulti;

import beltatra.ContextualMenuManager;

import deviation.RvDeviationAnalysisConfig;

import inout.AccessLog;
import io.project.IRvProject;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import license.LicensingDialog;
import license.MySurvey_versionInfo;

import org.apache.commons.io.FileUtils;

import orys.orga.RvDUS;

import planning.RvMy4D;
import preferences.Translation;

import gallerix.epr2.FerraillageConfig;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import tag.orga.RvTag;

import tasks.RvTask;
import util.RvDebug;
import util.RvTranslation;
import util.config.ConeTemplatesConfig;
import util.geom.IRvCoordinateSystem;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;
import util.orga.RvMethodHandler;
import util.resource.Rv_Resourceloader;

public class MySurvey_Core {

    @Deprecated
    @NotNull
    private MySurveyConfiguration mySurvey_Config;

    private RvConfigurationManager m_filenameManager = new RvConfigurationManager();

    @NotNull
    private MySurveyAppState m_appState; // !!! singleton
    public LicensingDialog m_licenseDialog;

    private RvConfigurationManager m_paramManager_DAC = null;
    private RvConfigurationManager m_paramManager_Deviation = null;
    private RvConfigurationManager m_paramManager_Ferraillage = null;
    private RvConfigurationManager m_paramManager_RF = null;
    private RvConfigurationManager m_paramManager_LORRANIX = null;
    private RvConfigurationManager m_paramManager_Clash = null;
    private RvConfigurationManager m_paramManager_PLANNING = null;
    private ConeTemplatesConfig m_coneTemplateConfig = null;

    
    /**
     * Startup sequence: it checks the launch, config and filter files, sets up the database name
     * and any migration, and builds the application state. It then initialises the projects and
     * loads each optional module configuration for the enabled features, then the site, 3D and
     * annotation structures. A missing launch, config or filter file shows a dialog and exits with
     * code 0.
     */
    public void loadSitePathAndInitAppState(MySurveyProject project, RvTask task)
            throws NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {

        Rvlog.doStamp("just in Core", Rvlog.s_timeAt_Applicationstart);

        AccessLog.writeStartStampFile(this.mySurvey_Config, project, null);

        long timeStart = task.getStopWatch().reset("start", 8000);

        // Heavyweight popups are used so that menus can draw above heavyweight components.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        RvProgressMulti progSS = new RvProgressMulti();
        RvProgressMulti progProjs = new RvProgressMulti();
        RvProgressMulti progReady = new RvProgressMulti();

        // Progress is split into 17 consecutive ranges that cover 0 to 100 percent, and each
        // progMain.step() moves on to the next range. For example, the fifth range (16 to 50) is
        // fed by progSS. Adding or removing a step() call shifts every later label onto the wrong
        // range.
        ProgressRange[] progPiecewise = {
                new ProgressRange(0f, 7f),
                new ProgressRange(7f, 8f),
                new ProgressRange(8f, 9f),
                new ProgressRange(9f, 16f),
                new ProgressRange(16f, 50f, progSS),
                new ProgressRange(50f, 65f),
                new ProgressRange(65f, 70f),
                new ProgressRange(70f, 72f),
                new ProgressRange(72f, 74f),
                new ProgressRange(74f, 76f),
                new ProgressRange(76f, 78f),
                new ProgressRange(78f, 80f),
                new ProgressRange(80f, 84f),
                new ProgressRange(84f, 85f),
                new ProgressRange(85f, 88f),
                new ProgressRange(88f, 96f, progProjs),
                new ProgressRange(96f, 100f, progReady)
        };

        // Either argument may be null, so a caller can update only the percentage or only the
        // label.
        BiConsumer<Float, RvTranslation> cb = (@Nullable Float fProg, @Nullable RvTranslation trDesc) -> {
            if (fProg != null)
                task.setPercent(fProg);
            if (trDesc != null)
                task.setLabelText(trDesc.toString());
        };
        RvProgressMulti progMain = new RvProgressMulti(progPiecewise, cb);
        task.setProg(progMain);

        if (RvDebug.isDevelopmentEnvironment()) {
            Rvlog.logger.info("Application is running within Eclipse");
        } else {
            Rvlog.logger.info("Application is running outside IDE");
        }

        timeStart = task.getStopWatch().reset("Launch file", 10);
        task.setLabelText(Translation.getString("MySurvey_Core.ttc.2"));
        Rvlog.logger.trace("--> Processing launch file");
        // Chargement fichier launch

        File mySurveylaunchFile = mySurvey_Config.get_APPLICATION_DATAPATH().resolve(MySurvey_versionInfo.FILE_LAUNCH)
                .toFile();
        if (!mySurveylaunchFile.exists()) {

            showErrorDialog(Translation.getString("System.Errors.filenotFound1") + mySurveylaunchFile.getAbsolutePath()
                    + Translation.getString("System.Errors.filenotFoundClose"));
            System.exit(0);
        }

        // The launch file is loaded before config.xml is located, and the later steps read their
        // file names through getFilenameManager().
        load_forClasspath(mySurveylaunchFile.getAbsolutePath());

        progMain.step(new RvTranslation("MySurvey_Core.ttc.4"));

        Rvlog.logger.trace("--> Initializing application state");
        timeStart = task.getStopWatch().reset("Config.xml", 10);
        // Generate application state
        String configFN = mySurvey_Config.get_APPLICATION_DATAPATH_STRING()
                + getFilenameManager().getConfigurationItem("CONFIGURATION_FILENAME");

        if (!fileExist(configFN)) {
            showErrorDialog(Translation.getString("System.Errors.filenotFound1") + configFN
                    + Translation.getString("System.Errors.filenotFoundClose"));

            System.exit(0);
        } else {
            Rvlog.logger.info("Default config.xml from Application path : " + configFN);
        }

        String configFilterFN = mySurvey_Config.get_APPLICATION_DATAPATH_STRING()
                + getFilenameManager().getConfigurationItem("CONFIGURATION_FILTER_FILENAME");

        if (!fileExist(configFilterFN)) {
            showErrorDialog(Translation.getString("System.Errors.filenotFound1") + configFilterFN
                    + Translation.getString("System.Errors.filenotFoundClose"));
            System.exit(0);
        } else {
            Rvlog.logger.info("Default configFilter.xml from Application path : " + configFilterFN);
        }

        progMain.step(new RvTranslation("MySurvey_Core.ttc.9"));

        String dbName = getFilenameManager().getString("DBNAME", "MSDB");
        
        Rvlog.doStamp("Application state will initialize", timeStart);
        String operationnalRootName = "SITE";

        RvProjectManager projectManager = RvProjectManager.getCurrent();

        projectManager.setGroupRootName(Translation.getString("MySurvey_Core.ttc.35"));

        task.setLabelText(Translation.getString("MySurvey_Core.ttc.10"));
        Rvlog.logger.info("--> Création de l'instance de l'application");
        timeStart = task.getStopWatch().reset("App instance", 10);

        // If either database feature is unavailable, each project's transient database folder is
        // deleted and the name is forced to "TRANSIENT". The configuration item is then rewritten
        // on every pass, and dbName stays "TRANSIENT" for the migration and initAllProjects steps
        // below.
        if (!Feature.SaveInDatabase.isAvailable() //
                || !Feature.ReadFromDatabase.isAvailable()) {

            List<IRvProject> projects = RvProjectManager.getCurrent().getProjects();
            for (IRvProject p : projects) {
            	Path pathName = mySurvey_Config.get_COMPUTED_USER_PATH(p, false);
                deleteTransientDatabase(pathName);
                dbName = "TRANSIENT";
                m_filenameManager.setConfigurationItem("DBNAME", dbName);
            }

        }

        // Migration copies the old database folder into the current dbName folder only when the
        // source exists and the target does not, so an existing target is never overwritten. A
        // failed copy is logged at debug level and startup goes on.
        String migration = getFilenameManager().getString("DB-MIGRATE-FROM", "");
        if (!migration.equals("")) {

            List<IRvProject> projects = RvProjectManager.getCurrent().getProjects();
            for (IRvProject p : projects) {

                String folderName = getFilenameManager().getString("DB_DIRECTORY", "DATABASES");

                Path parent = mySurvey_Config.get_COMPUTED_USER_PATH(p, false).resolve(folderName);
                File from = parent.resolve(migration).toFile();

                File to = parent.resolve(dbName).toFile();
                if (from.exists() && !to.exists()) {

                    try {
                        Rvlog.logger.info("migrating databases !!"
                                + " (check your config or contact Acme Survey Support)");

                        FileUtils.copyDirectory(from, to);
                    } catch (IOException e) {
                        Rvlog.logger.debug(Rvlog.toString(e));
                    }

                }
            }
        }

        try {
            // Cleared first so that a failed init, or an exception thrown by it, leaves m_appState
            // null, and the check after this block ends the application.
            m_appState = null;

            MySurveyAppState appState = MySurveyAppState.getCurrent();
            if (appState.init(this, configFN, Rv_Resourceloader.getPathResDir(), task)) {
                m_appState = appState;

            } else {
                Rvlog.logger.error("Error during appState initialization. Cannot continue start application");
            }

        } catch (Exception e1) {

            Rvlog.logger.error("ERREUR à la création de l'appstate :");
            Rvlog.logger.error(Rvlog.toString(e1));

            // Both the "successes" and "misses" logs take their text from
            // RvMethodHandler.logMisses(), so the two lists written here come from the same call.
            String successes = RvMethodHandler.logMisses();
            Rvlog.logger.error("[REFLECTION] Liste des appels réussis :");
            Rvlog.logger.error(successes);
            String misses = RvMethodHandler.logMisses();
            Rvlog.logger.error("[REFLECTION] Liste des appels ratés:");
            Rvlog.logger.error(misses);
        }

        // Past this point every step dereferences m_appState, so startup stops with the
        // NO_APPSTATE exit code rather than going on without an application state.
        if (m_appState == null) {
            showErrorDialog(RvTranslation.getString("MySurvey_Application.ttc.initializationError"));
            System.exit(RvApplication.ExitCode.NO_APPSTATE.ordinal());
            return;
        }

        // Initialisation des projets avec les params de l'interface
        // code essentiel pour la construction des arborescences DE et DB
        String deDirectorySuffix = getFilenameManager().getString("DE_DIRECTORY", "DE");
        String dbDirectorySuffix = getFilenameManager().getString("DB_DIRECTORY", "DATABASES");
        // Graphical and algorithm settings are read before initAllProjects, which receives the
        // application state.
        m_appState.readAllGraphicalSettings();
        m_appState.readAllAlgoSettings();
        projectManager.initAllProjects(m_appState, deDirectorySuffix, dbDirectorySuffix, dbName, mySurvey_Config);

        // récupérer le CS 'COMMUN' qui est le CS du principal(si existant)
        IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
        // The main project's default coordinate system is preferred; when it has none, the
        // native-to-common system is used instead.
        IRvCoordinateSystem activeCs = mainProject.getDefaultCS();
        if (activeCs == null) {
            activeCs = mainProject.getNativeToCommonCS();
        }

        RvSelectionManager.getCurrent().setCurrentCoordinateSystem(activeCs);


        mySurvey_Config.loadAppdataConfig();
        mySurvey_Config.loadBindingFiles();

        if (Feature.PLATINE_DETECTION.isAvailable() //
                || Feature.DAC_VIEWER.isAvailable()) {
            boolean existConfigDACFile = false;
            // A file named "CONFIG ORYS.xml" marks the old configuration (isoldConfigOrysFile) and
            // also counts as present. Even so, the URL read below is always the one for
            // CONFIG_DAC.xml.
            Path configPathDAC = mySurvey_Config.get_APPLICATION_DATAPATH().resolve("CONFIG ORYS.xml");
            File configDACFile = configPathDAC.toFile();
            existConfigDACFile = configDACFile.exists();

            m_appState.isoldConfigOrysFile = existConfigDACFile;
            configPathDAC = mySurvey_Config.get_APPLICATION_DATAPATH().resolve("CONFIG_DAC.xml");
            configDACFile = configPathDAC.toFile();

            if (!existConfigDACFile) {
                existConfigDACFile = configDACFile.exists();
            }

            if (!existConfigDACFile) {
                Rvlog.logger.error("file 'CONFIG_DAC.xml' not found (" + configPathDAC.toString() + ")");

                String msg = String.format(Translation.getString("System.Errors.filenotFound3"),
                        configDACFile.getName());
                msg += "\n(" + configDACFile.getAbsolutePath() + ")";
                msg += "\n" + Translation.getString("System.Errors.moduleDACdisabled");
                // A missing DAC configuration turns the DAC mode off and both DAC features off for
                // this session, and startup goes on.
                RvFunctionManager.setDACMode(false);
                Feature.PLATINE_DETECTION.setAllowedExt(false);
                Feature.DAC_VIEWER.setAllowedExt(false);
                JOptionPane.showMessageDialog(getFrame(), msg, Translation.getString("System.Errors.moduleDACdisabled"),
                        JOptionPane.ERROR_MESSAGE);

            } else {
                URL url = null;
                try {
                    url = configDACFile.toURI().toURL();
                } catch (MalformedURLException e) {

                    Rvlog.logger.debug(Rvlog.toString(e));
                }
                if (url == null) {
                    Rvlog.logger
                            .error(Translation.getString("System.Errors.filenotFound1") + configPathDAC.toString()
                                    + Translation.getString("System.Errors.filenotFoundClose"));
                } else {
                    Rvlog.logger.info("DAC configuration from Application path : " + configPathDAC.toString());
                }

                // If the URL could not be built, the error is only logged and readXML still
                // receives null.
                m_paramManager_DAC = new RvConfigurationManager();
                m_paramManager_DAC.readXML(url);
                RvDUS.set(m_paramManager_DAC);
            }

        }

        if (Feature.RFTAG.isAvailable()) {

            boolean existConfigTagFile = false;
            Path configPathTag = mySurvey_Config.get_APPLICATION_DATAPATH().resolve("CONFIG_TAG.xml");
            File configTagFile = configPathTag.toFile();
            existConfigTagFile = configTagFile.exists();

            if (!existConfigTagFile) {
                Rvlog.logger.error("file 'CONFIG_TAG.xml' not found (" + configPathTag.toString() + ")");

                String msg = String.format(Translation.getString("System.Errors.filenotFound3"),
                        configTagFile.getName());
                msg += "\n(" + configTagFile.getAbsolutePath() + ")";
                msg += "\nModule TAG disabled";
                RvFunctionManager.setTagMode(false);
                Feature.RFTAG.setAllowedExt(false);
                JOptionPane.showMessageDialog(getFrame(), msg, "Module TAG disabled", JOptionPane.ERROR_MESSAGE);

            } else {
                URL url = null;
                try {
                    url = configTagFile.toURI().toURL();
                } catch (MalformedURLException e) {

                    Rvlog.logger.debug(Rvlog.toString(e));
                }
                if (url == null) {
                    Rvlog.logger
                            .error(Translation.getString("System.Errors.filenotFound1") + configPathTag.toString()
                                    + Translation.getString("System.Errors.filenotFoundClose"));
                } else {
                    Rvlog.logger.info("DAC configuration from Application path : " + configPathTag.toString());
                }

                m_paramManager_RF = new RvConfigurationManager();
                m_paramManager_RF.readXML(url);
                RvTag.set(m_paramManager_RF);

            }
        }

        if (Feature.DEMOL_EDIT.isAvailable()) {

            m_paramManager_LORRANIX = new RvConfigurationManager();

            // config.xml is read first and CONFIG_LORRANIX.xml second into the same manager, so the
            // module-specific file is loaded after the general one.
            loadParamXML("VOLUME MANAGER", "config.xml", m_paramManager_LORRANIX);
            loadParamXML("VOLUME MANAGER", "CONFIG_LORRANIX.xml", m_paramManager_LORRANIX);
        }

        if (Feature.COLLISION.isAvailable()) {

            m_paramManager_Clash = new RvConfigurationManager();

            // Same order here: the general config.xml first, then CONFIG_CLASH.xml.
            loadParamXML("CLASH MANAGER", "config.xml", m_paramManager_Clash);
            loadParamXML("CLASH MANAGER", "CONFIG_CLASH.xml", m_paramManager_Clash);
        }
          
        if (Feature.PLANNING.isAvailable()) {

            // This path comes from MySurveyConfiguration.getcurrent() and not from the
            // mySurvey_Config field used by the other modules.
            Path configPathPlanning = MySurveyConfiguration.getcurrent().get_APPLICATION_DATAPATH()
                    .resolve("config_planning.xml");
            File configPlanningFile = configPathPlanning.toFile();

            if (!configPlanningFile.exists()) {
                Rvlog.logger.error("file 'config_planning.xml' not found (" //
                        + configPathPlanning.toString() + ")");

                String msg = String.format(Translation.getString("System.Errors.filenotFound3"),
                        configPathPlanning.getFileName().toString());
                msg += "\n(" + configPathPlanning + ")";
                msg += "\n" + Translation.getString("System.Errors.moduleDACdisabled");
                RvFunctionManager.setPlanningMode(false);
                Feature.PLANNING.setAllowedExt(false);
                JOptionPane.showMessageDialog(
                        getFrame(), msg, Translation.getString("System.Errors.moduleDACdisabled"),
                        JOptionPane.ERROR_MESSAGE);

            } else {
                URL url = null;
                try {
                    url = configPlanningFile.toURI().toURL();
                } catch (MalformedURLException e) {

                    Rvlog.logger.debug(Rvlog.toString(e));
                }
                if (url == null) {
                    Rvlog.logger//
                            .error(Translation.getString("System.Errors.filenotFound1") //
                                    + configPathPlanning.toString() //
                                    + Translation.getString("System.Errors.filenotFoundClose"));
                } else {
                    Rvlog.logger.info("PLANNING module configuration from Application path : " //
                            + configPathPlanning.toString());
                }

                m_paramManager_PLANNING = new RvConfigurationManager();
                m_paramManager_PLANNING.readXML(url);
                RvMy4D.set(m_paramManager_PLANNING);
            }
        }
        
        if (Feature.CADDEVIATION.isAvailable()) {

            boolean existConfigDeviationFile = false;
            Path configPathDeviation = mySurvey_Config.get_APPLICATION_DATAPATH().resolve("CONFIG_DEVIATION.xml");
            File configDeviationFile = configPathDeviation.toFile();

            // The flag is always false at this point, so the check rests only on whether the file
            // exists.
            if (!existConfigDeviationFile) {
                existConfigDeviationFile = configDeviationFile.exists();
            }

            if (!existConfigDeviationFile) {
                Rvlog.logger.error("file 'CONFIG_DEVIATION.xml' not found (" + configPathDeviation.toString() + ")");

                String msg = String.format(Translation.getString("System.Errors.filenotFound3"),
                        configDeviationFile.getName());
                msg += "\n(" + configDeviationFile.getAbsolutePath() + ")";
                msg += "\n" + Translation.getString("Module DEVIATION desabled");
                RvFunctionManager.setDeviationMode(false);
                JOptionPane.showMessageDialog(getFrame(), msg,
                        Translation.getString("System.Errors.moduleDeviationDisabled"),
                        JOptionPane.ERROR_MESSAGE);
            } else {
                URL url = null;
                try {
                    url = configDeviationFile.toURI().toURL();
                } catch (MalformedURLException e) {

                    Rvlog.logger.debug(Rvlog.toString(e));
                }
                if (url == null) {
                    Rvlog.logger
                            .error(Translation.getString("System.Errors.filenotFound1") + configPathDeviation.toString()
                                    + Translation.getString("System.Errors.filenotFoundClose"));
                } else {
                    Rvlog.logger.info("Deviation configuration from Application path : "
                            + configPathDeviation.toString());
                }

                m_paramManager_Deviation = new RvConfigurationManager();
                m_paramManager_Deviation.readXML(url);
                RvDeviationAnalysisConfig.set(m_paramManager_Deviation);
            }
        }
                
        // The reinforcement configuration is guarded by the CADDEVIATION feature as well. When the
        // file is missing, only a dialog is shown; no mode or feature flag is changed.
        if (Feature.CADDEVIATION.isAvailable()) {

            boolean existConfigFerraillageFile = false;
            Path configPathFerraillage = mySurvey_Config.get_APPLICATION_DATAPATH().resolve("CONFIG_FERRAILLAGE.xml");
            File configFerraillageFile = configPathFerraillage.toFile();

            if (!existConfigFerraillageFile) {
                existConfigFerraillageFile = configFerraillageFile.exists();
            }

            if (!existConfigFerraillageFile) {
                Rvlog.logger.error("file 'CONFIG_FERRAILLAGE.xml' not found (" + configPathFerraillage.toString() + ")");

                String msg = String
                        .format(Translation.getString("System.Errors.filenotFound3"), configFerraillageFile.getName());
                msg += "\n(" + configFerraillageFile.getAbsolutePath() + ")";
                msg += "\n" + Translation.getString("Module FERRAILLAGE desabled");
                JOptionPane.showMessageDialog(getFrame(), msg,
                        Translation.getString("System.Errors.moduleFerraillageDisabled"),
                        JOptionPane.ERROR_MESSAGE);
            } else {
                URL url = null;
                try {
                    url = configFerraillageFile.toURI().toURL();
                } catch (MalformedURLException e) {
                    Rvlog.logger.debug(Rvlog.toString(e));
                }
                if (url == null) {
                    Rvlog.logger.error(Translation.getString("System.Errors.filenotFound1")
                            + configPathFerraillage.toString()
                            + Translation.getString("System.Errors.filenotFoundClose"));
                } else {
                    Rvlog.logger.info("Ferraillage configuration from Application path : "
                            + configPathFerraillage.toString());
                }

                m_paramManager_Ferraillage = new RvConfigurationManager();
                m_paramManager_Ferraillage.readXML(url);
                FerraillageConfig.set(m_paramManager_Ferraillage);
            }
        }

        // load config file for 3DObjectConstruction templates
        if (Feature.ObjectConstruction.isAvailable()) {
            Path configPathConeTemplate = mySurvey_Config.get_APPLICATION_DATAPATH()
                    .resolve("CONFIG_CONE_TEMPLATES.xml");
            File configConeTemplateFile = configPathConeTemplate.toFile();
            m_coneTemplateConfig = new ConeTemplatesConfig();

            try {
                // Any failure while reading the cone templates is logged and does not stop
                // startup. m_coneTemplateConfig stays the instance that was just created.
                m_coneTemplateConfig.readXML(configConeTemplateFile);
            } catch (Exception e) {
                Rvlog.logger.error("Exception while reading " + configConeTemplateFile.getName() + " : ");
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }

        // créer le managemanager des context menu
        ContextualMenuManager contextualMenuManager = new ContextualMenuManager(m_appState);
        m_appState.setContextualMenuManager(contextualMenuManager);

        m_licenseDialog = new LicensingDialog(getFrame(), mySurvey_Config);

        Rvlog.doStamp("Application state has been created.", timeStart);
        progMain.step(new RvTranslation("MySurvey_Core.ttc.11"));
        timeStart = task.getStopWatch().reset("loadAllProjectSiteStructures", 2000);

        // 1-Chargement des principales structures d'éléments
        projectManager.loadAllProjectSiteStructures(operationnalRootName, task);


        Rvlog.doStamp("Site Structure chargé", timeStart);

        task.getStopWatch().reset("loadModel3dStruct", 1000);
        // 2-Chargement structure 3D
        loadModel3dStruct(task);
        
        progMain.step(new RvTranslation("MySurvey_Core.ttc.13"));

        timeStart = task.getStopWatch().reset("loadAnnotationStructure", 1000);
        Path annotationPathInProject = mySurvey_Config.get_ANNOTATIONFOLDER_PATH(project);
        File rooElement = annotationPathInProject.toFile();
        // A missing annotation folder is only logged at info level, and loading still goes ahead
        // with that path.
        if (!rooElement.exists())
            Rvlog.logger.info( //
                    "MySurvey_Core::loadSitePathAndCreateAppState : " + annotationPathInProject.toString() //
                            + " does not exist!");
        
        m_appState.loadAnnotationStructure(annotationPathInProject);

        Rvlog.doStamp("Annotation Structure loaded", timeStart);
        progMain.step(new RvTranslation("MySurvey_Core.ttc.15"));

        timeStart = task.getStopWatch().reset("configureKeyEvents", 1000);
        
        m_appState.configureKeyEvents();

    }

}
