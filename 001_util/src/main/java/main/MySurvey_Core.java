/*
 * Drives the main window from startup to exit. It reads the launch file and the per-module XML
 * configuration, creates the shared application state, and loads the project, model and annotation
 * structures. It then builds the docking layout, toolbar, status bar and menus, and at shutdown
 * writes layout and view state back to the user folder. loadSitePathAndInitAppState must run first
 * because createDefaultApplicationGUI reads m_appState. setUserContextAndLaunch comes after both,
 * because it loads layouts into mainfrontend and reads app.xml into the docks created earlier.
 * Dock fields such as df_PovViews, df_3DViews, m_dfSiteNode and the tool docks stay null or empty
 * when a feature, setting or project mode keeps them from being built, so later methods test them
 * before use; several steps, including the search dock, app.xml reading, menu creation and frame
 * display, are deferred through RvAppState.whenReady.
 */
package main;

import app.de.RvDEBase;
import bibliothek.gui.DockFrontend;
import bibliothek.gui.dock.SplitDockStation;
import components.FloatingCoordinateSpinner;
import components.panelStatus.MainStatusPanel;
import components.toolbars.MainToolbarPanel;
import deviation.RvElementDeviationFrame;
import dockingframes.DFClash;
import dockingframes.DF_3DView;
import dockingframes.DF_Clipping;
import dockingframes.DF_Demolition;
import dockingframes.DF_PovView;
import dockingframes.DF_PropertyView;
import dockingframes.DF_Search;
import dockingframes.DF_SiteLevelView;
import dockingframes.DF_TreeGroupView;
import dockingframes.DF_TreeSiteView;
import inout.ImportImagePano;
import io.project.IRvProject;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import license.LicensingDialog;
import orys.view.platines.RvElementGCFrame;
import planning.RvMy4DModule;
import preferences.Configuration_Dialog;
import preferences.Dialog_DisplayParameters;
import preferences.Translation;
import gallerix.epr2.FerraillageModule;
import properties.IRvPropertyProvider;
import rv3D.NotNull;
import rv3D.Nullable;
import system.MySurveyConfiguration;
import tags.RFFrame;
import util.config.ConeTemplatesConfig;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.resource.Rv_Resourceloader;
import view.threed.RvPanel3D;
import app.ProgressRange;
import app.RvApplication;
import app.appstate.RvSelectionManager;
import app.project.MySurveyProject;
import app.project.RvProjectManager;
import app.site.RvProgressMulti;
import beltatra.ContextualMenuManager;
import deviation.RvDeviationAnalysisConfig;
import inout.AccessLog;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import javax.swing.JPopupMenu;
import license.MySurvey_versionInfo;
import org.apache.commons.io.FileUtils;
import orys.orga.RvDUS;
import planning.RvMy4D;
import gallerix.epr2.FerraillageConfig;
import tag.orga.RvTag;
import tasks.RvTask;
import util.RvDebug;
import util.RvTranslation;
import util.geom.IRvCoordinateSystem;
import util.orga.Feature;
import util.orga.RvFunctionManager;
import util.orga.RvMethodHandler;
import app.appstate.RvAppState;
import app.project.RvProject;
import app.site.RvSiteStructure;
import bibliothek.extension.gui.dock.theme.FlatTheme;
import bibliothek.gui.DockController;
import bibliothek.gui.Dockable;
import bibliothek.gui.dock.ScreenDockStation;
import bibliothek.gui.dock.control.relocator.DockRelocatorEvent;
import bibliothek.gui.dock.control.relocator.VetoableDockRelocatorListener;
import bibliothek.gui.dock.station.split.SplitDockGrid;
import bibliothek.gui.dock.station.support.PlaceholderStrategy;
import bibliothek.gui.dock.title.DockTitleManager;
import bibliothek.gui.dock.title.DockTitleVersion;
import bibliothek.gui.dock.util.IconManager;
import bibliothek.gui.dock.util.Priority;
import bibliothek.gui.dock.util.PropertyKey;
import bibliothek.gui.dock.util.TextManager;
import dockingframes.DF_Background;
import dockingframes.DF_CloseAction;
import dockingframes.DockingFrames_PlaceholderStrategy;
import dockingframes.titles.DockableTitleFactory;
import io.gen.ZipUtils;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import javax.swing.Box;
import javax.swing.JFrame;
import object.misc.RvPovItem;
import preferences.ModelManagerDialog;
import settings.RvGraphicalSettings;
import subscriptions.SubscriptionsManager;
import util.components.RvIconHelper;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteNodeContainer;
import bibliothek.util.xml.XElement;
import bibliothek.util.xml.XIO;
import java.awt.Color;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Set;
import javax.swing.SwingUtilities;
import object.misc.RvPovItemHelper;
import org.xml.sax.InputSource;
import util.RvNonTranslation;
import util.components.RvProgressBar;
import util.config.RvConfiguration;
import app.project.MySurveyNoProject;
import clash.ClashDEElement;
import clash.RvClashManager;
import components.panelStatus.PanelCoordinates;
import demolition.RvDemoManager;
import gpu.computing.RvGPUManager;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import license.LicenseManager;
import main.launch.MySurvey_Application;
import main.launch.WarnDialog;
import subscriptions.SubscriptionObject;
import trajectories.SaveData;
import trajectories.TrajectoryBrowser;
import trajectories.TrajectoryData;
import util.RvUtilFile;
import util.gen.RvUtilDate;
import util.gen.RvUtilParsing;
import view.gen.ManipulatorFirstPerson;
import view.gen.ManipulatorStatic;
import view.gen.RvPanel;
import view.keyplan.RvPanelKeyPlan;
import view.ortho.RvPanelOrtho;
import io.xml.RvXmlHelper;
import java.io.DataOutputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import pov.RvLocator;
import pov.RvPov;
import app.RvInterface;
import app.annotation.RvAnnotationStructureNode;
import app.appstate.RvEditContextManager;
import app.de.RvDEElement;
import inout.ImportAnnotationsTablet;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Iterator;
import javax.swing.JMenu;
import javax.swing.JToggleButton;
import javax.swing.MenuSelectionManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import object.obj3d.points.RvAnnotation3DItem;
import preferences.AnnotationManagerDialog;
import preferences.UserSettingsExporterImporter;
import subscriptions.CollaborativeSystemManager;
import ui.edition.RvEditMode;
import app.project.AttributesImporterCSV;
import app.site.RvSiteStructureNode;
import inout.Dialog_Import;
import inout.ImportListingBox;
import inout.ImportListingPoint;
import io.LocSourceType;
import java.awt.event.ActionEvent;
import notifications.IRvNotifProgress;
import notifications.NotificationsUtil;
import pov.LocatorHelper;
import preferences.About_Dialog;
import properties.PM_RvDEItemGroup;
import subscriptions.SubscriptionDialog;
import util.BugReportBrowser;
import util.HyperPath;
import util.IFileChooser;
import util.browser.JFXFileChooser;
import util.components.listeners.RvActionListener;
import util.orga.LicenceVersion;
import util.orga.RvMessageManager;
import app.appstate.RvUtilApp;
import app.site.RvSiteStructurePov;
import components.notification.MySurveyNotificationsManager;
import java.awt.Point;
import java.util.Collection;
import util.cursor.RvCursor;

/**
 * the delegate object of a MySurvey application.
 * 
 *         <br> This class is in charge of the frame creation.
 * 
 *
 * main MySurvey class. This is the key Application class of MySurvey.
 *
 * Builds and drives the main menus (file imports and exports, views, help, modules). It also
 * answers which dock views are currently shown.
 */
@SuppressWarnings("serial")
public class MySurvey_Core
{   
    /**
     * Resource folder prefix for menu icons; the menu builders below pass the same "icons/menus/"
     * folder to RvIconHelper when loading each entry's icon.
     */
    public static final String ICONS_MENUS_PATH = "icons/menus/";

  private static final Font DEFAULT_MENU_FONT = new Font("sans-serif", Font.PLAIN, 14);	// Default font used in all menus.
    /**
     * Menu icon size in pixels; createMenuBar uses the same value 24 for every menu entry icon it
     * builds.
     */
    public static final int DEFAULT_MENU_SIZE = 24;

    public static final boolean SETTING_CONSERVE_PANELS = false;

    public static final String APP_XML_FILENAME = "app.xml";

    /**
     * Name of the per-user dock layout file: writeXML_Frontend writes a file of this name into the
     * user folder at shutdown, and loadFrontend looks for it there at the next launch.
     */
    public static final String FRONTEND_XML = "frontend.xml";
    /**
     * getDefaultFrontPath picks between this desktop layout and the touch screen layout below,
     * both read from the application data folder when no user layout is used or when the layout is
     * reset.
     */
    private static final String DEFAULT_FRONTEND_XML = "default_frontend.xml";
    private static final String TOUCHPAD_FRONTEND_XML = "pupitre_frontend.xml";

	// Starting variables


  /**
	 * Program Information
	 */
  /** the user based configuration */
  @NotNull
  @Deprecated
  private MySurveyConfiguration mySurvey_Config;

    public MySurveyConfiguration get_MySurvey_Configuration()
    {
        return mySurvey_Config;
    }

    /**
     * Single resource loader shared by the whole class; it is passed to the annotation manager and
     * model manager dialogs when they are created from the File menu.
     */
    private static Rv_Resourceloader m_resourceloader= new Rv_Resourceloader ();

    /**
     * Key/value store filled by load_forClasspath from the launch file; startup then queries it
     * for config file names, DBNAME, DB-MIGRATE-FROM and the DE and database directory names, and
     * may overwrite DBNAME with TRANSIENT.
     */
    private RvConfigurationManager m_filenameManager = new RvConfigurationManager();

  // !!! singleton
  /** the main application state. */
  @NotNull
  private MySurveyAppState m_appState;

    /**
     * Created in loadSitePathAndInitAppState only when the app state allows a GUI; the licence
     * entry of the Help menu calls display on it, so that entry relies on GUI mode.
     */
    public LicensingDialog m_licenseDialog;


    /**
     * Left null in a headless JVM, because the constructor builds the frame only when a display is
     * available; the shutdown and XML code test isHeadless before touching it.
     */
    @NotNull
    private MySurveyTopFrame m_frmMainApplication;

  // Quick File access menu items
 
  private MainStatusPanel statusPanel;

    /**
     * Null until loadSitePathAndInitAppState has run; a failed initialisation stops the JVM there,
     * so any code running after startup can rely on a value.
     */
    @NotNull
    public MySurveyAppState appState()
    {
        return m_appState;
    }

    @NotNull
    public MySurveyTopFrame getFrame()
    {
        return m_frmMainApplication;
    }

    /**
     * Builds a new always-on-top dialog owned by the main frame on every call; nothing here keeps
     * a reference, so the caller owns it and must dispose it.
     */
    @Deprecated
    public JDialog getOnTop()
    {
        JDialog temp = new JDialog(getFrame());
        temp.setAlwaysOnTop(true);
        return temp;
    }

    public MainStatusPanel get_statusPanel()
    {
        return statusPanel;
    }


    private RvElementGCFrame ConformityModuleframe=null;

    public RvElementGCFrame getConformityFrame()
    {
        return ConformityModuleframe;
    }

    private RFFrame RFframe=null;


    /**
     * Horizontal split between the left dock root and the right view root, created near the end of
     * createDefaultApplicationGUI; it is null before the GUI is built.
     */
    private JSplitPane splitPane;

    public RFFrame getRFFrame()
    {
        return RFframe;
    }

    public JSplitPane get_splitPane()
    {
        return splitPane;
    }

    /**
     * Returns a new configuration dialog on each call; the Preferences submenu header and its
     * first item both open it through showNow.
     */
    @NotNull
    public Configuration_Dialog createMySurveyConfigDialog()
    {
        return new Configuration_Dialog (getFrame(), this);
    }

    /**
     * Non-null exactly while the display parameters dialog exists: createDialogDisplayParameters
     * sets it, destroyDialogDisplayParameters clears it, and isDisplayParamDialogCreated simply
     * tests it for null.
     */
    @Nullable
    private Dialog_DisplayParameters m_dlgDisplayParams = null;

    @Nullable
    public Dialog_DisplayParameters     getDialogDisplayParameters ()
    {
        return m_dlgDisplayParams;
    }

    /**
     * Keeps the toolbar's display parameters button in step with whether the dialog exists; before
     * the toolbar panel is built the call changes nothing.
     */
    private void updateDisplayParametersButton ()
    {
        if (getToolBarsPanel()!=null)
            getToolBarsPanel().updateDisplayParametersButton();
    }

    /**
     * Builds the dialog lazily on the first call and returns the same instance until it is
     * destroyed, so repeated calls never stack several dialogs.
     */
    @NotNull
    public Dialog_DisplayParameters createDialogDisplayParameters ()
    {
        if (!isDisplayParamDialogCreated())
        {
            m_dlgDisplayParams = new Dialog_DisplayParameters (getFrame(), this);
            // The window listener runs destroyDialogDisplayParameters when the dialog is closed,
            // so the field is reset and the next call builds a fresh dialog instead of reusing a
            // disposed one.
            getDialogDisplayParameters().addWindowListener (new WindowAdapter() {
                @Override
                public void windowClosed (WindowEvent e)
                {
                    destroyDialogDisplayParameters ();
                }
            });
            updateDisplayParametersButton ();
        }
        return getDialogDisplayParameters();
    }

    /**
     * With no dialog present this only refreshes the toolbar button; otherwise it disposes the
     * dialog before clearing the field.
     */
    public void destroyDialogDisplayParameters ()
    {
        if (isDisplayParamDialogCreated())
        {
            getDialogDisplayParameters().dispose();
            m_dlgDisplayParams = null;
        }
        updateDisplayParametersButton ();
    }

    public boolean isDisplayParamDialogCreated ()
    {
        if (getDialogDisplayParameters()!=null)
            return true;
        else
            return false;
    }

    
    public ImportImagePano                  m_importImPanoDialog = null;	// window of import Image

    /**
     * Set by createPlaneDetectionFrame while the Modules menu is built; it stays null when neither
     * PLATINE_DETECTION nor DAC_VIEWER is available.
     */
    public RvElementGCFrame ModuleDAC_frame = null;

    /**
     * Set by createDeviationAnalysisFrame, which also registers it as a listener on the selection
     * manager so it follows the selected element.
     */
    public RvElementDeviationFrame ModuleDeviation_frame = null;

    /**
     * Set by createFerraillageAnalysisFrame under the CADDEVIATION feature, with the Ferraillage
     * settings manager.
     */
    public FerraillageModule ModuleFerraillage_frame = null;

    /**
     * Set by createMy4DFrame and also handed to the app state through setMy4DModule.
     */
    public RvMy4DModule ModulePLANNING = null;

    /**
     * False when the demolition dock was never created, which is the case whenever the DEMOL_EDIT
     * feature is unavailable; otherwise the dock reports its own showing state.
     */
    public boolean isDemoManFrameVisible ()
    {
        if (m_dfDemolition==null)
            return false;
        return m_dfDemolition.isDockableShowing();
    }

    public RFFrame ModuleRF_frame = null;

    private JMenuItem                       menuFileItemImportListingDialog = null;// menu to import listings
    private JMenuItem                       menuFileItemImportListingBox = null;// menu to import listings for box location
    private JMenuItem                       menuFileItemImportDialog = null;// menu to import data
    private JMenuItem                       menuFileItemImportPano = null;// menu to import pano
    /**
     * File menu entry that opens the model manager dialog; applyLicenseFeatures enables or
     * disables it according to the Import feature.
     */
    private JMenuItem menuFileItemModelDialog = null;
    @Nullable
    private JMenuItem                       menuFileExportDialog = null; // menu to export data
    private JMenuItem                       menuFileItemSubscriptionFolderDialog = null;// menu to access to subscription
 
    /**
     * The Modules menu, declared as JMenuItem but created as a JMenu by addMenuItemMODULES; every
     * module frame builder adds its entry to it, so it must exist before they run.
     */
    private JMenuItem menuFileItem_MODULES = null;


    /**
     * Per-module settings read from the matching XML file of the application data folder in
     * loadSitePathAndInitAppState; each one stays null when its feature is off or its file is
     * missing.
     */
    private RvConfigurationManager   m_paramManager_DAC = null;
    private RvConfigurationManager   m_paramManager_Deviation = null;

    private RvConfigurationManager   m_paramManager_Ferraillage = null;
    private RvConfigurationManager   m_paramManager_RF = null;
    /**
     * Filled first from config.xml and then from CONFIG_LORRANIX.xml; both the demolition dock and
     * the clipping dock are constructed with it.
     */
    private RvConfigurationManager   m_paramManager_LORRANIX = null;
    private RvConfigurationManager   m_paramManager_Clash = null;

    private RvConfigurationManager m_paramManager_PLANNING = null;

    /**
     * Created only when the ObjectConstruction feature is available; if reading the template file
     * threw, it keeps whatever part had been read before the exception.
     */
    private ConeTemplatesConfig m_coneTemplateConfig = null;

    public ConeTemplatesConfig getConeTemplateConfig()
    {
        return m_coneTemplateConfig;
    }

    private JMenuItem                       menuViewItemLateralBar = null;	    // menu Item of lateral bar


    /**
     * Created once by createMainToolbar; many methods test it for null because it does not exist
     * before the GUI is built, and never exists without a GUI.
     */
    private MainToolbarPanel m_pnlToolbars;

    /**
     * Screen size captured in createDefaultApplicationGUI; setIconSize compares its width with
     * screenWidthLittle and screenWidthHuge.
     */
    protected Dimension screenSize;


    /**
     * Standard icon sizes in pixels; setIconSize chooses among the same 16, 32 and 48 values
     * according to the screen width.
     */
    public static final int ICON_SIZE_SMALL= 16;
    public static final int ICON_SIZE_MEDIUM= 32;
    public static final int ICON_SIZE_LARGE= 48;

    /**
     * Toolbar icon size in pixels chosen by setIconSize; getToolBarHeight adds 12 pixels of
     * padding to it.
     */
    protected int m_iCurrentIconSize;

    public MainToolbarPanel getToolBarsPanel()
    {
        return m_pnlToolbars;
    }

    /**
     * Requires createMainToolbar to have run, since the toolbar panel is null before then and this
     * call dereferences it directly.
     */
    public void createToolbars()
    {
        getToolBarsPanel().createToolbars();
    }

    public int getCurrentIconSize()
    {
        return m_iCurrentIconSize;
    }

    public void setCurrentIconSize(int iCurrentIconSize)
    {
        m_iCurrentIconSize = iCurrentIconSize;
    }

    /**
     * Width thresholds in pixels for setIconSize: a screen narrower than 1200 gets 16 px icons,
     * one wider than 2500 gets 48 px, and any width in between gets 32 px.
     */
    public int screenWidthLittle  =  1200;
    public int screenWidthHuge    =  2500;

    private JRadioButton m_rotationButton;
  
  // -----------------------------------------------------

  // -------------------View management--------------------
 
  @NotNull
  private DockFrontend mainfrontend;

    /**
     * Right root for the point-of-view, 3D and site level views, left root for the browser and
     * tool docks; createDockRoots creates both and registers them on mainfrontend as "split" and
     * "list".
     */
    private SplitDockStation rootRight;
    private SplitDockStation  rootLeft;
	/**
	 * One slot per panoramic view, sized and filled by createDockWindowsPOV; null until then, and
	 * the menus, XML reading and layout reset all test for that.
	 */
	@Nullable
	private DF_PovView[]					df_PovViews = null;                 // View UHD

    /**
     * Sized by createDockWindows3D; it becomes an empty array when 3D views are disabled by
     * settings, so loops over it simply do nothing.
     */
    @Nullable
    private DF_3DView[]         df_3DViews          = null;
	/**
	 * Created only with a project and when the graphical settings allow a top view outside the
	 * single-view mode; many methods skip their site view step when it is null.
	 */
	@Nullable
	private DF_SiteLevelView				m_dfSiteNode = null;               	// View 2D

    @Nullable
    private DF_PropertyView     m_dfPropertyView    = null;

    /**
     * Each tool dock remains null when its feature or setting keeps it from being created;
     * organizePanels, the menu builders and showHideDefaultDocks skip null docks.
     */
    @Nullable
    private DF_Demolition       m_dfDemolition      = null;

    @Nullable
    private DFClash             m_dfClash           = null;

    @Nullable
    private DF_Clipping         m_dfClipping        = null;

    @Nullable
    private DF_TreeGroupView         m_dfTreeGroup       = null;

    /**
     * Created asynchronously once the app state is ready, so it can still be null while
     * organizePanels and the Views menu run.
     */
    @Nullable
    private DF_Search         m_dfSearch       = null;



    @Nullable
    private DF_TreeSiteView   m_dfTreeSite       = null;

    private FloatingCoordinateSpinner m_floatingCoordinateSpinnerTranslation;
    private FloatingCoordinateSpinner m_floatingCoordinateSpinnerRotation;

    @Deprecated
    public int			taskProgressSoFar;
    @Deprecated
    public float			taskProgressSoFarFloat;
    @Deprecated
    public float			deltaTaskProgress;

    /**
     * Null until the toolbar panel exists; after that the button is owned by the toolbar panel.
     */
    public JRadioButton  getCoordinateTranslationButton()
    {
        if (getToolBarsPanel()!=null)
            return getToolBarsPanel().getCoordinateTranslationButton();
        return null;
    }

    public FloatingCoordinateSpinner getFloatingCoordinateSpinnerTranslation()
    {
        return m_floatingCoordinateSpinnerTranslation;
    }

    public JRadioButton getCoordinateRotationButton()
    {
        return m_rotationButton;
    }
    public FloatingCoordinateSpinner getFloatingCoordinateSpinnerRotation()
    {
        return m_floatingCoordinateSpinnerRotation;
    }

