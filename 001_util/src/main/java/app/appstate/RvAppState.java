package app.appstate;
import algo.detection.RvDetectionListener;
import app.annotation.RvAnnotationStructure;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemListener;
import app.group.RvGroupBrowser;
import app.model.RvModelBrowser;
import app.model.RvModelStructure;
import app.model.RvModelStructureNode;
import app.project.RvProjectListener;
import app.project.RvProjectManager;
import app.site.RvSiteBrowser;
import calibration.RvImagePanelListener;

import campaign.RvAcquisitionCampaign;

import database.RvDatabaseHelper;
import io.project.IRvProject;
import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.EventListenerList;
import notifications.RvNotificationsManager;

import org.apache.logging.log4j.Level;
import org.jogamp.java3d.Texture;

import plugin.PluginManager;

import resource.IOwner;
import resource.RvDepthBuffer;
import resource.TextureResource;
import rv3D.Nullable;
import settings.RvColorSettings;

import tuples.Col3f;
import ui.edition.RvManipulator;

import util.RvStatusLabel;
import util.RvSystemDef;
import util.appearance.RvBasicAppearanceManager;
import util.components.RvProgressBar;
import util.cursor.RvCursor3D;
import util.event.EventCS;
import util.graphics.RvParamDraw2D;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.picking.IRvPointQualityFilter;
import util.pointcloud.RvPointCloudBranchGroup;

import view.gen.IEventConsumer;
import view.gen.IRvCanvasOverlayContributor;
import view.gen.KeyStateManager;
import view.gen.RvCursorManager;
import view.gen.RvPanel;
import view.gen.RvPanelListener;
import view.gen.RvPhotoPanel;
import view.sitelevel.RvSiteNodeContainer;

import lorranix.RvGPUManListener;

/**
 * Base application state: status and element enums, settings, display defaults
 * and listener registrations.
 */
