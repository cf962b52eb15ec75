package main;
import app.de.RvDEBase;
import bibliothek.gui.DockFrontend;
import bibliothek.gui.dock.SplitDockStation;

import components.FloatingCoordinateSpinner;
import components.panelStatus.MainStatusPanel;
import components.toolbars.MainToolbarPanel;
import deviation.RvElementDeviationFrame;

import cysabex.DFClash;
import cysabex.DF_3DView;
import cysabex.DF_Clipping;
import cysabex.DF_Demolition;
import cysabex.DF_PovView;
import cysabex.DF_PropertyView;
import cysabex.DF_Search;
import cysabex.DF_SiteLevelView;
import cysabex.DF_TreeGroupView;
import cysabex.DF_TreeSiteView;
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


public class MySurvey_Core
{   
    public static final String ICONS_MENUS_PATH = "icons/menus/";

    private static final Font DEFAULT_MENU_FONT = new Font("sans-serif", Font.PLAIN, 14);
    public static final int DEFAULT_MENU_SIZE = 24;

    public static final boolean SETTING_CONSERVE_PANELS = false;

    public static final String APP_XML_FILENAME = "app.xml";

    public static final String FRONTEND_XML = "frontend.xml";
    private static final String DEFAULT_FRONTEND_XML = "default_frontend.xml";
    private static final String TOUCHPAD_FRONTEND_XML = "pupitre_frontend.xml";

    @Deprecated
    @NotNull
    private MySurveyConfiguration mySurvey_Config;

    public MySurveyConfiguration get_MySurvey_Configuration()
    {
        return mySurvey_Config;
    }

    private static Rv_Resourceloader m_resourceloader= new Rv_Resourceloader ();

    private RvConfigurationManager m_filenameManager = new RvConfigurationManager();

    @NotNull
    private MySurveyAppState m_appState;

    public LicensingDialog m_licenseDialog;


    @NotNull
    private MySurveyTopFrame m_frmMainApplication;

    private MainStatusPanel statusPanel;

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