    public DockFrontend getMainFrontend()
    {
        return mainfrontend;
    }

    public DF_PovView[] df_PovViews()
    {
        return df_PovViews;
    }


    public DF_3DView[] getViews3D()
    {
        return df_3DViews;
    }


    /**
     * Expects createDockWindows3D to have sized the array and i to lie inside it; there is no null
     * or range check here.
     */
    public DF_3DView getView3D(int i)
    {
        return df_3DViews[i];
    }


    /**
     * Stores the view in slot i and returns true; createDockWindows3D fills each slot through this
     * setter.
     */
    public boolean setView3D(DF_3DView view,int i) {
        df_3DViews[i]=view;
        return true;
    }


    /**
     * Only the first 3D view counts as the main one; the result is null when no 3D views exist or
     * when that first slot is empty.
     */
    public RvPanel3D    getMainPanel3D ()
    {
        if (RvUtil.isNullOrEmpty(getViews3D ()))
            return null;

        return getView3D(0)!=null ? getView3D(0).panel() : null;

    }

    public DF_SiteLevelView getDockSiteNode()
    {
        return m_dfSiteNode;
    }


    /**
     * Builds the property dock title from a translated base: a project provider keeps the base
     * alone, a null provider also keeps it, and any other provider appends " - " and its TYPE_MS
     * value.
     */
    public void setPropProvider (IRvPropertyProvider provider)
    {
        if (m_dfPropertyView==null)
            return;

        String  sTitle = Translation.getString ("DF_PropertyView.ttc.1");

            // The empty statement is the branch that leaves the title unchanged for project
            // providers.
            if ((provider instanceof IRvProject))
                ;
            else
                sTitle += (provider==null) ? "" : " - " + provider.getValue(RvDEBase.BaseProperty.TYPE_MS);

        m_dfPropertyView.setTitleText (sTitle);
    }

    protected DF_PropertyView getDockProperty()
    {
        return m_dfPropertyView;
    }

    @Nullable
    protected DF_Demolition      getDockDemol()
    {
        return m_dfDemolition;
    }

    @Nullable
    protected DFClash getDockClash ()
    {
        return m_dfClash;
    }

    @Nullable
    protected DF_Clipping getDockClipping ()
    {
        return m_dfClipping;
    }
    @Nullable
    protected DF_Search getDockSearch ()
    {
        return m_dfSearch;
    }

    /**
     * Creates the top frame only when a display exists, sets the Java2D and Java3D rendering
     * properties, then stores the configuration; any exception is logged and the JVM exits with
     * status 0.
     */
    public MySurvey_Core (@NotNull MySurveyConfiguration mySurveyConfigParam)
    {
        try
        {
            Rvlog.logger.info ("MySurvey_Core initialiation : MySurveyTopFrame");
            if (!GraphicsEnvironment.isHeadless())
                m_frmMainApplication = new MySurveyTopFrame (this,"MySurvey");


            {
                // Java2D / Java3D rendering settings
                System.setProperty("sun.java2d.noddraw", "false");
                // These properties are read when the rendering pipelines start, so they only take
                // effect when set before the first canvas is created.
                System.setProperty("sun.awt.noerasebackground", "true");
                System.setProperty("j3d.displaylist", "false");
                System.setProperty("j3d.sharedctx", "false");
            }

            Rvlog.logger.info ("MySurvey_Core initialiation : m_MySurvey_Config");
            mySurvey_Config = mySurveyConfigParam;

          } 
     catch (Exception e)
         {
            Rvlog.logger.error ("MySurvey_Core initialization error ! : " + e.getMessage());
            Rvlog.logger.info ("exit application...");
            System.exit(0);
         }
    }

    @Deprecated
    public boolean fileExist (String filename)
    {
        File    f = new File (filename);
        return f.exists();
    }

