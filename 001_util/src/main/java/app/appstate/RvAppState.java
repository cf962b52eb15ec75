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
import java.net.URL;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.swing.JComponent;
import octree.RvOctreeNode;
import pov.StationType;
import rv3D.NotNull;
import settings.RvGraphicalSettings;
import tuples.Points;
import util.RvTranslation;
import util.event.IEventCS;
import util.gen.RvUtil;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import view.gen.RvCanvas3D;
import view.keyplan.RvPanelKeyPlan;
import view.ortho.RvPanelOrtho;
import algo.detection.RvDetectionFactory;
import app.RvEvent;
import app.site.IRvProgress;
import java.awt.Graphics2D;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import object.misc.RvPovItem;
import object.misc.RvPovItemHelper;
import resource.ImageResource;
import resource.Resource;
import resource.ResourceManager;
import resource.StreamResource;
import settings.RvAlgoSettings;
import tasks.RvTask;
import util.config.RvConfiguration;
import util.graphics.RvDisplay3DManager;
import util.resource.Rv_Resourceloader;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;
import app.RvGenericEvent;
import java.util.Arrays;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableModelListener;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvFunctionManager;
import algo.octree.RvModel3DOctree;
import io.pointcloud.RvLoaderE57;
import io.xml.RvXmlHelper;
import java.io.IOException;
import javax.swing.table.TableColumn;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.table.TableColumnModelExt;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import view.gen.RvScenegraphManagerLight;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import clash.ClashContainer;
import clash.RvClashManager;
import java.awt.Component;
import javax.swing.JOptionPane;
import notifications.IRvNotifProgress;
import orys.object.RvElementGCItem;
import properties.PM_Helper;
import tag.object.RvRFItem;
import tag.object.RvSegmentationItem;
import ui.edition.RvEditMode;
import ui.edition.RvManipulatorManager;
import util.components.popup.RvContextualMenuManager;
import util.orga.RvMethodHandler;
import app.group.RvGroupStructure;
import app.site.RvSiteStructure;
import demolition.RvClippingManager;
import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import pov.RvLocator;
import tag.object.RvClippingItem;
import tuples.Matrices;
import util.gen.RvBoundingBox;
import util.picking.RvPickElem;
import util.site.RvSiteStructureHelper;
import app.RvPovChangedEvent;
import object.misc.RvSnapshotItem;
import object.obj3d.volumes.RvGenericBoxItem;
import org.jogamp.vecmath.Point3f;
import pov.BestVisibleLocatorHelper;
import pov.LocImageType;
import pov.RvPov;
import tuples.Vectors;
import util.geom.RvUtilGeom;
import app.deitem.RvDEItemLegacyManager;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;
import properties.AbstractTool;
import view.sitelevel.RvSiteLevelMessage;
import app.de.RvTransientData;
import calibration.RvImagePanel;
import calibration.RvImagePanelEvent;
import io.vector.RvStructureVector;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dialog;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericCylinderItemParametersParser;
import util.components.dialogs.RvProgressDialog;
import view.gen.RvPanelActionHelper;
import view.gen.RvPanelEvent;
import algo.IRvElement4D;
import algo.detection.RvDetectionEvent;
import algo.detection.RvDetectionProgressInfo;
import app.RvApplication;
import app.RvInterface;
import event.RvProjectEvent;
import gpu.computing.RvGPUManager;
import java.awt.Window;
import javax.swing.Icon;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import preferences.Quality;
import subscriptions.CollaborativeSystemManager;
import subscriptions.ShareManager;
import subscriptions.SubscriptionObject;
import subscriptions.SubscriptionsManager;
import subscriptions.ValidationWorkflowManager;
import system.IRvUser;
import util.components.ButtonFeatures;
import util.cursor.RvCursorAnnotation;
import object.misc.RvTrihedronItem;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCoordinateSystem;
/**
 * Base application state: status and element enums, settings, display defaults
 * and listener registrations.
 * <p>
 * Classe abstraite mémorisant l'état de l'application
 * Cette classe centralise tous les tableaux de navigation et d'affichage, gère la navigation entre les différentes fenêtres 2D et maintient à jour l'ensemble des structures en fonction des interactions utilisateurs
 * <p>
* Structure to read/write a set of application-wide configuration parameters in xml.<br>
 * <p>
 * This is an abstract class which implements app state actions regardless of app
 * <p>
 * Abstract application-state dispatcher that routes application operations through
 * processChangeInApplication, calling the performBeforeAction and performAfterAction hooks around
 * the work it does itself.
 * <p>
 * One app state object receives panel, image panel, project and detection callbacks together;
 * subclasses supply the handlers.
 * <p>
 * This is a central class describing what can be done
 * according to the app's global state.
 */