    @Deprecated
    public JDialog getOnTop()
    {
        // Each call builds a new always-on-top dialog owned by the main frame; the caller owns it
        // and must dispose it.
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


    private JSplitPane splitPane;

    public RFFrame getRFFrame()
    {
        return RFframe;
    }

    public JSplitPane get_splitPane()
    {
        return splitPane;
    }

    @NotNull
    public Configuration_Dialog createMySurveyConfigDialog()
    {
        return new Configuration_Dialog (getFrame(), this);
    }

    @Nullable
    private Dialog_DisplayParameters m_dlgDisplayParams = null;

    @Nullable
    public Dialog_DisplayParameters     getDialogDisplayParameters ()
    {
        return m_dlgDisplayParams;
    }

    /**
     * Skipped while the toolbar panel is not yet set, so this is callable during startup.
     */
    private void updateDisplayParametersButton ()
    {
        if (getToolBarsPanel()!=null)
            getToolBarsPanel().updateDisplayParametersButton();
    }

    /**
     * Lazily creates a single display-parameters dialog and reuses it on later calls. The close
     * listener destroys it, so a closed dialog is never returned again; the next call builds a
     * fresh one. Never returns null.
     */
    @NotNull
    public Dialog_DisplayParameters createDialogDisplayParameters ()
    {
        if (!isDisplayParamDialogCreated())
        {
            m_dlgDisplayParams = new Dialog_DisplayParameters (getFrame(), this);
            getDialogDisplayParameters().addWindowListener (new WindowAdapter() {
                @Override
                public void windowClosed (WindowEvent e)
                {
                    // Dropping the reference on close keeps isDisplayParamDialogCreated() in step
                    // with what is on screen.
                    destroyDialogDisplayParameters ();
                }
            });
            // The toolbar button reflects whether the dialog exists, so it is refreshed after
            // every create and destroy.
            updateDisplayParametersButton ();
        }
        return getDialogDisplayParameters();
    }

    /**
     * Safe to call when no dialog exists; the toolbar button is still refreshed. Calling dispose()
     * here can fire windowClosed again, which re-enters this method, but by then the field is
     * null, so the second call only refreshes the button.
     */
    public void destroyDialogDisplayParameters ()
    {
        if (isDisplayParamDialogCreated())
        {
            getDialogDisplayParameters().dispose();
            // Cleared after dispose so a re-entrant call through the close listener finds nothing
            // to dispose.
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

    public ImportImagePano m_importImPanoDialog = null;

    public RvElementGCFrame ModuleDAC_frame = null;

    public RvElementDeviationFrame ModuleDeviation_frame = null;

    public FerraillageModule ModuleFerraillage_frame = null;

    public RvMy4DModule ModulePLANNING = null;

    /**
     * False until the demolition dock has been created, then follows whether that dockable is
     * showing.
     */
    public boolean isDemoManFrameVisible ()
    {
        if (m_dfDemolition==null)
            return false;
        return m_dfDemolition.isDockableShowing();
    }

    public RFFrame ModuleRF_frame = null;

    private JMenuItem menuFileItemImportListingDialog = null;
    private JMenuItem menuFileItemImportListingBox = null;
    private JMenuItem menuFileItemImportDialog = null;
    private JMenuItem menuFileItemImportPano = null;
    private JMenuItem menuFileItemModelDialog = null;
    @Nullable
    private JMenuItem menuFileExportDialog = null;
    private JMenuItem menuFileItemSubscriptionFolderDialog = null;
 
    private JMenuItem menuFileItem_MODULES = null;


    private RvConfigurationManager   m_paramManager_DAC = null;
    private RvConfigurationManager   m_paramManager_Deviation = null;

    private RvConfigurationManager   m_paramManager_Ferraillage = null;
    private RvConfigurationManager   m_paramManager_RF = null;
    private RvConfigurationManager   m_paramManager_LORRANIX = null;
    private RvConfigurationManager   m_paramManager_Clash = null;

    private RvConfigurationManager m_paramManager_PLANNING = null;

    private ConeTemplatesConfig m_coneTemplateConfig = null;

    public ConeTemplatesConfig getConeTemplateConfig()
    {
        return m_coneTemplateConfig;
    }


    private JMenuItem menuViewItemLateralBar = null;


    private MainToolbarPanel m_pnlToolbars;

    protected Dimension screenSize;


    /**
     * Icon edge lengths in pixels; m_iCurrentIconSize holds the active one.
     */
    public static final int ICON_SIZE_SMALL= 16;
    public static final int ICON_SIZE_MEDIUM= 32;
    public static final int ICON_SIZE_LARGE= 48;

    protected int m_iCurrentIconSize;

    public MainToolbarPanel getToolBarsPanel()
    {
        return m_pnlToolbars;
    }

    /**
     * Requires the toolbar panel to be set; otherwise this throws NullPointerException.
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

    public int screenWidthLittle  =  1200;
    public int screenWidthHuge    =  2500;

    private JRadioButton m_rotationButton;

    @NotNull
    private DockFrontend mainfrontend;

    private SplitDockStation rootRight;
    private SplitDockStation  rootLeft;

    @Nullable
    private DF_PovView[]        df_PovViews         = null;

    @Nullable
    private DF_3DView[]         df_3DViews          = null;

    @Nullable
    private DF_SiteLevelView       m_dfSiteNode            = null;

    @Nullable
    private DF_PropertyView     m_dfPropertyView    = null;

    @Nullable
    private DF_Demolition       m_dfDemolition      = null;

    @Nullable
    private DFClash             m_dfClash           = null;

    @Nullable
    private DF_Clipping         m_dfClipping        = null;

    @Nullable
    private DF_TreeGroupView         m_dfTreeGroup       = null;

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
     * Delegates to the toolbar panel; returns null while that panel has not been set.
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
     * No bounds or null check: throws if the array is null or i is outside it.
     */
    public DF_3DView getView3D(int i)
    {
        return df_3DViews[i];
    }


    /**
     * Replaces slot i in place; the array is never resized, so i must already be a valid index.
     * Always returns true.
     */
    public boolean setView3D(DF_3DView view,int i) {
        df_3DViews[i]=view;
        return true;
    }


    /**
     * Returns the panel of the first 3D view, or null when the view array is null or empty, or
     * when slot 0 holds no view.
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
     * Sets the property dock title to the translated base text. Projects and a null provider keep
     * the bare title; any other provider gets " - " and its TYPE_MS value appended. Does nothing
     * until the property dock exists.
     */
    public void setPropProvider (IRvPropertyProvider provider)
    {
        if (m_dfPropertyView==null)
            return;

        String  sTitle = Translation.getString ("DF_PropertyView.ttc.1");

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
     * Creates the top frame, then records the configuration. Any exception in either step is
     * logged and ends the process with status 0, so a caller never receives a half-built core. The
     * configuration is only assigned after the frame exists, so code the frame constructor calls
     * back into sees a null configuration.
     */
    public MySurvey_Core (@NotNull MySurveyConfiguration mySurveyConfigParam)
    {
        try
        {
            Rvlog.logger.info ("MySurvey_Core initialiation : MySurveyTopFrame");
            m_frmMainApplication = new MySurveyTopFrame (this,"MySurvey");


            {
                // Java2D / Java3D rendering settings
                System.setProperty("sun.java2d.noddraw", "false");
                // These properties are set after the top frame is constructed. Toolkit and Java3D
                // code that read them earlier will not see these values, so keep them ahead of any
                // canvas or 3D view creation.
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
            // Exit status is 0 even on failure, so scripts launching the application cannot tell
            // an initialization error from a normal exit.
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
     * Logs the message before showing a modal error box over the main frame, so it is recorded
     * even if the dialog is never dismissed.
     */
    private void showErrorDialog (String msg)
    {
        Rvlog.logger.error (msg);
        JOptionPane.showMessageDialog (getFrame(), msg, Translation.getString ("MySurvey_Core.ttc.3"), JOptionPane.ERROR_MESSAGE);
    }

}