    /**
     * Logs the message at error level and shows it in a modal error box over the main frame;
     * startup callers exit right after it for missing required files.
     */
    private void showErrorDialog (String msg)
    {
        Rvlog.logger.error (msg);
        JOptionPane.showMessageDialog (getFrame(), msg, Translation.getString ("MySurvey_Core.ttc.3"), JOptionPane.ERROR_MESSAGE);
    }

    
    /**
     * Runs the non-GUI half of startup: progress set-up, launch file, config file checks, database
     * naming and migration, app state creation, project initialisation, per-module config files,
     * then the site, model and annotation structures and key bindings. Missing launch or config
     * files, or a failed app state, end the JVM.
     */
    public void loadSitePathAndInitAppState(MySurveyProject project, RvTask task)
            throws NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {

        Rvlog.doStamp("just in Core", Rvlog.s_timeAt_Applicationstart);

        AccessLog.writeStartStampFile(this.mySurvey_Config, project, null);

        long timeStart = task.getStopWatch().reset("start", 8000);

        // Makes popups heavyweight so that menus and popups can be drawn above heavyweight
        // components such as 3D canvases.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        RvProgressMulti progSS = new RvProgressMulti();
        RvProgressMulti progProjs = new RvProgressMulti();
        RvProgressMulti progReady = new RvProgressMulti();

        // Splits overall progress into 17 consecutive ranges covering 0 to 100 percent; progSS,
        // progProjs and progReady are attached to the ranges 16–50, 88–96 and 96–100.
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

        // Forwards progress to the task; either argument may be null, so a caller can update only
        // the percentage or only the label.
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
        // The launch file is required: without it an error box is shown and the application exits
        // with status 0 before anything else is loaded.
        if (!mySurveylaunchFile.exists()) {

            showErrorDialog(Translation.getString("System.Errors.filenotFound1") + mySurveylaunchFile.getAbsolutePath()
                    + Translation.getString("System.Errors.filenotFoundClose"));
            System.exit(0);
        }

        // The launch file is read into m_filenameManager here, before anything below queries it
        // for config file names, DBNAME or directory names.
        load_forClasspath(mySurveylaunchFile.getAbsolutePath());

        progMain.step(new RvTranslation("MySurvey_Core.ttc.4"));

        Rvlog.logger.trace("--> Initializing application state");
        timeStart = task.getStopWatch().reset("Config.xml", 10);
        // Generate application state
        String configFN = mySurvey_Config.get_APPLICATION_DATAPATH_STRING()
                + getFilenameManager().getConfigurationItem("CONFIGURATION_FILENAME");

        // Both config.xml and its filter counterpart must exist in the application data folder;
        // either one missing ends the program with status 0.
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

        // Defaults to "MSDB" when the launch file has no DBNAME entry; the database feature check
        // below may replace it with "TRANSIENT".
        String dbName = getFilenameManager().getString("DBNAME", "MSDB");
        
        Rvlog.doStamp("Application state will initialize", timeStart);
        // Root name handed to loadAllProjectSiteStructures further down in this method.
        String operationnalRootName = "SITE";

        RvProjectManager projectManager = RvProjectManager.getCurrent();

        projectManager.setGroupRootName(Translation.getString("MySurvey_Core.ttc.35"));

        task.setLabelText(Translation.getString("MySurvey_Core.ttc.10"));
        Rvlog.logger.info("--> Création de l'instance de l'application");
        timeStart = task.getStopWatch().reset("App instance", 10);

        // When saving to or reading from the database is not available, each project's TRANSIENT
        // folder is moved aside by deleteTransientDatabase and the session switches to the
        // TRANSIENT name.
        if (!Feature.SaveInDatabase.isAvailable() //
                || !Feature.ReadFromDatabase.isAvailable()) {

            List<IRvProject> projects = RvProjectManager.getCurrent().getProjects();
            for (IRvProject p : projects) {
            	Path pathName = mySurvey_Config.get_COMPUTED_USER_PATH(p, false);
                deleteTransientDatabase(pathName);
                // The name is only changed inside the loop, so with no projects dbName keeps its
                // earlier value and the launch file entry is left as it was.
                dbName = "TRANSIENT";
                m_filenameManager.setConfigurationItem("DBNAME", dbName);
            }

        }

        // DB-MIGRATE-FROM names an older database folder; for each project, its contents are
        // copied to the current dbName folder only when the source exists and the target does not,
        // so an existing target is never overwritten.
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

                        // A failed copy is only logged at debug level; startup continues with
                        // whatever part of the folder was copied.
                        FileUtils.copyDirectory(from, to);
                    } catch (IOException e) {
                        Rvlog.logger.debug(Rvlog.toString(e));
                    }

                }
            }
        }

        try {
            // Cleared first so that a failed init leaves it null and reaches the exit check below.
            m_appState = null;

            MySurveyAppState appState = MySurveyAppState.getCurrent();
            // The singleton state is stored on this object only when init returns true; a false
            // return or an exception leaves m_appState null.
            if (appState.init(this, configFN, Rv_Resourceloader.getPathResDir(), task)) {
                m_appState = appState;

            } else {
                Rvlog.logger.error("Error during appState initialization. Cannot continue start application");
            }

        } catch (Exception e1) {

            Rvlog.logger.error("ERREUR à la création de l'appstate :");
            Rvlog.logger.error(Rvlog.toString(e1));

            String successes = RvMethodHandler.logMisses();
            Rvlog.logger.error("[REFLECTION] Liste des appels réussis :");
            Rvlog.logger.error(successes);
            String misses = RvMethodHandler.logMisses();
            Rvlog.logger.error("[REFLECTION] Liste des appels ratés:");
            Rvlog.logger.error(misses);
        }

        // Without an app state nothing else can run, so the JVM exits with the ordinal of
        // NO_APPSTATE as status code.
        if (m_appState == null) {
            showErrorDialog(RvTranslation.getString("MySurvey_Application.ttc.initializationError"));
            System.exit(RvApplication.ExitCode.NO_APPSTATE.ordinal());
            return;
        }

        // Initialisation des projets avec les params de l'interface
        // code essentiel pour la construction des arborescences DE et DB
        String deDirectorySuffix = getFilenameManager().getString("DE_DIRECTORY", "DE");
        // Directory suffixes default to "DE" and "DATABASES" when the launch file has no entries;
        // the settings are read into the app state before the projects are initialised.
        String dbDirectorySuffix = getFilenameManager().getString("DB_DIRECTORY", "DATABASES");
        m_appState.readAllGraphicalSettings();
        m_appState.readAllAlgoSettings();
        projectManager.initAllProjects(m_appState, deDirectorySuffix, dbDirectorySuffix, dbName, mySurvey_Config);

        // récupérer le CS 'COMMUN' qui est le CS du principal(si existant)
        IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
        // Prefers the main project's default coordinate system and falls back to its
        // native-to-common system when none is set; the result becomes the current system of the
        // selection manager.
        IRvCoordinateSystem activeCs = mainProject.getDefaultCS();
        if (activeCs == null) {
            activeCs = mainProject.getNativeToCommonCS();
        }

        RvSelectionManager.getCurrent().setCurrentCoordinateSystem(activeCs);


        mySurvey_Config.loadAppdataConfig();
        mySurvey_Config.loadBindingFiles();

        // For plane detection or the DAC viewer, the presence of CONFIG ORYS.xml is recorded on
        // the app state before configPathDAC is switched to CONFIG_DAC.xml, which is the file read
        // below.
        if (Feature.PLATINE_DETECTION.isAvailable() //
                || Feature.DAC_VIEWER.isAvailable()) {
            boolean existConfigDACFile = false;
            Path configPathDAC = mySurvey_Config.get_APPLICATION_DATAPATH().resolve("CONFIG ORYS.xml");
            File configDACFile = configPathDAC.toFile();
            existConfigDACFile = configDACFile.exists();

            m_appState.isoldConfigOrysFile = existConfigDACFile;
            configPathDAC = mySurvey_Config.get_APPLICATION_DATAPATH().resolve("CONFIG_DAC.xml");
            configDACFile = configPathDAC.toFile();

            if (!existConfigDACFile) {
                existConfigDACFile = configDACFile.exists();
            }

            // A missing file turns the module off in three places, the DAC mode and both features,
            // before the user is told with an error box.
            if (!existConfigDACFile) {
                Rvlog.logger.error("file 'CONFIG_DAC.xml' not found (" + configPathDAC.toString() + ")");

                String msg = String.format(Translation.getString("System.Errors.filenotFound3"),
                        configDACFile.getName());
                msg += "\n(" + configDACFile.getAbsolutePath() + ")";
                msg += "\n" + Translation.getString("System.Errors.moduleDACdisabled");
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

                // The settings are published globally through RvDUS.set so the module code can
                // read them without a reference to this class.
                m_paramManager_DAC = new RvConfigurationManager();
                m_paramManager_DAC.readXML(url);
                RvDUS.set(m_paramManager_DAC);
            }

        }

        // Tag settings follow the same pattern with CONFIG_TAG.xml: a missing file turns off tag
        // mode and the RFTAG feature.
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
                // Published through RvTag.set for the tag module.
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

        // Clash settings use the same two-file layering as the demolition block above, read
        // through loadParamXML into one manager.
        if (Feature.COLLISION.isAvailable()) {

            m_paramManager_Clash = new RvConfigurationManager();

            loadParamXML("CLASH MANAGER", "config.xml", m_paramManager_Clash);
            loadParamXML("CLASH MANAGER", "CONFIG_CLASH.xml", m_paramManager_Clash);
        }
          
        // The path here comes from the configuration singleton rather than mySurvey_Config; a
        // missing config_planning.xml turns off planning mode and the PLANNING feature.
        if (Feature.PLANNING.isAvailable()) {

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
                // Published through RvMy4D.set for the planning module.
                RvMy4D.set(m_paramManager_PLANNING);
            }
        }
        
        // For CONFIG_DEVIATION.xml a missing file turns off deviation mode only; the CADDEVIATION
        // feature flag itself is left unchanged.
        if (Feature.CADDEVIATION.isAvailable()) {

            boolean existConfigDeviationFile = false;
            Path configPathDeviation = mySurvey_Config.get_APPLICATION_DATAPATH().resolve("CONFIG_DEVIATION.xml");
            File configDeviationFile = configPathDeviation.toFile();

            // existConfigDeviationFile starts false, so this test always runs and the flag just
            // mirrors whether the file exists.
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
                
        // The reinforcement settings are loaded under the CADDEVIATION feature; when
        // CONFIG_FERRAILLAGE.xml is missing only an error box is shown and
        // m_paramManager_Ferraillage stays null.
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
            // Any exception while reading the templates is logged, and the ConeTemplatesConfig
            // object is kept with whatever it had read.
            Path configPathConeTemplate = mySurvey_Config.get_APPLICATION_DATAPATH()
                    .resolve("CONFIG_CONE_TEMPLATES.xml");
            File configConeTemplateFile = configPathConeTemplate.toFile();
            m_coneTemplateConfig = new ConeTemplatesConfig();

            try {
                m_coneTemplateConfig.readXML(configConeTemplateFile);
            } catch (Exception e) {
                Rvlog.logger.error("Exception while reading " + configConeTemplateFile.getName() + " : ");
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }

        // créer le managemanager des context menu
        ContextualMenuManager contextualMenuManager = new ContextualMenuManager(m_appState);
        // The contextual menu manager is built around the app state and stored on it, so context
        // menus can be obtained from the state later.
        m_appState.setContextualMenuManager(contextualMenuManager);

        // The licensing dialog exists only in GUI mode; the Help menu that displays it is built
        // only in GUI mode as well.
        if (m_appState.allowsGUI())
            m_licenseDialog = new LicensingDialog(getFrame(), mySurvey_Config);

        Rvlog.doStamp("Application state has been created.", timeStart);
        progMain.step(new RvTranslation("MySurvey_Core.ttc.11"));
        timeStart = task.getStopWatch().reset("loadAllProjectSiteStructures", 2000);

        // 1-Chargement des principales structures d'éléments
        projectManager.loadAllProjectSiteStructures(operationnalRootName, task);


        Rvlog.doStamp("Site Structure chargé", timeStart);

        // The boolean returned by loadModel3dStruct is not used here; a failed model load is only
        // stamped in the log and startup continues.
        task.getStopWatch().reset("loadModel3dStruct", 1000);
        // 2-Chargement structure 3D
        loadModel3dStruct(task);
        
        progMain.step(new RvTranslation("MySurvey_Core.ttc.13"));

        timeStart = task.getStopWatch().reset("loadAnnotationStructure", 1000);
        // A missing annotation folder is only logged; loadAnnotationStructure is still called with
        // that path.
        Path annotationPathInProject = mySurvey_Config.get_ANNOTATIONFOLDER_PATH(project);
        File rooElement = annotationPathInProject.toFile();
        if (!rooElement.exists())
            Rvlog.logger.info( //
                    "MySurvey_Core::loadSitePathAndCreateAppState : " + annotationPathInProject.toString() //
                            + " does not exist!");
        
        m_appState.loadAnnotationStructure(annotationPathInProject);

        Rvlog.doStamp("Annotation Structure loaded", timeStart);
        progMain.step(new RvTranslation("MySurvey_Core.ttc.15"));

        timeStart = task.getStopWatch().reset("configureKeyEvents", 1000);
        
        // Key events are configured last, after the site, model and annotation structures have
        // been loaded.
        m_appState.configureKeyEvents();

    }

	/**
	 * Loads the 3D model structure from the configured model folder into the app state, stamps the
	 * elapsed time either way, and returns whether it loaded.
	 */
	private boolean loadModel3dStruct(RvTask task) {

		Rvlog.logger.info("--> Chargement de 3D MODELES ");
		task.step(new RvTranslation("MySurvey_Core.ttc.12"));
		long timeStart = Rvlog.setStartTimeStamp();

		Path modelStructureFN = mySurvey_Config.get_MODELFOLDER_PATH();
		boolean bLoaded = m_appState.loadModelStructure(modelStructureFN);

		if (bLoaded) {
			Rvlog.doStamp("3D Model Structure loaded", timeStart);
		} else {
			Rvlog.doStamp("3D Model Structure NOT loaded", timeStart);
		}
		return bLoaded;
	}

	/**
	 * Outside site mode, when neither lookup finds a site structure file, an error box is shown
	 * and the application exits with status 0; in site mode a missing file is accepted.
	 */
	private void checkIfSiteStructureFileExists(MySurveyProject project) {

		// cherche d'abord avec true, puis avec false
		File siteStructureFile = RvSiteStructure.getExistingSiteStructureFile(project, true);

		if (siteStructureFile == null) {
			siteStructureFile = RvSiteStructure.getExistingSiteStructureFile(project, false);
		}

		// si le fichier n'existe pas et qu'on n'est pas en mode site
		if (!project.isSiteMode() && siteStructureFile == null) {
			showErrorDialog(Translation.getString("System.Errors.filenotFound1") + siteStructureFile + Translation.getString("System.Errors.filenotFoundClose"));
			System.exit(0);
		}
	}

	/**
	 * Reads one XML file from the application data folder into cfgMan, which lets a caller layer
	 * several files into the same manager. A missing file only shows a box naming moduleName;
	 * unlike the inline blocks above, no feature flag is changed.
	 */
	private void loadParamXML(String moduleName, final String fileShortName, final RvConfigurationManager cfgMan) {

		Path pathConfig = mySurvey_Config.get_APPLICATION_DATAPATH().resolve(fileShortName);

		File fileConfig = pathConfig.toFile();

		if (!fileConfig.exists()) {
			Rvlog.logger.error("file '" + fileShortName + "' not found (" + pathConfig.toString() + ")");
			String msg = String.format(Translation.getString("System.Errors.filenotFound3"), fileConfig.getName());
			msg += "\n(" + fileConfig.getAbsolutePath() + ")";
			msg += "\nModule " + moduleName + " disabled";
			JOptionPane.showMessageDialog(getFrame(), msg, "Module " + moduleName + " disabled", JOptionPane.ERROR_MESSAGE);

		} else {
			URL url = null;
			try {
				url = fileConfig.toURI().toURL();
			} catch (MalformedURLException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
			if (url == null) {
				// probleme
				Rvlog.logger.error(Translation.getString("System.Errors.filenotFound1") + pathConfig.toString() + Translation.getString("System.Errors.filenotFoundClose"));
			} else {
				Rvlog.logger.info("LORRANIX configuration from Application path : " + pathConfig.toString());
			}
			cfgMan.readXML(url);
		}
	}

	/**
	 * Path relative to a user data folder; deleteTransientDatabase and extractTransientDatabase
	 * resolve it against the folder they are given.
	 */
	private String TransientFolder = "DATABASES/TRANSIENT/";
	/**
	 * Horizontal box at the frame's north edge holding the toolbar panel; addToolBarRight appends
	 * further components to it.
	 */
	private Container m_toolsPaneSplitter;
	private SubscriptionsManager m_subscriptionsManager;

	/**
	 * Created on the first click of the model library entry and reused on later clicks.
	 */
	@Nullable
	ModelManagerDialog m_dlgModelManager;
	/**
	 * Grids used to place dockables before they are laid out; createDockRoots creates both, and
	 * organizePanels and addLeftDock add to them.
	 */
	@Nullable
	private SplitDockGrid m_leftAreaDockGrid;
	@Nullable
	private SplitDockGrid m_centerAreaDockGrid;

  /** flag indicating the application is forced to full screen */
  private boolean m_isFullScreenForced;

	/**
	 * Moves the TRANSIENT database to _TRANSIENT, deleting a previous _TRANSIENT folder (with its contents) first.
	 */
	@SuppressWarnings("unused")
	private void deleteTransientDatabase(Path userDataPath) {
		// On enleve la base Transient (meme vide)
		File folderToMove = userDataPath.resolve(TransientFolder).toFile();
		// Any earlier _TRANSIENT folder is deleted first so the rename below has a free target.
		File folderToDestroy = userDataPath.resolve("DATABASES/_TRANSIENT/").toFile();

		if (folderToDestroy.exists()) {
			FileUtils.deleteQuietly(folderToDestroy);
		}
		if (folderToMove.exists()) {
			// renameTo returns false on failure; in that case TRANSIENT stays where it is.
			folderToMove.renameTo(folderToDestroy);
		}
	}

	/**
	 * check for the existence of the database folder, creating it if asked
	 * 
	 * @param databaseName
	 * @return a boolean which is true if the path exists, false otherwise (even if it has been created/uncompressed)
	 */
	private boolean checkForDatabaseExistence(Path userDataPath, String databaseName, boolean createIfNot) {

		// Returns false whenever the folder was missing at entry, even when it is then copied or
		// unpacked; when asked to create it, a _TRANSIENT folder directly under userDataPath is
		// copied, or else the bundled model is unpacked.
		File dbfolder = userDataPath.resolve("DATABASES").resolve(databaseName).toFile();

		if (!dbfolder.exists()) {
			if (createIfNot) {
				// look for a _TRANSIENT in the user data folder
				File previous = userDataPath.resolve("_TRANSIENT").toFile();
				// Copy failures of any kind, Errors included, are logged and the method still
				// returns false.
				if (previous.exists()) {
					// a previous installed user data has be found
					try {
						FileUtils.copyDirectory(previous, dbfolder);
					} catch (Throwable t) {
						Rvlog.logger.error(String.format("error copying transient :"));
						Rvlog.logger.error(Rvlog.toString(t));
					}
				} else {
					createDatabaseFromModel(userDataPath, databaseName);
				}
			}
			return false;
		}

		return true;
	}

	/**
	 * set up a database from a model
	 * 
	 * @param userDataPath
	 * @param databaseName
	 * @return true on succes, false otherwise
	 */
	private boolean createDatabaseFromModel(Path userDataPath, String databaseName) {
		try {
			// Reads the template archive from the classpath; a missing resource returns false
			// before anything is unpacked, and any exception while unpacking also returns false.
			InputStream model = getClass().getResourceAsStream("/PROGRAMDATA/RESOURCES/TRANSIENT.zip");
			Path outputFolder = userDataPath.resolve("DATABASES").resolve(databaseName);
			if (model == null) {
				return false;
			} else {
				return ZipUtils.unzipStream(model, outputFolder);
			}
		} catch (Exception e) {
			Rvlog.logger.error(String.format("error uncompressing database :"));
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * Extracts the TRANSIENT database
	 */
	private void extractTransientDatabase(String userDataPath) {

		// Unpacks RESOURCES/TRANSIENT.zip from the application data folder into the TRANSIENT
		// folder under userDataPath; nothing happens when the archive is absent.
		Path transientfolder = Paths.get(userDataPath).resolve(TransientFolder);
		File transientDBinResourcesFile = new File(mySurvey_Config.get_APPLICATION_DATAPATH_STRING() + "RESOURCES", "TRANSIENT.zip");

		if (transientDBinResourcesFile.exists()) {
			ZipUtils.unzipFile(transientDBinResourcesFile, transientfolder, false);
		}

	}

	/**
	 * Lance l'instanciation de l'interface graphique
	 * 
	 * @param task le referent de la tache pour le suivi
	 * @param dedicatedTaskProgression
	 */

	public void createDefaultApplicationGUI(@NotNull RvTask task, int dedicatedTaskProgression, String title) {
		// Builds the docking GUI only when the app state allows one. Order matters here: the
		// frontend must exist before any dockable is registered, all docks must exist before
		// organizePanels places them, and the split pane wraps the two roots made in
		// createDockRoots.
		if (!appState().allowsGUI()) {
			return;
		}

		// A null task is replaced by a fresh one so the progress calls below need no null checks.
		if (task == null) {
			Rvlog.logger.error("Null task!");
			task = new RvTask();
		}

		try {

			long timeStart = Rvlog.setStartTimeStamp();
			task.setLabelText(Translation.getString("MySurvey_Core.ttc.17"));
			// DockController.disableCoreWarning() is docking-frames 1.1.2; the 1.1.1 served here has neither it nor that warning.
			// DockController.disableCoreWarning();

			getFrame().setTitle(title);
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			// The screen size must be known before setIconSize and before the toolbar, which uses
			// the chosen icon size.
			screenSize = toolkit.getScreenSize();
			setIconSize();
			// -- frame is 80% of the screen width and 90% of its height,
			// centered on the screen
			int fw = (int) Math.round((screenSize.width * 0.80));
			// For a 1920×1080 screen this gives fw = 1536 and fh = 972, so fx = 192 and fy = 54.
			int fh = (int) Math.round(screenSize.height * 0.90);
			int fx = (screenSize.width - fw) / 2;
			int fy = (screenSize.height - fh) / 2;
			getFrame().setBounds(fx, fy, fw, fh);
			getFrame().setLocation(fx, fy);

			// The status bar is built before the docks; postLaunch later links its labels,
			// coordinate fields and progress bar to the app state.
			createStatusBar();

			mainfrontend = new DockFrontend(getFrame());
			mainfrontend.getController().setTheme(new FlatTheme());
			// to show a listener to handle the treemenu showhide
			mainfrontend.setShowHideAction(true);

			// Client-priority icons and tooltips override the theme defaults for the maximize and
			// normalize buttons of both split and screen stations.
			IconManager icons = mainfrontend.getController().getIcons();
			// maximize/minimize icons
			icons.setIconClient("split.maximize", RvIconHelper.setImageIcon("icons/titlebars/s18/", "maximize", 18));
			icons.setIconClient("split.normalize", RvIconHelper.setImageIcon("icons/titlebars/s18/", "minimize", 18));
			icons.setIconClient("screen.maximize", RvIconHelper.setImageIcon("icons/titlebars/s18/", "maximize", 18));
			icons.setIconClient("screen.normalize", RvIconHelper.setImageIcon("icons/titlebars/s18/", "minimize", 18));

			// tooltips texts
			TextManager texts = mainfrontend.getController().getTexts();
			texts.put(Priority.CLIENT, "split.maximize.tooltip", Translation.getString("MySurvey_Core.ttc.maximizeWindow_tooltip"));
			texts.put(Priority.CLIENT, "screen.maximize.tooltip", Translation.getString("MySurvey_Core.ttc.maximizeWindow_tooltip"));
			texts.put(Priority.CLIENT, "split.normalize.tooltip", Translation.getString("MySurvey_Core.ttc.normalizeWindow_tooltip"));
			texts.put(Priority.CLIENT, "screen.normalize.tooltip", Translation.getString("MySurvey_Core.ttc.normalizeWindow_tooltip"));

			// Place Holder Strategy
			mainfrontend.getController().getProperties().set(PropertyKey.DOCK_STATION_TITLE, Translation.getString("MySurvey_Core.ttc.25"));
			// Installs the custom placeholder strategy for every station of this controller,
			// before any root or dockable is created.
			mainfrontend.getController().getProperties().set(PlaceholderStrategy.PLACEHOLDER_STRATEGY, new DockingFrames_PlaceholderStrategy());

			DockTitleManager titles = mainfrontend.getController().getDockTitleManager();
			DockTitleVersion version = titles.getVersion("split", null);
			// Dockables in split stations get their titles from this factory instead of the
			// default title.
			version.setFactory(new DockableTitleFactory(), Priority.CLIENT);

			// frontend's root stations
			createDockRoots(task);

			// Site Node container
			if (!RvAppState.getCurrent().isNoProject()) {
				// Site tree, clipping dock and top view need a project, so in no-project mode they
				// are skipped and m_dfTreeSite and m_dfSiteNode stay null.
				initializeSitePanel(task);
				initializeClippingDF();
				createTopView(task);
			}

			// 3D views
			createDockWindowsPOV(task);
			// pov list selectors
			RvPovItem.initSelectors();

			// clipping ou autres init
			initializeDemoDF();
			initializeClashDF();
			initializeGroupPanel(task);
			initializeSearchPanel();
			// property view
			initializePropertyPanel(task);

			// Create 3D windows
			createDockWindows3D(task);

			// organize and arrange the panels to display them correctly
			organizePanels(task);

			// Screen that wraps the mainfrontend
			ScreenDockStation screen = new ScreenDockStation(mainfrontend.getOwner());
			// A screen station lets dockables float as separate windows outside the main frame.
			mainfrontend.addRoot("screen", screen);

			if (!Feature.TOUCH_SCREEN.isAvailable()) {
				// action guard adding the close action to the dockables
				mainfrontend.getController().addActionGuard(new DF_CloseAction());
			}

			screen.setShowing(true);

			// Split pane with the left panels & the right panels for the views
			splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, rootLeft, rootRight);
			splitPane.setOneTouchExpandable(true);
			splitPane.setContinuousLayout(true);
			// resizeWeight 0 keeps presently the left panel unchanged, 1 for the opposite.
			splitPane.setResizeWeight(0.0);
			// The left panel starts 350 px wide on desktops, or uses the touch panel width setting
			// on touch screens.
			splitPane.setDividerLocation(defaultLeftPanelWidth());
			splitPane.setEnabled(true);
			// The split pane fills the frame's centre; the toolbar goes to the north edge and the
			// status bar to the south.
			getFrame().getContentPane().add(splitPane, BorderLayout.CENTER);

			// Creation de la toolbar
			createMainToolbar(task);

			// dock relocation is cancelled on touch screens
			mainfrontend.getController().getRelocator().addVetoableDockRelocatorListener(new VetoableDockRelocatorListener() {

				@Override
				public void canceled(DockRelocatorEvent event) {
				}

				@Override
				public void dragged(DockRelocatorEvent event) {
					// On touch screens every relocation phase is cancelled, so docks cannot be
					// dragged at all.
					if (Feature.TOUCH_SCREEN.isAvailable()) {
						event.cancel();
					}
				}

				@Override
				public void dragging(DockRelocatorEvent event) {
					if (Feature.TOUCH_SCREEN.isAvailable()) {
						event.cancel();
					}
				}

				@Override
				public void dropped(DockRelocatorEvent event) {
					if (Feature.TOUCH_SCREEN.isAvailable()) {
						event.cancel();
					}
				}

				@Override
				public void dropping(DockRelocatorEvent event) {
					if (Feature.TOUCH_SCREEN.isAvailable()) {
						event.cancel();
					}
				}

				@Override
				public void grabbed(DockRelocatorEvent event) {
					if (Feature.TOUCH_SCREEN.isAvailable()) {
						event.cancel();
					}
				}

				@Override
				public void grabbing(DockRelocatorEvent event) {

					// Outside touch screens, only grabbing a point-of-view dock whose child panel
					// has focus is vetoed, so dragging inside that panel does not move the dock.
					if (Feature.TOUCH_SCREEN.isAvailable()) {
						event.cancel();
					}

					// Drag & Drop deactivated for the pov views whose child panel is focused
					Dockable dc = event.getDockable();
					if (event.getDockable() instanceof DF_PovView) {
						RvPanelPointOfView rvpanel = ((DF_PovView) dc).panel();
						if (rvpanel.isChildPanelFocused()) {
							event.cancel();
						}
					}
				}

				@Override
				public void searched(DockRelocatorEvent event) {
				}
			});

			Rvlog.doStamp("Dockable created", timeStart);
			timeStart = Rvlog.setStartTimeStamp();

			Rvlog.logger.info("Assigning an empty DE");

			Rvlog.logger.info("Assigning root node to sitelevel view");

			// null when no site level view was created
			if (m_dfSiteNode != null) {
				m_dfSiteNode.getSiteNodeContainer().goToSiteLevel(null, null, null, true);
			}

			task.step(null);

			task.setLabelText(Translation.getString("MySurvey_Core.ttc.36"));

		} catch (Exception e) {
			Rvlog.logger.error("error in creatingDefaultApplication : " + e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));
		}

	}

	/**
	 * The toolbar panel and its north container are created only once; the toolbars themselves are
	 * rebuilt on every call.
	 */
	private void createMainToolbar(@Nullable RvTask task) {
		// insertion des MENUS et TOOLBARS
		if (task != null) {
			task.setLabelText(Translation.getString("MySurvey_Core.ttc.34"));
		}

		if (getToolBarsPanel() == null) {
			m_pnlToolbars = new MainToolbarPanel(this);
			m_toolsPaneSplitter = Box.createHorizontalBox();
			((Box) m_toolsPaneSplitter).setAlignmentY(0.0f); // align at the top
			m_toolsPaneSplitter.add(getToolBarsPanel());
			getFrame().getContentPane().add(m_toolsPaneSplitter, BorderLayout.NORTH);
			getToolBarsPanel().splitPaneInitializeComponents();

			// The toolbar panel is tied to the main project of type RvProject.
			getToolBarsPanel().setProject(RvProjectManager.getCurrent().getMainProject(RvProject.class));

		}
		getToolBarsPanel().createToolbars();

	}

	/**
	 * All created left docks are added to the same grid cell (0,0,1,3), which combines them into
	 * one stack, and the first one collected is selected. In the centre grid, point-of-view dock i
	 * goes to column i of row 0, every 3D view to (0,1), and the site level view to (1,1).
	 */
	private void organizePanels(RvTask task) {
		// creation et placement des DockableFrontend
		// Check which panels were initialized
		// Panneaux de gauche

		List<DF_Background> docks = new ArrayList<DF_Background>();

		if (m_dfTreeSite != null && RvAppState.SETTING_WITH_SITE_TREE_PANEL) {
			docks.add(m_dfTreeSite);
		}

		if (m_dfTreeGroup != null && RvAppState.SETTING_WITH_GROUP_TREE_PANEL) {
			docks.add(m_dfTreeGroup);
		}

		if (m_dfSearch != null) {
			docks.add(m_dfSearch);
		}
		if (m_dfDemolition != null) {
			docks.add(m_dfDemolition);
		}
		if (m_dfClipping != null) {
			docks.add(m_dfClipping);
		}
		if (m_dfClash != null) {
			docks.add(m_dfClash);
		}
		if (m_dfPropertyView != null && RvAppState.SETTING_WITH_PROPERTY_PANEL) {
			docks.add(m_dfPropertyView);
		}

		for (DF_Background d : docks) {
			addLeftDock(d);
		}
		// The order of the adds above decides which dock is visible in the shared cell: the site
		// tree when present, then the group tree, and so on.
		m_leftAreaDockGrid.setSelected(0, 0, 1, 3, docks.get(0));

		// Ajout des onglets de pov
		if (df_PovViews != null) {
			for (int i = 0; i < df_PovViews.length; i++) {
				// only initialized view points are added
				if (df_PovViews[i] != null) {
					// With two point-of-view docks they sit side by side in row 0, above the 3D
					// and site views in row 1.
					m_centerAreaDockGrid.addDockable(i, 0, 1, 1, df_PovViews[i]);
				}
			}
		}

		// Ajout des modeles 3D
		if (getViews3D() != null) {
			for (int i = 0; i < getViews3D().length; i++) {
				m_centerAreaDockGrid.addDockable(0, 1, 1, 1, getView3D(i));
			}
		}

		if (m_dfSiteNode != null) {
			m_centerAreaDockGrid.addDockable(1, 1, 1, 1, m_dfSiteNode);
		}

	}

	/**
	 * Applies the stored window state, or sizes the frame itself, then creates the two split
	 * stations and registers them on mainfrontend.
	 */
	protected void createDockRoots(@NotNull RvTask task) {
		task.setLabelText(Translation.getString("MySurvey_Core.ttc.33"));

		// Gestion du plein ecran ou non
		if (mySurvey_Config != null && mySurvey_Config.getFULLSCREENMODESTATE() == JFrame.MAXIMIZED_BOTH) {// plein ecran
			getFrame().setExtendedState(JFrame.MAXIMIZED_BOTH);
		} else if (mySurvey_Config != null && mySurvey_Config.getFULLSCREENMODESTATE() == JFrame.MAXIMIZED_HORIZ) {// plein ecran horizontal
			getFrame().setExtendedState(JFrame.MAXIMIZED_HORIZ);
		} else if (mySurvey_Config != null && mySurvey_Config.getFULLSCREENMODESTATE() == JFrame.MAXIMIZED_VERT) {// plein ecran vertical
			getFrame().setExtendedState(JFrame.MAXIMIZED_VERT);
		} else {// le cas 80%
			// For a 1920×1080 display the frame is 1536×864, with an x margin of 192 and a y
			// margin of (1080 - 864) / 4 = 54.
			GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			int width = gd.getDisplayMode().getWidth();
			int height = gd.getDisplayMode().getHeight();
			int frameWidth = (int) (width * 0.80);
			int frameHeight = (int) (height * 0.80);
			int xmargin = (width - frameWidth) / 2;
			// on divise par 4 pour privilegier l'espace haut
			int ymargin = (height - frameHeight) / 4;
			getFrame().setBounds(xmargin, ymargin, frameWidth, frameHeight);
		}

		// Right root with the view and maximization capabilities
		m_centerAreaDockGrid = new SplitDockGrid();
		rootRight = new SplitDockStation(true);
		rootRight.dropTree(m_centerAreaDockGrid.toTree());
		mainfrontend.addRoot("split", rootRight);

		// Left
		m_leftAreaDockGrid = new SplitDockGrid();
		rootLeft = new SplitDockStation(true);
		rootLeft.setSideSnapSize(50f);
		// on cadre la grid
		rootLeft.dropTree(m_leftAreaDockGrid.toTree());
		mainfrontend.addRoot("list", rootLeft);
	}

	/**
	 * Every left dock uses the same cell, so they all end up in one stacked area.
	 */
	protected void addLeftDock(@NotNull DF_Background d) {

		m_leftAreaDockGrid.addDockable(0, 0, 1, 3, d);
	}

	/**
	 * Skipped in the single-view fallback mode or when the top view setting is off; the site node
	 * container comes from the app state through CREATE_SITE_LEVEL_VIEW_PANEL.
	 */
	private void createTopView(RvTask task) {
		if (!RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_SINGLE_VIEW && RvGraphicalSettings.SETTING_WITH_TOPVIEW) {
			task.setLabelText(Translation.getString("MySurvey_Core.ttc.29"));

			Rvlog.logger.info("--> Site level <--");
			String sPlaceholder = "sitelevelview";

			try {
				m_dfSiteNode = new DF_SiteLevelView(this, new bibliothek.util.Path(sPlaceholder));
				RvSiteNodeContainer siteNodeContainer = (RvSiteNodeContainer) m_appState.processChangeInApplication(RvAppState.OperationType.CREATE_SITE_LEVEL_VIEW_PANEL, null);
				m_dfSiteNode.setSiteNodeContainer(siteNodeContainer);
			} catch (Exception e) {
				Rvlog.logger.error("! Error in creating the SiteLevel Component / " + e.getMessage());
			}

			mainfrontend.addDockable(sPlaceholder, m_dfSiteNode);
			mainfrontend.setHideable(m_dfSiteNode, false);
		}
		task.step(null);
	}

	/**
	 * The property dock is created whenever the setting allows it, but it is registered on
	 * mainfrontend only outside touch screens.
	 */
	private void initializePropertyPanel(RvTask task) {
		if (RvAppState.SETTING_WITH_PROPERTY_PANEL) {
			task.setLabelText(Translation.getString("MySurvey_Core.ttc.28"));
			Rvlog.logger.info("--> Properties view <--");
			// property DF
			m_dfPropertyView = new DF_PropertyView(this, "propertyComponent");
			m_dfPropertyView.setView(m_appState.propertyComponent());

			// on ne l'ajoute pas au mainfrontend si on est sur touchscreen
			if (!Feature.TOUCH_SCREEN.isAvailable()) {
				mainfrontend.addDockable("propertyComponent", m_dfPropertyView);
				mainfrontend.setHideable(m_dfPropertyView, false);
			}
		}

		task.step(null);

	}

	/**
	 * Uses m_paramManager_LORRANIX, which loadSitePathAndInitAppState fills under the same
	 * DEMOL_EDIT feature.
	 */
	private void initializeDemoDF() {
		Rvlog.logger.info("--> Demolition DF <--");
		if(!Feature.DEMOL_EDIT.isAvailable()) {return;}
		String sPath = "demolition";
		m_dfDemolition = new DF_Demolition(this,new bibliothek.util.Path(sPath), m_paramManager_LORRANIX);
		mainfrontend.addDockable(sPath, m_dfDemolition);
		mainfrontend.setHideable(m_dfDemolition, false);
	}
	/**
	 * Uses m_paramManager_Clash, filled in the COLLISION block of loadSitePathAndInitAppState.
	 */
	private void initializeClashDF() {
		Rvlog.logger.info("--> Clash DF <--");
		if(!Feature.COLLISION.isAvailable()) {return;}
		String sPath = "clash";
		m_dfClash = new DFClash(this,new bibliothek.util.Path(sPath), m_paramManager_Clash);
		mainfrontend.addDockable(sPath, m_dfClash);
		mainfrontend.setHideable(m_dfClash, false);
	}
	/**
	 * Built only in debug mode or inside the development environment; it receives the demolition
	 * settings manager, which is null when DEMOL_EDIT is off.
	 */
	private void initializeClippingDF() {
		Rvlog.logger.info("--> Clipping DF <--");
		if(!(Feature.DebugMode.isAvailable() || RvDebug.isDevelopmentEnvironment())) {return;}
		String sPath = "clipping";
		m_dfClipping = new DF_Clipping(this,new bibliothek.util.Path(sPath), m_paramManager_LORRANIX);
		mainfrontend.addDockable(sPath, m_dfClipping);
		mainfrontend.setHideable(m_dfClipping, false);
	}

	/**
	 * The group tree dock is built when the setting allows it, but it is registered on
	 * mainfrontend only outside touch screens.
	 */
	private void initializeGroupPanel(RvTask task) {
		if(RvAppState.SETTING_WITH_GROUP_TREE_PANEL){
			task.setLabelText(Translation.getString("MySurvey_Core.ttc.27"));
			Rvlog.logger.info("--> Group Treeview <--");
			String s = "groupbrowser";
			m_dfTreeGroup = new DF_TreeGroupView(this, new bibliothek.util.Path(s));
			if(!Feature.TOUCH_SCREEN.isAvailable()) {
				mainfrontend.addDockable(s, m_dfTreeGroup);
				mainfrontend.setHideable(m_dfTreeGroup, false);
			}
		}
		task.step(null);
	}

	/**
	 * The field is cleared at once and only set in the whenReady callback, so until the app state
	 * is ready no search dock exists and its users skip it.
	 */
	private void initializeSearchPanel() {
		Rvlog.logger.info("--> Search panel <--");
		String sPath = "searchbrowser";
		m_dfSearch=null;
		RvAppState.whenReady(appstate->{
			m_dfSearch = new DF_Search(this,new bibliothek.util.Path(sPath));
			mainfrontend.addDockable(sPath, m_dfSearch);
			mainfrontend.setHideable(m_dfSearch, false);
		},new RvNonTranslation("Launch Search"));
	}
	private void initializeSitePanel(RvTask task) {
		if(RvAppState.SETTING_WITH_SITE_TREE_PANEL) {
			task.setLabelText(Translation.getString("MySurvey_Core.ttc.26"));
			Rvlog.logger.info("--> Site Treeview <--");
			String t = "sitebrowser";
			m_dfTreeSite = new DF_TreeSiteView(this,new bibliothek.util.Path(t));
			mainfrontend.addDockable(t, m_dfTreeSite);
			mainfrontend.setHideable(m_dfTreeSite, false);
		}
		task.step(null);
	}

	/**
	 * The status bar is built in every mode but added to the frame and made visible only outside
	 * touch screens; its progress bar parts start hidden. Errors are logged so a broken status bar
	 * does not stop GUI creation.
	 */
	private void createStatusBar() {
		try {
				//Main status panel
				statusPanel = new MainStatusPanel(m_appState);
				statusPanel.setBorder(null);
				if(!Feature.TOUCH_SCREEN.isAvailable()) {
				this.getFrame().add(statusPanel,BorderLayout.SOUTH);
				}
				RvProgressBar mainProgressBar = statusPanel.get_TasksPanel().getprogressBar();
				mainProgressBar.setMyComponentsVisible(false);
				statusPanel.setVisible(!Feature.TOUCH_SCREEN.isAvailable());
		}catch (Exception e) {
			Rvlog.logger.error(e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}
	
	private int defaultLeftPanelWidth() {
		return Feature.TOUCH_SCREEN.isAvailable() ? RvGraphicalSettings.TOUCH_PANEL_LEFT_PANEL_WIDTH : 350;
	}
	
	/**
	 * A non-zero user icon size wins; otherwise the screen width decides. For example, a 1920 px
	 * screen is neither below 1200 nor above 2500, so it gets 32.
	 */
	private void setIconSize() {
		int iconSize=0;
		if (RvConfiguration.get_USERICONSIZE() != 0) {
			iconSize = RvConfiguration.get_USERICONSIZE();
		} else if (screenSize.width < screenWidthLittle) {
			iconSize = 16;
		} else if (screenSize.width > screenWidthHuge) {
			iconSize = 48;
		} else {
			iconSize = 32;
		}
		setCurrentIconSize(iconSize);
	}
	
	/**
	 * Creates one point-of-view dock per configured VIEW NUMBER, forced to one in single-view
	 * mode, when a second view cannot be shown, or on touch screens. Each view reads its name, RGB
	 * colour and eye icons from "VIEW n …" keys of the app configuration.
	 */
	private void createDockWindowsPOV(RvTask task) {
		// Creates the Point of View Windows

		int panoCount = (int) m_appState.configurationManager().getConfigurationItem("VIEW NUMBER");
		if(RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_SINGLE_VIEW || !(m_appState.canDisplaySecondPovView()) || Feature.TOUCH_SCREEN.isAvailable()){
			panoCount=1;
		}

		String viewname="";
		String viewstringRGB="";
		df_PovViews = new DF_PovView[panoCount];
		for (int viewIndex =0; viewIndex < panoCount; viewIndex++) {
			int viewNumber = viewIndex+1;
			String viewNumberString = String.valueOf(viewNumber);
			String pattern=Translation.getString("MySurvey_Core.ttc.panoViewCreation");
			task.setLabelText(MessageFormat.format(pattern,viewNumberString));
			Rvlog.logger.info(MessageFormat.format("--> Panoramic view {0} <--",viewNumber));
			String viewNumberNameID="VIEW "+viewNumberString;
			df_PovViews[viewIndex] = new DF_PovView(this,viewNumber,viewNumberNameID);

			// Each pane is produced by the app state through CREATE_POV_WINDOW_PANEL and tagged
			// with its zero-based index.
			RvPanelPointOfView pane = (RvPanelPointOfView) m_appState.processChangeInApplication(RvAppState.OperationType.CREATE_POV_WINDOW_PANEL,null);

				pane.setCustomId(viewIndex);
			pane.setMinimumSize(new Dimension(20,20));

			viewname = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID+" NAME");
			pane.setCustomKey(viewname);
			// The raw configured name is kept as the pane's custom key; the translated
			// "System.PanoView." entry becomes the display name used in the icon keys below.
			viewname=Translation.getString("System.PanoView."+viewname);

			
			viewstringRGB = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID+" COLOR");
			// The colour entry must hold three space-separated unsigned integers: "255 0 0" gives
			// Color(255, 0, 0). Fewer parts or non-numbers throw, and the caller's catch then ends
			// GUI creation.
			String[] tmpSplit = viewstringRGB.split(" ");
			int cR=Integer.parseUnsignedInt(tmpSplit[0].trim());
			int cG=Integer.parseUnsignedInt(tmpSplit[1].trim());
			int cB=Integer.parseUnsignedInt(tmpSplit[2].trim());
			Color viewColor = new Color(cR, cG, cB);
			pane.setCustomColor(viewColor);
			pane.setCustomName(viewname);

			// Eye icons of this view, falling back to the generic entries when the scan-specific ones are missing
			String unselectedIconScan = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID+" ICON DISPLAY SCAN");
			if(unselectedIconScan==null) {
				unselectedIconScan = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID+" ICON DISPLAY");
			}
			
			String hiddenunselectedIconScan = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID+" ICON HIDDEN SCAN");
			if(hiddenunselectedIconScan==null) {
				hiddenunselectedIconScan = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID+" ICON HIDDEN");
			}

			String unselectedIconUhd = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID+" ICON DISPLAY UHD");
			
			String hiddenunselectedIconUhd = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID+" ICON HIDDEN UHD");

			// The combined scan and UHD icons fall back to the scan icons when their own keys are
			// absent.
			String unselectedIconScanuhd = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID+" ICON DISPLAY "+RvPovItemHelper.displayScanUhdPrefix);
			
			String hiddenunselectedIconScanuhd = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID+" ICON HIDDEN "+RvPovItemHelper.displayScanUhdPrefix);
			if(unselectedIconScanuhd==null) {
				unselectedIconScanuhd=unselectedIconScan;
			}
			if(hiddenunselectedIconScanuhd==null) {
				hiddenunselectedIconScanuhd=hiddenunselectedIconScan;
			}
			

			// Maps each texture key, built from the state and the translated view name, to an icon
			// file; the POI entries reuse the scan icons.
			String[][] correspondances = {
					{"SCAN UNSELECTED "+viewname,unselectedIconScan},
					{"SCAN HIDDEN UNSELECTED "+viewname,hiddenunselectedIconScan},
					{"POI OFFICIAL UNSELECTED "+viewname,unselectedIconScan},
					{"POI OFFICIAL HIDDEN UNSELECTED "+viewname,hiddenunselectedIconScan},
					{"UHD UNSELECTED "+viewname,unselectedIconUhd},
					{"UHD HIDDEN UNSELECTED "+viewname,hiddenunselectedIconUhd},
					{"SCANUHD UNSELECTED "+viewname,unselectedIconScanuhd},
					{"SCANUHD HIDDEN UNSELECTED "+viewname,hiddenunselectedIconScanuhd}	
			};
			
			for (int keyIndex = 0; keyIndex < correspondances.length; keyIndex++) {
				String key = correspondances[keyIndex][0];
				String file= correspondances[keyIndex][1];
				RvAppState appState = m_appState;
				// Each texture is registered globally under its key.
				RvPovItem.setEyeIconTexture(key,Paths.get(file),appState);
			}
			
			
			df_PovViews[viewIndex].setView(pane);

			// Dock ids are "povview1", "povview2" and so on, one-based like the view numbers.
			mainfrontend.addDockable("povview" + viewNumberString, df_PovViews[viewIndex]);
			mainfrontend.setHideable(df_PovViews[viewIndex], false);
		
			
		}
		task.step(null);
	}
	
	/**
	 * Declares the 3D views through parallel arrays of key, title, path and dock id, which must
	 * all have the same length. Single-view mode or a disabled 3D setting store an empty array.
	 * When only the 3D panel itself is not allowed, the array has zero length but the toolbar 3D
	 * button is still created.
	 */
	private void createDockWindows3D(RvTask task) {
		task.setLabelText(Translation.getString("MySurvey_Core.ttc.32"));
		Rvlog.logger.info("--> Panoramic view 3D <--");
		String[] view3D_keys = new String[]{
				"MAIN_3D_VIEW"
		};
		String[] view3D_names = new String[]{
				RvTranslation.getString("DF_3DView.ttc.mainView3D")
		};
		String[] view3D_paths = new String[]{
				"View3D"
		};
		String[] view3D_dockIds= new String[] {
				"DF_3Dview"
		};

		int viewnumber3D = view3D_keys.length;
		if(!m_appState.canDisplay3DPanel()) {
			viewnumber3D=0;
		}
		if(!RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_SINGLE_VIEW && RvGraphicalSettings.SETTING_WITH_3DVIEW){
			df_3DViews = new DF_3DView[viewnumber3D];
			for (int viewIndex = 0; viewIndex < viewnumber3D; viewIndex++) {
	
				DF_3DView view = new DF_3DView(this, view3D_keys[viewIndex], view3D_names[viewIndex],viewIndex,view3D_paths[viewIndex]);
				mainfrontend.addDockable(view3D_dockIds[viewIndex], view);
				mainfrontend.setHideable(view, false);
				setView3D(view,viewIndex);
				
			}
			createToolBarIconButton3DView();
		}else {
			df_3DViews=new DF_3DView[0];
		}
		task.step(null);
	}
	
	/**
	 * True when the left component has zero width, that is when the right side takes the whole
	 * split pane.
	 */
	private boolean isSplitPaneExpanded() {
		boolean expanded = splitPane.getLeftComponent().getWidth()== 0;
		return expanded;
	}
	
	 /**
	  * Reads TASK and DEDICATED TASK PROGRESSION from mgr, passes half of that progression to
	  * adjustGUItoCurrentUserContext (40 gives 20), then launches the GUI and runs the app state's
	  * LAUNCH_GUI after-action. A null task or a failed adjustment returns false without
	  * launching.
	  */
	 public boolean setUserContextAndLaunch(final RvConfigurationManager mgr,final IRvProject mainProject) {
		 	RvTask task = (RvTask) mgr.getConfigurationItem("TASK");
			// The cast unboxes the stored value, so a missing entry throws NullPointerException
			// here.
			int dedicatedTaskProgression = (int) mgr.getConfigurationItem("DEDICATED TASK PROGRESSION");
			int taskProgressAtTheBeginningOfTheProcess=0;
			if(task!=null)
			{
				taskProgressAtTheBeginningOfTheProcess = task.getTaskProgress();
				taskProgressSoFar = taskProgressAtTheBeginningOfTheProcess;
				deltaTaskProgress = (float) dedicatedTaskProgression;
				
				float progressSlotDedicatedToGUIAdjustment = 0.5f;
				taskProgressSoFarFloat=taskProgressSoFar;
				if(!adjustGUItoCurrentUserContext(task,(int)(progressSlotDedicatedToGUIAdjustment*dedicatedTaskProgression),mainProject)) {return false;}
				
				task.step(null);
				launchGUI(mainProject);

				m_appState.performAfterAction(RvAppState.OperationType.LAUNCH_GUI,mgr);
			}else
			{
				Rvlog.logger.error("[CORE] Task is null and should not be!");
				return false;
			}

		 return true;
	}
	
	
	/**
	 * Opens the file and hands it to the stream version; I/O failures are logged and the current
	 * layout stays, while any other Throwable is rethrown unchanged.
	 */
	private void loadFrontEnd(Path fullPathToFile,final RvTask task,final int dedicatedTaskProgression) {
		try {
			Rvlog.logger.info("Try parsing following frontend config file : {}", fullPathToFile);
			Rvlog.logger.info("Reading " + fullPathToFile.toString());
			try (InputStream inputStream = Files.newInputStream(fullPathToFile)) {
				loadFrontEnd(inputStream, task, dedicatedTaskProgression);

			} catch (FileNotFoundException ex) {
				Rvlog.logger.error("Error in loading the front end "
						+ fullPathToFile.toString() + " : file doesn't exist");

			} catch (IOException ex) {
				Rvlog.logger.error("Error in loading the front end : \n"+ Rvlog.toString(ex));
			}
		}catch (Throwable e) {
			throw rethrow$(e);
		}
		
	}

	/**
	 * Replaces the dock layouts with the one read from the stream
	 * and advances the task by the dedicated progression.
	 */
	public void loadFrontEnd(InputStream inputStream,final RvTask task,final int dedicatedTaskProgression ) {
		int taskProgressSoFarTmp=0;
		// Progress is computed from the task's value at entry, so a null task skips the progress
		// update at the end.
		if(task!=null) {taskProgressSoFarTmp=task.getTaskProgress();}
		float taskProgressSoFarFloatTmp=taskProgressSoFarTmp;
		
		try {

			if (inputStream != null) {
				// Every stored layout setting is deleted first, so only the settings read from the
				// stream remain afterwards.
				Set<String> layouts = mainfrontend.getSettings();
				for (String key : layouts.toArray(new String[layouts.size()])) {
					mainfrontend.delete(key);
				}
	
				final InputSource inputSrc = new InputSource(inputStream);
				// the layout is read on the event dispatch thread
				if(SwingUtilities.isEventDispatchThread()) {
					
					// readXML changes Swing components, so off the event dispatch thread it goes
					// through invokeAndWait, which blocks until the layout has been applied.
					XElement xroot = XIO.read(inputSrc);
					mainfrontend.readXML(xroot);
							
				}else {
					SwingUtilities.invokeAndWait(() -> {
						try {
							XElement xRootAsync = XIO.read(inputSrc);
							mainfrontend.readXML(xRootAsync);
						} catch (Exception exception) {
							Rvlog.logger.error(exception.getMessage());
						}
					});
				}
						
				
			}
		} catch (IOException ex) {
			Rvlog.logger.error(ex.getLocalizedMessage());
		}
		catch (Exception e) {
			Rvlog.logger.error(e.getLocalizedMessage());

		}

		// Progress advances even when the stream was null or could not be parsed. For example,
		// with progress 40 and a dedicated 35 the task is set to 75; with 0 dedicated the integer
		// part does not change and nothing is set.
		if(task!=null){
			taskProgressSoFarTmp = (int) taskProgressSoFarFloatTmp;
			taskProgressSoFarFloatTmp = taskProgressSoFarFloatTmp + (float) dedicatedTaskProgression;
			if(taskProgressSoFarTmp != (int) taskProgressSoFarFloatTmp){
				task.setPercent(taskProgressSoFarFloatTmp);
			}
		}
	}

  // ==========================================================================
  // **************************************************************************

  private boolean adjustGUItoCurrentUserContext(@NotNull RvTask task, int dedicatedTaskProgression, IRvProject project) {
    // The two slots cover 0.95 of dedicatedTaskProgression; with 100, the frontend gets 35
    // and the projects get 60. The remaining 0.05 is not passed to any step here.
    final float progressSlotDedicatedToLoadFrontEnd = 0.35f;// 0,35;
    final float progressSlotDedicatedToLoadProjects = 0.60f;// 0,60
    task.setLabelText(Translation.getString("MySurvey_Core.ttc.37"));

    long timeStart = Rvlog.setStartTimeStamp();
    // frontend.xml, the DE folder, app.xml and Subscriptions.conf are all looked for under the
    // main project's computed user path.
    Path rootDir = mySurvey_Config.get_COMPUTED_USER_PATH(project, false);
    Rvlog.logger.info("root dir (User path) = " + rootDir);
    // The locator of every point-of-view dock is closed before the user layout is loaded.
    if (df_PovViews != null) {
      for (DF_PovView df_PovView : df_PovViews) {
        if (df_PovView != null)
          df_PovView.closeLocator();
      }
    }
    // The frontend is loaded before the DE folder check, so the layout is applied even when this
    // method later returns false; without a GUI there are no docks to lay out.
    if (appState().allowsGUI())
      loadFrontend(rootDir, task, (int) (progressSlotDedicatedToLoadFrontEnd * dedicatedTaskProgression), timeStart);

    String deDirectorySuffix = getFilenameManager()
        .getString("DE_DIRECTORY", "DE");
    Path deFolder = rootDir.resolve(deDirectorySuffix);
    // A DE folder that cannot be created stops the launch; setUserContextAndLaunch then returns
    // false.
    if (!RvUtilFile.ensureFolderExists(deFolder)) {
      Rvlog.logger.error(
          MessageFormat.format("[FATAL] le dossier de DE à {0} n'a pas pu être créé", deFolder.toString()));
      return false;
    }
    task.setLabelText(Translation.getString("MySurvey_Core.ttc.40"));
    {
      try {
        // The threshold is cast from the configuration; a missing or non-double entry throws and
        // is only logged, which also skips the zoom and display settings that follow it.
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
    // When app.xml is missing, the site level view is shown by hand. With SaveInDatabase
    // available, an app.xml is written from the current state at once, so later launches find one.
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
    // Subscriptions.conf is read before the share folder watcher starts, and its list reaches the
    // subscription manager before the projects load.
    List<SubscriptionObject> subsFromConf = SubscriptionsManager.loadSubscriptionConfList(sharesFileName, project);
    task.setLabelText(Translation.getString("MySurvey_Core.ttc.39"));

    this.startWatchingShareFolder();
    // Modal dialog box creation
    Rvlog.logger.info("--> create dialogs <--");
    createDialogs();

    // Reading app.xml is deferred until the app state is ready; when it was just generated above,
    // the freshly written file is the one read back.
    if (RvUtilFile.isExistingFile(appXmlFullPath)) {
      scheduleReadXML(appXmlFullPath);
    }
    // ---------- projects -----------
    SubscriptionsManager subManager = RvAppState.getCurrent().getSubscriptionMan();
    subManager.beforeLoadingProjects(subsFromConf);

    RvProjectManager projectManager = RvProjectManager.getCurrent();
    projectManager.setUserName(mySurvey_Config.get_USER_NAME());

    // Sixty percent of the dedicated progression goes to loading projects, for example 12 when 20
    // is dedicated.
    projectManager.loadProjectsAccordingToInitialStates(task,
        (int) (progressSlotDedicatedToLoadProjects * dedicatedTaskProgression), true);
    subManager.whenProjectsLoaded();
    Rvlog.doStamp("app.xml" + " loaded", timeStart);
    
    task.setLabelText(Translation.getString("MySurvey_Core.ttc.loadingattachedFiles"));
    // Clash and trajectory objects are read from JSON files in the project DE folder, after the
    // projects have loaded.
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
      // The user layout is used only when ReadUserFrontend is available and frontend.xml exists in
      // the folder; otherwise the default layout for the device type is loaded.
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

	/**
	 * Reads ClashableElements.json from the project DE folder as a JSON array of objects, turns
	 * each object into a ClashDEElement and registers it with the clash manager. A missing file is
	 * normal; a read error or empty content is logged and the method returns.
	 */
	private static void loadClashableObjects(@NotNull IRvProject project) {
		StringBuilder userDEFolder = new StringBuilder(project.getDE().DEDirectory());
		// The path is joined with a backslash, so the file name is built in Windows form.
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
		if (data == null) {
			Rvlog.logger.error("[LOAD CLASHABLE OBJECTS] File {} is empty!", fileName);
			return;
		}

		// The cast is unchecked: content that is not a list of maps fails with ClassCastException
		// here or inside the loop.
		@SuppressWarnings("unchecked") List<Map<String, Object>> listOfMaps = (List<Map<String, Object>>) data;
		List<ClashDEElement> clashElements = new ArrayList<>();
		for (Map<String, Object> map : listOfMaps) {
			clashElements.add(new ClashDEElement(map, project));
		}
		clashElements.forEach(clashElem -> RvClashManager.getInstance().addClashElement(clashElem, false));
	}

	/**
	 * Loads TrajectoryObjects.json from the DE folder into the current trajectory browser; parsing
	 * errors are logged and the browser keeps its previous list.
	 */
	private static void loadTrajectoryObjects(@NotNull IRvProject project) {
		// userDEFolder only appears in the log message; the file path itself comes from dirDE.
		StringBuilder userDEFolder = new StringBuilder(project.getDE().DEDirectory());
		String fileName = project.getDE().dirDE().resolve("TrajectoryObjects.json").toString();

		if (!RvUtilFile.isExistingFile(Path.of(fileName))) {
			Rvlog.logger.info("[LOAD TRAJECTORY OBJECTS] There is no TrajectoryObjects.json yet at {}", userDEFolder);
			return;
		}
		try {
			SaveData saveData = RvUtilParsing.readJson(Path.of(fileName), SaveData.class);
			List<TrajectoryData> trajectoryList = saveData.getTrajList();
			TrajectoryBrowser browser = TrajectoryBrowser.getCurrent();
			browser.setTrajectoryDataList(trajectoryList);
		} catch (Exception e) {
			Rvlog.logger.error(e.getMessage());
		}
	}

	/**
	 * Calling getInstance creates the demolition manager singleton at this point, in finalizeGUI,
	 * instead of on its first use.
	 */
	private void initDemolitionMan() {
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

 

	/**
	 * Does nothing without a GUI; otherwise it registers two actions for when the app state is
	 * ready: finalizeGUI builds menus and applies features, and postLaunchLater shows the frame.
	 */
	private void launchGUI(IRvProject mainProject) {
        if (!appState().allowsGUI()) {
            return;
        }
        RvAppState.whenReady(as -> finalizeGUI(mainProject), new RvNonTranslation("Launch GUI"));
        RvAppState.whenReady(as -> postLaunchLater(), new RvNonTranslation("Post Launch"));
    }

    private void finalizeGUI(IRvProject mainProject) {
        // -------- MAIN MENU -------------//
        try {

            // The menu bar is built on the event dispatch thread and waited for, so
            // applyLicenseFeatures below finds the File menu items already created.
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
        // Touch screens always go full screen and hide the menu bar; on desktops, full screen
        // depends on the forced flag.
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
    // Errors while building the menus are logged, and the frame keeps its previous menu bar.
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
    // The frame is shown after pending events have run, and postLaunch then runs on the event
    // dispatch thread as well.
    SwingUtilities.invokeLater(() -> {
      // display app
      getFrame().setVisible(true);
      getFrame().toFront();
      Rvlog.doStamp("postLaunch ", Rvlog.s_timeAt_Applicationstart);
      postLaunch();
    });
  }

  /**
   * Refreshes the browsers and ortho panels, links the status bar widgets to the app state,
   * centres the site view, shows the warning dialog, and in no-project mode offers to import the
   * files given at launch.
   */
  private void postLaunch() {
    if (m_appState.siteBrowser() != null) {
      m_appState.siteBrowser().synchronizeHard();
    }
    if (m_appState.groupBrowser() != null) {
      m_appState.groupBrowser().synchronizeHard();
    }

		// defaultIfNull gives null when there is no site level dock, which skips the ortho
		// refresh.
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
    // Coordinate fields and constraint buttons are linked only when the status panel has a
    // coordinate panel.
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
    // Plugging the coordinate panel is deferred until the app state is ready. It is skipped when
    // the status panel has no coordinate panel.
    if (coordPanel != null)
      RvAppState.whenReady(coordPanel::plugToApplicationState,  new RvNonTranslation("Plug App State"));

    ArrayList<RvProject> projects = (ArrayList<RvProject>) RvProjectManager.getCurrent().getProjects(RvProject.class);
    WarnDialog.initializeIfNeeded(getFrame(), projects);
    
    // In no-project mode, the files listed by MySurveyNoProject are collected and offered for
    // import.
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
    // The component is visible and enabled only when both flags are true. A missing licence either
    // puts the licence level in a tooltip or, if disabled features are hidden, hides the
    // component; a missing hardware only adds a tooltip. A null component, such as an import entry
    // never built on touch screens, is ignored.
    if (c == null) {
      return;
    }
    boolean bEnabled = (bLicenseOK && bHardwareOK);

    // Visibility is reset first, so a component hidden by an earlier call becomes visible again
    // once its licence is back.
    c.setVisible(true);
    c.setEnabled(bEnabled);
    
    if (bEnabled) {
      return;
    }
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
    // Called from finalizeGUI and again after the licence dialog closes; each call also refreshes
    // the frame title from the configuration.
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
    // The sharing entry is enabled by either the Sharing or the Subscription feature.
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
    // Only calls shutdown, which ends the JVM; no new instance is started here.
    shutdown();
  }

  /**
   * perform the necessary tasks for shutting down the application, then exits
   * the JVM
   */
  public void shutdown() {
    // Saves the layout, app.xml and user config, stops the UI and database, unloads projects and
    // stamps the access file. The finally block then releases a float licence token, quits JavaFX,
    // closes the logs and exits with SUCCESS, even when a step above throws.
    try {
      // Properly shutdown application.
      MySurvey_Application.disconnect();
      MySurvey_Application.deleteLockFile();

      MySurveyAppState.getCurrent().getSubscriptionMan().savePreferences();

      m_appState.stopUI();

      MySurveyProject mainProject = RvProjectManager.getCurrent().getMainProject(MySurveyProject.class);

      // Layout and app.xml are written only when ReadUserFrontend is available and a main project
      // exists; the layout part only in GUI mode.
      if (Feature.ReadUserFrontend.isAvailable() && mainProject != null) {
        // write frontend part
        Path rootDir = mySurvey_Config.get_COMPUTED_USER_PATH(mainProject, false);
        if (m_appState.allowsGUI())
          writeXML_Frontend(rootDir);
        writeXML_APP(rootDir.resolve("app.xml"));
      }
      // The frame state is stored before writeUserConfig so the next launch can restore maximized
      // or full-screen state; a headless run has no frame.
      if (!GraphicsEnvironment.isHeadless())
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
      // The uptime since application start is logged and written to the access stamp file.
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
      System.exit(RvApplication.ExitCode.SUCCESS.ordinal());
    }
	}

	/**
	 * Writes the current dock layout to frontend.xml in rootDir, the file loadFrontend reads at
	 * the next launch; write errors are logged so shutdown continues.
	 */
	private void writeXML_Frontend(Path rootDir) {
		XElement xroot = FrontendXElement();
		try (FileWriter outFile = new FileWriter(rootDir.resolve("frontend.xml").toFile())) {
			PrintWriter out = new PrintWriter(outFile);
			out.println(xroot.toString());
		} catch (IOException e) {
			Rvlog.logger.error("Error while writing frontend before shutdown.");
			Rvlog.logger.error(Rvlog.toString(e));
			Rvlog.logger.error("proceeding...");
		}
	}

	/**
	 * Writes the same layout XML as UTF-8 bytes to a caller-owned stream, which is neither flushed
	 * nor closed here.
	 */
	public void writeXML_Frontend(OutputStream outputStream) {
		XElement xroot = FrontendXElement();
		try {
			outputStream.write(xroot.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Rvlog.logger.error("Error while writing frontend before : " + Rvlog.toString(e));
		}
	}

	/**
	 * Wraps the frontend's layout under a root element named "layout", the form that loadFrontEnd
	 * later reads back through XIO.
	 */
	private XElement FrontendXElement() {
		XElement xroot = new XElement("layout");
		mainfrontend.writeXML(xroot);
		return xroot;
	}
	
	
	/**
	 * Ends logging, deletes the last error log when it is empty, keeps the 10 newest log files,
	 * and removes a file literally named "${sys" from the application folder, or from its parent
	 * inside the development environment.
	 */
	private void shutdownLogs() {
		Rvlog.logger.exit();
		Rvlog.release();
		boolean success = false;
		File errlogFile = mySurvey_Config.get_APP_LastErrlogfile().toFile();
		if(errlogFile.exists()) {
			double bytes = errlogFile.length();
			if(bytes==0d) {
				// no bytes the last file, I want to delete it ...
				success = errlogFile.delete();
				// If File.delete fails, Files.delete is tried to obtain an exception with the
				// cause, which is logged at debug level if the logger still exists.
				if(!success) {
					System.err.println("can't delete empty error log file : "+mySurvey_Config.get_APP_LastErrlogfile());
					try {
						Files.delete(errlogFile.toPath());
					} catch (IOException e) {
						if(Rvlog.logger!=null) Rvlog.logger.debug(Rvlog.toString(e));
					}
				}
			}
		}
		// keep only the 10 last log files :
		Rvlog.deleteOldestLogs(10);
		
		// delete ${sys
		String fname = "${sys";
		if(RvDebug.isDevelopmentEnvironment()) {
			File appPath = new File(mySurvey_Config.get_APPLICATION_PATH());
			String parentFolder = appPath.getParent();
			fname = parentFolder + File.separator + fname;
		} else {
			fname = mySurvey_Config.get_APPLICATION_PATH() + fname;
		}
		
		File f = new File(fname);
		if(f.exists()) f.delete();
	}

	
	/**
	 * Reads TASK and POVviewIndex from mgr; an index below 0 does nothing. Otherwise it labels the
	 * task with the one-based view number and locator name, refreshes the dock title and buttons,
	 * and shows the dock or closes its locator according to the panel's shown flag.
	 */
	public void ChargementVuesTermine(RvConfigurationManager mgr) {
		
		String locName = "";
		RvTask task = (RvTask)mgr.getConfigurationItem("TASK");
		int index = ((Integer)mgr.getConfigurationItem("POVviewIndex")).intValue();
		if(index > -1) {
			DF_PovView df = df_PovViews[index];
			RvPanelPointOfView povpanel  = df.panel();
			if( povpanel.locator() != null ) {
				locName = " ("+povpanel.locator().name()+")";
			}
			task.setLabelText(Translation.getString("MySurvey_Core.ttc.41")+(index + 1)+locName);
			df.setTitleAccordingToCurrentLocator();
			// met a jour les boutons :
			df.updateButtons();
			// affiche/ferme la docked frame :
			if(povpanel.isShown()) {
				df.doShow(false);
			} else {
				df.closeLocator();
			}
		}
	}

	
	/**
	 * Defers readXML until the app state is ready; no task is passed, so no progress is reported.
	 */
	public void scheduleReadXML(Path fileinPath) {
		RvAppState.whenReady(appState -> readXML(fileinPath, null), new RvNonTranslation("App.xml ..."));
	}
	
	/**
	 * Returns false when the file cannot be opened; otherwise the result of the stream version.
	 */
	public boolean readXML(@NotNull Path pathXML, @Nullable RvTask task) {
		try( InputStream inputStream = Files.newInputStream(pathXML) ) {
			return readXML(inputStream, task);
		} catch (IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}
	
	/**
	 * Parses app.xml and restores, in this order, project state, point-of-view docks, 3D views,
	 * the site level view, frame bounds, then configuration and tree views. Parse failures return
	 * false; failures in the last step are logged and true is still returned.
	 */
	public boolean readXML(@NotNull InputStream inputStream, @Nullable RvTask task) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		Document dom = null;
		try {
			// no DOCTYPE, so no external entities
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			db = dbf.newDocumentBuilder();
			dom = db.parse(inputStream);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}		 
		
		if(dom == null) return false;
		Rvlog.logger.debug("app.xml : dom.getDocumentElement().normalize();");
		dom.getDocumentElement().normalize();
		Element docEle = dom.getDocumentElement();
		
		NodeList povviewnodes = docEle.getElementsByTagName("povview");
		
		RvProjectManager.getCurrent().readXML(docEle);
		
		// point of view docks
		if( Feature.ReadUserFrontend.isAvailable()
				&& df_PovViews != null
				&& !RvUtil.isNullOrEmpty(povviewnodes)) {
			// Each povview element carries its own index; indices beyond the number of created
			// docks are skipped, which covers files saved with more views than this session has.
			for(int i = 0 ; i < povviewnodes.getLength() ; i++) {
				Element el = (Element)povviewnodes.item(i);
				int index = RvXmlHelper.getIntValue(el, "index");
				if(index >= df_PovViews.length)
					continue;
				DF_PovView povViewDF = df_PovViews[index];
				if(povViewDF != null) {
					String locName = povViewDF.getLocatorNameAddition();
					if(task!=null) task.setLabelText(Translation.getString("MySurvey_Core.ttc.42")+(index + 1)+locName);
					Rvlog.logger.info( Translation.getString("MySurvey_Core.ttc.42")+(index + 1)+locName);
					if(task!=null) task.setLabelText(Translation.getString("MySurvey_Core.ttc.41")+(index + 1)+locName);
					povViewDF.readXML(el, task);
				}
			}
		} else {
			if(task!=null) task.step(null);
		}
		
		
		Rvlog.logger.debug("app.xml : docEle.getElementsByTagName(view3D)");
		NodeList view3Dnodes = docEle.getElementsByTagName("view3D");
		if(getViews3D() != null && appState().canDisplay3DPanel() && view3Dnodes != null && view3Dnodes.getLength() > 0) {
			for(int i = 0 ; i < view3Dnodes.getLength() ; i++) {
				Element el = (Element)view3Dnodes.item(i);
				// A 3D view element whose index cannot be read keeps -1 and is skipped below.
				int index = -1;
				try {
					index = RvXmlHelper.getIntValue(el, "index");
				} catch(Exception e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
				if(index == -1 || index >= getViews3D().length) {
					continue;
				}
				RvPanel3D panel3D = getView3D(index).panel();
				if(task!=null) task.setLabelText(Translation.getString("MySurvey_Core.ttc.43")+(index+1));
				Rvlog.logger.debug("app.xml : df_3DView["+index+"].panel().readXML");
				panel3D.readXML(el, task);
				// The shown flag just read from the file decides whether the dock is shown or
				// closed.
				if(panel3D.isShown()) {
					df_3DViews[index].doShow();
				} else {
					getView3D(index).doClose();
				}
			}
		}
		
		// When the 3D panel is not allowed, any existing 3D docks are closed whatever the file
		// says.
		if( !appState().canDisplay3DPanel() && getViews3D() != null ) {
			for(int i = 0 ; i < getViews3D().length ; i++) {
				// je n'ai pas de panel3D dans ce mode => s'il existe, je le ferme
				getView3D(i).doClose();
			}
		}
		
				
		
		// sitelevelview
		NodeList sitelevelviewnodes = docEle.getElementsByTagName("sitelevelview");
		if(!RvUtil.isNullOrEmpty(sitelevelviewnodes)) {
			Element el = (Element)sitelevelviewnodes.item(0);
			if(task!=null) task.setLabelText(Translation.getString("MySurvey_Core.ttc.45"));
			RvSiteNodeContainer siteNodeContainer = m_dfSiteNode != null ? m_dfSiteNode.getSiteNodeContainer() : null;
			if(siteNodeContainer != null) siteNodeContainer.readXML(el);
			// Showing or closing the dock and hiding the default docks are queued on the event
			// dispatch thread, after the container has read its state.
			SwingUtilities.invokeLater(() -> {
				if(siteNodeContainer != null && siteNodeContainer.isShown()) {
					m_dfSiteNode.doShow();
				} else if(m_dfSiteNode != null) {
					m_dfSiteNode.doClose();
				}
				showHideDefaultDocks();
			});
		}

		// main frame size & location
		if(task!=null) task.setLabelText(Translation.getString("MySurvey_Core.ttc.46"));
		NodeList mainframenodes = docEle.getElementsByTagName("mainframe");
		if(mainframenodes != null && mainframenodes.getLength() > 0 && !GraphicsEnvironment.isHeadless()) {
			Element el = (Element)mainframenodes.item(0);

			int extendedState = RvXmlHelper.getIntValue(el, "extendedstate");
			int x = RvXmlHelper.getIntValue(el, "x");
			int y = RvXmlHelper.getIntValue(el, "y");
			int w = RvXmlHelper.getIntValue(el, "w");
			int h = RvXmlHelper.getIntValue(el, "h");

			// Bounds are applied before the extended state, so a maximized frame keeps the saved
			// normal bounds for when it is restored.
			getFrame().setBounds(x, y, w, h);
			getFrame().setExtendedState(extendedState);
		}
		
		if(task!=null) task.setLabelText(Translation.getString("MySurvey_Core.ttc.47"));
		try {
			// Errors in these last steps are caught as Throwable and logged; the method still
			// returns true.
			mySurvey_Config.readXML(docEle);
			m_appState.readXML_SiteStructureTreeview(docEle);
			m_appState.readXML_GroupsTreeview(docEle);
		} catch (Throwable e) {
			Rvlog.logger.error("a riiveeer");
			Rvlog.logger.error( Rvlog.toString(e) );
		}
		
		return true;
	}
	
	public void writeXML_APP(String fileoutName) {
		writeXML_APP( Paths.get(fileoutName) );
	}
	
	/**
	 * Errors are logged rather than thrown, so callers such as shutdown carry on.
	 */
	public void writeXML_APP(Path pathOut) {
		try {
			StreamResult result = new StreamResult(pathOut.toFile());
	
			writeXML_APP(result);
		} catch (Exception e) {
			Rvlog.logger.error("Error while writing the app.xml file : ");
			Rvlog.logger.error( Rvlog.toString(e) );
		}
	}
	
	public void writeXML_APP(DataOutputStream streamOutput) {

		// Same as the path version but for a caller-owned stream, which is not closed here.
		try {
			StreamResult result = new StreamResult(streamOutput);
			
			writeXML_APP(result);
		} catch (Exception e) {
			Rvlog.logger.error("Error while writing the app.xml to the stream.");
			Rvlog.logger.error( Rvlog.toString(e) );
		}
	}
	
	/**
	 * Builds an ApplicationContext document from the configuration, every point-of-view panel,
	 * every 3D panel, the site level view, project data, frame bounds and the tree views, then
	 * writes it indented by 6 spaces. If the configuration cannot write its part, nothing is
	 * written at all.
	 */
	private void writeXML_APP(StreamResult result) throws ParserConfigurationException, TransformerException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;

		docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.newDocument();
		// create the Context application
		Element xml_ApplicationContext = doc.createElement("ApplicationContext");
		doc.appendChild(xml_ApplicationContext);

		if(!mySurvey_Config.writeXML(xml_ApplicationContext)) {
			Rvlog.logger.error("There was an error writing app.xml. aborting.");
			Rvlog.logger.error(">> Please read log above.");
			return;
		}
		
		// povView(s)
		if(df_PovViews != null) {
			// createDockWindowsPOV fills every slot, so each point-of-view panel writes its own
			// element here.
			for(int i = 0 ; i < df_PovViews.length ; i++) {
				RvPanelPointOfView panel = df_PovViews[i].panel();
				panel.writeXML(doc, xml_ApplicationContext);
			}
		}

		// 3Dview
		if(getViews3D() != null) {
			for(int i = 0 ; i < getViews3D().length ; i++) {
				RvPanel3D panel = getView3D(i).panel();
				panel.writeXML(doc, xml_ApplicationContext);
			}
		}
		
		// map2D
		RvSiteNodeContainer siteNodeContainer = m_dfSiteNode != null ? m_dfSiteNode.getSiteNodeContainer() : null;
		if(siteNodeContainer != null) siteNodeContainer.writeXML(doc, xml_ApplicationContext);

		RvProjectManager.getCurrent().writeXML_APP(xml_ApplicationContext);

		// main frame size
		if (!GraphicsEnvironment.isHeadless()) {
			// The element names extendedstate, x, y, w and h match those readXML reads back.
			Element xml_mainframe = doc.createElement("mainframe");
			xml_ApplicationContext.appendChild(xml_mainframe);

			Element xml_mainframe_extendedstate = doc.createElement("extendedstate");
			xml_mainframe_extendedstate.appendChild(doc.createTextNode(String.valueOf(getFrame().getExtendedState())));
			xml_mainframe.appendChild(xml_mainframe_extendedstate);

			Element xml_mainframe_x = doc.createElement("x");
			xml_mainframe_x.appendChild(doc.createTextNode(String.valueOf(String.valueOf(getFrame().getX()))));
			xml_mainframe.appendChild(xml_mainframe_x);

			Element xml_mainframe_y = doc.createElement("y");
			xml_mainframe_y.appendChild(doc.createTextNode(String.valueOf(String.valueOf(getFrame().getY()))));
			xml_mainframe.appendChild(xml_mainframe_y);

			Element xml_mainframe_w = doc.createElement("w");
			xml_mainframe_w.appendChild(doc.createTextNode(String.valueOf(String.valueOf(getFrame().getWidth()))));
			xml_mainframe.appendChild(xml_mainframe_w);

			Element xml_mainframe_h = doc.createElement("h");
			xml_mainframe_h.appendChild(doc.createTextNode(String.valueOf(String.valueOf(getFrame().getHeight()))));
			xml_mainframe.appendChild(xml_mainframe_h);
		}
		
		
		m_appState.writeXML_SiteStructureTreeview(doc, xml_ApplicationContext);
		m_appState.writeXML_GroupsTreeview(doc, xml_ApplicationContext);
		
		// Null nodes are removed from the document before it is serialised.
		RvXmlHelper.deleteNullNode(doc);
		
		// write the content into xml file
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "6");
        DOMSource source = new DOMSource(doc);
        transformer.transform(source, result);
	}
	
	/**
	 * Binary form of the view state: the app state, then for povview1 and povview2 the locator
	 * name (a single space when none) and "opened" or "closed", then the site level URL and state
	 * if present, then the extended state and normal bounds as ints. Requires at least two
	 * point-of-view docks.
	 */
	public void write(DataOutputStream out) throws IOException {
		m_appState.write(out);
		
		String opened = "opened";
		String closed = "closed";

		// first point of view
		RvPanelPointOfView panel = df_PovViews[0].panel();
		out.writeUTF("povview1");
		RvPov pov1 = panel.canvas().getPointOfView();
		RvLocator locator = pov1.usedLocator();
		if( locator != null )
			out.writeUTF(locator.name());
		else 
			out.writeUTF(" ");
		
		if(mainfrontend.isShown(df_PovViews[0]))
			out.writeUTF(opened);
		else
			out.writeUTF(closed);

		// second point of view
		panel= df_PovViews[1].panel();
		out.writeUTF("povview2");
		pov1 = panel.canvas().getPointOfView();
		locator = pov1.usedLocator();
		if( locator != null )
			out.writeUTF(locator.name());
		else 
			out.writeUTF(" ");
		
		if(mainfrontend.isShown(df_PovViews[1]))
			out.writeUTF(opened);
		else
			out.writeUTF(closed);
		
		// site level view
		RvSiteNodeContainer siteNodeContainer = m_dfSiteNode != null ? m_dfSiteNode.getSiteNodeContainer() : null;
		if(siteNodeContainer != null) {
			out.writeUTF("sitelevelview");
			out.writeUTF( siteNodeContainer.currentUrl().toString() );

			if(isVisibleViewMap2D()) 
				out.writeUTF(opened);
			else 
				out.writeUTF(closed);
		}
		

		// frame size & location
		out.writeInt(getFrame().getExtendedState());
		// The frame is set back to normal before its bounds are read, so x, y, width and height
		// are the non-maximized values; the frame stays un-maximized afterwards.
		getFrame().setExtendedState(JFrame.NORMAL);
		out.writeInt(getFrame().getX());
		out.writeInt(getFrame().getY());
		out.writeInt(getFrame().getWidth());
		out.writeInt(getFrame().getHeight());
	}

	/**
	 * Reads the launch file line by line as TAG::value pairs into m_filenameManager; a line
	 * without "::" is stored with an empty value, and EDIT_BUTTON lines accumulate into a list. A
	 * second pass normalises RESOURCE_DIRECTORY, sets the module modes from 0/1 values and
	 * rewrites EDIT_BUTTON entries with translated tooltips; features are then refreshed from
	 * these modes.
	 */
	private void load_forClasspath(String filename) {
		try
		{
			String line = null;
			try (FileReader fileReader = new FileReader(filename)) 
			{
				BufferedReader bufferedReader = new BufferedReader(fileReader);

				while ((line = bufferedReader.readLine()) != null) 
				{
		        String tag;
		        String dataStr;
		        //----------------------------------------------------------------------------------------------------
						if ( line.contains("::") )
						{
							// Only the parts before and after the first "::" are used: "A::B::C"
							// gives tag A and value B.
							String tmpSplit[] = line.split( "::" );
							tag		= tmpSplit[0];
							dataStr	= tmpSplit[1];
						}
						else
						{
							tag		= line;
							dataStr	= "";           	
						}
						
						if ( !tag.equals("") )
						{
							if(tag.equals("EDIT_BUTTON"))
							{
								ArrayList<String> lstButtonItem = null;
								
								// The first EDIT_BUTTON line creates the list and later ones
								// append to it, keeping the launch file's order.
								if(!this.getFilenameManager().containsConfigurationItem(tag))
								{
									lstButtonItem = new ArrayList<String>();
									this.getFilenameManager().setConfigurationItem(tag, lstButtonItem);	
								}
								else
									lstButtonItem = (ArrayList<String>)this.getFilenameManager().getConfigurationItem(tag);
								
                lstButtonItem.add( dataStr );
							}
							else
								this.getFilenameManager().setConfigurationItem( tag, dataStr.trim() );	
						}
					}
					bufferedReader.close();

					// The debug config is reset before the loop, so only DEBUG_MODE 1 turns it on.
					RvFunctionManager.setDebugConfig( false );
					for( int j = 0 ; j < this.getFilenameManager().nbConfigurationItems() ; j++ )
					{
						String key = (String)getFilenameManager().configurationItemKey( j );
						switch (key)
						{
						case "RESOURCE_DIRECTORY":
							{
								String validPath = (String)this.getFilenameManager().getConfigurationItem( "RESOURCE_DIRECTORY" );
								// Adds a trailing separator when missing, so "res" becomes "res/"
								// where the separator is a slash.
								if( !validPath.endsWith(File.separator) ) this.getFilenameManager().setConfigurationItem( "RESOURCE_DIRECTORY", validPath + File.separator );
							} break;
						//------------------------------------------------------------------------------
						case "DEBUG_MODE":
							{
								String str = (String)this.getFilenameManager().getConfigurationItem( key );
								// Mode values are parsed as integers after trimming; a non-number
								// throws NumberFormatException, which the outer catch rethrows
								// unchanged.
								int val = Integer.parseInt(str.trim());
								if( val == 1 )
								{
									RvFunctionManager.setDebugConfig( true );
									Rvlog.logger.info("mode 'DEBUG' activé depuis LAUNCH.TXT et autorisé par la licence.");
								}
							} break;
						//------------------------------------------------------------------------------
						case "TAG_MODE":
							{
								String str = (String)this.getFilenameManager().getConfigurationItem( key );
								int val = Integer.parseInt(str.trim());
								RvFunctionManager.setTagMode( val == 1);
							} break;
						//------------------------------------------------------------------------------
						case "PLANNING_MODE":
							{
								String str = (String)this.getFilenameManager().getConfigurationItem( key );
								int val = Integer.parseInt(str.trim());
								RvFunctionManager.setPlanningMode( val == 1 );
							} break;
							//------------------------------------------------------------------------------
						case "MY4DSIMPLE_MODE":
							{
								String str = (String)this.getFilenameManager().getConfigurationItem( key );
								int val = Integer.parseInt(str.trim());
								RvFunctionManager.setMy4DSimpleMode(val == 1);
							} break;
							//------------------------------------------------------------------------------
						case "MY4DEXTENDED_MODE":
							{
								String str = (String)this.getFilenameManager().getConfigurationItem( key );
								int val = Integer.parseInt(str.trim());
								RvFunctionManager.setMy4DExtendedMode(val == 1);
							} break;
							//------------------------------------------------------------------------------
						case "MY4DSTATIC_MODE":
							{
								String str = (String)this.getFilenameManager().getConfigurationItem( key );
								int val = Integer.parseInt(str.trim());
								RvFunctionManager.setMy4DStaticMode( val == 1 );
							} break;
							//------------------------------------------------------------------------------
						case "DAC_MODE":
							{
								String str = (String)this.getFilenameManager().getConfigurationItem( key );
								int val = Integer.parseInt(str.trim());
								RvFunctionManager.setDACMode( val == 1 );
							} break;
						//---------------------------------------------------------------------------------------------------------
						case "EDIT_BUTTON":	
							{				
								@SuppressWarnings( "unchecked" ) ArrayList<String> lstButtonItem = (ArrayList<String>) this.getFilenameManager().getConfigurationItem( key );
								// Remplace le texte d'aide de chaque bouton par sa traduction si elle existe.
								// Format : className#actionCmd#baseicon#tooltiptext[#classId[#classParams]]
								ArrayList<String> lstButtonItemCorr = new ArrayList<String>();
								Iterator<String> itr = lstButtonItem.iterator();
								while( itr.hasNext() )
								{
									String buttonDescription = itr.next();
									String[] descrSplit = buttonDescription.trim().split( "#" );
									String buttonDescriptionCorr = "";
									
									String className	= descrSplit[0].trim();
									String actionCmd	= descrSplit[1].trim();
									String baseicon		= descrSplit[2].trim();
									String tooltiptext	= descrSplit[3].trim();
									
									int classId = -1;
									// Missing fifth and sixth fields default to -1 and an empty
									// string, so each rewritten entry has six fields:
									// "C#cmd#icon#tip" becomes "C#cmd#icon#<tooltip>#-1#".
									if( descrSplit.length >= 5 )
										classId = Integer.parseInt( descrSplit[4].trim() );
									
									String classParams = "";
									if( descrSplit.length >= 6 )
										classParams = descrSplit[5].trim();
									
									//--------------
									String ttctooltiptext = Translation.getString( "System.Edit_Button.ttc." + actionCmd );
									// A translation starting with "!" counts as missing; the
									// launch file's own tooltip then replaces it unless that
									// tooltip is empty.
									if( ttctooltiptext.startsWith("!") && ( !tooltiptext.equals("")) )
									{
										ttctooltiptext = tooltiptext;
									}
									buttonDescriptionCorr = className + "#" + actionCmd + "#" + baseicon + "#" + ttctooltiptext  + "#" + String.valueOf(classId)  + "#" + classParams;
									
									descrSplit = null;
									lstButtonItemCorr.add( buttonDescriptionCorr );
								}					
								this.getFilenameManager().setConfigurationItem( key, lstButtonItemCorr );									
							} break;
						//---------------------------------------------------------------------------------------------------------
						default:
						}
					}
				}
				catch (FileNotFoundException ex) 					{Rvlog.logger.error("Error in loading for classpath : " + Rvlog.toString( ex ));
				}
				catch (IOException ex) 										{Rvlog.logger.error("Error while reading file " + filename);}  

			// Runs once the file has been read or its read error logged.
			RvFunctionManager.updateFeaturesFromLaunchFileMode();
		}
		catch (Throwable thrown)
		{
			// Rethrows without wrapping, so any error from parsing the launch file reaches
			// loadSitePathAndInitAppState and its caller.
			throw rethrow$(thrown);
		}
	}
  
  /**
   * Shows a newly built dialog when none exists, otherwise disposes the existing one; both paths
   * update the toolbar button.
   */
  public void toggleDisplayParamsDialog() {
    if (!isDisplayParamDialogCreated()) {
      createDialogDisplayParameters().setVisible(true);
    }
    else {
      destroyDialogDisplayParameters();
    }
  }

  public void splitPane_TogglePosition() {
    if (getToolBarsPanel() != null) {
      getToolBarsPanel().splitPaneTogglePosition();
    }
  }

  void updateButtons(String actionName) {
    if (getToolBarsPanel() != null) {
      getToolBarsPanel().updateButtons(actionName);
    }
  }

  /**
   * Turns the laser distance and the 3D cursor on station windows on or off together, then
   * refreshes the toolbar buttons.
   */
  public void setDistanceLaserEnabled(boolean value) {
    m_appState.setDistanceEnabled(value);
    m_appState.setShowCursor3DOnStationWindows(value);
    // Mettre à jour les boutons
    updateButtons(null);
	}

  public void toggleDistanceLaserEnabled() {
    setDistanceLaserEnabled(!m_appState.getDistanceEnabled());
  }

  /**
   * Delegates to the toolbar panel; before the panel exists nothing changes.
   */
  public void enableHookPOVs(boolean value) {
    if (getToolBarsPanel() != null) {
      getToolBarsPanel().enableHookPOVs(value);
    }
  }

  public void toggleHookPOVs() {
    enableHookPOVs(!m_appState.isHookPOVs());
  }

  public void setShowStationSCAN(boolean value) {
    m_appState.setShowStationsSCAN(value);
	  // Mettre à jour les boutons
    updateButtons(null);
  }

  public void toggleShowStationSCAN() {
    setShowStationSCAN(!m_appState.getShowStationsSCAN());
  }

  public void setShowStationsUHD(boolean value) {
    m_appState.setShowStationsUHD(value);
	  // Mettre à jour les boutons
    updateButtons(null);
  }

  public void toggleShowStationsUHD() {
    setShowStationsUHD(!m_appState.getShowStationsUHD());
  }

  /**
   * Stores the magnetism flag on the edit context, then refreshes the coordinate panel buttons and
   * the toolbar; the status panel must have a coordinate panel here.
   */
  public void setMagnetEnabled(boolean value) {
    RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
    editContextManager.setUseMagnetism(value);
    statusPanel.get_CoordinatePanel().updateButtonsState();
    statusPanel.get_CoordinatePanel().updateButtonsState();
	  // Mettre à jour les boutons
    updateButtons(null);
  }

  public void toggleMagnetEnabled() {
    RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
    setMagnetEnabled(!editContextManager.isMagnetismUsed());
  }

  /**
   * true switches the edit action to TRANSLATE, false back to DEFAULT.
   */
  public void setTranslationEnabled(boolean value) {
    if (value) {
      m_appState.setCurrentActionType(RvEditMode.ActionType.TRANSLATE);
    }
    else {
      m_appState.setCurrentActionType(RvEditMode.ActionType.DEFAULT);
    }
	  // Mettre à jour les boutons
    updateButtons(null);
  }

  /**
   * enableManipulator answers false when translation is already active, so a second press resets
   * to DEFAULT and turns translation off.
   */
  public void toggleTranslationEnabled() {
    setTranslationEnabled(enableManipulator(RvEditMode.ActionType.TRANSLATE));
  }

  /** Indique si le mode d'edition demande (TRANSLATE, ROTATE) peut etre active sur l'entite selectionnee
   */
  private boolean enableManipulator(RvEditMode.ActionType type) {
    // True only when a selected element exists, can move in space, allows the action type, and
    // that type is not already active. An element inside an assembly has its assembly root
    // selected instead, so the whole assembly moves.
    RvEditContextManager editCont = RvEditContextManager.getCurrent();
    boolean bEnable = false;
    // Activation de la manipulation si l'entité la permet dans ce type.
    if ((editCont != null) && (editCont.actionType != type) && (editCont.concernedDENode() != null)
        && editCont.concernedDENode().isSpaceMovable()
        && editCont.concernedDENode().allowsActionType(type, null)) {
      // OK. On active la manipulation !
      bEnable = true;
      // On met à jour le contexte d'édition si besoin. pour intervenir sur l'assemblage parent.
      RvDEElement selectedElem = editCont.concernedDENode();
      if (selectedElem.isOrBelongsToAssembly() && (selectedElem.getAssemblyRoot() != selectedElem)) {
        selectedElem = (RvDEElement) selectedElem.getAssemblyRoot();
        RvSelectionManager.getCurrent().selectElement(selectedElem);
      }
    }
    return bEnable;
  }

  public void setRotationEnabled(boolean value) {
    if (value) {
      m_appState.setCurrentActionType(RvEditMode.ActionType.ROTATE);
    }
    else {
      m_appState.setCurrentActionType(RvEditMode.ActionType.DEFAULT);
    }
	  // Mettre à jour les boutons
    updateButtons(null);
  }

  public void toggleRotationEnabled() {
    setRotationEnabled(enableManipulator((RvEditMode.ActionType.ROTATE)));
  }

  private boolean enableDisplayParamButton() {
    return RvGraphicalSettings.DISPLAY_DISPLAYPARAM_ICON;
  }

  /**
   * Keeps the display parameters toggle button in step with the dialog: when the button's state
   * differs from isVisible, it is set and the toggle runs. For any other window only the location
   * changes.
   */
  private void updateWithDialogVisibility(Window dialog, boolean isVisible) {
    dialog.setLocationRelativeTo(getFrame());
    JToggleButton bt = null;
    Runnable update = null;
    if ((getDialogDisplayParameters() != null) && (dialog == getDialogDisplayParameters())) {
      bt = getToolBarsPanel().getButtonParams();
      update = this::toggleDisplayParamsDialog;
    }
    // On synchronise le bouton associé si besoin.
    if ((bt != null) && (bt.isSelected() != isVisible)) {
      bt.setSelected(isVisible);
      update.run();
    }
 }

  @Deprecated private void createDialogs () {
    // After the GUI check nothing is created here.
    if(!appState().allowsGUI()) {
      return;
    }
  }

  /**
   * Starts watching the share folder through the collaborative system manager and returns its
   * result, or FAIL when there is no app state or manager.
   */
  private RvUtil.Result startWatchingShareFolder() {
    CollaborativeSystemManager collabSystem = null;
    if (m_appState != null) {
      collabSystem = m_appState.getCollaborativeSystemManager();
    }

    if (collabSystem != null) {
      final File subscriptionFolder = mySurvey_Config.get_SHAREFOLDERLOAD_PATH().toFile();
      return collabSystem.startWatching(subscriptionFolder);
    }
    return RvUtil.Result.FAIL;
  }

  /**
   * Opens the annotation manager for itemAnno, which may be null as the File menu passes it, and
   * returns the dialog's result; on failure a notification pops up and null is returned.
   */
  @Nullable
  public RvAnnotationStructureNode createAndShowAnnotationDialog(final @Nullable RvAnnotation3DItem itemAnno) {
    try {
      AnnotationManagerDialog man = new AnnotationManagerDialog
          (getFrame(), m_appState, mySurvey_Config, m_resourceloader, itemAnno).initializeDialog();
      return man.showNow();
    }
    catch (Exception e) {
      appState().getNotificationManager().createNotification("Could not open Annotation Dialog").popup();
      Rvlog.logger.error("AnnotationManager_Dialog error : {}", e.getMessage());
    }
    return null;
  }

  /**
   * The Views menu reads the docks, so this must run after createDefaultApplicationGUI; menus are
   * added as File, Views, Help and, when module integration is allowed, Modules.
   */
  private JMenuBar createMenuBar() {
    final Font defaultMenuFont = DEFAULT_MENU_FONT;
    final int menuIconSize = 24;
    final JMenuBar menuBar = new JMenuBar();

    // FILE MENU
    createFileMenu(defaultMenuFont, menuIconSize, menuBar);

    // VIEWS MENU
    createViewsMenu(defaultMenuFont, menuIconSize, menuBar);

    // HELP MENU
    createHelpMenu(defaultMenuFont, menuIconSize, menuBar);

    if (Feature.AllowModuleIntegration.isAvailable()) {
      createModulesMenu(defaultMenuFont, menuIconSize, menuBar);
    }
    return menuBar;
  }

  /**
   * Only direct children that are menu items get the item font; entries inside nested submenus are
   * not reached.
   */
  private void setMenuFont(@NotNull JMenu menu, @NotNull Font menuFont, @NotNull Font menuItemFont) {
    menu.setFont(menuFont);
    final int c = menu.getMenuComponentCount();
    for (int i = 0; i < c; i++) {
      final Component mi = menu.getMenuComponent(i);
      if (mi instanceof JMenuItem) {
        mi.setFont(menuItemFont);
      }
    }
  }

  /**
   * File holds annotations and the model library, then on desktops the import, export and sharing
   * entries, then preferences and exit. Each time the menu opens, the export entry's enabled state
   * is refreshed.
   */
  private void createFileMenu(Font defaultMenuFont, int menuIconSize, @NotNull JMenuBar menuBar) {
    final JMenu menuFile = new JMenu( Translation.getString("MySurvey_Core.ttc.menuSystem") );
    menuFile.addMenuListener( new MenuListener()
    { 
      @Override public void menuSelected(MenuEvent e)   {updateFileMenuItems();}
      @Override public void menuDeselected(MenuEvent e) {}
      @Override public void menuCanceled(MenuEvent e)   {} 
    } );
    //--------------------------------------------------------------------------------------------------------
    JMenuItem menuFileItemAnnotationsDialog = new JMenuItem( Translation.getString("MySurvey_Core.ttc.68") );
    menuFileItemAnnotationsDialog.setIcon(RvIconHelper.setImageIcon( "icons/menus/", "annotation.png", menuIconSize ) );
    
    menuFileItemAnnotationsDialog.setEnabled(true);
    menuFile.add( menuFileItemAnnotationsDialog );
    menuFileItemAnnotationsDialog.addActionListener(event ->
        createAndShowAnnotationDialog(null)
    );
 
    //--------------------------------------------------------------------------------------------------------
    addEntryLib3D(menuIconSize, menuFile);
    //--------------------------------------------------------------------------------------------------------
    menuFile.addSeparator();
    if(!Feature.TOUCH_SCREEN.isAvailable()) {
      addEntriesImport(menuIconSize, menuFile);
      addEntriesExports(menuIconSize, menuFile);
      addEntriesSharing(menuIconSize, menuFile);
    }
    //--------------------------------------------------------------------------------------------------------
    JMenu menuFilePreferences = new JMenu( Translation.getString("MySurvey_Core.ttc.73") );
    menuFilePreferences.setIcon(RvIconHelper.setImageIcon( "icons/menus/", "config.png", menuIconSize ) );
    
    menuFile.add( menuFilePreferences );
    
    // Pressing the Preferences submenu header closes the menu and opens the configuration dialog
    // directly, the same as its first item.
    menuFilePreferences.addMouseListener( new MouseAdapter() 
    { @Override public void mousePressed(MouseEvent e) 
      { 
        MenuSelectionManager.defaultManager().clearSelectedPath();
        createMySurveyConfigDialog().showNow();
      } 
    } );

    JMenuItem menuFileItemPreferences = new JMenuItem( Translation.getString("MySurvey_Core.ttc.73") );
    menuFileItemPreferences.setIcon(RvIconHelper.setImageIcon( "icons/menus/", "config.png", menuIconSize ) );
    
    menuFileItemPreferences.setFont(menuFileItemPreferences.getFont().deriveFont(Font.BOLD));
    menuFileItemPreferences.addActionListener(event -> createMySurveyConfigDialog().showNow());
    menuFilePreferences.add(menuFileItemPreferences);

    JMenuItem menuFileItemExportPreferences = new JMenuItem(Translation.getString("MySurvey_Core.ttc.exportUserSettings"));
    menuFileItemExportPreferences.setIcon(RvIconHelper.setImageIcon("icons/menus/", "export.png", menuIconSize));
    menuFileItemExportPreferences.addActionListener(event -> {
      UserSettingsExporterImporter.exportUserSettingsShowDialog(this);
    });
    menuFilePreferences.add(menuFileItemExportPreferences);

    JMenuItem menuFileItemImportPreferences = new JMenuItem(Translation.getString("MySurvey_Core.ttc.importUserSettings"));
    menuFileItemImportPreferences.setIcon(RvIconHelper.setImageIcon("icons/menus/", "import.png", menuIconSize));
    menuFileItemImportPreferences.addActionListener(event -> {
      UserSettingsExporterImporter.importUserSettingsShowDialog(this);
    });
    menuFilePreferences.add(menuFileItemImportPreferences);
    //--------------------------------------------------------------------------------------------------------


    menuFile.addSeparator();
    //--------------------------------------------------------------------------------------------------------
    JMenuItem menuFileItemExit = new JMenuItem( Translation.getString("MySurvey_Core.ttc.quitterMySurvey") );
    menuFileItemExit.setIcon(RvIconHelper.setImageIcon( "icons/menus/", "quit.png", menuIconSize ) );
    
    // Exit goes through askToShutdown, so the app state can still refuse.
    menuFileItemExit.addActionListener(event -> askToShutdown());
    menuFile.add( menuFileItemExit );
    
    
    setMenuFont( menuFile, defaultMenuFont, defaultMenuFont );
    menuBar.add( menuFile );
  }

  /**
   * BEFORE_EXIT lets the app state confirm. On approval the frame is set to exit on close and
   * shutdown runs; otherwise the close button is set to do nothing so the window stays open.
   */
  public void askToShutdown() {
    boolean bConfirm = (boolean)appState().processChangeInApplication(RvAppState.OperationType.BEFORE_EXIT, this);
    if (bConfirm) {
      getFrame().setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      shutdown();
    } else {
      getFrame().setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    }
  }

  private void addEntriesImport(int menuIconSize, JMenu menuFile) {
    addEntryImport3D(menuIconSize, menuFile);
    addEntryImportCoordList(menuIconSize, menuFile);
    addEntryImportAttributes(menuIconSize, menuFile);
    addEntryImportBoxList(menuIconSize, menuFile);
    addEntryImportAnnotations(menuIconSize, menuFile);
    menuFile.addSeparator();
  }

  private void addEntryImportAnnotations(int menuIconSize, JMenu menuFile) {
    JMenuItem menuItem = new JMenuItem(RvTranslation.getString("ImportAnnotationsTablet.menuItem"));
    menuItem.setIcon(RvIconHelper.setImageIcon("icons/menus/", "import_annotations.png", menuIconSize));
    menuItem.setEnabled(true);
    menuFile.add(menuItem);
    menuItem.addActionListener(event -> {
      // The importer targets the project active at click time, not the one active when the menu
      // was built.
      RvInterface importer = new ImportAnnotationsTablet(RvSelectionManager.getActiveProject());
      m_appState.showInterface(importer);
    });
  }

  private void addEntryLib3D(int menuIconSize, JMenu menuFile) {
    menuFileItemModelDialog = new JMenuItem(Translation.getString("MySurvey_Core.ttc.69"));
    menuFileItemModelDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "import.png", menuIconSize));

    menuFileItemModelDialog.setEnabled(true);
    menuFile.add(menuFileItemModelDialog);

    menuFileItemModelDialog.addActionListener(event -> {
    // The dialog is built on the first click and reused; a click while it is visible does nothing.
    if(m_dlgModelManager == null) {
      m_dlgModelManager = new ModelManagerDialog(getFrame(), m_appState, mySurvey_Config, m_resourceloader);
    } else if(m_dlgModelManager.isVisible()) {
      return;
    }
    
    m_dlgModelManager.setLocationRelativeTo(getFrame());
    m_dlgModelManager.setShown(true);
    m_dlgModelManager.addWindowListener(new ModelManagerDialogCloseListener(this));
    });
  }
    
	private void addEntryImport3D(int menuIconSize, JMenu menuFile) {
		// Dialog for importing data
		menuFileItemImportDialog = new JMenuItem(Translation.getString("Dialog_Import.ttc.title"));
		menuFileItemImportDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "import.png", menuIconSize));
		menuFileItemImportDialog.setEnabled(true);
		menuFile.add(menuFileItemImportDialog);
		menuFileItemImportDialog.addActionListener(click -> {
			Dialog_Import.askUserToSelect(
					getFrame(),
					appState(),
					mySurvey_Config
			);
		});
	}

	private void addEntryImportPano(int menuIconSize, JMenu menuFile) {
		// Dialog for importing pano
		menuFileItemImportPano = new JMenuItem(Translation.getString("MySurvey_Core.ttc.importPano"));
		menuFileItemImportPano.setIcon(RvIconHelper.setImageIcon("icons/menus/", "import.png", menuIconSize));
		menuFileItemImportPano.setEnabled(true);
		menuFile.add(menuFileItemImportPano);
		menuFileItemImportPano.addActionListener(e -> openImportPanoDlg(null));
	}
	
	private void addEntryImportCoordList(int menuIconSize, JMenu menuFile) {
		// Dialog to import listing
		menuFileItemImportListingDialog = new JMenuItem(Translation.getString("MySurvey_Core.ttc.importListCoord"));
		menuFileItemImportListingDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "grid.png", menuIconSize));
		menuFileItemImportListingDialog.setEnabled(true);
		menuFile.add(menuFileItemImportListingDialog);
		// A fresh message manager is created for each import.
		menuFileItemImportListingDialog.addActionListener(click -> {

			final RvProject projActive = RvSelectionManager.getActiveProject();
			final RvMessageManager msgManager = new RvMessageManager();
			final RvInterface importer = new ImportListingPoint(projActive, msgManager);
			m_appState.showInterface(importer);
		});
	}

	private void addEntryImportAttributes(int menuIconSize, JMenu menuFile) {
		// Dialog to import attributes
		menuFileItemImportListingDialog = new JMenuItem(Translation.getString("MySurvey_Core.ttc.importAttributes"));
		menuFileItemImportListingDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "grid.png", menuIconSize));
		menuFileItemImportListingDialog.setEnabled(true);
		menuFile.add(menuFileItemImportListingDialog);
		menuFileItemImportListingDialog.addActionListener(click -> {
			final RvProject projActive = RvSelectionManager.getActiveProject();
			final RvMessageManager msgManager = new RvMessageManager();
			final RvInterface importer = new AttributesImporterCSV(projActive, msgManager);
			m_appState.showInterface(importer);
		});
	}
	
	private void addEntryImportBoxList(int menuIconSize, JMenu menuFile) {
		// Dialog for importing listing for box location
		menuFileItemImportListingBox = new JMenuItem(Translation.getString("MySurvey_Core.ttc.importListBox"));
		menuFileItemImportListingBox.setIcon(RvIconHelper.setImageIcon("icons/menus/", "grid.png", menuIconSize));
		menuFileItemImportListingBox.setEnabled(true);
		menuFile.add(menuFileItemImportListingBox);
		menuFileItemImportListingBox.addActionListener( click -> {
			ImportListingBox.askUserToSelect(getFrame(), m_appState);
		});
	}

	/**
	 * The export entry acts on the element selected at click time; updateFileMenuItems disables it
	 * when nothing is selected.
	 */
	private void addEntriesExports(int menuIconSize, JMenu menuFile) {
		// Export data to...
		menuFileExportDialog = new JMenuItem( Translation.getString("MySurvey_Core.ttc.exportMenu") );
		menuFileExportDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "export.png", menuIconSize));
		menuFileExportDialog.setEnabled(true);
		menuFile.add(menuFileExportDialog);
		menuFileExportDialog.addActionListener(click -> {
			PM_RvDEItemGroup.export(RvSelectionManager.getSelectedElement());
		});
		menuFile.addSeparator();
	}

	/**
	 * No sharing entry in no-project mode; the entry starts disabled and applyLicenseFeatures
	 * enables it from the Sharing or Subscription feature.
	 */
	private void addEntriesSharing(int menuIconSize, JMenu menuFile) {
		if (RvAppState.getCurrent().isNoProject())
			return;
		
		// Menu for subscriptions
		menuFileItemSubscriptionFolderDialog = new JMenuItem(Translation.getString("MySurvey_Core.ttc.72"));
		menuFileItemSubscriptionFolderDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "sharing.png", menuIconSize));
		menuFileItemSubscriptionFolderDialog.setEnabled(false);
		menuFile.add(menuFileItemSubscriptionFolderDialog);
		menuFileItemSubscriptionFolderDialog.addActionListener(click -> {
			SubscriptionDialog.doModal(m_appState);
		});
		menuFile.addSeparator();
	}

	/**
	 * Entries come from the docks that exist: site view, point-of-view and 3D entries, browser
	 * docks, lateral bar, reset layout, display parameters when enabled, and open user folder.
	 */
	private void createViewsMenu(Font defaultFont, int menuIconSize, @NotNull JMenuBar menuBar)
	{
        JMenu menuViews = new JMenu( Translation.getString("MySurvey_Core.ttc.menuWindows") );

        // Entry for 2D view (but only if there is a map view for the current site) 
        if (m_dfSiteNode!=null) {
        	m_dfSiteNode.createMenuItem(menuViews);
            menuViews.addSeparator();
        }

        createMenuViews360(menuViews);
    	createMenuViews3D( menuViews );

        createBrowserViews(menuViews);
        
        createViewItemLateralBar(menuViews, menuIconSize);
        
        // Reset layout 
        final JMenuItem menuViewItemResetLayout = new JMenuItem(Translation.getString("MySurvey_Core.ttc.restoreLayout"));
        menuViewItemResetLayout.setIcon(RvIconHelper.setImageIcon("icons/menus/", "restore.png", menuIconSize));
        menuViewItemResetLayout.setAlignmentX(Component.LEFT_ALIGNMENT);
        menuViews.add(menuViewItemResetLayout);
        menuViewItemResetLayout.addActionListener(new RvActionListener(getFrame(), "perspectives", menuViewItemResetLayout) {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                resetWindowsLayout();
            }
        });
        
        // Display parameters
        final JMenuItem menuViewItemDisplayParameters = new JMenuItem( Translation.getString("MySurvey_Core.ttc.displaySettings") );
        menuViewItemDisplayParameters.setIcon(RvIconHelper.setImageIcon("icons/menus/", "params.png", menuIconSize));
        menuViewItemDisplayParameters.setAlignmentX(Component.LEFT_ALIGNMENT);
        menuViewItemDisplayParameters.addActionListener(new RvActionListener(getFrame(), "perspectives", menuViewItemDisplayParameters) {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                toggleDisplayParamsDialog();
            }
        });
        // Each time the menu opens, the display settings entry is relabelled to show or hide,
        // depending on whether the dialog exists.
        menuViews.addMenuListener( 
        new MenuListener() {
			@Override public void menuSelected(MenuEvent e) {
                if (getDialogDisplayParameters() == null ) {
                	menuViewItemDisplayParameters.setText( Translation.getString("MySurvey_Core.ttc.displaySettings") );
                } else {
                	menuViewItemDisplayParameters.setText( Translation.getString("MySurvey_Core.ttc.hideDisplaySettings") );
                }
			}
			@Override public void menuDeselected(MenuEvent e) {				
			}
			@Override public void menuCanceled(MenuEvent e) {
			}
		});
        if(enableDisplayParamButton())
        	menuViews.add(menuViewItemDisplayParameters);
        // Open user folder 
        menuViews.addSeparator();
        JMenuItem menuViewItemOpenUserFolder = new JMenuItem(Translation.getString("MySurvey_Core.ttc.78"));
        menuViewItemOpenUserFolder.setIcon(RvIconHelper.setImageIcon("icons/menus/", "folder.png", menuIconSize));
        menuViewItemOpenUserFolder.setAlignmentX(Component.LEFT_ALIGNMENT);
        menuViews.add(menuViewItemOpenUserFolder);
        // Opens the main project's computed user folder, where frontend.xml and app.xml are kept.
        menuViewItemOpenUserFolder.addActionListener( click -> {
    		final IRvProject main = RvProjectManager.getCurrent().getMainProject();
    		final Path path = mySurvey_Config.get_COMPUTED_USER_PATH(main, false);
			Rvlog.logger.debug("opening user folder : " + path);
			HyperPath.open(path);
        });
       
        // Apply fonts
        setMenuFont(menuViews, defaultFont, defaultFont);
        menuBar.add(menuViews);
	}

	/**
	 * Point-of-view entries appear only with a project and either at least one locator or editor
	 * mode.
	 */
	private void createMenuViews360(JMenu menuViews) {
        // Display UHD pov views
       if(!RvUtil.isNullOrEmpty(df_PovViews) && !m_appState.isNoProject() &&
    		   (!RvProjectManager.getCurrent().getAllLocatorsFlatList(true).isEmpty()||
    					RvAppState.getCurrent().getEditorMode() )) {
           for(DF_PovView df_PovView: df_PovViews) {
				if (df_PovView != null)
					df_PovView.createMenuItem(menuViews);
			}
            menuViews.addSeparator();
		}
	}

	/**
	 * No 3D entries on touch screens or when there are no 3D docks.
	 */
	private void createMenuViews3D(JMenu menuViews) {
		if(Feature.TOUCH_SCREEN.isAvailable()) return;

		final DF_Background[] threedviewsDF = getViews3D();
        if(RvUtil.isNullOrEmpty(threedviewsDF)) return;

        for( int i = 0; i < threedviewsDF.length; i++ ) {
           	threedviewsDF[i].createMenuItem(menuViews);
        }
        menuViews.addSeparator();
   }

    private void createBrowserViews(JMenu menuViews){
		createDemoManMenuEntry(menuViews);
		createClipManMenuEntry(menuViews);
		createClashManMenuEntry(menuViews);
		createSearchManMenuEntry(menuViews);
       	menuViews.addSeparator();
    }

    /**
     * Create the entry for menu item to hide or show split pane panel
     */
	@SuppressWarnings("serial")
    public void createViewItemLateralBar(JMenu menuViews, int menuIconSize) {
        // The disabled and selected icons hold the collapse and expand images that
        // updateViewItemLateralBar swaps in as the main icon.
        menuViewItemLateralBar = new JMenuItem(Translation.getString("MySurvey_Core.ttc.collapseLateralPanel"));
        menuViewItemLateralBar.setIcon(RvIconHelper.setImageIcon("icons/menus/", "replier.png", menuIconSize));
        menuViewItemLateralBar.setDisabledIcon(RvIconHelper.setImageIcon("icons/menus/", "replier.png", menuIconSize));
        menuViewItemLateralBar.setSelectedIcon(RvIconHelper.setImageIcon("icons/menus/", "deplier.png", menuIconSize));
        menuViewItemLateralBar.setAlignmentX(Component.LEFT_ALIGNMENT);
        menuViews.add(menuViewItemLateralBar);
        menuViewItemLateralBar.addActionListener(new RvActionListener(getFrame(), "perspectives", menuViewItemLateralBar) {
            @Override
            public void actionPerformed(ActionEvent e) {
                splitPane_TogglePosition();
            }
        });
    }

    /**
     * Counts the point-of-view docks mainfrontend currently shows; df_PovViews must already exist.
     */
    public int countShownPOV()
    {
        int iCount = 0;
        for( int i = 0; i < df_PovViews.length; i++ )
        {
        	if( isVisibleViewPOV(i) ) {
        		iCount++;
        	}
        }
        return iCount;
    }

    public int countShown3D()
    {
        int iCount = 0;
        for( int i = 0; i < getViews3D().length; i++ )
        {
            if( isVisibleView3D(i)	) {
            	iCount++;
            }
        }
        return iCount;
    }
	
	// Views

	public boolean isVisibleViewMap2D()
	{
		return mainfrontend.isShown(m_dfSiteNode);
	}

	
	public boolean isVisibleViewPOV(final int i)
	{
		return mainfrontend.isShown(df_PovViews[i]);
	}

	
	public boolean isVisibleViewPOVs()
	{
		if( countShownPOV() > 0 ) return true;
		else return false;
	}

	
	public boolean isVisibleView3D(final int i)
	{
		return mainfrontend.isShown(getViews3D()[i]);
	}

	
	public boolean isVisibleView3Ds()
	{
		if( countShown3D() > 0 ) return true;
		else return false;
	}

	/**
	 * The drawn flag is applied only for view kinds that have at least one visible dock; hidden
	 * view kinds keep the element's previous state.
	 */
	public void setDrawnOnOpenViews(@NotNull RvDEElement el, boolean value, boolean bInformWorld)
	{
		if(isVisibleViewPOVs()) {
			el.setDrawnOnPovView(value, bInformWorld);
		}
		if(isVisibleView3Ds()) {
			el.setDrawnOn3DView(value, bInformWorld);
		}
		if(isVisibleViewMap2D()) {
			el.setDrawnOnTopView(value, bInformWorld);
		}
	}



	/**
	 * The guide and shortcuts PDFs are chosen by the interface language: language "fr" appends
	 * "_fr.pdf" to the file name under the resource Help folder.
	 */
	private void createHelpMenu(Font font, int menuIconSize, @NotNull JMenuBar menuBar)
	{
        JMenu menuHelp = new JMenu(Translation.getString("MySurvey_Core.ttc.menuHelp"));

		// Documentation
		JMenuItem menuHelpItemManuel = new JMenuItem(Translation.getString("MySurvey_Core.ttc.79"));
		menuHelpItemManuel.setEnabled(true);
		menuHelpItemManuel.setIcon(RvIconHelper.setImageIcon("icons/menus/", "guide.png", menuIconSize));
		menuHelpItemManuel.addActionListener(click -> {
			final String s = mySurvey_Config.get_APPLICATION_PATH();
			final String pathResDir = Rv_Resourceloader.getPathResDir();
			final String language = Translation.getLocale().getLanguage();
			Path path = Paths.get(s + pathResDir + "Help/MySurvey_Guide" + "_" + language + "." + "pdf");
			HyperPath.open(path);
		});
		menuHelp.add(menuHelpItemManuel);

		// Shortcuts
		JMenuItem menuHelpItemShortcuts = new JMenuItem(Translation.getString("MySurvey_Core.ttc.80"));
		menuHelpItemShortcuts.setIcon(RvIconHelper.setImageIcon("icons/menus/", "shortcuts.png", menuIconSize));
		menuHelpItemShortcuts.setEnabled(true);
		menuHelpItemShortcuts.addActionListener(click -> {
				final String s = mySurvey_Config.get_APPLICATION_PATH();
				final String pathResDir = Rv_Resourceloader.getPathResDir();
				final String language = Translation.getLocale().getLanguage();
				final String fpath = s + pathResDir + "Help/MySurvey_Shortcuts" + "_" + language + "." + "pdf";
				// The shortcuts file goes through the resource loader to get a URL, while the
				// guide is opened as a plain path.
				final URL docpath = Rv_Resourceloader.getResourceFromFolder(fpath);
				HyperPath.open(docpath);
		});
			
		menuHelp.add(menuHelpItemShortcuts);

        // Bug report
        JMenuItem menuHelpItemBugReport = new JMenuItem(Translation.getString("MySurvey_Core.ttc.BugReport"));
        menuHelpItemBugReport.setIcon(RvIconHelper.setImageIcon("icons/menus/", "bug_rouge.png", menuIconSize));
        menuHelpItemBugReport.setToolTipText( Translation.getString("MySurvey_Core.ttc.BugReportOnline"));
        menuHelpItemBugReport.setEnabled(true);
        menuHelpItemBugReport.addActionListener( click -> {
			BugReportBrowser.showForm();
        });
        menuHelp.add(menuHelpItemBugReport);
        
        
        // Menu de la gestion de license
        final LicenseManager licenseManager = mySurvey_Config.getLicenseManager();
		final LicenceVersion version = licenseManager.currentLicenceVersion();
		
		// licence management menu, not shown for SWITCH licences
		if(version!= LicenceVersion.SWITCH) {
			JMenuItem menuHelpItemLicence = new JMenuItem(Translation.getString("MySurvey_Core.ttc.81"));
			menuHelpItemLicence.setIcon(RvIconHelper.setImageIcon("icons/menus/", "key.png", menuIconSize));
			menuHelpItemLicence.addActionListener(click -> {
				// After the dialog closes, features are reapplied in case the licence changed, and
				// an UNDEFINED licence ends the application.
				m_licenseDialog.display(getFrame());

				// after the dialog is closed we might need to update, if license changed
				applyLicenseFeatures();
				
				if(licenseManager.currentLicenceVersion()==LicenceVersion.UNDEFINED) {
					Rvlog.logger.error("License is undefined then close the application");
					shutdown();
				}
			});
			menuHelp.add(menuHelpItemLicence);
		}		

		// About Dialog
		JMenuItem menuHelpItemAbout = new JMenuItem( Translation.getString("MySurvey_Core.ttc.82"));
		menuHelpItemAbout.setIcon(RvIconHelper.setImageIcon("icons/menus/", "about.png", menuIconSize));
		menuHelpItemAbout.addActionListener(click ->  {
			showAboutDialog();
        });
		menuHelp.add(menuHelpItemAbout);

		// Apply fonts
		setMenuFont(menuHelp, font, font);
		menuBar.add(menuHelp);
	}

	private void showAboutDialog()
	{
		final About_Dialog dlg = new About_Dialog(appState(), getFrame(), mySurvey_Config);
		dlg.setVisible(true);
	}

	/**
	 * Runs each time File opens; on touch screens the export entry was never built and is skipped.
	 */
	private void updateFileMenuItems()
	{
		final RvDEElement selectedElement = RvSelectionManager.getSelectedElement();

		if( menuFileExportDialog != null )
		{
			menuFileExportDialog.setEnabled(selectedElement != null);
		}
	}


	/**
	 * Refuses a second dialog while one is visible; otherwise a new dialog with no parent frame
	 * reference of its own replaces the stored one.
	 */
	public void openImportPanoDlg(final RvSiteStructureNode nodeParent) {
		
		if (m_importImPanoDialog != null && m_importImPanoDialog.isVisible() ) {
			Rvlog.logger.warn("Import Pano Dialog is already open!");
			return;
		}
		m_importImPanoDialog = new ImportImagePano(m_appState.getApplicationFrame(), null, LocSourceType.PANO, nodeParent, null);	
	}



	/**
	 * Lets the user pick a folder, finds locators in it (scan and UHD, or UHD only without
	 * MSCREATOR_SCAN) and adds them under nodeParent. A null parent, a cancelled choice or nothing
	 * found is reported on the returned notification rather than thrown.
	 */
	public IRvNotifProgress importLocatorsExternal( @Nullable RvSiteStructureNode nodeParent) {
		final RvTranslation tr = new RvTranslation(Feature.MSCREATOR_SCAN.isAvailable()
				? "ContextualMenuManager.ttc.handlerImportPOV" : "ContextualMenuManager.ttc.handlerImportPOV.UHDOnly");
		final IRvNotifProgress notif = NotificationsUtil.createAndAddNotification(tr.toString());

		if( nodeParent == null ) {
			notif.addError("Unprepared importLocatorsExternal: null");
			return notif;
		}
		final File dir = JFXFileChooser.showDirectoryChooser(IFileChooser.SelectMode.OPEN_ONE);

		// User aborted selection
		if( dir == null ) {
			notif.addInfo("User aborted folder selection.");
			return notif;
		}

		final List<RvLocator> vLocs = LocatorHelper.findLocators(dir,
				Feature.MSCREATOR_SCAN.isAvailable() ? LocatorHelper.LocFilter.BOTH : LocatorHelper.LocFilter.UHD_ONLY);

		if (RvUtil.isNullOrEmpty(vLocs)) {
			notif.addError(Feature.MSCREATOR_SCAN.isAvailable() ? "Did not find any locators to import."
					: "Did not find any UHD locators to import.");
		} else {
			if (!nodeParent.addLocatorsExternal(vLocs, notif)) {
				notif.addError("Unprepared addLocatorsExternal");
			}
		}
		return notif;
	}

	/**
	 * Menu Modules. It contains all modules (demolition, planning, 3d recording)
	 */
	private void createModulesMenu(Font defaultMenuFont, int menuIconSize, JMenuBar menuBar)
	{
		// The Modules menu is added when any module feature is available; each frame builder below
		// then checks its own feature before adding its entry.
		if (Feature.RFTAG.isAvailable()
				|| Feature.PLANNING.isAvailable()
				|| Feature.PLATINE_DETECTION.isAvailable()
				|| Feature.DAC_VIEWER.isAvailable()
				|| Feature.VIDEORECORDING.isAvailable()
				|| Feature.DEMOL_EDIT.isAvailable()
				|| Feature.CADDEVIATION.isAvailable()) {
			addMenuItemMODULES(defaultMenuFont, menuBar);
		}
		// Each builder adds to menuFileItem_MODULES, which the check above creates for every
		// feature these builders require.
		createPlaneDetectionFrame(menuIconSize); 	// Detection de plans
		createRFTagFrame(menuIconSize);				// Analyse de capteurs
		createMy4DFrame(menuIconSize);              // Planning
		createRecordingFrame(menuIconSize);			// Recording 3D
		createDeviationAnalysisFrame(menuIconSize);	// Deviation analysis
		createFerraillageAnalysisFrame(menuIconSize);// Ferraillage

	}



    /**
     * view creation >   Plane detection  >>>>
     */
    private void createPlaneDetectionFrame(int menuIconSize)
    {
        // Registers six cursors by id, all with hotspot (16,16) except POINT AT at (16,0), and
        // builds the DAC frame with them and the DAC settings; the menu entry shows the frame
        // later on the event dispatch thread.
        if(Feature.PLATINE_DETECTION.isAvailable() || Feature.DAC_VIEWER.isAvailable())
        {
        	RvConfigurationManager cursorManager = new RvConfigurationManager();
        	RvCursor cursor = null;
        	cursor = new RvCursor(m_appState.cursorIcon("MOVING"), new Point(16, 16), "MOVING");
       		cursorManager.setConfigurationItem(cursor.id(), cursor);
       		cursor = new RvCursor( m_appState.cursorIcon("NO MATCH"), new Point(16, 16), "NO MATCH");
       		cursorManager.setConfigurationItem(cursor.id(), cursor);
       		cursor = new RvCursor(m_appState.cursorIcon("CROSS"), new Point(16, 16), "CROSS");
       		cursorManager.setConfigurationItem(cursor.id(), cursor);
       		cursor = new RvCursor(m_appState.cursorIcon("POINT AT"), new Point(16, 0), "POINT AT");
       		cursorManager.setConfigurationItem(cursor.id(), cursor);
       		cursor = new RvCursor(m_appState.cursorIcon("NONE"), new Point(16, 16), "NONE");
       		cursorManager.setConfigurationItem(cursor.id(), cursor);
       		cursor = new RvCursor(m_appState.cursorIcon("EDIT"), new Point(16, 16), "EDIT");
       		cursorManager.setConfigurationItem(cursor.id(), cursor);

            ModuleDAC_frame = new RvElementGCFrame(m_appState, cursorManager, "", m_paramManager_DAC);

            JMenuItem menuDACItemOpenElementGCFrame = new JMenuItem(Translation.getString("MySurvey_Core.ttc.83"));
            menuDACItemOpenElementGCFrame.setIcon(RvIconHelper.setImageIcon("DAC/ICONS/", "import.png", menuIconSize));
            menuDACItemOpenElementGCFrame.setEnabled(true);
            menuDACItemOpenElementGCFrame.addActionListener(event ->
                    		SwingUtilities.invokeLater(() -> ModuleDAC_frame.setShown(true)));
            menuFileItem_MODULES.add(menuDACItemOpenElementGCFrame);
        }
    }


    /**
     * view creation >   3. Deviation analysis  >>>>
     */
    private void createDeviationAnalysisFrame(int menuIconSize)
    {
        // Same cursor set as plane detection; the frame also listens to selection changes.
        if(!Feature.CADDEVIATION.isAvailable())
            return;

        RvConfigurationManager cursorManager = new RvConfigurationManager();
    	RvCursor cursor = null;
    	cursor = new RvCursor(m_appState.cursorIcon("MOVING"), new Point(16, 16), "MOVING");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor( m_appState.cursorIcon("NO MATCH"), new Point(16, 16), "NO MATCH");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("CROSS"), new Point(16, 16), "CROSS");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("POINT AT"), new Point(16, 0), "POINT AT");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("NONE"), new Point(16, 16), "NONE");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("EDIT"), new Point(16, 16), "EDIT");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);

        ModuleDeviation_frame = new RvElementDeviationFrame(m_appState, cursorManager, "", m_paramManager_Deviation);
        RvSelectionManager.getCurrent().addSelectionListener(ModuleDeviation_frame);

        JMenuItem menuDeviationItemOpenElementDeviationFrame = new JMenuItem(RvTranslation.getString("MySurvey_Core.ttc.deviationModule"));
        menuDeviationItemOpenElementDeviationFrame.setIcon(RvIconHelper.setImageIcon("DAC/ICONS/", "import.png", menuIconSize));
        menuDeviationItemOpenElementDeviationFrame.setEnabled(true);
        menuDeviationItemOpenElementDeviationFrame.addActionListener(event ->
                		SwingUtilities.invokeLater(() -> ModuleDeviation_frame.setShown(true)));
        menuFileItem_MODULES.add(menuDeviationItemOpenElementDeviationFrame);
    }


    /**
     * Creation du Module Ferraillage
     */
    private void createFerraillageAnalysisFrame(int menuIconSize)
    {
        if(!Feature.CADDEVIATION.isAvailable())
            return;

        RvConfigurationManager cursorManager = new RvConfigurationManager();
    	RvCursor cursor = null;
    	cursor = new RvCursor(m_appState.cursorIcon("MOVING"), new Point(16, 16), "MOVING");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor( m_appState.cursorIcon("NO MATCH"), new Point(16, 16), "NO MATCH");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("CROSS"), new Point(16, 16), "CROSS");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("POINT AT"), new Point(16, 0), "POINT AT");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("NONE"), new Point(16, 16), "NONE");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("EDIT"), new Point(16, 16), "EDIT");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);

        // Uses m_paramManager_Ferraillage, which is null when CONFIG_FERRAILLAGE.xml was missing
        // at startup.
        ModuleFerraillage_frame = new FerraillageModule(cursorManager, "", m_paramManager_Ferraillage);

        JMenuItem menuFerraillageItemOpen = new JMenuItem(RvTranslation.getString("MySurvey_Core.ttc.ferraillageModule"));
        menuFerraillageItemOpen.setIcon(RvIconHelper.setImageIcon("DAC/ICONS/", "import.png", menuIconSize));
        menuFerraillageItemOpen.setEnabled(true);
        menuFerraillageItemOpen.addActionListener(event ->
                             SwingUtilities.invokeLater(() -> ModuleFerraillage_frame.setShown(true)));
        menuFileItem_MODULES.add(menuFerraillageItemOpen);
    }


    /**
     * Creation du Panneau pour les Tags RFID
     */
    private void createRFTagFrame(int menuIconSize)
    {
        if(!Feature.RFTAG.isAvailable())
            return;

        RvConfigurationManager cursorManager = new RvConfigurationManager();
    	RvCursor cursor = null;
    	cursor = new RvCursor(m_appState.cursorIcon("MOVING"), new Point(16, 16), "MOVING");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor( m_appState.cursorIcon("NO MATCH"), new Point(16, 16), "NO MATCH");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("CROSS"), new Point(16, 16), "CROSS");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("POINT AT"), new Point(16, 0), "POINT AT");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("NONE"), new Point(16, 16), "NONE");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("EDIT"), new Point(16, 16), "EDIT");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);

        JMenuItem menuTagItemOpenRFFrame = new JMenuItem(RvTranslation.getString("MySurvey_Core.ttc.tagsModule"));
        menuTagItemOpenRFFrame.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "rfitem.png", menuIconSize));
        menuTagItemOpenRFFrame.setEnabled(true);
        // Each click builds and shows the tag frame through RFFrame.createAndShow on the event
        // dispatch thread.
        menuTagItemOpenRFFrame.addActionListener(event ->
                    SwingUtilities.invokeLater(() -> RFFrame.createAndShow(m_appState)));
        menuFileItem_MODULES.add(menuTagItemOpenRFFrame);
    }



    /**
     * Creation du Module Enregistrement video
     */
    private void createRecordingFrame(int menuIconSize)
    {
        // The entry shows the shared video recording dialog held by the app state.
        if(!Feature.VIDEORECORDING.isAvailable())
            return;

        JMenuItem menuRecordItemOpenModule = new JMenuItem(Translation.getString("MySurvey_Core.ttc.recording"));
        menuRecordItemOpenModule.setIcon(RvIconHelper.setImageIcon("icons/recording/", "record_on_16x16.png", menuIconSize));
        menuRecordItemOpenModule.setEnabled(true);
        menuRecordItemOpenModule.addActionListener(event ->
                   SwingUtilities.invokeLater(() -> MySurveyAppState.getVideoRecordingDialog().setVisible(true)));
        menuFileItem_MODULES.add(menuRecordItemOpenModule);
    }



    /*
     * Creation du Module Pour mon planning 4D (4. PLANNING)
     */
    private void createMy4DFrame(int menuIconSize)
    { 
        // The module is created whenever PLANNING is available, but its menu entry is added only
        // for a DISTRIB licence.
        if(!Feature.PLANNING.isAvailable())
        {
        	Feature.PLANNING.setAllowedExt(false); 
            return;
        }
        ModulePLANNING = new RvMy4DModule(m_appState, m_paramManager_PLANNING);
        m_appState.setMy4DModule(ModulePLANNING);

        LicenseManager licenseManager = MySurveyConfiguration.getcurrent().getLicenseManager();
        if(licenseManager == null || licenseManager.getLicenseVersion() != LicenceVersion.DISTRIB)
        	  return;

        JMenuItem menuPlanningItemOpenModule = new JMenuItem(Translation.getString("MySurvey_Core.ttc.planning"));
        menuPlanningItemOpenModule.setIcon(RvIconHelper.setImageIcon("planning/ICONS/", "conformity.png", menuIconSize));
        menuPlanningItemOpenModule.setEnabled(true);
        menuPlanningItemOpenModule.addActionListener(event ->
                       SwingUtilities.invokeLater(() -> ModulePLANNING.setVisible(true)));
        menuFileItem_MODULES.add(menuPlanningItemOpenModule);
    }



    /**
     * This method adds 'Demolition' menu items to 'Demolition' menu.
     *
     * @param menu  the menu to which items are added
     */
    public void createDemoManMenuEntry(final @NotNull JMenu menu)
    { 
        if (!Feature.DEMOL_EDIT.isAvailable()) return;
        if(m_dfDemolition == null) return;
        m_dfDemolition.createMenuItem(menu);
    }



    public void createClipManMenuEntry(final @NotNull JMenu menu)
    {
      if(m_dfClipping != null) m_dfClipping.createMenuItem(menu);
    }



    public  void createSearchManMenuEntry(final @NotNull JMenu menu)
    {
      if(m_dfSearch != null) m_dfSearch.createMenuItem(menu);
    }




    private void createClashManMenuEntry(JMenu menu)
    {
        if (!Feature.COLLISION.isAvailable()) return;
        if(m_dfClash != null) m_dfClash.createMenuItem(menu);
    }



    private void addMenuItemMODULES(Font defaultMenuFont, JMenuBar menuBar)
	{
	    // The Modules menu is created once; a second call keeps the first menu.
	    if (menuFileItem_MODULES != null)
                return;

            menuFileItem_MODULES= new JMenu(Translation.getString("MySurvey_Core.ttc.Modules"));
            menuFileItem_MODULES.setFont(defaultMenuFont);
            menuBar.add(menuFileItem_MODULES);
    }
    


    public void performLatestAction()
    {
        if (getToolBarsPanel() != null)
            getToolBarsPanel().performLatestAction();
    }


    public void selectViewModeButton()
    {
            if(getToolBarsPanel() != null)
        	getToolBarsPanel().selectViewModeButton();
    }


    /**
     * Reloads the default layout with no task, so no progress is reported.
     */
    public void resetWindowsLayout()
    {
        resetWindowsLayout(null, 0);
    }


    /**
     * Loads the default layout, then shows the point-of-view docks that have a locator, shows the
     * site view, hides the tool docks, and reopens the 3D views only if one was shown and 3D
     * panels are allowed.
     */
    private void resetWindowsLayout(RvTask task, int dedicatedTaskProgression)
    {
        loadFrontEnd(getDefaultFrontPath(), task, dedicatedTaskProgression);
        cleanPovWindowsLayout();

        if(getDockSiteNode() != null) getDockSiteNode().doShow();
        // The tool docks are hidden only when the group browser exists.
        if(m_appState.groupBrowser() != null) showHideDefaultDocks();

        boolean view3DWasShown = checkView3DWasShown();
        // createDockWindows3D stores an array in every branch, empty when 3D is off, so this loop
        // then does nothing.
        for(DF_3DView view3D: getViews3D())
        {
            if (view3DWasShown && appState().canDisplay3DPanel())
                view3D.doShow();
            else
                view3D.doClose();
        }
    }



    /**
     * Shows each point-of-view dock that has a locator and closes the locator of the others.
     */
    public void cleanPovWindowsLayout()
    {
        if(df_PovViews == null)
        	return;

        for(DF_PovView povView: df_PovViews())
        {
            RvPanelPointOfView panel = povView.panel();
            RvPov pov = panel.canvas().getPointOfView();
            if ((pov != null) && (pov.usedLocator() != null))
                povView.doShow(false);
            else
                povView.closeLocator();
        }
    }



    /**
     * Hides the tool docks and brings the site tree to the front of the shared left area.
     */
    protected void showHideDefaultDocks()
    {
        if(m_dfDemolition != null) mainfrontend.hide(m_dfDemolition);
        if(m_dfClipping != null)   mainfrontend.hide(m_dfClipping);
        if(m_dfClash != null)      mainfrontend.hide(m_dfClash);
        if(m_dfSearch != null)     mainfrontend.hide(m_dfSearch);
        setTreeSiteFrontDockable();
        
    }



    /**
     * False when there is no group dock, when it is already showing, or on touch screens, where it
     * is hidden instead.
     */
    public boolean setTreeGroupFrontDockable()  // return true if the front is set successfully.
    {
        if((m_dfTreeGroup == null) || m_dfTreeGroup.isDockableShowing())
            return false;
        // Ne pas afficher le treeGroup en ecran table
        if (Feature.TOUCH_SCREEN.isAvailable()) // uniquement pour l'ecran table
        {
            mainfrontend.hide(m_dfTreeGroup);
            return false;
        }
       
        m_dfTreeGroup.bringToFront();
        
        return true;
    }



    public boolean setTreeSiteFrontDockable()
    {
        if(m_dfTreeSite == null) return false;

        m_dfTreeSite.bringToFront();
        return true;
    }



    /**
     * Saves each 3D view's parameters and reports whether any is shown while 3D panels are
     * allowed; false when there are no 3D views.
     */
    private boolean checkView3DWasShown()
    {
    	 if(RvUtil.isNullOrEmpty(getViews3D()))
             return false;

        boolean view3DWasShown = false;
        // Save the parameters of each 3D view before the layout is changed.
        for(DF_3DView view3D: getViews3D())
        {
            view3D.saveParams(); 
            if (view3D.isShown() && appState().canDisplay3DPanel())
                view3DWasShown = true;
        }

        return view3DWasShown;
    }


    /**
     * Passes the launch arguments to the app state without a configuration manager.
     */
    public boolean AcceptParams(Map<String, String> args) 
    {
        return m_appState.AcceptParams(args, null);
    }



    public boolean AcceptParams(Map<String, String> args, RvConfigurationManager mgr) 
    {
        return m_appState.AcceptParams(args, mgr);
    }



    public void finalizeParams() 
    {
        m_appState.finalizeParams(mySurvey_Config);
    }




    /**
     * Marks every point of view of the active site structure with setDrawnOn3DView_DUM(true), sets
     * up notification panels in GUI mode, refreshes auto-displayed content of every panel, and
     * defers campaign display until the app state is ready.
     */
    public void finalizeStartup()
    {
        // 1. Initialise "drawnOnDUM" on all POVs.
        RvSiteStructure activeSiteStructure = RvSelectionManager.getActiveProject().getSiteStructure();
        Collection<RvSiteStructurePov> nodes = activeSiteStructure.allPovNodesFlatList();
        // With parallelStream the setter may run on several threads at once.
        nodes.parallelStream().map(RvSiteStructurePov::pointOfViewItem).forEach(povitem -> povitem.setDrawnOn3DView_DUM(true));

        // 2. Init Notifications
        List<RvPanel> panels = appState().panels();
        if (appState().allowsGUI())
            MySurveyNotificationsManager.get().initPanels(panels);

        // 3. Show points auto-displayed
        for(RvPanel pan : panels)
            pan.canvas().updateAutoDisplayedContent(false);

        // 4. Show octrees once the campaign is ready
        RvAppState.whenReady(as -> as.whenCampaignReady(null), new RvNonTranslation("Show Octrees"));
    }


    /**
     * Icon size plus 12 px, so 32 px icons give a 44 px toolbar.
     */
    public int getToolBarHeight()
    {
		return getCurrentIconSize() + 12;
    }



    /**
     * Needs createMainToolbar to have built the container; revalidate lays out the added
     * component.
     */
    public void addToolBarRight(Component component) 
    {
        m_toolsPaneSplitter.add(component);
        m_toolsPaneSplitter.revalidate();
    }


    
    /**
     * Selects the toolbar 3D button when the first 3D view is shown; other 3D views do not affect
     * it.
     */
    public void synchronizeButton3DViewStatus(DockFrontend mainfrontend)
    {
        if((getToolBarsPanel() == null ) || (mainfrontend == null))
            return;

        if(RvUtil.isNullOrEmpty(getViews3D()))
            return;

        DF_3DView mainView3D = getView3D(0);
        getToolBarsPanel().setBtnView3DSelected(mainfrontend.isShown(mainView3D));
    }



    public boolean isDockableShown(Dockable dockable)
    {
        return mainfrontend.isShown(dockable);
    }



    /**
     * Only changes to the first 3D view reach the toolbar button.
     */
    public void acknowledge3DViewShownChanged(DF_Background view3D, boolean isNowShown)
    {
       if(view3D == null)
         return;

       if(RvUtil.isNullOrEmpty(getViews3D()))
         return;

       DF_Background mainView3D = getView3D(0);
       if (view3D != mainView3D)
           return;

       if(getToolBarsPanel() != null)
    	   getToolBarsPanel().setBtnView3DSelected(isNowShown);
    }



    public void createToolBarIconButton3DView()
    {
        if (getToolBarsPanel() != null)
            getToolBarsPanel().createButton3DView();
    }
    


    public RvConfigurationManager getFilenameManager()
    {
    	return m_filenameManager;
    }

    /**
     * true switches the entry to the expand text and the stored selected icon; false restores the
     * collapse text and the disabled icon.
     */
    public void updateViewItemLateralBar(boolean enable)
    {
      if(enable)
      {
      	menuViewItemLateralBar.setText(Translation.getString("MySurvey_Core.ttc.expandLateralPanel"));
      	menuViewItemLateralBar.setIcon(menuViewItemLateralBar.getSelectedIcon());
      }
      else
      {
        menuViewItemLateralBar.setText(Translation.getString("MySurvey_Core.ttc.collapseLateralPanel"));
        menuViewItemLateralBar.setIcon(menuViewItemLateralBar.getDisabledIcon());
      }
    }


    /**
     * An undecorated frame counts as full screen, so the toggle flips according to decoration.
     */
    public Boolean toggleFullScreen()
    {
      JFrame frame = getFrame();
      boolean bWasFull = frame.isUndecorated();
      return RvUtilApp.setFullScreen(frame, !bWasFull);
    }

    /**
     * Does nothing when the frame is already in the requested state, and returns that state.
     */
    public boolean setFullScreen(boolean bSetToFull)
    {
      JFrame frame = getFrame();
      boolean bFull = frame.isUndecorated();
      if(bSetToFull == bFull)
          return bSetToFull;
      return RvUtilApp.setFullScreen(frame, bSetToFull);
    }

    public void setMenubarVisible(boolean bVisible)
    {
      RvUtilApp.hideOrShowMenuBar(getFrame(), bVisible);
    }

    /**
     * Sneaky rethrow: the unchecked cast to T is erased, so any Throwable, checked ones included,
     * propagates unchanged. The RuntimeException return type only lets callers write
     * "throw rethrow$(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