@SuppressWarnings("deprecation")
public abstract class RvAppState implements RvPanelListener, RvImagePanelListener, RvProjectListener,
        RvDetectionListener
{

    /**
     * Lifecycle ranks follow declaration order, so ERROR ranks above CREATED and below
     * INITIALIZED. The field starts at ERROR, the constructor moves it to CREATED, and init ends
     * at either INITIALIZED or ERROR; atLeast compares these ranks.
     */
    public enum Status
    {
        CREATED,
        ERROR,
        INITIALIZED,
        READY;

        /**
         * Compares ordinals. READY.atLeast(INITIALIZED) is true because 3 >= 2, and
         * CREATED.atLeast(ERROR) is false because 0 >= 1 fails. A state in ERROR therefore still
         * counts as at least CREATED, which callers must keep in mind when they use this as a
         * readiness test.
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

  // ============================================================================
  // MENUS
  // ============================================================================
  /**
   * Description du type de frame. Le type de frame conditionne les actions possibles a l'interaction avec cette frame.
   */
  public enum FrameType {
    /** touches activees dans le cas d'un point de vue panoramique (fenetre gauche). **/
    POV,
    /** touches activees dans le cas d'une vue dessus (fenetre droite). **/
    TOP_VIEW,
    /** touches activees dans le cas d'une vue 3D (grande fenetre). **/
    VIEW3D,
    /** touches activees dans le navigation view (explorer) et le group browser **/
    GROUP_BROWSER,
    ALL,
    /** touches activees dans le navigation view (explorer). **/
    EXPLORE,
    /** type inconnu **/
    UNKNOWN
  };

    /**
     * Selection states of a drawn element. elementStatusTxt turns them into names, and
     * paramDraw2DOverlayDefault uses them to pick one of the four 2D overlay parameter sets built
     * in setDefaultParametersDraw2D.
     */
    public static enum ElementStatus {
        UNSELECTED,
        SELECTED,
        SELECTED_VERTEX,
        HOVERED
    };

    /**
     * Static and non-final, so a change made anywhere at run time is seen by every later reader;
     * no instance keeps its own copy of these two flags.
     */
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

    public static final ArrayList<Integer> DEBUG_primitive_list_RVM  = null;

    public static final ArrayList<Integer> DEBUG_classId_list_MSZ  = null;

    public             RvColorSettings colorSettings          = null;

    public static boolean           SETTING_SWITCH_TO_LOW_RESOLUTION_ON_MOUSE_DRAGGED_EVENTS = true;
    //
    // Div settings
    //
    public static boolean           SETTING_SHOW_STATIONS               = true;
    /**
     * These static defaults are public and writable. The instance fields m_bShowStations,
     * m_bShowStationsSCAN and m_bShowStationsUHD copy the three SHOW values once, when the state
     * object is built, so changing a static afterwards does not change what the running state
     * reports.
     */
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
    /**
     * createSiteBrowser and createGroupBrowser read these two flags on each call and return null
     * when the matching flag is false, so siteBrowser() and groupBrowser() then keep returning
     * null.
     */
    public static boolean           SETTING_WITH_GROUP_BROWSER    = true;
    public static boolean           SETTING_WITH_SITE_BROWSER     = true;
    public static boolean           SETTING_WITH_MODEL_BROWSER    = true;
    public static boolean           SETTING_ANNOTATIONS_SINGLETEXTURE    = true;

    public static boolean           SETTING_WITH_COMPASS        = true;
    public static boolean           SETTING_WITH_3DVIEW         = true;
    public static boolean           SETTING_WITH_TOPVIEW        = true;
    public static boolean           SETTING_LOG_TO_FILE         = false;
    public static boolean           SETTING_LOG_TO_STDOUT       = false;
    /**
     * Instance flag, unlike the static settings around it; it changes only through
     * setSettingNoProject and is read through isNoProject.
     */
    private boolean                 m_settingNoProject           = false;
    /**
     * Static so the level can be read and set before any state object exists; it starts at
     * Level.ALL and changes only through setLogLevel.
     */
    private static Level            LOGGING_LEVEL                = Level.ALL;

    public static boolean           SETTING_DOWNSIZE_FULLRESO   = false ;
    public static boolean           SETTING_DOWNSIZE_ANNOTATION = false ;



    public static final double          MAGNETISM_RANGE_IN_PIXELS       = 20.0D;
    public static final double          MAGNETISM_RANGE                 = 0.1;

    /**
     * The seven system groups, in this fixed order. The array reference is final but its slots can
     * still be assigned, so callers should treat it as read-only.
     */
    public static final RvSystemDef.SystemGroup[] systemGroups =
    {
        RvSystemDef.SystemGroup.Subscriptions,
        RvSystemDef.SystemGroup.ImportedFiles,
        RvSystemDef.SystemGroup.AutoloadFiles,
        RvSystemDef.SystemGroup.DacElements,
        RvSystemDef.SystemGroup.TagElements,
        RvSystemDef.SystemGroup.ValidationProcess,
        RvSystemDef.SystemGroup.RecycleBin, };

    /**
     * Folder names for user station data and site-level data, kept as constants so every caller
     * builds the same paths.
     */
    public static final String	userLocatorSubDirectory	        = "STATIONS";
    public static final String	userSiteLevelSubDirectory	    = "SITE_LEVELS";

    //
    // App settings
    //
    // Table propriétés + table titres site-structure : champ/renderer
    protected String[]                     m_siteBrowserTableStructure             = RvSiteBrowser.defaultSiteBrowserTableStructure;
    // Table propriétés + table titres group-structure : champ/renderer
    protected String[]                     m_groupBrowserTableStructure            = RvGroupBrowser.defaultGroupBrowserTableStructure;
    /**
     * Comma-separated "name: value" pairs. For the site browser, initBrowserParams works on a
     * local copy of this default and never assigns the field, so it keeps this text; the parsed
     * copy is where createSiteBrowser reads rowHeight and sortable from.
     */
    protected String                       m_siteBrowserTableParameters            = "rowHeight: 18, sortable: true, typeFieldName: getAttribute#type";
    /**
     * Unlike the site version, initBrowserParams reassigns this field itself, first to the same
     * default and then to the configuration entry "groupBrowserTableParam" when present.
     */
    protected String                       m_groupBrowserTableParameters           = "rowHeight: 20, sortable: true, typeFieldName: type";
    /**
     * Format is "iconField: <field>, iconManager: " followed by '#'-separated "type=icon" pairs.
     * initBrowserParams builds the site version again in a local string and appends the two view
     * icons there, so this field keeps its initial value; only the group version is reassigned.
     */
    protected String                       m_siteTableTitleRendererDescription     = "iconField: contextDependentType, iconManager: NODE=NODE#KEYPLAN=KEYPLAN#POV=POV#POV_VIEW_RED=POV_VIEW_RED#POV_VIEW_GREEN=POV_VIEW_GREEN#VPOV=VPOV#VIRTUAL_VIEW_GREEN=VIRTUAL_VIEW_GREEN#VIRTUAL_VIEW_RED=VIRTUAL_VIEW_RED#Snapshot=Snapshot#3D structure=3D structure#Horizontal segment=Horizontal segment#Polyline=Polyline#Segment=Segment#Vertical segment=Vertical segment#Annotation 3D=Annotation 3D#Point=Point#Photo=Photo#Horizontal rectangle=Horizontal rectangle#Polygon=Polygon#Rectangle=Rectangle#Vertical rectangle=Vertical rectangle#Cylinder=Cylinder#Point cloud=Point cloud#Point cloud sph\u00e9rique=Point cloud#Sphere=Sphere#Circular torus=Circular torus#Cube=Cube#Cone=Cone#Dish=Dish#Portion sphere=Portion sphere#Mesh=Mesh#Pyramid=Pyramid#Trihedron=Trihedron#Extruded polygon=Extruded polygon#Rectangular torus=Rectangular torus";
    protected String                       m_groupTableTitleRendererDescription    = "iconField: type, iconManager: Snapshot=Snapshot#3D structure=3D structure#Horizontal segment=Horizontal segment#Polyline=Polyline#Segment=Segment#Vertical segment=Vertical segment#Annotation 3D=Annotation 3D#Point=Point#Photo=Photo#Horizontal rectangle=Horizontal rectangle#Polygon=Polygon#Rectangle=Rectangle#Vertical rectangle=Vertical rectangle#Cylinder=Cylinder#Point cloud=Point cloud#Sphere=Sphere#Circular torus=Circular torus#Ligne=Polyline#Cube=Cube#Cone=Cone#Dish=Dish#Portion sphere=Portion sphere#Mesh=Mesh#Pyramid=Pyramid#Extruded polygon=Extruded polygon#Trihedron=Trihedron#Rectangular torus=Rectangular torus";
    /**
     * Replaced in initBrowserParams for the site and group browsers by ';'-separated configuration
     * entries when present; the model browser list is never read from the configuration in this
     * class.
     */
    protected String[]                     m_siteBrowserFilterConditions           = RvSiteBrowser.defaultSiteBrowserFilterConditions;
    protected String[]                     m_groupBrowserFilterConditions          = RvGroupBrowser.defaultGroupBrowserFilterConditions;
    protected String[]                     m_modelBrowserFilterConditions          = RvModelBrowser.defaultModelBrowserFilterConditions;

    /**
     * Fixed identifiers returned by the getters below. Being static final, every state instance
     * reports the same values: 100 and 101 for the two point-of-view ids, 200 for the 2D plan and
     * 300 and 301 for the two 3D views.
     */
    private static final long redPovId = 100;
    private static final long greenPovId = 101;
    private static final long plan2D1Id = 200;
    private static final long view3D1Id = 300;
    private static final long view3D2Id = 301;
    public static final boolean storeTransientDataInFile        = true;
    public static final boolean importSetting_oneSingleGroupPerMesh = true;
    public static final boolean importSetting_optimizeMeshes    = true;
    /**
     * Set by setCurrentActionType: the translate manipulator for TRANSLATE, the rotate manipulator
     * for ROTATE, and null for every other action type.
     */
    protected RvManipulator m_currentManipulator = null;
    /**
     * These table and renderer managers stay null until init calls initBrowserParams.
     * createSiteBrowser and createGroupBrowser read them, so init must run before either browser
     * is created.
     */
    protected RvConfigurationManager m_groupBrowserTableManager = null;
    protected ArrayList<RvConfigurationManager> m_groupBrowserTableTitleRenderer = null;
    protected RvConfigurationManager m_groupBrowserRendererManager = null;
    protected RvConfigurationManager m_siteBrowserTableManager = null;
    protected ArrayList<RvConfigurationManager> m_siteBrowserTableTitleRenderer = null;
    protected RvConfigurationManager m_siteBrowserRendererManager = null;
    public RvBasicAppearanceManager appearanceManager = new RvBasicAppearanceManager();
    /**
     * Shared by all instances. pushNeedSave adds a connection only while database saving is
     * enabled, and needsSaveDE reports pending work as long as the set is non-empty; nothing in
     * this class removes entries, only getConnectionstosave exposes the set to others.
     */
    private static final Set<Connection> s_connectionsToSave = new HashSet<>();
  // ============================================================================
  // initialisation
  // instance courante (une seule a la fois)
	// The currently active appstate, can be null
    @Nullable
    private static RvAppState s_current;

    public boolean isNoProject()
    {
        // Defaults to false, meaning a project is expected.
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
    /**
     * Each of these id getters returns a class-wide constant, so the value does not depend on
     * which instance is asked.
     */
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
     * Overridable gate; the base answer follows only whether the 3D view feature is available in
     * the current licence configuration.
     */
    public boolean              canDisplay3DPanel()
    {
        return Feature.view3D.isAvailable();
    }
    /**
     * Base answer is always true; subclasses may restrict the second point-of-view window.
     */
    public boolean              canDisplaySecondPovView()
    {
        return true;
    }
    public RvManipulator        getCurrentManipulator()
    {
        return m_currentManipulator;
    }
    /**
     * Walks from the current project manager to its main project and then to the main campaign, so
     * the manager and the main project must exist; only a missing campaign yields false.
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
     * The base version reads nothing and reports false; a subclass that supports custom rules
     * overrides it.
     */
    public boolean              readCustomRules(final File fileSource)
    {
    	return false;
    }

    public static Set<Connection> getConnectionstosave()
    {
        return s_connectionsToSave;
    }

    /**
     * True when either a database connection is waiting to be saved or at least one loaded project
     * reports unsaved site-structure changes; false only when both checks are clear.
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
     * Builds a fresh list on each call, so callers may change it freely. With no current project
     * manager the list is empty, and null project entries are skipped rather than failing.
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
     * Connections are queued only while database saving is enabled, so with saving off needsSaveDE
     * stays false. Being a set, a connection queued twice is held once.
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


    /**
     * Per-block point-cloud colors keyed by integer id, filled through setPointCloudBlockColor and
     * exposed for readers through getPointCloudBlockColorManager.
     */
    private RvConfigurationManager                              m_blockColorMgr  = new RvConfigurationManager();
    public RvConfigurationManager getPointCloudBlockColorManager()
    {
        return m_blockColorMgr;
    }
    /**
     * Stores a new Col3f built from the given color. With bFireEvent false only the stored value
     * changes; with true every 3D panel, the branch-group class and the E57 loader receive the
     * current high-resolution point size again.
     */
    public void setPointCloudBlockColor(final int id, Col3f col, boolean bFireEvent)
    {
        m_blockColorMgr.setConfigurationItem(id, new Col3f(col));
        
        if (bFireEvent)
            recalculatePointCloudAppearances(); 
    }
    /**
     * Mirrored into the configuration by setUseTrashBin and setEmptyTrashBinOnExit; the plain
     * setters below change only these fields and write nothing to the configuration.
     */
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

    /**
     * The coordinate display fields and axis-constraint buttons are attached later through
     * setMouseCoordinateTextFields and setCoordinateConstraintButtons. Until then they are null,
     * and the coordinate setters skip any field that is still null.
     */
    private JTextField m_mouseCoordTfY                      = null;

    private JTextField m_mouseCoordTfZ                      = null;

    private JTextField m_mouseCoordTfPointInfo              = null;

    private JToggleButton m_CoordConstraintX                   = null;

    private JToggleButton m_CoordConstraintY                   = null;

    private JToggleButton m_CoordConstraintZ                   = null;


    private boolean                                             m_bIsPointCloudFileModeCompressed   = false;

    /**
     * Starts as the depth buffer's pickable-point filter, and no setter appears in this class, so
     * getCurrentRequestedPointQuality returns that filter.
     */
    private IRvPointQualityFilter                               m_CurrentRequestedPointQuality      = RvDepthBuffer.DepthBufferPointQuality.pickableFilterPointQuality;

    /**
     * Starts as the empty string. setCurrentAcquisitionKeySiteLevelPanel treats both "" and null
     * as the cleared state when it is asked to set null.
     */
    private String                                              m_currentAcquisitionKeySiteLevelPanel                   = "";


    private            String m_userName                                                      = "";
  // Parametres par defaut pour la vue 2D
    private Color m_overlayPaintColorDefault                                        = new Color(0,0,200);
    /**
     * These 2D overlay defaults are replaced by init with values read from the configuration file,
     * and setDefaultParametersDraw2D then turns them into drawing parameter sets; the alpha values
     * are cast to float there, so 0.2 becomes an AlphaComposite with alpha 0.2f.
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
  /** Etat de l'application (cycle de vie). */
    protected Status m_status  = Status.ERROR;

    /**
     * Replaceable through setMainProgressBar. init tells whichever bar is current at that moment
     * not to close its parent frame when it finishes.
     */
    private RvProgressBar m_mainProgressBar                             = new RvProgressBar();

    /////////////////////////////
    // Accesseurs Keys& Mouses //
    /////////////////////////////
    private HashMap<FrameType, RvConfigurationManager> m_keyEventManagerHM                = new HashMap<>();

    /**
     * Maps popup event keys to method names with optional arguments;
     * getPopupEventHookedMethodHandler turns an entry into a method handler.
     */
    private RvConfigurationManager m_popupEventManager                         = new RvConfigurationManager();

    ///////////////////////////////
    // Accesseurs Filtres/Actions//
    ///////////////////////////////
    private boolean m_bWireframe                                                   = false;

    /**
     * Null until setInformationStateLabel is called; setWarningText silently does nothing while it
     * is null.
     */
    private RvStatusLabel m_InformationStateLabel                               = null;

    /**
     * Swing listener list holding RvAppStateListener entries. addListener checks by identity
     * before adding, so one listener object is never registered twice.
     */
    private final EventListenerList m_listeners                                          = new EventListenerList();


    /**
     * Paired with m_bHookPOVs: enableHookPOVs sets both to the same value, while
     * setShowCursor3DOnStationWindows can change this one alone.
     */
    private boolean m_bShowCursor3DOnStationWindows                                 = false;
    private boolean m_bHookPOVs                                                     = false;

    /**
     * Defaults to false; setDistanceEnabled redraws each panel's look-at right after changing it.
     */
    private boolean m_distanceEnabled;



    /**
     * Toggled by setQuickButtonStateChanged whatever value is passed in.
     */
    private boolean m_bQuickButtonStateChanged                                     = false;

    /**
     * The master station switch: getShowStationsSCAN and getShowStationsUHD return false while it
     * is off, whatever their own flags say.
     */
    private boolean m_bShowStations                                                 = SETTING_SHOW_STATIONS;

    private boolean m_bShowStationsSCAN                                             = SETTING_SHOW_SCAN;


    private boolean m_bShowStationsUHD                                              = SETTING_SHOW_UHD;

	/** the manager of configuration values */
	// **************** Global Properties of the RvAppState ********************
    protected RvConfigurationManager m_configManager                                     = new RvConfigurationManager();

    /**
     * Copy-on-write lists, so a listener may add or remove listeners while the list is being
     * iterated without disturbing that iteration; each change copies the whole list.
     */
    private List<RvDEItemListener> m_itemListeners                                     = new CopyOnWriteArrayList<>();
    private List<RvGPUManListener> m_GPUManListeners                                   = new CopyOnWriteArrayList<>();


    private RvModelStructureNode m_selectedModelStructureNode                      = null;

  // L'instance modele pour le DEI principale
    protected RvModelStructure m_modelStructure                                      = null;
    /**
     * Built in init right after the model structure; null before init.
     */
    protected RvAnnotationStructure m_annotationStructure                                      = null;
  // curseur 3D
    protected RvCursor3D m_cursor3D                                             = null;

  // mode creation
	// **************** Persistant Data ********************* //
	/**
	* Item class selected when we are in the creation mode.
	* If this pointer is null when we are in create mode, then no item class has been set yet !
	*/
    private RvDEItem m_itemCreateMode                                            = null;
    /**
     * Class and parameter string of the item being created, stored by the
     * SET_ITEM_CREATE_MODE_CLASS operation and used there to build the template item through the
     * legacy item manager.
     */
    private Class<? extends RvDEItem> m_itemCreateModeClass_class                                       = null;
    private String m_itemCreateModeClass_classParams                                = null;
	/**
	* When we are in create mode, this is the item class that has been selected.
	* It is used by Helpers in order to receive the Item to create.
	* When the creation terminates, then that pointer is set to null so that the mode must be "re-initiated" ...
	*/
    private RvDEItem m_itemCreateModeClass                                       = null;
	/**
	 * Determine if we are creating item or not
	 */
    private boolean m_bCreateModeIsOn                                              = false;
    /**
     * Invoked by setCreateMode on every call, including when the flag is set to the value it
     * already has.
     */
    private final EventCS m_createModeChangedEvent                                     = new EventCS();


    /**
     * Set by setAutodetectMode and cleared by abortOrTerminateCreateMode when create mode ends.
     */
    private boolean m_bAutodetectModeIsOn                                          = false;

    /**
     * Maps cursor type names such as "CROSS" or "EDIT" to icon URLs; init fills it from the
     * configuration through setCursorIcon.
     */
    private RvConfigurationManager m_cursorIconManager                                   = new RvConfigurationManager();

	/**
	 * A Configuration manager used for keeping a track of the StructureVectors
	 * that are kept here ... also for knowing how many DEItems use the same vector.
	 */
    private RvConfigurationManager m_structureVectorManager                              = new RvConfigurationManager();

    // gestionnaire de texture
  /**
   * Synchronized because textures may be added and read from several threads; it also keeps a
   * strong reference so loaded textures are not released.
   */
  // pour conserver
    private final Map<String, TextureResource> m_textureManager                                  = Collections.synchronizedMap( new HashMap<String, TextureResource>()) ;
  // une
  // reference
  // sur nos textures et
  // éviter qu'elle
  // soient nettoyées

  // fenêtres pour afficher les panels
	/** all registered panels */
	/** The m_panels. */
  private final Set<RvPanel> m_panels;

	/** The instance with Site Node Panel. */
	//- Shared ressources between several panels (technical)
    @Nullable
    private RvSiteNodeContainer m_contSiteNode = null;
 
    /**
     * Nothing in this class assigns it, so modelBrowser() returns null unless a subclass sets it.
     */
    @Nullable
    protected RvModelBrowser m_modelBrowser = null;

	/** treeview in app */
    @Nullable
    protected RvSiteBrowser m_siteBrowser = null;
    
	/** treeview in app */
    protected RvGroupBrowser    m_groupBrowser              = null;

	// Parameteres for the Draw2D
    private RvParamDraw2D m_paramDraw2DOverlayDefault                           = null;
    /**
     * These three, like the default set above them, are built from the overlay colors and sizes by
     * setDefaultParametersDraw2D during init and are null before that.
     */
    private RvParamDraw2D m_paramDraw2DOverlaySelectedDefault                   = null;
    private RvParamDraw2D m_paramDraw2DOverlaySelectedVertex                    = null;
    private RvParamDraw2D m_paramDraw2DOverlayHoveredDefault                    = null;

    /**
     * Created on first use by getPhotoPanel and then kept for the life of the state.
     */
    private  RvPhotoPanel          m_photoPanel = null;

    /**
     * Created in initializeEarlyStatics at the very start of init.
     */
    private  PluginManager              m_pluginManager;

    /**
     * Created in init after the 3D cursor; null before init.
     */
    private RvCursorManager        m_standardCursors;

    
    /**
     * A single permanent owner added to every texture loaded through setTextureResource.
     */
    private static final IOwner<Texture> PERMANENT_OWNER = IOwner.permanent();

    /**
     * When changed with bFireEvent true, every key plan and the site-level panel resynchronize
     * their stations, and every panel reloads them.
     */
    private boolean m_bAllowForeignStationsDisplay                                 = true;

    @Deprecated
    private boolean m_bForceForeignStationsDisplay                                 = false;

    /**
     * Ordered front to back: consumeKeyEvent and consumeMouseEvent ask entries in list order and
     * stop at the first that consumes the event, and pushConsumer inserts at index 0, so the
     * newest consumer has priority.
     */
    final List<IEventConsumer> m_eventConsumers = new ArrayList<>();

    /**
     * Initialized from m_eventConsumers, so that list's declaration must stay above this field;
     * field initializers run in textual order and would otherwise receive a null list.
     */
    private final KeyStateManager m_keysDown = initKeysMan(m_eventConsumers);

    /**
     * Cached by getUniverseConfig on its first call.
     */
    private GraphicsConfiguration m_universeConfig;

    /**
     * Synchronized set because contributors are added and removed from different code paths;
     * forAllOverlayContributor streams over it to reach each one.
     */
    private final Set<IRvCanvasOverlayContributor> m_overlayContributors = Collections.synchronizedSet( new HashSet<IRvCanvasOverlayContributor>());

    /**
     * Actions queued by whenReady while no ready state exists; static because they may be queued
     * before any instance is built.
     */
    protected static List<ConsumerCaptioned<RvAppState>> s_queueReady = new CopyOnWriteArrayList<>();

    public Status getStatus()
    {
        // The status last set by the constructor or init.
        return m_status;
    }

    /**
     * Maps the enum to its constant name; the default branch covers UNSELECTED.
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


	
	/**
	 * Changing the flag forces every registered panel's canvas to rebuild all item geometries, so
	 * toggling costs in proportion to the number of items displayed.
	 */
	public void setIsWireframe( boolean val ) {
		m_bWireframe = val;
		
		for( RvPanel pan : panels() ) {
			pan.canvas().recalculateAllItemGeometries();
		}
	}
	
	public boolean isPointCloudFileModeCompressed() {
		return m_bIsPointCloudFileModeCompressed;
	}
    
	public IRvPointQualityFilter getCurrentRequestedPointQuality() {
		return m_CurrentRequestedPointQuality;
	}

	
    /**
     * Each axis field is optional, and a field not attached yet is skipped. Values are formatted
     * through RvUtil.getStringDistance, so units and precision follow that helper.
     */
    public void setMouseCoordinate(Points.Point3d point3D) {
        if (m_mouseCoordTfX != null) {
            m_mouseCoordTfX.setText(RvUtil.getStringDistance(point3D.x));
        }
        if (m_mouseCoordTfY != null) {
            m_mouseCoordTfY.setText(RvUtil.getStringDistance(point3D.y));
        }
        if (m_mouseCoordTfZ != null) {
            m_mouseCoordTfZ.setText(RvUtil.getStringDistance(point3D.z));
        }
    }


	/**
	 * A null record blanks all four fields. Otherwise the axis fields show the record's
	 * coordinates, and the info field shows "node: " plus the octree node's global id when the
	 * record's user data is an octree node, and is blanked for any other record.
	 */
	public void setMouseCoordinate(final IRvSpatialIndexingRecord record) {
		if (record == null) {
			if (m_mouseCoordTfX != null) m_mouseCoordTfX.setText("");
			if (m_mouseCoordTfY != null) m_mouseCoordTfY.setText("");
			if (m_mouseCoordTfZ != null) m_mouseCoordTfZ.setText("");
			if (m_mouseCoordTfPointInfo != null) m_mouseCoordTfPointInfo.setText("");
		} else {
			if (m_mouseCoordTfX != null) {
				m_mouseCoordTfX.setText(RvUtil.getStringDistance(record.getX()));
			}
			if (m_mouseCoordTfY != null) {
				m_mouseCoordTfY.setText(RvUtil.getStringDistance(record.getY()));
			}
			if (m_mouseCoordTfZ != null) {
				m_mouseCoordTfZ.setText(RvUtil.getStringDistance(record.getZ()));
			}
			if (m_mouseCoordTfPointInfo != null) {
				String infoStr = "";
				if (record.getUserData() instanceof RvOctreeNode) {
					infoStr += "node: " + ((RvOctreeNode) record.getUserData()).getNodeIntegerGlobalId();
				}				
				m_mouseCoordTfPointInfo.setText(infoStr);
			}
		}
	}

    /**
     * The four fields are stored as given; any of them may be null, and the coordinate setters
     * skip null fields.
     */
    public void setMouseCoordinateTextFields( final JTextField tf1, final JTextField tf2, final JTextField tf3, final JTextField tfPointInfo ) {
        m_mouseCoordTfX = tf1;
        m_mouseCoordTfY = tf2;
        m_mouseCoordTfZ = tf3;
        m_mouseCoordTfPointInfo = tfPointInfo;
    }

    /**
     * Stored for later retrieval through the three getters; this class does not read the buttons'
     * states itself.
     */
    public void setCoordinateConstraintButtons( JToggleButton btx, JToggleButton bty, JToggleButton btz ) {
        m_CoordConstraintX = btx;
        m_CoordConstraintY = bty;
        m_CoordConstraintZ = btz;
    }

    public JToggleButton getCoordinateConstraintButtonX() {
        return m_CoordConstraintX;
    }

    public JToggleButton getCoordinateConstraintButtonY() {
        return m_CoordConstraintY;
    }

    public JToggleButton getCoordinateConstraintButtonZ() {
        return m_CoordConstraintZ;
    }
    
	public void setInformationStateLabel( RvStatusLabel label ) {
		m_InformationStateLabel = label;
	}
	
	public RvStatusLabel InformationStateLabel() {
		return m_InformationStateLabel;
	}
	
	/**
	 * Delegates with null foreground and background colors, leaving the label to choose them.
	 */
	public void setWarningText( RvTranslation trText, int iSeconds, RvTranslation textAfterTimer ) {
		this.setWarningText(trText, iSeconds, textAfterTimer, null, null);
	}
	
	public void setWarningText( @NotNull RvTranslation trText, int iSeconds, RvTranslation textAfterTimer, Color clrFore, Color clrBack ) {
		if( m_InformationStateLabel == null ) return;
		
		m_InformationStateLabel.setWarningText(trText, iSeconds, textAfterTimer, clrFore, clrBack);
	}

	/**
	 * Compared by identity, so two equal but distinct listener objects can both be registered.
	 * Returns false for null or for an object already in the list.
	 */
	public boolean addListener( @Nullable RvAppStateListener listener) {
		if( listener == null ) return false; // prevent getting NullPointerException while listener.doStuff() is called
		
		for( RvAppStateListener l : m_listeners.getListeners(RvAppStateListener.class) ) {
			if( l == listener ) return false; // already in list: do not add it twice
		}
			
		m_listeners.add(RvAppStateListener.class, listener);	
		return true;
	}
	
	/**
	 * Returns true for any non-null argument, even one that was never registered, so the result
	 * doesn't tell whether anything was removed.
	 */
	public boolean removeListener( @Nullable RvAppStateListener listener ) {
		if( listener == null ) return false; // prevent getting NullPointerException while listener.doStuff() is called
		
		m_listeners.remove(RvAppStateListener.class, listener);
		return true;
	}
	
	/**
	 * EventListenerList returns a fresh array each call, so callers may iterate while listeners
	 * are being added or removed.
	 */
	public RvAppStateListener[] getListeners() {
		return m_listeners.getListeners(RvAppStateListener.class);
	}

    /** overwrite this method to be notified of when a new or opened acquisition are loaded */
    public abstract boolean whenCampaignReady( RvAcquisitionCampaign acqCampaign );

	public String currentAcquisitionKeySiteLevelPanel() {
		return m_currentAcquisitionKeySiteLevelPanel;
	}

	/**
	 * Early return: a null key is ignored when the current key is already null or "", and a
	 * non-null key is ignored when it is equal to the current key. Because the field
	 * starts as "", once it holds null only setting null again is ignored; any other key changes
	 * it.
	 */
	public void setCurrentAcquisitionKeySiteLevelPanel( String key, boolean bFireEvent ) {
		if( key == null ) {
			if( m_currentAcquisitionKeySiteLevelPanel == null || m_currentAcquisitionKeySiteLevelPanel.equals("") ) return;
		} else {
			if( key.equals(m_currentAcquisitionKeySiteLevelPanel) ) return;
		}
		
		m_currentAcquisitionKeySiteLevelPanel = key;
		
		// Notifications go first to the site-level ortho panel, but only while it is the
		// container's visible main component, and then to each registered panel's embedded
		// key-plan ortho panel.
		if( bFireEvent ) {
			final RvPanelOrtho panelSiteLevel2D = m_contSiteNode != null ? m_contSiteNode.panelOrtho() : null;
			if( panelSiteLevel2D != null ) {
				if( m_contSiteNode.getMainComponent() == panelSiteLevel2D  ) {
					panelSiteLevel2D.acknowledgeAcquisitionKeyChange( m_currentAcquisitionKeySiteLevelPanel );
				}
			}

			for( RvPanel panel : m_panels ) {
				final RvPanelKeyPlan keyplan = panel.keyplan();
				if( keyplan != null ) {
					final RvPanelOrtho siteLevelPanel = keyplan.siteLevelPanel();
					if( siteLevelPanel != null ) {
						siteLevelPanel.acknowledgeAcquisitionKeyChange( m_currentAcquisitionKeySiteLevelPanel );
					}					
				}
			}
		}
	}
	
    public RvProgressBar mainProgressBar() {
        return m_mainProgressBar;
    }

    public void setMainProgressBar( RvProgressBar progressBar ) {
        m_mainProgressBar = progressBar;
    }
	
	public boolean isShownCursor3DOnStationWindows() {
		return m_bShowCursor3DOnStationWindows;
	}
	
	/**
	 * A no-op when unchanged. Otherwise only panels currently showing a point of view get their 3D
	 * cursor switched; other panels keep their own setting.
	 */
	public void setShowCursor3DOnStationWindows( boolean b ) {
		if( m_bShowCursor3DOnStationWindows == b ) return;
		m_bShowCursor3DOnStationWindows = b;
		
		for( RvPanel pan : panels() ) {
			if( pan.canvas().getPointOfView() != null ) {
				pan.setShowCursor3D( m_bShowCursor3DOnStationWindows );
			}
		}
	}
	
	public boolean isHookPOVs() {
		return m_bHookPOVs;
	}
	
	/**
	 * Hooking point-of-view windows always turns the station-window 3D cursor on, and unhooking
	 * always turns it off.
	 */
	public void enableHookPOVs( boolean b ) {
		m_bHookPOVs =  b;
		setShowCursor3DOnStationWindows(b);
	}

	/**
	 * Each panel is then redrawn with the look-at redraw method so the distance display updates at
	 * once.
	 */
	public void setDistanceEnabled(boolean value) {
		m_distanceEnabled = value;
		
		for( RvPanel pan : m_panels ) {
			RvGraphicalSettings.RedrawMethod.LOOKAT.accept(pan);
		}
	}
	
	public boolean getDistanceEnabled() {
		return m_distanceEnabled;
	}

	public boolean getQuickButtonStateChanged() {
		return m_bQuickButtonStateChanged;
	}
	
	public boolean getShowStations() {
		return m_bShowStations;
	}
	
	/**
	 * True only when stations in general and scan stations are both enabled: with m_bShowStations
	 * false this returns false even though m_bShowStationsSCAN is true.
	 */
	public boolean getShowStationsSCAN() {
		if( m_bShowStations && m_bShowStationsSCAN ) return true;
		return false;
	}
	
	public boolean getShowStationsUHD() {
		// Same rule for UHD stations: both the master flag and the UHD flag must be on.
		if( m_bShowStations && m_bShowStationsUHD ) return true;
		return false;
	}

	/**
	 * Both branches leave the opposite of the old value. Old true with argument true gives false,
	 * and old true with argument false also gives false; the argument only decides which branch
	 * runs.
	 */
	public void setQuickButtonStateChanged(boolean value) {
		if(m_bQuickButtonStateChanged == value) {
			m_bQuickButtonStateChanged = !value;
		} else {
			m_bQuickButtonStateChanged = value;
		}
	}
	
	/**
	 * Ignored when unchanged; otherwise every registered panel is told, with refresh requested.
	 */
	public void setShowPointsOfViewEnabled( boolean value ) {
		if( m_bShowStations == value ) return;
		
		m_bShowStations = value;

		for( final RvPanel panel : panels() ) {
			panel.setShowPointsOfViewEnabled( value, true );
		}
	}

	
	/**
	 * SCANUHD stations stay visible while either flag is on: with UHD on and SCAN turned off, SCAN
	 * gets false but SCANUHD still gets true. Only the two affected types are sent to the panels.
	 */
	public void setShowStationsSCAN( boolean value ) {
		if( m_bShowStationsSCAN == value ) return;
		
		m_bShowStationsSCAN = value;

		final RvConfigurationManager stationTypeMgr = new RvConfigurationManager();
		stationTypeMgr.setConfigurationItem(StationType.SCAN, value);
		stationTypeMgr.setConfigurationItem(StationType.SCANUHD, value || m_bShowStationsUHD);

		performShowStationsChangedInPanelsAndTopViews(stationTypeMgr);
	}

	/**
	 * Delegates the mapping from the three flags to station types to RvPanel, so every panel uses
	 * the same rule.
	 */
	public List<StationType> getStationTypesToDisplay() {
		return RvPanel.getStationTypesToDisplay(m_bShowStations, m_bShowStationsSCAN, m_bShowStationsUHD);
	}

	/**
	 * Mirror of setShowStationsSCAN: UHD follows the new value and SCANUHD stays on while scan
	 * stations remain shown.
	 */
	public void setShowStationsUHD( boolean value ) {
		if( m_bShowStationsUHD == value ) return;
		
		m_bShowStationsUHD = value;

		final RvConfigurationManager stationTypeMgr = new RvConfigurationManager();
		stationTypeMgr.setConfigurationItem(StationType.UHD, value);
		stationTypeMgr.setConfigurationItem(StationType.SCANUHD, value || m_bShowStationsSCAN);

		performShowStationsChangedInPanelsAndTopViews(stationTypeMgr);
	}
	
	/**
	 * Three passes: each registered panel gets every type entry and then reloads its stations;
	 * next, embedded key-plan ortho panels of point-of-view panels get the entries; last, the
	 * site-level container's ortho panel gets them and is acknowledged once.
	 */
	private void performShowStationsChangedInPanelsAndTopViews(RvConfigurationManager stationTypeMgr) {
		final Set<Map.Entry<Object, Object>> set = stationTypeMgr.getiterableSet();
		
		for (final RvPanel panel : panels()) {
			for(Map.Entry<Object, Object> entry : set) {
				StationType stationType = (StationType)entry.getKey(); 
				boolean val = (Boolean) entry.getValue();
				
				panel.setShowPointsOfView( stationType, val, true );
				
			}
			// Reloading after all types of this panel have been set loads stations once per panel
			// rather than once per type.
			panel.loadStations(null);
		}

		for (final RvPanel panel : panels()) {
			if (panel.frameType() == FrameType.POV) {
				final RvPanelKeyPlan keyplan = panel.keyplan();
				if (keyplan != null) {
					for(Map.Entry<Object, Object> entry : set) {
						StationType stationType = (StationType)entry.getKey(); 
						boolean val = (Boolean) entry.getValue();
						
						final RvPanelOrtho siteLevelPanel = keyplan.siteLevelPanel();
						if (siteLevelPanel != null) {
							siteLevelPanel.setShowPointsOfViewInPanel( stationType, val, true );
							// Here the acknowledgement runs once per type entry; the site-level
							// container below acknowledges only once after all entries.
							siteLevelPanel.acknowledgeDisplayParametersChanged();
						}
					}
				}
			}
		}
		
		RvSiteNodeContainer c = siteNodeContainer();
		if (c != null) {
			final RvPanelOrtho p = c.panelOrtho();
			
			if( p != null ) {
				for(Map.Entry<Object, Object> entry : set) {
					StationType stationType = (StationType)entry.getKey(); 
					boolean val = (Boolean) entry.getValue();
					p.setShowPointsOfViewInPanel( stationType, val, true );
				}
				p.acknowledgeDisplayParametersChanged();
			}
		}
	
	}

	public void setUserName( String userName ) {
		m_userName = userName;
	}
	
	public String userName() {
		return m_userName;
	}

	public IEventCS getCreateModeChangedEvent() {
		return m_createModeChangedEvent;
	}

	
	/**
	 * Returns a copy so callers can iterate while panels register or unregister; the order is the
	 * HashSet's iteration order, not the order of registration.
	 */
	public List<RvPanel> panels() {
		return new ArrayList<>(m_panels);
	}
	
	
	public synchronized void registerPanel(RvPanel panelToAdd) {
		// link new panel to the focus manager
		panelToAdd.addFocusListener(RvFocusManager.getCurrent());
		// Set.add returns false for a panel already registered, which skips the pairing. Because
		// the panel is added before the loop, the callback also pairs it with itself and with each
		// embedded site-level panel.
		if( m_panels.add(panelToAdd) ) {
		    forAllPanels(
		            it -> {
		                it.rigEvents(panelToAdd);
		                panelToAdd.rigEvents(it);
		            }, 
		            true );
		}
	}

	
	/**
	 * Unrigging runs while the panel is still in the set, so it is also unrigged from itself;
	 * removal from the set comes last.
	 */
	public synchronized void unregisterPanel(RvPanel panelToRemove) {	
		panelToRemove.removeFocusListener(RvFocusManager.getCurrent());
		
        forAllPanels(
                it -> {
                    it.unRigEvents(panelToRemove);
                    panelToRemove.unRigEvents(it);
                }, 
                true );

		m_panels.remove(panelToRemove);
	}
	
	
	/**
	 * Visits each registered panel, then its embedded site-level panel when asked, and finally the
	 * site-level container's ortho panel, but only while it is the container's main component. A
	 * null action is ignored.
	 */
	public void forAllPanels( Consumer<RvPanel> whatToDo, boolean bAlsoDoForEmbeddedKeyplans ) {
		if( whatToDo == null ) return;
		
		for( RvPanel panel : m_panels ) {
			whatToDo.accept(panel);

			if( bAlsoDoForEmbeddedKeyplans && panel.keyplan() != null ) {
				final RvPanelOrtho siteLevelPanel = panel.keyplan().siteLevelPanel();
				if( siteLevelPanel != null ) {
					whatToDo.accept(siteLevelPanel);
				}
			}
		}

		// Both reads fall back to null when there is no site node container, which skips the final
		// visit.
		final JComponent currentPanel = RvUtil.defaultIfNull(m_contSiteNode, RvSiteNodeContainer::getMainComponent, null);
		final RvPanelOrtho panelSiteLevel2D = RvUtil.defaultIfNull(m_contSiteNode, RvSiteNodeContainer::panelOrtho, null);
		
		if( panelSiteLevel2D != null ) {
			if( currentPanel == panelSiteLevel2D  ) {
				whatToDo.accept(panelSiteLevel2D);
			}
		}
	}
    public RvCursorManager getStandardCursors() {
    	return m_standardCursors;
    }
	public PluginManager getPluginManager() {
		return m_pluginManager;
	}
    /**
     * Built on first use with the application frame as parent, then registered as item listener
     * and as selection listener exactly once.
     */
    public RvPhotoPanel getPhotoPanel() {
        if (m_photoPanel == null) {
            m_photoPanel = new RvPhotoPanel(this.getApplicationFrame());
            
            this.addDEItemListener(m_photoPanel);
            RvSelectionManager.getCurrent().addSelectionListener(m_photoPanel);
        }
        return m_photoPanel;
    }
    @Nullable
    public RvModelBrowser modelBrowser() {
        return m_modelBrowser;
    }
    public RvSiteBrowser siteBrowser() {
        // Lazily created. When the site browser setting is off createSiteBrowser returns null, so
        // each call tries again and keeps returning null.
        if (m_siteBrowser == null) {
            m_siteBrowser = this.createSiteBrowser();
        }
        return m_siteBrowser;
    }

	public void setSiteBrowser( RvSiteBrowser siteBrowser ) {
		m_siteBrowser = siteBrowser;
	}
    public RvGroupBrowser groupBrowser() {
        // Same lazy pattern for the group browser, with the group browser setting deciding whether
        // anything is built.
        if (m_groupBrowser == null) {
        	m_groupBrowser = this.createGroupBrowser();
        }
		return m_groupBrowser;
    }
    public RvModelStructure modelStructure() {
        return m_modelStructure;
    }
    public RvAnnotationStructure annotationStructure() {
    	return m_annotationStructure;
    }
    /**
     * SELECTED has no case of its own and, like any status without one, falls through to the
     * selected parameter set.
     */
    public RvParamDraw2D paramDraw2DOverlayDefault(ElementStatus status) {
    	switch(status) {
    	case UNSELECTED:
    		return m_paramDraw2DOverlayDefault;
    	case SELECTED_VERTEX:
    		return m_paramDraw2DOverlaySelectedVertex;
		case HOVERED:
			return m_paramDraw2DOverlayHoveredDefault;
		default:
			break;
    	}

    	return m_paramDraw2DOverlaySelectedDefault;
    }
    /**
     * The stored object is cast to URL before the key check. A non-URL value throws, the exception
     * is caught and logged, and null is returned; a missing key also returns null.
     */
    public URL cursorIcon(final String sType) {
        URL s = null;
        Object obj = null;
        try {
            obj = m_cursorIconManager.getConfigurationItem(sType);
            s = (URL)obj;
            
            if (m_cursorIconManager.containsConfigurationItem(sType)) {
                return s;
            } else {
                return null;
            }
            
        } catch (Exception e) {
        	Rvlog.logger.error( "cursorIcon (" + sType + ") " + (String) obj + e.getCause() + " / " + e.getStackTrace());
            return null;
        }
    }
    
    /**
     * A null URL is ignored, so an icon can't be cleared through this method; a failure inside the
     * manager is logged and not rethrown.
     */
    public void setCursorIcon(final String sType, final URL filename) {
        if (filename == null) {
            return;
        }
        try {
            m_cursorIconManager.setConfigurationItem(sType, filename);
        } catch (Exception e) {
            Rvlog.logger.error( "Error in setCursorIcon (" + sType + ") " + filename + " / " + e.getCause() + " / " + e.getStackTrace());
        }
    }
    
    public List<RvPanel> getPanelsForType(FrameType type) {
    	// Filters in set iteration order; the returned list is new on each call.
    	Stream<RvPanel> ret = m_panels.stream().filter(p -> p.frameType() == type);
    	return ret.collect(Collectors.toList());
    }

    public List<RvCanvas3D> getCanvassesForType(FrameType type) {
    	// Maps the same filtered panels to their canvases, keeping the same order.
    	Stream<RvCanvas3D> ret = getPanelsForType(type).stream().map(RvPanel::canvas);
    	return ret.collect(Collectors.toList());
    }



  /**
   * Returns the first match in the HashSet's iteration order, which need not be the panel
   * registered first, or null when no panel has that type.
   */
  public RvPanel getMainPanelOfType(FrameType _type) {
    List<RvPanel> panels = getPanelsForType(_type);
    return panels.isEmpty() ? null : panels.get(0);
  }

  /**
   * Donne la frame POV (point de vue) de l'application.
   * 
   * @return la frame POV de l'application
   */
  public RvPanelPointOfView getMainPanelPOV() {
    // The cast assumes every POV-type panel is a RvPanelPointOfView; with no POV panel it returns
    // null.
    return (RvPanelPointOfView) getMainPanelOfType(FrameType.POV);
  }

  /**
   * gets the main 3D panel (first registered panel of type VIEW3D)
   * 
   * @return 3D main panel
   */
  @Nullable
  public RvPanel3D getMainPanel3D() {
    return (RvPanel3D) getMainPanelOfType(FrameType.VIEW3D);
  }

  /**
   * gets the main top view panel (first registered panel of type TOP_VIEW)
   * 
   * @return top view main panel
   */
  public RvPanelOrtho getMainPanelTopView() {
    return (RvPanelOrtho) getMainPanelOfType(FrameType.TOP_VIEW);
  }

  /**
   * Donne la frame qui possede le {@link RvPanel#customKey()} donne.
   * 
   * @param customKey
   *          disambiguous key identifying the wanted panel
   */
  public RvPanel getPanelByCustomKey(String customKey) {
    // Uses customKey.equals, so the argument must not be null while panels' own keys may be null.
    for (RvPanel panel : m_panels) {
      if (customKey.equals(panel.customKey())) {
        return panel;
      }
    }
    return null;
  }

  /**
   * donne le nombre de panels enregistres pour l'application.
   */
  public int nbPanels() {
    // Counts registered panels only, not the embedded key-plan panels or the site-level panel.
    return m_panels.size();
  }

  /**
   * Donne la hierarchie des DEI actuellement chargee.
   * 
   * @return la hierarchie de DEI
   */
  @Nullable
  public RvSiteNodeContainer siteNodeContainer() {
    return m_contSiteNode;
  }

  /** Donne le dernier classe de DEItem pour lequel on a cree un objet(mode creation). **/
  public RvDEItem itemCreateModeClass() {
    // Holds the template item stored by setItemCreateModeClass; abortOrTerminateCreateMode resets
    // it to null.
    return m_itemCreateModeClass;
  }

  /** Indique le DEItem que l'on veut creer(mode creation). **/
  public void setItemCreateMode(RvDEItem itemCreateClass) {
    m_itemCreateMode = itemCreateClass;
  }

  /**
   * teste si l'application est en mode creation
   */
  public boolean createMode() {
    return m_bCreateModeIsOn;
  }

  public boolean autodetectMode() {
    return m_bAutodetectModeIsOn;
  }

  /**
   * Private, so every change of the flag goes through here and fires the create-mode event.
   */
  private void setCreateMode(boolean val) {
    m_bCreateModeIsOn = val;
    m_createModeChangedEvent.invoke();
  }

  public void setAutodetectMode(boolean val) {
    m_bAutodetectModeIsOn = val;
  }

  /** Return the 3D cursor instance **/
  public RvCursor3D cursor3D() {
    return m_cursor3D;
  }

  /** Return the configuration instance. **/
  public RvConfigurationManager configurationManager() {
    return m_configManager;
  }

  /** Returns the key event managers per frame type. **/
  public Map<FrameType, RvConfigurationManager> keyEventManagerHashMap() {
    return m_keyEventManagerHM;
  }

  /** Returns the popup event manager. **/
  public RvConfigurationManager popupEventManager() {
    return m_popupEventManager;
  }

  /**
   * Donne la texture associee a la cle donnee.
   * 
   * @param key
   *          nom logique de la texture dans l'application
   * 
   * @return la texture associe au nom logique
   */
  @Deprecated
  public TextureResource getTextureResource(String key) {
    // Returns null for an unknown key.
    return m_textureManager.getOrDefault(key, null);
  }

  /**
   * ajoute une texture dans l'application.
   * 
   * @param key
   *          le nom logique de la texture dans l'application
   * @param res
   *          la {@link ImageResource} à ajouter. non null.
   */
  @Deprecated
  public void setTextureResource(String key, ImageResource res) {
    // A missing resource or one that fails to load leads to a recursive call that stores the
    // shared error image under the same key instead.
    if (!Resource.isAvailable(res)) {
      Rvlog.logger.error(MessageFormat.format("Could not add texture {0}:{1} to manager : file doesn''t exist", key, res.toString()));
      setTextureResource(key, ImageResource.GetError());
      return;
    }
    TextureResource tRes = ResourceManager.DEFAULT.getTexture(res);
    // The permanent owner is added before loading; tryToLoadNow gives null when the load fails.
    Texture text = tRes.addOwner(PERMANENT_OWNER).tryToLoadNow();
    if (text == null) {
      Rvlog.logger.error(MessageFormat.format("Could not add texture {0}:{1} to manager : file could not be loaded.", key, res.toString()));
      setTextureResource(key, ImageResource.GetError());
      return;
    }
    // The boundary and filter modes are applied to the loaded Texture after it has been stored
    // under the key.
    m_textureManager.put(key, tRes);
    // modes de bord de la texture
    text.setBoundaryModeS(Texture.CLAMP);
    text.setBoundaryModeT(Texture.CLAMP);

    // pas de filtrage anisotrope
    text.setAnisotropicFilterMode(Texture.ANISOTROPIC_NONE);
  }

  // ============================================================================
  // PRGRMATION OBJET
  // ============================================================================

  /**
   * constructeur
   */
  protected RvAppState() {
    // Locks on the class so two threads can't both pass the null check. A second construction
    // throws, and nothing in this class clears s_current.
    synchronized (RvAppState.class) {
      if (s_current != null) {
        throw new IllegalStateException("there can be only one AppState at the same time");
      }
      s_current = this;
    }

    m_panels = new HashSet<RvPanel>();
    m_contSiteNode = null;

    // The field initializer set ERROR; here the status becomes CREATED, and init then decides
    // between INITIALIZED and ERROR.
    m_status = Status.CREATED;
  }

  /**
   * Initialise l'environment de l'application. On y charge les dernieres valeurs enregistrees dans les fichiers de configuration.
   * 
   * @param configFileName
   *          le fichier de configuration de l'application
   * @param resourceDirectory
   *          le repertoire des ressources
   * @param task
   *          la tache dont la progression est mise a jour, peut etre null
   * 
   * @return le statut de l'AppState apres initialisation
   */
  public Status init(String configFileName, String resourceDirectory, RvTask task) {
    // charge en particulier les plugins
    initializeEarlyStatics();
    // Plugin setup runs before the try, so a failure there leaves init by exception instead of
    // setting the ERROR status.
    try {

      // initialise les droits d'edition pour les DEItems
      initializeEditRightsForItems();

      m_mainProgressBar.setCloseParentFrameWhenDone(false);

      // The selection manager is wired as project, item, group-structure and site-structure
      // listener before any structure is built, so it sees their first events.
      RvProjectManager projectManager = RvProjectManager.getCurrent();
      projectManager.connectToCurrentAppState();
      RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
      projectManager.addProjectListener(selectionManager);
      addDEItemListener(selectionManager);
      projectManager.addGroupStructureListener(selectionManager);
      projectManager.addSiteStructureListener(selectionManager);

      // cree le modele pour le DEI principale
      m_modelStructure = new RvModelStructure(this);
      // Both structures receive this state, so they are created only after the project manager has
      // been connected to it.
      m_annotationStructure = new RvAnnotationStructure(this);

      // Stored before the file is read, so the resource directory is already in the manager when
      // the configuration is parsed.
      m_configManager.setConfigurationItem("RESOURCE_DIRECTORY", resourceDirectory);
      // Lecture du fichier de parametres
      URL url = Paths.get(configFileName).toUri().toURL();
      // The file name becomes a file: URL; a relative name resolves against the working directory.
      m_configManager.readXML(url);

      RvDisplay3DManager.initializeDefaultParameters(this);
      RvBasicAppearanceManager.initialize(m_configManager);

      // Parametres pour la vue 2D
      m_overlayPaintColorDefault = (Color) m_configManager.getConfigurationItem("OVERLAY PAINT COLOR DEFAULT");
      // Each value is cast to its expected type. An entry of another type, or a missing numeric
      // entry during unboxing, throws, and the catch below turns that into the ERROR status.
      m_overlayAlphaValueDefault = (double) m_configManager.getConfigurationItem("OVERLAY ALPHA VALUE DEFAULT");
      m_overlayPaintColorSelectedDefault = (Color) m_configManager.getConfigurationItem("OVERLAY PAINT COLOR SELECTED DEFAULT");
      m_overlayPaintColorSelectedVertex = (Color) m_configManager.getConfigurationItem("OVERLAY PAINT COLOR SELECTED VERTEX");
      m_overlayAlphaValueSelectedDefault = (double) m_configManager.getConfigurationItem("OVERLAY ALPHA VALUE SELECTED DEFAULT");
      m_overlayTextFamilyDefault = (String) m_configManager.getConfigurationItem("OVERLAY TEXT FAMILY DEFAULT");
      m_overlayTextColorDefault = (Color) m_configManager.getConfigurationItem("OVERLAY TEXT COLOR DEFAULT");
      m_overlayTextSizeDefault = (double) m_configManager.getConfigurationItem("OVERLAY TEXT SIZE DEFAULT");
      m_overlayTextFamilySelectedDefault = (String) m_configManager.getConfigurationItem("OVERLAY TEXT FAMILY SELECTED DEFAULT");
      m_overlayTextColorSelectedDefault = (Color) m_configManager.getConfigurationItem("OVERLAY TEXT COLOR SELECTED DEFAULT");
      m_overlayTextSizeSelectedDefault = (double) m_configManager.getConfigurationItem("OVERLAY TEXT SIZE SELECTED DEFAULT");
      // Allocation des textures (icones des punaises, magnifier..)

      Rvlog.logger.debug("Importing textures...");
      // Maps texture keys to configuration names; each name is then looked up in the
      // configuration, and when absent the name itself is used as the file path.
      RvConfigurationManager textureLoadMgr = new RvConfigurationManager();
      textureLoadMgr.setConfigurationItem("POI SELECTED", "POI_ICON_SELECTED");
      textureLoadMgr.setConfigurationItem("POI UNSELECTED", "POI_ICON_UNSELECTED");
      textureLoadMgr.setConfigurationItem("POI HIDDEN UNSELECTED", "POI_ICON_HIDDEN_UNSELECTED");
      textureLoadMgr.setConfigurationItem("POI OFFICIAL SELECTED", "POI_OFFICIAL_ICON_SELECTED");
      textureLoadMgr.setConfigurationItem("POI OFFICIAL UNSELECTED", "POI_OFFICIAL_ICON_UNSELECTED");
      textureLoadMgr.setConfigurationItem("POI OFFICIAL HIDDEN UNSELECTED", "POI_OFFICIAL_ICON_HIDDEN_UNSELECTED");
      textureLoadMgr.setConfigurationItem("HYPERLINK SELECTED", "HYPERLINK_ICON_SELECTED");
      textureLoadMgr.setConfigurationItem("HYPERLINK UNSELECTED", "HYPERLINK_ICON_UNSELECTED");
      textureLoadMgr.setConfigurationItem("TRANSPARENT", "TRANSPARENT TEXTURE");

      // Same scheme for cursor icons: each key names a configuration entry that holds the icon's
      // resource name.
      RvConfigurationManager cursorIconLoadMgr = new RvConfigurationManager();
      cursorIconLoadMgr.setConfigurationItem("NO MATCH", "CURSOR_ICON_NOMATCH");
      cursorIconLoadMgr.setConfigurationItem("POINT AT", "CURSOR_ICON_POINTAT");
      cursorIconLoadMgr.setConfigurationItem("HSCROLL", "CURSOR_ICON_HSCROLL");
      cursorIconLoadMgr.setConfigurationItem("HSCROLL_L", "CURSOR_ICON_HSCROLL_LEFT");
      cursorIconLoadMgr.setConfigurationItem("HSCROLL_R", "CURSOR_ICON_HSCROLL_RIGHT");
      cursorIconLoadMgr.setConfigurationItem("CROSS", "CURSOR_ICON_CROSS");
      cursorIconLoadMgr.setConfigurationItem("MOVING", "CURSOR_ICON_MOVING");
      cursorIconLoadMgr.setConfigurationItem("NONE", "CURSOR_ICON_NONE");
      cursorIconLoadMgr.setConfigurationItem("EDIT", "CURSOR_ICON_EDIT");

      // Progress covers only these two lists: 9 texture keys plus 9 cursor keys gives 18 steps.
      // The generated eye icons and the compass image below add no steps.
      final int nbFilesToLoad = textureLoadMgr.nbConfigurationItems() + cursorIconLoadMgr.nbConfigurationItems();
      IRvProgress progMain = task != null ? task.getProg() : null;
      // The task's sub-progress is stepped once per file, and the main progress steps once at the
      // end when init succeeds.
      IRvProgress prog = task != null ? task.getProg().getSubProg() : null;
      if (prog != null) {
        prog.setNumSteps(nbFilesToLoad);
      }

      for (int i = 0; i < textureLoadMgr.nbConfigurationItems(); i++) {
        final String key = (String) textureLoadMgr.configurationItemKey(i);
        final String val = (String) textureLoadMgr.getConfigurationItem(key);

        // getString(val, val) falls back to the configuration name itself when no entry exists.
        final String file = m_configManager.getString(val, val);
        RvPovItem.setEyeIconTexture(key, Paths.get(file), this);
        if (prog != null) {
          prog.step(null);
        }
      }

      // Station eye icons generated for each of the three station kinds (scan, uhd, scanuhd) in
      // three display states, then registered like the file-based textures.
      Map<String, ImageResource> scansSVG = new HashMap<>();
      scansSVG.put("SCAN SELECTED", RvPovItemHelper.createEye("scan", null, "SCAN SELECTED"));
      scansSVG.put("SCAN UNSELECTED", RvPovItemHelper.createEye("scan", null, "SCAN UNSELECTED"));
      scansSVG.put("SCAN HIDDEN UNSELECTED", RvPovItemHelper.createEye("scan", null, "SCAN HIDDEN UNSELECTED"));
      scansSVG.put("UHD SELECTED", RvPovItemHelper.createEye("uhd", null, "UHD SELECTED"));
      scansSVG.put("UHD UNSELECTED", RvPovItemHelper.createEye("uhd", null, "UHD UNSELECTED"));
      scansSVG.put("UHD HIDDEN UNSELECTED", RvPovItemHelper.createEye("uhd", null, "UHD HIDDEN UNSELECTED"));
      scansSVG.put("SCANUHD SELECTED", RvPovItemHelper.createEye("scanuhd", null, "SCANUHD SELECTED"));
      scansSVG.put("SCANUHD UNSELECTED", RvPovItemHelper.createEye("scanuhd", null, "SCANUHD UNSELECTED"));
      scansSVG.put("SCANUHD HIDDEN UNSELECTED", RvPovItemHelper.createEye("scanuhd", null, "SCANUHD HIDDEN UNSELECTED"));

      scansSVG.forEach((key, image) -> RvPovItem.setEyeIconTexture(key, image, this));

      // Lecture de la boussole orientant la scene
      String key = "BOUSSOLE_IM_FILENAME";

      Path imageFileName = Paths.get(m_configManager.getString(key, ""));
      // The compass image is loaded from the application package through setTextureResource, so a
      // load failure stores the error image under this key.
      setTextureResource(key, ResourceManager.DEFAULT.getImage(StreamResource.Source.APP_PACKAGE, imageFileName));

      for (int i = 0; i < cursorIconLoadMgr.nbConfigurationItems(); i++) {
        key = (String) cursorIconLoadMgr.configurationItemKey(i);
        final String val = (String) cursorIconLoadMgr.getConfigurationItem(key);
        // The configuration value is taken as a resource name; if the loader returns null,
        // setCursorIcon ignores it and the key stays unmapped.
        setCursorIcon(key, Rv_Resourceloader.getResource((String) m_configManager.getConfigurationItem(val)));
        if (prog != null) {
          prog.step(null);
        }
      }

      // Le curseur 3D
      m_cursor3D = new RvCursor3D(this);

      // Must follow the overlay reads above, because the parameter sets are built from those
      // fields.
      setDefaultParametersDraw2D();

      initBrowserParams();

      m_standardCursors = new RvCursorManager(this);
      // Forwards overlay drawing to the selected item when the item is itself an overlay
      // contributor, so selected items can draw on canvases without registering themselves.
      addOverlayContributor(new IRvCanvasOverlayContributor() {

        @Override
        public boolean isActive(RvPanel pPanel) {
          RvDEItem si = RvSelectionManager.getSelectedItem();
          if (si instanceof IRvCanvasOverlayContributor) {
            return ((IRvCanvasOverlayContributor) si).isActive(pPanel);
          }
          return false;
        }

        @Override
        public boolean drawOverlay(Graphics2D g, FrameType panelType, RvPanel pPanel) {
          RvDEItem si = RvSelectionManager.getSelectedItem();
          if (si instanceof IRvCanvasOverlayContributor) {
            ((IRvCanvasOverlayContributor) si).drawOverlay(g, panelType, pPanel);
          }
          // Returns false whatever the selected item draws.
          return false;
        }
      });

      // Registered near the end, so detection progress reaches processChangeInApplication only
      // after the rest of the state is set up.
      RvDetectionFactory.addDetectionListener(this);

      // Reached only when every step above succeeded.
      m_status = Status.INITIALIZED;
      if (progMain != null) {
        progMain.step(null);
      }
    } catch (Throwable e) {
      // Any failure, including an Error, is logged and leaves the status at ERROR instead of
      // propagating to the caller.
      Rvlog.logger.error(Rvlog.toString(e));
      m_status = Status.ERROR;
    }

    return m_status;
  }

  /** Initializes part of the environment that need to set up part of the static environment early on. **/
  private void initializeEarlyStatics() {

    // No fixed plugin folders; the single live folder is "plugins" under the application data
    // path.
    File[] pluginfolders = new File[0];
    File[] livefolders = new File[] { RvConfiguration.getcurrent().get_APPLICATION_DATAPATH().resolve("plugins").toFile() };
    m_pluginManager = new PluginManager(this, pluginfolders, livefolders);
  }

  /** Reads the graphical settings and saves them whenever they are modified. **/
  public void readAllGraphicalSettings() {
    // Loads the settings, hands them to the after hook, then registers an adapter that saves on
    // four change events. Each call adds another adapter, since each is a new object, so calling
    // this twice saves twice per event.
    RvGraphicalSettings graphSettings = new RvGraphicalSettings(this);
    try {
      graphSettings.load_ConfigurationGraphical(this, null);
      performAfterAction(OperationType.LOAD_GRAPHICAL_SETTINGS, graphSettings);
    } catch (Exception e1) {
      Rvlog.logger.error("Error while loading configuration file : \n" + Rvlog.toString(e1));
    }

    // sauvegarde les parametres a chaque modification
    this.addListener(new RvAppStateAdapter() {
      @Override
      public void stationSizeModifiedIn3D(RvEvent e) {
        RvGraphicalSettings.save_userProjectConfigurationGraphical(RvAppState.this);
      }

      @Override
      public void iconSizeModifiedIn3D(RvEvent e) {
        RvGraphicalSettings.save_userProjectConfigurationGraphical(RvAppState.this);
      }

      @Override
      public void allItemsDisplayDistanceThresholdModified(RvEvent e) {
        RvGraphicalSettings.save_userProjectConfigurationGraphical(RvAppState.this);
      }

      @Override
      public void allStationsDisplayDistanceThresholdModified(RvEvent e) {
        RvGraphicalSettings.save_userProjectConfigurationGraphical(RvAppState.this);
      }
    });
  }

  /** Reads the algorithm settings and saves them whenever they change. **/
  public void readAllAlgoSettings() {
    // Same pattern for algorithm settings; the adapter captures this algoSettings object and saves
    // through it when an algorithm setting changes.
    RvAlgoSettings algoSettings = new RvAlgoSettings();
    try {
      algoSettings.load();
      performAfterAction(OperationType.LOAD_ALGO_SETTINGS, algoSettings);
    } catch (Exception e1) {
      Rvlog.logger.error("Error while loading configuration file : \n" + Rvlog.toString(e1));
    }
    // sauvegarde les parametres a chaque modification
    this.addListener(new RvAppStateAdapter() {
      @Override
      public void algoSettingChanged(RvEvent e) {
        algoSettings.save_userProjectConfigurationAlgo(RvAppState.this);
      }
    });
  }



    /**
     * Initialise les paramètres des browsers
     * Ceux-ci contiennent tous les tableaux de navigation et d'affichage
     */
    private void initBrowserParams() {
        // GROUP BROWSER

        // Données (table propriétés + table titres)
        m_groupBrowserTableStructure = RvGroupBrowser.defaultGroupBrowserTableStructure;
        // List settings are ';'-separated strings: "a;b;c" becomes three entries. Each value is
        // first reset to its default, so a missing entry restores the default.
        if (m_configManager.containsConfigurationItem("groupBrowserTableStructure")) {
            // Table des propriétés
            m_groupBrowserTableStructure = ((String) m_configManager.getConfigurationItem("groupBrowserTableStructure")).split(";");
        }
        m_groupBrowserTableParameters = "rowHeight: 20, sortable: true, typeFieldName: type";
        if (m_configManager.containsConfigurationItem("groupBrowserTableParam")) {
            // Paramètres de la table des propriétés (hauteur lignes, présence de renderer...)
            m_groupBrowserTableParameters = (String) m_configManager.getConfigurationItem("groupBrowserTableParam");
        }
        m_groupBrowserFilterConditions = RvGroupBrowser.defaultGroupBrowserFilterConditions;
        if (m_configManager.containsConfigurationItem("groupBrowserFilterConditions")) {
            m_groupBrowserFilterConditions = ((String) m_configManager.getConfigurationItem("groupBrowserFilterConditions")).split(";");
        }
        // Parsed from the "name: value" pairs; createGroupBrowser reads rowHeight and sortable
        // from this manager.
        m_groupBrowserTableManager = new RvConfigurationManager(m_groupBrowserTableParameters);

        // Renderers
        // Pour les renderers, on combine les icônes issues de la description du titre des colonnes et les liens entre colonnes et renderers issues de la description des renderers

        // Description des renderers associés aux différents éléments nœuds de l'arborescence
        m_groupTableTitleRendererDescription = "iconField: type, iconManager: Snapshot=Snapshot#3D structure=3D structure#Horizontal segment=Horizontal segment#Polyline=Polyline#Segment=Segment#Vertical segment=Vertical segment#Annotation 3D=Annotation 3D#Point=Point#Photo=Photo#Horizontal rectangle=Horizontal rectangle#Polygon=Polygon#Rectangle=Rectangle#Vertical rectangle=Vertical rectangle#Cylinder=Cylinder#Point cloud=Point cloud#Sphere=Sphere#Circular torus=Circular torus#Ligne=Polyline#Cube=Cube#Cone=Cone#Dish=Dish#Portion sphere=Portion sphere#Mesh=Mesh#Pyramid=Pyramid#Extruded polygon=Extruded polygon#Trihedron=Trihedron#Rectangular torus=Rectangular torus";
        if (m_configManager.containsConfigurationItem("groupBrowserTableTitleRenderer")) {
            m_groupTableTitleRendererDescription = (String) m_configManager.getConfigurationItem("groupBrowserTableTitleRenderer");
        }
        // Builds icon renderers from the description, whether it came from the configuration or
        // the built-in default.
        m_groupBrowserTableTitleRenderer = RvTreeTableHelper.getTableTitleRenderer(m_groupTableTitleRendererDescription);

        // Liens entre les colonnes et les renderers
        String rendererManagerDescription = null;
        // A null description is passed first and replaced when the configuration has its own
        // renderer entry.
        m_groupBrowserRendererManager = RvTreeTableHelper.getTableRendererManager(rendererManagerDescription);
        if (m_configManager.containsConfigurationItem("groupBrowserTableRenderers")) {
            m_groupBrowserRendererManager = RvTreeTableHelper.getTableRendererManager((String) m_configManager.getConfigurationItem("groupBrowserTableRenderers"));
        }

        // SITE BROWSER

        // Données (table propriétés + table titres)
        m_siteBrowserTableStructure = RvSiteBrowser.defaultSiteBrowserTableStructure;
        if (m_configManager.containsConfigurationItem("siteBrowserTableStructure")) {
            // Table des propriétés
            m_siteBrowserTableStructure = ((String) m_configManager.getConfigurationItem("siteBrowserTableStructure")).split(";");
        }
        String siteBrowserTableParameters = "rowHeight: 18, sortable: true, typeFieldName: getAttribute#type";
        if (m_configManager.containsConfigurationItem("siteBrowserTableParam")) {
            // Paramètres de la table des propriétés (hauteur lignes, présence de renderer...)
            siteBrowserTableParameters = (String) m_configManager.getConfigurationItem("siteBrowserTableParam");
        }
        m_siteBrowserFilterConditions = RvSiteBrowser.defaultSiteBrowserFilterConditions;
        if (m_configManager.containsConfigurationItem("siteBrowserFilterConditions")) {
            m_siteBrowserFilterConditions = ((String) m_configManager.getConfigurationItem("siteBrowserFilterConditions")).split(";");
        }
        // The site manager is built from the local parameter string, which holds the configuration
        // value when one exists.
        m_siteBrowserTableManager = new RvConfigurationManager(siteBrowserTableParameters);

        // Renderers
        // Description des renderers associés aux différents éléments nœuds de l'arborescence
        String siteTableTitleRendererDescription = "iconField: contextDependentType, iconManager: NODE=NODE#KEYPLAN=KEYPLAN" +
        "#POV=POV#POV_VIEW_RED=POV_VIEW_RED#POV_VIEW_GREEN=POV_VIEW_GREEN" +
        "#VPOV=VPOV#VIRTUAL_VIEW_GREEN=VIRTUAL_VIEW_GREEN#VIRTUAL_VIEW_RED=VIRTUAL_VIEW_RED" +
        "#Snapshot=Snapshot#3D structure=3D structure#Horizontal segment=Horizontal segment#Polyline=Polyline#Segment=Segment#Vertical segment=Vertical segment#Annotation 3D=Annotation 3D#Point=Point#Photo=Photo#Horizontal rectangle=Horizontal rectangle#Polygon=Polygon#Rectangle=Rectangle#Vertical rectangle=Vertical rectangle#Cylinder=Cylinder#Point cloud=Point cloud#Point cloud sphérique=Point cloud#Sphere=Sphere#Circular torus=Circular torus#Cube=Cube#Cone=Cone#Dish=Dish#Portion sphere=Portion sphere#Mesh=Mesh#Pyramid=Pyramid#Trihedron=Trihedron#Extruded polygon=Extruded polygon#Rectangular torus=Rectangular torus";
        if (m_configManager.containsConfigurationItem("siteBrowserTableTitleRenderer")) {
            siteTableTitleRendererDescription = (String) m_configManager.getConfigurationItem("siteBrowserTableTitleRenderer");
        }
        // Appends icons for the two configured view names; a view named "Left" adds "#Left=VIEW 1
        // ICON" to the description.
        siteTableTitleRendererDescription = siteTableTitleRendererDescription + "#" + (String) configurationManager().getConfigurationItem("VIEW 1 NAME") + "=VIEW 1 ICON";
        siteTableTitleRendererDescription = siteTableTitleRendererDescription + "#" + (String) configurationManager().getConfigurationItem("VIEW 2 NAME") + "=VIEW 2 ICON";
        m_siteBrowserTableTitleRenderer = RvTreeTableHelper.getTableTitleRenderer(siteTableTitleRendererDescription);

        // Liens entre les colonnes et les renderers
        String siteRendererManagerDescription = null;
        m_siteBrowserRendererManager = RvTreeTableHelper.getTableRendererManager(siteRendererManagerDescription);
        if (m_configManager.containsConfigurationItem("siteBrowserTableRenderers")) {
            m_siteBrowserRendererManager = RvTreeTableHelper.getTableRendererManager((String) m_configManager.getConfigurationItem("siteBrowserTableRenderers"));
        }
        
        // Runs after all browser settings are in place.
        RvFunctionManager.recheck_features();
    }

    /**
     * Ferme toutes les bases de données du projet courant
     */
    public void shutdownDataBase() {
        // Closes every project's databases through the project manager.
        RvProjectManager.getCurrent().shutdownAllDatabases();
    }

    /**
     * Ajout d'un nouveau listener d'item
     * @param listener le listener à ajouter
     */
    public void addDEItemListener(RvDEItemListener listener) {
        // A listener equal to one already registered is ignored.
        if (!m_itemListeners.contains(listener)) {
            m_itemListeners.add(listener);
        }
    }

    /**
     * Supprimer un listener d'item de la liste des listeners
     * @param listener le listener à supprimer
     */
    public void removeDEItemListener(RvDEItemListener listener) {
        // Removes only when present; removing an absent listener is a no-op.
        if (m_itemListeners.contains(listener)) {
            m_itemListeners.remove(listener);
        } else {
            return;
        }
    }

    /**
     * Ajout d'un nouveau listener GPUMan
     * @param listener le listener à ajouter
     */
    public void addGPUManListener(RvGPUManListener listener) {
        // Duplicates by equals are ignored, as for item listeners.
        if (!m_GPUManListeners.contains(listener)) {
            m_GPUManListeners.add(listener);
        }
    }

    /**
     * Retourne la liste des listeners d'item
     * @return la liste des listeners d'item
     */
    public List<RvDEItemListener> getDEItemListeners() {
        // Returns the live list, not a copy; being copy-on-write, callers can still iterate it
        // safely.
        return m_itemListeners;
    }

    /**
     * Retourne la liste des listeners GPUMan
     * @return la liste des listeners GPUMan
     */
    public List<RvGPUManListener> getGPUManListeners() {
        return m_GPUManListeners;
    }

    /**
     * Charge la structure d'un modèle
     * @param path chemin d'accès
     * @return true si le modèle à été chargé, false sinon
     */
    public abstract boolean loadModelStructure(Path path);
    
    /**
     * Synchronisation de l'arborescence du Site Browser en fonction des données du projet courant
     */
    public void synchronizeSiteBrowser() {
        // An existing browser keeps its column headings and field names and only the tree data is
        // replaced; a missing browser is built from scratch. Errors are logged, not thrown.
        try {
            Rvlog.logger.info("Préparation de l'arborescence du site structure...");

            RvTreeTableUserObjectStructure myDataTree = RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.SITE_STRUCTURE);
            if (m_siteBrowser == null) {
                m_siteBrowser = createSiteBrowser();
            } else {
                // On conserve les colonnes du modèle précédent, on remplace l'arborescence
                RvTreeTableModel previousModel = m_siteBrowser.getRvTreeTableModel();
                String[] fieldNames = previousModel.getFieldNames();
                String[] headings = previousModel.getHeadings();
                RvTreeTableModel model = new RvTreeTableModel(myDataTree, Arrays.asList(headings), Arrays.asList(fieldNames));
                model.addTreeModelListener(new RvTreeTableModelListener());
                m_siteBrowser.setTreeTableModel(model);
            }
        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }

        Rvlog.logger.info("synchronizeSiteBrowser terminé");
    }
    
    /**
     * Création du site browser et auto-enregistrements
     * @return le site browser créé, ou null si le site browser est désactivé
     */
    public RvSiteBrowser createSiteBrowser() {
        // Returns null when the setting is off. Otherwise the browser listens to site-structure,
        // project, group-structure and selection changes as soon as it is built.
        if (!SETTING_WITH_SITE_BROWSER) {
            return null;
        }
        
        // Arbre de navigation des sites 2D et 3D
        RvTreeTableUserObjectStructure myDataTree = RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.SITE_STRUCTURE, false);
        RvTreeTableModel model = null;
        RvConfigurationManager columnRendererLinkManager;
        RvConfigurationManager columnWidthManager;
        // On touch screens a single "Nom" column replaces the configured table structure.
        if (Feature.TOUCH_SCREEN.isAvailable()) {
            String [] simple = new String [] {"header: Nom, field: userName, width: 150, renderer: custom"};
            columnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(simple);
            columnWidthManager = RvTreeTableHelper.getColumnWidthManager(simple);
            model = new RvTreeTableModel(myDataTree, simple);
        } else {
            model = new RvTreeTableModel(myDataTree, m_siteBrowserTableStructure);
            columnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(m_siteBrowserTableStructure);
            columnWidthManager = RvTreeTableHelper.getColumnWidthManager(m_siteBrowserTableStructure);
        }
        model.addTreeModelListener(new RvTreeTableModelListener());

        Rvlog.logger.info("Chargement des icônes 'objets'...");

        // Default "25" when rowHeight is missing, while the built-in parameters give 18. On touch
        // screens the height is scaled and truncated to int; a non-numeric value throws
        // NumberFormatException.
        int tableRowHeight = Integer.parseInt(m_siteBrowserTableManager.getString("rowHeight", "25"));
        if (Feature.TOUCH_SCREEN.isAvailable()) {
            tableRowHeight = (int) (tableRowHeight * RvGraphicalSettings.TOUCH_PANEL_ROW_INCREASE);
        }
        String defaultValue = "false";
        String sortableText = m_siteBrowserTableManager.getString("sortable", defaultValue);
        // Any text other than "false", case ignored, enables sorting, and a missing entry counts
        // as "false".
        boolean bSortable = !sortableText.equalsIgnoreCase(defaultValue);

        RvSiteBrowser siteBrowser = new RvSiteBrowser(this, model, m_configManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, m_siteBrowserTableTitleRenderer, m_siteBrowserRendererManager);
        siteBrowser.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF); // Pas d'ajustement automatique de la largeur des colonnes
        RvProjectManager.getCurrent().addSiteStructureListener(siteBrowser);
        RvProjectManager.getCurrent().addProjectListener(siteBrowser);
        RvProjectManager.getCurrent().addGroupStructureListener(siteBrowser);
        RvSelectionManager.getCurrent().addSelectionListener(siteBrowser);
        siteBrowser.initWithStandardIcons(m_configManager);
        return siteBrowser;
    }
    
    /**
     * Création du group browser et les auto-enregistrements
     * @return le group browser créé, ou null si le group browser est désactivé
     */
    public RvGroupBrowser createGroupBrowser() {
        // Same wiring as the site browser, minus site-structure events, and with multiple interval
        // selection.
        if (!SETTING_WITH_GROUP_BROWSER) {
            return null;
        }
        
        // Arbre de navigation des groupes de points
        RvTreeTableUserObjectStructure myDataTree = RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.GROUP_STRUCTURE);
        RvTreeTableModel model = new RvTreeTableModel(myDataTree, m_groupBrowserTableStructure);
        model.addTreeModelListener(new RvTreeTableModelListener());

        RvConfigurationManager columnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(m_groupBrowserTableStructure);
        RvConfigurationManager columnWidthManager = RvTreeTableHelper.getColumnWidthManager(m_groupBrowserTableStructure);
        m_groupBrowserTableManager.getString("typeFieldName", "type");

        // Same parsing rules as the site browser: the row height defaults to "25", and sorting is
        // on unless the value reads "false".
        int tableRowHeight = Integer.parseInt(m_groupBrowserTableManager.getString("rowHeight", "25"));
        boolean bSortable = true;
        String sortableText = m_groupBrowserTableManager.getString("sortable", "false");
        if (sortableText.equalsIgnoreCase("false")) {
            bSortable = false;
        }
        RvGroupBrowser groupBrowser = new RvGroupBrowser(this, model, m_configManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, m_groupBrowserTableTitleRenderer, m_groupBrowserRendererManager);
        groupBrowser.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        groupBrowser.setSortable(bSortable);
        // The first column starts 160 pixels wide; with auto-resize off the widths stay as set
        // until the user drags them.
        groupBrowser.getColumnModel().getColumn(0).setPreferredWidth(160);
        groupBrowser.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF); // Pas d'ajustement automatique de la largeur des colonnes
        RvProjectManager.getCurrent().addGroupStructureListener(groupBrowser);
        RvProjectManager.getCurrent().addProjectListener(groupBrowser);
        RvSelectionManager.getCurrent().addSelectionListener(groupBrowser);
        groupBrowser.initWithStandardIcons(m_configManager);
        return groupBrowser;
    }
    
    /**
     * Synchronisation de l'arborescence du Group Browser en fonction des données du projet courant
     */
    public void synchronizeGroupBrowser() {
        try {
            Rvlog.logger.info("Préparation de l'arborescence du group structure...");

            RvTreeTableUserObjectStructure myDataTree = RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.GROUP_STRUCTURE);
            // Keeps the previous columns when the browser exists, as synchronizeSiteBrowser does.
            if (m_groupBrowser == null) {
                m_groupBrowser = createGroupBrowser();
            } else {
                RvTreeTableModel previousModel = m_groupBrowser.getRvTreeTableModel();
                String[] fieldNames = previousModel.getFieldNames();
                String[] headings = previousModel.getHeadings();
                RvTreeTableModel model = new RvTreeTableModel(myDataTree, Arrays.asList(headings), Arrays.asList(fieldNames));
                model.addTreeModelListener(new RvTreeTableModelListener());
                m_groupBrowser.setTreeTableModel(model);
            }
        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }

        Rvlog.logger.info("synchronizeGroupBrowser terminé");
    }
    
    /**
     * Défini le seuil de distance des affichages pour tous les items
     * @param val : Seuil de distance
     * @param bFireEvent indique si l'évènement correspondant doit être lancé. Si false, ne modifie rien d'autre. A utiliser avec précaution... 
     */
    public void setItemDisplayDistanceThreshold(double val, boolean bFireEvent) {
        
        // The value is stored even when bFireEvent is false; only listener notification depends on
        // the flag.
        m_configManager.setConfigurationItem("ITEM DISPLAY DISTANCE THRESHOLD", val);

        RvAppStateListener[] listeners = getListeners();
        // All listeners receive one shared event wrapping an empty configuration manager; they
        // read the new value from the state.
        if (bFireEvent && !RvUtil.isNullOrEmpty(listeners)) {
            RvConfigurationManager mgr = new RvConfigurationManager();
            RvGenericEvent event = new RvGenericEvent(mgr);
            for (RvAppStateListener listener : listeners) {
                listener.allItemsDisplayDistanceThresholdModified(event);
            }
        }
    }
    
    /**
     * Défini le seuil de distance des affichages pour toutes les stations
     * @param val : Seuil de distance
     * @param bFireEvent indique si l'évènement correspondant doit être lancé. Si false, ne modifie rien d'autre. A utiliser avec précaution... 
     */
    public void setStationDisplayDistanceThreshold(double val, boolean bFireEvent) {
        
        // Station counterpart of the item threshold, with the same store-then-notify rule.
        m_configManager.setConfigurationItem("STATION DISPLAY DISTANCE THRESHOLD", val);

        RvAppStateListener[] listeners = getListeners();
        if (bFireEvent && !RvUtil.isNullOrEmpty(listeners)) {
            RvConfigurationManager mgr = new RvConfigurationManager();
            RvGenericEvent event = new RvGenericEvent(mgr);
            for (RvAppStateListener listener : listeners) {
                listener.allStationsDisplayDistanceThresholdModified(event);
            }
        }
    }
    
    /**
     * Retourne la distance limite d'affichage des item, au delà elles ne seront pas affichée dans les panels 2d
     * (pour les items qui ne sont pas des stations)
     * Si la valeur n'est pas définie retourne la distance maximale des objets des réglages graphiques
     * @return distance limite au delà de laquelle les item ne sont pas affichés
     */
    public double getItemDisplayDistanceThreshold() {
        // Falls back to the graphical settings' maximum object distance while the threshold has
        // never been set.
        return m_configManager.getDouble("ITEM DISPLAY DISTANCE THRESHOLD", RvGraphicalSettings.getMaxDistanceObjects());
    }
    
    /**
     * Retourne la distance limite d'affichage des stations, au delà elles ne seront pas affichée dans les panels 2d
     * Si la valeur n'est pas définie retourne la distance maximale des objets des réglages graphiques
     * @return distance limite au delà de laquelle les stations ne sont pas affichées
     */
    public double getStationDisplayDistanceThreshold() {
        return m_configManager.getDouble("STATION DISPLAY DISTANCE THRESHOLD", RvGraphicalSettings.getMaxDistanceObjects());
    }

    /**
     * Autoriser l'affichage des stations "étrangères"
     * @return Est-ce que l'affichage est autorisé
     */
    public boolean allowForeignStationsDisplay() {
        return m_bAllowForeignStationsDisplay;
    }

    /**
     * Mémorisation du paramètre "autoriser les autres stations"
     * @param val Autoriser les autres stations
     * @param bFireEvent Diffuser l'information
     */
    public void setAllowForeignStationsDisplay(boolean val, boolean bFireEvent) {
        // Stored at once; stations are resynchronized only when bFireEvent is true.
        m_bAllowForeignStationsDisplay = val;
        if (bFireEvent) {
            synchronizeStationsOnAllKeyPlans();
        }
    }

    /**
     * Forcer l'affichage des stations "étrangères"
     * @return Est-ce que l'affichage est forcé
     */
    @Deprecated
    public boolean forceForeignStationsDisplay() {
        return m_bForceForeignStationsDisplay;
    }

    /**
     * Mémorisation du paramètre "forcer les autres stations"
     * @param val Forcer les autres stations
     * @param bFireEvent Diffuser l'information
     */
    @Deprecated
    public void setForceForeignStationsDisplay(boolean val, boolean bFireEvent) {
        m_bForceForeignStationsDisplay = val;
        if (bFireEvent) {
            synchronizeStationsOnAllKeyPlans();
        }
    }

    /**
     * Synchronise les stations de tous les keyplans
     */
    private void synchronizeStationsOnAllKeyPlans() {
        // The site-level ortho panel resyncs only while it is the container's main component.
        // Every registered panel then reloads its stations, after its key-plan ortho panel has
        // been resynced.
        RvPanelOrtho panelSiteLevel2D = m_contSiteNode != null ? m_contSiteNode.panelOrtho() : null;
        if (panelSiteLevel2D != null && m_contSiteNode.getMainComponent() == panelSiteLevel2D) {
            panelSiteLevel2D.synchronizeStations();
        }
        
        for (RvPanel panel : m_panels) {
            RvPanelKeyPlan keyplan = panel.keyplan();
            if (keyplan != null) {
                RvPanelOrtho siteLevelPanel = keyplan.siteLevelPanel();
                if (siteLevelPanel != null) {
                    siteLevelPanel.synchronizeStations();
                }
            }
            panel.loadStations(null);
        }

        // Routed through processChangeInApplication so the after hook learns of the change.
        processChangeInApplication(OperationType.CHANGE_ALLOW_FOREIGN_STATION_DISPLAY, null);
    }

    /**
     * These _DUM setters only write configuration values; no panel or listener is told, so the
     * display changes only when something rereads them.
     */
    public void setItemSelectedVertexTransparency_DUM(double val) {
        
        m_configManager.setConfigurationItem("ITEM SELECTED VERTEX TRANSPARENCY", val);
    }
    
    /**
     * Défini la valeur par défaut du paramètre brillance matériau
     * @param val : valeur de brillance
     */
    public void setItemMaterialShininessDefault_DUM(double val) {
        
        m_configManager.setConfigurationItem("ITEM MATERIAL SHININESS DEFAULT", val);
    }
    
    /**
     * Défini la couleur du curseur 3D
     * @param col : Couleur
     */
    public void setCursor3DColorCursor_DUM(Col3f col) {
        
        m_configManager.setConfigurationItem("CURSOR3D COLOR CURSOR", col);
    }
    
    /**
     * Défini la couleur du rayon du curseur 3D
     * @param col : Couleur
     */
    public void setCursor3DColorRay_DUM(Col3f col) {
        
        m_configManager.setConfigurationItem("CURSOR3D COLOR RAY", col);
    }


	// ################ DIRECT ################ //

	/**
	* Directly sets a cursor3D shininess cursor and without notifying listeners
	*/
	public void setCursor3DShininessCursor_DUM(double val) {
		m_configManager.setConfigurationItem("CURSOR3D SHININESS CURSOR", val);
	}

	/**
	* Directly sets a cursor3D transparency cursor and without notifying listeners
	*/
	public void setCursor3DTransparencyCursor_DUM(double val) {
		m_configManager.setConfigurationItem("CURSOR3D TRANSPARENCY CURSOR", val);
	}

	/**
	* Directly sets a cursor3D radius cursor and without notifying listeners
	*/
	public void setCursor3DRadiusCursor_DUM(double val) {
		m_configManager.setConfigurationItem("CURSOR3D RADIUS CURSOR", val);
	}

	/**
	* Directly sets a cursor3D a cursor Marker size and without notifying listeners
	*/
	public void setCursor3DLineSizeRay_DUM(double val) {
		m_configManager.setConfigurationItem("CURSOR3D LINE SIZE RAY", val);
	}

	/**
	* Directly sets a navigation sphere color and without notifying listeners.
	*/
	public void setNavigationSphereColor_DUM(Col3f col) {
		m_configManager.setConfigurationItem("NAVIGATION SPHERE COLOR", col);
	}

	/**
	* Directly sets a navigation sphere transparency factor and without notifying listeners.
	*/
	public void setNavigationSphereTransparency_DUM(double val) {
		m_configManager.setConfigurationItem("NAVIGATION SPHERE TRANSPARENCY", val);
	}

	/**
	* Directly sets a navigation sphere radius and without notifying listeners
	*/
	public void setNavigationSphereRadius_DUM(double val) {
		m_configManager.setConfigurationItem("NAVIGATION SPHERE RADIUS", val);
	}

	/**
	* Directly sets a navigation sphere shininess factor and without notifying listeners.
	*/
	public void setNavigationSphereShininess_DUM(double val) {
		m_configManager.setConfigurationItem("NAVIGATION SPHERE SHININESS", val);
	}

	/**
	* Directly sets navigation triedre axis X color and without notifying listeners
	*/
	public void setNavigationTriedreColorAxisX_DUM(Col3f col) {
		m_configManager.setConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS X", col);
	}

	/**
	* Directly sets navigation triedre axis Y color and without notifying listeners
	*/
	public void setNavigationTriedreColorAxisY_DUM(Col3f col) {
		m_configManager.setConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS Y", col);
	}

	/**
	* Directly sets navigation triedre axis Z color and without notifying listeners
	*/
	public void setNavigationTriedreColorAxisZ_DUM(Col3f col) {
		m_configManager.setConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS Z", col);
	}

	/**
	* Directly sets navigation triedre axis length and without notifying listeners
	*/
	public void setNavigationTriedreAxisLength_DUM(double val) {
		m_configManager.setConfigurationItem("NAVIGATION TRIEDRE AXIS LENGTH", val);
	}

	/**
	* Directly sets navigation triedre axis thickness and without notifying listeners
	*/
	public void setNavigationTriedreLineSize_DUM(double val) {
		m_configManager.setConfigurationItem("NAVIGATION TRIEDRE LINE SIZE", val);
	}

	/**
	* Set the maximum field of view used by the 3D field of view slide, and apply to all registered 3D panels
	* @param val is the maximum field of view in degrees
	*/
	public void setFovMaxView3D(double val, boolean bFireEvent) {
		// Only point-of-view panels take the new limit. With a maximum of 60, a current view of 75
		// narrows to 60 while a view of 45 stays.
		m_configManager.setConfigurationItem("RICH FRAME FOV MAX", val);

		if( bFireEvent ) {
			// apply now
			for( RvPanel panel : m_panels ) {
				if( panel instanceof RvPanelPointOfView ) {
					panel.canvas().setFieldOfViewMax(val);

					if( panel.canvas().fieldOfView() > val )
						panel.canvas().setFieldOfView(val);
				}
			}
		}
	}

	/**
	* Set the minimum field of view used by the 3D field of view slide, and apply to all registered 3D panels
	*/
	public void setFovMinView3D(double val, boolean bFireEvent) {
		// Mirror of the maximum: raising the minimum to 20 widens a current view of 10 to 20 and
		// leaves a view of 30 alone.
		m_configManager.setConfigurationItem("RICH FRAME FOV MIN", val);

		if( bFireEvent ) {
			// apply now
			for( RvPanel panel : m_panels ) {
				if( panel instanceof RvPanelPointOfView ) {
					panel.canvas().setFieldOfViewMin(val);

					if( panel.canvas().fieldOfView() < val )
						panel.canvas().setFieldOfView(val);
				}
			}
		}
	}

	// #################### POINT SIZE  #################### //

	/** @return the point size (in pixels) for high resolution object */
	public float getPointCloudPointSizeHR() {
		// Stored as hundredths in the cloud parameters: a stored 250 reads back as 2.5 pixels.
		return RvConfiguration.getcurrent().getCloudVisParams().getSizeEnhance() / 100f;
	}

	/**
	* Set the point size (in pixels) for high resolution object - and apply immediately (point cloud or lang merging item)
	* @param val is the new point size in pixels
	* @param bFireEvent can be used to disable the event, and to directly call the instance method without refreshing the graphic canvas
	*/
	public void setPointCloudPointSizeHR(float val, boolean bFireEvent) {
		// The float is scaled and truncated: 1.234 becomes 123 and reads back as 1.23.
		RvConfiguration.getcurrent().getCloudVisParams().setSizeEnhance((int) (val * 100) );

		if( bFireEvent ) {
			recalculatePointCloudAppearances( );
		}
	}

	/**
	* Set the point size (in pixels) for medium resolution object - and apply immediately (point cloud or lang merging item)
	* @param val is the new point size in pixels
	* @param bFireEvent can be used to disable the event, and to directly call the instance method without refreshing the graphic canvas
	*/
	@Deprecated
	public void setPointCloudPointSizeMR(double val, boolean bFireEvent) {
		// Stored only in the configuration; the refresh below applies the high-resolution size,
		// not this value.
		m_configManager.setConfigurationItem("POINT CLOUD POINT SIZE MR", val);
		if( bFireEvent ) {
			recalculatePointCloudAppearances( );
		}
	}

	/**
	* Set the point size (in pixels) for low resolution object - and apply immediately (point cloud or lang merging item)
	* @param val is the new point size in pixels
	* @param bFireEvent can be used to disable the event, and to directly call the instance method without refreshing the graphic canvas
	*/
	@Deprecated
	public void setPointCloudPointSizeLR(double val, boolean bFireEvent) {
		m_configManager.setConfigurationItem("POINT CLOUD POINT SIZE LR", val);

		if( bFireEvent )
			recalculatePointCloudAppearances( );
	}

	/**
	 * Sets point cloud antialiasing level
	 */
	public void setPointCloudAntialiasing(int val, boolean bFireEvent) {
		m_configManager.setConfigurationItem("POINT CLOUD ANTIALIASING", val);

		if( bFireEvent )
			recalculatePointCloudAppearances( );
	}

	/**
	 * Pushes the high-resolution size to every 3D panel, to the branch-group class and to the E57
	 * loader; other panel types are not touched.
	 */
	private void recalculatePointCloudAppearances( ) {
		float pointSizeHR = getPointCloudPointSizeHR( );
		for( RvPanel panel : m_panels ) {
			if( panel instanceof RvPanel3D )
				panel.canvas().updatePointSize( pointSizeHR );
		}

		RvPointCloudBranchGroup.updatePointSize( pointSizeHR );
		RvLoaderE57.setPointSize( pointSizeHR );
	}

	/**
	* Set the basis color for point cloud - and apply immediately (point cloud or lang merging item)
	* @param col is the new color
	* @param bFireEvent can be used to disable the event, and to directly call the instance method without refreshing the graphic canvas
	*/
	public void setPointCloudBasisColor(Col3f col, boolean bFireEvent) {
		m_configManager.setConfigurationItem("3DVIEW POINT CLOUD BASIC COLOR", col);

		if( bFireEvent ) {
			recalculatePointCloudAppearances( );
		}
	}

	/**
	* Set the gamma correction for point cloud color corrections
	* @param val is the new gamma correction factor
	* @param bFireEvent can be used to disable the event, and to directly call the instance method without refreshing the graphic canvas
	*/
	public void setPointCloudGammaCorrection(double val, boolean bFireEvent) {
		m_configManager.setConfigurationItem("POINTCLOUD ITEM GAMMA CORRECTION", val);

		if( bFireEvent ) {
			recalculatePointCloudAppearances( );
		}
	}

	public int getPointCloudMaxDisplayedMillions( ) {
		// Whole millions, as kept in the cloud parameters.
		return RvConfiguration.getcurrent().getCloudVisParams().getPointsBudget( );
	}

	public void setPointCloudMaxDisplayedMillions(double val, boolean bFireEvent) {
		// The budget keeps the truncated whole number, so 2.5 stores 2, while panels receive the
		// exact count, 2,500,000.
		RvConfiguration.getcurrent().getCloudVisParams().setPointsBudget( (int) val);

		if( bFireEvent ) {
			for( RvPanel panel : m_panels )
				panel.setNbPointsMaxAllowed( (int) (val * 1e6) );
		}
	}

	public void setNbTrianglesMaxDisplayedMillions(double val, boolean bFireEvent) {
		// Stored as a raw triangle count in a static field: 1.5 gives 1,500,000.
		RvModel3DOctree.nbTrianglesMaxForceDisplay = (int) (val * 1e6);
		if( bFireEvent ) {// update GUI
			for( RvPanel panel : m_panels )
				panel.onNbTrianglesMaxAllowedModified( );
		}
	}

	public int getNbTrianglesMaxDisplayedMillions( ) {
		// Integer millions, never below 1: 3,700,000 gives 3, and 400,000 gives 1.
		return Math.max( (int) (RvModel3DOctree.nbTrianglesMaxForceDisplay / 1e6), 1);
	}

	public void setDistanceThreshold(double val, boolean bFireEvent) {
		// Static field shared by all octree models; panels run their scenegraph update only when
		// bFireEvent is true.
		RvModel3DOctree.distanceThreshold = val;
		if( bFireEvent ) {// update GUI
			for( RvPanel panel : m_panels )
				panel.doScenegraphAction( RvScenegraphManagerLight::onDistanceThresholdModified );
		}
	}

	public double getDistanceThreshold( ) {
		return RvModel3DOctree.distanceThreshold;
	}

	public void setItemDisplayPixelThreshold(int val, boolean bFireEvent) {
		// Same static pattern for the minimum pixel size of an element.
		RvModel3DOctree.nbPixelsMinForAnElement = val;
		if( bFireEvent ) {// update GUI
			for( RvPanel panel : m_panels )
				panel.onItemDisplayPixelThresholdModified( );
		}
	}

	public int getItemDisplayPixelThreshold( ) {
		return RvModel3DOctree.nbPixelsMinForAnElement;
	}

	/** @param val is 0 for full quality, any other value to allow degradation */
	public void setPointCloudDegradeMode(int val, boolean bFireEvent) {
		// 0 disables degradation and any other value allows it; on refresh, 0 asks panels for full
		// quality.
		RvConfiguration.getcurrent().getCloudVisParams().setDoDegrade(val != 0);

		if( bFireEvent ) {
			ensureApplyQualityOnAllDisplayedPointClouds(val == 0, bFireEvent);
		}
	}

	public void ensureApplyQualityOnAllDisplayedPointClouds(boolean bAskForQuality, boolean bFireEvent) {
		// Applied to registered panels and the site-level panel, not to embedded key-plan panels.
		Consumer<RvPanel> whatToDo = (RvPanel panel) -> {
			panel.ensureApplyQualityOnDisplayedPointCloud( bAskForQuality, bFireEvent );
		};
		forAllPanels(whatToDo, false);
	}

	public boolean getPointCloudDegradeMode( ) {
		return RvConfiguration.getcurrent().getCloudVisParams().isDoDegrade();
	}

	// #################################### LEGEND SIZE IN 3D ################################################## //

	/**
	* Set the default size of annotation icons in 3D panels, and notify listeners
	* @param val is the new default size
	* @param bFireEvent can be used to disable the event, and to directly call the instance method without refreshing the graphic canvas
	*/
	public void setAnnotationSizeIn3D(double val, boolean bFireEvent) {
		// config manager
		m_configManager.setConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE", val);

		if( bFireEvent ) {
			// The value is stored whatever bFireEvent says; listeners, including the saving
			// adapter from readAllGraphicalSettings, get an event with an empty manager.
			if( getListeners( ) != null && getListeners( ).length > 0 ) {
				RvConfigurationManager mgr = new RvConfigurationManager( );
				RvGenericEvent event = new RvGenericEvent( mgr );
				for( RvAppStateListener listener : getListeners( ) ) {
					listener.iconSizeModifiedIn3D( event );
				}
			}
		}
	}

	/**
	* Set the default size of station icons in 3D panels, and notify listeners
	* @param val is the new default size
	* @param bFireEvent can be used to disable the event, and to directly call the instance method without refreshing the graphic canvas
	*/
	public void setStationSizeIn3D(double val, boolean bFireEvent) {
		// config manager
		m_configManager.setConfigurationItem("STATION ITEM DEFAULT SIZE", val);

		if( bFireEvent ) {
			// Same pattern for station icons: listeners receive stationSizeModifiedIn3D, which the
			// graphical-settings adapter answers by saving.
			if( getListeners( ) != null && getListeners( ).length > 0 ) {
				RvConfigurationManager mgr = new RvConfigurationManager( );
				RvGenericEvent event = new RvGenericEvent( mgr );
				for( RvAppStateListener listener : getListeners( ) ) {
					listener.stationSizeModifiedIn3D( event );
				}
			}
		}
	}

	// ########################################### CONTROL FOR ALL PANELS ###################################################### //

	/**
	* Sets the mouse wheel zoom speed and direction in panels (but not in 3D views)
	* see RvPanelListener
	*/
	public void setMouseZoomDirectionSpeedInPanel(final int val) {
		// Applied to every panel that is not a 3D panel, ortho and point-of-view panels included;
		// 3D panels take the separate setting below.
		m_configManager.setConfigurationItem("MOUSE ZOOM DIRECTION AND SPEED IN PANEL", val);
		for( RvPanel panel : m_panels ) {
			if( !(panel instanceof RvPanel3D) )
				panel.m_mouseDirectionSpeedZoom = val;
		}
	}

	public void setMouseZoomIsInvertInPanel(boolean invert) {
		m_configManager.setConfigurationItem("MOUSE ZOOM CONTROL INVERT IN PANEL", invert);
		for( RvPanel panel : m_panels ) {
			if( !(panel instanceof RvPanel3D) )
				panel.setMouseZoomIsInvert(invert);
		}
	}

	/**
	* Sets the mouse wheel zoom speed and direction in 3D views (but not in simple panels)
	* see RvPanelListener
	*/
	public void setMouseZoomDirectionSpeedInPanel3D(final int val) {
		// Counterpart that touches only 3D panels.
		m_configManager.setConfigurationItem("MOUSE ZOOM DIRECTION AND SPEED IN PANEL 3D", val);
		for( RvPanel panel : m_panels )
			if( panel instanceof RvPanel3D )
				panel.m_mouseDirectionSpeedZoom = val;
	}

	public void setMouseZoomIsInvertInPanel3D(boolean invert) {
		m_configManager.setConfigurationItem("MOUSE ZOOM CONTROL INVERT IN PANEL 3D", invert);
		for( RvPanel panel : m_panels )
			if( panel instanceof RvPanel3D )
				panel.setMouseZoomIsInvert(invert);
	}

	/**
	 *  Sets whether the trash bin is used
	 */
	public void setUseTrashBin(boolean val) {
		// Writes both the configuration entry and the field, unlike setbUseTrashBasket which
		// writes only the field.
		m_configManager.setConfigurationItem("USE TRASHBASKET", val);
		setbUseTrashBasket(val);
	}

	/**
	 *  Sets whether the trash bin is emptied on exit
	 */
	public void setEmptyTrashBinOnExit(boolean val) {
		m_configManager.setConfigurationItem("EMPTY TRASHBASKET ON EXIT", val);
		setbEmptyTrashBasketOnExit(val);
	}

	// ####################### SITE.BROWSER or GROUP.BROWSER#################################################### //

	public void writeXML_SiteStructureTreeview(Document doc, Element xml_parentElem) {

		// Writes one column element per model column, visible or not. Hidden columns get width 40
		// and visible false, because convertColumnIndexToView returns -1 for them.
		if( m_siteBrowser == null )
			return;
		Element xml_main = doc.createElement("siteStructureTreeview");
		xml_parentElem.appendChild(xml_main);
		int nbcol = m_siteBrowser.getModel().getColumnCount();
		for( int i = 0; i < nbcol; i++ ) {
			Boolean b = false;
			int w = 40;
			int viewindex = m_siteBrowser.convertColumnIndexToView(i);
			if( viewindex > -1 ) {
				TableColumnExt colext = m_siteBrowser.getColumnExt(viewindex);
				w = colext.getWidth( );
				b = true;
			}
			Element xml_el = doc.createElement("column");
			xml_el.setAttribute( "index", String.valueOf(i) );
			xml_el.setAttribute( "width", String.valueOf(w) );
			xml_el.setAttribute( "visible", String.valueOf(b) );
			xml_main.appendChild(xml_el);
		}
	}

	/**
	 * Attributes are read per column element, and an element missing any of the three is skipped.
	 * A number that fails to parse ends the loop and is only logged.
	 */
	public void readXML_SiteStructureTreeview(Element doc) {
		if( m_siteBrowser == null )
			return;
		int index = -1;
		try {
			Element XMLsiteStructureTreeview = RvXmlHelper.getFirstChild(doc, "siteStructureTreeview");
			if( XMLsiteStructureTreeview == null )
				return;
			int nbcol = m_siteBrowser.getModel().getColumnCount();
			TableColumnModelExt columnModel = (TableColumnModelExt) m_siteBrowser.getColumnModel();
			List<TableColumn> allColumnsList = columnModel.getColumns(true);
			TableColumnExt colext = null;

			NodeList items = XMLsiteStructureTreeview.getElementsByTagName( "column" );
			if( items != null && items.getLength( ) > 0 ) {
				for( int i = 0; i < items.getLength( ); i++ ) {
					Element el = (Element) items.item(i);
					String name = "",  value = "", visi = "" ;
					if( el.hasAttribute("index") && el.hasAttribute("width") && el.hasAttribute("visible")) {
						name = RvXmlHelper.getTextAttribute(el, "index");
						value = RvXmlHelper.getTextAttribute(el, "width");
						visi = RvXmlHelper.getTextAttribute(el, "visible");
						index = Integer.parseInt(name);
						int width = Integer.parseInt(value);
						Boolean visible = Boolean.parseBoolean(visi);
						if(index == 0 && width == 75)
							width = 200;	// first column stored with width 75 is widened
						// Indices at or beyond the model's column count are skipped; the index is
						// looked up in the full column list, hidden columns included.
						if( index < nbcol ) {
							colext = (TableColumnExt) allColumnsList.get(index);
							if( colext != null ) {
								colext.setVisible(visible);
								colext.setPreferredWidth(width);
							}
						}
					}
				}
			}
		} catch( Exception e ) {
			Rvlog.logger.error(e.getMessage() );
		}
	}

	public void writeXML_GroupsTreeview(Document doc, Element xml_parentElem) {

		if( m_groupBrowser == null )
			return;
		Element xml_main = doc.createElement("groupsTreeview");
		xml_parentElem.appendChild(xml_main);
		int nbcol = m_groupBrowser.getModel().getColumnCount();
		for( int i = 0; i < nbcol; i++ ) {
			Boolean b = false;
			int w = 40;
			int viewindex = m_groupBrowser.convertColumnIndexToView(i);
			if( viewindex > -1 ) {
				TableColumnExt colext = m_groupBrowser.getColumnExt(viewindex);
				w = colext.getWidth();
				b = true;
			}
			Element xml_el = doc.createElement("column");
			xml_el.setAttribute("index", String.valueOf(i));
			xml_el.setAttribute("width", String.valueOf(w));
			xml_el.setAttribute("visible", String.valueOf(b));
			xml_main.appendChild(xml_el);
		}
	}

	public void readXML_GroupsTreeview(Element doc) {

		// Group browser layout; unlike the site version, it also checks the index against the full
		// column list's size, and a parse error is not caught here.
		Element XMLsiteStructureTreeview = RvXmlHelper.getFirstChild(doc, "groupsTreeview");
		if( XMLsiteStructureTreeview == null )
			return;

		if( m_groupBrowser == null )
			return;
		int nbcol = m_groupBrowser.getModel().getColumnCount();
		TableColumnModelExt columnModel = (TableColumnModelExt) m_groupBrowser.getColumnModel();
		List<TableColumn> allColumnsList = columnModel.getColumns(true);
		TableColumnExt colext = null;
		NodeList items = XMLsiteStructureTreeview.getElementsByTagName("column");
		if( items != null && items.getLength( ) > 0 ) {
			for( int i = 0; i < items.getLength( ); i++ ) {
				Element el = (Element)items.item(i);
				String name = "",  value = "", visi = "" ;
				if( el.hasAttribute("index") && el.hasAttribute("width") && el.hasAttribute("visible") )  {
					name = RvXmlHelper.getTextAttribute(el, "index");
					value = RvXmlHelper.getTextAttribute(el, "width");
					visi = RvXmlHelper.getTextAttribute(el, "visible");
					int index = Integer.parseInt(name);
					int width = Integer.parseInt(value);
					if( index == 0 && width == 75 )
						width = 200; // first column stored with width 75 is widened
					Boolean visible = Boolean.parseBoolean(visi);
					if( index < nbcol && index < allColumnsList.size() ) {
						colext = (TableColumnExt) allColumnsList.get(index);
						if( colext != null ) {
							colext.setVisible(visible);
							colext.setPreferredWidth(width);
						}
					}
				}
			}
		}
	}

	// #################### CONVERT CONFIGURATION FILE XML TO NEW FORMAT  #################### //

	private static File convertConfigurationFileToNewFormat(String configFileName, String configFileNameOut) throws ParserConfigurationException, TransformerException {
		// Converts a layout where each item has child elements name, type and value into one where
		// those are attributes of item under a Configuration root. Returns null when parsing fails
		// or the file holds no item element.
		File configFileSort = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document dom = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document dom2 = builder.newDocument();
		File configFile = new File(configFileName);

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();

		// The parser factory is set not to load external entities or DTDs before parsing; any
		// parse or read error is logged at debug level and leads to the null return.
		try {
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			dom = db.parse(configFile);
		} catch( ParserConfigurationException e ) {
			Rvlog.logger.debug( Rvlog.toString( e ) );
		} catch( SAXException e ) {
			Rvlog.logger.debug( Rvlog.toString( e ) );
		} catch( IOException e ) {
			Rvlog.logger.debug( Rvlog.toString( e ) );
		}
		if( dom == null )
			return null;

		dom.getDocumentElement().normalize();
		Element docEle = dom.getDocumentElement();

		Element docEle2 = dom2.createElement("Configuration");
		dom2.appendChild(docEle2);

		NodeList items = docEle.getElementsByTagName("item");
		if( items != null && items.getLength( ) > 0 ) {
			for( int i = 0; i < items.getLength( ); i++ ) {
				Element el = (Element)items.item(i);
				Element el2 = dom2.createElement("item");
				docEle2.appendChild(el2);
				String value = RvXmlHelper.getTextValue(el, "value").trim();
				String type = RvXmlHelper.getTextValue(el, "type").trim();
				String name = RvXmlHelper.getTextValue(el, "name").trim();
				el2.setAttribute( "name", name );
				el2.setAttribute( "type", type );
				el2.setAttribute( "value", value );
			}
			DOMSource source = new DOMSource(dom2);
			configFileSort = new File(configFileNameOut);
			StreamResult sortie = new StreamResult(configFileSort);
			transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			// Written as UTF-8, standalone, with two-space indentation.
			transformer.transform(source, sortie);
		}
		return configFileSort;
	}


    private static volatile int[] $SWITCH_TABLE$ui$edition$RvEditMode$ActionType;

    public abstract void configureKeyEvents();

    @Nullable
    public RvPanel activePanel() {
        // Delegates to the focus manager; may be null when no panel has focus.
        return RvFocusManager.getCurrent().activePanel();
    }

    @Nullable
    public Component activeComponent() {
        return RvFocusManager.getCurrent().activeComponent();
    }

    public abstract boolean isReady();

    public abstract RvContextualMenuManager contextualMenuManager();

    /**
     * Null for an unknown key. The stored value is the method name, and the optional arguments are
     * passed along with it into the handler.
     */
    public RvMethodHandler getPopupEventHookedMethodHandler(String key) {
        if (!m_popupEventManager.containsConfigurationItem(key)) {
            return null;
        }
        Object args = m_popupEventManager.getConfigurationItemArguments(key);
        RvMethodHandler methodHandler = null;
        if (args != null) {
            methodHandler = new RvMethodHandler((String) m_popupEventManager.getConfigurationItem(key), args);
        } else {
            methodHandler = new RvMethodHandler((String) m_popupEventManager.getConfigurationItem(key));
        }
        return methodHandler;
    }

    /**
     * Looked up first by frame type, then by key code; a missing type, a missing key or an empty
     * method name gives null.
     */
    public RvMethodHandler getKeyEventHookedMethodHandler(int keyCode, app.appstate.RvAppState.FrameType type) {
        if (!m_keyEventManagerHM.containsKey(type)) {
            return null;
        }
        RvConfigurationManager manager = m_keyEventManagerHM.get(type);
        if (!manager.containsConfigurationItem(keyCode)) {
            return null;
        }
        String methodName = (String) manager.getConfigurationItem(Integer.valueOf(keyCode));
        if (methodName == null || methodName.equals("")) {
            return null;
        }
        Object args = manager.getConfigurationItemArguments(keyCode);
        RvMethodHandler methodHandler = null;
        if (args != null) {
            methodHandler = new RvMethodHandler(methodName, args);
        } else {
            methodHandler = new RvMethodHandler(methodName);
        }
        return methodHandler;
    }

    public void setCurrentActionType(RvEditMode.ActionType val) {
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        // The edit context records the new action type before the manipulator is chosen.
        if (editContextManager.actionType != val) {
            editContextManager.actionType = val;
        }
        // TRANSLATE and ROTATE pick their manipulator; any other action clears the manipulator.
        switch (val) {
            case TRANSLATE:
                m_currentManipulator = RvManipulatorManager.manipulatorTranslate;
                abortCreateMode();
                break;
            case ROTATE:
                m_currentManipulator = RvManipulatorManager.manipulatorRotate;
                abortCreateMode();
                break;
            default:
                m_currentManipulator = null;
        }
        onManipulatorModified();
    }

    /**
     * Every canvas refreshes its manipulator, as do the key-plan ortho panels of point-of-view
     * panels and the site-level ortho panel.
     */
    public void onManipulatorModified() {
        for (RvPanel panel : m_panels) {
            if (panel.canvas() != null) {
                panel.canvas().updateManipulatorWithCurrentSelection();
                if (panel instanceof RvPanelPointOfView) {
                    RvPanelKeyPlan plan = ((RvPanelPointOfView) panel).keyplan();
                    if (plan != null && plan.siteLevelPanel() instanceof RvPanelOrtho) {
                        plan.siteLevelPanel().canvas().updateManipulatorWithCurrentSelection();
                    }
                }
            }
        }
        RvPanelOrtho sitelevel = m_contSiteNode != null ? m_contSiteNode.panelOrtho() : null;
        if (sitelevel instanceof RvPanelOrtho) {
            sitelevel.canvas().updateManipulatorWithCurrentSelection();
        }
    }

    /**
     * Refreshes the displayed cursor coordinates in the new system first, then redraws every
     * panel.
     */
    public void onCurrentCoordinateSystemChanged() {
        onCurrentPickingChanged();
        refreshAllPanels();
    }

    /**
     * Turns create mode on in the edit context with this item as template, with autodetection as
     * given.
     */
    public void setItemCreateModeClass(RvDEItem itemType, RvDEItem concernedItem, boolean bAutodetect) {
        m_itemCreateModeClass = itemType;
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        editContextManager.setCreateModeIsOn(true);
        editContextManager.setAutodetectModeIsOn(bAutodetect);
        editContextManager.setTemplateItem(m_itemCreateModeClass);
        RvConfigurationManager mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("EDIT CONTEXT MANAGER", editContextManager);
        new RvGenericEvent(mgr);
    }

    /**
     * Toggles clash membership. Before adding, a group that isn't an assembly is assembled and a
     * plain item is marked as clash contributor; removal clears that mark. After adding, the
     * element is framed in the main 3D panel with an offset ratio of 2.0.
     */
    public void doClashDetection(RvConfigurationManager mgr) {
        RvDEElement elem = (RvDEElement) mgr.getConfigurationItem("ELEM");
        if (elem == null) {
            return;
        }
        RvClashManager clashManager = RvClashManager.getInstance();
        if (!clashManager.isElementInList(elem)) {
            if (elem instanceof RvDEItemGroup && !((RvDEItemGroup) elem).isAssembly()) {
                RvDEItemGroup group = (RvDEItemGroup) elem;
                group.assemble(true, true);
            } else if (elem instanceof RvDEItem) {
                RvDEItem item = (RvDEItem) elem;
                item.setIsClashContributor(true);
            }
            clashManager.addClashElement(elem, true);
        } else {
            clashManager.removeClashElement(elem, true);
            if (elem instanceof RvDEItem) {
                RvDEItem item = (RvDEItem) elem;
                item.setIsClashContributor(false);
            }
        }
        boolean inList = clashManager.isElementInList(elem);
        if (inList) {
            double ratioOffset = 2.0;
            locateItemOn3DView(elem, ratioOffset, getMainPanel3D(), null);
        }
    }

    /**
     * The same toggle using clash containers; items that can't be used in clash detection are
     * skipped.
     */
    public void doClashDetection_LEGACY(RvConfigurationManager mgr) {
        RvClashManager clashManager = RvClashManager.getInstance();
        RvDEItem item = (RvDEItem) mgr.getConfigurationItem("ITEM");
        if (item == null || !item.canBeUsedInClashDetection()) {
            return;
        }
        ClashContainer cont = new ClashContainer(item, item.getRelatedProject());
        clashManager.toggleInList(cont, false);
        boolean inList = clashManager.isInList(cont);
        if (inList) {
            double ratioOffset = 2.0;
            locateItemOn3DView(item, ratioOffset, getMainPanel3D(), null);
        }
    }

    /**
     * Asks the before hook, then deletes when confirmed. Returns true whenever the group has a
     * structure node, even when the user declines.
     */
    public boolean callItemGroupDeletion(@NotNull RvDEItemGroup group, boolean bForceDeletion,
            boolean bAlsoDeleteMeIfPossible) {
        RvGroupStructureNode gsnode = group.getGroupStructureNode();
        if (gsnode == null) {
            return false;
        }
        RvConfigurationManager mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("GROUP NODE", gsnode);
        mgr.setConfigurationItem("FORCE DELETION", bForceDeletion);
        mgr.setConfigurationItem("DELETE ME IF POSSIBLE", bAlsoDeleteMeIfPossible);
        boolean bConfirm = (boolean) this.processChangeInApplication(RvAppState.OperationType.BEFORE_DELETE_ITEM_GROUP,
                mgr);
        if (bConfirm) {
            this.processChangeInApplication(RvAppState.OperationType.DELETE_ITEM_GROUP, mgr);
        }
        return true;
    }

    /**
     * Same confirm-then-act order for a station.
     */
    public void callLocatorDeletion(RvSiteStructurePov povNode) {
        if (povNode == null) {
            return;
        }
        boolean bConfirm = (boolean) this.processChangeInApplication(RvAppState.OperationType.BEFORE_DELETE_LOCATOR,
                povNode);
        if (bConfirm) {
            this.processChangeInApplication(RvAppState.OperationType.DELETE_LOCATOR, povNode);
        }
    }

    /**
     * Same order for a site-structure level; the confirmation is built inline in
     * processChangeInApplication.
     */
    public void callSiteStructureNodeDeletion(RvSiteStructureNode node) {
        if (node == null) {
            return;
        }
        boolean bConfirm = (boolean) this.processChangeInApplication(RvAppState.OperationType.BEFORE_DELETE_NODE, node);
        if (bConfirm) {
            this.processChangeInApplication(RvAppState.OperationType.DELETE_NODE, node);
        }
    }

    /**
     * Returns null when any link from node to group to project to DE is missing. The DE decides
     * which groups really go, and their list is stored under GROUPS_DELETED only when non-empty.
     */
    public RvConfigurationManager deleteGroupImmediate(RvConfigurationManager mgr,
            @NotNull IRvNotifProgress notif) {
        RvGroupStructureNode groupNode = (RvGroupStructureNode) mgr.getConfigurationItem("GROUP NODE");
        if (groupNode == null) {
            return null;
        }
        RvDEItemGroup thisGroup = groupNode.getItemGroup();
        if (thisGroup == null) {
            return null;
        }
        RvDE concernedDE = thisGroup.getRelatedProject() != null ? thisGroup.getRelatedProject().getDE() : null;
        if (concernedDE == null) {
            return null;
        }
        List<RvDEItemGroup> groupsDeleted = concernedDE.deleteGroup(groupNode,
                mgr.getBoolean("FORCE DELETION", false), mgr.getBoolean("DELETE ME IF POSSIBLE", true), notif);
        if (!RvUtil.isNullOrEmpty(groupsDeleted)) {
            mgr.setConfigurationItem("GROUPS_DELETED", groupsDeleted);
        }
        return mgr;
    }

    /**
     * Deletion runs in a background task that reports to a new notification; the after hook runs
     * inside that task once deletion returns, and the method reports true at once.
     */
    private boolean deleteItemGroupAsync(RvConfigurationManager mgr) {
        final RvDEItemGroup gp = mgr.get("GROUP", RvDEItemGroup.class);
        StringBuilder sb = new StringBuilder(RvTranslation.getString("RvAppState.ttc.deleteProgress"));
        sb.append("\n").append(RvTranslation.getString("RvAppState.ttc.deleteGroupInfo")).append(": ")
                .append(gp.name());
        RvTask task = new RvTask() {

            @Override
            public Integer doInBackground() {
                super.doInBackground();
                RvConfigurationManager ret = RvAppState.this.deleteGroupImmediate(mgr, getNotif());
                RvAppState.this.performAfterAction(RvAppState.OperationType.AFTER_DELETE_ITEM_GROUP, ret);
                return 1;
            }
        };
        IRvNotifProgress notif = (IRvNotifProgress) RvNotificationsManager.createNotif(sb.toString(),
                "Delete item group " + gp.name(), 0.0f);
        task.setNotif(notif);
        task.execute();
        return true;
    }

    /**
     * Items are grouped by project so each DE deletes its own batch; items without a project are
     * left alone. The list of deleted items is always stored, even when empty.
     */
    public void deleteItemsImmediate(RvConfigurationManager mgr) {
        List<RvDEItem> allItems = mgr.getAsList("ITEMS", RvDEItem.class);
        if (RvUtil.isNullOrEmpty(allItems)) {
            return;
        }
        boolean bForceDeletion = mgr.getBoolean("FORCE DELETION", false);
        Map<RvProject, List<RvDEItem>> itemsPerProject = new HashMap<>();
        for (RvDEItem item : allItems) {
            RvProject project = item.getRelatedProject();
            if (project != null) {
                List<RvDEItem> itemsThisProject = itemsPerProject.get(project);
                if (itemsThisProject == null) {
                    itemsThisProject = new ArrayList<>();
                    itemsPerProject.put(project, itemsThisProject);
                }
                itemsThisProject.add(item);
            }
        }
        List<RvDEItem> itemsDeleted = new ArrayList<>();
        for (Map.Entry<RvProject, List<RvDEItem>> entry : itemsPerProject.entrySet()) {
            RvProject project = entry.getKey();
            List<RvDEItem> itemsThisProject = entry.getValue();
            if (project == null || itemsThisProject == null) {
                continue;
            }
            List<RvDEItem> itemsReallyDeleted = project.getDE().deleteItems(itemsThisProject, bForceDeletion);
            if (itemsReallyDeleted == null) {
                continue;
            }
            itemsDeleted.addAll(itemsReallyDeleted);
        }
        mgr.setConfigurationItem("ITEMS DELETED", itemsDeleted);
    }

    /**
     * Only the currently selected item is switched into vertex insertion.
     */
    public void activateInsertVertexMode() {
        RvDEItem selectedItem = RvSelectionManager.getSelectedItem();
        if (selectedItem == null) {
            return;
        }
        selectedItem.setInsertVertexMode(true);
    }

    /**
     * Items with group id -1 are ignored. Confirmation comes from the before hook, and deletion
     * then goes through deleteItemForced.
     */
    public void askToDeleteItem(RvDEItem item) {
        if (item == null) {
            return;
        }
        long groupid = item.getItemGroupId();
        if (groupid == -1L) {
            return;
        }
        List<RvDEItem> itemsToDelete = new ArrayList<>();
        itemsToDelete.add(item);
        boolean bMustDelete = (boolean) this.processChangeInApplication(RvAppState.OperationType.BEFORE_DELETE_ITEMS,
                itemsToDelete);
        if (bMustDelete) {
            this.deleteItemForced(item);
        }
    }

    /**
     * Skips confirmation; FORCE DELETION false still lets the DE refuse the item.
     */
    public void deleteItemForced(@NotNull RvDEItem item) {
        List<RvDEItem> itemsToDelete = new ArrayList<>();
        itemsToDelete.add(item);
        RvConfigurationManager param = new RvConfigurationManager();
        param.setConfigurationItem("ITEMS", itemsToDelete);
        param.setConfigurationItem("FORCE DELETION", false);
        this.deleteItemsImmediate(param);
    }

    /**
     * Groups are deleted with the group itself allowed to go; items go through the confirmed
     * single-item path; any other element is only logged.
     */
    public void askToDeleteElement(@NotNull RvDEElement el) {
        if (el instanceof RvDEItemGroup) {
            this.callItemGroupDeletion((RvDEItemGroup) el, false, true);
        } else if (el instanceof RvDEItem) {
            this.askToDeleteItem((RvDEItem) el);
        } else {
            Rvlog.logger.error("Cannot delete element: " + el);
        }
    }

    /**
     * Nothing is deleted while create mode is on. With no multi-selection, the single selected
     * group or item, raised to its assembly root, is checked against deletion rights and system
     * groups first.
     */
    public void deleteWhateverIsSelected() {
        if (this.createMode()) {
            return;
        }
        List<RvDEElement> selectedElements = RvSelectionManager.getCurrent().getSelectedElements();
        if (selectedElements == null) {
            selectedElements = new ArrayList<>();
        }
        if (selectedElements.isEmpty()) {
            RvDEElement element = RvSelectionManager.getSelectedGroup();
            if (element == null) {
                element = RvSelectionManager.getSelectedItem();
                if (element != null && element.isOrBelongsToAssembly()) {
                    element = (RvDEElement) element.getAssemblyRoot();
                }
            }
            // Elements under AutoloadFiles at any depth are never deleted here.
            if (element == null || element.systemGroupDepth(RvSystemDef.SystemGroup.AutoloadFiles) >= 0) {
                return;
            }
            if (element instanceof RvDEItemGroup) {
                RvDEItemGroup group = (RvDEItemGroup) element;
                // Groups at depth 2 or more below the recycle bin are left in place.
                if (group.systemGroupDepth(RvSystemDef.SystemGroup.RecycleBin) >= 2) {
                    return;
                }
                selectedElements.add(element);
            } else {
                app.appstate.RvAppState.ElementDeletionRights myRights = new app.appstate.RvAppState.ElementDeletionRights(
                        element);
                RvDEElement concernedElemForDeletion = myRights.getConcernedElementForDeletion();
                if (concernedElemForDeletion == null) {
                    JOptionPane.showMessageDialog(this.getOnTop(), myRights.m_cannotDeleteSMS,
                            RvTranslation.getString("MySurveyAppState.ttc.deleteInfoTitle"), JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                // Station items go through locator deletion instead of the generic path.
                if (concernedElemForDeletion instanceof RvPovItem) {
                    RvPovItem pov = (RvPovItem) concernedElemForDeletion;
                    RvSiteStructurePov siteStructurePOV = pov.getRelatedSiteStructure().getPovNodeByLocator(pov.locator());
                    this.callLocatorDeletion(siteStructurePOV);
                } else {
                    selectedElements.add(concernedElemForDeletion);
                }
            }
        }
        if (!selectedElements.isEmpty()) {
            List<RvDEItem> selectedItems = new ArrayList<>();
            List<RvDEItemGroup> selectedGroups = new ArrayList<>();
            for (RvDEElement element : selectedElements) {
                if (element instanceof RvDEItem) {
                    RvDEItem item = (RvDEItem) element;
                    selectedItems.add(item);
                } else {
                    if (!(element instanceof RvDEItemGroup)) {
                        continue;
                    }
                    RvDEItemGroup group = (RvDEItemGroup) element;
                    selectedGroups.add(group);
                }
            }
            // The selection is split into items and groups before the locked-element handling.
            PM_Helper.deleteLockedElements(selectedGroups, selectedItems);
        }
    }

    public void restoreItemAndUpdatePM(RvDEItem item) {
        this.restoreItem(item);
        // Clears the selection when nothing is selected in the group browser after the restore.
        if (this.groupBrowser().getSelectedRows().length == 0) {
            RvSelectionManager.getCurrent().selectElement(null);
        }
    }

    /**
     * Segmentation items recompute point visibility with their current hidden flag once they are
     * back in place.
     */
    public void restoreItem(RvDEItem item) {
        RvDEItemGroup destinationGroup = this.getRestoreDestination(item);
        if (destinationGroup != null) {
            this.moveItem(item, destinationGroup);
            item.fireEvent(RvDEItemEvent.Type.ITEM_MOVED_TO_OR_FROM_TRASH, true);
            if (item instanceof RvSegmentationItem) {
                RvSegmentationItem segItem = (RvSegmentationItem) item;
                segItem.acknowledgeSourcePointsDisplaySituation(segItem.isSourcePointsHidden());
            }
        }
    }

    public boolean restoreGroupAndUpdatePM(RvDEItemGroup group) {
        if (this.restoreGroup(group)) {
            RvSelectionManager.getCurrent().selectElement(null);
            return true;
        }
        return false;
    }

    public boolean restoreGroup(RvDEItemGroup group) {
        RvDEItemGroup destinationGroup = this.getRestoreDestination(group);
        if (destinationGroup != null && this.moveGroup(group, destinationGroup)) {
            group.forAllItemsRecursive(item -> {
                item.fireEvent(RvDEItemEvent.Type.ITEM_MOVED_TO_OR_FROM_TRASH, true);
                if (item instanceof RvSegmentationItem) {
                    RvSegmentationItem segItem = (RvSegmentationItem) item;
                    segItem.acknowledgeSourcePointsDisplaySituation(segItem.isSourcePointsHidden());
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Items for the DAC or tag system groups go back under that root, or to its top when the old
     * parent is not under it or is the root itself. Others go to the old parent if it still exists
     * outside the recycle bin, else to the DE's default group.
     */
    private RvDEItemGroup getRestoreDestination(RvDEElement element) {
        RvDEItemGroup destinationGroup = element.getOldParent();
        RvProject relatedProject = element.getRelatedProject();
        if (relatedProject == null) {
            return null;
        }
        RvDE de = relatedProject.getDE();
        if (de == null) {
            return null;
        }
        if (element instanceof RvElementGCItem || element instanceof RvDEItemGroup
                && ((RvDEItemGroup) element).getFirstFoundItemRecursive() instanceof RvElementGCItem) {
            if (!this.isParentInTheRightRootType(destinationGroup, RvSystemDef.SystemGroup.DacElements)
                    || destinationGroup.getSystemGroupId() == RvSystemDef.SystemGroup.DacElements.id()) {
                destinationGroup = de.getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.DacElements);
            }
        } else if (element instanceof RvRFItem || element instanceof RvDEItemGroup
                && ((RvDEItemGroup) element).getFirstFoundItemRecursive() instanceof RvRFItem) {
            if (!this.isParentInTheRightRootType(destinationGroup, RvSystemDef.SystemGroup.TagElements)
                    || destinationGroup.getSystemGroupId() == RvSystemDef.SystemGroup.TagElements.id()) {
                destinationGroup = de.getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.TagElements);
            }
        } else if (!this.destinationIsNormalGroupAndExists(destinationGroup, relatedProject)) {
            destinationGroup = de.getDefaultGroup();
        }
        if (destinationGroup == null) {
            Rvlog.logger.error("Error while restoring from Recycle Bin: unable to retrieve destination group");
        }
        return destinationGroup;
    }

    /**
     * Walks up from the given group; a system id of 0 never counts as a match.
     */
    private boolean isParentInTheRightRootType(RvDEItemGroup parent, RvSystemDef.SystemGroup systemType) {
        while (parent != null) {
            int systemID = parent.getSystemGroupId();
            if (systemID != 0 && systemID == systemType.id()) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Walks upward until an ancestor exists in the project's group structure and is outside the
     * recycle bin.
     */
    private boolean destinationIsNormalGroupAndExists(RvDEItemGroup parent, RvProject relatedProject) {
        while (parent != null) {
            if (relatedProject.getGroupStructure().getItemGroupById(parent.id()) != null
                    && parent.systemGroupDepth(RvSystemDef.SystemGroup.RecycleBin) < 0) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }




	/**
	 * @param groups Represent list of group will be delete
	 * @return map of each group to its level in the old hierarchy
	 */
	private HashMap<RvDEItemGroup, Integer> orderNodes(List<RvDEItemGroup> groups) {
		// Every group ends up in the map with its depth in the old hierarchy; the pairwise loop
		// only writes the same value again for groups already present.
		HashMap<RvDEItemGroup, Integer> groupsWillBeDeleted = new HashMap<>();
		for (int round1 = 0; round1 < groups.size(); round1++) {
			var round1ChildNode = groups.get(round1);
			for (int round2 = 0; round2 < groups.size(); round2++) {
				var round2ChildNode = groups.get(round2);
				var round2GroupOldParentNode = round2ChildNode.getOldParent();
				boolean hasAdded = false;
				while (round2GroupOldParentNode != null) {
					if (round1ChildNode == round2GroupOldParentNode) {
						groupsWillBeDeleted.put(round1ChildNode, getLevel(round1ChildNode));
						hasAdded = true;
					}
					round2GroupOldParentNode = round2GroupOldParentNode.getParent();
				}
				if (!hasAdded) {
					groupsWillBeDeleted.put(round1ChildNode, getLevel(round1ChildNode));
				}
			}
		}
		return groupsWillBeDeleted;
	}


	/**
	 * get level of group in this hierarchy
	 */
	private int getLevel(RvDEItemGroup group) {
		// Counts old-parent links: a group whose old parent's old parent has none gets 2.
		int level = 0;
		var parent = group.getOldParent();
		while (parent != null) {
			level++;
			parent = parent.getOldParent();
		}
		return level;
	}

	public void restoreAllElements(RvDEItemGroup recycleBin) {

		// gather elements
		List<RvDEItemGroup> groups = new ArrayList<>();
		recycleBin.forAllChildren(group -> groups.add(group));
		// sort
		List<Map.Entry<RvDEItemGroup, Integer>> list = new ArrayList<>(orderNodes(groups).entrySet());
		// sort by ascending order using a comparator
		list.sort(Map.Entry.comparingByValue());
		// Sorted by depth so parents come back before children: depths 2, 0 and 1 restore in the
		// order 0, 1, 2. Loose items follow after all groups.
		for (int i = 0; i < list.size(); i++) {
			// pick element from old structure
			var entry = list.get(i);
			var group = entry.getKey();
			// put element into new structure
			restoreGroup(group);

		}
		// restore items
		recycleBin.forAllItems(item -> restoreItem(item));

		// change selected element
		if (groupBrowser().getSelectedRows().length == 0) {
			RvSelectionManager.getCurrent().selectElement(null);
		}

	}


	/**
	 * Move item to the recycle bin group of its DE, creating that group if needed.
	 * 
	 * @param item
	 */
	public void moveItemToTrash(RvDEItem item) {
		// Creates the recycle bin when missing, then takes the item out of clash detection and
		// clipping and shows segmentation source points again.
		RvDEItemGroup destinationGroup = item.getRelatedDE().getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.RecycleBin);
		if (destinationGroup == null) {
			return;
		}
		// move item
		moveItem(item, destinationGroup);
		item.fireEvent(RvDEItemEvent.Type.ITEM_MOVED_TO_OR_FROM_TRASH, true);
		// remove this element from clash list
		{
			var clashManager = RvClashManager.getInstance();
			if (clashManager.isElementInList(item)) {
				clashManager.removeClashElement(item, true);
			}
		}
		// some clipping items can manage the clipping manager
		if (item instanceof RvClippingItem clipping) {
			RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
			if (manClipping != null) {
				manClipping.remove(clipping);
			}
		}
		// If this is a segmentation item, update point clouds back to real displayed situation.
		// This update is done no matter the tagged points are displayed or not.
		if (item instanceof RvSegmentationItem segItem) {
			segItem.acknowledgeSourcePointsDisplaySituation(false);
		}
	}

	/**
	 * Move item from its current group to a destination group
	 * 
	 * @param item
	 * @param destinationGroup
	 */
	public void moveItem(@NotNull RvDEItem item, @NotNull RvDEItemGroup destinationGroup) {
		RvDE.moveItem(item, destinationGroup.getGroupStructureNode());
	}

	/**
	 * Move items and groups from their respective hierarchical project to the recycle
	 * bin
	 * 
	 * @param items
	 * @param groups
	 * @param project
	 * @return false if the move failed
	 */
	public boolean moveElementsFromOneProjectToTrash(List<RvDEItem> items, List<RvDEItemGroup> groups, IRvProject project) {
		// One structure move carries all items and groups; on failure nothing else happens and
		// false is returned.
		RvDEItemGroup trashGroup = project.getDE().getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.RecycleBin);

		RvGroupStructure groupStructure = trashGroup.getRelatedGroupStructure();

		if (!groupStructure.moveToGroup(items, groups, trashGroup.getGroupStructureNode(), true)) {
			return false;
		}
		// remove these elements from clash list
		{
			var clashManager = RvClashManager.getInstance();
			groups.forEach(group -> {
				if (clashManager.isElementInList(group)) {
					clashManager.removeClashElement(group, true);
				}

			});
			items.forEach(item -> {
				if (clashManager.isElementInList(item)) {
					clashManager.removeClashElement(item, true);
				}

			});
		}
		// if elements to be moved belong to the active group, desactive it
		changeActiveGroupIfNeed(groups);

		return true;

	}

	/**
	 * Active group checking
	 * 
	 * @param groups
	 */
	private void changeActiveGroupIfNeed(List<RvDEItemGroup> groups) {
		// A moved group that is the active group or one of its ancestors makes the DE's default
		// group active.
		if (groups.isEmpty()) {
			return;
		}

		for (RvDEItemGroup group : groups) {
			// if elements should be moved belong to active group, desactive it
			for (var agrp = RvSelectionManager.getActiveGroup(); agrp != null; agrp = agrp.getParent()) {

				if (group == agrp) {
					group.getRelatedDE().setItemGroupActive(group.getRelatedDE().getDefaultGroup(), false);
					break;
				}
			}

		}

	}

	/**
	 * Move each group to the recycle bin group of its DE.
	 * 
	 * @param groups
	 */
	public void moveGroupsToTrash(@NotNull List<RvDEItemGroup> groups) {
		// A group whose recycle bin can't be obtained ends the loop, leaving the remaining groups
		// in place.
		if (groups.isEmpty()) {
			return;
		}

		for (RvDEItemGroup group : groups) {
			RvDEItemGroup destinationGroup = group.getRelatedDE().getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.RecycleBin);
			if (destinationGroup == null) {
				return;
			}

			// move group to RecycleBin
			if (moveGroup(group, destinationGroup)) {
				changeActiveGroupIfNeed(Collections.singletonList(group));
				// remove this element from clash list
				{
					var clashManager = RvClashManager.getInstance();
					if (clashManager.isElementInList(group)) {
						clashManager.removeClashElement(group, true);
					}
				}
				// notify all its items
				group.forAllItemsRecursive(item -> {
					item.fireEvent(RvDEItemEvent.Type.ITEM_MOVED_TO_OR_FROM_TRASH, true);
					// If this is a segmentation item, update point clouds back to real
					// displayed situation.
					// This update is done no matter the tagged points are displayed or not.
					if (item instanceof RvSegmentationItem segItem) {
						segItem.acknowledgeSourcePointsDisplaySituation(false);
					}
				});
			}
		}
	}


	/**
	 * False when the destination has no node or no structure; otherwise the structure's move
	 * result.
	 */
	private boolean moveGroup(@NotNull RvDEItemGroup group, @NotNull RvDEItemGroup destinationGroup) {
		if (destinationGroup.getGroupStructureNode() == null) {
			return false;
		}
		var groupStructure = destinationGroup.getGroupStructureNode().structure();
		if (groupStructure == null) {
			return false;
		}
		boolean bSuccess = groupStructure.moveGroupNode(group.getGroupStructureNode(), destinationGroup.getGroupStructureNode(),
				true);
		return bSuccess;
	}



	/**
	 * Asks once with every name listed. On yes the count is items plus groups, so 3 items and 2
	 * groups give 5; on no it is 0.
	 */
	public int deleteElements(@NotNull List<RvDEItem> itemsToDelete, @NotNull List<RvDEItemGroup> groupsToDelete) {
		int procesedElements = 0;
		// confirm message
		StringBuilder msgBuilder = new StringBuilder();
		msgBuilder.append(RvTranslation.getString("MySurveyAppState.ttc.deleteQuestion6")).append("\n"); //$NON-NLS-1$
		for (var group : groupsToDelete) {
			msgBuilder.append(group.name()).append("\n");
		}
		for (var item : itemsToDelete) {
			msgBuilder.append(item.name()).append("\n");
		}
		int result = JOptionPane.showConfirmDialog(getApplicationFrame(), msgBuilder.toString(),
				RvTranslation.getString("MySurveyAppState.ttc.deleteConfirm"), JOptionPane.YES_NO_OPTION);//$NON-NLS-1$
		if (result == JOptionPane.YES_OPTION) {

			// delete items
			procesedElements = itemsToDelete.size();
			if (procesedElements > 0) {
				processChangeInApplication(OperationType.DELETE_ITEMS, itemsToDelete);
			}
			// delete groups
			for (var group : groupsToDelete) {
				callItemGroupDeletion(group, true, true);
				procesedElements++;
			}
		}
		return procesedElements;
	}

	public void deleteItemSelection(@NotNull RvDEItem selectedItem) {
		List<RvDEItem> items = new ArrayList<>();
		items.add(selectedItem);
		deleteItemSelection(items);
	}

	/**
	 * A single item with a picked vertex, edge or face loses only that part; a vertex pick on a
	 * one-vertex or point-like item deletes the whole item. Several items always delete whole
	 * items.
	 */
	public void deleteItemSelection(List<RvDEItem> selectedItems) {
		if (createMode()) {
			return;
		}

		if (RvUtil.isNullOrEmpty(selectedItems)) {
			return;
		}

		boolean bConfirm = false;
		String mode = "";
		if ((selectedItems.size()) == 1) {
			RvDEItem item = selectedItems.get(0);
			RvPickElem pickElem = item.getSelectedBestElement();
			if (pickElem == null || pickElem.index == -1
					|| pickElem.containerType != RvPickElem.ContainerType.SCENE) {
				mode = "ITEM";
			} else {
				switch (pickElem.type) {
				case VERTEX:
					if ((item.nbVertices() == 1) || item.isPointLike()) {
						mode = "ITEM";
					} else {
						mode = "VERTEX";
					}
					break;
				case EDGE:
					mode = "EDGE";
					break;
				case FACE:
					mode = "FACE";
					break;
				default:
					mode = "ITEM";
				}
			}
		} else {
			mode = "ITEM";
		}

		// Each mode asks its matching before operation and performs the deletion only on a true
		// answer.
		switch (mode) {
		case "VERTEX":
			bConfirm = (boolean) processChangeInApplication(OperationType.BEFORE_DELETE_VERTEX, selectedItems.get(0));
			if (bConfirm) {
				processChangeInApplication(OperationType.DELETE_VERTEX, selectedItems.get(0));
			}
			break;
		case "EDGE":
			bConfirm = (boolean) processChangeInApplication(OperationType.BEFORE_DELETE_EDGE, selectedItems.get(0));
			if (bConfirm) {
				processChangeInApplication(OperationType.DELETE_EDGE, selectedItems.get(0));
			}
			break;
		case "FACE":
			bConfirm = (boolean) processChangeInApplication(OperationType.BEFORE_DELETE_FACE, selectedItems.get(0));
			if (bConfirm) {
				processChangeInApplication(OperationType.DELETE_FACE, selectedItems.get(0));
			}
			break;
		default:
			bConfirm = (boolean) processChangeInApplication(OperationType.BEFORE_DELETE_ITEMS, selectedItems);
			if (bConfirm) {
				processChangeInApplication(OperationType.DELETE_ITEMS, selectedItems);
			}
		}
	}

	/**
	 * A way to always be able to abort an ongoing 3D operation
	 * 
	 * @param fromPanel
	 */
	public void processPanicKey(Object fromPanel) {
		// Aborts create mode, which also resets the action type, then selects the selected item
		// again.
		abortCreateMode();
		// reselect the currently selected item
		final RvDEItem itemInCreateMode = RvSelectionManager.getSelectedItem();
		if (itemInCreateMode != null) {
			RvSelectionManager.getCurrent().selectElement(itemInCreateMode);
		}
	}

	/**
	 * Locate just the selected item
	 * 
	 * @param mgr
	 */
	public void locateItemOnKeyPlan(RvConfigurationManager mgr) {
		// Locates only the ITEM entry of the manager, when present.
		final RvDEItem item = mgr.get("ITEM", RvDEItem.class);
		if (item != null) {
			item.locateOnKeyPlan();
		}
	}

	/**
	 * 
	 * @param elem RvDEElement
	 * @param inThisPanel RvPanel3D
	 * @param imposedPointInSightInDataSys
	 */
	public void locateItemOn3DView(@Nullable RvDEElement elem, @Nullable RvPanel inThisPanel,
			@Nullable Points.Point3d imposedPointInSightInDataSys) {
		// Uses an offset ratio of 1.0.
		locateItemOn3DView(elem, 1.0d, inThisPanel, imposedPointInSightInDataSys);
	}

	/**
	 * 
	 * @param elem
	 * @param ratioOffset
	 * @param inThisPanel
	 * @param imposedPointInSightInDataSys
	 */
	public void locateItemOn3DView(@Nullable RvDEElement elem, double ratioOffset, @Nullable RvPanel inThisPanel,
			@Nullable Points.Point3d imposedPointInSightInDataSys) {

		if (elem == null || inThisPanel == null) {
			return;
		}

		if (elem instanceof RvDEItem) {
			// no full BB/elem for relative item; solution would be to manage the BB
			// considering the item corners in projection space
			final RvDEItem item = (RvDEItem) elem;
			// Local items are not framed in 3D.
			if (item.showMode() == ItemShowMode.LOCAL) {
				return;
			}
		}

		if (!elem.isDrawnOn3DView()) {
			elem.setDrawnOn3DView(true, true);
		}

		final RvBoundingBox itemBB = elem.getBoundingBox();

		if (!RvBoundingBox.isValid(itemBB)) {
			Rvlog.logger.error(
					"item " + elem.getName() + ": unable to locate element on 3D view because item bounding box is not correctly set");
			return;
		}

		// An imposed point frames a small box around that point instead of the element's own box.
		if (imposedPointInSightInDataSys != null) {
			locateOn3DView(imposedPointInSightInDataSys, elem.getRelatedProject(), inThisPanel);
		} else {
			locateOn3DView(itemBB,
					ratioOffset,
					elem.getRelatedProject(),
					inThisPanel);
		}

	}

	public void locateOn3DView(Points.Point3d pointInSight, IRvProject refProject, RvPanel inThisPanel) {
		if (pointInSight == null) {
			return;
		}
		if (inThisPanel == null) {
			return;
		}
		// Frames a cube of side 4 around the point: (10,0,5) gives corners (8,-2,3) and (12,2,7).
		double hsize = 2.0d;
		final RvBoundingBox BB = new RvBoundingBox();
		BB.add(pointInSight.x - hsize, pointInSight.y - hsize, pointInSight.z - hsize);
		BB.add(pointInSight.x + hsize, pointInSight.y + hsize, pointInSight.z + hsize);
		locateOn3DView(BB, 1.0d, refProject, inThisPanel);
	}


	/**
	 * Locate the main campaign point cloud octree on the 3D view
	 * 
	 * @param project
	 * @param inThisPanel
	 */
	public void locateMainCampaignPointCloudOctreeOn3DView(IRvProject project, RvPanel inThisPanel) {
		// Shows the main campaign cloud in 3D views before framing its bounding box.
		if (project == null) {
			return;
		}
		RvAcquisitionCampaign campaign = project.getMainAcquisitionCampaign();
		RvPointCloudOctree octree = campaign != null ? campaign.getOctree() : null;
		if (octree == null || inThisPanel == null) {
			return;
		}
		RvBoundingBox octreeBB = octree.getOctreeBoundingBox(true);
		if (!RvBoundingBox.isValid(octreeBB)) {
			return;
		}
		// display the main campaign point cloud in the 3D view
		doDisplayMainCampaignPointCloud(project, true, FrameType.VIEW3D);
		// setup the camera
		locateOn3DView(octreeBB, 1.0d, octree.getProject(), inThisPanel);

	}

	/**
	 * @param BB
	 * @param ratioOffset
	 * @param refProject
	 * @param inThisPanel
	 */
	public void locateOn3DView(RvBoundingBox BB, double ratioOffset, IRvProject refProject, RvPanel inThisPanel) {

		// Moves the camera, sets the rotation pivot to the box center, then asks the after hook to
		// show the 3D view.
		if (!RvBoundingBox.isValid(BB)) {
			return;
		}
		if (inThisPanel == null) {
			return;
		}
		// setup the camera
		inThisPanel.canvas().useSuggestedLookAt(BB, ratioOffset, refProject, true);
		// specify this center as rotation pivot.
		inThisPanel.canvas().setRotationPivot(BB.center(), refProject);
		performAfterAction(OperationType.FORCE_SHOW_3DVIEW, inThisPanel);

	}

	public void locateElementsOn3DView(@Nullable RvPanel3D inThisPanel, @NotNull List<RvDEElement> elements) {
		locateElementsOn3DView(inThisPanel, elements, 1.0d);
	}

	/**
	 * 
	 * @param inThisPanel
	 * @param elements
	 * @param ratioOffset
	 */
	public void locateElementsOn3DView(@Nullable RvPanel3D inThisPanel, @NotNull List<RvDEElement> elements, double ratioOffset) {
		// Each box is moved into the common system with its project's matrix before merging, so
		// elements of different projects frame together; the null project tells the canvas the box
		// is already common.
		if (RvUtil.isNullOrEmpty(elements)) {
			return;
		}
		// extends the bounding box in common system.
		final RvBoundingBox grpBBinCommon = new RvBoundingBox();
		for (RvDEElement element : elements) {
			element.setDrawnOn3DView(true, true);
			final RvBoundingBox elemBB = element.getBoundingBox();
			IRvProject project = element.getRelatedProject();
			Matrices.Mat4d matToCommon = project.getMatDataToCommon(false);
			RvBoundingBox elemBBinCommon = elemBB.getTransformedBoundingBox(matToCommon);
			grpBBinCommon.add(elemBBinCommon);
		}
		if (!RvBoundingBox.isValid(grpBBinCommon)) {
			return;
		}
		// set the camera LookAt
		locateOn3DView(grpBBinCommon, ratioOffset, null, inThisPanel);
	}

	public boolean locatePovOnKeyPlan(@Nullable RvSiteStructurePov povNode, boolean bImmediate, boolean bShow) {

		if (povNode == null) {
			return false;
		}
		return locatePovLocatorOnKeyPlan(povNode.locator(), bImmediate, bShow);

	}

	/**
	 * 
	 * @param locator
	 * @param bImmediate center the ortho display and show the plan
	 * @param bShow show the ortho panel first if it is hidden
	 * @return result of going to the site level
	 */
	public boolean locatePovLocatorOnKeyPlan(@Nullable RvLocator locator, boolean bImmediate, boolean bShow) {

		// Finds the level above the station, optionally shows the ortho panel, moves the site
		// container there, and with bImmediate also centers and shows the plan.
		if (locator == null) {
			return false;
		}
		if (siteNodeContainer() == null) {
			return false;
		}

		// Get the parent level where POV is located
		RvSiteStructureNode parentNode = findSiteStructureNode(locator);

		if (parentNode == null) {
			return false;
		}

		if (bShow) {
			RvPanelOrtho pnlOrtho = getMainPanelTopView();
			if (pnlOrtho != null) {
				if (!pnlOrtho.isShown()) {
					// first Forcing Display of ortho panel
					performAfterAction(OperationType.SHOW_DOCK_ORTHO, null);
				}
			}
		}
		RvProject relatedProject = locator.getRelatedProject();


		boolean b = siteNodeContainer().goToSiteLevel(parentNode, locator.position(), relatedProject, true);
		if (bImmediate && siteNodeContainer() != null) {
			// center Ortho display
			siteNodeContainer().panelOrtho().centerZoomASAP();
			showPlan();
		}

		return b;


	}

	/**
	 * Locate the current 3d camera position on the key plan.
	 */
	public void locateCamera3DOnKeyPlan() {
		// Finds the level containing the 3D camera, falling back to the level shown in the top
		// view when none contains it.
		RvPanel3D panel3D = getMainPanel3D();
		if (panel3D == null) {
			return;
		}

		final RvProject activeProject = RvSelectionManager.getActiveProject();

		final Points.Point3d cameraCenterCommonSys = panel3D.canvas().getCameraCoordinates(null);

		// find the level including the camera coordinates
		RvSiteStructureNode siteLevel = RvSiteStructureHelper.autoDetectLevel(cameraCenterCommonSys, activeProject);

		if (siteLevel == null) {
			// no level contains the camera: keep the plan displayed in the top view
			Rvlog.logger.info("Unable to found any level for current camera position. Try keep displayed plan");
			RvPanel topView = getMainPanelOfType(FrameType.TOP_VIEW);
			if (topView instanceof RvPanelOrtho) {
				siteLevel = ((RvPanelOrtho) topView).siteStructureNode();
			}
		}

		if (siteLevel != null) {
			// change also the active level
			RvSelectionManager.getCurrent().setSelectedSiteStructureNode(siteLevel);
			if (siteNodeContainer() != null) {
				siteNodeContainer().goToSiteLevel(siteLevel, IRvProject.common2Data(cameraCenterCommonSys, activeProject), activeProject, true);
			}
			final RvSiteStructure siteStructure = activeProject.getSiteStructure();
			siteStructure.fireEventSiteStructureNodeSelectionModified(siteLevel);
		} else {
			Rvlog.logger.error("Unable to locate on a plan the camera position");
		}
	}

	/**
	 * Find the POV node of the locator.
	 * If not found, find it by the name of its standard version
	 * 
	 * @param locator locator of the POV
	 * @return found POV node
	 */
	private RvSiteStructurePov findSiteStructurePOV(RvLocator locator) {

		// Falls back to the standard version's name when the locator has no node of its own.
		if (locator == null) {
			return null;
		}
		// POI
		RvSiteStructurePov povNode = locator.siteStructurePov();
		if (povNode == null && locator.getStandardVersion() != null) {
			final IRvProject project = RvProjectManager.getRelatedProject(locator);
			RvSiteStructure siteStructure = project.getSiteStructure();
			povNode = siteStructure.getPovNodeByName(locator.getStandardVersion().getName());
		}
		return povNode;
	}

	/**
	 * Find parent level of POV item.
	 * 
	 * @param locator item
	 * @return found level parent node
	 */
	private RvSiteStructureNode findSiteStructureNode(RvLocator locator) {
		// POI
		RvSiteStructurePov povNode = findSiteStructurePOV(locator);

		// The level is the parent of the station's node.
		if (povNode != null) {
			return povNode.getParent();
		}
		return null;
	}



	/**
	 * Apply locate info. -> move camera of windows which have "locateInfo" locator,
	 * else change the locator of the latest active POV window
	 *
	 * @param locateInfo   the locate info
	 * @param bAllowUHDs   currently ignored
	 * @return the rv locator
	 */
	private RvLocator applyLocateInfo(final RvDEElement.LocateInfo locateInfo, boolean bAllowUHDs) {
		if (locateInfo==null) {
			return null;
		}
		// Panels already showing the locator or its partner only turn toward the target; when none
		// does, the latest active point-of-view panel switches to the locator.
		final List<Integer> panelsToProcess = new ArrayList<>();
		if (!RvUtil.isNullOrEmpty(m_panels)) {
			int ctr = 0;
			for ( final RvPanel panel : m_panels) {
				RvLocator loc = null;
				final RvPov pov = panel.canvas().getPointOfView();
				if (pov!=null) {
					loc = pov.usedLocator();
					if (loc!=null && loc.equivalentOrPartner(locateInfo.m_locator)) {
						panelsToProcess.add(ctr);
					}
				}
				ctr++;
			}
		}

		// Indices taken while iterating m_panels are applied to the copy from panels(); both
		// iterate the same set, so they match as long as no panel registers in between.
		if (!panelsToProcess.isEmpty()) {
			final List<RvPanel> panels = this.panels();
			for (int ind : panelsToProcess) {
				final RvPanel panel = panels.get(ind);
				final Points.Point3d eye = panel.canvas().getCameraCoordinates(null);
				panel.canvas().setLookAt(eye, null,
						locateInfo.m_ptTarget, locateInfo.m_project, true, false);

				//correct given field of view if needed
				if (locateInfo.m_dFOV!=null) {
					// Clamps the requested field of view: with limits 10 and 90, 120 gives 90 and
					// 5 gives 10.
					final Double fovToSet_corr = Math.max(
							Math.min(locateInfo.m_dFOV, panel.canvas().fieldOfViewMax()),
							panel.canvas().fieldOfViewMin());
					panel.canvas().setFieldOfView(fovToSet_corr);
				}
				if (panel instanceof RvPanelPointOfView) {
					RvPanelPointOfView pov = (RvPanelPointOfView) panel;
					if (locateInfo.m_locator!=pov.locator()) {
						pov.switchLocatorSCANUHDMode(null);
					}
				}
				processChangeInApplication(OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, panel);
			}
		} else {
			final RvPanelPointOfView latestActive = RvPanelPointOfView.getLatestActive();
			
			if (latestActive!=null) {
				final Double fovToSetCorr = (locateInfo.m_dFOV!=null?
						Math.max(
								Math.min(locateInfo.m_dFOV, latestActive.canvas().fieldOfViewMax()),
								latestActive.canvas().fieldOfViewMin())
						:
							null);

				// A panel on a UHD locator or preferring UHD switches back to standard resolution
				// before the change.
				if (latestActive.isHighReso() || latestActive.isHighResoLocatorPreferred()) {
					//latest active is UHD or UHD is preferred, force use of standard resolution
					latestActive.switchLocatorSCANUHDMode(null);
				}
				changeLocatorInPanel(latestActive, locateInfo.m_locator, locateInfo.m_ptTarget, locateInfo.m_project,
						true, fovToSetCorr, null, 0, null);
			}
		}
		return locateInfo.m_locator;
	}

	/**
	 * Search and show one DE Element in window with locInfo if exists or in POV
	 * window
	 *
	 * @param element             the element
	 * @param imposedLocator 	  impose this locator to shot the element in (only available if item drawn in POV view)
	 * @param imposedPointInSightInItemDataSys impose this point to point in (only available if item drawn in POV view)
	 * @return the rv locator to work with
	 */
	public RvLocator showElementInImposedPov(RvDEElement element, RvLocator imposedLocator, final Points.Point3d imposedPointInSightInItemDataSys) {
		// Returns null when no locate info exists; otherwise marks the element drawn on
		// point-of-view windows and applies.
		if (element==null) {
			return null;
		}
		final RvDEElement.LocateInfo locateInfo = element.getBestLocateInfo(imposedLocator, imposedPointInSightInItemDataSys);

		if (locateInfo==null) {
			return null;
		}
		if (!element.isDrawnOnPovView()) {
			element.setDrawnOnPovView(true, true);
		}
		return applyLocateInfo(locateInfo, false);
	}

	/**
	 * Locate item in the closest station
	 *
	 * @param element the element
	 * @return the base locator
	 */
	public RvLocator locateToBasicClosestStation(RvDEElement element) {
		if (element==null) {
			return null;
		}
		final RvBoundingBox bb = element.getBoundingBox();
		if (!RvBoundingBox.isValid(bb)) {
			return null;
		}

		final RvProject project = element.getRelatedProject();
		final RvSiteStructure siteStructure = (project!=null? project.getRelatedSiteStructure():null);
		if (siteStructure==null) {
			return null;
		}

		// Uses the station closest to the box center as source for the locate info.
		final RvLocator srcLoc = BestVisibleLocatorHelper.calculateClosestLocator(bb.center(), project, siteStructure, false);
		final RvDEElement.LocateInfo locateInfo = element.getBestLocateInfo(srcLoc, null);

		if (locateInfo==null) {
			return null;
		}
		if (!element.isDrawnOnPovView()) {
			element.setDrawnOnPovView(true, true);
		}
		return applyLocateInfo(locateInfo, false);
	}

	/**
	 * May be overridden.
	 *
	 * @return true, if the plan is shown
	 */
	public boolean showPlan() {
		// The base version shows nothing and reports false; subclasses override it.
		return false;
	}

	/**
	 * Compute best locator and target point to target viewer to see (some of)
	 * items in elementsSameProject
	 *
	 * @param elementsSameProject the items - its related project should be
	 *                            inThisProject
	 * @param inThisProject       the project selected items are included in
	 * @return the rv locator or null
	 */
	public RvLocator showElementsInPov(final List<RvDEElement> elementsSameProject, final @NotNull RvProject inThisProject) {
		// One element goes through showElementInPov; several are merged into one box, elements
		// with invalid boxes are skipped, and only those with valid boxes are marked drawn.
		if (RvUtil.isNullOrEmpty(elementsSameProject)) {
			return null;
		}

		if (elementsSameProject.size()==1) {//one item
			return showElementInPov(elementsSameProject.get(0), null, false, true);
		}

		//else
		final RvBoundingBox bbInThisProject = new RvBoundingBox();
		for (final RvDEElement element:elementsSameProject) {
			final RvBoundingBox elembb = element.getBoundingBox();
			if (!RvBoundingBox.isValid(elembb)) {
				continue;
			}
			element.setDrawnOnPovView(true, true);
			bbInThisProject.add(elembb);

		}
		if (!RvBoundingBox.isValid(bbInThisProject)) {
			return null;
		}

		return showBoundingBoxInPov(bbInThisProject, inThisProject);
	}

	/**
	 * Shows a box of the project in POV: a temporary box item finds a single locator that sees the
	 * whole box, aimed at its center. A null field of view leaves each canvas's current field of view
	 * unchanged in applyLocateInfo.
	 */
	public RvLocator showBoundingBoxInPov(final RvBoundingBox bbInThisProject, final @NotNull RvProject inThisProject) {
		// Shows a box in a single point of view aimed at its center; applyLocateInfo keeps each
		// canvas's field of view because none is given.
		if (!RvBoundingBox.isValid(bbInThisProject)) {
			return null;
		}
		final RvGenericBoxItem box = RvGenericBoxItem.createBox(bbInThisProject, inThisProject);
		final RvDEElement.LocateInfo locateInfo = new RvDEElement.LocateInfo();
		locateInfo.m_locator = box.getBestVisibleLocator(true, false, false);
		locateInfo.m_ptTarget = new Points.Point3d(box.getCenterBB());
		locateInfo.m_project = inThisProject;
		return applyLocateInfo(locateInfo, false);
	}

	/**
	 * Search and show one DE Element in window with locInfo if exists or in POV
	 * window
	 *
	 * @param element             the element
	 * @param imposedPointInSightInItemDataSys the point in sight - may be null
	 * @param bAllowUHDs          currently ignored
	 * @param bFindBestLocator    automatically find best locator
	 * @return RvLocator associated to item
	 */
	public RvLocator showElementInPov(final RvDEElement element, final Points.Point3d imposedPointInSightInItemDataSys, final boolean bAllowUHDs, final boolean bFindBestLocator) {
		if (element==null) {
			return null;
		}
		// bFindBestLocator false becomes true for the second argument.
		final RvLocator srcLoc = element.getBestVisibleLocator(true, !bFindBestLocator, true);
		Points.Point3d suggestedPointInSight = imposedPointInSightInItemDataSys;
		if (suggestedPointInSight==null) {
			final Point3f centerBB = element.getCenterBB();
			if (centerBB!=null) {
				suggestedPointInSight = new Points.Point3d(centerBB);
			}
		}
		final RvDEElement.LocateInfo locateInfo = element.getBestLocateInfo(srcLoc, suggestedPointInSight);

		if (locateInfo==null) {
			return null;
		}
		if (!element.isDrawnOnPovView()) {
			element.setDrawnOnPovView(true, true);
		}
		return applyLocateInfo(locateInfo, false);
	}



	/**
	 * Sets the camera panoramic setting for a snapshot item
	 *
	 * @param snapshotItem  the snapshot item
	 * @param pointInSight  the point in sight
	 * @param fieldOfView   the field of view
	 * @param sourcePanel   the panel the request comes from - may be null
	 */
	public void showSnapshot(RvSnapshotItem snapshotItem, Points.Point3d pointInSight, Double fieldOfView, RvPanel sourcePanel) {
		final RvLocator hookedLocator = snapshotItem.getHookedLocator();
		final RvProject refProject = snapshotItem.getRelatedProject();
		
		// Shown in a point of view only when the snapshot allows it, has a hooked locator, and
		// that locator is not a POI.
		final boolean bShowInPOV = (snapshotItem.isAvailableInPOV() && hookedLocator!=null) && !(hookedLocator.isPOI());
		// The field of view comes from the explicit value, else from the source panel, else from
		// the snapshot itself.
		final double fov = (fieldOfView!=null?
				fieldOfView.doubleValue()
				: 
					(sourcePanel!=null?
							sourcePanel.canvas().fieldOfView()
							:
								snapshotItem.fieldOfView())
				);
		final Points.Point3d pointAt = (pointInSight!=null?
				pointInSight
				:
					new Points.Point3d(snapshotItem.getPointInSight(false))
				);
		final Points.Point3d eye = new Points.Point3d(snapshotItem.getCenter());
		
		if (bShowInPOV) {
			final RvCanvas3D canvasPanel = (sourcePanel!=null ? sourcePanel.canvas() : null);
			final RvPov pov = (canvasPanel!=null ? canvasPanel.getPointOfView() : null);
			if (pov!=null) {
				final RvLocator loc = pov.usedLocator();
				// A panel already on the hooked locator, matched by name, only turns; otherwise
				// the locator is changed through CHANGE_LOCATOR_IN_CURRENT_WINDOW.
				if (loc!=null && loc.name().equals(hookedLocator.name())) {
					canvasPanel.setFieldOfView(fov);
					canvasPanel.setLookAt(
							canvasPanel.getCameraCoordinates(null), null, pointAt, refProject, 
							true, false);
					// The application is notified with the source panel as the argument.
					processChangeInApplication(OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, sourcePanel);
				} else {
					final RvConfigurationManager params = new RvConfigurationManager();
					params.setConfigurationItem("COMPONENT", sourcePanel);
					params.setConfigurationItem("LOCATOR", hookedLocator);
					params.setConfigurationItem("SMOOTH MODE", SETTING_WITH_SMOOTH_TRANSITION);
					params.setConfigurationItem("SET FOV", new Double(fov));
					params.setConfigurationItem("POINT AT", pointAt);
					params.setConfigurationItem("POINT AT REF PROJECT", refProject);
					processChangeInApplication(OperationType.CHANGE_LOCATOR_IN_CURRENT_WINDOW, params);
				}
			} else {
				setPanoramicSettingInPOV(hookedLocator, pointAt, refProject, fov);
			}
		} else {
			// not shown in a point of view (no hooked locator, POI locator or not available in POV): use the 3D view
			setPanoramicSettingIn3D(eye, pointAt, null, 
					refProject);
		}
	}

	/**
	 * Sets the camera panoramic setting in 3D view
	 *
	 * @param eye               the eye
	 * @param pointInSight      the point in sight - in data ref and system
	 * 							resolution - may be null-> keep same direction
	 * @param pivot the pivot - in data ref and system resolution - may be
	 *                          null-> eye is used
	 * @param refProject        the ref project
	 */
	public void setPanoramicSettingIn3D(@NotNull final Points.Point3d eye, @Nullable final Points.Point3d pointInSight, @Nullable final Points.Point3d pivot, 
			@Nullable final IRvProject refProject) {
		final RvPanel3D panel3D = getMainPanel3D();
		if (panel3D==null) {
			return;
		}
		// With no target, the camera looks along its current direction from the new eye.
		Points.Point3d ptInSight = pointInSight;
		if (ptInSight==null) {
			final Vectors.Vector3d direction = new Vectors.Vector3d();
			final Vectors.Vector3d up = new Vectors.Vector3d();
			final Points.Point3d position = new Points.Point3d();
			panel3D.canvas().getLookAtParameters(direction, position, up, refProject);
			ptInSight = RvUtilGeom.additionne(eye, direction);
		}
		panel3D.canvas().setLookAt(eye, refProject, ptInSight, refProject, false, true);

		panel3D.refreshMoveType();
		performAfterAction(OperationType.FORCE_SHOW_3DVIEW, panel3D);

		if (pivot==null) {
			panel3D.canvas().setRotationPivot(eye, refProject);
		} else {
			panel3D.canvas().setRotationPivot(pivot, refProject);
		}
	}

	/**
	 * Modification of panoramic setting in point of view - one locator -> several
	 * panels.
	 *
	 * @param srcLoc       the src loc
	 * @param pointInSight      the point in sight
	 * @param refProject        the ref project
	 * @param fieldOfView       the field of view
	 */
	public void setPanoramicSettingInPOV(RvLocator srcLoc, Points.Point3d pointInSight, RvProject refProject, double fieldOfView) {
		if (srcLoc==null) {
			return;
		}

		// Panels are matched by locator name, not by identity.
		final List<RvPanel> panelsToProcess = new ArrayList<>();
		if (!RvUtil.isNullOrEmpty(m_panels)) {
			for (final RvPanel panel:m_panels) {
				RvLocator loc = null;
				final RvPov pov = panel.canvas().getPointOfView();
				if (pov!=null) {
					loc = pov.usedLocator();
					if (loc!=null && loc.name().equals(srcLoc.name())) {
						panelsToProcess.add(panel);
					}
				}
			}
		}

		if (!panelsToProcess.isEmpty()) {
			for (final RvPanel panel:panelsToProcess) {
				final Points.Point3d eye = panel.canvas().getCameraCoordinates(null);
				panel.canvas().setFieldOfView(fieldOfView);
				panel.canvas().setLookAt(eye, null, new Points.Point3d(pointInSight), refProject, true, false);
				processChangeInApplication(OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, panel);
			}
		} else {
			// With no matching panel, the request goes to SET_POV_PANEL, which reuses the latest
			// active panel or creates one.
			final RvConfigurationManager mgr = new RvConfigurationManager();
			mgr.setConfigurationItem("LOCATOR", srcLoc);
			boolean bSmoothMode = true;
			if (!SETTING_WITH_SMOOTH_TRANSITION) {
				bSmoothMode = false;
			}
			mgr.setConfigurationItem("SMOOTH MODE", bSmoothMode);
			mgr.setConfigurationItem("SET FOV", fieldOfView);
			mgr.setConfigurationItem("POINT AT", new Points.Point3d(pointInSight));
			mgr.setConfigurationItem("POINT AT REF PROJECT", refProject);
			mgr.setConfigurationItem("TAKE HIGH RESO VERSION", false);

			final Object result = processChangeInApplication(OperationType.SET_POV_PANEL, mgr);
			if (result instanceof RvPanelPointOfView) {
				final RvPanelPointOfView p = (RvPanelPointOfView) result;
				panelsToProcess.add(p);
			}
		}


	}

	/**
	 * Creates the point of view panel
	 *
	 * @param destinationLocator            the destination locator
	 * @param bTakeHighResoVersionIfExists  take the high resolution version if it exists
	 * @return the rv panel point of view
	 */
	private RvPanelPointOfView createPointOfViewPanel(RvLocator destinationLocator, boolean bTakeHighResoVersionIfExists) {
		RvPanelPointOfView SSWin = null;
		final Runtime r = Runtime.getRuntime();

		// The key plan is enabled only when SETTING_WITH_KEYPLAN is on and the single-view
		// fallback mode is off.
		SSWin = new RvPanelPointOfView(destinationLocator, this, bTakeHighResoVersionIfExists,
				(RvGraphicalSettings.SETTING_WITH_KEYPLAN && ! (RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_SINGLE_VIEW)));

		if (destinationLocator!=null) {
			SSWin.setAllowItemEdition(true);
		}
		r.freeMemory();
		//register the panel to interaction with site node (if any)
		registerPanel(SSWin);
        // Registered as panel, item listener and state listener before the canvas is plugged into
        // the application.
        addDEItemListener(SSWin);//listen to any DE Item modification
		addListener(SSWin);

		SSWin.canvas().plugMeToApp();
		updatePointOfViewItemInSiteNodeContainer(destinationLocator);

		return SSWin;
	}

	/**
	 * Creates the Site Node container (has to be added to wanted view)
	 * 
	 * @param siteLevelUrl the site level url
	 * @return the site node container
	 */
	public RvSiteNodeContainer createSiteNodeContainer(URL siteLevelUrl) {
		// Replaces any previous container; only one is kept.
		RvSiteNodeContainer siteNodeContainer = null;

		siteNodeContainer = new RvSiteNodeContainer(siteLevelUrl, this);
		siteNodeContainer.panelOrtho().setWithBackButton(false);

		m_contSiteNode = siteNodeContainer;

		return siteNodeContainer;
	}

	/**
	 * Configures a POV Window to be displayed from a given locator.
	 *
	 * CONFIGURATION MANAGER
	 * Following items are read from conf
	 * COMPONENT : panel to change : may be null -> latest active or new POV window
	 * LOCATOR : locator
	 * SMOOTH MODE : bSmooth
	 * POINT AT : pointInSight
	 * POINT AT REF PROJECT : refProject : project reference of POINT AT
	 * SET FOV : field of view
	 * TASK : task : may be null
	 * DEDICATED TASK PROGRESSION : task progression, required when TASK is given
	 *
	 * @param mgr CONFIGURATION MANAGER
	 *
	 * @return the rv panel point of view, or null if not allowed
	 */
	public RvPanelPointOfView setPovPanel(RvConfigurationManager mgr) {
		// The before hook can veto. A missing COMPONENT falls back to the latest active
		// point-of-view panel, and with none a new panel is created.
		final boolean bBeforeSetPOVAllowed = (Boolean) processChangeInApplication(OperationType.BEFORE_SET_POV_PANEL, mgr);

		if (!bBeforeSetPOVAllowed) {
			return null;
		}

		RvLocator oldLocator = null;
		//get from mgr
		RvPanelPointOfView concernedComponent = mgr.get("COMPONENT", RvPanelPointOfView.class);
		if (concernedComponent==null) {
			concernedComponent = RvPanelPointOfView.getLatestActive();
		}
		final boolean bSmooth = mgr.getBoolean("SMOOTH MODE", true);
		final RvLocator concernedLocator = mgr.get("LOCATOR", RvLocator.class);
		Points.Point3d pointAt = null;
		try {
			pointAt = (Points.Point3d) mgr.getConfigurationItem("POINT AT");
		}catch (Exception e) {
			Rvlog.logger.error("POINT AT : generated an error !!!");
		}

		final IRvProject refProject = (IRvProject) mgr.getConfigurationItem("POINT AT REF PROJECT");
		// Any field of view at or below 0, including the -1 default, means keep the current one.
		final double givenFov = mgr.getDouble("SET FOV", -1);//-1 when not set
		final Double fov = (givenFov>0? givenFov:null);

		final RvTask task = (RvTask) mgr.getConfigurationItem("TASK");
		int dedicatedTaskProgression = 0;
		if (task!=null) {
			// DEDICATED TASK PROGRESSION must be present whenever TASK is given; a missing value
			// throws while unboxing.
			dedicatedTaskProgression = (Integer) mgr.getConfigurationItem("DEDICATED TASK PROGRESSION");
		}

		//----- CHANGE COMPONENT -----
		if (concernedComponent==null) {//Create component - POV
			concernedComponent = createPointOfViewPanel(concernedLocator, concernedLocator!=null ? concernedLocator.isUHD() : false);
		} else {//send to component
			oldLocator = (concernedComponent.canvas().getPointOfView()!=null? concernedComponent.canvas().getPointOfView().usedLocator():null);
			changeLocatorInPanel(concernedComponent, concernedLocator, pointAt, refProject, 
					bSmooth,
					fov, task, dedicatedTaskProgression, null);
		}

		// oldLocator stays null for a newly created panel.
		fireEventLocatorChangedInPanel(concernedComponent, oldLocator, concernedLocator);

		performAfterAction(OperationType.AFTER_SET_POV_PANEL, concernedComponent);

		return concernedComponent;
	}

	/**
	 * Change locator in window
	 *
	 * @param component                     the panel
	 * @param destinationLocator            the destination locator
	 * @param pointAt                       the point at
	 * @param refProject                    null if pointAtDataSys is in local data ref and current system resolution
	 * @param bSmoothTransition             the smooth transition
	 * @param fovToSet                      the fov to set (optional may be null)
	 * @param taskProgress                  the task - may be null for none
	 * @param dedicatedTaskProgression      the task progression
	 * @param imgtype                       the new image - may be null -> keep same
	 */
	private void changeLocatorInPanel(JComponent component, RvLocator destinationLocator, 
			@Nullable Points.Point3d pointAt, IRvProject refProject, 
			boolean bSmoothTransition, 
			Double fovToSet, RvTask taskProgress, int dedicatedTaskProgression, @Nullable LocImageType imgtype) {
		// Point-of-view panels ask the before hook again; ortho panels open a point-of-view window
		// on their highlighted locator and clear it; 3D panels are left unchanged.
		if (component instanceof RvPanelPointOfView) {
			final RvConfigurationManager mgr = new RvConfigurationManager();
			mgr.setConfigurationItem("COMPONENT", component);
			mgr.setConfigurationItem("LOCATOR", destinationLocator);
			final boolean bBeforeSetPOVAllowed = (Boolean) processChangeInApplication(OperationType.BEFORE_SET_POV_PANEL, mgr);

			if (!bBeforeSetPOVAllowed) {
				return;
			}
			final RvPanelPointOfView currWin = (RvPanelPointOfView) component;
			currWin.setDisplayedLocator(
					destinationLocator, 
					pointAt, 
					refProject, 
					bSmoothTransition, 
					fovToSet, imgtype, false);
		} else if (component instanceof RvPanel3D) {
			//do nothing
		} else if (component instanceof RvPanelOrtho) {
			final RvPanelOrtho currWin = (RvPanelOrtho) component;
			if (currWin.getHighlightedLocator()!=null) {
				processChangeInApplication(OperationType.CREATE_POV_WINDOW, currWin.getHighlightedLocator());
				currWin.setHighlightedLocator(null);
			}
		}

	}

	/**
	 * Reset
	 *
	 * @param componentToRemove the component to remove
	 */
	@SuppressWarnings("unused")
	private void processSiteNodeContainerRemoval(RvSiteNodeContainer componentToRemove) {
		componentToRemove = null;
		m_contSiteNode = null;
	}

	/**
	 * Converts the cursor target into real coordinates of the current system, shows them, then
	 * notifies every listener.
	 */
	private void onCurrentPickingChanged() {
		final RvCursor3D cursor = this.cursor3D();
		if (cursor==null) {
			return;
		}
		Points.Point3d ptCommonMotor = cursor.target();
		if (ptCommonMotor==null) {
			return;
		}
		//get point in motor ref in real geo resolution
		final Points.Point3d realCoords = IRvProject.fromCommonToSystemReal(
				ptCommonMotor.x, ptCommonMotor.y, ptCommonMotor.z,
				RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem());

		this.setMouseCoordinate(realCoords);

		final RvConfigurationManager mgr = new RvConfigurationManager();
		final RvGenericEvent event = new RvGenericEvent(mgr);
		mgr.setConfigurationItem("CURSOR3D", cursor);

		for (final RvAppStateListener listener : this.getListeners()) {
			listener.cursor3DModified(event);
		}

	}

	/**
	 * Called from any panel when locator has changed
	 *
	 * @param concernedPanel the panel the locator changed in
	 * @param oldLocator the previous locator - may be null
	 * @param newLocator the new locator - may be null
	 */
	public void fireEventLocatorChangedInPanel(RvPanelPointOfView concernedPanel, RvLocator oldLocator, RvLocator newLocator) {

		// The old locator is deactivated before the new one is activated in this panel.
		if (oldLocator!=null) {
			oldLocator.setIsActiveInPanel(false, concernedPanel);
		}

		if (newLocator!=null) {
			newLocator.setIsActiveInPanel(true, concernedPanel);
		}

		RvPovChangedEvent event = null;
		for (final RvAppStateListener listener : this.getListeners()) {
			// The event is built only when at least one listener exists.
			if (event==null) {
				event = new RvPovChangedEvent(oldLocator, newLocator, concernedPanel);
			}
			listener.locatorChangedInPanelPointOfView(event);
		}
	}


	/**
	 * Central dispatcher. Before operations return the hook's answer; most other operations return
	 * null, a few return the created panel or container, and some return true.
	 */
	public Object processChangeInApplication(OperationType opType, Object concernedData) {
		RvDEItem item = null;
		RvSiteNodeContainer siteNodeContainer = null;
		Points.Point3d pointAt = null;
		RvSiteStructureNode ssnode = null;
		RvTask task = null;
		final RvProjectManager projectManager = RvProjectManager.getCurrent();

		switch(opType) {
		// All these before operations go straight to the subclass hook, whose result decides.
		case BEFORE_DELETE_VERTEX:

		case BEFORE_DELETE_EDGE:
		case BEFORE_DELETE_FACE:
		case BEFORE_DELETE_ITEMS:
		case BEFORE_DELETE_ITEM_GROUP:
		case BEFORE_DELETE_LOCATOR:
		case BEFORE_EXIT:
		case BEFORE_SET_POV_PANEL:
		case BEFORE_CREATE_POV_WINDOW:
		case BEFORE_CLOSE_POV_WINDOW:
		case BEFORE_REMOVE_WINDOW:
			return performBeforeAction(opType, concernedData);

		case DELETE_VERTEX:
			item = ((RvDEItem) concernedData);
			// The part is removed only when the item allows that operation; the after hook runs
			// either way.
			if(item.allowsOperation((byte) 2)) {
				item.removeSelectedBestElement(RvEditContextManager.getCurrent(), true);
			}
			performAfterAction(OperationType.AFTER_DELETE_VERTEX, concernedData);
			return null;

		case DELETE_EDGE:
			item = ((RvDEItem) concernedData);
			if(item.allowsOperation((byte) 2)) {
				item.removeSelectedBestElement(RvEditContextManager.getCurrent(), true);
			}
			performAfterAction(OperationType.AFTER_DELETE_EDGE, concernedData);
			return null;

		case DELETE_FACE:
			item = ((RvDEItem) concernedData);
			if(item.allowsOperation((byte) 2)) {
				item.removeSelectedBestElement(RvEditContextManager.getCurrent(), true);
			}
			performAfterAction(OperationType.AFTER_DELETE_FACE, concernedData);
			return null;

		// Refused levels, and non-empty levels with a station open in a view, get a warning and
		// false. Other non-empty or complete levels ask the user. An empty incomplete level needs
		// no confirmation.
		case BEFORE_DELETE_NODE: {
			//user is just deleting a node from explorer
			RvSiteStructureNode node = ((RvSiteStructureNode) concernedData);
			if (null == node)
				return Boolean.valueOf(false);
			String title = "Delete Level?";
			if(!node.allowsDelete()) {
				String notif = String.format("Cannot delete level '%s'.", node.getName());
				JOptionPane.showMessageDialog(getCurrent().getMainPanelPOV(), notif, title, JOptionPane.WARNING_MESSAGE);
				return Boolean.valueOf(false);//no action
			}
			else if(!(node.children().isEmpty() && node.nodePovs().isEmpty() && node.isIncomplete())) {
				AtomicReference<RvLocator> locOpen = new AtomicReference<RvLocator>();
				node.forAllPOVNodes(pov->{
					if(null == locOpen.get() && RvSiteStructure.isOpenInView(pov.locator())) {
						locOpen.set(pov.locator());
					}
					return true;
				});
				if(null != locOpen.get()) {
					String notif = String.format("Station '%s' cannot be deleted while it is currently being viewed.", locOpen.get().getName());
					JOptionPane.showMessageDialog(getCurrent().getMainPanelPOV(), notif, title, JOptionPane.WARNING_MESSAGE);
					return Boolean.valueOf(false);//no action
				}
				String notif = String.format("Are you sure you want to delete node '%s' and all child nodes?\nThis action cannot be undone.", node.getName());
				int result = JOptionPane.showConfirmDialog(getCurrent().getMainPanelPOV(), notif, title, JOptionPane.YES_NO_OPTION);
				if(result == JOptionPane.YES_OPTION)
					return Boolean.valueOf(true);
				else
					return Boolean.valueOf(false);//no action
			}
			//nothing to delete in node: no confirmation needed
			return Boolean.valueOf(true);
		}

		// Resets the group tree and notifies the site structure before the after hook.
		case FINISH_LOADING_DE:
			// environment loaded, update unified view
			RvProject concernedProject = (RvProject) ((RvConfigurationManager) concernedData).getConfigurationItem("PROJECT");
			if(null != concernedProject) {
				concernedProject.getGroupStructure().fireEvent(RvDEItemEvent.Type.STRUCTURE_RESET, concernedProject.getGroupStructure().root(), false, null);
				concernedProject.getSiteStructure().fireEventStructureModified();
			}
			performAfterAction(OperationType.AFTER_LOAD_DE, concernedData);
			return null;		
			
		// Filtering is turned off while transient data loads and back on only once every project
		// has reported its data loaded.
		case LOAD_TRANSIENT_DATA_START:
			if(null != groupBrowser()) {
				groupBrowser().disableFiltering();
			}
			performAfterAction(OperationType.LOAD_TRANSIENT_DATA_START, concernedData);
			return null;		
			
		case LOAD_TRANSIENT_DATA_READY:
			if(null != projectManager) {
				projectManager.acknowledgeTransientDataLoaded((RvProject) concernedData);
				if(projectManager.areAllTransientDataLoaded()) {
					if(null != groupBrowser()) {
						groupBrowser().enableFiltering();
					}
				}
			}
			performAfterAction(OperationType.LOAD_TRANSIENT_DATA_READY, concernedData);
			return null;		

		// Deselects everything, turns create mode on, builds the template item in the active
		// project, then clears m_itemCreateMode.
		case SET_ITEM_CREATE_MODE_CLASS:	
			if(!(concernedData instanceof RvConfigurationManager))
				return null;
			RvConfigurationManager mgr = ((RvConfigurationManager) concernedData);
			m_itemCreateModeClass_class = (Class<? extends RvDEItem>) mgr.getConfigurationItem("ITEM CLASS");
			m_itemCreateModeClass_classParams = (String) mgr.getConfigurationItem("ITEM CLASS PARAMS");

			RvSelectionManager.getCurrent().deselectAllElements();
			setCreateMode(true);
			RvProject activeProject = RvSelectionManager.getActiveProject();
			RvDEItem myNewItem = RvDEItemLegacyManager.createItem(m_itemCreateModeClass_class, m_itemCreateModeClass_classParams, this, activeProject);					
			setItemCreateModeClass(myNewItem, null, false);
			m_itemCreateMode = null;

			return null;

		// JSON attachments are removed after the immediate deletion.
		case DELETE_ITEMS:
			List<RvDEItem> itemsToDelete = (ArrayList<RvDEItem>) concernedData;

			//delete the associated item
			RvConfigurationManager param = new RvConfigurationManager();
			param.setConfigurationItem("ITEMS", itemsToDelete);
			param.setConfigurationItem("FORCE DELETION", false);
			deleteItemsImmediate(param);

			for (RvDEItem rvDEItem : itemsToDelete) {
				rvDEItem.removeJSONAttachment();
			}
			
			performAfterAction(OperationType.AFTER_DELETE_ITEMS, concernedData);
			return null;

		// The group is stored under GROUP for the background step, and its attachments are removed
		// before deletion starts.
		case DELETE_ITEM_GROUP:
			//delete a group
			mgr = ((RvConfigurationManager) concernedData);

			if(null == mgr)
				return null;

			RvGroupStructureNode groupNode = mgr.get("GROUP NODE", RvGroupStructureNode.class);

			if(null == groupNode)
				return null;
			RvDEItemGroup gp = groupNode.getItemGroup();
			mgr.setConfigurationItem("GROUP", gp);		
			
			gp.forAllElementsRecursive(element->{
				element.removeJSONAttachment();
			});
			
			deleteItemGroupAsync(mgr);
			return null;

		case SET_POV_PANEL:
			mgr = ((RvConfigurationManager) concernedData);
			RvPanelPointOfView povView = setPovPanel(mgr);
			return povView;

		// Creates the window and announces it with no previous locator; CREATE_POV_WINDOW_PANEL
		// below does the same without the after hook.
		case CREATE_POV_WINDOW: {
			povView = createPointOfViewPanel((RvLocator) concernedData, false);
			fireEventLocatorChangedInPanel(povView, null, ((RvLocator) concernedData));
			performAfterAction(OperationType.AFTER_CREATE_POV_WINDOW, povView);
			return povView;
		}
		case CREATE_POV_WINDOW_PANEL:
			povView = createPointOfViewPanel((RvLocator) concernedData, false);
			fireEventLocatorChangedInPanel(povView, null, ((RvLocator) concernedData));		
			return povView;

		// The before hook can veto; the timestamp is recorded for timing logs.
		case CHANGE_LOCATOR_IN_CURRENT_WINDOW:
			//test an eventual call to the callback
			boolean test = (boolean) performBeforeAction(opType, concernedData);
			if(!test)
				return null;
			Rvlog.timeAt_customProcess = Calendar.getInstance().getTimeInMillis();
			RvLocator oldLocator = null;			

			RvConfigurationManager mgrTmp = (RvConfigurationManager) concernedData;
			JComponent concernedComponent = mgrTmp.get("COMPONENT", JComponent.class);
			// A point-of-view component is handled entirely by setPovPanel; otherwise the
			// parameters are unpacked and passed to changeLocatorInPanel.
			if (concernedComponent instanceof RvPanelPointOfView) {
				setPovPanel(mgrTmp);
			} else {
				RvLocator concernedLocator = mgrTmp.get("LOCATOR", RvLocator.class);
				boolean bSmooth = mgrTmp.getBoolean("SMOOTH MODE", true);
				Double fov = mgrTmp.get("SET FOV", Double.class);
				oldLocator = ((RvPanelPointOfView) concernedComponent).canvas().getPointOfView() != null ? ((RvPanelPointOfView) concernedComponent).canvas().getPointOfView().usedLocator() : null;
				task = (RvTask) mgrTmp.getConfigurationItem("TASK");
				int dedicatedTaskProgression = 0;
				if (task != null)
					dedicatedTaskProgression = (Integer) mgrTmp.getConfigurationItem("DEDICATED TASK PROGRESSION");
				pointAt = mgrTmp.get("POINT AT", Points.Point3d.class);
				IRvProject project = (IRvProject) mgrTmp.getConfigurationItem("POINT AT REF PROJECT");

				changeLocatorInPanel(concernedComponent, concernedLocator, pointAt, project, bSmooth, fov, task, dedicatedTaskProgression, null);
			}
			return null;

		// Does nothing while the application frame is hidden.
		case MOVE_VIEWER_IN_CURRENT_WINDOW : {
			if(!getApplicationFrame().isVisible())
				return null;
			final RvPov concernedPov = ((RvPanel) concernedData).canvas().getPointOfView();
			if (concernedPov != null) 
				updatePointOfViewItemInSiteNodeContainer(concernedPov.usedLocator());
			return null;
		}

		// The locator is cleared in a background task, and the after hook runs right away without
		// waiting for it.
		case CLOSE_POV_WINDOW : {
			mgrTmp = (RvConfigurationManager) concernedData;
			povView = (RvPanelPointOfView) mgrTmp.getConfigurationItem("COMPONENT");
			final RvPanelPointOfView concernedPanel = povView;

			task = new RvTask(null) {
				@Override
				public Integer doInBackground() {
					super.doInBackground();

					int progress = 0;
					publish(progress);

					concernedPanel.showLocator(null);

					progress = 100;
					publish(Math.min(progress, 100));
					return null;
				}
			};

			task.execute();

			performAfterAction(OperationType.AFTER_CLOSE_POV_WINDOW, concernedData);
			return null;
		}

		// Only a result identical to Boolean.FALSE stops the operation; null or any other value
		// lets the after hook run.
		case SHOW_POV_WINDOW :
			Object res = performBeforeAction(opType, concernedData);
			if(res == Boolean.FALSE)
				return null;
			performAfterAction(opType, concernedData);
			return null;
			
		case GROUP_SHARED:
			performAfterAction(OperationType.GROUP_SHARED, concernedData);
			return null;

		case LOCATOR_MATRIX_MODIFIED: {
			RvLocator locator = (RvLocator) concernedData;
			// Point-of-view panels on this locator turn north and the ortho panels repaint it.
			acknlowledgeLocatorMatrixModified(locator);
			performAfterAction(OperationType.LOCATOR_MATRIX_MODIFIED, concernedData);
			return null;
		}

		case REMOVE_WINDOW :
			performAfterAction(OperationType.AFTER_REMOVE_WINDOW, concernedData);
			return null;			

		case AFTER_REMOVE_SITE_LEVEL_WINDOW:
			processSiteNodeContainerRemoval((RvSiteNodeContainer) concernedData);
			performAfterAction(OperationType.AFTER_REMOVE_SITE_LEVEL_WINDOW, concernedData);
			return null;

		// CREATE_ITEM and CREATE_ITEM_GROUP leave the switch with break, so they also return null.
		case CREATE_ITEM:
			RvDEItem newItem = (RvDEItem) concernedData;
			performAfterAction(OperationType.AFTER_CREATE_ITEM, newItem);
			break;

		case CREATE_ITEM_GROUP:	
			RvDEItemGroup newItemGroup = (RvDEItemGroup) concernedData;
			
			newItemGroup.getRelatedGroupStructure().fireEvent(RvDEItemEvent.Type.GROUP_ADDED, newItemGroup.getGroupStructureNode(), false);
			performAfterAction(OperationType.AFTER_CREATE_ITEM_GROUP, newItemGroup);
			break;

		case DELETE_LOCATOR : {
			RvSiteStructurePov povNode = (RvSiteStructurePov) concernedData;
			if (null == povNode)
				return null;
			// The after hook runs only when the station was really deleted.
			if (povNode.deleteStation()) {
				performAfterAction(OperationType.AFTER_DELETE_LOCATOR, povNode.locator());
			}
			return null;
		}

		case DELETE_NODE : {
			return deleteSiteStructureNode((RvSiteStructureNode) concernedData);
		}

		case CREATE_SITE_LEVEL_VIEW_PANEL : {
			siteNodeContainer = createSiteNodeContainer((URL) concernedData);
			return siteNodeContainer;
		}

		// Hooked panels other than the cursor's pivot panel, and not ortho panels, turn toward the
		// cursor target.
		case PROPAGATE_CURSOR3D_CHANGE : 
		{
			for (Iterator<RvPanel> iter = m_panels.iterator(); iter.hasNext();) {
				RvPanel p = iter.next();
				if (p.isHookPOVs()) {
					if (m_cursor3D.pivotPanel() != p) {
						if (!(p instanceof RvPanelOrtho)) {
							p.canvas().setLookAt(p.canvas().getCameraCoordinates(null), null, m_cursor3D.target(), null, true, false);
						}
					}
				}
			}
			onCurrentPickingChanged();
			return null;
		}

		case APPLY_NODE_IN_SITE_LEVEL_VIEW_PANEL : {
			RvSiteLevelMessage mess = (RvSiteLevelMessage) concernedData;
			// The node is checked before the hook is asked, and the center is converted into the
			// common system before display.
			if (mess.ssNode != null && (Boolean) performBeforeAction(OperationType.APPLY_NODE_IN_SITE_LEVEL_VIEW_PANEL, mess.ssNode)) {
				ssnode = mess.ssNode;
				siteNodeContainer = mess.siteNodeContainer;
				if ((ssnode == null) || (siteNodeContainer == null)) {
					Rvlog.logger.error("Couldn't apply site structure node to siteNodeContainer : " + ((ssnode == null) ? "node is null" + ((siteNodeContainer == null) ? ", siteNodeContainer is null" : "" ) : (siteNodeContainer == null ? "siteNodeContainer is null" : "")));
					return null;
				}
				
				Points.Point3d centerInCommonSystem = IRvProject.data2Common(mess.center, mess.projRef);
				siteNodeContainer.displayLevelAndCenterView(mess.ssNodeProject, mess.ssNode, centerInCommonSystem);
				performAfterAction(OperationType.AFTER_CHANGE_URL_IN_SITE_LEVEL_VIEW_PANEL, concernedData);
			}
			return null;
		}

		case APPLY_EXTERNAL_HTML_IN_SITE_LEVEL_VIEW_PANEL : {
			RvSiteLevelMessage mess = (RvSiteLevelMessage) concernedData;
			if (mess.pathExternalHTML != null && (Boolean) performBeforeAction(OperationType.APPLY_EXTERNAL_HTML_IN_SITE_LEVEL_VIEW_PANEL, mess.pathExternalHTML)) {
				Path pathExternalHTML = mess.pathExternalHTML;
				siteNodeContainer = mess.siteNodeContainer;
				if ((pathExternalHTML == null) || (siteNodeContainer == null)) {
					Rvlog.logger.error("Couldn't apply external HTML content to siteNodeContainer : " + ((pathExternalHTML == null) ? "path is null" + ((siteNodeContainer == null) ? ", siteNodeContainer is null" : "" ) : (siteNodeContainer == null ? "siteNodeContainer is null" : "")));
					return null;
				}
				siteNodeContainer.applyFileAttachment(pathExternalHTML);
				performAfterAction(OperationType.AFTER_CHANGE_URL_IN_SITE_LEVEL_VIEW_PANEL, concernedData);
			}
			return null;
		}


		case APPLY_NODE_IN_SITE_LEVEL_COMPONENT : {
			mgrTmp = (RvConfigurationManager) concernedData;
			RvPanelOrtho siteLevelPanel = (RvPanelOrtho) mgrTmp.getConfigurationItem("PANEL");
			RvSiteStructureNode siteStructureNode = mgrTmp.get("NODE", RvSiteStructureNode.class);
			if (siteLevelPanel != null)				
				siteLevelPanel.applySiteLevel(siteStructureNode);

			return null;
		}

		
		// Every registered panel and the site-level panel acknowledge the new selection.
		case PROPAGATE_ITEM_SELECTION_CHANGE:
			for (RvPanel pnl : m_panels) {
				pnl.acknowledgeItemSelectionChange();
			}
			if(null != m_contSiteNode && null != m_contSiteNode.panelOrtho()) {
				m_contSiteNode.panelOrtho().acknowledgeItemSelectionChange();
			}			
			
			item = RvSelectionManager.getSelectedItem();	
			performAfterAction(OperationType.PROPAGATE_ITEM_SELECTION_CHANGE, null);
			return null;

		// A null hook result stops; a non-Boolean result counts as allowed.
		case SWITCH_LOCATOR_SCANUHDMODE : {
			res = performBeforeAction(OperationType.SWITCH_LOCATOR_SCANUHDMODE, concernedData);
			boolean resBool = res != null;
			if(resBool && res instanceof Boolean)
				resBool = (boolean) res;
			if(resBool) {
				mgrTmp = (RvConfigurationManager) concernedData;
				RvPanelPointOfView povPanel = (RvPanelPointOfView) mgrTmp.getConfigurationItem("COMPONENT");
				pointAt = (Points.Point3d) mgrTmp.getConfigurationItem("POINT AT");

				boolean currPreferenceForHighReso = povPanel.isHighResoLocatorPreferred();
				
				RvLocator locator = povPanel.locator();
				boolean currHighReso = (locator != null) ? locator.isUHD() : currPreferenceForHighReso;
				// The preference flips when it matches the current locator: preferring standard
				// while on a standard locator flips to UHD. With no locator the preference always
				// flips.
				if(currHighReso == currPreferenceForHighReso) {
					currPreferenceForHighReso = ! currPreferenceForHighReso;
				}				
				povPanel.setHighResoLocatorPreferred(currPreferenceForHighReso);

				if (locator != null) {
					RvLocator referencedLocator;
					if (currPreferenceForHighReso) {
						referencedLocator = locator.getHighResoVersion();
					} else {// not high res preferred panel : take standard res 'uss' locator
						referencedLocator = locator.getStandardVersion();
					}
					if (referencedLocator != null) {
						RvConfigurationManager confMgr = new RvConfigurationManager();
						confMgr.setConfigurationItem("COMPONENT", povPanel);
						confMgr.setConfigurationItem("LOCATOR", referencedLocator);
						boolean bSmoothMode = true;
						if (!SETTING_WITH_SMOOTH_TRANSITION)
							bSmoothMode = false;
						confMgr.setConfigurationItem("SMOOTH MODE", bSmoothMode);
						if (pointAt != null ) {
							confMgr.setConfigurationItem("POINT AT", pointAt);
						}
						confMgr.setConfigurationItem("TAKE HIGH RESO VERSION", povPanel.isHighResoLocatorPreferred());
						processChangeInApplication(OperationType.CHANGE_LOCATOR_IN_CURRENT_WINDOW, confMgr);
					}
				}
				performAfterAction(OperationType.AFTER_SWITCH_LOCATOR_SCANUHDMODE, concernedData);
			}
			return null;
		}

		case ON_DETECTION_PROGRESS: {
			performAfterAction(OperationType.ON_DETECTION_PROGRESS, concernedData);
			return null;
		}

		// Turns off constraint mode and all three axis constraints, then redraws.
		case RELEASE_EDIT_CONSTRAINTS : {
			RvEditContextManager.getCurrent().setConstraintModeIsOn(false);
			RvEditContextManager.getCurrent().setSuperConstraintOnAxisX_Motor(false);
			RvEditContextManager.getCurrent().setSuperConstraintOnAxisY_Motor(false);
			RvEditContextManager.getCurrent().setSuperConstraintOnAxisZ_Motor(false);
			refreshAllPanels();
			performAfterAction(OperationType.RELEASE_EDIT_CONSTRAINTS, concernedData);
			return null;
		}

		case EDIT_CONSTRAINTS_CHANGED : {
			refreshAllPanels();
			performAfterAction(OperationType.EDIT_CONSTRAINTS_CHANGED, concernedData);
			return null;
		}

		case CHANGE_ALLOW_FOREIGN_STATION_DISPLAY: {				
			performAfterAction(OperationType.CHANGE_ALLOW_FOREIGN_STATION_DISPLAY, concernedData);
			return null;
		}
		
		// Panels refresh only when a campaign is given.
		case MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED: {
			mgrTmp = (RvConfigurationManager) concernedData;
			RvAcquisitionCampaign concernedCampaign = (RvAcquisitionCampaign) mgrTmp.getConfigurationItem("campaign");
			if(concernedCampaign != null) {					
				for(RvPanel pan: panels()) {
					pan.updateOctreeItemAndPointCloudDisplayed(false);
				}
				performAfterAction(OperationType.MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED, concernedData);						
			}
			return null;
		}
		
		// Repaints both browsers when they exist, then leaves the switch with break.
		case MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_DISPLAY_MODIFIED: {
			if(null != siteBrowser())
				siteBrowser().repaint();
			if(null != groupBrowser())
				groupBrowser().repaint();
			
			performAfterAction(OperationType.MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_DISPLAY_MODIFIED, concernedData);			
			break;
		}
		
		// The root name actually used is the current site structure's, replacing the one passed
		// in; a missing task is replaced by a new one.
		case LOAD_SITE_STRUCTURE : {
			if ( !(concernedData instanceof RvConfigurationManager) )
				return null;
			mgr = (RvConfigurationManager) concernedData;
			String operationnalRootName = (String) mgr.getConfigurationItem("operationnalRootName");
			task = (RvTask) mgr.getConfigurationItem("task");
			mgr.getInt("dedicatedTaskProgression", -1);
			IRvProject project = (RvProject) mgr.getConfigurationItem("project");
			RvSiteStructure siteStructure = project.getSiteStructure();
			operationnalRootName = siteStructure.operationalRootName();
			if (task == null)
				task = new RvTask();
			task.setNotif((IRvNotifProgress) mgr.getConfigurationItem("msgmgr"));
			boolean bFireEvent = mgr.getBoolean("fireEvent", false);
			
			
			// With bFireEvent on, records each point-of-view panel's standard locator name and the
			// locators of the level shown in the site panel, so they can be found again after the
			// reload.
			RvConfigurationManager panMgr = new RvConfigurationManager();
			ArrayList<String> attachedLocatorsStdNames = new ArrayList<>();
			if(bFireEvent) {				
				for(RvPanel pan: getPanelsForType(FrameType.POV)) {
					RvLocator usedLocator = ((RvPanelPointOfView) pan).locator();
					if(null != usedLocator) {
						RvLocator stdLoc = usedLocator.getStandardVersion();
						final String stdLocName = (stdLoc != null) ? stdLoc.name() : usedLocator.name();
						panMgr.setConfigurationItem(pan, stdLocName, usedLocator.isUHD());
					}
				}
				
				
				//choose a site structure node to focus on reload
				final RvSiteNodeContainer siteNodeContainer2 = siteNodeContainer();
				RvPanelOrtho slp = siteNodeContainer2 != null ? siteNodeContainer2.panelOrtho() : null;
				RvSiteStructureNode hookedNode = slp != null ? slp.siteStructureNode() : null;
				
				if(null != hookedNode) {
					List<RvLocator> attachedLocators = hookedNode.allLocatorsFlatList();
					if(attachedLocators!= null)
						for(RvLocator loc: attachedLocators) {
							RvLocator stdLoc = loc.getStandardVersion();
							final String stdLocName = (stdLoc != null) ? stdLoc.name() : loc.name();
							attachedLocatorsStdNames.add(stdLocName);
						}
				}
			}
			// Reloads the site structure.
			project.assignSiteStructure(operationnalRootName, task);
			
			if(bFireEvent) {
				// Panels whose history can't be matched with the new structure are closed, each
				// after its own confirmation.
				for (int i=0;i<panMgr.nbConfigurationItems();i++) {
					RvPanelPointOfView pan = (RvPanelPointOfView) panMgr.configurationItemKey(i);
					boolean isHistoryOK = pan.reconciliateHistoryWithSiteStructure(siteStructure);
					
					if (!isHistoryOK) {
						//history cannot be matched with the new site structure: close the panel
						mgr = new RvConfigurationManager();
						mgr.setConfigurationItem("COMPONENT", pan);
						boolean bConfirm = (Boolean) processChangeInApplication(OperationType.BEFORE_CLOSE_POV_WINDOW, mgr);
						if(bConfirm)
							processChangeInApplication(OperationType.CLOSE_POV_WINDOW, mgr);
					}
					
				}
				
				// Selects the level of the first recorded locator that still exists; with none,
				// null is selected and the site panel goes to a default level.
				RvSiteStructureNode hookedNode = null;
				for(String locName: attachedLocatorsStdNames) {
					RvLocator newLocator = siteStructure.getLocator(locName);
					RvSiteStructurePov sspov = siteStructure.getPovNodeByLocator(newLocator);	
					hookedNode = sspov != null ? sspov.getParent() : null;
					if(null != hookedNode)
						break;
				}
				
				RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
				selectionManager.setSelectedSiteStructureNode(hookedNode);
				selectionManager.setSelectedSiteStructurePov(null);
				
				if(siteNodeContainer() != null) {
					if(project != null) {
						if(null == hookedNode || RvProjectManager.belongToTheSameProject(project, hookedNode)) {
							boolean bSuccess = siteNodeContainer().goToSiteLevel(hookedNode, null, null, false);
							if(bSuccess) {
								siteStructure.fireEventSiteStructureNodeSelectionModified(hookedNode);
							}
						}
					}
				}
				// Station display is switched off without refresh and back on with refresh, so 3D
				// panels reload their stations.
				for(RvPanel pan: getPanelsForType(FrameType.VIEW3D)) {
					if(pan.isEnabledShowPointsOfView()) {
						pan.setShowPointsOfViewEnabled(false, false);
						pan.setShowPointsOfViewEnabled(true, true);
					}						
				}				
				
				siteStructure.fireEventStructureModified();
			}			
			task.getNotif().finish();
			
			return null;
		}

		case RELEASE_MANIPULATOR: {
			performAfterAction(OperationType.RELEASE_MANIPULATOR, concernedData);
			break;
		}
		// Returns true after each panel acknowledges the change.
		case ON_UPDATE_GRAPHICAl_SETTINGS:
			for(RvPanel rvpanel : panels())
			{
				rvpanel.acknowledgeSettingsChange(false);
			}
			performAfterAction(OperationType.ON_UPDATE_GRAPHICAl_SETTINGS, concernedData);
			return true;

		// Gives every panel the tool's cursor, stops automatic cursor management, and adds the
		// tool as overlay contributor.
		case TOOL_ATTACHED : {
			AbstractTool tool = (AbstractTool) concernedData;
			for(RvPanel pnl : panels()) {
				pnl.setCursor(pnl.getCursorMgr().getRvCursorById(tool.getCursorId()).cursor());
				pnl.setAutoManageCursor(false);
				pnl.canvas().addSupportTool(tool);
			}
			addOverlayContributor(tool);
			return true;
		}
		// Restores automatic cursors and removes the contributor.
		case TOOL_DETACHED : {
			AbstractTool tool = (AbstractTool) concernedData;
			removeOverlayContributor(tool);
			for(RvPanel pnl : panels()) {
				pnl.setAutoManageCursor(true);
			}
			return true;
		}

		case COORDINATE_SYSTEM_LIST_UPDATED: {
			RvSelectionManager.getCurrent().onCoordinateSystemListUpdated();
			performAfterAction(OperationType.COORDINATE_SYSTEM_LIST_UPDATED, concernedData);
			break;
		}	

		default:
			break;

		}

		return null;
	}

	


	
	/**
	 * Static so it can run in a field initializer.
	 */
	private static KeyStateManager initKeysMan(List<IEventConsumer> ls)
	{
		KeyStateManager ret = new KeyStateManager(null);
		// KeyStateManager always gets the last event
		ls.add(ret);
		return ret;
	}
	
	public void pushConsumer(IEventConsumer c)
	{
		// Removing first means a consumer already present moves to the front rather than appearing
		// twice.
		removeConsumer(c);
		m_eventConsumers.add(0, c);
		// if a stateManager is one of the current consumers, clears all keys from it
		for(IEventConsumer consumer : m_eventConsumers)
		{
			// Every key state manager in the list clears its keys.
			if(consumer instanceof KeyStateManager)
			{
				((KeyStateManager) consumer).resetStates();
			}
		}
	}

	public void removeConsumer(IEventConsumer c)
	{
		m_eventConsumers.remove(c);
	}

	public boolean consumeKeyEvent(KeyEvent e)
	{
		// The first consumer returning true stops the search.
		for(IEventConsumer consummer : m_eventConsumers)
		{
			if(consummer.consumeKeyEvent(e))
			{
				return true;
			}
		}
		return false;
	}

	public boolean consumeMouseEvent(RvPanelActionHelper.RvPanelMouseEvent event)
	{
		// Iterates a snapshot, so consumers may change the list. Every consumer sees the release
		// first, then consumers are asked for the press until one consumes it.
		List<IEventConsumer> before = new ArrayList<>(m_eventConsumers);
		for(IEventConsumer consumer : before)
		{
			consumer.acknowledgeUp(event);
		}
		for(IEventConsumer consumer : before)
		{
			if(consumer.consumeDown(event))
			{
				return true;
			}
		}
		return false;
	}


	public boolean allowStealFocus()
	{
		// A single consumer refusing blocks focus stealing.
		for(IEventConsumer consumer : new ArrayList<>(m_eventConsumers))
		{
			if(!consumer.allowStealFocus())
			{
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * @param node The site structure node to delete
	 */
	@Nullable
	private boolean deleteSiteStructureNode(@Nullable RvSiteStructureNode node)
	{
		// Returns false only for a null node; otherwise true once the task is started, whatever
		// the task's outcome.
		if (node == null)
		{
			return false;
		}

		RvSiteStructureNode nodeRoot = RvSiteNodeContainer.determineNodeToGo(null);
		// The selection moves to the node returned for null before the task starts.
		RvSelectionManager.getCurrent().setSelectedSiteStructureNode(nodeRoot);

		//Show progress dialog
		String sDesc = "Deleting Site Node(s)...";
		RvProgressDialog dlgProg = new RvProgressDialog(this.getApplicationFrame(), Dialog.ModalityType.APPLICATION_MODAL, sDesc, true, true, "icons/properties/pouby.png");
		RvTask task = new RvTask()
		{
			@Override
			public Integer doInBackground()
			{
				boolean bSuccess;
				try
				{
					// While the task runs, the dialog is at the front of the consumer list, so it
					// sees input first.
					RvAppState.this.pushConsumer(dlgProg);
					super.doInBackground();

					bSuccess = node.delete(this);
					if(bSuccess)
					{
						accept((float) 99.0, "Finalizing...");
						RvAppState.this.performAfterAction(OperationType.AFTER_DELETE_NODE, node);
					}
				}
				catch (Exception e)
				{
					// Any exception is recorded on the notification and gives -1; the dialog is
					// hidden and removed as consumer in both cases.
					getNotif().addException(e);
					bSuccess = false;
				}

				dlgProg.setVisible(false);
				RvAppState.this.removeConsumer(dlgProg);

				return bSuccess ? 1 : -1;
			}
			
			@Override
			public void accept(@Nullable Float f, @Nullable String s)
			{
				super.accept(f, s);
				if(f!=null)
				{
					// Progress arrives in percent and the dialog wants a fraction: 99 becomes
					// 0.99.
					dlgProg.setProgress(f/(float)100.0);
				}
				if(s!=null)
				{
					dlgProg.setAdditionalInfo(s);
				}
			}
		};
		
		task.setNotif((IRvNotifProgress) RvNotificationsManager.createNotif("", sDesc, Float.valueOf(0.0F)));
		
		dlgProg.execute(task);

		return true;
	}

	public abstract Object performBeforeAction(OperationType type, Object concernedData);
	public abstract void performAfterAction(OperationType type, Object concernedData);

	public abstract void initializeEditRightsForItems();
	
	public abstract boolean getEditRight(int itemId, FrameType type);
	
	/**
	 * Redraws the site container and every key plan.
	 */
	public void updatePointOfViewItemInSiteNodeContainer(RvLocator locator)
	{
		if(m_contSiteNode != null)
		{
			m_contSiteNode.redraw();
		}
		for(RvPanel panel : m_panels)
		{
			if(panel.keyplan() != null)
			{
				panel.keyplan().repaint();
			}
		}
	}

	/**
	 * Builds four parameter sets from the overlay fields: default, selected, hovered and
	 * selected-vertex.
	 */
	protected void setDefaultParametersDraw2D()
	{
		// Default Fill Paint
		Paint fillPaint = m_overlayPaintColorDefault;
		// Default Hedgerow Paint
		Paint hedgePaint = null;
		// Default Fill Stroke
		Stroke fillStroke = null;
		// Default Hedgerow Stroke
		Stroke hedgeStroke = null;
		// Default Fill Composite
		Composite fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)m_overlayAlphaValueDefault);
		// Default Hedgerow Composite
		Composite hedgeComposite = null;

		// Default text attributes
		Hashtable<TextAttribute, Object> map = new Hashtable<>();
		map.put(TextAttribute.FAMILY, m_overlayTextFamilyDefault);
		map.put(TextAttribute.FOREGROUND, m_overlayTextColorDefault);
		map.put(TextAttribute.SIZE, new Float(m_overlayTextSizeDefault));

		RvParamDraw2D param = new RvParamDraw2D(
			fillPaint, hedgePaint, fillStroke, hedgeStroke,
			fillComposite, hedgeComposite, map);

		m_paramDraw2DOverlayDefault = param;

		// Default Fill Paint
		fillPaint = m_overlayPaintColorSelectedDefault;
		// Default Hedgerow Paint
		hedgePaint = null;
		// Default Fill Stroke
		fillStroke = null;
		// Default Hedgerow Stroke
		hedgeStroke = null;
		// Default Fill Composite
		fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)m_overlayAlphaValueSelectedDefault);
		// Default Hedgerow Composite
		hedgeComposite = null;

		// Default text attributes
		map = new Hashtable<>();
		map.put(TextAttribute.FAMILY, m_overlayTextFamilySelectedDefault);
		map.put(TextAttribute.FOREGROUND, m_overlayTextColorSelectedDefault);
		map.put(TextAttribute.SIZE, new Float(m_overlayTextSizeSelectedDefault));

		param = new RvParamDraw2D(
			fillPaint, hedgePaint, fillStroke, hedgeStroke,
			fillComposite, hedgeComposite, map);

		m_paramDraw2DOverlaySelectedDefault = param;
		
		// Default Fill Paint
		fillPaint = m_overlayPaintColorSelectedDefault;
		// Default Hedgerow Paint
		hedgePaint = null;
		// Default Fill Stroke
		fillStroke = null;
		// Default Hedgerow Stroke
		hedgeStroke = null;
		// Default Fill Composite
		fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)m_overlayAlphaValueSelectedDefault);
		// Default Hedgerow Composite
		hedgeComposite = null;

		// Default text attributes
		map = new Hashtable<>();
		map.put(TextAttribute.FAMILY, m_overlayTextFamilySelectedDefault);
		map.put(TextAttribute.FOREGROUND, m_overlayTextColorSelectedDefault);
		map.put(TextAttribute.SIZE, new Float(m_overlayTextSizeSelectedDefault));

		param = new RvParamDraw2D(
			fillPaint, hedgePaint, fillStroke, hedgeStroke,
			fillComposite, hedgeComposite, map);

		// The hovered set uses the selected colors, font and alpha.
		m_paramDraw2DOverlayHoveredDefault = param;
		
		// Default Fill Paint
		fillPaint = m_overlayPaintColorSelectedVertex;
		// Default Hedgerow Paint
		hedgePaint = null;
		// Default Fill Stroke
		fillStroke = null;
		// Default Hedgerow Stroke
		hedgeStroke = null;
		// Default Fill Composite
		fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)m_overlayAlphaValueSelectedDefault);
		// Default Hedgerow Composite
		hedgeComposite = null;

		// Default text attributes
		map = new Hashtable<>();
		map.put(TextAttribute.FAMILY, m_overlayTextFamilySelectedDefault);
		map.put(TextAttribute.FOREGROUND, m_overlayTextColorSelectedDefault);
		map.put(TextAttribute.SIZE, new Float(m_overlayTextSizeSelectedDefault));

		param = new RvParamDraw2D(
			fillPaint, hedgePaint, fillStroke, hedgeStroke,
			fillComposite, hedgeComposite, map);

		// The vertex set uses the vertex color with the selected alpha and font.
		m_paramDraw2DOverlaySelectedVertex = param;
		m_paramDraw2DOverlaySelectedVertex = param;
		
	}
	
	/**
	 * Starts the item creation mode.
	 */
	public boolean tryStartItemManualCreation(int itemClassId, String itemClassParams)
	{
		Class<? extends RvDEItem> itemClass_casted = null;
		
		// Ids at or below 0 are never looked up.
		if(itemClassId > 0)
		{
			itemClass_casted = RvDEItemLegacyManager.getItemClass(itemClassId);
		}
		if(itemClass_casted == null)
		{
			// Then, it means that the Item Class has not been found ...
			abortCreateMode(null);
			return false;
		}
		// An auto-fit cylinder cannot start while a detection job is waiting or running.
		if(itemClass_casted == RvGenericCylinderItem.class)
		{
			// An auto-fit creation cannot start while a detection job is waiting or running
			RvGenericCylinderItemParametersParser paramParser = new RvGenericCylinderItemParametersParser(itemClassParams);
			if(paramParser.isAutoFit())
			{
				if (RvDetectionFactory.isJobWaitingOrRunning())
				{
					showCannotLaunchDetectionDialog();
					abortCreateMode(null);
					return false;
				}
			}
		}
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("ITEM CLASS", itemClass_casted);
		mgr.setConfigurationItem("ITEM CLASS PARAMS", itemClassParams);
		processChangeInApplication(RvAppState.OperationType.SET_ITEM_CREATE_MODE_CLASS, mgr);
		return true;
	}
	
	/**
	 * Do a pop-up indicating that it's not possible to start piping while detection is in progress
	 */
	public void showCannotLaunchDetectionDialog()
	{
		RvTranslation message = new RvTranslation("MySurveyAppState.ttc.pipingCantStart");
		Rvlog.logger.debug(message);
		JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Performs a complete abort of the creation mode ...
	 */
	public void abortCreateMode()
	{
		abortOrTerminateCreateMode(true, null);
		
	}
	
	/**
	 * Performs a complete abort of the creation mode ... and switch the edit mode to default mode if ActionType changing is accepted
	 * @param concernedData should be either a Boolean, true for switching edit mode to default once aborting creation mode, or null 
	 */
	public void abortCreateMode(Object concernedData)
	{
		abortCreateMode();
		
		// Any non-Boolean value, null included, counts as true.
		boolean changemode = (concernedData instanceof Boolean) ? ((Boolean)concernedData).booleanValue() : true;
		if(changemode)
		{
			this.setCurrentActionType(RvEditMode.ActionType.DEFAULT);
		}
	}

	/**
	 * Terminates the create mode ...
	 */
	public void terminateCreateMode(Object concernedData)
	{
		abortOrTerminateCreateMode(false, concernedData);
	}

	/**
	 * Aborts or terminates the create mode ...
	 * @param bAbort true to abort the creation, false to finish it
	 * @param concernedData relative to the degree of success
	 */
	public void abortOrTerminateCreateMode(boolean bAbort, Object concernedData)
	{
		// The selection sequence is aborted even when create mode is not on.
		RvSelectionManager.getCurrent().abortSequence(true);
		
		// Both guards must pass before anything else changes.
		if (m_itemCreateModeClass == null)
		{
			return;
		}

		if (!m_bCreateModeIsOn)
		{
			return;
		}

		RvEditContextManager.displayManager.removeAllConfigurationItems();
		
		RvDEItem concernedItem = RvSelectionManager.getSelectedItem();
		
		if(bAbort) 
		{
			RvSelectionManager.getCurrent().deselectAllElements();
		}

		// The flag is cleared before the item is finished or aborted.
		setCreateMode(false);
		m_bAutodetectModeIsOn = false;
		m_itemCreateMode = null;
		m_itemCreateModeClass = null;
		
		RvEditContextManager.getCurrent().clear();
			
		if(concernedItem != null)
		{
			if(bAbort)
			{
				// The item's answer replaces bAbort and is passed in the final event.
				bAbort = concernedItem.abortFullCreation();
			}
			else 
			{
				concernedItem.finishFullCreation(concernedData, concernedItem.getRelatedSiteStructure());
			}
		}
		
		if(concernedItem != null)
		{
			RvDE de = concernedItem.getRelatedDE();
			if(de != null)
			{
				de.recalculateInnerFields();
			}
			
			concernedItem.setDateModified(new Date(), true);
			
			concernedItem.fireEvent(RvDEItemEvent.Type.ITEM_GROUP_MODIFIED, false, new Long(0L));
			
			concernedItem.fireEvent(RvDEItemEvent.Type.CREATE_MODE_TERMINATED, false, new Boolean(bAbort));
		}
	}

	/**
	 * @return true if de should not be saved
	 */
	public abstract boolean transientDataIsNoWrite(RvTransientData cm, RvProject project);
	

	/**
	 * @throws IOException if something goes wrong
	 */
	public void write(DataOutputStream out) throws IOException{}

	/**
	 * to be override
	 * @throws IOException
	 */
	public void read(DataInputStream in) throws IOException{}

	/**
	 * Reads the vector layers of the given file; returns null unless overridden.
	 */
	public RvStructureVector getVectorLayers(String filename)
	{
		// The base version returns null, so setStructureVector with a file name stores nothing.
		return null;
	}


	/**
	 * Returns a structure vector, or null if it does not exist ..
	 */
	public RvStructureVector getStructureVector(String key)
	{
		if (m_structureVectorManager.containsConfigurationItem(key))
		{
			return (RvStructureVector) m_structureVectorManager.getConfigurationItem(key);
		}
		return null;
	}
	
	/**
	 * Sets a structure vector ...
	 */
	public void setStructureVector(String key, String filename)
	{
		RvStructureVector structV = getVectorLayers(filename);
		if (structV != null)
		{
			setStructureVector(key, structV);
		}
	}
	
	/**
	 * Sets a structure vector ...
	 */
	public void setStructureVector(String key, RvStructureVector structV)
	{
		// Always stores a count of 1, even for a key already in use.
		int nbUsed = 1;

		m_structureVectorManager.setConfigurationItem(key, structV, Integer.valueOf(nbUsed));
	}
	
	/**
	 * Will retract one the number of elements (if > 1), or will remove the elements (if 1)
	 */
	public void unuseStructureVector(String key)
	{
		// Decrements the count and removes the entry at 0: using a key twice gives 2, one release
		// leaves 1, a second removes it.
		if (m_structureVectorManager.containsConfigurationItem(key))
		{
			int nbUsed = (Integer) m_structureVectorManager.getConfigurationItemArguments(key);
			nbUsed--;
			if (nbUsed <= 0)
			{
				m_structureVectorManager.removeConfigurationItem(key);
				Rvlog.logger.debug("RvAppState::unuseStructureVector : REMOVED = "+key);
			}
			else
			{
				m_structureVectorManager.setConfigurationItemArguments(key, nbUsed);
			}
			Rvlog.logger.debug("RvAppState::unuseStructureVector : nbUsed = "+nbUsed+ " - key = "+key);
		}
	}

	
	public RvStructureVector useStructureVector(String key, String filename)
	{

		// A new key starts at 1; since base getVectorLayers returns null, nothing is stored and
		// null is returned.
		int nbUsed = 0;
		if (m_structureVectorManager.containsConfigurationItem(key))
		{
			nbUsed = (Integer) m_structureVectorManager.getConfigurationItemArguments(key);
			
			nbUsed ++;
			
			m_structureVectorManager.setConfigurationItemArguments(key, nbUsed);
		} 
		else {
			nbUsed = 1;
			setStructureVector(key, filename);
			Rvlog.logger.debug("RvAppState::useStructureVector : ADDED = "+key);
		}
		
		Rvlog.logger.debug("RvAppState::useStructureVector : nbUsed = "+nbUsed+ " - key = "+key);
		
		return getStructureVector(key);
	}

	public RvStructureVector useStructureVector(String key, RvStructureVector structV)
	{
		int nbUsed = 0;
		if (m_structureVectorManager.containsConfigurationItem(key))
		{
			nbUsed = (Integer) m_structureVectorManager.getConfigurationItemArguments(key);
			nbUsed ++;
			m_structureVectorManager.setConfigurationItemArguments(key, nbUsed);
		}
		else {
			nbUsed = 1;
			setStructureVector(key, structV);
			Rvlog.logger.debug("RvAppState::useStructureVector : ADDED = "+key);
		}
		
		Rvlog.logger.debug("RvAppState::useStructureVector : nbUsed = "+nbUsed+ " - key = "+key);
		
		return getStructureVector(key);
	}
	
	@Override
	public void panelEventHappened(RvPanelEvent e)
	{
		// Only locator computation events are handled.
		if (e.source() == null) 
		{
			return;
		}
		if(e.isOfType(RvPanelEvent.EventType.EVT_TYPE_CALC_OK, RvLocator.class))
		{
			final RvLocator locBefore = e.castOldValue(RvLocator.class);
			RvLocator locAfter = e.castNewValue(RvLocator.class);
			acknlowledgeLocatorChange(locBefore, locAfter);
		}
		
	}

	private void acknlowledgeLocatorChange(RvLocator locBefore, RvLocator locAfter)
	{
		refreshOrthoPanels(locBefore, locAfter);
	}

	private void refreshOrthoPanels(RvLocator locBefore, RvLocator locAfter)
	{
		// Repaints standalone ortho panels, the key-plan ortho panels of point-of-view panels, and
		// the site-level ortho panel.
		RvPanelOrtho ortho = null;
		for(RvPanel panel : m_panels)
		{
			ortho = null;
			if(panel instanceof RvPanelOrtho)
			{
				ortho = (RvPanelOrtho) panel;
			}
			if(panel instanceof RvPanelPointOfView)
			{
				RvPanelKeyPlan plan = ((RvPanelPointOfView)panel).keyplan();
				ortho = plan != null ? plan.siteLevelPanel() : null;
			}
			if(ortho != null)
			{
				ortho.acknowledgeRepaintLocators(locBefore, locAfter);
			}
		}
		ortho = (m_contSiteNode != null) ? m_contSiteNode.panelOrtho() : null;
		if(ortho != null)
		{
			ortho.acknowledgeRepaintLocators(locBefore, locAfter);
		}
	}

	
	private void acknlowledgeLocatorMatrixModified(RvLocator loc)
	{
		getPanelsForType(FrameType.POV).forEach(panel -> {
			if(loc == panel.locator())
			{
				panel.lookNorth();
			}
		});
		
		refreshOrthoPanels(loc, loc);
	}

	@Override
	public void pickedPoint(RvImagePanelEvent e)
	{
		RvConfigurationManager mgr = e.dataManager();
		
		RvImagePanel panel = (RvImagePanel) mgr.getConfigurationItem("PANEL");
		
		Points.Point2f pickedPoint = (Points.Point2f) mgr.getConfigurationItem("PICKED POINT");
	}
	
	
	public boolean resetActiveGroupWhenLoadingDE()
	{
		// False when not configured.
		return m_configManager.getBoolean("RESET ACTIVE GROUP",false);
	}
	
	public KeyStateManager getKeysDown()
	{
		return m_keysDown;
	}

	/**
	 * @return the one current app state
	 */
	@Nullable
	public static RvAppState getCurrent()
	{
		// Null before construction.
		return s_current;
	}

	/**
	 * @return the one current app state, or an empty option if none exist
	 */
	public static Optional<RvAppState> maybeCurrent()
	{
		return Optional.ofNullable(getCurrent());
	}

	/**
	 * runs the action if the current is not null
	 * avoid using if possible, the null case should be avoided
	 * @param action the action to run with the current
	 */
	public static void ifCurrent(Consumer<RvAppState> action)
	{
		maybeCurrent().ifPresent(action);
	}
	
	/**
	 * runs the action if the current is not null and returns the final value
	 * or defaultVal
	 * @param action the action to run with the current
	 * @param defaultVal the default value to return if the current is null
	 */
	public static <T> T ifCurrent(Function<RvAppState, T> action, T defaultVal)
	{
		// Returns defaultVal when no state exists or the action returns null.
		return Optional.ofNullable(getCurrent()).map(action).orElse(defaultVal);
	}


	/**
	 * Apply the the predicate to the current if it's not null
	 * @param predicate
	 * @return result of the predicate if not null, else false
	 */
	public static boolean ifCurrentTest(@NotNull Predicate<RvAppState> predicate)
	{
		final RvAppState current = getCurrent();
		if(current!=null)
		{
			return predicate.test(current);
		}
		else
		{
			return false;
		}
	}


	public enum MessageTypes {
		/**
		 * The kinds equal the Swing JOptionPane message types: error 0, information 1, warning 2,
		 * question 3, plain -1.
		 */
		ERROR(0), WARNING(2), INFORMATION(1), QUESTION(3), PLAIN(-1);

		private int m_kind = -1;

		MessageTypes(int kind) {
			m_kind = kind;
		}

		public int getKind() {
			return m_kind;
		}
	};;

    public void putTransientGroupInUserDatabase( RvGroupStructureNode transientGroupNode, RvDEItemGroup grpDest) {
        // The wait cursor is set before the copy and reset after it.
        setApplicationWaitCursor( null);
        RvProject relatedProject = RvProjectManager.getRelatedProject( transientGroupNode, RvProject.class);
        if (relatedProject != null){
            relatedProject.putTransientGroupInUserDatabase( transientGroupNode, grpDest);
        } 
        setApplicationDefaultCursor( null); 
    }

    public RvDEItemGroup copyGroup( RvGroupStructureNode srcNode, RvGroupStructureNode dest, boolean bWithItems, String copyGroupName, boolean bReadOnly,
            @Nullable IRvNotifProgress notif) {
    	return RvDE.copyGroup(srcNode, dest, bWithItems, copyGroupName, bReadOnly, notif);
    }

    public RvDEItem copyItem( RvDEItem srcItem, RvGroupStructureNode dest, String copyItemName) {
    	return RvDE.copyItem(srcItem, dest, copyItemName);
    }

    /**
     * Synchronized, so the configuration is created once.
     */
    public synchronized GraphicsConfiguration getUniverseConfig() {
        RvGPUManager.getInstance();
        Rvlog.logger.info( "got instance from GPUManager");
        if (m_universeConfig == null) {
            m_universeConfig = SimpleUniverse.getPreferredConfiguration();
            Rvlog.logger.info( "got a SimpleUniverse congiguration ");
        }
        return m_universeConfig;
    }

    public void applyAllMainCampaignPointCloudsDisplayActionOnPanels(boolean bDisplayOctrees) {
        for(RvPanel pan : panels()) {
            pan.doDisplayMainCampaignPointClouds(RvProjectManager.getCurrent().getProjects(), bDisplayOctrees);
        }
        Rvlog.logger.debug("Shouldn't do that only on 3D views...");
        performAfterAction( RvAppState.OperationType.UPDATE_3DVIEW, null);
    }

    public abstract boolean tryToShutDown();

    public abstract void ApplyLicenseFeatures();

    public abstract ButtonFeatures getSharedButtonFeatures( RvDEItemGroup group, RvDEItemGroup.SharedStatus status);
    
    public abstract void setShareStatus(RvDEItemGroup group, @NotNull RvDEItemGroup.SharedStatus status);

    // Runs the action at once if the application is ready, otherwise queues it.
    public static void whenReady(@NotNull Consumer<RvAppState> whatToDo, @Nullable RvTranslation trCaption) {
        RvAppState current = getCurrent();
        // Runs at once when a ready state exists, otherwise queues the action with its caption.
        if (current != null && current.isReady()) {
            whatToDo.accept(current);
        } else {
            s_queueReady.add(new ConsumerCaptioned(whatToDo, trCaption));
        }
    }

    public void displayScenegraphDetails(RvPanel panel) {
        String str = panel.canvas().getMyDescription(true, true, true, false);
        Rvlog.logger.debug(str);
    }

    public abstract Quality allowableOctreeQuality();

    @Override
    public void projectAdded(RvEvent e) {
        // Nothing yet
    }

    @Override
    public void projectRemoved(RvEvent e) {
        // Nothing yet
    }

    @Override
    public void projectUpdated(RvGenericEvent e) {
        // Nothing yet
    }

    @Override
    public void projectUnloaded(RvProjectEvent e) {

        // Notify the point of view panels of the unloaded project
        List<RvPanel> panelsForType = getPanelsForType( FrameType.POV);
        // Only point-of-view panels are notified.
        for (RvPanel p : panelsForType) {
            if (p instanceof RvPanelPointOfView) {
                ((RvPanelPointOfView) p).onProjectUnloaded(e);
            }
        }
        // Special case for site level panel
        RvPanelOrtho panelSiteLevel2D = m_contSiteNode != null ? m_contSiteNode.panelOrtho() : null;
        if (panelSiteLevel2D != null) {
            if (m_contSiteNode.getMainComponent() == panelSiteLevel2D) {
                panelSiteLevel2D.acknowledgeProjectUnloaded(e.getProject());
            }
        }
    }

    public void forAllOverlayContributor(@NotNull Consumer<IRvCanvasOverlayContributor> action) {
        m_overlayContributors.stream().forEach(action);
    }

    /**
     * Rejects null and duplicates; event-consumer contributors are also pushed to the front of the
     * consumer list.
     */
    public boolean addOverlayContributor(IRvCanvasOverlayContributor contributor) {
        boolean added = contributor != null && m_overlayContributors.add(contributor);
        if (added && contributor instanceof IEventConsumer) {
            pushConsumer((IEventConsumer) contributor);
        }
        return added;
    }

    public boolean hasOverlayContributor(IRvCanvasOverlayContributor contributor) {
        if (contributor != null && m_overlayContributors.contains(contributor)) {
            return true;
        }
        return false;
    }

    /**
     * Consumers are removed even if the contributor was not registered.
     */
    public boolean removeOverlayContributor(IRvCanvasOverlayContributor contributor) {
        if (contributor instanceof IEventConsumer) {
            removeConsumer((IEventConsumer) contributor);
        }
        if (contributor != null && m_overlayContributors.remove(contributor)) {
            return true;
        }
        return false;
    }

    public void clearOverlayContributors() {
        m_overlayContributors.clear();
    }

    public void annotateCursor(RvCursorAnnotation annotation) {
        // Removes every cursor annotation before adding, keeping one at most; it is not pushed as
        // consumer.
        removeCursorAnnotations();
        m_overlayContributors.add(annotation);
    }

    public RvCursorAnnotation getCursorAnnotation() {
        // Returns any cursor annotation, or null.
        return m_overlayContributors.stream().filter(c -> c instanceof RvCursorAnnotation).map(RvCursorAnnotation.class::cast).findAny().orElse(null);
    }

    public void removeCursorAnnotations() {
        m_overlayContributors.removeIf(c -> c instanceof RvCursorAnnotation);
    }

    public void removeCursorAnnotation(RvCursorAnnotation ann) {
        m_overlayContributors.removeIf(c -> c == ann);
    }

    @Override
    public void projectIsActiveModified(RvGenericEvent e) {
        // Nothing yet
    }

    @Override
    public void projectsLoaded(RvGenericEvent e) {
        // Nothing yet
    }

    /**
     * Redraws panels, key-plan ortho panels and the site-level panel.
     */
    public void refreshAllPanels() {
        for (RvPanel pan : panels()) {
            pan.forcePanelToRedraw();
        }
        for (RvPanel pan : panels()) {
            if (pan.frameType() == FrameType.POV) {
                RvPanelKeyPlan keyplan = pan.keyplan();
                if (keyplan != null && keyplan.siteLevelPanel() instanceof RvPanel) {
                    keyplan.siteLevelPanel().forcePanelToRedraw();
                }
            }
        }
        RvSiteNodeContainer c = siteNodeContainer();
        RvPanelOrtho p = c != null ? c.panelOrtho() : null;
        if (p instanceof RvPanel) {
            p.forcePanelToRedraw();
        }
    }
    
    public boolean isMainCampaignPointCloudDisplayed(IRvProject project, FrameType frameType) {
        boolean bDisplayed = false;
        // The top view is answered only by the site-level panel.
        if (frameType != RvAppState.FrameType.TOP_VIEW) {
            for (RvPanel panel : m_panels) {
                if (panel.frameType() == frameType) {
                    if (panel.isMainCampaignPointCloudDisplayedIfExists(project)) {
                        bDisplayed = true;
                        break;
                    }
                }
            }
        } else {
            RvPanelOrtho panelSiteLevel2D = m_contSiteNode != null ? m_contSiteNode.panelOrtho() : null;
            if (panelSiteLevel2D instanceof RvPanelOrtho) {
                bDisplayed = panelSiteLevel2D.isMainCampaignPointCloudDisplayedIfExists(project);
            }
        }
        return bDisplayed;
    }

    public void doDisplayAllProjectsMainCampaignPointClouds(boolean bDisplay, FrameType frameType) {
        doDisplayMainCampaignPointClouds(RvProjectManager.getCurrent().getProjects(true), bDisplay, frameType);
    }

    public void doDisplayMainCampaignPointCloud(IRvProject project, boolean bDisplay, FrameType frameType) {
        doDisplayMainCampaignPointClouds(RvUtil.listOf(project), bDisplay, frameType);
    }

    private void doDisplayMainCampaignPointClouds(List<IRvProject> projects, boolean bDisplay, FrameType frameType) {
        List<RvPanel> concernedPanels = new ArrayList<>();
        for (RvPanel panel : m_panels) {
            if (panel != null && panel.frameType() == frameType) {
                concernedPanels.add(panel);
            }
        }
        // The top view adds the site-level panel.
        if (frameType == RvAppState.FrameType.TOP_VIEW) {
            RvPanelOrtho panel = m_contSiteNode != null ? m_contSiteNode.panelOrtho() : null;
            if(panel != null){
                concernedPanels.add(panel);
            }
        }
        for (RvPanel panel : concernedPanels) {
            switch (frameType) {
                case POV:
                    ((RvPanelPointOfView) panel).doSwitchPanoPointCloudMode(projects, bDisplay);
                    break;
                case TOP_VIEW:
                    panel.setEnableDisplayPointCloudOctree(bDisplay);
                    panel.doDisplayMainCampaignPointClouds(projects, bDisplay);
                    break;
                default:
                    panel.doDisplayMainCampaignPointClouds(projects, bDisplay);
            }
        }
    }

    public abstract boolean initGUIEnvironment();

    public abstract void showMessageDialog(RvTranslation text, RvTranslation title, MessageTypes type, Icon icon);

    /**
     * Wraps the text in the closing message before showing it.
     */
    public final void showMessageBeforeClose(RvTranslation text, RvTranslation title, MessageTypes type, Icon icon) {
        RvTranslation actualMessage = new RvTranslation("MySurvey_Application.ttc.programWillNowClose",text);
        showMessageDialog(actualMessage, title, type, icon);
    }

    public abstract RvProject findOrAskForProject(Map<String, String> mapLanArgs, RvConfiguration configurationData, IRvUser user);

    public abstract boolean askForConfirm(RvTranslation messageContent, RvTranslation title, MessageTypes messageType);

    public abstract RvApplication.ExitCode launch(RvConfiguration configurationData, RvProject project, Map<String, String> mapLanArgs);

    public abstract boolean getEditorMode();
    public abstract void showInterface(RvInterface interfaceType);

    public final void showProcessResult(RvTranslation msg, RvTranslation title, String intro) {
        showProcessResult( getApplicationFrame(), msg, title, intro);
    }

    public abstract void showProcessResult(java.awt.Window parent, RvTranslation msg, RvTranslation title, String intro);

    @Override
    public void onEventDetection(RvDetectionEvent event) {
        // Events without progress info are ignored.
        RvDetectionProgressInfo progressInfo = event != null ? event.getProgressInfo() : null;
        if (progressInfo == null) {
            return;
        }

        RvAppState.OperationType opType = OperationType.ON_DETECTION_PROGRESS;
        processChangeInApplication( opType, progressInfo);
    }

    public abstract void makeScreenshotPanel( RvPanel panelToScreenshot);

    public abstract boolean isInitJavaFX();
    
    public abstract boolean isQuickMode();
    
    @NotNull
    public abstract SubscriptionsManager getSubscriptionMan();

    @NotNull
    public abstract CollaborativeSystemManager getCollaborativeSystemManager();

    @NotNull
    public abstract ValidationWorkflowManager getValidationWorflowManager();

    public abstract void controlShare(SubscriptionObject object);
    
    public abstract void controlSubscriptions();

    public abstract String getVersion();
    public abstract String getVersionDate();

    public abstract ShareManager getShareManager();

    public abstract void initializeTrajectoryBrowser(RvDEElement element);

    public boolean isContributor4D(@NotNull IRvElement4D animatedObject) {
        return animatedObject.isContributor4D();
    }

    public boolean killApplicationSoftly() {
        return false;
    }

    public void askToImport(List<File> files) {}


	public enum PanelContentMode {
		MANUAL, AUTOMATIC
	}

	/**
	 * Operations dispatched by processChangeInApplication; some have no case there and return
	 * null.
	 */
	public enum OperationType {
		BEFORE_DELETE_VERTEX,
		DELETE_VERTEX,
		BEFORE_DELETE_EDGE,
		DELETE_EDGE,
		AFTER_DELETE_EDGE,
		BEFORE_DELETE_FACE,
		DELETE_FACE,
		AFTER_DELETE_FACE,

		BEFORE_DELETE_ITEMS,
		BEFORE_DELETE_ITEM_GROUP,
		BEFORE_DELETE_LOCATOR,
		BEFORE_DELETE_NODE,

		BEFORE_EXIT,

		BEFORE_SET_POV_PANEL,
		BEFORE_CREATE_POV_WINDOW, 
		BEFORE_REMOVE_WINDOW, 

		FINISH_LOADING_DE,

		LOAD_TRANSIENT_DATA_START,
		LOAD_TRANSIENT_DATA_READY,
		SET_ITEM_CREATE_MODE_CLASS,

		DELETE_ITEMS,
		DELETE_ITEM_GROUP,

		SET_POV_PANEL,

		CREATE_POV_WINDOW,
		CREATE_POV_WINDOW_PANEL,

		CHANGE_LOCATOR_IN_CURRENT_WINDOW,

		MOVE_VIEWER_IN_CURRENT_WINDOW,

		BEFORE_CLOSE_POV_WINDOW,

		CLOSE_POV_WINDOW,

		AFTER_CLOSE_POV_WINDOW,

		SHOW_POV_WINDOW,

		GROUP_SHARED,

		LOCATOR_MATRIX_MODIFIED,

		BEFORE_UNLOAD_PROJECT,

		REMOVE_WINDOW,
		REMOVE_SITE_LEVEL_WINDOW,

		CREATE_ITEM,

		CREATE_ITEM_GROUP,

		DELETE_LOCATOR,

		DELETE_NODE,

		CREATE_SITE_LEVEL_VIEW_PANEL,

		CREATE_TOP_VIEW,

		CREATE_TOP_VIEW_PANEL,

		PROPAGATE_CURSOR3D_CHANGE,

		APPLY_NODE_IN_SITE_LEVEL_VIEW_PANEL,

		APPLY_EXTERNAL_HTML_IN_SITE_LEVEL_VIEW_PANEL,

		APPLY_NODE_IN_SITE_LEVEL_COMPONENT,

		AFTER_LOAD_DE,

		AFTER_DELETE_VERTEX,

		AFTER_DELETE_ITEMS,

		AFTER_DELETE_ITEM_GROUP,

		AFTER_DELETE_LOCATOR,

		AFTER_DELETE_NODE,

		AFTER_CREATE_POV_WINDOW,

		AFTER_SET_POV_PANEL,

		AFTER_CHANGE_LOCATOR_IN_CURRENT_WINDOW,

		AFTER_REMOVE_WINDOW,

		AFTER_REMOVE_SITE_LEVEL_WINDOW,

		AFTER_CREATE_ITEM,

		AFTER_CREATE_ITEM_GROUP,

		AFTER_CREATE_TOP_VIEW,

		AFTER_CREATE_SITE_LEVEL_VIEW,

		SHOW_IN_OPEN_VIEWS,

		FORCE_SHOW_3DVIEW,

		AFTER_CHANGE_URL_IN_SITE_LEVEL_VIEW_PANEL,

		SHOW_DOCK_ORTHO,

		LOAD_PLUGIN,

		PROPAGATE_ITEM_SELECTION_CHANGE,

		SWITCH_LOCATOR_SCANUHDMODE,

		AFTER_SWITCH_LOCATOR_SCANUHDMODE,

		ON_DETECTION_PROGRESS,

		RELEASE_EDIT_CONSTRAINTS,
		EDIT_CONSTRAINTS_CHANGED,

		CHANGE_ALLOW_FOREIGN_STATION_DISPLAY,

		UPDATE_3DVIEW,
		LAUNCH_GUI,

		MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED,

		MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_DISPLAY_MODIFIED,
		
		LOAD_SITE_STRUCTURE,

		COORDINATE_SYSTEM_LIST_UPDATED,

		LOAD_GRAPHICAL_SETTINGS,
		
		LOAD_ALGO_SETTINGS,

		SET_INDEX_DOC,

		SET_LICENCE_DOC,

		TOOL_ATTACHED,
		
		TOOL_DETACHED,
		
		ON_UPDATE_GRAPHICAl_SETTINGS,
		DOUBLE_CLICK_ON_ITEM,

		RELEASE_MANIPULATOR
	}


    /**
     * Decides where an item can be shown, by panel type and station.
     */
    public enum ItemShowMode
    {
        GLOBAL
                {
                    @Override
                    boolean itemCanBeDisplayedIntoPanel(@NotNull RvDEItem item, @NotNull RvPanel panel)
                    {
                        // Shown in a point of view unless quick mode disables CAD.
                        if(panel.frameType() == FrameType.POV)
                        {
                            RvPov pov = panel.canvas().getPointOfView();
                            if( pov != null && !(getCurrent().isQuickMode() && RvGraphicalSettings.DISABLE_CAD_IN_QUICKMODE) )
                                return true;
                            return false;
                        }
                        return TOPVIEW_AND_3D.itemCanBeDisplayedIntoPanel(item,panel);
                    }
                },
        LOCAL
                {
                    @Override
                    boolean itemCanBeDisplayedIntoPanel(@NotNull RvDEItem item, @NotNull RvPanel panel)
                    {
                        // Shown in a point of view only from a co-stationed locator, and in the
                        // top view.
                        if(panel.frameType() == FrameType.POV)
                        {
                            RvPov pov = panel.canvas().getPointOfView();
                            if (pov == null )
                                return false;
                            return item.sourceLocatorIsCostationedWithLocator(pov.usedLocator());
                        }
                        if(panel.frameType() == FrameType.TOP_VIEW)
                            return true;
                        return false;
                    }
                },
        LOCAL_INVERSE
                {
                    @Override
                    boolean itemCanBeDisplayedIntoPanel(@NotNull RvDEItem item, @NotNull RvPanel panel)
                    {
                        // Shown from every other station, and in top and 3D views.
                        if(panel.frameType() == FrameType.POV)
                        {
                            RvPov pov = panel.canvas().getPointOfView();
                            if (pov == null)
                                return false;
                            return !item.sourceLocatorIsCostationedWithLocator(pov.usedLocator());
                        }
                        return TOPVIEW_AND_3D.itemCanBeDisplayedIntoPanel(item,panel);
                    }
                },
        LOCAL_AND_3D
                {
                    @Override
                    boolean itemCanBeDisplayedIntoPanel(@NotNull RvDEItem item, @NotNull RvPanel panel)
                    {
                        // Co-stationed points of view, plus top and 3D views.
                        if(panel.frameType() == FrameType.POV)
                        {
                            RvPov pov = panel.canvas().getPointOfView();
                            if (pov == null)
                                return false;
                            return item.sourceLocatorIsCostationedWithLocator(pov.usedLocator());
                        }
                        return TOPVIEW_AND_3D.itemCanBeDisplayedIntoPanel(item,panel);
                    }
                },
        TOPVIEW_AND_3D
                {
                    @Override
                    boolean itemCanBeDisplayedIntoPanel(@NotNull RvDEItem item, @NotNull RvPanel panel)
                    {
                        // Top and 3D views only.
                        if(
                                (panel.frameType() == FrameType.VIEW3D)
                                        ||(panel.frameType() == FrameType.TOP_VIEW)
                        )
                            return true;
                        return false;
                    }
                },
        ONLY_3D
                {
                    @Override
                    boolean itemCanBeDisplayedIntoPanel(@NotNull RvDEItem item, @NotNull RvPanel panel)
                    {
                        if (panel.frameType() == FrameType.VIEW3D)
                            return true;
                        return false;
                    }
                };

        abstract boolean itemCanBeDisplayedIntoPanel(@NotNull RvDEItem item, @NotNull RvPanel panel);
        /**
         * False for a null panel, item or mode.
         */
        public static boolean checkItemCanBeDisplayedIntoPanel(RvDEItem item, RvPanel panel)
        {
            if(panel == null
                    ||item == null
                    ||item.showMode() == null) return false;
            return item.showMode().itemCanBeDisplayedIntoPanel(item,panel);
        }
    }
    public enum ElementType {VERTEX, LINE, SURFACE}

    /**
     * Decides which element a deletion request concerns.
     */
    public static class ElementDeletionRights
    {
        private RvDEElement m_srcElement;

        public RvDEElement getConcernedElementForDeletion()
        {
            return m_concernedElementForDeletion;
        }

        private RvDEElement m_concernedElementForDeletion;

        protected String m_cannotDeleteSMS = RvTranslation.getString("MySurveyAppState.ttc.deleteUnauthorized");
        public boolean allowDelete()
        {
            if(m_concernedElementForDeletion != null)
                return true;
            return false;
        }
        public boolean allowDeleteContent()
        {
            if(m_concernedElementForDeletion == null)
                return false;
            if(m_concernedElementForDeletion instanceof RvDEItem)
                return false;
            return !m_concernedElementForDeletion.isOrBelongsToAssembly();
        }
        /**
         * Unloaded projects grant nothing. The group check runs first, then the item check may
         * replace its choice with the item.
         */
        public ElementDeletionRights(RvDEElement srcElem)
        {
            m_srcElement = srcElem;
            m_concernedElementForDeletion = null;
            if(m_srcElement == null)
                return;
            RvProject project = srcElem.getRelatedProject();
            if(project != null )
            {
                if(!project.isLoaded()) return;
            }
            hasGroupDeletionRight();
            hasItemDeletionRight();
        }

        private boolean hasItemDeletionRight()
        {
            if(
                    (m_srcElement) instanceof RvDEItem
                    )
            {
                RvDEItem item = (RvDEItem)m_srcElement;
                if(
                        (m_srcElement) instanceof RvPovItem
                        )
                {
                    RvPovItem pov = (RvPovItem) m_srcElement;
                    if (
                            !ifCurrent(RvAppState::getEditorMode,false)
                            ) return false;
                }
                // No deletion while drawing.
                if( !RvAppState.getCurrent().createMode()//we are not drawing (e.g. a surface)
                        && item.allowsOperation((byte) 4) )
                {
                    m_concernedElementForDeletion = m_srcElement;
                }
            }
            return allowDelete();
        }

        private boolean hasGroupDeletionRight()
        {
            if(hasAssemblyDeletionRight())
                return true;
            if(
                    (m_srcElement) instanceof RvDEItemGroup
                    )
            {
                RvDEItemGroup srcGroup  = (RvDEItemGroup)m_srcElement;
                // A trihedron in use changes the message and grants nothing.
                if(hasTrihedronInUse(srcGroup))
                    m_cannotDeleteSMS = RvTranslation.getString("MySurveyAppState.ttc.deleteTriadInUse");
                else if(srcGroup
                        .enableDelete()
                )
                {
                    m_concernedElementForDeletion = m_srcElement;
                }
            }
            return allowDelete();
        }
        private boolean hasAssemblyDeletionRight()
        {
            // The assembly root is chosen when deletable.
            if(m_srcElement.isOrBelongsToAssembly())
            {
                RvDEItemGroup srcGroup  = (RvDEItemGroup)m_srcElement
                        .getAssemblyRoot();
                if(srcGroup
                        .enableDelete()
                )
                {
                    m_concernedElementForDeletion = srcGroup;
                }
            }
            return allowDelete();
        }
        private boolean hasTrihedronInUse(RvDEItemGroup group)
        {
            /**
             * Check first that group corresponds to currentCS,
             * and if there is a trihedron in group
             * and if trihedron is not free for manipulation
             */
            RvCoordinateSystem cs =  RvSelectionManager.getCurrent() != null ? RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem() : null;
            if(cs == null) return false;
            RvProjectManager.getCurrent().getAllProjectCoordinateSystems(true);
            for(IRvCoordinateSystem item : RvProjectManager.getCurrent().getAllProjectCoordinateSystems(true))
            {
                // Names are compared by content, so equal text held in distinct String objects
                // matches.
                if(Objects.equals(item.getSystemName(), cs.getSystemName()))
                {
                    if(item instanceof RvTrihedronItem)
                    {

                        RvTrihedronItem trihedron = (RvTrihedronItem) item;
                        RvDEItemGroup parent = trihedron.getGroup();
                        while(parent != null)
                        {
                            if(parent == group)
                                return ! trihedron.allowsOperation((byte) 4);
                            parent = parent.getParent();
                        }
                    }
                }

            }
            return false;
        }



    }

    public enum DrawingStyle
    {
        HEDGE, FILLED, FILLED_AND_HEDGE, ROUNDED, SQUARED
    }
}