public abstract class RvAppState implements RvPanelListener, RvImagePanelListener, RvProjectListener,
        RvDetectionListener
{

    /**
     * Lifecycle stages of the application state. Declaration order is significant: atLeast
     * compares ordinals, so CREATED < ERROR < INITIALIZED < READY. Inserting or reordering
     * constants changes every atLeast check.
     */
    public enum Status
    {
        CREATED,
        ERROR,
        INITIALIZED,
        READY;

        /**
         * True when this status is the same as _cmp or declared after it. For example,
         * READY.atLeast(INITIALIZED) is true, while ERROR.atLeast(INITIALIZED) is false.
         * CREATED.atLeast(ERROR) is also false, because ERROR is declared after CREATED.
         */
        public boolean atLeast(final Status _cmp)
        {
            if (this.ordinal() >= _cmp.ordinal())
            {
                return true;
            } else
            {
                return false;
            }
        }
    };

    // Type de frame possible dans MySurvey
    //
    public enum FrameType
    {
        POV, TOP_VIEW, VIEW3D, GROUP_BROWSER, ALL, EXPLORE, UNKNOWN
    };

    public enum ElementStatus
    {
        UNSELECTED,
        SELECTED,
        SELECTED_VERTEX,
        HOVERED
    };

    public static boolean POC_SETTING_USE_OCTREE_NORMALS = false;
    public static boolean POC_SETTING_USE_OCTREE_SEGMENTATION = false;
    RvPointCloudBranchGroup PCBG_QUICK_AND_DIRTY = null;

    //
    // 3D Objects manager keys
    //
    public static final String KEY_ANIMATED_OBJECT        = "KEY_ANIMATED_OBJECT";
    public static final String KEY_VOLUME_CLASH    = "KEY_VOLUME_CLASH";
    public static final String KEY_VOLUME_DEMO     = "KEY_VOLUME_DEMO";
    public static final String KEY_VOLUME_CLIPPING = "KEY_VOLUME_CLIPPING";


    public static final String KEY_REMOTE_CONTROL_OBJECT = "KEY_REMOTE_CONTROL_OBJECT";

    public boolean isoldConfigOrysFile          = false;

    /**
     * Declared final and set to null, so this field can never hold a list; any code reading it
     * must handle null.
     */
    public static final ArrayList<Integer> DEBUG_primitive_list_RVM  = null;

    /**
     * Same as above: always null.
     */
    public static final ArrayList<Integer> DEBUG_classId_list_MSZ  = null;

    public             RvColorSettings colorSettings          = null;

    public static boolean           SETTING_SWITCH_TO_LOW_RESOLUTION_ON_MOUSE_DRAGGED_EVENTS = true;
    //
    // Div settings
    //
    public static boolean           SETTING_SHOW_STATIONS               = true;
    public static boolean           SETTING_SHOW_SCAN                   = true;
    public static boolean           SETTING_SHOW_UHD                    = true;
    public static boolean           SETTING_DRAW_OVERLAY                = true;
    public static boolean           SETTING_WITH_KEYPLAN                = true;
    public static boolean           SETTING_WITH_GAMMA_CORRECTION       = true;
    public static boolean           SETTING_WITH_CLASHMAP               = false;
    public static boolean           SETTING_WITH_SMOOTH_TRANSITION      = true;
    public static boolean           SETTING_WITH_CURTAIN                = true;
    public static boolean           SETTING_CHANGE_LOCATOR_MULTITHREAD  = true;
    //
    // Panels settings
    //
    public static boolean           SETTING_WITH_SITE_TREE_PANEL  = true;
    public static boolean           SETTING_WITH_GROUP_TREE_PANEL = true;
    public static boolean           SETTING_WITH_SEARCH_PANEL     = false;
    public static boolean           SETTING_WITH_PROPERTY_PANEL   = true;
    public static boolean           SETTING_WITH_GROUP_BROWSER    = true;
    public static boolean           SETTING_WITH_SITE_BROWSER     = true;
    public static boolean           SETTING_WITH_MODEL_BROWSER    = true;
    public static boolean           SETTING_ANNOTATIONS_SINGLETEXTURE    = true;

    public static boolean           SETTING_WITH_COMPASS        = true;
    public static boolean           SETTING_WITH_3DVIEW         = true;
    public static boolean           SETTING_WITH_TOPVIEW        = true;
    public static boolean           SETTING_LOG_TO_FILE         = false;
    public static boolean           SETTING_LOG_TO_STDOUT       = false;
    private boolean                 m_settingNoProject           = false;
    private static Level            LOGGING_LEVEL                = Level.ALL;

    public static boolean           SETTING_DOWNSIZE_FULLRESO   = false ;
    public static boolean           SETTING_DOWNSIZE_ANNOTATION = false ;



    /**
     * The snapping reach is given in two forms: this one in screen pixels, and MAGNETISM_RANGE
     * below in scene units.
     */
    public static final double          MAGNETISM_RANGE_IN_PIXELS       = 20.0D;
    public static final double          MAGNETISM_RANGE                 = 0.1;

    public static final RvSystemDef.SystemGroup[] systemGroups =
    {
        RvSystemDef.SystemGroup.Subscriptions,
        RvSystemDef.SystemGroup.ImportedFiles,
        RvSystemDef.SystemGroup.AutoloadFiles,
        RvSystemDef.SystemGroup.DacElements,
        RvSystemDef.SystemGroup.TagElements,
        RvSystemDef.SystemGroup.ValidationProcess,
        RvSystemDef.SystemGroup.RecycleBin, };

    public static final String	userLocatorSubDirectory	        = "STATIONS";
    public static final String	userSiteLevelSubDirectory	    = "SITE_LEVELS";

    //
    // App settings
    //
    protected String[]                     m_siteBrowserTableStructure             = RvSiteBrowser.defaultSiteBrowserTableStructure;
    protected String[]                     m_groupBrowserTableStructure            = RvGroupBrowser.defaultGroupBrowserTableStructure;
    protected String                       m_siteBrowserTableParameters            = "rowHeight: 18, sortable: true, typeFieldName: getAttribute#type";
    protected String                       m_groupBrowserTableParameters           = "rowHeight: 20, sortable: true, typeFieldName: type";
    /**
     * Each iconManager entry has the form type=icon, and entries are separated by '#'. Two
     * different type names can map to the same icon.
     */
    protected String                       m_siteTableTitleRendererDescription     = "iconField: contextDependentType, iconManager: NODE=NODE#KEYPLAN=KEYPLAN#POV=POV#POV_VIEW_RED=POV_VIEW_RED#POV_VIEW_GREEN=POV_VIEW_GREEN#VPOV=VPOV#VIRTUAL_VIEW_GREEN=VIRTUAL_VIEW_GREEN#VIRTUAL_VIEW_RED=VIRTUAL_VIEW_RED#Snapshot=Snapshot#3D structure=3D structure#Horizontal segment=Horizontal segment#Polyline=Polyline#Segment=Segment#Vertical segment=Vertical segment#Annotation 3D=Annotation 3D#Point=Point#Photo=Photo#Horizontal rectangle=Horizontal rectangle#Polygon=Polygon#Rectangle=Rectangle#Vertical rectangle=Vertical rectangle#Cylinder=Cylinder#Point cloud=Point cloud#Point cloud sph\u00e9rique=Point cloud#Sphere=Sphere#Circular torus=Circular torus#Cube=Cube#Cone=Cone#Dish=Dish#Portion sphere=Portion sphere#Mesh=Mesh#Pyramid=Pyramid#Trihedron=Trihedron#Extruded polygon=Extruded polygon#Rectangular torus=Rectangular torus";
    protected String                       m_groupTableTitleRendererDescription    = "iconField: type, iconManager: Snapshot=Snapshot#3D structure=3D structure#Horizontal segment=Horizontal segment#Polyline=Polyline#Segment=Segment#Vertical segment=Vertical segment#Annotation 3D=Annotation 3D#Point=Point#Photo=Photo#Horizontal rectangle=Horizontal rectangle#Polygon=Polygon#Rectangle=Rectangle#Vertical rectangle=Vertical rectangle#Cylinder=Cylinder#Point cloud=Point cloud#Sphere=Sphere#Circular torus=Circular torus#Ligne=Polyline#Cube=Cube#Cone=Cone#Dish=Dish#Portion sphere=Portion sphere#Mesh=Mesh#Pyramid=Pyramid#Extruded polygon=Extruded polygon#Trihedron=Trihedron#Rectangular torus=Rectangular torus";
    protected String[]                     m_siteBrowserFilterConditions           = RvSiteBrowser.defaultSiteBrowserFilterConditions;
    protected String[]                     m_groupBrowserFilterConditions          = RvGroupBrowser.defaultGroupBrowserFilterConditions;
    protected String[]                     m_modelBrowserFilterConditions          = RvModelBrowser.defaultModelBrowserFilterConditions;

    /**
     * Fixed identifiers for the predefined views. The ranges do not overlap: point-of-view ids are
     * in the 100s, 2D plans in the 200s and 3D views in the 300s. Every instance returns the same
     * values through the getters below.
     */
    private static final long redPovId = 100;
    private static final long greenPovId = 101;
    private static final long plan2D1Id = 200;
    private static final long view3D1Id = 300;
    private static final long view3D2Id = 301;
    public static final boolean storeTransientDataInFile        = true;
    public static final boolean importSetting_oneSingleGroupPerMesh = true;
    public static final boolean importSetting_optimizeMeshes    = true;
    protected RvManipulator m_currentManipulator = null;
    protected RvConfigurationManager m_groupBrowserTableManager = null;
    protected ArrayList<RvConfigurationManager> m_groupBrowserTableTitleRenderer = null;
    protected RvConfigurationManager m_groupBrowserRendererManager = null;
    protected RvConfigurationManager m_siteBrowserTableManager = null;
    protected ArrayList<RvConfigurationManager> m_siteBrowserTableTitleRenderer = null;
    protected RvConfigurationManager m_siteBrowserRendererManager = null;
    public RvBasicAppearanceManager appearanceManager = new RvBasicAppearanceManager();
    /**
     * Shared by every instance through the static field. This is a plain HashSet with no
     * synchronization of its own, so callers on different threads must coordinate access
     * themselves.
     */
    private static final Set<Connection> s_connectionsToSave = new HashSet<>();
    @Nullable
    private static RvAppState s_current;

    public boolean isNoProject()
    {
        return m_settingNoProject;
    }
    public void setSettingNoProject( boolean value)
    {
        m_settingNoProject= value;
    }
    public static Level getLoggingLevel()
    {
        return LOGGING_LEVEL;
    }
    public static void setLogLevel(final Level val)
    {
        LOGGING_LEVEL = val;
    }
    public long getRedPovId()
    {
        return redPovId;
    }
    public long getGreenPovId()
    {
        return greenPovId;
    }
    public long getPlan2D1Id()
    {
        return plan2D1Id;
    }
    public long getView3D1Id()
    {
        return view3D1Id;
    }
    public long getView3D2Id()
    {
        return view3D2Id;
    }

    public abstract String      getMySurveyVersion();
    public abstract String      getMySurveyVersionDate();

    /**
     * Depends on whether the view3D feature is available, not on any display setting held in this
     * class.
     */
    public boolean              canDisplay3DPanel()
    {
        return Feature.view3D.isAvailable();
    }
    public boolean              canDisplaySecondPovView()
    {
        return true;
    }
    public RvManipulator        getCurrentManipulator()
    {
        return m_currentManipulator;
    }
    /**
     * Assumes a current project manager and a main project both exist. Only a missing acquisition
     * campaign is handled, and in that case the method returns false.
     */
    public boolean isVisitingModeAvailable()
    {
        RvAcquisitionCampaign acquisitionCampaign = RvProjectManager.getCurrent().getMainProject().getMainAcquisitionCampaign();
        if (acquisitionCampaign != null)
            return acquisitionCampaign.isVisitingModeAvailable();
        else
            return false;
    }

	public String[]             getSiteBrowserFilterConditions()
	{
	    return m_siteBrowserFilterConditions;
	}
	public String[]             getGroupBrowserFilterConditions()
	{
	    return m_groupBrowserFilterConditions;
	}
	public String[]             getModelBrowserFilterConditions()
	{
	    return m_modelBrowserFilterConditions;
	}

    public ArrayList<RvConfigurationManager> getGroupBrowserTableTitleRenderer()
    {
        return m_groupBrowserTableTitleRenderer;
    }

    /**
     * This base implementation reads nothing and always returns false. Subclasses may override it.
     */
    public boolean              readCustomRules(final File fileSource)
    {
    	return false;
    }

    /**
     * Returns the live static set, not a copy. Anything a caller adds or removes changes what
     * needsSaveDE reports.
     */
    public static Set<Connection> getConnectionstosave()
    {
        return s_connectionsToSave;
    }

    /**
     * True when either store has unsaved work: pending database connections or a dirty project.
     * needsSaveDE is checked first, so the project scan in getDirtyProjects only runs when no
     * connection is pending.
     */
    protected boolean needsSave()
    {
        if(!needsSaveDE() && !needsSaveAnySS())
            return false;
        else
            return true;
    }

    protected boolean needsSaveDE()
    {
        return !s_connectionsToSave.isEmpty();
    }

    protected boolean needsSaveAnySS()
    {
        return !getDirtyProjects().isEmpty();
    }

    /**
     * Builds a new list on every call, so callers may modify it freely. Returns an empty list when
     * no project manager exists, and null entries in the project list are skipped.
     */
    protected List<IRvProject> getDirtyProjects()
    {
        List<IRvProject> vProjectsDirty = new ArrayList<>();

        final RvProjectManager man = RvProjectManager.getCurrent();
        if ( man == null )
        {
            return vProjectsDirty;
        }

        for(IRvProject proj : man.getProjects())
        {
            if( proj != null && proj.needsSaveSS())
            {
                vProjectsDirty.add(proj);
            }
        }

        return vProjectsDirty;
    }

    /**
     * The connection is only recorded while saving to the database is enabled. Otherwise the call
     * does nothing, and needsSaveDE does not report it. The backing set is a HashSet, so pushing
     * the same connection twice keeps a single entry.
     */
    public void pushNeedSave(final Connection conn)
    {
        if (RvDatabaseHelper.isSaveInDatabaseEnabled())
        {
            s_connectionsToSave.add(conn);
        }
    }

    @Deprecated
    public abstract void        manageApplicationKeyEvents();
    @Deprecated
    public abstract void        ignoreApplicationKeyEvents();

    public abstract RvNotificationsManager getNotificationManager();
    public abstract JFrame      getApplicationFrame();
    @Deprecated
    public abstract JDialog     getOnTop();
    public abstract void        setApplicationWaitCursor(final Object _component);
    public abstract void        setApplicationDefaultCursor(final Object _component);
    public abstract JFrame      getConformityFrame();


    private RvConfigurationManager                              m_blockColorMgr  = new RvConfigurationManager();
    public RvConfigurationManager getPointCloudBlockColorManager()
    {
        return m_blockColorMgr;
    }
    /**
     * Stores a new Col3f built from col, so later changes to the caller's object do not affect the
     * stored colour. Appearances are only recomputed when bFireEvent is true; callers setting
     * several blocks can pass false and recompute once at the end.
     */
    public void setPointCloudBlockColor(final int id, Col3f col, boolean bFireEvent)
    {
        m_blockColorMgr.setConfigurationItem(id, new Col3f(col));
        
        if (bFireEvent)
            recalculatePointCloudAppearances(); 
    }
    private boolean                                             bUseTrashBasket = false;
    private boolean                                             bEmptyTrashBasketOnExit = false;

    public boolean isbUseTrashBasket()
    {
        return bUseTrashBasket;
    }
    public void     setbUseTrashBasket( final boolean val)
    {
        bUseTrashBasket = val;
    }
    
    public boolean isbEmptyTrashBasketOnExit()
    {
        return bEmptyTrashBasketOnExit;
    }
    public void     setbEmptyTrashBasketOnExit( final boolean val)
    {
        bEmptyTrashBasketOnExit = val;
    }

    ////////////////////////
    // Accesseurs cursors //
    ////////////////////////

    private JTextField m_mouseCoordTfX                      = null;

    private JTextField m_mouseCoordTfY                      = null;

    private JTextField m_mouseCoordTfZ                      = null;

    private JTextField m_mouseCoordTfPointInfo              = null;

    private JToggleButton m_CoordConstraintX                   = null;

    private JToggleButton m_CoordConstraintY                   = null;

    private JToggleButton m_CoordConstraintZ                   = null;


    private boolean                                             m_bIsPointCloudFileModeCompressed   = false;

    private IRvPointQualityFilter                               m_CurrentRequestedPointQuality      = RvDepthBuffer.DepthBufferPointQuality.pickableFilterPointQuality;

    private String                                              m_currentAcquisitionKeySiteLevelPanel                   = "";


    private            String m_userName                                                      = "";
    private Color m_overlayPaintColorDefault                                        = new Color(0,0,200);
    /**
     * The float literal is widened to double, so the stored value is the nearest float to 0.2, not
     * exactly 0.2.
     */
    private double m_overlayAlphaValueDefault                                  = 0.2f;
    private Color m_overlayPaintColorSelectedDefault                                = new Color(0x0,0x0, 200);
    private Color m_overlayPaintColorSelectedVertex                                 = new Color(0x0,200, 0);
    private double m_overlayAlphaValueSelectedDefault                          = 0.2f;
    private String m_overlayTextFamilyDefault                                       = "Serif";
    private Color m_overlayTextColorDefault                                         = Color.white;
    private double m_overlayTextSizeDefault                                    = 18.0f;
    private String m_overlayTextFamilySelectedDefault                               = "Serif";
    private Color m_overlayTextColorSelectedDefault                                 = Color.orange;
    private double m_overlayTextSizeSelectedDefault                            = 15.0f;

    /////////////////////////////////////////////
    // Accesseurs Statut Appli & Notifications //
    /////////////////////////////////////////////
    protected Status m_status  = Status.ERROR;

    private RvProgressBar m_mainProgressBar                             = new RvProgressBar();

    /////////////////////////////
    // Accesseurs Keys& Mouses //
    /////////////////////////////
    private HashMap<FrameType, RvConfigurationManager> m_keyEventManagerHM                = new HashMap<>();

    private RvConfigurationManager m_popupEventManager                         = new RvConfigurationManager();

    ///////////////////////////////
    // Accesseurs Filtres/Actions//
    ///////////////////////////////
    private boolean m_bWireframe                                                   = false;

    private RvStatusLabel m_InformationStateLabel                               = null;

    private final EventListenerList m_listeners                                          = new EventListenerList();


    private boolean m_bShowCursor3DOnStationWindows                                 = false;
    private boolean m_bHookPOVs                                                     = false;

    private boolean m_distanceEnabled;



    private boolean m_bQuickButtonStateChanged                                     = false;

    /**
     * These three flags take their values from the static settings once, at construction time.
     * Changing the settings afterwards does not update an instance that already exists.
     */
    private boolean m_bShowStations                                                 = SETTING_SHOW_STATIONS;

    private boolean m_bShowStationsSCAN                                             = SETTING_SHOW_SCAN;


    private boolean m_bShowStationsUHD                                              = SETTING_SHOW_UHD;

    protected RvConfigurationManager m_configManager                                     = new RvConfigurationManager();

    /**
     * Copy-on-write lists let listeners be added or removed while an event is being dispatched,
     * without the dispatch loop failing.
     */
    private List<RvDEItemListener> m_itemListeners                                     = new CopyOnWriteArrayList<>();
    private List<RvGPUManListener> m_GPUManListeners                                   = new CopyOnWriteArrayList<>();


    private RvModelStructureNode m_selectedModelStructureNode                      = null;

    protected RvModelStructure m_modelStructure                                      = null;
    protected RvAnnotationStructure m_annotationStructure                                      = null;
    protected RvCursor3D m_cursor3D                                             = null;

    private RvDEItem m_itemCreateMode                                            = null;
    private Class<? extends RvDEItem> m_itemCreateModeClass_class                                       = null;
    private String m_itemCreateModeClass_classParams                                = null;
    private RvDEItem m_itemCreateModeClass                                       = null;
    private boolean m_bCreateModeIsOn                                              = false;
    private final EventCS m_createModeChangedEvent                                     = new EventCS();


    private boolean m_bAutodetectModeIsOn                                          = false;

    private RvConfigurationManager m_cursorIconManager                                   = new RvConfigurationManager();

    private RvConfigurationManager m_structureVectorManager                              = new RvConfigurationManager();

    // gestionnaire de texture
    private final Map<String, TextureResource> m_textureManager                                  = Collections.synchronizedMap( new HashMap<String, TextureResource>()) ;

    private final Set<RvPanel> m_panels                                              = new HashSet<RvPanel>();

    @Nullable
    private RvSiteNodeContainer m_contSiteNode = null;
 
    @Nullable
    protected RvModelBrowser m_modelBrowser = null;

    @Nullable
    protected RvSiteBrowser m_siteBrowser = null;
    
    protected RvGroupBrowser    m_groupBrowser              = null;

    private RvParamDraw2D m_paramDraw2DOverlayDefault                           = null;
    private RvParamDraw2D m_paramDraw2DOverlaySelectedDefault                   = null;
    private RvParamDraw2D m_paramDraw2DOverlaySelectedVertex                    = null;
    private RvParamDraw2D m_paramDraw2DOverlayHoveredDefault                    = null;

    private  RvPhotoPanel          m_photoPanel = null;

    private  PluginManager              m_pluginManager;

    private RvCursorManager        m_standardCursors;

    
    /**
     * One shared owner for textures that are never released. It is static, so every instance uses
     * the same owner.
     */
    private static final IOwner<Texture> PERMANENT_OWNER = IOwner.permanent();

    private boolean m_bAllowForeignStationsDisplay                                 = true;

    @Deprecated
    private boolean m_bForceForeignStationsDisplay                                 = false;

    final List<IEventConsumer> m_eventConsumers = new ArrayList<>();

    /**
     * Field initializers run in declaration order, so m_eventConsumers must stay declared above
     * this line. Moving it below would pass null to initKeysMan.
     */
    private final KeyStateManager m_keysDown = initKeysMan(m_eventConsumers);

    private GraphicsConfiguration m_universeConfig;

    /**
     * Synchronized set: single calls are thread-safe, but iteration must hold the set's lock.
     */
    private final Set<IRvCanvasOverlayContributor> m_overlayContributors = Collections.synchronizedSet( new HashSet<IRvCanvasOverlayContributor>());

    /**
     * Copy-on-write list, so iterating it does not conflict with additions made from other
     * threads. The list is static and shared across all instances.
     */
    protected static List<ConsumerCaptioned<RvAppState>> s_queueReady = new CopyOnWriteArrayList<>();

    public Status getStatus()
    {
        return m_status;
    }

    /**
     * Any value not matched below, including UNSELECTED, maps to "UNSELECTED". A null status makes
     * the switch throw before any case is reached.
     */
    public static String elementStatusTxt(final ElementStatus status)
    {
        switch (status)
        {
            case SELECTED:
                return "SELECTED";
            case SELECTED_VERTEX:
                return "SELECTED_VERTEX";
            case HOVERED:
                return "HOVERED";
            default:
                return "UNSELECTED";
        }
    }

    public boolean isWireframe()
    {
        return m_bWireframe;
    }

}
