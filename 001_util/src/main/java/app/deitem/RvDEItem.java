/*
 * Models one placeable item of a DE scene: a local-to-data matrix with its cached inverse, pivots
 * addressed through one global index, a lazily resolved item group, status flags, and metadata
 * that also holds deviation-analysis results. The same state is written and read as ASCII tag
 * lines, as versioned binary records whose reader mirrors the writer field by field, and through
 * configuration managers. Binary reading records byte offsets into the group's transient buffer,
 * and writeBinary later uses them to copy the item-specific bytes unchanged. Scene-graph shapes
 * are built inside a shape manager whose primary transform group is tagged so that later updates
 * can find it again. Changes reach the rest of the application as events sent to the current app
 * state's item listeners, and exports cover OBJ, RVM, PDMS, CSV and TXT.
 */
package app.deitem;
import algo.segmentation.RvVoxelGrid;

import app.appstate.RvAppState;
import app.de.RvDEBase;
import app.de.RvDEElement;

import decision.IRvFilterable;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import octree.IRvOctreeComponent;
import octree.RvOctreeNode;
import org.jogamp.java3d.Transform3D;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;

import util.HyperPath;
import util.RvTranslation;
import util.components.IRvPopupProvider;
import util.components.RvPopupContent;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.graphics.RvOverlayCommentHandler;
import util.model.primitives.RvPrimIndexedMesh;
import view.pov.IRvMenuProvider;
import algo.gen.RvAlgoConvexHull;
import app.de.RvDE;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import clash.RvClashManager;
import demolition.RvClippingManager;
import demolition.RvDemoManager;
import deviation.RvDeviationAnalysisConfig;
import deviation.RvDeviationMap;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;
import object.obj3d.volumes.RvMeshItem;
import octree.RvMeshOctree;
import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import settings.RvColorSettings;
import tasks.RvTask;
import util.RvMutable;
import util.RvUtilFile;
import util.components.RvProgressBar;
import util.gen.RvUtil;
import util.graphics.RvColorHelper;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import view.gen.RvCanvas3D;
import app.appstate.RvSelectionManager;
import app.project.RvProjectManager;
import app.site.RvTransformations;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;
import object.misc.RvSnapshotItem;
import object.obj3d.volumes.RvGenericBoxItem;
import pov.RvLocator;
import settings.RvGraphicalSettings;
import tuples.Vectors;
import util.components.properties.RvPropertyComponent;
import util.gen.ILineWriter;
import util.gen.RvUtilFrom;
import util.geom.RvCartesianSystem;
import util.orga.Feature;
import util.units.IRvUnit;
import util.units.RvUtilUnits;
import view.gen.RvPanel;
import app.appstate.RvEditContextManager;
import app.de.RvDENode;
import app.site.RvSiteStructure;
import pov.RvPov;
import rv3D.Reflect;
import util.RvDebug;
import util.geom.RvUtilGeom;
import util.graphics.RvParamDraw2D;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;
import util.picking.RvPickElem;
import util.picking.RvPickingItemElements;
import algo.IRvRegion;
import app.de.RvTransientData;
import app.site.RvSiteStructureNode;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import util.gen.VersionNumber;
import util.orga.RvConfigurationManager;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import io.CountingDataInputStream;
import io.rv3d.RvIoBinaryRV3D;
import java.io.DataInputStream;
import util.text.RvUtilText;
import event.RvContextMenuEvent;
import java.sql.Timestamp;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import view.gen.RvDEItemShapeManager;
import view.gen.RvScenegraphHelper;
import io.obj.RvWriterOBJ;
import io.util.RvUtilFormat;
import java.io.File;
import java.io.InterruptedIOException;
import java.text.MessageFormat;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Group;
import util.graphics.RvAppearanceDescriptor;
import util.graphics.RvGeometryInstance;
import view.gen.RvPanelActionHelper;
import algo.primitives.RvAlgoSegment;
import io.project.IRvProject;
import java.awt.Graphics2D;
import java.io.BufferedWriter;
import java.util.Iterator;
import org.jogamp.java3d.Canvas3D;
import util.config.RvConfiguration;
import util.config.RvCustomProperty;
import util.geom.IRvCoordinateSystem;
import algo.octree.RvModel3DOctree;
import org.jogamp.vecmath.SingularMatrixException;
import tuples.Tuple3;
import ui.edition.RvManipulatorManager;
import util.picking.RvPickingManager;
import view.gen.RvCanvas3DHelper;
import app.group.RvGroupStructureEvent;
import java.nio.ByteBuffer;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import algo.detection.RvMeanSquareFitParameters;
import algo.primitives.RvAlgoPolygon;
import java.util.Random;
import javafx.util.Pair;
import object.obj3d.points.RvPointItem;
import settings.RvAlgoSettings;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import util.gen.RvPointCloudSimulator;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.picking.RvPickPointInfo.UserDataType;
import util.units.Measurable;
import view.gen.RvPickRayParam;
import lorranix.RegionContainer;
import properties.TypeField;
/**
 * A building block of a DE scene.
 * DE items can be grouped together in item groups.
 * <p>
 * Représente un élément de l'arbre du projet.
 * <p>
 * Base class of the items of a DE.
 *
 * Properties managed by items belong to the ItemProperty enum,
 * which implements IProperty.
 * <p>
 * Base type for items that serialize themselves as ASCII tag lines or as versioned binary records.
 * Subclasses supply the specific data block.
 * <p>
 * Class implementing all common methods and attributes for the items: among other thinks some useful overlays methods to manage colors, labels...
 * <p>
 * Base class for drawable items. It holds a local-to-data transform with its cached inverse, links
 * to model octree nodes, item-group membership and transient buffer indices.
 */
public abstract class RvDEItem extends RvDEElement
		implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {

	// ================ ASCII format ================ \\
	public final static String	ASCII_TAG_ITEM_BEGIN			= "ITEM";
	/**
	 * Tags of the ASCII record, each written by writeASCII as "TAG:: value". writeASCII and
	 * readFromStringDum spell these strings out as literals rather than using the constants, so
	 * renaming a constant here changes neither side.
	 */
	public final static String	ASCII_TAG_ITEM_CLASSNAME		= "CLASSNAME";
	public final static String	ASCII_TAG_ITEM_CLASSID		= "CLASSID";
	public static final String	ASCII_TAG_ITEM_ID				= "ID";
	public final static String	ASCII_TAG_ITEM_GROUPID			= "GROUP ID";
	public final static String	ASCII_TAG_ITEM_LOCNAME			= "ATTACHED LOCATOR NAME";
	public final static String	ASCII_TAG_ITEM_CREATORID		= "CREATOR ID";
	public final static String	ASCII_TAG_ITEM_CREATORNAME		= "CREATOR NAME";
	public final static String	ASCII_TAG_ITEM_NAME				= "NAME";
	public final static String	ASCII_TAG_ITEM_DISPLAYED_3D = "DISPLAYED IN 3D";
	public final static String	ASCII_TAG_ITEM_DISPLAYED_TOP = "DISPLAYED IN TOP VIEW";
	public final static String	ASCII_TAG_ITEM_DISPLAYED_POV = "DISPLAYED IN POV VIEW";
	public final static String	ASCII_TAG_ITEM_DISPLAYED_DEFAULT = "DISPLAYED BY DEFAULT";
	public final static String	ASCII_TAG_ITEM_PICKING_CONTRIBUTOR = "PICKING CONTRIBUTOR";
	/**
	 * Multi-line blocks: the begin tag stands alone on its line, the following lines are content,
	 * and the end tag closes the block. readFromStringDum and readASCII collect the lines in
	 * between and join them with newlines.
	 */
	public final static String	ASCII_TAG_ITEM_COMMENTS_BEGIN	= "COMMENTS";
	public final static String	ASCII_TAG_ITEM_COMMENTS_END		= "END COMMENTS";
	public static final String	ASCII_TAG_ITEM_HYPERLINK		= "HYPERLINK";
	public static final String	ASCII_TAG_ITEM_ALLOW_COMMENTS_EDITING = "ALLOW COMMENT EDITING";
	public final static String	ASCII_TAG_ITEM_ATTACHED_FILE	= "ATTACHED FILE";
	public static final String	ASCII_TAG_ITEM_SITE_STRUCTURE_NODE_PATH = "SITE STRUCTURE NODE PATH";
	public static final String	ASCII_TAG_ITEM_SRC_LOC_KEY		= "SOURCE LOCATOR ACQUISITION KEY";
	public final static String	ASCII_TAG_ITEM_SPECIFIC_DATA_BEGIN = "SPECIFIC DATA";
	public final static String	ASCII_TAG_ITEM_SPECIFIC_DATA_END = "END SPECIFIC DATA";
	public final static String	ASCII_TAG_ITEM_METADATA_BEGIN = "METADATA";
	public final static String	ASCII_TAG_ITEM_METADATA_END		= "END METADATA";
	
	public final static String	ASCII_TAG_ITEM_END				= "ITEM END";
	
	/**
	 * In the "light" binary format the name field also carries the additional info, joined by this
	 * marker; readBinaryGeneric splits the field at the marker to recover the name and the user
	 * pivot lines.
	 */
	private final static String additionalInfoSeparator = "__AdditionalInfos__";
	
	//--------------------------------------------------------------------------------------------------
	//FLAGS
	//~ Static fields/initializers ---------------------------------------------
	/** Whether pivots are displayed. */
    /**
     * <code>true</code> to display current visible pivots positions on
     * overlays.
     */
	public static boolean displayPivots = true;
	
	/** Start index for rendering pivots */
	public final static int PIVOT_START_INDEX = 1000;
	
	@NotNull
	private RvElementStatusFlag m_statusFlag = new RvElementStatusFlag();
	
	//----------------------------------------------------------------------------------------------------
	private boolean m_bDistanceAutoCheck            = false;
	/**
	 * While true, getGroup looks the group up again from m_itemGroupId instead of returning the
	 * cached m_itemGroup.
	 */
	private boolean m_isDirty_itemGroup 			= false;	//true if group pivots of attached group must be updated
	private boolean m_bIsFullyCreated           	= false;	//true when item is completely created
	protected boolean m_bInsertVertexModeIsOn		= false;	//true if is adding or deleting vertex from mesh.
	protected boolean isGeometryDirty = false;
	
	/* update level */
	public static final int DO_NOTHING = 0;
	/**
	 * Bit values meant to be combined with OR. doActionOnGeometryTransformGroup tests the same
	 * bits 1, 2, 4 and 8 in its actionMask, so a mask of 2|8 updates both the transform and the
	 * appearance.
	 */
	public static final int CREATE_GEOMETRY = 1;
	public static final int UPDATE_TRANSFORM = 2;
	public static final int UPDATE_GEOMETRY = 4;
	public static final int UPDATE_APPEARANCE = 8;
	public static final int UPDATE_IN_DATABASE = 16;
	//----------------------------------------------------------------------------------------------------	
	
	//reference to the current instance of shape
	// geometry instance reference : may become garbage collected if nobody is keeping an active reference to it
	protected WeakReference<Object> currentValidGeomInstance  = null; 
	
	public static boolean DEBUG_IGNORE_IN_3D_IF_TOO_SMALL = false;	//debug feature only : if true, ignore items in 3d view if they are too small
	public static float DEBUG_IGNORE_IN_3D_IF_TOO_SMALL_SIZE_THRESHOLD = 0.5f;
	
	/**
	 * checkIfShouldBeDisplayedPrivate hides a point-like item when the camera is closer than this
	 * distance to the item's center.
	 */
	public static float POINT_LIKE_DISTANCE_THRESHOLD = 0.1f;
	
	
	//***** default Java3D appearance behavior keys 
	public static final String behavior_notHoverable	= "BEHAVIOR_NOT_HOVERABLE";
	/**
	 * Behavior keys returned by getBehaviorType and getGlobalBehaviorType and accepted by
	 * setGlobalBehaviorType_DUM. The empty string is the default behavior, and
	 * setGlobalBehaviorType_DUM accepts the HOVERED_ONLY config value as an alias.
	 */
	public static final String behavior_HoveredOnly = "BEHAVIOR_HOVERED_ONLY";
	public static final String behavior_HoveredOnly_config = "HOVERED_ONLY";
	public static final String behavior_forcedisplay = "BEHAVIOR_FORCE_DISPLAY_ALL";
	public static final String behavior_forcedisplayPOV = "BEHAVIOR_FORCE_DISPLAY_POV";
	public static final String behavior_forcedisplayPOV3D = "BEHAVIOR_FORCE_DISPLAY_POV_3D";
	public static final String behavior_default	    = "";
	
	//****
	public static final float manipulatorSizeRatio = 1.1f;
	public static final double epsilonSizeMeter = 0.0001; /*0.1 mm*/
	
	//****
	public static final Transform3D IDENTITY = new Transform3D(); static{IDENTITY.setIdentity();}
	
	//****
	//These flags define what operations are allowed for this geometry
	public static final byte OPERATION_MOVE_ME   		= 0x01;
	/**
	 * Operation bits passed to allowsOperation. getEmbeddedCapability maps each of these four
	 * values to a capability of the item's group, and allows any other value.
	 */
	public static final byte OPERATION_MODIFY_ME 		= 0x02;
	public static final byte OPERATION_DELETE_ME 		= 0x04;
	public static final byte OPERATION_MODIFY_GEOMETRY = 0x08;
	
	//****
	//Item types
	public static final int OBJECT_TYPE_DEFAULT                       = 0;
	public static final int OBJECT_TYPE_HIDDEN_WHEN_NOT_SELECTED      = 1;
	//****
	
	protected static float lineRadiusFor3DExport      = 0.01f;
	protected static float lineOffsetFor3DExport      = 0.000f;
	protected static float pointRadiusFor3DExport     = 0.020f;
	
	/** Bounding box that only bounds the content of the object */
	/**
	 * Inner bounding box of the item.
	 */
	protected RvBoundingBox m_innerBB				= null;
	/** Bounding box */
	protected RvBoundingBox m_BB            		= null;
	
	/** item overriding color */
	// None is used to revert to the group's color. The color alpha will determine the true transparence (when compared to baseAlpha = 255)
	/**
	 * Color overriding the item's own color, or null.
	 */
	@Nullable
	protected Color m_overrideColor = null;
	
	/** the octree nodes where this item stands in */
	/** Octree nodes referencing this item. */
	protected Set<RvOctreeNode> m_octreeNodes = null;
	/** comment handler for overlay */
	protected RvOverlayCommentHandler m_commentHandler = null;
	
	//****
	private static AtomicLong allCreated = new AtomicLong(-2);
	/**
	 * Counter shared by all items and starting at -2, so the first item gets -1. incrementAndGet
	 * keeps values distinct across threads. equals and hashCode use this value together with the
	 * project, not id().
	 */
	private final long m_intrinsicId = allCreated.incrementAndGet();
	
	//-----------------------------------------------------------------------------------------------------------------
	// Attributes
	//****
	@NotNull
	protected RvPivot m_structurePivots[];
	/**
	 * Public flags of the structure pivots, by index.
	 */
	protected boolean m_structurePivotsPublicFlags[]; 	//publicity flags for structure pivots respectively (default = false)
	/**
	 * Pivots local to the item, not defined in the structure.
	 */
	@NotNull
	protected List<RvPivot> m_localUserDefinedPivots = new ArrayList<RvPivot>();
	
	//****
	//~ Instance fields --------------------------------------------------------
	/** Version ID of this item's shape, used to detect shape modifications. */
	protected long shapeVersionId = 0;
	/** Version ID of this item's overlay shape, used to detect modifications. */
	protected long overlayShapeVersionId = 0;
	
	//****
	/**
	 * Whether the default pivot is public.
	 */
	protected boolean m_bIsDefaultPivotPublic = false;
	
	//****
	protected boolean m_bIsPickableByJava = false;
	
	//----
	protected RvVoxelGrid m_voxelGrid;
	
	//-----------------------------------------------------------------------------------------------------------------
	// Parameters
	//****
	public static final String defaultAppSurfaceKey = "SURFACE_CULL_BACK";
	
	///////////////////////////////////////////////////////////////////////
	//-----------------------------------------------------------------------------------------------------------------	
	// Item ID
	//****
	private long m_id;
	/**
	 * a string for location of the source attached file.
	 */
	protected String m_srcLocatorName;
	
	//-----------------------------------------------------------------------------------------------------------------	
	// Item name
	@NotNull
	protected String m_name = "";
    // Attached file
	/**
	 * filename of the attached file.
	 */
	protected String m_attachedFileName;
	
	//-----------------------------------------------------------------------------------------------------------------	
	// Creator ID
	private int m_creatorId             = 0;
	@NotNull
	private String m_creatorName			= "";

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * free text comments
	 */
	protected String m_comments = "";
	// Hyperlink
	@NotNull
	private HyperPath m_hyperPath = new HyperPath();
	
	/** how this item must be shown : in 3D/topView/POV3D */
	private RvAppState.ItemShowMode m_showMode = RvAppState.ItemShowMode.GLOBAL;
	
	/** currently selected vertex for mesh edition or other, -1 if no vertex selected */
	private int m_selectedVertexIndex = -1;
	
	/** id of reference item group, 0 if none */
	/** ID of the group associated with this item. */
	/**
	 * Holds an int from the stream; 0 means no group.
	 */
	// by default items do not belong to a group
	private long m_itemGroupId = 0;
	/** reference item group, null if none */
	private RvDEItemGroup m_itemGroup = null;

	/* popup content overriding the default content */
	private RvPopupContent m_popupContentOverride = null;

	/**
	 * Site structure path that the ASCII and binary formats still write and read.
	 */
	@Deprecated
	protected String m_siteStructureNodePath = "";
	
	//****
	/** transformation matrix to apply to the geometry of the item without modifying its properties */
	/**
	 * Transformation matrix representing the location and orientation of the element
	 * in the 3D world.
	 */
	@NotNull
	private Matrices.Mat4f m_transformationMatrix = RvMatrixTransformation.createIdentityMatrix_4f();
	/**
	 * Scale factor of the placement matrix, refreshed from the matrix by
	 * setTransformationMatrix_DUM. getInSystem multiplies inner lengths by it, and the RVM export
	 * uses it to scale the inner box.
	 */
	private float m_transformationScale = 1f;
	
	/**
	 * Inverse of the placement matrix, recomputed by calcInverse after each matrix change made by
	 * this class. fromDataToInner and getEyeDirInInnerSystem read it instead of inverting on every
	 * call.
	 */
	@NotNull
	private Matrices.Mat4f m_calculatedTransformationMatrixInverse = RvMatrixTransformation.createIdentityMatrix_4f();
	
	
	
	/** get status flag */
	public RvElementStatusFlag getStatusFlag() {return m_statusFlag;}
	
	/** set status flag, allow null flag and put a flag by default */
	public void setStatusFlag_DUM(@Nullable RvElementStatusFlag statusFlag) {
		// A null flag is replaced by a fresh default. Otherwise a copy is stored, so later changes
		// to the caller's flag do not reach this item.
		if (statusFlag == null) {
			m_statusFlag = new RvElementStatusFlag();
		}
		else {
			m_statusFlag = new RvElementStatusFlag(statusFlag);
		}
	}
	
	//--------------------------------------------------------------------------    
	
	public void setDefaultPivotPublic(boolean val) {
		m_bIsDefaultPivotPublic = val;
	}
	
	//--------------------------------------------------------------------------
	
	/** 
	 * Initialize structure pivots with a single center pivot.
	 */
	public void initializeStructurePivots() {
		initializeStructurePivotsWithCenter();
	}
	
	/** initialize structure pivots flags with as many booleans as there are items in m_structurePivots */
	private void initializeStructurePivotsPublicFlags() {
		// A new boolean array is all false, so every structure pivot starts private until
		// setStructurePivotFlag or updatePivotWith marks it public.
		m_structurePivotsPublicFlags = new boolean[m_structurePivots.length];
	}
	
	/** initialize the structure pivots with the center only */
	public void initializeStructurePivotsWithCenter() {
		m_structurePivots = new RvPivot[1];
		m_structurePivots[0] = RvPivot.createCenterPivot(new Points.Point3d());
		initializeStructurePivotsPublicFlags();
	}
	
	/** 
	 * initialize structure pivots with given inPivots pivots.<br>
	 * They will be deep copied into m_structurePivots, and their TypePivot will be forced to RvPivot.TypePivot.STRUCTURE.
	 * @param inPivots : a non-null table of non-null RvPivot
	 */
	public void initializeStructurePivotsWith(@NotNull RvPivot[] inPivots) {
		// The flags array is sized from the new pivot array before the copies are made, so both
		// arrays have the same length after this call. Because pivots are copied, the caller's
		// pivots and their types are left untouched.
		m_structurePivots = new RvPivot[inPivots.length];
		initializeStructurePivotsPublicFlags();
		for (int i = 0; i < inPivots.length; i++) {
			m_structurePivots[i] = new RvPivot(inPivots[i]);
			m_structurePivots[i].setType(RvPivot.TypePivot.STRUCTURE);
		}
	}
	
	public void setStructurePivotFlag(int i, boolean val) {
		// Out-of-range indices are ignored. This lets instantiatePivotInfoWithThisDescription
		// apply saved indices that no longer match the current pivot count.
		if (i < 0 || i >= m_structurePivotsPublicFlags.length) {
			return;
		}
		m_structurePivotsPublicFlags[i] = val;
	}
	
	/** 
	 * Gets a structure pivot with its public flag applied.
	 * @param i : the index of the structure pivot to get
	 * @return the pivot requested, or null if the index is out of range
	 */
	@Override
	public RvPivot getStructurePivot(int i) {
		if (i < 0 || i >= m_structurePivots.length) {
			return null;
		}
		RvPivot p = m_structurePivots[i];
		// The stored pivot itself is returned, not a copy. Its public flag is overwritten from the
		// parallel flags array on every call, and any change the caller makes to the pivot affects
		// the item.
		p.setPublic(m_structurePivotsPublicFlags[i]);
		return p;
	}
	
	/** 
	 * Gets the default object pivot with its public flag applied
	 */
	@Override
	public RvPivot getDefaultPivot() {
		RvPivot pivot = super.getDefaultPivot();
		if (pivot == null) {
			return null;
		}
		
		// The pivot provided by the parent class gets this item's default-pivot public flag before
		// it is handed out, as structure pivots do.
		pivot.setPublic(m_bIsDefaultPivotPublic);
		return pivot;
	}
	
	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	// index 0 is the default pivot, then structure pivots, then user defined pivots
	@Override
	public void updatePivotWith(int i, @NotNull RvPivot thisPivot) {
		if (i < 0 || i >= nbPivots()) {
			return;
		}
		// Worked case with two structure pivots: i=0 only sets the default pivot's public flag.
		// i=2 gives ind=1, a structure pivot whose public flag is copied. i=3 gives ind=2, then 0,
		// which replaces user pivot 0 with a copy of thisPivot.
		int ind = i;
		if (i == 0) {
			setDefaultPivotPublic(thisPivot.isPublic());
			return;
		}
		ind--;
		if (ind < 0) {
			return;
		}
		// For a structure index only the public flag is taken. The subtraction that follows then
		// makes ind negative, and the method returns.
		if (ind < nbStructurePivots()) {
			m_structurePivotsPublicFlags[ind] = thisPivot.isPublic();
		}
		ind = ind - nbStructurePivots();
		if (ind < 0) {
			return;
		}
		m_localUserDefinedPivots.set(ind, new RvPivot(thisPivot));
	}

	/** gets user defined pivot i, or null if no user-defined pivot already exists for this item */
	@Override
	public RvPivot getUserDefinedPivot(int i) {
		// Indices past the end give null, as does a null list.
		return (m_localUserDefinedPivots != null) && (i < m_localUserDefinedPivots.size()) ? 
				m_localUserDefinedPivots.get(i) : null;
	}
	
	/** gets nb of structure pivots */
	@Override
	public int nbStructurePivots() {
		return m_structurePivots.length;
	}
	
	/** gets nb of local user defined pivots for this item */
	@Override
	public int nbUserDefinedPivots() {
		return (m_localUserDefinedPivots != null) ? m_localUserDefinedPivots.size() : 0;
	}
	
	public void addLocalUserDefinedPivot_DUM(RvPivot PLocal) {
		if (m_localUserDefinedPivots == null) {
			m_localUserDefinedPivots = new ArrayList<RvPivot>();
		}
		// A pivot already present (by equals) is not added twice, but its type is still forced to
		// USER_DEFINED.
		if (!m_localUserDefinedPivots.contains(PLocal)) {
			m_localUserDefinedPivots.add(PLocal);
		}
		PLocal.setType(RvPivot.TypePivot.USER_DEFINED);
	}
	
	public void trimUserDefinedPivots(int userDefinedSize) {
		// Removes at the same position repeatedly, so the first userDefinedSize pivots are kept.
		// For example, trimming 5 pivots to 3 removes index 3 twice.
		while (m_localUserDefinedPivots.size() > userDefinedSize) {
			m_localUserDefinedPivots.remove(userDefinedSize);
		}
	}
	
	public void removeLocalUserDefinedPivot_DUM(int index) {
		// The selected pivot is tracked by global index (default, then structure, then user
		// pivots), so the removed user pivot's index is converted to that space first.
		int globalInd = getGlobalPivotIndex(index, RvPivot.TypePivot.USER_DEFINED);
		//check if pivot is selected
		int selectedPivotIndex = selectedPivotIndex();
		if (selectedPivotIndex != -1) {
			// Keeps the selection on the same pivot. With the selection at global 5 and global 3
			// removed, the selection becomes 4. Removing the selected pivot itself selects the
			// default pivot 0.
			if (globalInd == selectedPivotIndex) {
				//remove selected pivot : default pivot is set
				setSelectedPivotIndex(0);
			} else if (globalInd < selectedPivotIndex) {
				//removed pivot was before selected pivot : selected pivot index is shifted by pivot to remove
				setSelectedPivotIndex(selectedPivotIndex - 1);
			}
		}
		m_localUserDefinedPivots.remove(index);
	}
	
	public RvVoxelGrid getVoxelGrid(double voxelSize) {
		// The cached grid is reused only when the requested voxel size matches within 1e-6.
		if (m_voxelGrid != null && Math.abs(m_voxelGrid.getVoxelSize() - voxelSize) < 0.000001) {
			return m_voxelGrid;
		}
		
		// The new grid replaces the cache before the mesh is known. The item's mesh is then added
		// and the grid compiled before it is returned.
		m_voxelGrid = new RvVoxelGrid(120, voxelSize, getRelatedProject());
		RvPrimIndexedMesh meshVersion = getMesh();
		if (meshVersion == null) {
			return null;
		}
		
		m_voxelGrid.addMesh(meshVersion, 0);
		m_voxelGrid.compile();
		return m_voxelGrid;
	}
	
	
    //// HEADERS CSV ////
	protected static final Map<IProperty, String> FIELD_NAMES;

	static {
		// The insertion order of this LinkedHashMap fixes the CSV header column order. Labels are
		// translated once, when the class loads, and getHeadersCSV copies the map before appending
		// custom attributes.
		FIELD_NAMES = new LinkedHashMap<IProperty, String>();
		FIELD_NAMES.put(RvDEBase.BaseProperty.NAME, RvTranslation.getString("Items.ttc.Nom"));
		FIELD_NAMES.put(ItemProperty.NAME_STATION, RvTranslation.getString("Items.ttc.Station"));
		FIELD_NAMES.put(ItemProperty.GROUP_PATH, RvTranslation.getString("Items.ttc.Groupe"));
		FIELD_NAMES.put(ItemProperty.CENTER_X, RvTranslation.getString("Items.ttc.OrigineX"));
		FIELD_NAMES.put(ItemProperty.CENTER_Y, RvTranslation.getString("Items.ttc.OrigineY"));
		FIELD_NAMES.put(ItemProperty.CENTER_Z, RvTranslation.getString("Items.ttc.OrigineZ"));
		FIELD_NAMES.put(ItemProperty.MATRIX00, RvTranslation.getString("Items.ttc.AxisXX"));
		FIELD_NAMES.put(ItemProperty.MATRIX10, RvTranslation.getString("Items.ttc.AxisXY"));
		FIELD_NAMES.put(ItemProperty.MATRIX20, RvTranslation.getString("Items.ttc.AxisXZ"));
		FIELD_NAMES.put(ItemProperty.MATRIX01, RvTranslation.getString("Items.ttc.AxisYX"));
		FIELD_NAMES.put(ItemProperty.MATRIX11, RvTranslation.getString("Items.ttc.AxisYY"));
		FIELD_NAMES.put(ItemProperty.MATRIX21, RvTranslation.getString("Items.ttc.AxisYZ"));
		FIELD_NAMES.put(ItemProperty.MATRIX02, RvTranslation.getString("Items.ttc.AxisZX"));
		FIELD_NAMES.put(ItemProperty.MATRIX12, RvTranslation.getString("Items.ttc.AxisZY"));
		FIELD_NAMES.put(ItemProperty.MATRIX22, RvTranslation.getString("Items.ttc.AxisZZ"));
		FIELD_NAMES.put(ItemProperty.ROTATION, RvTranslation.getString("Items.ttc.CompassOri"));
		FIELD_NAMES.put(RvDEBase.BaseProperty.COMMENT, RvTranslation.getString("Items.ttc.Commentaires"));
		FIELD_NAMES.put(RvDEElement.ElementProperty.HYPERLINK, RvTranslation.getString("Items.ttc.Hyperlien"));
		FIELD_NAMES.put(RvDEElement.ElementProperty.COLOR, RvTranslation.getString("Items.ttc.Couleur"));
	}
	
	public static final String LEADING = "$";
	
	/**
	 * When true, getTextureRootPath looks for the item's data under the DE directory, under a name
	 * built from the id.
	 */
	protected boolean deportDescriptionInAttachedFile = false;
	
	/**
	 * -1 marks these indices as not yet set.
	 */
  // /////TRANSIENT
  // indices dans le buffer transient du groupe de l'item
	private long m_transientBufferStartIndex = -1;
	/**
	 * Byte offsets into the group's transient buffer, all -1 until readBinary reads from a
	 * CountingDataInputStream. They mark where the generic block starts, where the item-specific
	 * block starts, and where the record ends. writeBinary copies the bytes between the last two
	 * instead of serializing again.
	 */
	private long m_transientBufferSpecificStartIndex = -1;
	private long m_transientBufferEndIndex = -1;

	
	/**
	 * Compares this item's surface with the main campaign point cloud. The result is stored as
	 * metadata on the item, plus a new mesh item that carries the deviation maps. A coarse test
	 * first checks whether any point lies within deviationLimit of the item; if none does, only
	 * the no-points flag is stored. Otherwise 80% of progressRange goes to the mesh octree
	 * analysis and the rest to building the result item. Exceptions are printed and swallowed, and
	 * any metadata already written stays.
	 */
	public void doDeviationAnalysis(float voxelDim, double deviationTolerance, double deviationLimit, RvTask task, double progressRange, boolean bFireEvent) {
		try {
			RvProgressBar progressBar = task != null ? task.getProgressBar() : null;
			Rvlog.logger.debug("Creating mesh version");
			// Non-mesh items are converted with cloneAsMesh(false), that is, without
			// triangulating. A null or invalid mesh ends the analysis with nothing stored.
			RvMeshItem meshVersion = (this instanceof RvMeshItem) ? (RvMeshItem) this : cloneAsMesh(false);
			if(meshVersion == null || !meshVersion.isValid())
				return;
			RvProject project = getRelatedProject();
			RvPointCloudOctree octree = project.getMainCampaignOctree(); 
			if(octree == null)
				return;
			
			// The box is enlarged by deviationLimit, so points just outside the item but within
			// the limit still count.
			RvBoundingBox inflatedBB = new RvBoundingBox(getBoundingBox());
			inflatedBB.enhance(deviationLimit);

			Rvlog.logger.debug("Checking if the mesh collides with the point cloud");
			int gridSize = octree.getGridSize();
			// The coarse voxel size is the box's largest side divided by the octree grid size, but
			// never less than 5 × voxelDim. Example: a box 20 long with grid size 100 gives 0.2;
			// with voxelDim 0.05 the floor of 0.25 wins. Nodes are tested at the octree depth that
			// matches this size.
			double voxelSizeGrossier = inflatedBB.lengthMax() / gridSize;
			double voxelSizeMinToConsiderForEarlyOutingAnyway = 5 * voxelDim;
			if(voxelSizeGrossier < voxelSizeMinToConsiderForEarlyOutingAnyway)
				voxelSizeGrossier = voxelSizeMinToConsiderForEarlyOutingAnyway;
			int depthGrossier = octree.getDepth(voxelSizeGrossier);
			
			final RvDEItem myself = this;
			// Hit test for a single point: its distance to the item's surface, in raw data
			// coordinates, is below deviationLimit.
			Predicate<IRvSpatialIndexingRecord> pointPredicate = rec -> { if(myself.distanceTo_raw(rec.getXD(), rec.getYD(), rec.getZD()) < deviationLimit) return true; else return false; };
			// Only nodes whose box meets the inflated item box are searched.
			Predicate<RvOctreeNode> nodePredicate = node -> node.getBoundingBox(true).intersects_raw(inflatedBB);
			
			// Set by actionCollides on the first point within the limit; every later record then
			// returns at once.
			RvMutable.Boolean collidesWithPointCloud = new RvMutable.Boolean(false);
			Consumer<IRvSpatialIndexingRecord> actionCollides = rec -> { 
				if(collidesWithPointCloud.get()) 
					return; 
				if(pointPredicate.test(rec))
					collidesWithPointCloud.set(true);
			};

			// The callback returns false once a hit is known and for nodes deeper than the coarse
			// depth, so records are scanned only for nodes at that depth.
			octree.getRoot().walkDescendants(node -> { 
				if(node.getDepth() == depthGrossier)
					if(nodePredicate.test(node)) {
						((RvPointCloudOctreeNode) node).forEachRecord(actionCollides, null, null, 1, false, false, null, null, true); 
					} 
				if(collidesWithPointCloud.get()) return false; // don't bother looking for any more 
				return node.getDepth() <= depthGrossier;
			});
			
			// Progress split: 80% for the octree deviation analysis and 20% for attaching the maps
			// and creating the result item. Percentages sent to the task are capped at 100.
			double progressRange_step1 = 0.8 * progressRange;
			double progressRange_step2 = 0.2 * progressRange;
			int progressAtStart = (task != null) ? task.getTaskProgress() : 0;

			// No point lies near the item: "nopoints" is set, the earlier counts and the link to a
			// result item are dropped, and this step is reported as finished. Only the last
			// removal fires an event.
			if(!collidesWithPointCloud.get()) {
				addMetadata("deviation_analysis_nopoints", "1", false);
				// set info onto old values
				removeMetadata("deviation_analysis_nbVoxelsUnderTolerance", false);
				removeMetadata("deviation_analysis_nbVoxelsOuterLimit", false);
				removeMetadata("deviation_analysis_nbVoxelsDeviants", false);
				removeMetadata("deviation_analysis_voxelGrid", true);
				
				if(task != null)
					task.getNotif().setPercent((int) Math.min(progressAtStart + progressRange, 100));
				return;
			}
			
			if(RvProgressBar.isActionCancelled(progressBar))
				return;

			RvPrimIndexedMesh theDeviationAnalysisPrim;
			// All flags false and all parameters zero, the same plain mesh that getMesh()
			// requests.
			theDeviationAnalysisPrim = meshVersion.getMesh(false, false, 0.f, 0, 0, false, false);
			if(theDeviationAnalysisPrim == null)
				return;

			
			Rvlog.logger.debug("Creating the mesh octree structure");
			RvMeshOctree faceOctree = new RvMeshOctree(theDeviationAnalysisPrim, 0.01f); // TODO params
			
			Rvlog.logger.debug("Performing the deviation analysis on this structure");
			// The analysis runs in the data system, using the mesh item's matrix. A null result
			// ends the method with no counts stored.
			RvDeviationMap.DeviationResult resultMgr = faceOctree.doDeviationAnalysis(meshVersion.getTransformMatrix_4d(), project, octree.getSpatialIndexingHelper(), voxelDim, deviationTolerance, deviationLimit, task, progressRange_step1);
			if(resultMgr == null)
				return;
			
			if(RvProgressBar.isActionCancelled(progressBar))
				return;

			if(task != null)
				task.getNotif().setPercent((int) Math.min(progressAtStart + progressRange_step1 + 0.5 * progressRange_step2, 100));
			
			// set info onto old values
			removeMetadata("deviation_analysis_nopoints", false);
			// Counts are stored as decimal strings and parsed back by the
			// getDeviationAnalysisNbVoxels* getters, where -1 means missing.
			addMetadata("deviation_analysis_nbVoxelsUnderTolerance", String.valueOf(resultMgr.nbVoxelsUnderTolerance()), false);
			addMetadata("deviation_analysis_nbVoxelsOuterLimit", String.valueOf(resultMgr.nbVoxelsOuterLimit()), false);
			addMetadata("deviation_analysis_nbVoxelsDeviants", String.valueOf(resultMgr.nbVoxelsDeviants()), false);
			
			// create a new model
			RvDE relatedDE = getRelatedProject().getDE();
			// Maps go to "<DE directory>/<id>_DEVIATION_MAPS". The folder is created if needed and
			// emptied, so maps from an earlier run do not remain.
			Path myDeviationMapDir = Paths.get(getRelatedProject().getDEDirectory(), id()+"_DEVIATION_MAPS");
			RvUtilFile.ensureFolderExists(myDeviationMapDir); 
			RvUtilFile.ensureEmptyDirectory(myDeviationMapDir, false);
			
			Rvlog.logger.debug("Attaching the deviation maps");
			theDeviationAnalysisPrim.attachDeviationMaps(resultMgr.deviationMaps(), deviationTolerance, deviationLimit, myDeviationMapDir);
			
			// Result item: named "<this name>-deviations", with creation and modification dates
			// set to now, and flagged as a deviation result so that isPickable turns it off.
			RvMeshItem theDeviationAnalysisItem = new RvMeshItem(null, getRelatedProject());
			theDeviationAnalysisItem.name(name() + "-deviations", /*bFireEvent*/false);
			theDeviationAnalysisItem.setDateCreation(new Date());
			theDeviationAnalysisItem.setDateModified(theDeviationAnalysisItem.dateCreation(), /*bFireEvent*/false);
			theDeviationAnalysisItem.setCreatorName(this.userName());
			
			// setTransformationMatrix_DUM copies the values, so the result gets the same placement
			// as the mesh version without sharing its matrix.
			theDeviationAnalysisItem.setTransformationMatrix_DUM(meshVersion.getTransformationMatrixByRef());
			
			theDeviationAnalysisItem.compileWithThisPrimitive(theDeviationAnalysisPrim, true);
			theDeviationAnalysisItem.setIsDeviationAnalysisResult(/*bFireEvent*/false);
			
			// create the results group if it does not already exist
			RvDEItemGroup resultsRootGroup = relatedDE.getGroup_createIfNeeded("DEVIATION_RESULTS", 0, relatedDE.getDefaultGroup().id(), null);
			RvGroupStructureNode resultsRootGsNode = resultsRootGroup.getGroupStructureNode();
			RvGroupStructureNode rootGsNode = relatedDE.getDefaultGroup().getGroupStructureNode();
			RvGroupStructureNode myGsNode = getGroup().getGroupStructureNode();
			String path = myGsNode.pathRelativeTo(rootGsNode);
			RvGroupStructureNode resultsGsNode = relatedDE.ensurePathExists(resultsRootGsNode, path);

			// The result keeps its description in an attached file. It is added to the DE with
			// this item's view flags, informing the world.
			theDeviationAnalysisItem.setDeportDescriptionInAttachedFile_DUM(true);
			theDeviationAnalysisItem.introduceToDE(resultsGsNode.getItemGroup(), /*siteStructureNodePath*/null, /*bDraw3D*/isDrawnOn3DView(), /*bDrawPOV*/isDrawnOnPovView(), /*bDrawMap*/isDrawnOnTopView(), /*bInformWorld*/true);
			
			// link it to me too
			addMetadata("deviation_analysis_voxelGrid", String.valueOf(theDeviationAnalysisItem.id()), bFireEvent);
			
			if(task != null)
				task.getNotif().setPercent((int) Math.min(progressAtStart + progressRange, 100));
		} catch (Exception e) {  e.printStackTrace(); }
	}
	
	/**
	 * Finds the result item by the id saved by doDeviationAnalysis. A missing analysis, id or
	 * group structure yields null. The id is parsed as an int, so a non-numeric value throws
	 * NumberFormatException.
	 */
	public RvDEItem getDeviationItem() {
		if(!hasDeviationAnalysis())
			return null;
		String idStr = getStringMetadata("deviation_analysis_voxelGrid");
		if(RvUtil.isNullOrEmpty(idStr))
			return null;
		RvGroupStructure groupStructure = getRelatedGroupStructure();
		if(groupStructure == null)
			return null;
		return groupStructure.getItem(Integer.parseInt(idStr));
	}
	
	public void setIsDeviationAnalysisResult(boolean bFireEvent) { addMetadata("deviation_analysis", "1", bFireEvent); }
	/**
	 * Set by doDeviationAnalysis on the items it creates; only the exact value "1" counts.
	 */
	public boolean isDeviationAnalysisResult() {
		String str = getStringMetadata("deviation_analysis");
		if(str != null && "1".equals(str))
			return true;
		return false;
	}
	public void removeDeviationAnalysisStatus(boolean bFireEvent) {
		// Does nothing for items without a stored analysis, and also drops the cached voxel grid.
		// Only the final removal fires an event.
		if(!hasDeviationAnalysis())
			return;
		
		m_voxelGrid = null;
		removeMetadata("deviation_analysis_nopoints", false);
		
		// set info onto old values
		removeMetadata("deviation_analysis_nbVoxelsUnderTolerance", false);
		removeMetadata("deviation_analysis_nbVoxelsOuterLimit", false);
		removeMetadata("deviation_analysis_nbVoxelsDeviants", false);
		removeMetadata("deviation_analysis_voxelGrid", bFireEvent);
	}
	// 0: not analysed, 1: no points, 2: too many deviants, 3: too many outer limit, 4: within tolerance
	public int deviationAnalysisStatus() {
		// Items whose analysis found no points get 1 before any ratio is computed. Deviants are
		// tested before outer-limit voxels, so an item over both thresholds gets 2.
		if(!hasDeviationAnalysis())
			return 0;
		if(isDeviationAnalysedAllOutsidePointCloud())
			return 1;
		double ratioOuterLimit = getDeviationAnalysisRatioOuterLimit();
	    double ratioDeviant = getDeviationAnalysisRatioDeviants();
		if(ratioDeviant > RvDeviationAnalysisConfig.ratioDeviant) 	return 2; 
		if(ratioOuterLimit > RvDeviationAnalysisConfig.ratioOuterLimit) 	return 3; 
		return 4; 
	}
	
	public boolean hasDeviationAnalysis() {
		// An analysis counts as present when the no-points flag is set, or when all three voxel
		// counts are stored.
		if(isDeviationAnalysedAllOutsidePointCloud())
			return true;
		if(getDeviationAnalysisNbVoxelsUnderTolerance() == -1)
			return false;
		if(getDeviationAnalysisNbVoxelsOuterLimit() == -1)
			return false;
		if(getDeviationAnalysisNbVoxelsDeviants() == -1)
			return false;
		return true;
	}
	public boolean isDeviationAnalysedAllOutsidePointCloud() {
		String res = getStringMetadata("deviation_analysis_nopoints");
		// Only the exact metadata value "1" marks an analysis that found no points near the item.
		if(!RvUtil.isNullOrEmpty(res) && res.equals("1")) 
			return true; 
		return false;
	}
	
	public int getDeviationAnalysisNbVoxelsUnderTolerance() {
		if(isDeviationAnalysedAllOutsidePointCloud())
			return 0;
		String res = getStringMetadata("deviation_analysis_nbVoxelsUnderTolerance");
		return RvUtil.isNullOrEmpty(res) ? -1 : Integer.parseInt(res);
	}
	/**
	 * For an item with no points near it the counts read as 0 under tolerance, 1 outer limit and 0
	 * deviants, so its outer-limit ratio is 1 and the other two ratios are 0. Otherwise -1 means
	 * the count is missing.
	 */
	public int getDeviationAnalysisNbVoxelsOuterLimit() {
		if(isDeviationAnalysedAllOutsidePointCloud())
			return 1;
		String res = getStringMetadata("deviation_analysis_nbVoxelsOuterLimit");
		return RvUtil.isNullOrEmpty(res) ? -1 : Integer.parseInt(res);
	}
	public int getDeviationAnalysisNbVoxelsDeviants() {
		if(isDeviationAnalysedAllOutsidePointCloud())
			return 0;
		String res = getStringMetadata("deviation_analysis_nbVoxelsDeviants");
		return RvUtil.isNullOrEmpty(res) ? -1 : Integer.parseInt(res);
	}
	/**
	 * The three ratios share the denominator under + outer + deviants. Example: 60, 30 and 10
	 * voxels give 0.6 under tolerance, 0.3 outer limit and 0.1 deviants. Any missing count makes
	 * the ratio 0.
	 */
	public double getDeviationAnalysisRatioUnderTolerance() {
		int underTolerance = getDeviationAnalysisNbVoxelsUnderTolerance();
		int outerLimit = getDeviationAnalysisNbVoxelsOuterLimit();
		int deviants = getDeviationAnalysisNbVoxelsDeviants();
		if(underTolerance == -1 || outerLimit == -1 || deviants == -1)
			return 0;
		return (double) underTolerance / (underTolerance + outerLimit + deviants);
	}
	public double getDeviationAnalysisRatioOuterLimit() {
		int underTolerance = getDeviationAnalysisNbVoxelsUnderTolerance();
		int outerLimit = getDeviationAnalysisNbVoxelsOuterLimit();
		int deviants = getDeviationAnalysisNbVoxelsDeviants();
		if(underTolerance == -1 || outerLimit == -1 || deviants == -1)
			return 0;
		return (double) outerLimit / (underTolerance + outerLimit + deviants);
	}
	public double getDeviationAnalysisRatioDeviants() {
		int underTolerance = getDeviationAnalysisNbVoxelsUnderTolerance();
		int outerLimit = getDeviationAnalysisNbVoxelsOuterLimit();
		int deviants = getDeviationAnalysisNbVoxelsDeviants();
		if(underTolerance == -1 || outerLimit == -1 || deviants == -1)
			return 0;
		return (double) deviants / (underTolerance + outerLimit + deviants);
	}

	public Object getGeometryInstance() {
		// Locked on the item so two threads do not both rebuild the geometry. A new instance is
		// made when the shape is marked dirty, or when the previous instance has been garbage
		// collected because nobody else held it.
		synchronized(this) {
			if(isGeometryDirty
			|| currentValidGeomInstance == null
			|| currentValidGeomInstance.get() == null) {
				// Only a non-null result replaces the reference; the dirty flag is cleared in
				// either case.
				Object geom = createGeometryInstance();
				if(geom != null)
					currentValidGeomInstance = new WeakReference<Object>(geom);
				isGeometryDirty = false;
			}
		}
		// The instance is held weakly. Callers that need it to stay alive must keep their own
		// reference, or the next call may build it again.
		return currentValidGeomInstance != null ? currentValidGeomInstance.get() : null;
	}
	/**
	 * Default: no geometry. Subclasses return either a single geometry object or a List of
	 * RvGeometryInstance, and doActionOnEmbeddedGeometries handles both forms.
	 */
	public Object createGeometryInstance() { return null; }
	/**
	 * Marks the item's geometry instance as to be recreated
	 */
	public void clearGeometryInstance() { currentValidGeomInstance = null; isGeometryDirty = true; }
	
	public String getMyAppearanceKey() {
		String appKey = getStringMetadata("APPEARANCE_KEY");
		// A missing or empty key falls back to the same value as defaultAppSurfaceKey.
		return RvUtil.isNullOrEmpty(appKey) ? "SURFACE_CULL_BACK" : appKey;
	}
	public void setAppearanceKey_DUM(String key) { addMetadata("APPEARANCE_KEY", key, /*bFireEvent*/false); }

	/**
	 * The parent's properties come first, followed by every ItemProperty constant.
	 */
	@Override
	public Stream<IProperty> getAllPropertiesStream() { return Stream.concat(super.getAllPropertiesStream(), Stream.of(ItemProperty.values())); }
	
	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context)
	{
		// Items in the recycle bin cannot be edited at all. Properties that are not ItemProperty
		// are passed to the parent.
		if(this.isInRecycleBin())
			return IProperty.EditableState.DISABLED;

		ItemProperty propItem = prop.as(ItemProperty.class);

		if(propItem == null) return super.isPropertyEditable(prop, context);

		// constants at positions 0, 4 and 8 of ItemProperty
		switch (propItem.ordinal()){
		// In ItemProperty's declaration order, ordinal 0 is EXPORT, 4 is CENTER and 8 is
		// EULER_ANGLES. Inserting a constant before them changes which properties these cases
		// cover.
		case 0: return isExportable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED;
		case 4:
		case 8: return isSpaceMovable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED;
		default: return this.getEditable();
		}
	}

	/**
	 * Both boxes are computed on first use by calculateInnerFields and returned as copies, so
	 * callers may change them. The result is null if the calculation left them unset.
	 */
	@Override
	public RvBoundingBox getLocalBoundingBox() { if(m_innerBB == null) calculateInnerFields(); return m_innerBB != null ? new RvBoundingBox(m_innerBB) : null; }
	@Override
	public RvBoundingBox getBoundingBox() { if(m_BB == null) calculateInnerFields(); return m_BB != null ? new RvBoundingBox(m_BB) : null; }
	@Override
	public RvBoundingBox getBoundingInfluence() { return getBoundingBox(); }
	/**
	 * Center of the bounding box, in the data system; null while the item has no valid box.
	 */
	public Points.Point3f getCenterBB() { RvBoundingBox bb = getBoundingBox(); return RvBoundingBox.isValid(bb) ? new Points.Point3f(bb.center()) : null; }
	/**
	 * Bounding box of the item in the system of cart (which maps that system into the data
	 * system), from its inner box; a null cart means the data system. Null without an inner box.
	 */
	public RvBoundingBox getTransformedBoundingBox(RvCartesianSystem cart) {
		RvBoundingBox innerBB = getLocalBoundingBox();
		if (!RvBoundingBox.isValid(innerBB)) return null;
		// cart's parent-to-inner matrix is combined with the item's placement, which takes the
		// inner box into cart's system. A null cart leaves only the placement, which gives the
		// data system.
		return innerBB.getTransformedBoundingBox(RvMatrixTransformation.prod(cart != null ? cart.getTransformParentToInner() : null, getTransformMatrix_4d()));
	}
	/**
	 * Whether the item encloses a volume: it provides a mesh and its inner box has a thickness in
	 * every direction, so flat items, lines and points are no volumes.
	 */
	public boolean isVolume() {
		if (!canProvideMesh()) return false;
		RvBoundingBox bb = getLocalBoundingBox();
		// Each side must exceed the geometry epsilon, so a 2 × 3 × 0 box from a flat item is not a
		// volume.
		return RvBoundingBox.isValid(bb) && bb.lengthX() > RvAlgoSettings.geometryEpsilon
				&& bb.lengthY() > RvAlgoSettings.geometryEpsilon && bb.lengthZ() > RvAlgoSettings.geometryEpsilon;
	}
	/**
	 * Area of the item's (u, v) surface, in the data system; 0 for an item without a surface.
	 */
	public double areaUV_raw() { return 0; }
	/**
	 * Area of the item's surface, in the data system: by default that of its (u, v) surface.
	 */
	public double area_raw() { return areaUV_raw(); }
	/**
	 * Reads m_BB directly without triggering calculateInnerFields, so the result is null until the
	 * bounding box has been computed. The fourth coordinate holds the bounding radius.
	 */
	public Points.Point4d getBoundingSphere(){ if(m_BB==null) return null; Points.Point3d C=m_BB.center(); return new Points.Point4d(C.x,C.y,C.z,m_BB.getBoundingRadius());}
	// TODO replace by getWallSurfaceOnCrop(RvPlane3d crop, CrossPlanStyle pen)
	@Override
	public List<Points.Point3d> getUtilSurface(Points.Point3d eye) {
		if(eye == null) return null;
		// Uses the inner box directly, and returns null while it is unset or invalid.
		if(!RvBoundingBox.isValid(m_innerBB)) return null;
		List<Points.Point3d> tousLesPoints = new ArrayList<Points.Point3d>();
		Points.Point3f P = new Points.Point3f();
		Matrices.Mat4f myMtx=getTransformationMatrix();
		// Each of the 8 inner-box corners is taken into the data system by the placement matrix,
		// and the hull is then built as seen from eye.
		for(int i=0; i<8; i++)
		{
			Points.Point3d corner=m_innerBB.corner(i);
			P.set(corner); myMtx.transform(P);
			tousLesPoints.add(new Points.Point3d(P));
		}
		return RvAlgoConvexHull.getDirectionalConvexHull(tousLesPoints,eye);
	}

	/**
	 * Default: always valid. Display checks, ray casting and pivot overlays skip items for which a
	 * subclass returns false.
	 */
	public boolean isValid(){ return true; }

	public Color getOverrideColor() { return m_overrideColor; }
	@Override
	protected void setColor(Color clr, boolean bFireEvent, boolean bFireEventRedrawShapeInPanels) {
		setOverrideColor(clr, bFireEvent, bFireEventRedrawShapeInPanels);
	}
	
	public boolean setOverrideColor(Color col, boolean bFireEvent, boolean bFireEventRedrawShapeInPanels) {
		// A color equal to the default color counts as no override. The method returns false
		// without changing anything when neither the old nor the new value overrides, or when both
		// are the same override.
		boolean bWasOverriden = m_overrideColor != null && !RvColorSettings.isDefaultColor(m_overrideColor);
		boolean bWillBeOverriden = col != null && !RvColorSettings.isDefaultColor(col);
		if(!bWasOverriden && !bWillBeOverriden) 
			return false;
		if(bWasOverriden && bWillBeOverriden && col.equals(m_overrideColor))
			return false;
		// clone the color, no matter what
		if(col != null && !RvColorSettings.isDefaultColor(col)) {
			// Stores a separate Color with the same RGBA. A default color clears the override to
			// null, so getBasisColor falls back to the group's color.
			m_overrideColor = new Color(col.getRed(), col.getGreen(), col.getBlue(), col.getAlpha());  
		} else {
			m_overrideColor = null;
		}
		// APPEARANCE_MODIFIED redraws panels. The separate specific-data event marks the stored
		// description as changed, because the COLOR line is saved there.
		if(bFireEventRedrawShapeInPanels)
			fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false); // changes the appearance
		if(bFireEvent){
			fireEventSpecificDataModified(false);
		}
		return true;
	}

	public boolean canDemolish() { return isCapableOCL(); }
	public boolean canConstruct() { return false; }
	public boolean canClip(){ return canDemolish(); }
	@Override
	public boolean canBeUsedInClashDetection() { return true; }

	public abstract boolean needOptimisationOCL();
	@Override
	public Set<RvOctreeNode> getModelOctreeNodes() { return m_octreeNodes; }
	public boolean isDemolished() { return RvDemoManager.getInstance().isParticipating(this); }
	public boolean isClashing() { return RvClashManager.getInstance().isParticipating(this); }
	/**
	 * Exclusion and isolation are kept by the octree context's default clipping manager, not by
	 * the item.
	 */
	public boolean isExcluded() { RvClippingManager man = RvOctreeContext.getDefaultClippingMan(); return man.isExcluded(this); }
	public boolean isIsolated() { RvClippingManager man = RvOctreeContext.getDefaultClippingMan(); return man.isIsolated(this); }
	/**
	 * Derived from the alpha of the override color; 0 when there is no override.
	 */
	public float overridenTransparency() { return getOverrideColor() != null ? RvColorHelper.opacityToTransparency(getOverrideColor().getAlpha()) : 0.f; }
	/**
	 * Builds the new override from the current basis color (the override, else the group's color,
	 * else the default) with the alpha that matches val; -1 is treated as 0. When the result
	 * equals the default color, setOverrideColor clears the override instead.
	 */
	protected void setOverriddenTransparency(float val, boolean bFireEvent) { Color c = getBasisColor(); if(c == null) return; if(val == -1.f) { val = 0.f; } c = new Color(c.getRed(), c.getGreen(), c.getBlue(), RvColorHelper.transparencyToOpacity(val)); setOverrideColor(c, bFireEvent, /*bFireEventRedrawShapeInPanels*/false); }
    public double displayDistanceThreshold() {
        // TODO: find a solution to store the item distance threshold on item instead of in the RvAppState
        return RvAppState.getCurrent().getItemDisplayDistanceThreshold();
    }

	public void setIsCompound_DUM(boolean val) { addMetadata("IS_COMPOUND", val?"1":"0", /*bFireEvent*/false); }
	/**
	 * Absent or empty metadata means not compound, and any value other than "1" is false.
	 */
	public boolean getIsCompound() { String str = getStringMetadata("IS_COMPOUND"); if(str != null && !"".equals(str)) return "1".equals(str); return false; }
	
	public float getTransformationScale() { return m_transformationScale; }

    public boolean canBeSelected(RvCanvas3D aCanvas) { return isMouseReact(); }

    public boolean isDistanceAutoCheck() { return m_bDistanceAutoCheck; }

    public boolean allowsVertexInsertionOrDeletion() { return false; }
    public boolean canDeleteVertex() { return false; }
	public void setDistanceAutoCheck_DUM(boolean val) { m_bDistanceAutoCheck = val; }


	//~ Methods ----------------------------------------------------------------

	public void initializeCustomFields() {
	}

	protected RvDEItem() {
		super();
		// A new item gets a creation date of now, an identity placement (which also sets the scale
		// and the inverse) and a single center structure pivot. Its id stays 0 until one is
		// assigned.
		setDateCreation(new Date());
		setTransformationMatrix_DUM(RvMatrixTransformation.getIdentity4dByRef());

		initializeStructurePivots();
	}

	protected RvDEItem(@Deprecated @Nullable RvAppState appState, @Deprecated  @Nullable RvProject project) {
		this();
		setProject(appState, project);
	}

	public void setProject(@Deprecated @Nullable RvAppState appState, RvProject project) {
		m_project = project;
		// Editing rights per frame type come from the current app state for this class id. Without
		// an app state the flags keep their defaults.
		RvAppState theAppState = appState();
		if (theAppState != null) {
			setAllowsEditingInTopView(theAppState.getEditRight(classId(), RvAppState.FrameType.TOP_VIEW));
			setAllowsEditingInPovView(theAppState.getEditRight(classId(),  RvAppState.FrameType.POV));
			setAllowsEditingIn3DView(theAppState.getEditRight(classId(),  RvAppState.FrameType.VIEW3D));
		}
	}

	@Deprecated
	public boolean setParameters_DUM(String params) {
		// Accepts only null or empty parameters, returning true for them.
		return (RvUtil.isNullOrEmpty(params));
	}

	/** @return true if the element is exportable */
	public boolean isExportable() {
		return Feature.Export.isAvailable();
	}

	@Override
	public Object getValue(IProperty prop) {
		// Properties of other types are passed to the parent class.
		ItemProperty propItem = prop.as(ItemProperty.class);
		if (propItem == null) {
			return super.getValue(prop);
		}
		switch (propItem) {
			case EXPORT:
				return null;
			case PIVOTS_DRAWN:
				return displayPivots;
			case GROUP:
				// An item without a group reports the NULL_GROUP placeholder rather than null.
				RvDEItemGroup group = getGroup();
				return group == null ? RvDEItemGroup.NULL_GROUP : group;

			case CENTER: return getCenter();
			// Center components are given in the active coordinate system and in real units,
			// whereas CENTER returns the raw data-system center.
			case CENTER_X: return getCenterRealActive().xd();
			case CENTER_Y: return getCenterRealActive().yd();
			case CENTER_Z: return getCenterRealActive().zd();
			case EULER_ANGLES: return getEulerAngles();
			case AXISX: return getAxisX();
			case AXISY: return getAxisY();
			case AXISZ: return getAxisZ();
			// A new 3×3 matrix holding the rotation part of the placement.
			case ROTATION:  return RvMatrixTransformation.copyRotation(new Matrices.Mat3f(),getTransformationMatrixByRef());
			case MATRIX:  return getTransformationMatrix();
			// The first three rows are read straight from the stored matrix. The bottom row (MATRIX30 to
			// MATRIX33) is not handled here and falls to the default.
			case MATRIX00: return m_transformationMatrix.m00;
			case MATRIX01: return m_transformationMatrix.m01;
			case MATRIX02: return m_transformationMatrix.m02;
			case MATRIX03: return m_transformationMatrix.m03;
			case MATRIX10: return m_transformationMatrix.m10;
			case MATRIX11: return m_transformationMatrix.m11;
			case MATRIX12: return m_transformationMatrix.m12;
			case MATRIX13: return m_transformationMatrix.m13;
			case MATRIX20: return m_transformationMatrix.m20;
			case MATRIX21: return m_transformationMatrix.m21;
			case MATRIX22: return m_transformationMatrix.m22;
			case MATRIX23: return m_transformationMatrix.m23;

			case DEVIATION_UNDER_TOLERANCE:
				// Ratios are converted to the property's user unit.
				return RvUtilUnits.motorToUser(propItem, getDeviationAnalysisRatioUnderTolerance());
			case DEVIATION_DEVIANTS: return RvUtilUnits.motorToUser(propItem, getDeviationAnalysisRatioDeviants());
			case DEVIATION_OUTER_LIMIT:
				return RvUtilUnits.motorToUser(propItem, getDeviationAnalysisRatioOuterLimit());
			case AUTOFIT_RMS: return getAutoFitRMS(propItem);
			case AUTOFIT_RATIO : return getAutoFitRatio(propItem);
			case FIT_NUM_PTS: return getMeanSquareFitParameters() == null ? 0f : (float) getMeanSquareFitParameters().getNbPoints();
			case FIT_NUM_PTS_OUT: return getMeanSquareFitParameters() == null ? 0f : (float) getMeanSquareFitParameters().getNbOutliers();
			case NAME_STATION: {
				// Uses only the stored best visible locator, and gives empty text when none is
				// stored.
				RvLocator bestVisibleLocator = getStoredBestVisibleLocator();
				return bestVisibleLocator != null ? bestVisibleLocator.name() : "";
			}
			case GROUP_PATH: {
				RvDEItemGroup itemGroup = getGroup();
				RvGroupStructureNode gsnode = itemGroup != null ? itemGroup.getGroupStructureNode() : null;
				return gsnode != null ? gsnode.pathRelativeToOperationalRoot() : "";
			}
			default:
				Rvlog.logger.error("Unhandled {}.getValue({})", getClass().getSimpleName(), prop);
				return null;
		}
	}

	private Object getAutoFitRMS(ItemProperty propItem) {
		double fQuantity = getMeanSquareFitParameters() == null ? 0.0 : getMeanSquareFitParameters().getRMS();
		return RvUtilUnits.motorToUser(propItem, fQuantity);
	}

	private Object getAutoFitRatio(ItemProperty propItem) {
		double fRatio = getMeanSquareFitParameters() == null ? 0.0 : getMeanSquareFitParameters().getOutlierRatio();
		return RvUtilUnits.motorToUser(propItem, fRatio);
	}

	@Override
	public String getValueAsString(IProperty prop) {
		// Properties that are not ItemProperty are passed to the parent.
		ItemProperty propItem = prop.as(ItemProperty.class);
		if (propItem == null) {
			return super.getValueAsString(prop);
		}
		switch (propItem) {
			case EXPORT:
				return null;
			case PIVOTS_DRAWN:
				return Objects.toString(displayPivots);
			case GROUP: {
				RvDEItemGroup group = getGroup();
				if (group == null) {group = RvDEItemGroup.NULL_GROUP;}
				return group.name();
			}
			case CENTER:
				return RvUtilFrom.toString(getCenter());
			// Printed with Locale.FRANCE whatever the user's locale.
			case CENTER_X: return IRvUnit.prettyPrintNumberOnly(getCenterRealActive().xd(), 5, 1, Locale.FRANCE);
			case CENTER_Y: return IRvUnit.prettyPrintNumberOnly(getCenterRealActive().yd(), 5, 1, Locale.FRANCE);
			case CENTER_Z: return IRvUnit.prettyPrintNumberOnly(getCenterRealActive().zd(), 5, 1, Locale.FRANCE);
			case EULER_ANGLES: return RvUtilFrom.toString(getEulerAngles());
			case AXISX: case AXISY: case AXISZ: return printTupleReal(propItem);
			case ROTATION:  return RvTransformations.getRotationAsString(getTransformationMatrix(), false);
			case MATRIX: return "4x4 Matrix";
			case MATRIX00: case MATRIX01: case MATRIX02: case MATRIX03:
			case MATRIX10: case MATRIX11: case MATRIX12: case MATRIX13:
			case MATRIX20: case MATRIX21: case MATRIX22: case MATRIX23:
			case DEVIATION_UNDER_TOLERANCE: case DEVIATION_DEVIANTS: case DEVIATION_OUTER_LIMIT:
			case AUTOFIT_RMS: case AUTOFIT_RATIO:
			case FIT_NUM_PTS: case FIT_NUM_PTS_OUT:
			case NAME_STATION:
			case GROUP_PATH:
				// These cases reuse getValue and print its result with toString.
				return getValue(propItem).toString();
			default:
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValueAsString(" + prop + ")");
				return null;
		}
	}
	@Override
	public String getDateModifiedAsString() {
		// Day.month.two-digit-year, two spaces, then 24-hour time; empty when the date is unset.
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy  HH:mm:ss");
		return dateLastModified() == null ? "" : df.format(dateLastModified());
	}
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {
		ItemProperty propItem = prop.as(ItemProperty.class);
		if (propItem == null) {
			return super.setValueDirect(prop, newValue, bInformWorld);
		}
		// The old value is read before the change so the closing dispatchPropertyChange can report
		// it.
		Object oldValue = getValue(prop); //for propertyChange
		switch (propItem) {
			case EXPORT:
				return false;
			case PIVOTS_DRAWN:
				if (newValue instanceof Boolean) {
					// A static flag, so the switch applies to every item; this is why all panels
					// are redrawn.
					displayPivots = (Boolean) newValue;
					RvAppState.maybeCurrent().ifPresent(as -> as.panels().forEach(RvPanel::forcePanelToRedraw));
				}
				break;
			case GROUP:
				// Accepts a group id as a Long or a group object; anything else is refused with
				// false.
				long id = -1L;
				if (newValue instanceof Long) {
					id = (Long) newValue;
				} else if (newValue instanceof RvDEItemGroup group) {
					id = group.id();
				} else {
					return false;
				}
				setItemGroupId_insideCurrentProject(id, bInformWorld);
				break;
			case CENTER:
				if (!setCenter(newValue, propItem, bInformWorld, oldValue))
					return false;
				break;
			case EULER_ANGLES:
				if (!setEulerAngles(newValue, prop, bInformWorld, oldValue))
					return false;
				break;
			case AXISX: case AXISY: case AXISZ:
				return false;
			case ROTATION:
				// A 3×3 rotation is merged into a copy of the current matrix, which keeps the
				// translation. The resulting 4×4 then goes through the MATRIX case below.
				if (newValue instanceof Matrices.Mat3f) {
					Matrices.Mat4f mat = getTransformationMatrix();
					RvMatrixTransformation.copyRotation(mat, (Matrices.Mat3f)newValue);
					newValue = mat;
				}
				//pass through to set matrix
			case MATRIX:
				// Derived values are read before the change so each property-change notification
				// can carry its old value.
				Points.Point3f oldCenter = getCenter();
				Vectors.Vector3d oldEuler = getEulerAngles();
				Vectors.Vector3f oldAxisX = getAxisX();
				Vectors.Vector3f oldAxisY = getAxisY();
				Vectors.Vector3f oldAxisZ = getAxisZ();
				if (newValue instanceof Matrices.Mat4d) {
					setTransformationMatrix_DUM((Matrices.Mat4d)newValue);
				} else if (newValue instanceof Matrices.Mat4f) {
					setTransformationMatrix_DUM((Matrices.Mat4f)newValue);
				} else {
					Rvlog.logger.error("Unhandled set " + prop + " of RvDEItem value: " + newValue);
					return false;
				}
				// Bounding boxes and other inner fields are updated to the new matrix before
				// listeners hear about the derived properties.
				calculateInnerFields();
				dispatchPropertyChange(ItemProperty.CENTER, oldCenter);
				dispatchPropertyChange(ItemProperty.EULER_ANGLES, oldEuler);
				dispatchPropertyChange(RvDEElement.ElementProperty.CENTER_PIVOT, null);
				dispatchPropertyChange(RvDEElement.ElementProperty.EULER_ANGLES_PIVOT, null);
				dispatchPropertyChange(ItemProperty.AXISX, oldAxisX);
				dispatchPropertyChange(ItemProperty.AXISY, oldAxisY);
				dispatchPropertyChange(ItemProperty.AXISZ, oldAxisZ);
				dispatchPropertyChange(ItemProperty.ROTATION, null);

				if (bInformWorld) {
					// The flag argument is !isMovingLive(), so it is true except during a live
					// move.
					fireEvent(new RvDEItemEvent(this, RvDEItemEvent.Type.MATRIX_MODIFIED, !isMovingLive()));
				}
				break;
			default:
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
				return false;
		}
		// Reached only by cases that break. Cases that return early send no generic change
		// notification for prop.
		dispatchPropertyChange(prop, oldValue);
		return true;
	}
	@Override
	public boolean setCenter(Object newValue, IProperty propItem, boolean bInformWorld, Object oldValue) {
		// The parent moves the center. Only when informing does the item also update its
		// modification date and send MATRIX_MODIFIED.
		if (!super.setCenter(newValue, propItem, bInformWorld, oldValue)) {
			return false;
		}
		if (bInformWorld) {
			finishMatrixModified();
			fireEvent(new RvDEItemEvent(this, RvDEItemEvent.Type.MATRIX_MODIFIED));
		}
		return true;
	}

	@Override
	public boolean removeFromDE() {
		// Only asks the app state to delete the item; true means the request was made, not that
		// the item is gone.
		if (appState() == null) {return false;}
		appState().askToDeleteItem(this);
		return true;
	}

	/** Creates a string representation of the value of the given property. */
	@Deprecated
	public String printValue(IProperty prop) {
		return printValue(prop, ILineWriter.DEFAULT);
	}
	@Deprecated
	@Override
	public String printValue(IProperty prop, ILineWriter writer) {
		ItemProperty propItem = prop.as(ItemProperty.class);
		// Non-item properties print "Undefined" without going through the writer.
		String sValue = "Undefined";
		if (propItem == null) {
			return sValue;
		}
		switch (propItem) {
			case AXISX: case AXISY: case AXISZ:
				sValue = printTupleReal(propItem);
				break;
			default:
				// Other item properties are logged as unhandled but still printed from getValue.
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".printValue(" + prop + ")");
				Object o = getValue(prop);
				if (o != null) {
					sValue = o.toString();
				}
		}
		return writer.concatLine(prop.toString(), sValue);
	}
	private Vectors.Vector3f getAxisX() {
		Vectors.Vector3f axis = new Vectors.Vector3f();
		RvMatrixTransformation.getAxisX(m_transformationMatrix, axis);
		return axis;
	}

	private Vectors.Vector3f getAxisY() {
		Vectors.Vector3f axis = new Vectors.Vector3f();
		RvMatrixTransformation.getAxisY(m_transformationMatrix, axis);
		return axis;
	}

	private Vectors.Vector3f getAxisZ() {
		Vectors.Vector3f axis = new Vectors.Vector3f();
		RvMatrixTransformation.getAxisZ(m_transformationMatrix, axis);
		return axis;
	}

	public void localize(RvPropertyComponent parent) {
		// The initiator flag is raised around the navigation so the property component can
		// recognise the resulting events as its own.
		if (parent!=null) {parent.setActionInitiator(true);}
		if (appState() != null) {
			if (this instanceof RvSnapshotItem) {
				appState().showSnapshot((RvSnapshotItem) this, null, null, null);
			}
			else if (RvAppState.ifCurrentTest(RvAppState::isNoProject) || RvProjectManager.getCurrent().getAllLocatorsFlatList(true).isEmpty()) {
				//no project or no locator: point at the item in the 3D view
				appState().locateItemOn3DView(this, appState().getMainPanel3D(), null);
			}
			else
				appState().showElementInPov(this, null, true, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
		}
		if (parent!=null) {parent.setActionInitiator(false);}
	}
	/**
	 * Clears the item removing the geometry and the group, and clears the RvOctreeNode
	 * references.
	*/
	public void clear(boolean bUpdateModelOctree) {
		// Drops the geometry instance and the group link. Group id 0 means none, and the dirty
		// flag makes getGroup look the group up again.
		clearGeometryInstance();
		m_itemGroupId = 0;
		m_itemGroup = null;
		m_isDirty_itemGroup = true;
		// Octree nodes are told to forget the item only when asked, but the node set is dropped in
		// every case.
		if (!RvUtil.isNullOrEmpty(m_octreeNodes) && bUpdateModelOctree) {
			for (RvOctreeNode node : m_octreeNodes) {
				node.removeModel(this);
			}
		}
		m_octreeNodes = null;
	}

	//~ Methods for generic call by name ------------------------------
	@Override
	public Object invoke(String name, String... params) {
		switch (name) {
			case "name": return getName();
			case "contextDependentType": return contextDependentType();
			case "type" : return type();
			// Both date formats default to "YYYY/MM/DD" when no parameter is given.
			case "dateCreationString" : return dateCreationString(params.length > 0? params[0] : "YYYY/MM/DD");
			case "dateLastModifiedString" : return dateLastModifiedString(params.length > 0? params[0] : "YYYY/MM/DD");
			case "isLockedStr" : return isLockedStr();
			case "id" : return id();
			case "userName" : return userName();
			case "comments" : return comments();
			// The parameters are passed again as a new name plus arguments: invoke("getAttribute",
			// "name") ends in invoke("name"), which returns getName().
			case "getAttribute" , "getAttributeString" : if (params.length>0) return invoke(params);   break;
			case "getTranslatedName" : return getTranslatedName();
			case "deviationAnalysisStatus" : return deviationAnalysisStatus();
			case "nbPoints3DHR" : return nbPoints3DHR();
			case "getBestVisibleLocatorName": return getBestVisibleLocatorName();
			case "getBestVisibleLocatorStatus": return getBestVisibleLocatorStatus();
			case "getSharedStatus": return "";
		}
		// Names not listed above are only logged at debug level, and the call returns null.
		Rvlog.logger.debug(String.format("method %s of item is invoked through reflection, it'd be better to add a case in invoke()", name+"["+String.join(", ", params)+"]"));
		return null;
	}
	/**
	 * Returns the item's shape version ID, used to detect shape modifications.
	 *
	 * @return the shape version ID
	 */
	@Deprecated
	public long getShapeVersionId() {
		return shapeVersionId;
	}

	/**
	 * Marks the item's shape as obsolete.
	 */
	@Override
	public void makeShapeObsolete() {
		// The new version id is the current time in milliseconds, so shape managers created with
		// an older id can tell their shape is out of date. The geometry instance is rebuilt on the
		// next request.
		shapeVersionId = new Date().getTime();
		isGeometryDirty = true;
	}

	/**
	 * Returns the overlay shape version ID, used to detect modifications in the
	 * overlay shape of the item.
	 *
	 * @return the overlay shape version ID
	 */
	@Deprecated
	public long getOverlayShapeVersionId() {
		return overlayShapeVersionId;
	}

	public boolean getEmbeddedCapability(byte type) {
		RvDEItemGroup group = getGroup();
		// Items without a group allow every operation.
		if(group==null)
			return true;
		//maps the operation type to the matching capability of the group
		switch(type){
		case 1 : return group.getEmbeddedCapability(10);
		case 2 : return group.getEmbeddedCapability(9);
		case 4 : return group.getEmbeddedCapability(11);
		case 8 : return group.getEmbeddedCapability(15);
		// Operation values other than the four handled ones are allowed.
		default: return true;
		}
	}
	@Override
	public String isLockedStr() {return isLocked() ? "true" : "false";}
	@Override
	public boolean isLocked() {
		// 2 is OPERATION_MODIFY_ME, so an item is locked when its group forbids modification.
		return !allowsOperation((byte) 2);
	}
	@Override
	public boolean isTransformable(){return !isLocked();}
	@Override
	public boolean isStaticGeometry(){
		// Geometry counts as non-static only when both geometry modification (8) and modification
		// (2) are allowed.
		if(allowsOperation((byte) 8) && allowsOperation((byte) 2))
			return false;
		return true;
	}
	@Override
	public boolean isModifyGeometry(){return allowsOperation((byte) 8);}
	@Override
	public boolean isSpaceMovable(){return allowsOperation((byte) 2);}
	public String allowsOperationStr(byte operationType) {return allowsOperation(operationType) ? "true" : "false";}
	public boolean allowsOperation(byte operationType) {
		return this.getEmbeddedCapability(operationType);
	}
	@Override
	public boolean isStructureModifLight() {
		// The item's own light flag wins when set; otherwise the group's setting is used.
		RvDEItemGroup group = getGroup();
		if(!m_isStructureModifLight && group!=null)//checks also for group
			return group.isStructureModifLight();
		else
			return m_isStructureModifLight;
	}

	public RvGenericBoxItem getBox(RvCartesianSystem cartToMyDataSystem) {
		// The box is built from this item's bounding box expressed in the selection manager's
		// current coordinate system. No current system, or an invalid box, yields null.
		RvCartesianSystem cart = RvSelectionManager.getCartesianFromCurrentSystemToData(getRelatedProject());
		if(cart==null) return null;
		RvBoundingBox BBinCurrentSystem = getTransformedBoundingBox(cart);
		if (!RvBoundingBox.isValid(BBinCurrentSystem)) return null;
		Points.Point3d min = BBinCurrentSystem.min();
		Points.Point3d max = BBinCurrentSystem.max();
		RvGenericBoxItem box = RvGenericBoxItem.createBox(
				cart, getRelatedProject(),
				min.x, min.y, min.z,
				max.x, max.y, max.z,
				"", -1f, false, false, false, false, false);
		return box;
	}
	@Override
	public void fireEventSpecificDataModified(boolean bLightOperation) {
		// A heavy event first lets subclasses prepare through
		// prepareHeavySpecificDataModifiedEvent. The item's light flag can turn a heavy request
		// into a light one.
		boolean bFinallyLightOp = bLightOperation || isStructureModifLight();
		if (!bFinallyLightOp) {
			prepareHeavySpecificDataModifiedEvent();
		}
		fireEvent(RvDEItemEvent.Type.SPECIFIC_DATA_MODIFIED, bFinallyLightOp);
	}

	public void prepareHeavySpecificDataModifiedEvent() {
	}

	@Override
	public void fireEvent(RvDEItemEvent.Type typeEvent, boolean bLightOperation, Object userData) {
		// User data is attached only when given, so listeners see null otherwise.
		RvDEItemEvent event = new RvDEItemEvent(this, typeEvent, bLightOperation);
		if (userData != null) {
			event.setUserData(userData);
		}
		fireEvent(event);
	}

	/** Sends the event to the item listeners of the application state. */
	private void fireEvent(RvDEItemEvent event) {
		// Without an app state or listeners the event is dropped silently. Otherwise listeners are
		// called one after another on the calling thread, in list order.
		RvAppState appState = appState();
		List<RvDEItemListener> listeners = appState != null ? appState.getDEItemListeners() : null;
		if (RvUtil.isNullOrEmpty(listeners)) {
			return;
		}
		for (RvDEItemListener listener : listeners) {
			listener.onEventItem(event);
		}
	}


    public void fireEventItemDeleted() {
        fireEvent(RvDEItemEvent.Type.ITEM_DELETED, false);
    }

    public RvAppState.ItemShowMode showMode() {
        return m_showMode;
    }

    public String getBehaviorType(RvPanel panel) {
        // Both values stay null when there is no panel, canvas or point of view.
        RvPov povByOrientation = panel != null && panel.canvas() != null ? panel.canvas().getPointOfView() : null;
        RvLocator usedLocator = (panel != null && panel.canvas() != null) ? (povByOrientation != null ? povByOrientation.usedLocator() : null) : null;

        // A UHD locator forces hovered-only behavior whatever the item's own flags.
        if (usedLocator != null && usedLocator.isUHD()) {

            return "BEHAVIOR_HOVERED_ONLY";
        } else {
            return getGlobalBehaviorType();
        }
    }

    public String getGlobalBehaviorType() {

        // Transparent and mouse-reactive gives hovered-only. Not mouse-reactive gives
        // not-hoverable, whatever the transparency. Anything else gives the default empty key.
        if (isDisplayTransp() && isMouseReact()) {
            return "BEHAVIOR_HOVERED_ONLY";
        } else if (!isMouseReact()) {
            return "BEHAVIOR_NOT_HOVERABLE";
        } else {
            return "";
        }
    }

    // HOVERED_ONLY is accepted as an alias of BEHAVIOR_HOVERED_ONLY;
    // unknown values fall back to a hoverable, non transparent item.
    public void setGlobalBehaviorType_DUM(String behaviorType) {
        // Force-display keys only clear transparency and switch views on, leaving mouse reaction
        // as it was; the views are set without events. A null key throws NullPointerException, as
        // a switch on a null String does.
        switch (behaviorType) {

            case "HOVERED_ONLY":
            case "BEHAVIOR_HOVERED_ONLY":
                setMouseReact_DUM(true);
                setDisplayTransp_DUM(true);
                break;
            case "BEHAVIOR_NOT_HOVERABLE":
                setMouseReact_DUM(false);
                setDisplayTransp_DUM(false);
                break;
            case "BEHAVIOR_FORCE_DISPLAY_POV":
                setDisplayTransp_DUM(false);
                setDrawnOnPovView(true, false);
                break;
            case "BEHAVIOR_FORCE_DISPLAY_POV_3D":
                setDisplayTransp_DUM(false);
                setDrawnOnPovView(true, false);
                setDrawnOn3DView(true, false);
                break;
            case "BEHAVIOR_FORCE_DISPLAY_ALL":
                setDisplayTransp_DUM(false);
                setDrawnOnPovView(true, false);
                setDrawnOn3DView(true, false);
                setDrawnOnTopView(true, false);
                break;
            default:
                setMouseReact_DUM(true);
                setDisplayTransp_DUM(false);
                break;
        }
    }

    public Matrices.Mat4f getCartesianForExportRVM() {
        // Falls back to the identity matrix when there is no unit-scaled inner system.
        RvCartesianSystem cartesian = getUnitScaledInnerCartesianSystem();
        return cartesian != null ? cartesian.getTransformationMatrix() : RvMatrixTransformation.getIdentity4f();
    }

    public RvBoundingBox getInnerBoundingBoxForExportRVM() {
        return m_innerBB;
    }

    // Generic attribute handling

    public Object getAttribute(String methodNameWithPossibleStringArgument) {
        // The method name, with an optional string argument, is resolved by reflection on this
        // item.
        return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
    }

    @Reflect
    public String getAttributeString(String methodNameWithPossibleStringArgument) {
        Object attrib = getAttribute(methodNameWithPossibleStringArgument);
        if (attrib == null) return "";
        String attribStr = attrib.toString();
        return attribStr;
    }

    @Override
    public void addMetadata(String key, Object val, boolean bFireEvent) {
        // The event, when requested, fires after the metadata set has been changed.
        getMetadataSet().addMetadata(key, val);

        if (bFireEvent) fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
    }

    public void addMetadata(@Nullable RvMetadataSet metadataSet, boolean bFireEvent) {
        // The given set is merged through its serialized form. Null or empty input changes nothing
        // and fires no event.
        if (metadataSet == null) return;
        String str = metadataSet.serialize();
        if (RvUtil.isNullOrEmpty(str)) return;
        getMetadataSet().addFromString(str);
        if (bFireEvent) fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
    }

    @Override
    public void removeMetadata(String key, boolean bFireEvent) {
        getMetadataSet().removeMetadata(key);
        if (bFireEvent) fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
    }

    public RvOverlayCommentHandler overlayCommentHandler() {
        return m_commentHandler;
    }

    public void instantiateOverlayCommentHandlerWithThisDescription(String overlayCommentHandlerDescription) {

        // The handler is discarded first, so an empty or null description removes the overlay
        // comments.
        m_commentHandler = null;
        if (overlayCommentHandlerDescription == null || overlayCommentHandlerDescription.equals("")) return;

        if (m_commentHandler == null) m_commentHandler = new RvOverlayCommentHandler(this);
        m_commentHandler.instantiateSpecificFieldsWithThisDescription(overlayCommentHandlerDescription);
    }
    public void instantiateOverlayCommentHandlerWithThisDescription_singleLine(String overlayCommentHandlerDescription) {

        m_commentHandler = null;
        if (overlayCommentHandlerDescription == null || overlayCommentHandlerDescription.equals("")) return;

        if (m_commentHandler == null) m_commentHandler = new RvOverlayCommentHandler(this);
        m_commentHandler.instantiateSpecificFieldsWithThisDescription_singleLine(overlayCommentHandlerDescription);
    }


    @Deprecated
    public void setSiteStructureNodePath(String path, boolean bFireEventSiteStructureModified, boolean bFireEventSiteNodePathModified) {
        m_siteStructureNodePath = path;
        // The event goes out only when both flags are true.
        if (bFireEventSiteStructureModified && bFireEventSiteNodePathModified) {
            fireEvent(RvDEItemEvent.Type.SITE_STRUCTURE_NODE_PATH_MODIFIED, false);
        }
    }

    public String getPath(boolean bNameToo) {
        RvDEItemGroup group = getGroup();
        RvGroupStructureNode node = group == null ? null : group.getGroupStructureNode();
        // Without a group or group node the path is the text "NULL". With bNameToo the name is
        // appended after a slash.
        String sPath = node == null ? "NULL" : node.path();
        return bNameToo ? sPath + "/" + name() : sPath;
    }

    @Deprecated
    public String siteStructureNodePath() {
        return m_siteStructureNodePath;
    }

    public String attachedFileName() {
        return m_attachedFileName != null ? m_attachedFileName : "";
    }

    public String setAttachedFileNameWithCurrentIdIfNotSet() {
        if (RvUtil.isNullOrEmpty(m_attachedFileName) && isValidId()) { // if a name is set before save, it is kept
            m_attachedFileName = "" + m_id;
        }
        return m_attachedFileName;
    }

    public Path attachedFilePath() {
        // Null when no name is set; otherwise the name is resolved inside the project's DE
        // directory.
        if (RvUtil.isNullOrEmpty(m_attachedFileName)) return null;
        return Paths.get(getRelatedProject().getDEDirectory(), m_attachedFileName);
    }

    public void setAttachedFileName(String str, boolean bFireEvent) {
        m_attachedFileName = str;
        if (bFireEvent) fireEvent(RvDEItemEvent.Type.ATTACHED_FILE_MODIFIED, false);
    }

    public Path defaultAttachedFilePath() {
        // Always built from the id, even when the attached file name differs.
        return Paths.get(getRelatedProject().getDEDirectory(), "" + id());
    }

    public void setIdForced_DUM(long val) {
        // No uniqueness check is made here.
        m_id = val;
    }

    @Override
    public long id() {
        return m_id;
    }

    public boolean isValidId() {
        // 0 is the unassigned id left by the constructor.
        if (m_id == 0) return false;
        return true;
    }

    public RvPopupContent popupContent() {
        // A set override is returned as is. Otherwise new content is built on each call through
        // addPopupContent.
        if (m_popupContentOverride != null) return m_popupContentOverride;
        RvPopupContent popupContent = new RvPopupContent();
        addPopupContent(popupContent);
        return popupContent;
    }

    public void setPopupContent(RvPopupContent content) {
        m_popupContentOverride = content;
    }

    public int creatorId() {
        return m_creatorId;
    }

    public void setCreatorId(int id, boolean bFireEvent) {
        m_creatorId = id;
        if (bFireEvent) fireEvent(RvDEItemEvent.Type.CREATOR_ID_MODIFIED, false);
    }

    @Override
    public String getCreatorName() {
        return m_creatorName;
    }

    @Override
    public boolean setCreatorName(String name) {
        m_creatorName = name;
        return true;
    }

    public void setItemGroupId_DUM(long val) {
        // Only the id changes. Group membership lists are not touched, and getGroup resolves the
        // new id on its next use.
        m_itemGroupId = val;
        m_isDirty_itemGroup = true;
    }


    public RvDEItemGroup getGroup() {
        // The cached group is trusted only while it is not marked dirty.
        if (!m_isDirty_itemGroup && m_itemGroup != null) return m_itemGroup;
        // Without a project or group structure this returns null and leaves the dirty flag set, so
        // a later call tries again.
        if (m_project == null || m_project.getGroupStructure() == null) return null;
        m_itemGroup = m_project.getGroupStructure().getItemGroupById(m_itemGroupId);
        m_isDirty_itemGroup = false;
        return m_itemGroup;
    }

    @Override
    public boolean setParent(RvDENode node) {
        // Only item groups can be parents of an item.
        if (node instanceof RvDEItemGroup) return setGroup_DUM((RvDEItemGroup) node);
        return false;
    }

    public boolean setGroup_DUM(RvDEItemGroup group) {
        m_itemGroup = group;
        // A null group stores -1, not 0. onSelected and onUnselected return early for -1, while
        // updateModelOctreeLink stops only for 0.
        m_itemGroupId = (m_itemGroup != null ? m_itemGroup.id() : -1);
        m_isDirty_itemGroup = false;

        // Octree node links follow the new group at once.
        updateModelOctreeLink();
        return true;
    }

    public String getGroupName() {
        RvDEItemGroup g = getGroup();
        return g != null ? g.name() : "";
    }

    public long getItemGroupId() {
        RvDEItemGroup g = getGroup();
        // Prefers the resolved group's id, and falls back to the stored id when the group cannot
        // be resolved.
        return g != null ? g.id() : m_itemGroupId;
    }

    public long getItemGroupId_DUM() {
        return m_itemGroupId;
    }

    @Override
    public String getComments() {
        return m_comments;
    }

    @Reflect
    public String userName() {
        return getName();
    }

    public boolean name(String s, boolean bFireEvent) {
        // No validation is made. The overlay recalculation event is also sent, since the name may
        // be drawn on overlays.
        m_name = s;
        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.NAME_MODIFIED, false);
            fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
        }
        return true;
    }

    @Override
    public boolean setName(String newValue, boolean bInformWorld) {
        return name(newValue, bInformWorld);
    }

    @Reflect
    public String comments() {
        return getComments();
    }


    @Override
    @Reflect
    @NotNull
    public String name() {
        return m_name;
    }

    public int selectedVertexIndex_default() {
        return m_selectedVertexIndex;
    }

    @Override
    public int selectedVertexIndex() {
        return selectedVertexIndex_default();
    }


    @Override
    public boolean setDateModified(Date aDate, boolean bFireEvent) {
        // If the date is refused nothing else happens; otherwise the group's date follows. The
        // group's result is returned, so an item without a group returns false even though its own
        // date changed.
        if(!setDateLastModified_DUM(aDate)) return false;
        RvDEItemGroup group = getGroup();
        boolean bResult = false;
        if (group != null) bResult = group.setDateModified(m_dateLastModified, bFireEvent);
        if (bFireEvent) fireEvent(RvDEItemEvent.Type.DATE_LAST_MODIFIED, false);
        return bResult;
    }

    @Override
    public boolean insertVertexMode() {
        return m_bInsertVertexModeIsOn;
    }

    public String sourceLocatorName() {
        return m_srcLocatorName != null ? m_srcLocatorName : "";
    }


    @Reflect
    @Deprecated
    public String hyperlink() {
        return m_hyperPath.toString();
    }

    @Override
    public HyperPath getHyperlink() {
        return m_hyperPath;
    }

    @Override
    public boolean isFullyCreated() {
        return m_bIsFullyCreated;
    }

    @Override
    public void setFullyCreated(boolean val) {
        m_bIsFullyCreated = val;
    }

    public void finishFullCreation(Object concernedData, RvSiteStructure siteStructure) {
        // Nothing to do by default
    }

    public boolean abortFullCreation() {
        RvAppState appState = appState();
        // Forces deletion of the half-created item through the app state, and returns true even
        // when there is no app state.
        if(appState != null) appState.deleteItemForced(this);
        return true;
    }

    public void setSourceLocatorName(String str, boolean bFireEvent) {
        m_srcLocatorName = str;
        if (bFireEvent) fireEvent(RvDEItemEvent.Type.SRC_LOCATOR_NAME_MODIFIED, false);
    }

    public void setShowMode_DUM(RvAppState.ItemShowMode mode) {
        m_showMode = mode;
    }

    public RvAppState appState() {
        // Every item reports the same current app state, whatever its project.
        return RvAppState.getCurrent();
    }

    public void setTransparency(float val, boolean bFireEvent) {
        // Exact float comparison: the update is skipped only when the value is identical.
        if (overridenTransparency() == val) return;
        // The shape is marked obsolete before the color changes, so the next rebuild picks up the
        // new transparency.
        makeShapeObsolete();
        setOverriddenTransparency(val, bFireEvent);
        if (bFireEvent) fireEvent(RvDEItemEvent.Type.TRANSPARENCY_MODIFIED, false);
    }

    @Override
    public Color getBasisColor() {
        // Lookup order: the item's override, then the group's color, then the default color.
        if (m_overrideColor != null) return m_overrideColor;
        RvDEItemGroup group = getGroup();
        if (group != null && group.color() != null) return group.color();
        return RvColorSettings.DEFAULTCOLOR;
    }

    public RvParamDraw2D paramDraw2D(RvAppState.ElementStatus status) {
        RvAppState appState = appState();
        if (appState == null) return null;
        // Statuses other than the three listed use the unselected drawing parameters.
        switch (status) {
            case SELECTED:
                return appState.paramDraw2DOverlayDefault(RvAppState.ElementStatus.SELECTED);
            case SELECTED_VERTEX:
                return appState.paramDraw2DOverlayDefault(RvAppState.ElementStatus.SELECTED_VERTEX);
            case HOVERED:
                return appState.paramDraw2DOverlayDefault(RvAppState.ElementStatus.HOVERED);
            default:
                return appState.paramDraw2DOverlayDefault(RvAppState.ElementStatus.UNSELECTED);
        }
    }

    @Override
    public boolean setComments(String str, boolean bFireEvent) {
        return setComments(str, bFireEvent, bFireEvent);
    }

    public boolean setComments(String str, boolean bRecalculateShape, boolean bFireEvent) {
        // Two separate flags: one recalculates the overlay drawing, the other announces that the
        // comments changed.
        m_comments = str;
        if (bRecalculateShape) fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
        if (bFireEvent) fireEvent(RvDEItemEvent.Type.COMMENTS_MODIFIED, false);
        return true;
    }

    public void setComments(String str) {
        setComments(str, true, true);
    }

    public void setCommentsAndRecalculateShapeAndFireEvent(String str) {
        setComments(str, true, true);
    }

    @Override
    public void setHyperlink(HyperPath lnk, boolean bInformWorld) {
        m_hyperPath = lnk;
        if (bInformWorld) fireEvent(RvDEItemEvent.Type.HYPERLINK_MODIFIED, false);
    }

    public void setSelectedElements(RvPickingItemElements pickElem, boolean bFireEvent) {
        setSelectedElements(pickElem);
        if (bFireEvent) fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);
    }

    @Override
    public boolean setSelectedVertexIndex(int s) {
        // Returns false when the index is already selected, so callers can skip redraws.
        if (m_selectedVertexIndex == s) return false;
        m_selectedVertexIndex = s;
        return true;
    }

    public RvCartesianSystem createCSFromVertex() {
        new RvCartesianSystem(getTransformationMatrix());
        // -1 means no vertex is selected, in which case the system keeps the item's own origin.
        int i = selectedVertexIndex();
        return createCSFromVertex(i == -1 ? null : getCopyVertex(i, true));
    }

    @Override
    public RvDENode getParent() {
        return getGroup();
    }

    // Cartesian system of the item, with its origin moved to the given point of the inner system if one is given
    public RvCartesianSystem createCSFromVertex(Points.Point3f originInInnerSyst) {
        RvCartesianSystem cartSys = new RvCartesianSystem(getTransformationMatrix());
        // The inner-to-parent matrix is combined with a translation to the given inner point.
        // Example: with no rotation, an item placed at (10,0,0) and the point (1,0,0) give an
        // origin at (11,0,0).
        Matrices.Mat4d mtxCart = cartSys.getTransformInnerToParent();
        Matrices.Mat4d mtx = RvMatrixTransformation.getIdentity4d();
        if (originInInnerSyst != null) mtx.setTranslation(new Vectors.Vector3d(originInInnerSyst));
        mtx = RvMatrixTransformation.prod(new Matrices.Mat4d[]{mtxCart, mtx});
        cartSys.setMatInnerToParentCS(mtx);
        return cartSys;
    }

    public RvCartesianSystem createInnerCS() {
        return createCSFromVertex(null);
    }

    // Only vertices and edges can be removed, faces are not supported
    public void removeSelectedBestElement(RvEditContextManager editContextManager, boolean bRecalculateShape) {
        boolean bSomethingWasDone = false;
        RvPickElem pickElem = getSelectedBestElement();
        // Only elements of the scene container with a valid index are removed.
        if (pickElem != null && pickElem.containerType == RvPickElem.ContainerType.SCENE && pickElem.index != -1) {
            switch (pickElem.type) {
                case VERTEX:
                    // Removing a vertex also clears the selected vertex index, which would
                    // otherwise refer to another vertex afterwards.
                    m_selectedVertexIndex = -1;
                    getSelectedElements().reset();
                    setDateModified(new Date(), false);
                    removeVertex(editContextManager, pickElem.index, bRecalculateShape);
                    bSomethingWasDone = true;
                    break;
                case EDGE:
                    getSelectedElements().reset();
                    setDateModified(new Date(), false);
                    removeEdge(editContextManager, pickElem.index, bRecalculateShape);
                    bSomethingWasDone = true;
                    break;
                // Faces are only logged; nothing is removed and no event is fired.
                case FACE:
                    Rvlog.logger.debug("removeSelectedBestElement not implemented yet for faces");
                    break;
                default:
                    break;
            }
        }
        // Events are sent only when a vertex or an edge was passed to removeVertex or removeEdge.
        if (bSomethingWasDone) {
            if (bRecalculateShape) fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
            fireEvent(RvDEItemEvent.Type.VERTEX_REMOVED, false);
        }
    }

    @Override
    public boolean checkIfShouldBeDisplayed(RvPanel panel) {
        if (this.getGroup() != null && "TEST CLASH".equals(this.getGroup().name())) RvDebug.doNothing();
        // Invalid items, items being moved live and items in the recycle bin are never displayed,
        // nor is anything without a panel.
        if (panel == null || !isValid() || isMovingLive() || isInRecycleBin()) return false;
        return checkIfShouldBeDisplayedPrivate(panel);
    }

    protected boolean checkIfShouldBeDisplayedPrivate(@NotNull RvPanel panel) {
        // In manual content mode the canvas alone decides, and the checks below are skipped.
        if (panel.contentMode() == RvAppState.PanelContentMode.MANUAL) return panel.canvas().isCurrentlyDisplayed(this);
        if (!checkPanelFrameType(panel)) return false;
        // Point-like items are hidden when the camera is almost on top of them (see
        // POINT_LIKE_DISTANCE_THRESHOLD).
        if (isPointLike()) {
            Points.Point3d eye = panel.canvas().getCameraCoordinates(getRelatedProject());
            if (RvUtilGeom.distance(getCenter(), eye) < POINT_LIKE_DISTANCE_THRESHOLD) return false;
        }
        if (!RvAppState.ItemShowMode.checkItemCanBeDisplayedIntoPanel(this, panel)) return false;
        RvPov pov = panel.canvas().getPointOfView();
        RvLocator locator = pov != null ? pov.usedLocator() : null;
        // Without a locator no further criterion applies.
        if (locator == null) return true;
        // A selected item is shown in every frame type once the earlier checks pass.
        if(isSelected()) {
            return true;
        }
        if (panel.frameType() != RvAppState.FrameType.POV) { // with a locator, other frames than POV show only selected items
            return false;
        }
        // Unselected items in a POV panel with a locator must still pass the distance-based
        // detailed criteria.
        return fulfilsDisplayDetailedCriteria(panel);
    }




	private boolean checkPanelFrameType(@NotNull RvPanel panel) {
		// Each frame type uses its own view flag. POV and top-view panels are cast to their
		// concrete panel classes.
		switch (panel.frameType()) {
		case POV:
			return canBeDrawnOnThisPovView((RvPanelPointOfView)panel);
		case TOP_VIEW:
			if(isDrawnOnTopView() && computeIsDrawableOnTopView((RvPanelOrtho)panel))
				return true;
			return false;
		case VIEW3D:
			return isDrawnOn3DView();
		default:
			return false;
		}
	}

	protected boolean computeIsDrawableOnTopView(@NotNull RvPanelOrtho panel) {
		RvSiteStructureNode hookedNode = panel.getHookedNode();
		// The top view needs a hooked site node with a valid box, and an item box that meets it.
		if(hookedNode == null)
			return false;
		RvBoundingBox hookedNodeBB = hookedNode.getBoundingBox();
		if(!RvBoundingBox.isValid(hookedNodeBB))
			return false;
		RvBoundingBox myBB = getBoundingBox();
		if(!RvBoundingBox.isValid(myBB))
			return false;
		// bring the hooked node's bounding box into this item's project frame before testing
		return myBB.intersects_raw(IRvRegion.getTransformedBB(hookedNodeBB, RvProjectManager.getTransitionMatrix(
				hookedNode.getRelatedProject(), getRelatedProject())));
	}

	protected boolean canBeDrawnOnThisPovView(RvPanelPointOfView povPanel) {
		// A null panel rules the item out, as does a high-resolution panel when the item is not
		// displayable in UHD.
		if(povPanel == null)
			return false;
		else if (povPanel.isHighReso() && !isDisplayableInUHD())
			return false;
		return isDrawnOnPovView();
	}

	public boolean sourceLocatorIsCostationedWithLocator(RvLocator locator) {
		if(locator == null)
			return false;
		// Co-stationing is a name comparison with the item's source locator name; an unset name is
		// compared as "".
		return locator.hasSameName(sourceLocatorName());
	}

	public boolean fulfilsDisplayDetailedCriteria(RvPanel panel) {
		// The threshold is the global one from the app state, through displayDistanceThreshold.
		return RvDEItemHelper.fulfilsDisplayDetailedCriteria(this, getRelatedProject(), panel, displayDistanceThreshold());
	}







	@Override
	public String readFromStringDum(String[] lines) {
		// Parses an ASCII item record into fields and returns the SPECIFIC DATA text for the
		// subclass to parse, or null for null input. Comments are applied at the end, without
		// events.
		if(lines == null)
			return null;
		String line = null;
		boolean bDone = false;
		boolean bDone2 = false;
		String[] tmpSplit;
		int ctrLine = 0;
		String specificData = "";
		String comments = "";
		while(!bDone) {
			if(ctrLine >= lines.length) {
				bDone = true;
				break;
			}
			line = lines[ctrLine];
			// Tag and value are split at "::". The value is kept only when there are exactly two
			// parts, so a value that itself contains "::" reads as empty. Example: "NAME:: Pump"
			// gives the tag "NAME" and, after trimming, the value "Pump".
			tmpSplit = line.split("::");
			String tag = tmpSplit[0];
			String dataStr = tmpSplit.length == 2 ? tmpSplit[1] : "";
			dataStr = dataStr.trim();
			switch(tag) {
			case "ITEM END":
				bDone = true;
				break;
			// Lines up to END SPECIFIC DATA are joined with newlines; the END line itself is not
			// included.
			case "SPECIFIC DATA":
				specificData = "";
				bDone2 = false;
				while(!bDone2) {
					if(ctrLine >= lines.length) {
						bDone2 = true;
						bDone = true;
					} else {
						ctrLine += 1;
						line = lines[ctrLine];
						if(line.equals("END SPECIFIC DATA"))
							bDone2 = true;
						else 
							if(specificData.equals(""))
								specificData = line;
						else
							specificData = specificData + "\n" + line;
					}
				}
				break;
			case "ATTACHED FILE":
				m_attachedFileName = dataStr;
				break;
			case "COMMENTS":

				comments = "";
				bDone2 = false;
				while(!bDone2) {
					if(ctrLine >= lines.length) {
						bDone2 = true;
						bDone = true;
					} else {
						ctrLine += 1;
						line = lines[ctrLine];
						if(line.equals("END COMMENTS")) {
							bDone2 = true;
						} else {
							if(comments.equals(""))
								comments = line;
							else
								comments = comments + "\n" + line;
						}

					}
				}
				break;
			case "DATE CREATION":
				// Dates are stored as milliseconds since the epoch.
				m_dateCreation = new Date(Long.parseLong(dataStr));
				break;
			case "DATE LAST MODIFIED":
				m_dateLastModified = new Date(Long.parseLong(dataStr));
				break;
			case "ALLOW COMMENT EDITING":
				setAllowsCommentsEditing(dataStr.equals("1"));
				break;
			case "DISPLAYED BY DEFAULT":
				setDrawnByDefault_DUM(dataStr.equals("1"));
				break;
			case "DISPLAYED IN 3D":
				setDrawnOn3DView(dataStr.equals("1"), false);
				break;
			case "DISPLAYED IN TOP VIEW":
				setDrawnOnTopView(dataStr.equals("1"), false);
				break;
			case "DISPLAYED IN POV VIEW":
				setDrawnOnPovView(dataStr.equals("1"), false);
				break;
			case "PICKING CONTRIBUTOR":
				setPickingContributor(dataStr.equals("1"), false);
				break;
			// Ids are parsed as int, so a malformed value throws NumberFormatException out of this
			// method.
			case "GROUP ID":
				m_itemGroupId = Integer.parseInt(dataStr);
				break;
			case "ID":
				setIdForced_DUM(Integer.parseInt(dataStr));
				break;
			// The older SOURCE LOCATOR NAME tag is accepted too. The text null, in any case,
			// becomes an empty name.
			case "SOURCE LOCATOR NAME":
			case "ATTACHED LOCATOR NAME":
				m_srcLocatorName = dataStr;
				if(m_srcLocatorName.toLowerCase().equals("null"))
					m_srcLocatorName = "";
				break;
			case "CREATOR ID":
				m_creatorId = Integer.parseInt(dataStr);
				break;
			case "CREATOR NAME":
				m_creatorName = dataStr;
				break;
			case "NAME":
				m_name = dataStr;
				break;
			case "HYPERLINK":
				m_hyperPath = new HyperPath(dataStr, URI.class);
				break;
			case "SITE STRUCTURE NODE PATH":
				m_siteStructureNodePath = dataStr;
				break;
			// The metadata set is replaced only when END METADATA is reached; a record cut off
			// before that keeps the existing set.
			case "METADATA":
				String metadataStr = "";
				bDone2 = false;
				while(!bDone2) {
					if(ctrLine >= lines.length) {
						bDone2 = true;
						bDone = true;
					} else {
						ctrLine += 1;
						line = lines[ctrLine];
						if(line.equals("END METADATA")) {
							bDone2 = true;
							setMetadataSet(new RvMetadataSet());
							getMetadataSet().fromString(metadataStr);
						} else {
							if(metadataStr.equals(""))
								metadataStr = line;
							else
								metadataStr = metadataStr + "\n" + line;
						}

					}
				}
				break;
			default:
				break;
			}
			// Block loops stop on their END line, so this step moves past it to the next tag.
			++ctrLine;
		}
		setComments(comments, false, false);
		return specificData;
	}

	public void writeASCII(PrintWriter out) {
		// Writes the record in an order readFromStringDum accepts. Booleans are written as 1 or 0,
		// matching its test for "1".
		out.println("ITEM");
		out.println("CLASSNAME:: " + this.getClass().getName());
		out.println("CLASSID:: " + String.valueOf(classId()));
		out.println("ID:: " + String.valueOf(m_id));
		out.println("GROUP ID:: " + String.valueOf(m_itemGroupId));
		out.println("ATTACHED LOCATOR NAME:: " + (m_srcLocatorName != null ? m_srcLocatorName : ""));
		out.println("CREATOR ID:: " + m_creatorId);
		out.println("CREATOR NAME:: " + m_creatorName);
		out.println("NAME:: " + m_name);
		{
			int val = isDrawnOn3DView() ? 1 : 0;
			out.println("DISPLAYED IN 3D:: " + val); 
		}
		{
			int val = isDrawnOnTopView() ? 1 : 0;
			out.println("DISPLAYED IN TOP VIEW:: " + val); 
		}
		{
			int val = isDrawnOnPovView() ? 1 : 0;
			out.println("DISPLAYED IN POV VIEW:: " + val); 
		}
		{
			int val = isDrawnByDefault() ? 1 : 0;
			out.println("DISPLAYED BY DEFAULT:: " + val); 
		}
		{
			int val = isPickingContributor() ? 1 : 0;
			out.println("PICKING CONTRIBUTOR:: " + val); 
		}
		// Comments are written raw between the block tags, so multi-line comments keep their
		// newlines.
		out.println("COMMENTS");
		out.println(m_comments);
		out.println("END COMMENTS");
		out.println("HYPERLINK:: " + m_hyperPath);

		int val = allowsCommentsEditing() ? 1 : 0;
		out.println("ALLOW COMMENT EDITING:: " + val);

		String str;
		if(m_attachedFileName != null)
			str = m_attachedFileName;
		else
			str = "";

		out.println("ATTACHED FILE:: " + str);
		if(m_siteStructureNodePath != null)
			str = m_siteStructureNodePath;
		else
			str = "";
		out.println("SITE STRUCTURE NODE PATH:: " + str);
		out.println("SOURCE LOCATOR ACQUISITION KEY:: " + str);
		out.println("SPECIFIC DATA");
		// Specific data holds getMyDescription(): subclass lines, then display lines, then pivot
		// lines.
		out.println(getMyDescription());
		out.println("END SPECIFIC DATA");

		// The METADATA block is left out when the set is empty.
		if(!getMetadataSet().isEmpty()) {
			out.println("METADATA");
			out.println(getMetadataSet().serialize());
			out.println("END METADATA");
		}
		out.println("ITEM END");
	}

	public static RvConfigurationManager readASCII(List<String> lines, RvMutable.Int iLine) {
		// Reads one item record from lines into a configuration manager keyed by tag. It starts at
		// iLine and leaves iLine just past ITEM END, so the caller can continue with the next
		// record.
		RvConfigurationManager mgr = new RvConfigurationManager();
		boolean bDoneItemDesc = false;
		while(!bDoneItemDesc) {	    	    			
			if(iLine.get() >= lines.size()) {
				bDoneItemDesc = true;
				break;
			}
			String line = lines.get(iLine.get());
			// The index advances before the line is parsed, null lines included, and null lines
			// are then skipped.
			iLine.increment();
			if(line == null) {
				continue;
			}
			// ":: ".trim() is "::", the same separator readFromStringDum uses.
			String[] keyVal = RvDEItemGroup.getKeyVal(line, ":: ".trim());

			String tag = keyVal[0];
			String dataStr = keyVal[1];
			switch(tag) {
			case "ITEM END":
				bDoneItemDesc = true;
				break;
			case "COMMENTS":
			case "METADATA":
			case "SPECIFIC DATA":
				String tagEnd = "";
				if(tag.equals("COMMENTS"))
					tagEnd = "END COMMENTS";
				else if(tag.equals("METADATA"))
					tagEnd = "END METADATA";
				else if(tag.equals("SPECIFIC DATA"))
					tagEnd = "END SPECIFIC DATA";


				// Block content is read up to the matching END tag and stored under the begin tag.
				dataStr = RvDEItemGroup.readStringFieldASCII(lines, iLine, tagEnd);
				mgr.setConfigurationItem(tag, dataStr);
				break;
			default:
				mgr.setConfigurationItem(tag, dataStr);
				break;
			}
		}
		return mgr;
	}

	

	public void copyAttachedData(String outputDirectory) {
	}

	public final boolean writeBinary(@NotNull WriteBinaryParameters params) {
		// Writes the generic fields in an order that readBinaryGeneric mirrors field by field,
		// then the item-specific block, and returns false on failure. A field added or moved on
		// one side must be matched on the other, or every following field is misread.
		final String formatVersion = params.getVersionIdSanitized();

		// Groups renumbered for this output are looked up in the params map; otherwise the stored
		// group id is written. Both kinds of id are narrowed to int.
		final Long groupIdInMap = params.getGroupIdInMap(m_itemGroup);
		final int groupId = (int)(groupIdInMap != null ? groupIdInMap : m_itemGroupId);

		DataOutputStream dataOut = params.getDataOut();
		try {
			switch (formatVersion) {
			case "v1.0" :
				// In v1.0 the class id leads the record; readBinaryGeneric starts at the id that
				// follows it.
				dataOut.writeInt(classId());
				dataOut.writeInt((int)m_id);
				dataOut.writeInt(groupId);

				dataOut.writeUTF(m_srcLocatorName != null ? m_srcLocatorName : "");
				dataOut.writeInt(m_creatorId);
				dataOut.writeUTF(m_creatorName != null ? m_creatorName : "");
				dataOut.writeLong(m_dateCreation != null ? m_dateCreation.getTime() : 0l);
				Date dateModified = dateLastModified();
				dataOut.writeLong(dateModified != null ? dateModified.getTime() : 0l);
				dataOut.writeUTF(m_name != null ? m_name : "");

				dataOut.writeBoolean(isPickingContributor());

				dataOut.writeUTF(m_comments != null ? m_comments : "");
				dataOut.writeUTF(m_hyperPath != null ? m_hyperPath.toString() : "");

				// Copies the hyperlinked file into the output directory when requested, before the
				// attached file name is written.
				saveAttachedFile(params.isCopyAttachedData(), params.getOutputDirectory());
				dataOut.writeUTF(m_attachedFileName != null ? m_attachedFileName : "");

				// The metadata serializer receives this item through params.
				params.setProvider(this);
				dataOut.writeUTF(getMetadataSet().serialize(params));
				break;

			default :
				VersionNumber versionNumber = params.getVersionNumber();
				// Later versions write the class id through the legacy manager, which takes the
				// version number into account; a failure ends the write.
				if(!RvDEItemLegacyManager.writeBinaryClassId(dataOut, classId(), versionNumber)) {
					Rvlog.logger.error("Unable to write : " + getName() + " of class " + getClass().getName() + " (classId=" + classId() + ")");
					return false;
				}

				// The light format keeps only the id, group, creation date, name with additional
				// info, and the override color.
				if(params.getFormat().equals("light")) {
					dataOut.writeInt((int)m_id);
					dataOut.writeInt(groupId);
					dataOut.writeLong(m_dateCreation != null ? m_dateCreation.getTime() : 0l);
					String nameAndAdditionalInfo = m_name != null ? m_name : "";
					String additionalInfoStr = getAdditionalInfo();
					if(!RvUtil.isNullOrEmpty(additionalInfoStr)) {
						nameAndAdditionalInfo += "__AdditionalInfos__" + additionalInfoStr;
					}
					dataOut.writeUTF(nameAndAdditionalInfo);	

					// v1.1 records carry no override color. Later versions write a presence flag,
					// followed by the RGB int when present.
					if (!formatVersion.equals("v1.1"))
					{
						dataOut.writeBoolean(m_overrideColor != null);
						if (m_overrideColor != null) {
							dataOut.writeInt(m_overrideColor.getRGB());
						}
					}
				} else {
					dataOut.writeInt((int)m_id);
					dataOut.writeInt(groupId);
					dataOut.writeUTF(m_srcLocatorName != null ? m_srcLocatorName : "");

					dataOut.writeInt(m_creatorId);
					dataOut.writeUTF(m_creatorName != null ? m_creatorName : "");
					dataOut.writeLong(m_dateCreation != null ? m_dateCreation.getTime() : 0l);
					dateModified = dateLastModified();
					dataOut.writeLong(dateModified != null ? dateModified.getTime() : 0l);
					dataOut.writeUTF(m_name != null ? m_name : "");

					if (!formatVersion.equals("v1.1"))
					{
						dataOut.writeBoolean(m_overrideColor != null);
						if (m_overrideColor != null) {
							dataOut.writeInt(m_overrideColor.getRGB());
						}
					}

					// Written as 0 where readBinaryGeneric reads a count of (string, boolean)
					// pairs, so no pairs follow.
					int val = 0;
					dataOut.writeInt(val);

					dataOut.writeBoolean(isDrawnOn3DView());

					dataOut.writeBoolean(isDrawnOnTopView());

					dataOut.writeBoolean(isDrawnOnPovView());

					dataOut.writeBoolean(isDrawnByDefault());

					dataOut.writeBoolean(isPickingContributor());

					dataOut.writeUTF(m_comments != null ? m_comments : "");
					dataOut.writeUTF(m_hyperPath != null ? m_hyperPath.toString() : "");

					saveAttachedFile(params.isCopyAttachedData(), params.getOutputDirectory());

					dataOut.writeBoolean(allowsCommentsEditing());
					dataOut.writeUTF(m_attachedFileName != null ? m_attachedFileName : "");
					dataOut.writeUTF(m_siteStructureNodePath != null ? m_siteStructureNodePath : "");
					// Empty placeholder, matching the string readBinaryGeneric reads and discards
					// after the site path.
					dataOut.writeUTF("");
					params.setProvider(this);
					dataOut.writeUTF(getMetadataSet().serialize(params));
					
					dataOut.writeBoolean(isNameOverlayShown());
					dataOut.writeBoolean(isCommentOverlayShown());
					
					// Read back as the has-transparency flag; false means no transparency float
					// follows.
					dataOut.writeBoolean(false);

					// An empty handler record is written when there is no handler, so the reader
					// always finds one.
					if (overlayCommentHandler() != null)
						overlayCommentHandler().writeBinary(dataOut);
					else
						RvOverlayCommentHandler.writeBinaryEmptyRecord(dataOut);
					
					// Additional info (user pivots and subclass info) is always written, as ""
					// when empty.
					String additionalInfoStr = getAdditionalInfo();
					if(!RvUtil.isNullOrEmpty(additionalInfoStr)) {
						dataOut.writeUTF(additionalInfoStr);
					} else {
						dataOut.writeUTF("");
					}

					
				}
			}

		} catch(Exception e) {
			// Also catches writeUTF's failure on strings longer than 65535 encoded bytes, such as
			// very long comments.
			Rvlog.logger.error("writeBinary failed for item {} of type {} \n {}", getName(), type(), Rvlog.toString(e));
			return false;
		}

		boolean bCouldWriteFast = false;
		// for transient items, the item-specific bytes can be copied directly from the transient buffer
		// when it was read with the same version and format
		boolean bCanPossiblyUseByteArray = false;
		if(RvDE.isTransient(this)) {
			// Fast-path candidates: transient items whose specific-block offsets were recorded,
			// fit in an int and enclose a non-empty block.
			bCanPossiblyUseByteArray = 
					getTransientBufferSpecificStartIndex() != -1 && getTransientBufferEndIndex() != -1 && 
					getTransientBufferEndIndex() < Integer.MAX_VALUE && // large files cannot be written fast
					getTransientBufferEndIndex() > getTransientBufferSpecificStartIndex();
		}
		if(bCanPossiblyUseByteArray) {
			RvTransientData transientData = getRelatedTransientData();
			// The raw bytes can be reused only when the buffer was read with the same version id
			// and internal format as those being written.
			if(transientData != null && transientData.buffer != null && 
					RvUtil.stringEqual(transientData.versionId, params.getVersionId(), false) && 
					RvUtil.stringEqual(transientData.internalFormat, params.getFormat(), false)) {
				// Example: a specific block from offset 1200 to 1800 copies 600 bytes unchanged.
				int len = (int)(getTransientBufferEndIndex() - getTransientBufferSpecificStartIndex());
				try {
					dataOut.write(transientData.buffer, (int)getTransientBufferSpecificStartIndex(), len);
					bCouldWriteFast = true;
				} catch (IOException e) {
					Rvlog.logger.error("error in writeBinary");
					Rvlog.logger.error(Rvlog.toString(e));
					return false;
				}
			}

		}

		// Otherwise the subclass serializes its own data.
		if(!bCouldWriteFast)
			writeBinarySpecificData(params);
		return true;
	}



	// ===============
	// PRIVATE METHODS
	// ===============

	private RvUtil.Result saveAttachedFile(boolean bCopyAttachedData, Path dirOutput) throws IOException {
		// The file copied is the one behind the hyperlink, not the attached file. Nothing is done
		// without a hyperlink or when copying is not requested.
		if (RvUtil.isNullOrEmpty(m_hyperPath)) {
			return RvUtil.Result.SKIP;
		}
		else if (bCopyAttachedData && m_hyperPath.toFile() != null) {
			// The copy is placed in dirOutput under the hyperlinked file's name, renamed with the
			// item id.
			dirOutput = dirOutput.resolve(m_hyperPath.getPath().getFileName());
			dirOutput = RvUtilFile.getRenamed(dirOutput, String.valueOf(id()));
			if (RvUtilFile.copyFile(dirOutput, m_hyperPath.getPath())) {
				return RvUtil.Result.SUCCESS;
			}
			else {
				return RvUtil.Result.FAIL;
			}
		}
		return RvUtil.Result.SKIP;
	}

	private String getAdditionalInfo() {
		// Each user pivot becomes a "PIVOT::<serialized>" line, followed by the subclass's own
		// info. Every piece ends with a newline, and readAdditionalInfo parses them back.
		String additionalInfoStr = "";

		if (!RvUtil.isNullOrEmpty(m_localUserDefinedPivots)) {
			for (RvPivot pivot : m_localUserDefinedPivots) {
				additionalInfoStr += "PIVOT::" + pivot.toStringSerialize() + "\n";
			}
		}
		String specificInfo = getSpecificAdditionalInfo();
		if (!RvUtil.isNullOrEmpty(specificInfo)) {
			additionalInfoStr += specificInfo + "\n";
		}

		return additionalInfoStr;
	}

	public String getSpecificAdditionalInfo() {
		return null;
	}

	public abstract void writeBinarySpecificData(@NotNull WriteBinaryParameters param);

	/**
	 * Read generic and specific items data (calling this function instead of calling readBinaryGeneric and readBinarySpecificData from extern avoid messing with transient buffer start and end indexes)
	 * @param dis
	 * @param versionId
	 * @param format
	 * @param bSkipGeneric
	 * @param textureRootPath optional root path passed to readBinarySpecificData
	 */
	public void readBinary(DataInputStream dis, String versionId, String format, boolean bSkipGeneric, @Nullable Path textureRootPath) {
		// Offsets are recorded only for a CountingDataInputStream; with any other stream they keep
		// their previous values.
		long startIndexGeneric = -1;
		if (dis instanceof CountingDataInputStream cdis) {
			startIndexGeneric = cdis.getByteCount();
			setTransientBufferStartIndex(startIndexGeneric);
		}

		// Reading generic and specific data through this one method keeps the three offsets
		// aligned with the actual record bytes.
		readBinaryGeneric(dis, versionId, format, bSkipGeneric);

		long startIndexSpecific = -1;
		if (dis instanceof CountingDataInputStream cdis) {
			startIndexSpecific = cdis.getByteCount();
			setTransientBufferSpecificStartIndex(startIndexSpecific);
		}

		readBinarySpecificData(dis, versionId, format, textureRootPath);

		long endIndex = -1;
		if (dis instanceof CountingDataInputStream cdis) {
			endIndex = cdis.getByteCount();
			setTransientBufferEndIndex(endIndex);
		}
	}

	protected void readBinaryGeneric(DataInputStream dis, String versionId, String format, boolean bSkipGeneric) {
		if (dis == null) {
			return;
		}
		// The version is trimmed and lower-cased, and a null version is read as v1.0. Any unknown
		// version takes the v1.1 path, including its later-version branches.
		String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
		try {
			switch (formatVersion) {
				case "v1.0":
					// When skipping, the same fields are read and dropped so the stream stays
					// positioned at the specific data.
					if (!bSkipGeneric) {
						setIdForced_DUM(RvIoBinaryRV3D.readInt(dis, "m_id"));
						m_itemGroupId = RvIoBinaryRV3D.readInt(dis, "m_itemGroupId");
						m_srcLocatorName = RvIoBinaryRV3D.readUTF(dis, "m_srcLocatorName");
						m_creatorId = RvIoBinaryRV3D.readInt(dis, "m_creatorId");
						m_creatorName = RvIoBinaryRV3D.readUTF(dis, "m_creatorName");
						m_dateCreation = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateCreation"));
						m_dateLastModified = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateLastModified"));
						m_name = RvIoBinaryRV3D.readUTF(dis, "m_name");
						setPickingContributor(RvIoBinaryRV3D.readBoolean(dis, "m_pickingContributor"), false);
						m_comments = RvIoBinaryRV3D.readUTF(dis, "m_comments");
						m_hyperPath = new HyperPath(RvIoBinaryRV3D.readUTF(dis, "m_hyperPath"), URI.class);
						m_attachedFileName = RvIoBinaryRV3D.readUTF(dis, "m_attachedFileName");
						String metadataStr = RvIoBinaryRV3D.readUTF(dis, "metadataStr");
						if (metadataStr != null && !metadataStr.equals("")) {
							setMetadataSet(new RvMetadataSet());
							getMetadataSet().fromString(metadataStr);
						}
					}
					else {
						dis.readInt();
						dis.readInt();
						dis.readUTF();
						dis.readInt();
						dis.readUTF();
						dis.readLong();
						dis.readLong();
						dis.readUTF();
						dis.readBoolean();
						dis.readUTF(); // m_comments
						dis.readUTF(); // m_hyperPath
						dis.readUTF(); // m_attachedFileName
						dis.readUTF(); // metadataStr
					}

					break;
				case "v1.1":
				default:
					if (format != null && format.equals("light")) {
						if (!bSkipGeneric) {
							setIdForced_DUM(RvIoBinaryRV3D.readInt(dis, "m_id"));
							m_itemGroupId = RvIoBinaryRV3D.readInt(dis, "m_itemGroupId");
							m_dateCreation = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateCreation"));
							// The light format stores no modification date, so it is set equal to
							// the creation date.
							m_dateLastModified = m_dateCreation;
							String nameAndAdditionalInfo = RvIoBinaryRV3D.readUTF(dis, "nameAndAdditionalInfo");
							// additional infos can be in the same field as name
							m_name = nameAndAdditionalInfo;
							// A name that contains the marker carries user pivots and subclass
							// info after it.
							if (nameAndAdditionalInfo.contains("__AdditionalInfos__")) {
								String[] tmpSplit = RvUtilText.splitOne(nameAndAdditionalInfo, "__AdditionalInfos__", true);
								m_name = tmpSplit[0];
								String additionalInfoStr = tmpSplit[1];
								readAdditionalInfo(additionalInfoStr);
							}
							// A stored default color is not kept, matching setOverrideColor, which
							// treats the default as no override.
							if (!formatVersion.equals("v1.1")) {
								boolean hasOverrideColor = RvIoBinaryRV3D.readBoolean(dis, "hasOverrideColor");
								if (hasOverrideColor) {
									int[] rgba = RvColorHelper.intToRGBA(RvIoBinaryRV3D.readInt(dis, "m_overrideColor"));
									if (!RvColorSettings.isDefaultColor(rgba[0], rgba[1], rgba[2], rgba[3])) {
										m_overrideColor = new java.awt.Color(rgba[0], rgba[1], rgba[2], rgba[3]);
									}
								}
							}
						}
						else {
							dis.readInt(); // m_id
							dis.readInt(); // m_itemGroupId
							dis.readLong(); // m_dateCreation
							dis.readUTF(); // nameAndAdditionalInfo
							if (!formatVersion.equals("v1.1")) {
								if (dis.readBoolean()) { // hasOverrideColor
									dis.readInt();// overrideColor
								}
							}
						}
					}
					else {
						if (!bSkipGeneric) {
							setIdForced_DUM(RvIoBinaryRV3D.readInt(dis, "m_id"));
							m_itemGroupId = RvIoBinaryRV3D.readInt(dis, "m_itemGroupId");
							m_srcLocatorName = RvIoBinaryRV3D.readUTF(dis, "m_srcLocatorName");
							m_creatorId = RvIoBinaryRV3D.readInt(dis, "m_creatorId");
							m_creatorName = RvIoBinaryRV3D.readUTF(dis, "m_creatorName");
							m_dateCreation = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateCreation"));
							m_dateLastModified = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateLastModified"));
							m_name = RvIoBinaryRV3D.readUTF(dis, "m_name");
							if (!formatVersion.equals("v1.1")) {
								boolean hasOverrideColor = RvIoBinaryRV3D.readBoolean(dis, "hasOverrideColor");
								if (hasOverrideColor) {
									int[] rgba = RvColorHelper.intToRGBA(RvIoBinaryRV3D.readInt(dis, "m_overrideColor"));
									if (!RvColorSettings.isDefaultColor(rgba[0], rgba[1], rgba[2], rgba[3])) {
										m_overrideColor = new java.awt.Color(rgba[0], rgba[1], rgba[2], rgba[3]);
									}
								}
							}
							// Each counted pair is read and discarded.
							int nbOrders = RvIoBinaryRV3D.readInt(dis, "nbOrders");
							for (int i = 0; i < nbOrders; i++) {
								RvIoBinaryRV3D.readUTF(dis, null);
								RvIoBinaryRV3D.readBoolean(dis, null);
							}
							// View flags are set without events.
							setDrawnOn3DView_DUM(RvIoBinaryRV3D.readBoolean(dis, "drawnOn3DView"));
							setDrawnOnTopView(RvIoBinaryRV3D.readBoolean(dis, "drawnOnTopView"), false);
							setDrawnOnPovView(RvIoBinaryRV3D.readBoolean(dis, "drawnOnPovView"), false);
							setDrawnByDefault_DUM(RvIoBinaryRV3D.readBoolean(dis, "drawnByDefault"));
							setPickingContributor(RvIoBinaryRV3D.readBoolean(dis, "m_pickingContributor"), false);
							m_comments = RvIoBinaryRV3D.readUTF(dis, "m_comments");
							m_hyperPath = new HyperPath(RvIoBinaryRV3D.readUTF(dis, "m_hyperPath"), URI.class);
							setAllowsCommentsEditing(RvIoBinaryRV3D.readBoolean(dis, "allowsCommentsEditing"));
							m_attachedFileName = RvIoBinaryRV3D.readUTF(dis, "m_attachedFileName");
							m_siteStructureNodePath = RvIoBinaryRV3D.readUTF(dis, "m_siteStructureNodePath");
							RvIoBinaryRV3D.readUTF(dis, null);
							String metadataStr = RvIoBinaryRV3D.readUTF(dis, "metadataStr");
							if (metadataStr != null && !metadataStr.equals("")) {
								setMetadataSet(new RvMetadataSet());
								getMetadataSet().fromString(metadataStr);
							}

							setDisplayOverlayName(RvIoBinaryRV3D.readBoolean(dis, "displayOverlayName"), false, false);
							setDisplayOverlayComments(RvIoBinaryRV3D.readBoolean(dis, "displayOverlayComments"), false, false);
							// Applied through setOverriddenTransparency, which builds the override
							// from the current basis color.
							if (RvIoBinaryRV3D.readBoolean(dis, "hasOverriddenTransparency")) {
								setOverriddenTransparency(RvIoBinaryRV3D.readFloat(dis, "overriddenTransparency"), false);
							}

							// read comment handler
							RvOverlayCommentHandler handler = new RvOverlayCommentHandler(this);
							handler.readBinary(dis, versionId, bSkipGeneric);
							m_commentHandler = !handler.isEmpty() ? handler : null;

							// Always present in this format; readAdditionalInfo adds the user
							// pivots it contains.
							String additionalInfoStr = RvIoBinaryRV3D.readUTF(dis, "additionalInfoStr");
							readAdditionalInfo(additionalInfoStr);
						}
						else {
							dis.readInt(); // m_id
							dis.readInt(); // m_itemGroupId
							dis.readUTF(); // m_srcLocatorName
							dis.readInt(); // m_creatorId
							dis.readUTF(); // m_creatorName
							dis.readLong(); // m_dateCreation
							dis.readLong(); // m_dateLastModified
							dis.readUTF(); // m_name
							if (!formatVersion.equals("v1.1")) {
								if (dis.readBoolean()) { // hasOverrideColor
									dis.readInt();// overrideColor
								}
							}
							int nbOrders = dis.readInt();
							for (int i = 0; i < nbOrders; i++) {
								dis.readUTF();
								dis.readBoolean();
							}
							dis.readBoolean(); // drawnOn3DView
							dis.readBoolean(); // drawnOnTopView
							dis.readBoolean(); // drawnOnPovView
							dis.readBoolean(); // drawnByDefault
							dis.readBoolean(); // m_pickingContributor
							dis.readUTF(); // m_comments
							dis.readUTF(); // m_hyperPath
							dis.readBoolean(); // allowsCommentsEditing
							dis.readUTF(); // m_attachedFileName
							dis.readUTF(); // m_siteStructureNodePath
							dis.readUTF();
							dis.readUTF(); //  metadataStr
							dis.readBoolean(); // displayOverlayName
							dis.readBoolean(); // displayOverlayComments
							if (dis.readBoolean()) { // hasOverriddenTransparency
								dis.readFloat(); // overriddenTransparency
							}
							// trash comment handler
							RvOverlayCommentHandler handler = new RvOverlayCommentHandler(this);
							// The handler's bytes must still be read so that the next field lines
							// up.
							handler.readBinary(dis, versionId, bSkipGeneric);
							dis.readUTF(); // additionalInfoStr
						}
					}
					break;
			}
		}
		catch (Exception e) {
			// Only logged. Fields read before the failure keep their new values, and the stream
			// stays wherever the failure happened.
			Rvlog.logger.error("readBinary failed for item " + getName() + " of type " + type());
		}
	}

	private void readAdditionalInfo(String additionalInfoStr) {
		if (additionalInfoStr == null) {
			return;
		}

		// Every line that contains PIVOT becomes a user pivot built from the text after "::". All
		// lines then go to the subclass hook, pivot lines included.
		String[] lines = additionalInfoStr.split("\n");
		for (String line : lines) {
			if (line.contains("PIVOT")) {
				String[] tmpSplit = line.split("::");
				RvPivot pivot = RvPivot.fromString(tmpSplit[1].trim());
				addLocalUserDefinedPivot_DUM(pivot);
			}
		}

		readSpecificAdditionalInfo(lines);
	}

	public void readSpecificAdditionalInfo(String[] lines) {
		/* override if necessary */
	}

	public abstract boolean readBinarySpecificData(DataInputStream dis, String versionId, String format);

	/**
	 * Reads the specific data; the default implementation ignores textureRootPath
	 * @param textureRootPath optional root folder
	 * @return the result of readBinarySpecificData
	 */
	protected boolean readBinarySpecificData(DataInputStream dis, String versionId, String format, @Nullable Path textureRootPath) {
		// The default ignores the texture root path.
		return readBinarySpecificData(dis, versionId, format);
	}

	// =================================
	// Conversion from/to configurations
	// =================================
	@Deprecated
	public static void readBinaryGeneric(DataInputStream dis, String versionId, String format, RvConfigurationManager infoMgr) {
		if (dis == null) {
			return;
		}

		// Reads the same generic block as the instance method, but into a configuration manager.
		// Dates become java.sql.Date and booleans become Integer 1 or 0, which are the types
		// instantiateFromDBRecord casts them to.
		String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
		try {
			switch (formatVersion) {
				case "v1.0":
					infoMgr.setConfigurationItem("ID", dis.readInt());
					infoMgr.setConfigurationItem("GROUPID", dis.readInt());
					infoMgr.setConfigurationItem("SRCLOCATORNAME", dis.readUTF());
					infoMgr.setConfigurationItem("CREATORID", dis.readInt());
					infoMgr.setConfigurationItem("CREATORNAME", dis.readUTF());
					infoMgr.setConfigurationItem("DATECREATION", new java.sql.Date(new Date(dis.readLong()).getTime()));
					infoMgr.setConfigurationItem("DATELASTMODIFIED", new java.sql.Date(new Date(dis.readLong()).getTime()));
					infoMgr.setConfigurationItem("NAME", dis.readUTF());
					infoMgr.setConfigurationItem("PICKINGCONTRIBUTOR", dis.readBoolean() ? 1 : 0);
					infoMgr.setConfigurationItem("COMMENTS", dis.readUTF());
					infoMgr.setConfigurationItem("HYPERLINK", dis.readUTF());
					infoMgr.setConfigurationItem("ATTACHEDFILE", dis.readUTF());
					String metadataStr = dis.readUTF();
					// Metadata is parsed and serialized again before being stored, so the stored
					// text is in the set's own serialized form.
					if (metadataStr != null && !metadataStr.equals("")) {
						RvMetadataSet metadataSet = new RvMetadataSet();
						metadataSet.fromString(metadataStr);
						String str = metadataSet.serialize();
						if (str == null) {
							str = "";
						}
						infoMgr.setConfigurationItem("METADATA", str);
					}
					break;
				case "v1.1":
				default:
					if (format != null && format.equals("light")) {
						infoMgr.setConfigurationItem("ID", dis.readInt());
						infoMgr.setConfigurationItem("GROUPID", dis.readInt());
						infoMgr.setConfigurationItem("DATECREATION", new java.sql.Date(new Date(dis.readLong()).getTime()));
						// Light records store no modification date, so the creation date is
						// reused.
						infoMgr.setConfigurationItem("DATELASTMODIFIED", infoMgr.getConfigurationItem("DATECREATION"));
						infoMgr.setConfigurationItem("NAME", dis.readUTF());
						if (!formatVersion.equals("v1.1")) {
							// The override color is read only to advance the stream; it is not
							// stored.
							boolean hasOverrideColor = dis.readBoolean();
							if (hasOverrideColor) {
								int[] rgba = RvColorHelper.intToRGBA(dis.readInt());
								new java.awt.Color(rgba[0], rgba[1], rgba[2], rgba[3]);
							}
						}
					}
					else {
						infoMgr.setConfigurationItem("ID", dis.readInt());
						infoMgr.setConfigurationItem("GROUPID", dis.readInt());
						infoMgr.setConfigurationItem("SRCLOCATORNAME", dis.readUTF());
						infoMgr.setConfigurationItem("CREATORID", dis.readInt());
						infoMgr.setConfigurationItem("CREATORNAME", dis.readUTF());
						infoMgr.setConfigurationItem("DATECREATION", new java.sql.Date(new Date(dis.readLong()).getTime()));
						infoMgr.setConfigurationItem("DATELASTMODIFIED", new java.sql.Date(new Date(dis.readLong()).getTime()));
						infoMgr.setConfigurationItem("NAME", dis.readUTF());
						if (!formatVersion.equals("v1.1")) {
							boolean hasOverrideColor = dis.readBoolean();
							if (hasOverrideColor) {
								int[] rgba = RvColorHelper.intToRGBA(dis.readInt());
								new java.awt.Color(rgba[0], rgba[1], rgba[2], rgba[3]);
							}
						}
						// Discarded pairs, as in the instance reader.
						int nbOrders = dis.readInt();
						for (int i = 0; i < nbOrders; i++) {
							dis.readUTF();
							dis.readBoolean();
						}
						infoMgr.setConfigurationItem("DISPLAYEDIN3D", dis.readBoolean() ? 1 : 0);
						infoMgr.setConfigurationItem("DISPLAYEDINTOPVIEW", dis.readBoolean() ? 1 : 0);
						infoMgr.setConfigurationItem("DISPLAYEDINPOVVIEW", dis.readBoolean() ? 1 : 0);
						infoMgr.setConfigurationItem("DISPLAYEDBYDEFAULT", dis.readBoolean() ? 1 : 0);
						infoMgr.setConfigurationItem("PICKINGCONTRIBUTOR", dis.readBoolean() ? 1 : 0);
						infoMgr.setConfigurationItem("COMMENTS", dis.readUTF());
						infoMgr.setConfigurationItem("HYPERLINK", dis.readUTF());
						infoMgr.setConfigurationItem("ALLOWCOMMENTEDITING", dis.readBoolean() ? 1 : 0);
						infoMgr.setConfigurationItem("ATTACHEDFILE", dis.readUTF());
						infoMgr.setConfigurationItem("SITENODEPATH", dis.readUTF());
						dis.readUTF();
						metadataStr = dis.readUTF();
						if (metadataStr != null && !metadataStr.equals("")) {
							RvMetadataSet metadataSet = new RvMetadataSet();
							metadataSet.fromString(metadataStr);
							String str = metadataSet.serialize();
							if (str == null) {
								str = "";
							}
							infoMgr.setConfigurationItem("METADATA", str);
						}
						dis.readBoolean();// m_displayOverlayName
						dis.readBoolean();// m_displayOverlayComments
						boolean hasOverriddenTransparency = dis.readBoolean();
						if (hasOverriddenTransparency) {
							dis.readFloat();
						}
						// A handler without an owner is used only to read past its record.
						RvOverlayCommentHandler handler = new RvOverlayCommentHandler(null);
						handler.readBinary(dis, versionId, false);
						// Additional info is kept raw under ADDITIONALINFOSTR.
						infoMgr.setConfigurationItem("ADDITIONALINFOSTR", dis.readUTF());
					}
					break;
			}
		}
		catch (Exception e) {
			Rvlog.logger.error("readBinary failed => " + e.getMessage());
		}
	}


	/**
	 * Root branch group of an item's scene graph. It carries the item id and optional extra data,
	 * and newShapeManager stores the reference element as its user data.
	 */
	@SuppressWarnings("serial")
	public static class RvDEItemBranchGroup extends BranchGroup {

		/**
		 * Item ID corresponding to this branch group.
		 */
		private final long m_itemId;

		/**
		 * Additional data linked to the branch group
		 */
		private Object m_additionalData;

		public long getItemId() {
			return m_itemId;
		}

		public void setAdditionalData(final Object data) {
			m_additionalData = data;
		}

		public Object getAdditionalData() {
			return m_additionalData;
		}

		public RvDEItemBranchGroup(final long itemId) {
			super();
			m_itemId = itemId;
		}

		/**
		 * Get user data (=the item corresponding to this branch group)
		 */
		public RvDEItem getItem() {
			// Casts the user data, so a branch group whose user data is not an item throws
			// ClassCastException.
			return (RvDEItem) getUserData();
		}

	}
	
	
    /**
     * Fills the item from a configuration manager such as the one the static readBinaryGeneric
     * produces. Each field has its own try block, so a missing entry (null unboxing) or a wrong
     * type only skips that field, with a debug log. Only a failure while applying SPECIFICDATA
     * makes the method return false.
     */
    public boolean instantiateFromDBRecord(RvConfigurationManager mgr, RvSiteStructure siteStructure) {
		try {
			int val = ((Integer) mgr.getConfigurationItem("ID")).intValue();
			this.setIdForced_DUM(val);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			String str = (String) mgr.getConfigurationItem("NAME");
			this.name(str, false);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			int val = ((Integer) mgr.getConfigurationItem("GROUPID")).intValue();
			this.setItemGroupId_DUM(val);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		try {
			String str = (String) mgr.getConfigurationItem("SRCLOCATORNAME");
			this.m_srcLocatorName = str;
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			int val = ((Integer) mgr.getConfigurationItem("CREATORID")).intValue();
			this.setCreatorId(val, false);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			String str = (String) mgr.getConfigurationItem("CREATORNAME");
			this.setCreatorName(str);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			String str = (String) mgr.getConfigurationItem("SITENODEPATH");
			this.m_siteStructureNodePath = str;
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			Date aDate = (Date) mgr.getConfigurationItem("DATECREATION");
			this.setDateCreation(aDate);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		// A timestamp, when present, overrides the plain creation date read just before it.
		try {
			Timestamp timestamp = (Timestamp) mgr.getConfigurationItem("DATECREATIONTS");
			if(timestamp != null) {
				long milliseconds = timestamp.getTime();
				Date aDate = new Date(milliseconds);
				this.setDateCreation(aDate);
			}
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			Date aDate = (Date) mgr.getConfigurationItem("DATELASTMODIFIED");
			this.setDateLastModified_DUM(aDate);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		try {
			Timestamp timestamp = (Timestamp) mgr.getConfigurationItem("DATELASTMODIFIEDTS");
			if(timestamp != null) {
				long milliseconds = timestamp.getTime();
				Date aDate = new Date(milliseconds);
				this.setDateLastModified_DUM(aDate);
			}
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			int val = ((Integer) mgr.getConfigurationItem("DISPLAYEDINTOPVIEW")).intValue();
			boolean bVal = false;
			if(val == 1) {bVal = true;}
			this.setDrawnOnTopView(bVal, false);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			int val = ((Integer) mgr.getConfigurationItem("DISPLAYEDINPOVVIEW")).intValue();
			boolean bVal = false;
			if(val == 1) {bVal = true;}
			this.setDrawnOnPovView(bVal, false);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			int val = ((Integer) mgr.getConfigurationItem("DISPLAYEDBYDEFAULT")).intValue();
			boolean bVal = false;
			if(val == 1) {bVal = true;}
			this.setDrawnByDefault_DUM(bVal);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			String str = (String) mgr.getConfigurationItem("COMMENTS");
			this.m_comments = str;
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			int val = ((Integer) mgr.getConfigurationItem("ALLOWCOMMENTEDITING")).intValue();
			boolean bVal = false;
			if(val == 1) {bVal = true;}
			this.setAllowsCommentsEditing(bVal);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			String str = (String) mgr.getConfigurationItem("HYPERLINK");
			this.m_hyperPath = new HyperPath(str, URI.class);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			int val = ((Integer) mgr.getConfigurationItem("PICKINGCONTRIBUTOR")).intValue();
			boolean bVal = false;
			if(val == 1) {bVal = true;}
			this.setPickingContributor(bVal, false);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			int val = ((Integer) mgr.getConfigurationItem("DISPLAYEDIN3D")).intValue();
			boolean bVal = false;
			if(val == 1) {bVal = true;}
			this.setDrawnOn3DView_DUM(bVal);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		try {
			String str = (String) mgr.getConfigurationItem("ATTACHEDFILE");
			this.m_attachedFileName = str;
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			String str = (String) mgr.getConfigurationItem("METADATA");
				// Metadata is read into the item's existing set.
				this.getMetadataSet().fromString(str);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			// Without SPECIFICDATA the item keeps its subclass fields, and the method still
			// returns true.
			String str = (String) mgr.getConfigurationItem("SPECIFICDATA");
			if(str != null) {
				this.instantiateSpecificFieldsWithThisDescription(str, siteStructure);
			}
			return true;
		}
		catch(Exception e) {
			Rvlog.logger.error(this.toString() + Rvlog.toString(e));
			return false;
		}
    }
    
	@Override
	public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
		// Menu entries come from the app state's contextual menu manager; the result is null
		// without one.
		RvContextualMenuManager contextualMenuManager = this.appState() != null ? this.appState().contextualMenuManager() : null;
		if(contextualMenuManager != null) {
			return contextualMenuManager.getContextualMenuItemsRvDEItem(e);
		}
		return null;
	}
	
	public void addContextualMenuItems(ArrayList<RvConfigurationManager> contextualMenuItems) {
		// COMPONENT is copied from the first entry already in the list, or set to null for an
		// empty list.
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("ITEM", this);
		mgr.setConfigurationItem("COMPONENT", contextualMenuItems.size() > 0 ? contextualMenuItems.get(0).getConfigurationItem("COMPONENT") : null);
		if(this.appState() != null) {
			RvContextualMenuManager contextualMenuManager = this.appState().contextualMenuManager();
			if(contextualMenuManager != null) {
				mgr.setConfigurationItem("CONTEXTUAL MENU ITEMS", contextualMenuItems);
				// the manager is looked up for a method dedicated to this concrete class
				String methodName = "addContextualMenuItems_" + this.getClass().getSimpleName();
				// Example: an RvMeshItem looks for addContextualMenuItems_RvMeshItem, and the
				// method is called only when the manager has it.
				RvMethodHandler mh = new RvMethodHandler(methodName, contextualMenuManager);
				if(mh.getMethod(contextualMenuManager, mgr) != null) {
					mh.invokeMethodWithParameter(mgr);
				}
			}
		}
	}
	
	protected RvDEItemShapeManager newShapeManager(RvCanvas3D canvas, long shapeVersionId, long overlayShapeVersionId, Object referenceElement) {
		RvDEItemBranchGroup bg = new RvDEItemBranchGroup(this.id());
		// Java3D capabilities must be set before a node becomes live. These let the group be
		// detached, and its children be replaced or added, by the update methods later.
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		bg.setUserData(referenceElement);
		RvDEItemShapeManager mgrShapeBG = new RvDEItemShapeManager();
		mgrShapeBG.item = this;
		mgrShapeBG.itemBranchGroup = bg;
		mgrShapeBG.shapeVersionId = shapeVersionId;
		mgrShapeBG.overlayShapeVersionId = overlayShapeVersionId;
		mgrShapeBG.canvas = canvas;
		return mgrShapeBG;
	}
	
	public RvDEItemShapeManager createAndFillShapeManager(RvCanvas3D canvas, Object referenceElement) {
		// The shape manager records the current version ids, so later comparisons can tell when
		// the shape is out of date.
		RvDEItemShapeManager mgrShapeBG = this.newShapeManager(canvas, this.shapeVersionId, this.overlayShapeVersionId, referenceElement);
		this.addGeometryToShapeManager(mgrShapeBG);
		return mgrShapeBG;
	}
	
	public void addGeometryToShapeManager(@NotNull RvDEItemShapeManager mgrShapeBG) {
		// Subclass parameters are synchronized first. The geometry transform group is then created
		// (mask 1) and attached under the item branch group.
		this.synchronizeParametersWithAppState(false);
		RvDEItemBranchGroup bg = mgrShapeBG.itemBranchGroup;
		TransformGroup tg = this.doActionOnGeometryTransformGroup(mgrShapeBG, 1);
		bg.addChild(tg);
	}
	
	public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas) {
		return null;
	}
	
	public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int actionMask) {
		// Requires a manager, a placement matrix and a canvas; otherwise it returns false and
		// nothing changes.
		if(mgrShapeBG == null) {
			return false;
		}
		Matrices.Mat4f myMtx = this.getTransformationMatrixByRef();
		if(myMtx == null) {
			return false;
		}
		RvCanvas3D canvas = mgrShapeBG.canvas;
		if(canvas == null) {
			return false;
		}
		this.doActionOnGeometryTransformGroup(mgrShapeBG, actionMask);
		// After the update, every secondary child of the branch group is removed, leaving only the
		// primary geometry group.
		this.synchronizeSecondaryBranchGroups(mgrShapeBG);
		return true;
	}
	
	public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG) {
		// Returns true whether or not anything was updated.
		boolean bFonctionExists = true;
		if(mgrShapeBG == null) {
			return bFonctionExists;
		}
		RvCanvas3D canvas = mgrShapeBG.canvas;
		if(canvas == null) {
			return bFonctionExists;
		}
		// Mask 8 updates appearances only.
		this.doActionOnGeometryTransformGroup(mgrShapeBG, 8);
		this.synchronizeSecondaryBranchGroups(mgrShapeBG);
		return bFonctionExists;
	}
	
	protected void synchronizeSecondaryBranchGroups(RvDEItemShapeManager mgrShapeBG) {
		if(mgrShapeBG == null) {
			return;
		}
		RvCanvas3D canvas = mgrShapeBG.canvas;
		if(canvas == null) {
			return;
		}
		// Base behavior: remove every child that is not tagged primary.
		removeAllSecondaryBranchGroups(mgrShapeBG);
	}
	
	private TransformGroup getGeometryTransformGroup(RvDEItemShapeManager mgrShapeBG) {
		if(mgrShapeBG == null) {
			return null;
		}
		RvDEItemBranchGroup bg = mgrShapeBG.itemBranchGroup;
		if(bg.numChildren() == 0) {
			return null;
		}
		for(int i = 0; i < bg.numChildren(); i++) {
			Node node = bg.getChild(i);
			// Finds the child by its user-data tag. The creation path tags it
			// "PRIMARY;GEOMETRY;...", so the case-insensitive search for "geometry" matches it.
			if(node instanceof TransformGroup && node.getUserData() instanceof String && ((String) node.getUserData()).toLowerCase().contains("geometry")) {
				return (TransformGroup) node;
			}
		}
		return null;
	}
	
	public float getShapeScaleAdaptor() {
		return 1.0f;
	}
	
	public Matrices.Mat4f getCopyMatrixFromShapeToData() {
		Matrices.Mat4f myGeomMtx = this.getTransformationMatrixByRef();
		Matrices.Mat4f scaleMtx = null;
		// Scale factor between shape and data units. With the default of 1 only the item matrix is
		// used, and the scale entry stays null.
		float scaleAdaptor = this.getShapeScaleAdaptor();
		if(scaleAdaptor != 1.0f) {
			scaleMtx = RvMatrixTransformation.getIdentity4f();
			scaleMtx.setScale(scaleAdaptor);
		}
		return RvMatrixTransformation.prod(new Matrices.Mat4f[] {myGeomMtx, scaleMtx});
	}
	
	/**
	 * actionMask bits: 1 creates the transform group, 2 updates the transform,
	 * 4 updates the geometry, 8 updates the appearance.
	 */
	private TransformGroup doActionOnGeometryTransformGroup(RvDEItemShapeManager mgrShapeBG, int actionMask) {
		// Creation (bit 1) builds a new transform group and returns without looking at the other
		// bits. Otherwise the existing group is found and updated according to bits 2, 4 and 8.
		if(mgrShapeBG != null && mgrShapeBG.itemBranchGroup != null) {
			boolean bCreate = (actionMask & 1) != 0;
			TransformGroup tg = null;
			Matrices.Mat4f myGeomMtx = this.getCopyMatrixFromShapeToData();
			RvCanvas3D canvas = mgrShapeBG.canvas;
			Appearance appearance = this.getAppearance(canvas);
			if(bCreate) {
				tg = RvScenegraphHelper.createTG(myGeomMtx, false);
				tg.setUserData("PRIMARY;GEOMETRY;WITHOUT APPEARANCES");
				// Geometry is added with the create mask. doActionOnEmbeddedGeometries may retag
				// the group WITH APPEARANCES.
				this.doActionOnEmbeddedGeometries(tg, this.getGeometryInstance(), appearance, canvas, mgrShapeBG.itemBranchGroup.getUserData(), 1);
				// A satellite group, when provided, is appended last and tagged, so the update
				// path can find and replace it.
				BranchGroup satelliteBG = this.getLocalGeometrySatelliteBranchGroup(mgrShapeBG.canvas);
				if(satelliteBG != null) {
					satelliteBG.setUserData("SATELLITE");
					satelliteBG.setCapability(BranchGroup.ALLOW_DETACH);
					tg.addChild(satelliteBG);
				}
				return tg;
			}
			boolean bUpdateTransform = (actionMask & 2) != 0;
			boolean bUpdateGeometry = (actionMask & 4) != 0;
			boolean bUpdateAppearance = (actionMask & 8) != 0;
			tg = this.getGeometryTransformGroup(mgrShapeBG);
			if(tg == null) {
				return null;
			}
			// Transform updates copy the shape-to-data matrix, including any scale adaptor.
			if(bUpdateTransform) {
				Transform3D transform = new Transform3D();
				transform.set(myGeomMtx);
				tg.setTransform(transform);
			}
			// A group without children has nothing more to update.
			if(tg.numChildren() == 0) {
				return tg;
			}
			Shape3D mainShape = null;
			int satelliteIndex = -1;
			BranchGroup satelliteBG = null;
			// In the single-shape layout, child 0 is the main shape.
			Node node = tg.getChild(0);
			if(node instanceof Shape3D) {
				mainShape = (Shape3D) node;
			}
			// the satellite branch group, when present, is the last child
			node = mainShape != null && tg.numChildren() <= 1 ? null : tg.getChild(tg.numChildren() - 1);
			if(node instanceof BranchGroup && "SATELLITE".equals(node.getUserData())) {
				satelliteBG = (BranchGroup) node;
				satelliteIndex = tg.numChildren() - 1;
			}
			// The tag set at creation decides the update path: one shared shape, or one shape per
			// geometry.
			String geomInfoType = (String) tg.getUserData();
			if(geomInfoType == null) {
				return tg;
			}
			// Single-shape layout: geometry and appearance are reassigned on the one shape.
			if(geomInfoType.toLowerCase().contains("WITHOUT APPEARANCES".toLowerCase())) {
				if(mainShape != null) {
					if(bUpdateGeometry) {
						Object geomInstance = this.getGeometryInstance();
						RvGeometryManager.assignGeometryToShape(mainShape, geomInstance);
					}
					if(bUpdateAppearance) {
						mainShape.setAppearance(appearance);
					}
				}
			}
			else if(bUpdateGeometry) {
				// Per-geometry layout: only a geometry update (bit 4) rebuilds the shapes, each
				// with its own descriptor's appearance. Appearance-only updates leave these shapes
				// unchanged.
				Appearance appearanceIfNotSet = appearance;
				this.doActionOnEmbeddedGeometries(tg, this.getGeometryInstance(), appearanceIfNotSet, canvas, mgrShapeBG.itemBranchGroup.getUserData(), 4);
			}
			// The satellite is replaced at its old position, or appended when there was none;
			// errors are only logged.
			BranchGroup satelliteBGCurrent = this.getLocalGeometrySatelliteBranchGroup(mgrShapeBG.canvas);
			if(satelliteBGCurrent != null) {
				satelliteBGCurrent.setUserData("SATELLITE");
				satelliteBGCurrent.setCapability(BranchGroup.ALLOW_DETACH);
				try {
					if(satelliteIndex != -1) {
						tg.setChild(satelliteBGCurrent, satelliteIndex);
					}
					else {
						tg.addChild(satelliteBGCurrent);
					}
				}
				catch(Exception e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			}
			return tg;
		}
		return null;
	}
	
	public Shape3D getShapeReferenceItem(@NotNull RvDEItem itemReference, @NotNull RvCanvas3D canvas) {
		// Draws another item's geometry with this item's appearance and user data, while
		// pickability follows the reference item. Returns null when the reference has no geometry.
		Object referenceGeomInstance = itemReference.getGeometryInstance();
		if(referenceGeomInstance == null) {
			return null;
		}
		Shape3D shp = new Shape3D();
		RvGeometryManager.assignGeometryToShape(shp, referenceGeomInstance);
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		shp.setUserData(this);
		shp.setPickable(itemReference.isPickable());
		shp.setAppearance(this.getAppearance(canvas));
		return shp;
	}
	
	public Appearance getAppearance(@NotNull RvCanvas3D canvas) {
		// Selection here includes group selection and multiple selection. The assembly-part flag
		// is set only for selected items.
		boolean bIsSelected = this.belongsToCurrentSelection();
		boolean bIsHovered = this.isHoveredOrBelongsToHoveredAssembly();
		boolean bIsSelectedAssemblyPart = !bIsSelected ? false : this.isOrBelongsToAssembly();
		// The appearance key, the behavior for the canvas's panel, the transparency and the basis
		// color are passed to the display manager, which returns the appearance instance.
		RvDisplay3DManager.AppearanceParam appParam = new RvDisplay3DManager.AppearanceParam(this.getMyAppearanceKey(), true, canvas)
				.setSelected(bIsSelected)
				.setHovered(bIsHovered)
				.setAssemblyPart(bIsSelectedAssemblyPart)
				.setBehaviorType(this.getBehaviorType(canvas != null ? canvas.panel() : null))
				.setOverridenTransparency(this.overridenTransparency())
				.setBasisColor(this.getBasisColor());
		return appParam.getAppearanceInstance();
	}
	
	public void setPickableByJava(boolean val) {
		m_bIsPickableByJava = val;
	}
	
	public boolean isPickable() {
		// Pickable only when the status flag allows it, Java picking has been enabled, and the
		// item is not a deviation-analysis result.
		return m_statusFlag.isPickable() && m_bIsPickableByJava && !isDeviationAnalysisResult();
	}




	///////////////////////////////////////////////////////////////////
	// section : shapes

	
	/**
	 * Creates (action mask bit 1) or updates (action mask bit 4) the shapes of the group from the given geometry.
	 * A list of RvGeometryInstance where at least one instance has an appearance descriptor gets one shape
	 * per geometry with its own appearance; anything else gets a single shape using appearanceIfNotSet.
	 */
	private void doActionOnEmbeddedGeometries(Group tg, 
			Object geometry, Appearance appearanceIfNotSet, RvCanvas3D canvas, 
			Object sourceElement, int actionMask) {
		Shape3D shp = null;
		
		// Nothing happens for null geometry, or when neither creation nor a geometry update is
		// requested.
		if(geometry == null)
			return;
		
		boolean bCreate = (actionMask & 1) != 0;
		if(!bCreate) {
			boolean bUpdateGeometry = (actionMask & 4) != 0;
			if(!bUpdateGeometry)
				return;
		}
		
		boolean isGeometryWithEmbeddedAppearances = false;
		out:
		if(geometry instanceof List<?> theList && theList.size() > 0) {				
			// Only the class of the first element decides whether the list holds
			// RvGeometryInstance. The labeled break exits as soon as one appearance descriptor is
			// found.
			Class<?> srcDataType = theList.get(0).getClass();
			if(srcDataType == RvGeometryInstance.class) {
				// first case contains appearance
				@SuppressWarnings("unchecked")
				List<RvGeometryInstance> theListOfGeomInstances = (List<RvGeometryInstance>)geometry;
				for(RvGeometryInstance geom : theListOfGeomInstances) {
					if(geom.getAppearanceDescriptor() != null) {
						isGeometryWithEmbeddedAppearances = true;
						break out;
					}
				}
			}
		}

		
		// ALLOW_CHILDREN_WRITE is set if missing, since children must be replaceable later.
		if(isGeometryWithEmbeddedAppearances) {
			if(!tg.getCapability(Group.ALLOW_CHILDREN_WRITE))
				tg.setCapability(Group.ALLOW_CHILDREN_WRITE);
			tg.setUserData("PRIMARY;GEOMETRY;WITH APPEARANCES");

			@SuppressWarnings("unchecked")
			List<RvGeometryInstance> geomInstancesWithAppearances = (List<RvGeometryInstance>)geometry;
			int indexInTG = 0;
			for(RvGeometryInstance geomElem : geomInstancesWithAppearances) {
				Geometry geom = geomElem.getGeometry();
				// Null geometries are skipped before the index advances, in both paths, so update
				// positions stay aligned with the shapes that were created.
				if(geom == null)
					continue;

				RvAppearanceDescriptor appDesc = geomElem.getAppearanceDescriptor();
				// Instances without their own descriptor use the fallback appearance, and
				// descriptors resolve their textures from getTextureRootPath.
				Appearance appToApply = appDesc != null ? 
						appDesc.createAppearanceInstance(canvas, getTextureRootPath()) :
							appearanceIfNotSet;
				if(bCreate) {
					shp = new Shape3D();
					RvGeometryManager.assignGeometryToShape(shp, geom);
					shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
					shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
					shp.setUserData(sourceElement);
					shp.setPickable(this.isPickable());
					if(appToApply != null)
						shp.setAppearance(appToApply);
					tg.addChild(shp);
				} else {
					// An update matches shapes to geometries by child position; a missing or
					// non-shape child is skipped.
					Node node = indexInTG < tg.numChildren() ? tg.getChild(indexInTG) : null;
					shp = node != null && (node instanceof Shape3D) ? (Shape3D)node : null;
					if(shp != null) {
						RvGeometryManager.assignGeometryToShape(shp, geom);
						if(appToApply != null)
							shp.setAppearance(appToApply);
					}
					indexInTG++;
				}
			}
			
		}
		else {
			// 2nd case. No appearances set
			tg.setUserData("PRIMARY;GEOMETRY;WITHOUT APPEARANCES");
			// Single layout: one shape receives the whole geometry object. On update, child 0 is
			// cast to Shape3D.
			if(bCreate) {
				shp = new Shape3D();
				shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
				shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
				shp.setUserData(sourceElement);
				shp.setPickable(isPickable());
				shp.setAppearance(appearanceIfNotSet);
				tg.addChild(shp);				
			} else 
				shp = (Shape3D)tg.getChild(0);
			RvGeometryManager.assignGeometryToShape(shp, geometry);
			
		}
	}
	
	
	/**
	 * Removes every child of the item branch group whose user data doesn't contain "primary".
	 * @param mgrShapeBG
	 * @return false if there was nothing to do 
	 */
	private static boolean removeAllSecondaryBranchGroups(RvDEItemShapeManager mgrShapeBG) {
		// Children tagged primary stay and every other child is removed. After a removal the index
		// stays where it is, because the following children move down by one.
		if(mgrShapeBG == null)
			return false;
		RvDEItemBranchGroup bg = mgrShapeBG.itemBranchGroup;
		if(bg.numChildren() == 0)
			return false;

		boolean bDone = false;
		int currChildInd = 0;
		while(!bDone) {
			if(currChildInd < bg.numChildren()) {
				Node node = bg.getChild(currChildInd);
				if((node.getUserData() instanceof String) && 
						((String)node.getUserData()).toLowerCase().contains("primary")) {
					currChildInd++;
					continue;
				}
			} else
				break;
		
			try {
				// A child that cannot be removed is logged and stepped over, so the loop still
				// ends.
				bg.removeChild(currChildInd);
			} catch(Exception e) {
				Rvlog.logger.error("error trying to remove child in mgrShapeBG for item " + (mgrShapeBG.item != null ? mgrShapeBG.item.getName() : "?") + " of type " + (mgrShapeBG.item != null ? mgrShapeBG.item.type() : "?"));
				Rvlog.logger.error(Rvlog.toString(e));
				// skip the child that can't be removed
				currChildInd++;
			}
			 
		}
		return true;
	}
	
	
	///////////////////////////////////////////////////////////////////////
	// write an item 3D data
	
	@Override
	public List<Points.Point3d> getCopyVerticesInCommonSystem() {
		// Null for an item without vertices.
		int nbVertices = nbVertices();
		if(nbVertices == 0)
			return null;
		// Vertices are read in the inner system and moved to the common system by a single matrix.
		Matrices.Mat4d mtx = getInnerToCommonMatrix();
		List<Points.Point3d> lst = new ArrayList<Points.Point3d>();
		for(int i = 0; i < nbVertices; i++) {
			Points.Point3f P = getCopyVertex(i, true);
			// Null vertices are kept as null entries, so list positions match vertex indices.
			if(P == null)
				lst.add(null);
			else {
				Points.Point3d PinCommon = new Points.Point3d(P);
				mtx.transform(PinCommon);
				lst.add(PinCommon);
			}
		}
		return lst;
	}
	
	

	
	//
	// handles
	//
	
	public int nbHandles() {
		// By default the handles are the vertices.
		return nbVertices();
	}
	
	
	public void moveVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Points.Point3d toThisPosition, int i, RvLocator locator, boolean bRecalculateShape) {
		// by default, do nothing
	}

	
	public boolean tryInsertVertex(@NotNull RvPanelActionHelper.RvPanelMouseEvent mouseEvent, @Nullable Points.Point3d pointFoundInCommonSystem) {
		return false;
	}
	
	public void removeVertex(RvEditContextManager editContextManager, int i, boolean bRecalculateShape) {
		// by default, do nothing
	}

	
	public void removeEdge(RvEditContextManager editContextManager, int i, boolean bRecalculateShape) {
		// by default, do nothing
	}

	public void addVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Points.Point3d pt, Vectors.Vector3d clickedDirection, RvLocator locator, boolean bRecalculateShape) {
		// by default, do nothing
	}
	
	public void write3D(RvWriterOBJ writer) {
		write3D(writer, null);
	}
	
	public void write3D(RvWriterOBJ writer, Matrices.Mat4d mtxDataToCS) {
		// Builds a shape manager without a canvas just for the export. The writer receives the
		// item's name and its group's name.
		RvDEItemShapeManager mgrShapeBG = createAndFillShapeManager(null, this);
		mgrShapeBG.item = this;
		RvDEItemGroup group = getGroup();
		write3D(writer, mgrShapeBG, getName(), group != null ? group.name() : "", mtxDataToCS);
	}
	
	
	/**
	 * Writes the item branch group of the given shape manager with the OBJ writer.
	 * Static, so that it can be called without an item instance.
	 * @param writer
	 * @param mgrShapeBG
	 * @param itemName
	 * @param fatherGroupName
	 * @param mtxDataToCS
	 */
	public static void write3D(RvWriterOBJ writer, RvDEItemShapeManager mgrShapeBG,
			String itemName, String fatherGroupName, Matrices.Mat4d mtxDataToCS) {
		// Exceptions from the writer are logged and do not propagate.
		if(mgrShapeBG == null || mgrShapeBG.itemBranchGroup == null || mgrShapeBG.item == null)
			return;
		
		BranchGroup bg = mgrShapeBG.itemBranchGroup;
		
		if(bg == null)
			return;
	
		
		try {
			writer.writeNode(bg, fatherGroupName, mtxDataToCS);
		} catch(Exception e) {
			Rvlog.logger.error(itemName + ": to calculate or write a 3D model => " + e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}
	
	public void exportOBJ(File file, Matrices.Mat4d mtx) {
		RvWriterOBJ writer = null;
		// A failure to open the file is logged at debug level and ends the export silently;
		// closing errors are logged as well.
		try {
			writer = new RvWriterOBJ(file);
		} catch (IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		if(writer == null)
			return;
		write3D(writer, mtx);
		try {
			writer.close();
		} catch (InterruptedIOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		} catch (IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

	}

	
	///////////////////////////////////////////////////////////////////////
	// item type
	
	/**
	 * Identifier of the item class, used by <code>getTranslatedNameForID()</code> 
	 * to get the translated name.
	 */
	public abstract int classId();
	
	@Override
	public String printType() {
		return type();
	}
	
	public static String getTranslatedNameForID(int id) {
		// Key "RvSystem.items.<id>", looked up in the translations.
		String mykey = "RvSystem.items." + id;
		return RvTranslation.getString(mykey);
	}
	
	@Override
	public String toString() {
		// Formatted as "<contextDependentType>: <name>".
		return contextDependentType() + ": " + name();
	}
	
	@Reflect
	public String getTranslatedName() {
		return RvDEItem.getTranslatedNameForID(classId());
	}
	
	
	/**
	 * Formats a point given in the data system for PDMS export.
	 */
	protected String toStringPDMS(Points.Point3f coordInDataSys, Matrices.Mat4d mtxDelta, String relativeTo) {
		return toStringPDMS(new Points.Point3d(coordInDataSys), mtxDelta, relativeTo);
	}
	
	
	protected String toStringPDMS(Points.Point3d coordInDataSys, Matrices.Mat4d mtxDelta, String relativeTo) {		
		// Formatting, including the project conversion, is done by RvUtilFormat.
		return RvUtilFormat.toStringPDMS(coordInDataSys, getRelatedProject(), mtxDelta, relativeTo);
	}


	@Nullable
	protected Matrices.Mat4f getMatInnerToPDMS() {
		// Default: no extra inner-to-PDMS matrix. toStringOrientationPDMS passes this null entry
		// to prod together with the item matrix.
		return null;
	}
	
	
	protected String toStringOrientationPDMS(Matrices.Mat4d mtxDelta) {
		Matrices.Mat4f mtxToData = getTransformationMatrixByRef();	
		Matrices.Mat4f mat = RvMatrixTransformation.prod(new Matrices.Mat4f[]{mtxToData, getMatInnerToPDMS()});
		return RvUtilFormat.toStringOrientationPDMS(mat, mtxDelta, getRelatedProject());
	}
	
	
	public List<String> getDescriptionExportPDMS(RvDEElement rootNode, Matrices.Mat4d mtxDelta, String levelType, boolean exportFullPath) {
		// The path is computed first, then the subclass builds its lines.
		String pathToWrite = RvUtilFormat.getPathPDMS(getName(), classId(), rootNode, exportFullPath);
		return stringForExportPDMS_Specific(mtxDelta, levelType, pathToWrite);
	}

	
	@Nullable
	public List<String> stringForExportPDMS_Specific(Matrices.Mat4d matrixToApply, String levelType, String pathToWrite) {
		return null;
	}
	
	public int getPrimitiveTypeRVM() {
		// -1 means no RVM primitive, and getDescriptionExportRVM then writes nothing for the item.
		return -1;
	}
	
	@Nullable
	public List<String> stringForExportRVM_Specific() {
		return null;
	}
	
	/**
	 * Builds the RVM export lines of the item; returns an empty list if the item can't be exported.
	 */
	public List<String> getDescriptionExportRVM(Matrices.Mat4d mtxDelta) {
		// The checks run before any line is added, so a refused item produces an empty list and a
		// logged error.
		List<String> lines = new ArrayList<String>();
		
		// checks about the item's reliability
		if(getPrimitiveTypeRVM() == -1) {
			Rvlog.logger.error(MessageFormat.format("RVM export : skiping item {0} ({1}) : no primitive defined", name(), id()));
			return lines;
		}
		
		if(!RvBoundingBox.isValid(m_innerBB)) {
			Rvlog.logger.error(MessageFormat.format("RVM export : skiping item {0} ({1}) : has an invalid inner bounding box", name(), id()));
			return lines;
		}
		
		
		RvBoundingBox bb = getBoundingBox(); 
		if(!RvBoundingBox.isValid(bb)) {
			Rvlog.logger.error(MessageFormat.format("RVM export : skiping item {0} ({1}) : has an invalid bounding box", name(), id()));
			return lines;
		}

		
		List<String> linesSpecific = stringForExportRVM_Specific();
		if(RvUtil.isNullOrEmpty(linesSpecific)) {
			Rvlog.logger.error(MessageFormat.format("RVM export : skiping item {0} ({1}) : wasn't able to get specific export data", name(), id()));
			return lines;
		}

		// CNTB opens the branch and CNTE closes it; exportRVM wraps these lines in its own
		// CNTB/CNTE block.
		lines.add("CNTB");
		
        // branchIdx
        lines.add("\t 1 \t 2");

        // formatted branch name
        if(getName().equals(""))
        	lines.add(RvUtil.withoutAccent((getTranslatedName())));
        else 
        	lines.add(RvUtil.withoutAccent(this.getName()));

        
        // Inner lengths are scaled, then divided by 1/1000. Example: 0.25 with scale 1 becomes
        // 250.
        float scaleInnerToData = getTransformationScale();
        float unitExport = 1 / 1000f;
        float scaleInnerToExport = scaleInnerToData / unitExport; 
        
        // The export matrix is mtxDelta times the export system, with its scale then set to the
        // export unit.
        Matrices.Mat4d cartesianForExport = new Matrices.Mat4d(getCartesianForExportRVM());
        Matrices.Mat4d mtxAfter = RvMatrixTransformation.prod(new Matrices.Mat4d[]{mtxDelta, cartesianForExport});
        mtxAfter.setScale(unitExport);
        
        // exported center
        Points.Point3d center = bb.center(); // in data sys
        // The center comes from the data-system box. It is converted to real coordinates,
        // multiplied by 1000 and printed with two decimals.
        center = RvTransformations.motorToReal(center); // in real data sys
        lines.add("\t " + String.format(Locale.US, "%.2f", center.x * 1000) + "    " + String.format(Locale.US, "%.2f", center.y * 1000) + "    " + String.format(Locale.US, "%.2f", center.z * 1000));
        
        // primCount
        lines.add("\t 1");
        
        lines.add("PRIM");
        
        lines.add("\t 1"+"\t 1");
        
        // primitive type
        lines.add("\t " + getPrimitiveTypeRVM());


		// transformation matrix rows
                lines.add("\t " + String.format(Locale.US, "%.7f", mtxAfter.m00) + "    " + String.format(Locale.US, "%.7f", mtxAfter.m01) + "    " + String.format(Locale.US, "%.7f", mtxAfter.m02) + "    " + String.format(Locale.US, "%.7f", mtxAfter.m03));
                // Only three rows are written. Locale.US keeps the dot as the decimal separator in
                // every value.
                lines.add("\t " + String.format(Locale.US, "%.7f", mtxAfter.m10) + "    " + String.format(Locale.US, "%.7f", mtxAfter.m11) + "    " + String.format(Locale.US, "%.7f", mtxAfter.m12) + "    " + String.format(Locale.US, "%.7f", mtxAfter.m13));
                lines.add("\t " + String.format(Locale.US, "%.7f", mtxAfter.m20) + "    " + String.format(Locale.US, "%.7f", mtxAfter.m21) + "    " + String.format(Locale.US, "%.7f", mtxAfter.m22) + "    " + String.format(Locale.US, "%.7f", mtxAfter.m23));   

        // bbmin bbmax in cartesian coordinates
        RvBoundingBox BBinnerInCart = getInnerBoundingBoxForExportRVM();
        // Box corners come from the inner box returned by getInnerBoundingBoxForExportRVM, in the
        // inner system.
        Points.Point3d bbminInCart = BBinnerInCart.min();
        Points.Point3d bbmaxInCart = BBinnerInCart.max();

        float x1 = (float)(bbminInCart.x * scaleInnerToExport);
        float y1 = (float)(bbminInCart.y * scaleInnerToExport);
        float z1 = (float)(bbminInCart.z * scaleInnerToExport);
        float x2 = (float)(bbmaxInCart.x * scaleInnerToExport);
        float y2 = (float)(bbmaxInCart.y * scaleInnerToExport);
        float z2 = (float)(bbmaxInCart.z * scaleInnerToExport);
        // min and max are taken after scaling, so a negative scale that swaps the corners still
        // writes the smaller value first.
        lines.add("\t " + String.format(Locale.US, "%.7f", Math.min(x1, x2)) + "    " + String.format(Locale.US, "%.7f", Math.min(y1, y2)) + "    " + String.format(Locale.US, "%.7f", Math.min(z1, z2)));
        lines.add("\t " + String.format(Locale.US, "%.7f", Math.max(x1, x2)) + "    " + String.format(Locale.US, "%.7f", Math.max(y1, y2)) + "    " + String.format(Locale.US, "%.7f", Math.max(z1, z2)));
                // end of bbox data
				
		// specific data
		lines.addAll(linesSpecific);

        // end of branch
        lines.add("CNTE");

		lines.add("\t 1\t 2");

		return lines;		
	}
		
	/**
	 * Returns the item's description as newline-separated lines.
	 */
	public final String getMyDescription() {
		List<String> lines = getMyDescriptionAsList();
		// Lines are joined with \n; no lines give "".
		return  lines != null ? String.join("\n", lines)  : "";
	}
	
	/**
	 * Serializes the user-defined pivots and the public flags of the pivots.
	 */
	private List<String> getMyPivotsDescription() {
		// Example output: one "PIVOT:: ..." line per user pivot, "PIV_DEF_PUBLIC:: 1" when the
		// default pivot is public, and "PIV_STRUCT_PUBLIC:: 0 2" when structure pivots 0 and 2 are
		// public.
		List<String> lines = new ArrayList<String>();
		
		if(!RvUtil.isNullOrEmpty(m_localUserDefinedPivots)) {
			for(RvPivot pivot : m_localUserDefinedPivots) {
				lines.add("PIVOT:: " + pivot.toStringSerialize());
			}
		}
		
		if(m_bIsDefaultPivotPublic) {
			lines.add("PIV_DEF_PUBLIC:: " +  1 );
		}
		
		List<String> publicStructPivotIndices = new ArrayList<String>();
		for(int i = 0; i < m_structurePivotsPublicFlags.length; i++) {
			if(m_structurePivotsPublicFlags[i])
				publicStructPivotIndices.add(String.valueOf(i));
		}
		
		if(!RvUtil.isNullOrEmpty(publicStructPivotIndices)) {
			String indicesStr = String.join(" ", publicStructPivotIndices);
			lines.add("PIV_STRUCT_PUBLIC:: " + indicesStr);
		}
				
		return lines;
	}
	
	private final List<String> getMyDescriptionAsList() {
		// Order: subclass lines, then display lines, then pivot lines. Display and pivot lines are
		// appended to the list the subclass returned, so that list must accept additions.
		List<String> lines = getMyInnerDescription();

		// add display info
		List<String> displayInfo = getMyDisplayDescription();
		if(!RvUtil.isNullOrEmpty(displayInfo)) {
			if(lines == null)
				lines = new ArrayList<String>();
			lines.addAll(displayInfo);
		}
		
		List<String> pivotInfo = getMyPivotsDescription();
		if(!RvUtil.isNullOrEmpty(pivotInfo)) {
			if(lines == null)
				lines = new ArrayList<String>();
			lines.addAll(pivotInfo);
		}
		
		return lines;
	}
	
	
	public List<String> getMyDisplayDescription() {
		List<String> lines = new ArrayList<String>();
		// COLOR holds only red, green and blue. The alpha is saved as TRANSPARENCY, and only when
		// it is not opaque.
		if(m_overrideColor != null) {
			lines.add("COLOR:: " + m_overrideColor.getRed() + " " + m_overrideColor.getGreen() + " " +
			m_overrideColor.getBlue());		
			
			float overridenTransparency = overridenTransparency();
			if(!RvColorHelper.isOpaqueConsistency(overridenTransparency)) {
				lines.add("TRANSPARENCY:: " + overridenTransparency);
			}	
		}
		
		// Handler lines come between COLOR and the overlay flags, and the flags are always written
		// as 1 or 0.
		RvOverlayCommentHandler handler = overlayCommentHandler(); 
		if(handler != null)
			handler.appendMyDescription(lines);
		lines.add("DISPLAY_OVERLAY_NAME:: " + (this.isNameOverlayShown() ? "1" : "0"));
		lines.add("DISPLAY_OVERLAY_COMMENTS:: " + (this.isCommentOverlayShown() ? "1" : "0"));

		return lines;
	}
	
	/**
	 * Item-specific description lines.
	 * If you need to print a 3D point in a more appropriate way with the help of
	 * toStringPDMS or a similar method, do it.
	 */
	public abstract List<String> getMyInnerDescription();

	
	/**
	 * Instantiates the item's fields from a description.
	 */
	public final void instantiateSpecificFieldsWithThisDescription(String description, RvSiteStructure siteStructure) {
		// Splits the description with dispatchInfo, then applies subclass fields, display info and
		// pivot info in that order. Existing user pivots are cleared first, so reading the same
		// description twice does not duplicate them.
		List<String> displayInfo = new ArrayList<String>();
		List<String> pivotInfo = new ArrayList<String>();
		List<String> innerFields = new ArrayList<String>();
		dispatchInfo(description, displayInfo, pivotInfo, innerFields);
		if(m_localUserDefinedPivots != null)
			m_localUserDefinedPivots.clear();

		
		instantiateInnerFieldsWithThisDescription(innerFields, siteStructure);
		
		// Display info comes after the subclass fields. In lines written by
		// getMyDisplayDescription, COLOR precedes TRANSPARENCY, so the transparency is applied to
		// the restored color.
		instantiateDisplayInfoWithThisDescription(displayInfo);
		// Pivot flags are applied last, and setStructurePivotFlag ignores indices beyond the
		// structure pivots present at that moment.
		instantiatePivotInfoWithThisDescription(pivotInfo);
	}
	


    protected final void dispatchInfo(String description, @NotNull List<String> displayInfo,
                                      @NotNull List<String> pivotInfo, @NotNull List<String> specificFieldsInfo) {
        // The three lists are refilled from scratch.
        displayInfo.clear();
        pivotInfo.clear();
        specificFieldsInfo.clear();
        String[] lines = description.split("\n");
        boolean bInsideOverlayCommentHandlerDescription = false;
        boolean bInsideGeomDescription = false;
        for (String line : lines) {
            String[] tmpSplit = line.split("::");
            // Tags are trimmed here, unlike in the two instantiate methods that read the lists
            // back.
            final String tag = tmpSplit[0].trim();
            switch (tag) {
                case "OVERLAY_COMMENT_HANDLER":
                    // Display tags met inside a GEOMDESCRIPTION block are added to neither list.
                    if (!bInsideGeomDescription) {
                        displayInfo.add(line);
                        bInsideOverlayCommentHandlerDescription = true;
                    }
                    break;
                case "OVERLAY_COMMENT_HANDLER_END":
                    if (!bInsideGeomDescription) {
                        displayInfo.add(line);
                        bInsideOverlayCommentHandlerDescription = false;
                    }
                    break;
                // GEOMDESCRIPTION blocks and their markers stay with the subclass fields.
                case "GEOMDESCRIPTION":
                    specificFieldsInfo.add(line);
                    bInsideGeomDescription = true;
                    break;
                case "GEOMDESCRIPTION_END":
                    specificFieldsInfo.add(line);
                    bInsideGeomDescription = false;
                    break;
                // Pivot lines go to the pivot list wherever they appear, even inside a
                // GEOMDESCRIPTION block.
                case "PIVOT":
                    pivotInfo.add(line);
                    break;
                case "PIV_STRUCT_PUBLIC":
                case "PIV_DEF_PUBLIC":
                    pivotInfo.add(line);
                    break;
                case "TRANSPARENCY":
                    if (!bInsideGeomDescription) {
                        displayInfo.add(line);
                    }
                    break;
                case "COLOR":
                    if (!bInsideGeomDescription) {
                        displayInfo.add(line);
                    }
                    break;
                case "DISPLAY_OVERLAY_COMMENTS":
                    if (!bInsideGeomDescription) {
                        displayInfo.add(line);
                    }
                    break;
                case "DISPLAY_OVERLAY_NAME":
                    if (!bInsideGeomDescription) {
                        displayInfo.add(line);
                    }
                    break;
                default:
                    // Untagged lines inside an overlay comment handler block belong to the display
                    // info; all other untagged lines are subclass data.
                    if (bInsideOverlayCommentHandlerDescription) {
                        displayInfo.add(line);
                    }
                    else {
                        specificFieldsInfo.add(line);
                    }
            }
        }
    }

    private final void instantiatePivotInfoWithThisDescription(List<String> lines) {
        for (String line : lines) {
            String[] tmpSplit = line.split("::");
            String tag = tmpSplit[0];
            // Only a line with exactly one "::" carries a value.
            String dataStr = tmpSplit.length == 2 ? tmpSplit[1] : "";
            switch (tag) {
                case "PIVOT":
                    addLocalUserDefinedPivot_DUM(RvPivot.fromString(dataStr.trim()));
                    break;
                case "PIV_DEF_PUBLIC":
                    setDefaultPivotPublic(Integer.parseInt(dataStr.trim()) == 1);
                    break;
                case "PIV_STRUCT_PUBLIC": {
                    // Indices are separated by single spaces, as getMyPivotsDescription writes
                    // them.
                    final String[] indicesStr = dataStr.trim().split(" ");
                    if (indicesStr != null && indicesStr.length > 0) {
                        for (String indexStr : indicesStr) {
                            final int pivotInd = Integer.parseInt(indexStr.trim());
                            setStructurePivotFlag(pivotInd, true);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private final void instantiateDisplayInfoWithThisDescription(List<String> lines) {
        String overlayCommentHandlerDescription = "";
        List<String> geomDescription = new ArrayList<>();
        boolean bInsideOverlayCommentHandlerDescription = false;
        boolean bInsideGeomDescription = false;
        for (String line : lines) {
            String[] tmpSplit = line.split("::");
            // The untrimmed text before "::" is the tag, so a line with a leading space is treated
            // as untagged.
            String tag = tmpSplit[0];
            String dataStr = tmpSplit.length == 2 ? tmpSplit[1] : "";
            switch (tag) {
                case "TRANSPARENCY": {
                    // Transparency is set through setTransparency, without events.
                    setTransparency(Float.parseFloat(dataStr.trim()), false);
                    continue;
                }
                case "COLOR": {
                    String[] strSplit = dataStr.trim().split(" ");
                    int r = Integer.parseInt(strSplit[0].trim());
                    int g = Integer.parseInt(strSplit[1].trim());
                    int b = Integer.parseInt(strSplit[2].trim());
                    // The color is restored opaque and without events; the transparency comes from
                    // its own tag.
                    m_overrideColor = new Color(r, g, b);
                    continue;
                }
                // Markers are consumed, and only the lines between them are collected.
                case "OVERLAY_COMMENT_HANDLER": {
                    if (!bInsideGeomDescription) bInsideOverlayCommentHandlerDescription = true;
                    continue;
                }
                case "OVERLAY_COMMENT_HANDLER_END": {
                    if (!bInsideGeomDescription) bInsideOverlayCommentHandlerDescription = false;
                    continue;
                }
                case "DISPLAY_OVERLAY_COMMENTS": {
                    if (Integer.parseInt(dataStr.trim()) == 1)
                        setDisplayOverlayComments(true, false, false);
                    else
                        setDisplayOverlayComments(false, false, false);
                    continue;
                }
                case "DISPLAY_OVERLAY_NAME": {
                    if (Integer.parseInt(dataStr.trim()) == 1)
                        setDisplayOverlayName(true, false, false);
                    else
                        setDisplayOverlayName(false, false, false);
                    continue;
                }
                case "GEOMDESCRIPTION": {
                    bInsideGeomDescription = true;
                    continue;
                }
                case "GEOMDESCRIPTION_END": {
                    bInsideGeomDescription = false;
                    continue;
                }
                default: {
                }
            }
            // Only untagged lines reach here: collect them into the current block
            if (bInsideOverlayCommentHandlerDescription) {
                // Each collected line is preceded by a newline, so the collected text starts with
                // one.
                overlayCommentHandlerDescription += "\n" + line;
            }
            else if (bInsideGeomDescription) {
                geomDescription.add(line);
            }
        }
        // Always called, so a description without handler lines removes any existing handler.
        instantiateOverlayCommentHandlerWithThisDescription(overlayCommentHandlerDescription);
    }

    public abstract void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure site);

    public void exportAsCSV(BufferedWriter writerCSV, Map<IProperty, String> vHeader)
            throws IOException {

        // The header map is only checked for emptiness; the row itself comes from exportToLineCSV.
        if (RvUtil.isNullOrEmpty(vHeader)) {
            return;
        }

        String sRow = exportToLineCSV();
        writerCSV.write(sRow);
    }

    public boolean canExportAsTXT() {
        return false;
    }

    public void exportItemTXT(BufferedWriter writerTXT) throws IOException {
        // Writes a "#<group path>/<name>" header, then the notes, then one line per custom
        // attribute.
        exportHeaderTXT(writerTXT);
        exportBodyTXT(writerTXT);
        exportFooterTXT(writerTXT);
    }

    public void exportHeaderTXT(BufferedWriter writerTXT) throws IOException {
        writerTXT.write("#" + getPath(true) + "\n");
    }

    public void exportBodyTXT(BufferedWriter writerTXT) throws IOException {
        // Newlines become spaces so the notes fit on one $NOTES line; empty comments write
        // nothing.
        String sNotes = comments().replace("\n", " ");
        if (!sNotes.isEmpty()) {
            writerTXT.write("$NOTES=" + sNotes + "\n");
        }
    }

    public void exportFooterTXT(BufferedWriter writerTXT) throws IOException {
        final RvMutable.Boolean bOk = new RvMutable.Boolean(true);
        // The lambda cannot throw a checked IOException. The first failure is stored, later
        // attributes are skipped, and the failure is rethrown, wrapped, once the stream ends.
        final IOException[] exceptionFoundInConsumer = new IOException[1];
        exceptionFoundInConsumer[0] = null;
        Consumer<RvCustomProperty> whatToDo = prop -> {
            if (!bOk.get()) return;

            final String sKey = prop.getKey();

            Object value = prop.getValue(this);
            // Missing values are written as NULL.
            String sValue = value == null ? "NULL" : value.toString();
            try {
                writerTXT.write("$" + sKey + RvConfiguration.KEY_EQUALS + sValue + RvConfiguration.DELIM_LINE);
            }
            catch (IOException e) {
                bOk.set(false);
                exceptionFoundInConsumer[0] = e;
            }
        };

        Stream<RvCustomProperty> stream = RvCustomProperty.streamAttributes();
        stream.forEach(whatToDo);
        if (!bOk.get()) {
            throw new IOException(exceptionFoundInConsumer[0]);
        }
        // A closing line delimiter ends the item's block.
        writerTXT.write(RvConfiguration.DELIM_LINE);
    }

    public boolean canExportAsCirce() {
        return false;
    }

    public void exportItemCirce(BufferedWriter writerCirce) throws IOException {
        // Shares the header and footer with the TXT export; only the body differs.
        exportHeaderTXT(writerCirce);
        exportBodyCirce(writerCirce);
        exportFooterTXT(writerCirce);
    }

    protected void exportBodyCirce(BufferedWriter writerCirce) throws IOException {
    }

    @Override
    public Map<IProperty, String> getHeadersCSV() {
        // A copy, so the static map is never modified.
        Map<IProperty, String> vValues = new LinkedHashMap<>(FIELD_NAMES);

        return getCustomHeadersCSV(vValues);
    }

    protected Map<IProperty, String> getCustomHeadersCSV(Map<IProperty, String> vValues) {
        RvCustomProperty.streamAttributes()
                .forEach(prop -> vValues.put(prop, prop.getNameScriptable()));

        return vValues;
    }

    //// VALUES CSV ////
    private void addAttributesToMapString(Map<IProperty, String> mValues) {
        // Custom attributes are added after the fixed columns, and null values become "".
        RvCustomProperty.streamAttributes()
                .forEach(prop -> mValues.put(prop, Objects.toString(prop.getValue(this), "")));
    }

    protected void addCenterToLineCSV(Map<IProperty, String> vValues) {
        Points.Point3f pMotor = getCenter();
        if (pMotor == null) {
            return;
        }
        // The center is converted from project data to real coordinates in the current coordinate
        // system before it is written.
        Points.Point3d ptReal = IRvProject.fromProjectDataToDestReal(pMotor.toPoint3d(), this.getRelatedProject(),
                RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem());

        RvUtilFormat.addStringMapExport(ItemProperty.CENTER_X, ptReal.xd(), vValues);
        RvUtilFormat.addStringMapExport(ItemProperty.CENTER_Y, ptReal.yd(), vValues);
        RvUtilFormat.addStringMapExport(ItemProperty.CENTER_Z, ptReal.zd(), vValues);
    }

    protected void addPropertyToLineCSV(IProperty prop, Map<IProperty, String> vValues) {
        RvUtilFormat.addStringMapExport(prop, getValue(prop), vValues);
    }

    //// DATA CSV ////
    @Override
    public Map<IProperty, String> getValuesAsMapStrings() {
        // first columns
        Map<IProperty, String> mFields = getValuesAsMapStrings(RvDEBase.BaseProperty.NAME,
                ItemProperty.NAME_STATION,
                ItemProperty.GROUP_PATH);

        // matrices columns
        getMapStringMatrix(this, mFields);

        // last columns
        insertValuesAsMapStrings(mFields,
                RvDEBase.BaseProperty.COMMENT,
                RvDEElement.ElementProperty.HYPERLINK,
                RvDEElement.ElementProperty.COLOR
        );

        // Custom attributes form the last columns.
        addAttributesToMapString(mFields);

        return mFields;
    }

    private static void getMapStringMatrix(RvDEItem item, Map<IProperty, String> mFields) {
        // Matrix chain: the active system's common-to-inner matrix, times data-to-common, times
        // the item placement, then converted to real units. A null result falls back to identity.
        IRvCoordinateSystem csDest = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();

        RvProject projItem = item.getRelatedProject();
        Matrices.Mat4d matDataToCommon = projItem != null ? projItem.getMatDataToCommon(false) : null;
        Matrices.Mat4d mtxCommonToInnerCS = csDest != null ? csDest.getCommonToInner() : null;

        Matrices.Mat4d mtxInnerToActiveCS = RvMatrixTransformation.prod(
                mtxCommonToInnerCS,
                matDataToCommon,
                item.getTransformationMatrix());

        Matrices.Mat4d mtxInnerMotorToActiveCSReal = RvTransformations.motorInOutToRealInOut(mtxInnerToActiveCS);

        if (mtxInnerMotorToActiveCSReal == null) {
            mtxInnerMotorToActiveCSReal = RvMatrixTransformation.getIdentity4d();
        }

        // Translation first, then the matrix columns as axes: (m00, m10, m20) is the X axis,
        // matching the AxisXX, AxisXY and AxisXZ labels.
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX03, mtxInnerMotorToActiveCSReal.m03, mFields);
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX13, mtxInnerMotorToActiveCSReal.m13, mFields);
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX23, mtxInnerMotorToActiveCSReal.m23, mFields);
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX00, mtxInnerMotorToActiveCSReal.m00, mFields);
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX10, mtxInnerMotorToActiveCSReal.m10, mFields);
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX20, mtxInnerMotorToActiveCSReal.m20, mFields);
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX01, mtxInnerMotorToActiveCSReal.m01, mFields);
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX11, mtxInnerMotorToActiveCSReal.m11, mFields);
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX21, mtxInnerMotorToActiveCSReal.m21, mFields);

        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX02, mtxInnerMotorToActiveCSReal.m02, mFields);
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX12, mtxInnerMotorToActiveCSReal.m12, mFields);
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX22, mtxInnerMotorToActiveCSReal.m22, mFields);

        // The rotation string is also built from the active-system matrix.
        RvUtilFormat.addStringMapExport(ItemProperty.ROTATION,
                RvTransformations.getRotationAsString(new Matrices.Mat4f(mtxInnerMotorToActiveCSReal), false),
                mFields);
    }

    // TXT
    public RvTranslation[] getExportFileHeaderTXT() {
        return new RvTranslation[] {};
    }

// For OBJECTS POV VIEW

    public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {
        // Pivots are drawn only while the global switch is on; base overlays are always drawn.
        if (displayPivots) {
            drawPivotsOverlay(canvas, draw);
        }

        drawBaseOverlay(canvas, draw);
    }

    public void drawPivotsOverlay(@NotNull RvCanvas3D canvas, @NotNull Graphics2D draw) {
        if (!hasPivots() || nbPivots() == 0) return;

        // Pivots are drawn only for a selected, valid item while the mouse is not being dragged,
        // and the selected pivot is highlighted.
        if (isSelected() && isValid() && !RvEditContextManager.getCurrent().mouseIsDragged) {
            for (int pivotInd = 0; pivotInd < nbPivots(); pivotInd++) {
                RvPivot pivot = getPivot(pivotInd);

                pivot.drawOverlay(draw, canvas, this, getRelatedProject(), selectedPivotIndex() == pivotInd);
            }
        }
    }

    public void drawBaseOverlay(RvCanvas3D canvas, Graphics2D draw) {
        if (overlayCommentHandler() != null) {
            overlayCommentHandler().drawOverlay(canvas, draw);
        }
    }

    @Override
    public boolean selectOverlay(int pixelPosX, int pixelPosY, RvCanvas3D canvas) {
        return overlayCommentHandler() != null ?
                overlayCommentHandler().selectOverlay(pixelPosX, pixelPosY, canvas) : false;
    }

    @Override
    public int nbVerticesOverlay() {
        return overlayCommentHandler() != null ?
                overlayCommentHandler().nbVerticesOverlay() : 0;
    }

    @Override
    public Points.Point2i vertexOverlay(int i, RvCanvas3D canvas) {
        return overlayCommentHandler() != null ?
                overlayCommentHandler().vertexOverlay(i, canvas) : null;
    }

    @Override
    public void setSelectedVertexOverlayIndex_DUM(int i, Canvas3D canvas) {
        // indices from 1000 upward address pivots
        if (i >= 1000) {
            setSelectedPivotIndex(i - 1000, true);
        }
        else if (overlayCommentHandler() != null) {
            overlayCommentHandler().setSelectedVertexOverlayIndex_DUM(i, canvas);
        }
    }

    @Override
    public int selectedVertexOverlayIndex(Canvas3D canvas) {
        return overlayCommentHandler() != null ?
                overlayCommentHandler().selectedVertexOverlayIndex(canvas) : -1;
    }

    public abstract int nbPoints3DHR();

    public abstract int nbTriangles3DHR();

    public abstract int nbPoints3DInShape();

    public abstract int nbTriangles3DInShape();

    public void synchronizeParametersWithAppState(boolean bUpdateAppearance) {
        // nothing to synchronize by default
    }

    protected int getClosestSegmentIndexOnScreen(int mouseX, int mouseY, Transform3D localRefToVW,
                                                 RvCanvas3D canvas) {
        // Considers each segment between consecutive vertices. With fewer than two vertices the
        // result is -1.
        double distMin = Double.POSITIVE_INFINITY;
        int indMin = -1;

        for (int i = 0; i < nbVertices() - 1; i++) {
            Points.Point3f P1 = getCopyVertex(i, false);
            Points.Point3d P1_VW = new Points.Point3d(P1.x, P1.y, P1.z);

            // Vertices are read in the inner system and projected to the screen through
            // localRefToVW.
            localRefToVW.transform(P1_VW);
            Points.Point2d point1ProjImagePlate = canvas.get3DTo2DPoint(P1_VW);

            Points.Point3f P2 = getCopyVertex(i + 1, false);
            Points.Point3d P2_VW = new Points.Point3d(P2.x, P2.y, P2.z);
            localRefToVW.transform(P2_VW);
            Points.Point2d point2ProjImagePlate = canvas.get3DTo2DPoint(P2_VW);

            double dist = RvAlgoSegment.distanceAuSegment(mouseX, mouseY, point1ProjImagePlate, point2ProjImagePlate);

            if (dist < distMin) {
                distMin = dist;
                indMin = i;
            }
        }

        return indMin;
    }

    /**
     * Returns the index at which a new point near pointCoordsVW should be inserted, using the localRefToVW transformation.
     */
    public int getClosestNextPointIndexOnScreen(Points.Point3d pointCoordsVW, Transform3D localRefToVW,
                                                RvCanvas3D canvas) {
        // The point is projected to pixels, and the closest segment is searched from there.
        Points.Point2d pointProjImagePlate = canvas.get3DTo2DPoint(pointCoordsVW);

        int closestSegmentInd = getClosestSegmentIndexOnScreen(
                (int) pointProjImagePlate.x, (int) pointProjImagePlate.y, localRefToVW, canvas);
        int index = -1;
        // No segment found: the new point is inserted before the last vertex.
        if (closestSegmentInd == -1) {
            index = nbVertices() - 1;
        }
        else if (closestSegmentInd == nbVertices() - 2) {
            // On the last segment, the side of the point decides between appending (index
            // nbVertices) and inserting before the last vertex. Example with 5 vertices: closest
            // segment 3 with posInfo 1 gives 5, otherwise 4.
            Points.Point3f P1 = getCopyVertex(closestSegmentInd, false);
            Points.Point3f P2 = getCopyVertex(closestSegmentInd + 1, false);
            int posInfo = RvAlgoSegment.positionParRapportAuSegment(pointCoordsVW, P1, P2);
            if (posInfo == 1) {
                index = nbVertices();
            }
            else {
                index = nbVertices() - 1;
            }
        }
        else {
            // Anywhere else the new point goes right after the segment's start, so segment 1 gives
            // index 2.
            index = closestSegmentInd + 1;
        }

        return index;
    }

    @Override
    public int getHoveredFaceIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye,
                                   double distanceThresholdPix) {
        return -1;

    }

    @Override
    public int getHoveredEdgeIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye,
                                   double distanceThresholdPix) {
        return -1;

    }



  @Override
  public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye, double distanceThresholdPix)
  {
    return -1;
  }

  @Override
  public int getHoveredOverlayVertexIndex(int mouseX, int mouseY, RvPov pov, RvCanvas3D canvas, Points.Point3d eye,
                                          Vectors.Vector3d direction, double distanceThresholdPix)
  {
    int hoveredInd=-1;
    // Comment handler vertices take priority over pivots.
    if(m_commentHandler!=null)
      hoveredInd=m_commentHandler.getHoveredOverlayVertexIndex(mouseX, mouseY, pov, canvas, eye, direction, distanceThresholdPix);
    if(hoveredInd!=-1)
      return hoveredInd;
    // pivot indices are reported with an offset of 1000
    hoveredInd=getHoveredOverlayPivotIndex(mouseX, mouseY, canvas, distanceThresholdPix);
    if(hoveredInd!=-1)
      return 1000+hoveredInd;
    return -1;
  }

  private int getHoveredOverlayPivotIndex(int mouseX, int mouseY, RvCanvas3D canvas, double distanceThresholdPix)
  {
    if(!hasPivots())
      return -1;
    Points.Point2i Ppix=new Points.Point2i(mouseX, mouseY);
    double dmin2pix=Double.POSITIVE_INFINITY;
    int imin=-1;
    getTransformationMatrixByRef();
    Points.Point3f PinDataSys=new Points.Point3f();
    Points.Point3d PinCommonSys=new Points.Point3d();
    for(int i=0; i<nbPivots(); i++)
    {
      RvPivot pivot=getPivot(i);
      PinDataSys.set(pivot.getPositionInDataSystem(this));
      // Pivot positions go from the data system to the common system before projection.
      PinCommonSys=IRvProject.data2Common(PinDataSys, getRelatedProject());
      // The returned value is compared with the squared threshold, so a threshold of 8 pixels
      // needs a value below 64.
      double d2pix=RvCanvas3DHelper.pointIsHovered(Ppix.x, Ppix.y, PinCommonSys, canvas, distanceThresholdPix);
      if(d2pix<dmin2pix)
      {
        dmin2pix=d2pix;
        imin=i;
      }
    }
    if(imin!=-1 && dmin2pix<distanceThresholdPix*distanceThresholdPix)
      return imin;
    else
      return -1;
  }

  // passe les sommets en coordonnée ecran et renvoie le plus proche du mouse (mouseX, mouseY)
  public int getClosestVertexIndexOnScreen(int mouseX, int mouseY, RvCanvas3D canvas)
  {
    // No pixel threshold applies here: the closest vertex is returned however far away it is, and
    // -1 only when there is none.
    double distMin = Double.POSITIVE_INFINITY;
    double dist;
    int indMin=-1;
    for(int i=0; i<nbVertices(); i++)
    {
      // A vertex that fails to project is logged and skipped.
      try
      {
        Points.Point3f vertex = getCopyVertex(i, false);
        if(vertex==null)
          continue;
        dist = getPixelDistance(vertex.x, vertex.y, vertex.z, mouseX, mouseY, canvas);
        if(dist<distMin)
        {
          distMin = dist;
          indMin = i;
        }
      }
      catch(Exception e)
      {
        Rvlog.logger.error(e.getMessage());
      }
    }
    return indMin;
  }
  // (mouseX, mouseY) est en coo ecran. Donc passe (dataX, dataY, dataZ) en ecran et renvoie la distance entre les deux
  public double getPixelDistance(double xInDataSyst, double yInDataSyst, double zInDataSyst, int mouseX,
                                 int mouseY, RvCanvas3D canvas)
  {
    Points.Point2d vertexProjImagePlate = canvas.getImagePlateCoordinates(xInDataSyst, yInDataSyst,
                                                                               zInDataSyst, getRelatedProject());
    // Example: a projection at (103, 104) and the mouse at (100, 100) are 5 pixels apart.
    return Math.sqrt((vertexProjImagePlate.x - mouseX) * (vertexProjImagePlate.x - mouseX) + (vertexProjImagePlate.y - mouseY) * (vertexProjImagePlate.y - mouseY));
  }

  public String getBestVisibleLocatorStatus()
  {
    // A stored status takes priority: FAILED gives ASSIGNED_UNKNOWN and CUSTOM gives
    // ASSIGNED_CUSTOM, compared without regard to case.
    String calculationStatus=getStringMetadata("BEST VISIBLE LOCATOR STATUS");
    if("FAILED".toLowerCase().equalsIgnoreCase(calculationStatus))
      return "ASSIGNED_UNKNOWN";
    else if("CUSTOM".toLowerCase().equalsIgnoreCase(calculationStatus))
      return "ASSIGNED_CUSTOM";
    // No stored locators give ASSIGNED_NONE, and both entries null give ASSIGNED_UNKNOWN; anything
    // else gives ASSIGNED_AUTO.
    RvLocator[] locators=getStoredBestVisibleLocators();
    if(locators==null)
      return "ASSIGNED_NONE";
    else if(locators[0]==null && locators[1]==null)
      return "ASSIGNED_UNKNOWN";
    return "ASSIGNED_AUTO";
  }

  @Override
  public RvLocator getBestVisibleLocator(boolean bCalculateIfMissing, boolean bCalculateLegacy, boolean bFireEvent)
  {
    // local items use the locator they were drawn in
    if((showMode()==RvAppState.ItemShowMode.LOCAL)||(showMode()==RvAppState.ItemShowMode.LOCAL_AND_3D))
    {
      // Looks up the source locator by name in the project's site structure, and returns null
      // without a project or site structure.
      RvSiteStructure siteStructure=(getRelatedProject()!=null? getRelatedProject().getSiteStructure():null);
      if(siteStructure==null)
        return null;
      return siteStructure.getLocator(m_srcLocatorName);
    }
    return super.getBestVisibleLocator(bCalculateIfMissing, bCalculateLegacy, bFireEvent);
  }

  @Override
  public void locateOnKeyPlan()
  {
    // LOCAL items are skipped.
    if(showMode()==RvAppState.ItemShowMode.LOCAL)
      return;
    super.locateOnKeyPlan();
  }

  public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr)
  {
    return false;
  }

  public void doneCreating_DUM()
  {
    // Recalcule la shape
    makeShapeObsolete();
    // Order: shape marked obsolete, inner fields recalculated, then the item marked fully created,
    // after which isShown respects the view flags.
    calculateInnerFields();
    setFullyCreated(true);
  }

  public void updateModelOctreeLink()
  {
    IRvProject relatedProject=getRelatedProject();
    // No octree link is made without a project, for items flagged as unreferenced, or for items
    // without a group (id 0).
    if(relatedProject==null || isUnreferencedInModelOctree())
      return;
    if(m_itemGroupId==0)  //not referenced in any itemGroup
      return;
    RvGroupStructure relatedGroupStructure=relatedProject.getGroupStructure();
    if(relatedGroupStructure==null)
      return;
    RvModel3DOctree modelOctree=relatedGroupStructure.getModel3DOctree();
    updateModelOctreeLink(modelOctree);
  }

  public void updateModelOctreeLink(RvModel3DOctree modelOctree)
  {
    // Nodes that no longer cover the item drop it, the node set is replaced, and every node in the
    // new set is told to hold the item.
    Set<RvOctreeNode> octreeNodes=modelOctree != null ? modelOctree.getNodes(this, true, false) : null;
    if(!RvUtil.isNullOrEmpty(m_octreeNodes))
      for(RvOctreeNode node : m_octreeNodes)
        if(octreeNodes==null || !octreeNodes.contains(node)) // exists in previous configuration but not in new one
          node.removeModel(this);
    // we removed all links that are not anymore suitable
    m_octreeNodes=octreeNodes;
    if(!RvUtil.isNullOrEmpty(m_octreeNodes))
      for(RvOctreeNode node : m_octreeNodes)
        node.addModel(this);
  }

  public boolean deportDescriptionInAttachedFile()
  {
    return deportDescriptionInAttachedFile;
  }

  public void setDeportDescriptionInAttachedFile_DUM(boolean val)
  {
    this.deportDescriptionInAttachedFile=val;
  }

  public void setTransientBufferStartIndex(long ind)
  {
    m_transientBufferStartIndex=ind;
  }

  public long getTransientBufferStartIndex()
  {
    return m_transientBufferStartIndex;
  }

  public void setTransientBufferSpecificStartIndex(long ind)
  {
    m_transientBufferSpecificStartIndex=ind;
  }

  public long getTransientBufferSpecificStartIndex()
  {
    return m_transientBufferSpecificStartIndex;
  }

  public void setTransientBufferEndIndex(long ind)
  {
    m_transientBufferEndIndex=ind;
  }

  public long getTransientBufferEndIndex()
  {
    return m_transientBufferEndIndex;
  }

  public void clearTransientIndices()
  {
    // Clearing the offsets turns off the fast copy in writeBinary until the item is read again.
    setTransientBufferStartIndex(-1);
    setTransientBufferSpecificStartIndex(-1);
    setTransientBufferEndIndex(-1);
  }

  public RvTransientData getRelatedTransientData()
  {
    // Reads the cached m_itemGroup field rather than getGroup(), so the result is null until the
    // group has been resolved or set.
    return (m_itemGroup==null ? null : m_itemGroup.relatedTransientData());
  }

  public byte[] getTransientBuffer()
  {
    if(m_itemGroup==null)
      return null;
    if(m_itemGroup.relatedTransientData()==null)
      return null;
    return m_itemGroup.relatedTransientData().buffer;
  }

  public Path getTransientPath()
  {
    return m_itemGroup!=null ? m_itemGroup.getTransientPath() : null;
  }


  /**
   * The transient path for transient items, else the DE file of the item (a file, or a file in a directory named
   * after its id), or null if the item has no external data.
   */
  @Override
  public Path getTextureRootPath()
  {
    // Example for a non-transient item whose description is in an attached file, with DE directory
    // D and id 42: D/42 if that file exists, else D/42/42 with the MSZ extension if that file
    // exists, else null.
    if(RvDE.isTransient(this))
      return getTransientPath();
    else if(getRelatedProject()==null)
    {
      if(appState()!=null)
        Rvlog.logger.debug("Item "+getName()+" is attached to no project (not allowed)");
      return null;
    }
    else if(deportDescriptionInAttachedFile()) // means no transient data
    {
      Path textureRootPath=null;
      String dirDE=getRelatedProject().getDEDirectory();
      if(dirDE==null)
        return null;
      if(RvUtilFile.isExistingFile(Paths.get(dirDE, String.valueOf(id()))))
        textureRootPath=Paths.get(dirDE, String.valueOf(id()));
      else if(RvUtilFile.isExistingDirectory(Paths.get(dirDE, String.valueOf(id()))))
      {
        Path filePath=Paths.get(dirDE, String.valueOf(id()), String.valueOf(id())+RvUtilFormat.EXT_MSZ.getDotExt());
        if(RvUtilFile.isExistingFile(filePath))
          textureRootPath=filePath;
      }
      return textureRootPath;
    }
    else
      return null; // item has no external data
  }

  /*
   * Return the translation ("center") of the transformation matrix
   */
  @Override
  @NotNull
  public Points.Point3f getCenter()
  {
    // The translation column of the placement matrix, in the data system.
    return new Points.Point3f(m_transformationMatrix.m03, m_transformationMatrix.m13, m_transformationMatrix.m23);
  }

  public Tuple3 getCenterRealActive()
  {
    return getCoordinateReal(getCenter(), true).toPoint3d();
  }

  @Nullable
  protected Tuple3 getCoordinateReal(@NotNull Tuple3 ptDataMotor, boolean bActiveOut)
  {
    // Active output goes through the current coordinate system and the project's conversion;
    // otherwise only the motor-to-real conversion is applied.
    if(bActiveOut)
    {
      IRvCoordinateSystem csActive = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
      return getRelatedProject().getDataToDestReal(ptDataMotor.xd(), ptDataMotor.yd(), ptDataMotor.zd(), csActive);
    }
    return RvTransformations.motorToReal(ptDataMotor.toPoint3d());
  }

  public Vectors.Vector3d getEulerAngles()
  {
    return RvMatrixTransformation.getRollPitchYaw(m_transformationMatrix);
  }

  public void fromDataToInner(Points.Point3f result)
  {
    if(m_calculatedTransformationMatrixInverse==null)
      return;
    // Uses the cached inverse that calcInverse keeps up to date.
    m_calculatedTransformationMatrixInverse.transform(result);
  }

  public void fromInnerToData(Points.Point3f result)
  {
    if(getTransformationMatrixByRef()==null)
      return;
    getTransformationMatrixByRef().transform(result);
  }

  @Override
  public Matrices.Mat4f getTransformationMatrixByRef()
  {
    return m_transformationMatrix;
  }

  @Override
  public Matrices.Mat4f getTransformationMatrixInverseByRef()
  {
    return m_calculatedTransformationMatrixInverse;
  }

  @Override
  public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld)
  {
    // Translation only: scale and rotation stay as they were, and no event is sent.
    RvMatrixTransformation.setTranslation(m_transformationMatrix, x, y, z);
    calcInverse();
    return true;
  }

  private void calcInverse()
  {
    // The inverse is recomputed from the current matrix.
    m_calculatedTransformationMatrixInverse.set(m_transformationMatrix);
    try
    {
      m_calculatedTransformationMatrixInverse.invert();
    }
    catch(SingularMatrixException ex)
    {
      Rvlog.logger.error("Singular matrix inversion! Resetting to identity rotation.");
      // On a singular matrix, restoreRotation rewrites the rotation part of the item's own matrix,
      // and the inverse is computed again from the result.
      RvMatrixTransformation.restoreRotation(m_transformationMatrix);
      m_calculatedTransformationMatrixInverse.set(m_transformationMatrix);
      m_calculatedTransformationMatrixInverse.invert();
    }
    catch(Exception e)
    {
      Rvlog.logger.error("Invalid matrix on item: {}, id={}, matrix:\n{}", getName(), id(), m_transformationMatrix);
      Rvlog.logger.error(Rvlog.toString(e));
      // Any other failure resets both the matrix and its inverse to identity.
      m_transformationMatrix.setIdentity();
      m_calculatedTransformationMatrixInverse.setIdentity();
    }
  }

  @Override
  public void setTransformationMatrix_DUM(Matrices.Mat4f mtx)
  {
    // A null matrix means identity. Otherwise the values are copied, so the caller's matrix is not
    // shared. No event is sent.
    if(mtx==null)
      m_transformationMatrix.setIdentity();
    else
      m_transformationMatrix.set(mtx);
    // Scale and inverse are updated after every full matrix change.
    m_transformationScale=m_transformationMatrix.getScale();
    calcInverse();
  }

  /**
   * Sets the matrix as setTransformationMatrix_DUM does, then informs the world that it changed.
   */
  public void setTransformationMatrix(Matrices.Mat4f mtx)
  {
    setTransformationMatrix_DUM(mtx);
    fireEvent(RvDEItemEvent.Type.MATRIX_MODIFIED, false);
  }

  public Matrices.Mat4d getTransformMatrix_4d()
  {
    return new Matrices.Mat4d(m_transformationMatrix);
  }

  public Matrices.Mat4d getTransformMatrixInverse_4d()
  {
    return new Matrices.Mat4d(m_calculatedTransformationMatrixInverse);
  }

  public void addTransform_DUM(Matrices.Mat4d mtx)
  {
    if(mtx==null)
      return;
    Matrices.Mat4d matrixToApply=new Matrices.Mat4d(mtx);
    // new = mtx × current, so the transform is applied in the data system on top of the current
    // placement. Example: an item at (1,0,0) and a translation by (0,2,0) give (1,2,0), whereas a
    // 90° rotation about z through the origin would move it to (0,1,0).
    matrixToApply.mul(this.getTransformMatrix_4d());
    setTransformationMatrix_DUM(matrixToApply);

    // Bounding boxes follow the new placement; no event is sent here.
    calculateInnerFields();
  }

  /**
   * Moves the item by mtx, applied in the data system on top of its placement as
   * addTransform_DUM does, then informs the world. A null matrix leaves the item in place.
   */
  public void applyTransform(Matrices.Mat4f mtx)
  {
    if(mtx==null)
      return;
    addTransform_DUM(new Matrices.Mat4d(mtx));
    makeShapeObsolete();
    fireEvent(RvDEItemEvent.Type.MATRIX_MODIFIED, false);
  }

  /**
   * Live move: the placement the item had at the start of the move (the reference properties of
   * params) is moved by mtxDelta, in the data system, as a light operation.
   */
  public void moveLive(RvManipulatorManager.RvManipulatorParams params, Matrices.Mat4d mtxDelta)
  {
    if(mtxDelta==null || params==null)
      return;
    // The moving flag keeps the item out of display checks until the move ends. The relative
    // transform is applied in the data system, with events, as a light operation.
    setIsMovingLive(true);
    applyRelativeTransform(mtxDelta, params.getPropertiesAtManipStart(), false, true, true);
  }

  @Override
  public Matrices.Mat4f applyRelativeTransform(Matrices.Mat4d mtx, RvConfigurationManager referenceProperties,
                                               boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation)
  {
    return applyTransform(mtx, referenceProperties, true, isInnerSystem, bFireEvent, bLightOperation);
  }

  @Override
  public Matrices.Mat4f applyAbsoluteTransform(Matrices.Mat4d mtx, RvConfigurationManager referenceProperties, boolean bFireEvent, boolean bLightOperation)
  {
    return applyTransform(mtx, referenceProperties, false, false, bFireEvent, bLightOperation);
  }

  private Matrices.Mat4f applyTransform(Matrices.Mat4d mtx, RvConfigurationManager referenceProperties, boolean isRelative, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation)
  {
    // The relative or absolute animation helper computes and sets the new matrix, and the shape is
    // then marked obsolete.
    Matrices.Mat4f newLocalToWorldMtx=isRelative ? applyRelativeTransformForAnimation_DUM(mtx, referenceProperties, isInnerSystem)
      : applyAbsoluteTransformForAnimation_DUM(mtx, referenceProperties);
    makeShapeObsolete();
    if(!bFireEvent)
      return newLocalToWorldMtx;
    fireEvent(RvDEItemEvent.Type.MATRIX_MODIFIED, bLightOperation);
    // For a heavy operation, the edit context's structure modifications are cleared, manipulators
    // are reset and the modification date is updated.
    if(!bLightOperation)
    {
      RvEditContextManager editContextManager=RvEditContextManager.getCurrent();
      RvConfigurationManager structureModificationManager=
              (editContextManager!=null ? editContextManager.getStructureModificationManager() : null);
      if(structureModificationManager!=null)
        structureModificationManager.removeAllConfigurationItems();

      RvManipulatorManager.getInstance().clear();
      setDateModified(new Date(), false);
    }
    return newLocalToWorldMtx;
  }

  public RvPrimIndexedMesh getMesh()
  {
    // All options off: the plain mesh.
    return getMesh(false, false, 0, 0, 0, false, false);
  }

  abstract public RvPrimIndexedMesh getMesh(boolean bRawTransform, boolean bApplySoundMotion, double s, int ind, double e, boolean bNoMotionIgnorePick, boolean bAbs);

  abstract public boolean canProvideMesh();

  public double overridePickingOffsetThreshold(double defaultVal)
  {
    return defaultVal;
  }

  public boolean allowCommentHandlerTargetModify()
  {
    return m_statusFlag.allowCommentHandlerTargetModify();
  }

  public boolean alwaysOverlayDrawComments()
  {
    return m_statusFlag.alwaysOverlayDrawComments();
  }

  public boolean alwaysOverlayDrawName()
  {
    return m_statusFlag.alwaysOverlayDrawName();
  }

  @Override
  public boolean setCommentOverlayShown(boolean bShow, boolean bInformWorld)
  {
    return setDisplayOverlayComments(bShow, bInformWorld, bInformWorld);
  }

  @Override
  public boolean isCommentOverlayShown()
  {
    return m_statusFlag.isCommentOverlayShown();
  }

  @Override
  public void setNameOverlayShown(boolean bShow, boolean bInformWorld)
  {
    setDisplayOverlayName(bShow, bInformWorld, bInformWorld);
  }

  @Override
  public boolean isNameOverlayShown()
  {
    return m_statusFlag.isNameOverlayShown();
  }

  public boolean allowsEditingInTopView()
  {
    return m_statusFlag.allowsEditingInTopView();
  }

  public boolean allowsEditingInPovView()
  {
    return m_statusFlag.allowsEditingInPovView();
  }

  public boolean allowsEditingIn3DView()
  {
    return m_statusFlag.allowsEditingIn3DView();
  }

  @Override
  public boolean itemCanBeEdited(RvLocator locator)
  {
    // Modification must be allowed first. The show-mode cases then restrict which locator the item
    // can be edited from.
    if(!allowsOperation((byte) 2))
      return false;
    // cases follow the declaration order of RvAppState.ItemShowMode
    switch(showMode().ordinal())
    {
      case 1:
        // can only edit them at their locator of drawing
        if(locator==null)
          return false;
        if(m_srcLocatorName==null || !m_srcLocatorName.equals(locator.name()))
          return false;
        break;
      case 2:
        // can only edit them at a locator other than their locator of drawing
        if(locator==null)
          return false;
        if(m_srcLocatorName==null || m_srcLocatorName.equals(locator.name()))
          return false;
        break;
      default:
        break;
    }
    // Unconstrained geometry can be edited wherever the show mode allows.
    if(!isGeometryConstrained())
      return true;
    if(appState()==null)
      return false;
    // Constrained geometry can be edited with no locator, with a calibrated locator, or with the
    // item's own source locator.
    if(locator==null)
      return true;
    if(locator.isCalibrated())
      return true;
    if(locator.name().equals(m_srcLocatorName))
      return true;
    return false;
  }

  @Override
  public RvDEItemGroup getAssemblyRoot()
  {
    return (m_itemGroup!=null? m_itemGroup.getAssemblyRoot() : null);
  }

  @Override
  public boolean itemCanBeEdited()
  {
    if(!allowsOperation((byte) 2))
      return false;
    // Clash contributors cannot be edited.
    if(m_statusFlag.isClashContributor())
      return false;
    if(m_itemGroup==null)
      return true;  // does not belong to any itemGroup
    boolean bEditable=true;
    // inside an assembly, only a root group with a single item and no children is editable
    if(isOrBelongsToAssembly())
    {
      RvDEItemGroup assemblyRoot=m_itemGroup.getAssemblyRoot();
      if(assemblyRoot!=m_itemGroup || m_itemGroup.hasChildren() || m_itemGroup.nbRelatedItems()>1)
        bEditable=false;
    }

    return bEditable;
  }

  public boolean hasAncestor(@NotNull RvDEItemGroup group)
  {
    // Groups are compared by identity.
    Predicate<RvDEItemGroup> condition=g->{
      if(g==group) return true; else return false;};
    return (getGroup()==null ? false : getGroup().meOrMyAncestorsSatisfyCondition(condition));
  }

  @Override
  public boolean allowsEditingInFrameType(RvAppState.FrameType frameType)
  {
    // Per-frame rights apply only once the item itself can be edited; with a null frame type that
    // check alone decides.
    if(!itemCanBeEdited())
      return false;
    if(frameType==null)
      return true;
    // cases follow the declaration order of RvAppState.FrameType
    switch(frameType.ordinal())
    {
      case 0:
        return allowsEditingInPovView();
      case 1:
        return allowsEditingInTopView();
      case 2:
        return allowsEditingIn3DView();
    }
    return false;
  }

  public boolean isGeometryConstrained()
  {
    return m_statusFlag.isGeometryConstrained();

  }

  @Override
  public boolean isPointLike()
  {
    return m_statusFlag.isPointLike();
  }


  public boolean isHovered()
  {
    return RvSelectionManager.isElementHovered(this);
  }

  public boolean isHoveredOrBelongsToHoveredAssembly()
  {
    if(isHovered())
      return true;
    RvSelectionManager selectionManager=RvSelectionManager.getCurrent();
    if(selectionManager==null)
      return false;
    RvDEItemGroup hoveredAssembly=selectionManager.getMyHoveredAssembly();
    if(hoveredAssembly==null)
      return false;
    // Hovering an assembly also counts as hovering every item that belongs to it.
    if(getAssemblyRoot()==hoveredAssembly)
      return true;
    return false;
  }

  @Override
  public boolean isSelected()
  {
    return RvSelectionManager.isElementSelected(this);
  }




  public boolean belongsToMultipleSelection()
  {
    RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
    if (selectionManager == null) {
      return false;
    }
    final Set<RvDEItemGroup> selectedAssemblies = selectionManager.getSelectedAssemblyGroups();
    // Items in a selected assembly count as multiply selected.
    if (!RvUtil.isNullOrEmpty(selectedAssemblies) && selectedAssemblies.contains(this.getAssemblyRoot())) {
      return true;
    }
    return selectionManager.belongsToMultiSelection(this);
  }

  public boolean belongsToSelectedGroup()
  {
    RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
    if (selectionManager == null) {
      return false;
    }
    final RvDEItemGroup selectedGroup = RvSelectionManager.getSelectedGroup();
    if (selectedGroup == null) {
      return false;
    }
    return this.hasAncestor(selectedGroup);
  }

  public boolean belongsToCurrentSelection()
  {
    // Any of the three kinds of selection counts.
    if (!this.isSelected() && !this.belongsToSelectedGroup() && !this.belongsToMultipleSelection()) {
      return false;
    }
    return true;
  }

  public boolean allowsCommentsEditing()
  {
    return m_statusFlag.allowsCommentsEditing();
  }

  public boolean isDrawnByDefault()
  {
    return m_statusFlag.isDrawnByDefault();
  }

  @Override
  public boolean isDrawnOnTopView()
  {
    return m_statusFlag.isDrawnOnTopView();
  }

  @Override
  public boolean isDrawnOnPovView()
  {
    return m_statusFlag.isDrawnOnPovView();
  }

  @Override
  public boolean isDrawnOn3DView()
  {
    return m_statusFlag.isDrawnOn3DView();
  }

  public boolean isShown(RvPanel panel)
  {
    // Items still being created are shown in every panel; once fully created, the panel's view
    // flag applies.
    if ((!this.isInnerFieldSetAsDrawnInPanel(panel)) && this.isFullyCreated()) {
      return false;
    }

    return true;
  }

  public boolean isInnerFieldSetAsDrawnInPanel(RvPanel panel)
  {
    // Null panels and unknown frame types count as not drawn.
    if (panel == null) {
      return false;
    }
    switch (panel.frameType())
    {
    case POV:
      return this.isDrawnOnPovView();
    case TOP_VIEW:
      return this.isDrawnOnTopView();
    case VIEW3D:
      return this.isDrawnOn3DView();
    default:
      return false;
    }
  }

  @Override
  public void setDrawnAll(boolean val, boolean bFireEvent)
  {
    this.setDrawnOnPovView(val, bFireEvent);
    this.setDrawnOn3DView(val, bFireEvent);
    this.setDrawnOnTopView(val, bFireEvent);
  }

  public boolean isPickingContributor()
  {
    return m_statusFlag.isPickingContributor();
  }

  public boolean isUnreferencedInModelOctree()
  {
    boolean bRes = false;
    try {
      bRes = m_statusFlag.isUnreferencedInModelOctree();
    } catch (Exception e) {

      Rvlog.logger.error("error in isUnreferencedInModelOctree");
      Rvlog.logger.error(Rvlog.toString(e));
    }
    return m_statusFlag.isUnreferencedInModelOctree();
  }

  public boolean setDisplayOverlayComments(boolean val, boolean bRecalculateShape, boolean bFireEvent)
  {
    m_statusFlag.setDisplayOverlayComments(val);
    // The handler is created when comments become visible, since overlays are drawn through it.
    if (this.isCommentOverlayShown() && m_commentHandler == null) {
      m_commentHandler = new RvOverlayCommentHandler(this);
    }
    if (bRecalculateShape) {
      this.fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
    }
    if (bFireEvent) {
      this.fireEvent(RvDEItemEvent.Type.DISPLAY_OVERLAY_COMMENTS_MODIFIED, false);
    }
    return true;
  }

  public void setDisplayOverlayName(boolean val, boolean bRecalculateShape, boolean bFireEvent)
  {
    m_statusFlag.setDisplayOverlayName(val);
    if (this.isNameOverlayShown() && m_commentHandler == null) {
      m_commentHandler = new RvOverlayCommentHandler(this);
    }
    if (bRecalculateShape) {
      this.fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
    }
    if (bFireEvent) {
      this.fireEvent(RvDEItemEvent.Type.DISPLAY_OVERLAY_NAME_MODIFIED, false);
    }
  }

  public void setGeometryConstrained(boolean val)
  {
    m_statusFlag.setGeometryConstrained(val);
  }

  protected void setPointLike(boolean val)
  {
    m_statusFlag.setPointLike(val);
  }

  public void setAllowsCommentsEditing(boolean val)
  {
    m_statusFlag.setAllowsCommentsEditing(val);
  }

  public void setAllowsCommentHandlerTargetModify(boolean val)
  {
    m_statusFlag.setAllowsCommentHandlerTargetModify(val);
  }

  public void setAlwaysOverlayDrawComments(boolean val)
  {
    m_statusFlag.setAlwaysOverlayDrawComments(val);
  }

  public void setAlwaysOverlayDrawName(boolean val)
  {
    m_statusFlag.setAlwaysOverlayDrawName(val);
  }

  public void setAllowsEditingInTopView(boolean val)
  {
    m_statusFlag.setAllowsEditingInTopView(val);
  }

  public void setAllowsEditingInPovView(boolean val)
  {
    m_statusFlag.setAllowsEditingInPovView(val);
  }

  public void setAllowsEditingIn3DView(boolean val)
  {
    m_statusFlag.setAllowsEditingIn3DView(val);
  }

  public boolean setMouseReact_DUM(boolean val)
  {
    // Returns whether the flag changed.
    if (this.isMouseReact() == val) {
      return false; // nothing to do
    }
    m_statusFlag.setMouseReact(val);
    return true;
  }

  public void setUnreferencedInModelOctree_DUM()
  {
    m_statusFlag.setUnreferencedInModelOctree(true);
  }

  public void setReferencedInModelOctree_DUM()
  {
    m_statusFlag.setUnreferencedInModelOctree(false);
  }

  public void setPickable_DUM(boolean val)
  {
    m_statusFlag.setPickable(val);
  }

  public boolean isMouseReact()
  {
    return m_statusFlag.isMouseReact();
  }

  public boolean setDisplayTransp_DUM(boolean val)
  {
    if (this.isDisplayTransp() == val) {
      return false; // nothing to do
    }
    m_statusFlag.setDisplayTransp(val);
    return true;
  }

  @Nullable
  @Override
  public RvManipulatorManager.RvManipulatorParams startMoveLiveFrom(@NotNull RvConfigurationManager refProperties)
  {
    // Reference properties for the move come from getManipulatorInput, and listeners get a light
    // MATRIX_MODIFIED event marked as the BEGIN stage.
    final RvManipulatorManager.RvManipulatorParams params = this.getManipulatorInput(null, null, refProperties);
    final RvDEItemEvent e = new RvDEItemEvent(this, RvDEItemEvent.Type.MATRIX_MODIFIED, true).setStage(RvGroupStructureEvent.EventStage.BEGIN);
    this.fireEvent(e);
    return params;
  }

  @Override
  public void setIsMovingLive(boolean val)
  {
    if (this.isMovingLive() == val) {
      return;
    }
    m_statusFlag.setIsMovingLive(val);
  }

  @Override
  public boolean isMovingLive()
  {
    return m_statusFlag.isMovingLive();
  }

  public void abortMoveLive()
  {
    this.setIsMovingLive(false);

    // Sends the ABORT-stage event after the moving flag has been cleared.
    final RvDEItemEvent e = new RvDEItemEvent(this, RvDEItemEvent.Type.MATRIX_MODIFIED, true).setStage(RvGroupStructureEvent.EventStage.ABORT);
    this.fireEvent(e);
  }

  public boolean isDisplayTransp()
  {
    return m_statusFlag.isDisplayTransp();
  }

  public void setIsClashContributor(boolean val)
  {
    m_statusFlag.setIsClashContributor(val);
  }

  @Override
  public void setDrawnOnView(@NotNull ElementProperty eProp, boolean val, boolean bFireEvent)
  {

    // toggle property value only if different
    switch (eProp)
    {
    // DRAWN is the POV flag and DRAWN_IN_MAP the top-view flag. An unchanged value returns early,
    // without calling the parent or firing events.
    case DRAWN:
      if (!this.setDrawnOnPovView_DUM(val)) {
        return;
      }
      break;
    case DRAWN_IN_3D:
      if (!this.setDrawnOn3DView_DUM(val)) {
        return;
      }
      break;
    case DRAWN_IN_MAP:
      if (!this.setDrawnOnTopView_DUM(val)) {
        return;
      }
      break;
    default:
      break;
    }

    super.setDrawnOnView(eProp, val, bFireEvent); // at least one of its drawing properties are modified

    if (!bFireEvent) {
      return;
    }

    // fire the event matching the modified property
    RvDEItemEvent.Type eType;

    switch (eProp)
    {
    case DRAWN:
      eType = RvDEItemEvent.Type.DRAWN_ON_POV_MODIFIED;
      break;
    case DRAWN_IN_3D:
      eType = RvDEItemEvent.Type.DRAWN_ON_3D_MODIFIED;
      break;
    case DRAWN_IN_MAP:
      eType = RvDEItemEvent.Type.DRAWN_ON_TOP_VIEW_MODIFIED;
      break;
    default:
      eType = null;
      break;
    }
    this.fireEvent(eType, false);

    // do we need an update?
    final RvAppState appState = this.appState();
    if (appState == null) {
      return;
    }

    switch (eProp)
    {
    case DRAWN:
      break;
    case DRAWN_IN_3D:
      // Only a change to the 3D view asks the app state to update that view.
      appState.performAfterAction(RvAppState.OperationType.UPDATE_3DVIEW, null);
      break;
    case DRAWN_IN_MAP:
      break;
    default:
      break;

    }
  }

  public void setDrawnOn3DView(RvConfigurationManager mgr)
  {
    // VALUE and FIRE EVENT must be Booleans; a missing entry throws NullPointerException on
    // unboxing.
    final boolean val = (Boolean) mgr.getConfigurationItem("VALUE");
    final boolean bFireEvent = (Boolean) mgr.getConfigurationItem("FIRE EVENT");
    this.setDrawnOn3DView(val, bFireEvent);
  }

  public void setDrawnByDefault_DUM(boolean val)
  {
    m_statusFlag.setDrawnByDefault(val);
  }

  public boolean setDrawnOnTopView_DUM(boolean val)
  {
    if (this.isDrawnOnTopView() == val) {
      return false; // nothing to do
    }
    m_statusFlag.setDrawnOnTopView(val);
    return true;
  }

  public boolean setDrawnOnPovView_DUM(boolean val)
  {
    if (this.isDrawnOnPovView() == val) {
      return false; // nothing to do
    }
    m_statusFlag.setDrawnOnPovView(val);
    return true;
  }

  public boolean setDrawnOn3DView_DUM(boolean val)
  {
    if (this.isDrawnOn3DView() == val) {
      return false; // nothing to do
    }
    m_statusFlag.setDrawnOn3DView(val);
    return true;
  }

  public void setDrawnOnPOV(RvConfigurationManager mgr)
  {
    final boolean val = (Boolean) mgr.getConfigurationItem("VALUE");
    final boolean bFireEvent = (Boolean) mgr.getConfigurationItem("FIRE EVENT");
    this.setDrawnOnPovView(val, bFireEvent);
  }

  public void setDrawnOnTopView(RvConfigurationManager mgr)
  {
    final boolean val = (Boolean) mgr.getConfigurationItem("VALUE");
    final boolean bFireEvent = (Boolean) mgr.getConfigurationItem("FIRE EVENT");
    this.setDrawnOnTopView(val, bFireEvent);
  }

  public void setPickingContributor(boolean val, boolean bFireEvent)
  {
    m_statusFlag.setPickingContributor(val);
    if (bFireEvent) {
      this.fireEvent(RvDEItemEvent.Type.PICKING_CONTRIBUTOR_MODIFIED, false);
    }
  }

  public void onSelected()
  {
    // -1 is the id setGroup_DUM(null) stores, and such items skip the selection hooks.
    if (m_itemGroupId == -1) {
      return;
    }
    this.resumeGhostMode();
  }

  public void onUnselected()
  {
    if (m_itemGroupId == -1) {
      return;
    }
    // Deselection also clears the selected vertex and the picked elements.
    this.setSelectedVertexIndex(-1, false);
    m_selectedElements.reset();
    this.resumeGhostMode();
  }

  /**
   * Sets the item group Id when the item is already inserted into a valid model (a project). This operation triggers events -> to be used from the graphical user
   * interface
   *
   * @param id
   * @param bFireEvent
   * true if an event needs to be fired after the operation
   */
  public void setItemGroupId_insideCurrentProject(long id, boolean bFireEvent)
  {
    // The old parent is recorded before any check, so it holds the group at call time even when
    // nothing changes.
    m_oldParent = this.getGroup();
    final long previousItemGroupId = m_itemGroupId;
    if (id == previousItemGroupId) {
      return;
    }

    // The new id is set and the group link marked dirty before the membership lists are updated.
    m_itemGroupId = id;

    m_isDirty_itemGroup = true;

    final RvDE thisDE = (m_project != null ? m_project.getDE() : null);

    final RvGroupStructure groupStructure = (m_project != null ? m_project.getGroupStructure() : null);

    // The previous group is found by its id and loses the item; its date changes only when the
    // item was actually removed.
    final RvDEItemGroup previousAttachmentGroup = (groupStructure != null ? groupStructure.getItemGroupById(previousItemGroupId) : null);

    // remove previous attachment
    if ((previousAttachmentGroup != null) && previousAttachmentGroup.removeItem_DUM(this)) {
      previousAttachmentGroup.setDateModified(new Date(), bFireEvent);
    }

    final RvDEItemGroup newAttachmentGroup = (groupStructure != null ? groupStructure.getItemGroupById(m_itemGroupId) : null);

    m_itemGroup = newAttachmentGroup;

    // The cached group is now the resolved one, even when that is null.
    m_isDirty_itemGroup = false; // acknowledge attachment
    if (newAttachmentGroup != null) {
      // The item joins its new group and its shape is marked obsolete, since the color can come
      // from the group.
      newAttachmentGroup.addItem_DUM(this);
      this.makeShapeObsolete();
    }

    if (thisDE != null) {
      // The DE's inner fields are recalculated after the move.
      thisDE.recalculateInnerFields();
    }

    // inform rest of application
    if (bFireEvent) {
      final RvAppState appState = this.appState();
      // Both groups are marked as needing a share update, and the event carries the previous group
      // id as user data.
      if (appState != null) {
        if (previousAttachmentGroup != null) {
          appState.setShareStatus(previousAttachmentGroup, RvDEItemGroup.SharedStatus.NEEDUPDATE);
        }
        if (newAttachmentGroup != null) {
          appState.setShareStatus(newAttachmentGroup, RvDEItemGroup.SharedStatus.NEEDUPDATE);
        }
      }

      this.fireEvent(RvDEItemEvent.Type.ITEM_GROUP_MODIFIED, false, previousItemGroupId);
    }
  }

  @Override
  public void acknowledgeStructureModificationDone()
  {
    // The group's bounding box and share state are marked dirty before the parent's
    // acknowledgement.
    if (m_itemGroup != null) {
      m_itemGroup.setDirtyBoundingBox(true, false);
      m_itemGroup.setDirtyShare();
    }

    super.acknowledgeStructureModificationDone();
  }

  public int getMeshVersionSizeInnerOCL()
  {
    // Clones and triangulates on every call.
    final RvMeshItem meshVersion = this.cloneAsMesh(true);
    return (meshVersion == null ? 0 : meshVersion.getSizeInnerOCL());
  }

  /** Sending the item as serialized mesh is a result of the optimization policy choice done by the derived classes. */
  @Override
  public int getSizeInnerOCL()
  {
    return (this.needOptimisationOCL() ? this.getMeshVersionSizeInnerOCL() : this.getItemSizeInnerOCL());
  }

  public int getItemSizeInnerOCL()
  {
    return 0; // to be overridden in children
  }

  /**
   * Returns the clone of "this" as a mesh item if needed for optimization or "this" item otherwise.
   */
  public RvDEItem getMyStructureOCL()
  {
    if (!this.needOptimisationOCL()) {
      return this;
    }
    return this.cloneAsMesh(true);
  }

  public int serializeToOCL(ByteBuffer buff)
  {
    // Items that need optimisation are sent as their mesh version. An item that cannot provide a
    // mesh writes nothing and returns 0.
    if (this.needOptimisationOCL()) {
      if (this.canProvideMesh()) {
        final RvMeshItem meshVersion = this.cloneAsMesh(true);
        if (meshVersion == null) {
          return 0;
        }
        return meshVersion.serializeToOCL(buff);
      }
      return 0;
    }

    // Header of three ints: the class id, a flag of 2 when the item can construct and 1 otherwise,
    // and the payload length in 32-bit words.
    final int lenInner32 = this.getSizeInnerOCL();

    // set the param as FLAG
    final int iFlag = (this.canConstruct() ? 0x2 : 0x1);

    // need to add the classId() and length as _int_
    buff.putInt(this.classId()).putInt(iFlag).putInt(lenInner32);

    final int posStart = buff.position();

    this.serializeInnerOCL(buff);

    // The payload written by serializeInnerOCL must be exactly length × 4 bytes: a length of 10
    // means 40 bytes after the 12-byte header. A mismatch is only logged.
    if ((buff.position() - posStart) != lenInner32 * 4) {
      Rvlog.logger.error("serializeToOCL inner byte length mismatch " + (buff.position() - posStart) + ", " + (lenInner32 * 4));
    }
    return lenInner32;
  }

  /**
   * Calculation of all most common matrices for transformation of a single DEItem from local to world coordinate, and their inverse.
   * <ul>
   * <li>0 centerAdapterTrasfMatrix</li>
   * <li>1 calculatedLocalToWorldTrasfMatrix</li>
   * <li>2 calculatedLocalToWorldTrasfMatrixInverse</li>
   * </ul>
   *
   * @param standardTransformationMatrix
   * matrix inherited as hierarchical transformation
   */
  protected static Matrices.Mat4f[] calculateItemInnerSystemToWorldMatrices(Matrices.Mat4f standardTransformationMatrix, RvBoundingBox innerBB)
  {

    // An invalid inner box gives null.
    if (!RvBoundingBox.isValid(innerBB)) {
      return null;
    }

    final Points.Point3d objectLocalCenter = innerBB.center();

    // A translation by minus the inner box center, which moves the box center to the origin.
    final Matrices.Mat4f centricAdaptor = new Matrices.Mat4f();
    centricAdaptor.setIdentity();
    centricAdaptor.m03 = -(float) objectLocalCenter.x;
    centricAdaptor.m13 = -(float) objectLocalCenter.y;
    centricAdaptor.m23 = -(float) objectLocalCenter.z;

    final Matrices.Mat4f centricAdaptorInvert = new Matrices.Mat4f(centricAdaptor);
    centricAdaptorInvert.invert();

    Matrices.Mat4f localToWorldTransformationMatrix = null;
    // localToWorld = standard × inverse(adaptor). Example: a box center of (2,0,0) with an
    // identity standard matrix gives a translation by (2,0,0), so the centered origin maps back to
    // the box center.
    if (standardTransformationMatrix != null) {
      localToWorldTransformationMatrix = new Matrices.Mat4f(standardTransformationMatrix);
      localToWorldTransformationMatrix.mul(centricAdaptorInvert);
    } else {
      localToWorldTransformationMatrix = centricAdaptorInvert;
    }

    // The third matrix is the inverse of the second.
    final Matrices.Mat4f calculatedLocalToWorldTransformationMatrixInverse = new Matrices.Mat4f(localToWorldTransformationMatrix);
    calculatedLocalToWorldTransformationMatrixInverse.invert();

    final Matrices.Mat4f [] resultMatrices = new Matrices.Mat4f[3];
    resultMatrices[0] = centricAdaptor;
    resultMatrices[1] = localToWorldTransformationMatrix;
    resultMatrices[2] = calculatedLocalToWorldTransformationMatrixInverse;
    return resultMatrices;
  }

  @Override
  public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
  {
    final RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();
    final RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
    subTree.setMe(obj);
    if (bCalculateSize) {
      subTree.calculateSize();
    }
    return subTree;
  }

  @Override
  public boolean allowsMove()
  {
    // The group must allow moving, and an item that belongs to an assembly never moves on its own.
    if (!this.allowsOperation((byte) 1)) {
      return false;
    }

    final boolean belongsToAnAssembly = (this.getAssemblyRoot() != null);
    if (belongsToAnAssembly) {
      return false;
    }

    return true;
  }

  @Override
  public boolean equals(Object other)
  {
    if (other instanceof RvDEItem) {
      final RvDEItem otherItem = (RvDEItem) other;
      // Two items are equal when they have the same intrinsic id and equal projects; the persisted
      // id() plays no part.
      if (otherItem.m_intrinsicId != m_intrinsicId || !Objects.equals(otherItem.getRelatedProject(), this.getRelatedProject())) {
        return false;
      }
      return true;
    }
    return false;
  }

  @Override
  public final int hashCode()
  {
    return Objects.hash(super.hashCode(), m_intrinsicId, this.getRelatedProject());
  }

  protected void setTranslation_DUM(double x, double y, double z)
  {
    // Sets only the translation and recomputes the inverse.
    m_transformationMatrix.m03 = (float) x;
    m_transformationMatrix.m13 = (float) y;
    m_transformationMatrix.m23 = (float) z;
    this.calcInverse();
  }

  protected void setRotation_DUM(Matrices.Mat3d rot)
  {
    m_transformationMatrix.setRotation(rot);
    this.calcInverse();
  }

  protected void setRotation_DUM(Matrices.Mat4d rot)
  {
    // The 3×3 rotation-scale part of the 4×4 matrix is used.
    final Matrices.Mat3d rot3 = new Matrices.Mat3d();
    rot.getRotationScale(rot3);
    this.setRotation_DUM(rot3);
  }

  public boolean introduceToDE(@Nullable RvDEItemGroup grpDest, String siteStructureNodePath)
  {
    // Draws the item in all views and informs the world.
    return introduceToDE(grpDest, siteStructureNodePath, true, true, true, true);
  }

  public boolean introduceToDE(@NotNull RvDEItemGroup grpDest, String siteStructureNodePath, boolean bDraw3D, boolean bDrawPOV, boolean bDrawMap, boolean bInformWorld)
  {
    // A null group is refused and logged.
    if (grpDest == null) {
      Rvlog.logger.error("Cannot add " + this + " item to NULL group!");
      return false;
    }
    // The item is completed first (shape, inner fields, fully created), and the dates, creator and
    // view flags are set afterwards.
    this.doneCreating_DUM();

    final RvAppState appState = RvAppState.getCurrent();

    // The creation date is set only when missing, and the modification date is then made equal to
    // it.
    if (RvUtil.isNullOrEmpty(this.dateCreation())) {
      this.setDateCreation(new Date());
    }

    this.setDateLastModified_DUM(this.dateCreation());

    if (appState != null) {
      this.setCreatorName(appState.userName());
    }

    // The site path's event flag is false, so no event is sent from here.
    if (siteStructureNodePath != null) {
      this.setSiteStructureNodePath(siteStructureNodePath, true, false);
    }

    // View flags are set directly, without events.
    this.setDrawnOn3DView_DUM(bDraw3D);
    this.setDrawnOnPovView_DUM(bDrawPOV);
    this.setDrawnOnTopView_DUM(bDrawMap);

    // The DE adds the item to the group's node. ITEM_ADDED and CREATE_ITEM follow only when
    // informing the world.
    grpDest.getRelatedDE().processAddItem(this, grpDest.getGroupStructureNode());

    if (bInformWorld) {

      // inform group structure
      grpDest.getGroupStructureNode().structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, grpDest.getGroupStructureNode(), false, this);
      if (appState != null) {
        appState.processChangeInApplication(RvAppState.OperationType.CREATE_ITEM, this);
      }
    }
    return true;
  }



    public static RvPointItem createPointFromItem(RvDEItem item) {
        // The point is named "<name> Center" and placed at the item's center, with events.
        RvPointItem itemPoint = new RvPointItem(RvAppState.getCurrent(), item.getRelatedProject());
        itemPoint.name(item.getName() + " Center", false);
        itemPoint.setValue(ItemProperty.CENTER, item.getValue(ItemProperty.CENTER), true);
        return itemPoint;
    }

    /** returns a message to display to the user to warn the user more specifically when deleting */
    public RvTranslation getSpecificDeleteMessage() {
        return null;
    }

    @Override
    public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir, final double distanceMaxThreshold) {
        // Cheap rejections come first: an invalid item, an invalid box, a box farther away than
        // the threshold (distance to its center minus its radius), or a ray that misses the box.
        if (!isValid()) return null;
        final RvBoundingBox itemBB = getBoundingBox();
        if (!RvBoundingBox.isValid(itemBB)) return null;
        if (distanceMaxThreshold != Double.POSITIVE_INFINITY) {
            double distToBBCenter = RvUtilGeom.distance(eye, itemBB.center());
            if (distToBBCenter - itemBB.getBoundingRadius() > distanceMaxThreshold) return null;
        }
        final IRvSpatialIndexingRecord bbRayCastedElem = itemBB.getRayCastedSurfaceElement_raw(eye, dir, false);
        if (bbRayCastedElem == null) return null;
        // Only then is the surface searched by marching along the ray.
        return getRayCastedSurfaceElement_raw(eye, dir);
    }

    public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir) {
        return getRayCastedSurfaceElement_raw(this, eye, dir);
    }

    public static IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(RvDEItem item, Point3d eye, Vector3d dir) {
        // Marches along the ray by the absolute signed distance to the item, and counts a distance
        // below 0.01 as a hit. It gives up after 20 steps or a distance of 10000. Example: an eye
        // 5 away from a plane and looking straight at it reaches the plane in one step of 5.
        if (item == null || !item.isValid()) return null;
        final double minDistanceTolerance = 0.01; // TODO evaluate tolerance too low or too high
        final double DIST_MAX = 10000;
        final int MAX_STEPS = 20; // TODO depends on tolerance

        Point3d P0 = new Point3d(eye);
        Vector3d u = dir;
        boolean bDone = false;
        double distToOrigin = 0.0d;
        double d;
        double closestDistanceReached = Double.POSITIVE_INFINITY;
        Point3d C = P0;
        IRvMutableSpatialIndexingRecord hitPoint = null;
        int iter = 0;
        // marches along the ray by the distance to the surface until close enough
        while (!bDone) {
            // dir is used as given, so step lengths assume a unit direction.
            d = Math.abs(item.distanceToSigned_raw(C.x, C.y, C.z));
            if (d < closestDistanceReached) {
                closestDistanceReached = d;
            }
            distToOrigin += d;
            C = RvUtilGeom.additionne(P0, u, distToOrigin);
            // The hit point is the position after the last step, colored with the item's basis
            // color.
            if (d < minDistanceTolerance) {
                bDone = true;
                final IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Default();
                rec.set((float)C.x, (float)C.y, (float)C.z,
                        item.getBasisColor() != null ? item.getBasisColor().getRGB() : 0);
                hitPoint = rec;
                break;
            }
            if (++iter > MAX_STEPS || distToOrigin > DIST_MAX) {
                break;
            }
        }
        return hitPoint;
    }

    public Vector3f getMainAxis(boolean bCommon) {
        return null;
    }

    public RvMeanSquareFitParameters getMeanSquareFitParameters() {
        // The parameters are kept in metadata as a description string; null when absent.
        final String description = (String) getMetadata("meanSquareFitParameters");
        if (description == null) return null;
        return RvAlgoSettings.createMeanSquareFitParameters(description);
    }

    /** computes parameters depending of point cloud points distribution around the model */
    public RvMeanSquareFitParameters computeFitResults(
            RvSpatialIndexingHelper spatialIndexingHelper, List<RegionContainer> outsideTheseVolumes,
            boolean bFilteredWithMask, int mask) {
        return null;
    }

    /** converts the item into a mesh item */
    public RvMeshItem cloneAsMesh(boolean bTriangulate) {
        // Null when the item has no mesh. Triangulation, when requested, works on the mesh
        // obtained here.
        final RvPrimIndexedMesh mesh = getMesh();
        if (mesh == null) {
            return null;
        }

        // mesh is in the initial scale system
        if (bTriangulate) mesh.triangulateAllFaces(); // TODO handle degenerate triangles...

        // gets mesh item
        final RvMeshItem meshItem = new RvMeshItem(appState(), getRelatedProject());
        // The mesh item takes the mesh's own matrix.
        meshItem.setTransformationMatrix_DUM(mesh.getTransformMatrix());
        meshItem.compileWithThisPrimitive(mesh, true /*bAutoOffsetSmallCoordinates*/, true /*bDirectUseOfObject*/);
        return meshItem;
    }

    /** returns the eye & click direction vectors in the inner system for the ray casting algorithm
     * WARNING : gives rounding error problems...
     * TODO solve this problem! */
    public Pair<Point3d, Vector3d> getEyeDirInInnerSystem(int mouseX, int mouseY, RvCanvas3D canvas) {
        if (canvas == null) {
            return null;
        }
        Point2d mousePositionPivot = null; // TODO recover the mouse position, given by the user
        final Point2d mousePosition = new Point2d(mouseX, mouseY);

        // The pick ray is built in the data system, with no mouse pivot.
        final RvPickRayParam pickRayParamInDataSys = new RvPickRayParam(canvas, mousePositionPivot, mousePosition, getRelatedProject());
        final Point3d  eyeInDataSystem = pickRayParamInDataSys.eye;
        final Vector3d dirInDataSystem = pickRayParamInDataSys.clickedDirection;

        final double ex = eyeInDataSystem.x;
        final double ey = eyeInDataSystem.y;
        final double ez = eyeInDataSystem.z;
        final double dx = dirInDataSystem.x;
        final double dy = dirInDataSystem.y;
        final double dz = dirInDataSystem.z;

        final Mat4f mtxInv = getTransformationMatrixInverseByRef();
        // The eye is transformed as a point (w = 1), so the translation applies.
        final double x0 = RvMatrixTransformation.getTransformedX(ex, ey, ez, 1, mtxInv);
        final double y0 = RvMatrixTransformation.getTransformedY(ex, ey, ez, 1, mtxInv);
        final double z0 = RvMatrixTransformation.getTransformedZ(ex, ey, ez, 1, mtxInv);

        // The direction is transformed as a vector (w = 0), so the translation is ignored.
        final double ux = RvMatrixTransformation.getTransformedX(dx, dy, dz, 0, mtxInv);
        final double uy = RvMatrixTransformation.getTransformedY(dx, dy, dz, 0, mtxInv);
        final double uz = RvMatrixTransformation.getTransformedZ(dx, dy, dz, 0, mtxInv);

        return new Pair<>(new Point3d(x0, y0, z0), new Vector3d(ux, uy, uz));
    }

    public RvDEItem getInflatedVolume(double inflate) {
        return null;
    }

    public RvDEItem getDeflatedVolume(double deflate) {
        return null;
    }

    public List<IRvSpatialIndexingRecord> simulateToPointCloud(double voxelSize, double coordPrecision, Random randGen) {
        return simulateToPointCloud(voxelSize, coordPrecision, randGen, null);
    }

    // starts point simulation from the primitives used
    // returns the simulated points
    // use feature list : points computed linked to creation of geometry, as possible
    // use voxels tagging : number of points added depending on point density that could be reached
    // TODO if we want the point shape to be coherent with the simulated point cloud, all the items should respect the protocol.
    public List<IRvSpatialIndexingRecord> simulateToPointCloud(
            double voxelSize, double coordPrecision, Random randGen, Predicate<IRvSpatialIndexingRecord> conditionToApply) {
        List<IRvSpatialIndexingRecord> recs = null;
        // The simulator accumulates points, which are collected after finish; errors are logged
        // and give null.
        final RvPointCloudSimulator simulator = new RvPointCloudSimulator(voxelSize, coordPrecision, false, randGen);
        if (conditionToApply != null) {
            simulator.setConditionToApply(conditionToApply);
        }
        simulateToPointCloud(simulator, null, 0.0);
        try {
            simulator.finish();
            recs = simulator.getRecords();
        } catch (Exception e) {
            Rvlog.logger.error("error in simulateToPointCloud");
            Rvlog.logger.error(Rvlog.toString(e));
        }
        return recs;
    }

    public void simulateToPointCloud(@NotNull RvPointCloudSimulator simulator, @Nullable RvProgressBar progressBar, double progressRange) {
        try {
            Rvlog.logger.debug("Creating mesh version");
            // Non-mesh items simulate through their untriangulated mesh version.
            final RvMeshItem meshVersion = (this instanceof RvMeshItem) ? ((RvMeshItem) this) : cloneAsMesh(false);
            if (meshVersion == null || !meshVersion.isValid()) return;
            meshVersion.simulateToPointCloud(simulator, progressBar, progressRange);
        } catch (Exception e) {
            Rvlog.logger.error("error in simulateToPointCloud");
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    public float getInSystem(float fInner, boolean bInLocalSystem) {
        // Lengths use only the scale, while points and vectors use the full matrix.
        return bInLocalSystem ? fInner : (fInner * getTransformationScale());
    }

    public double getInSystem(double dInner, boolean bInLocalSystem) {
        return bInLocalSystem ? dInner : (dInner * getTransformationScale());
    }

    public Point3f getInSystem(Point3f pInner, boolean bInLocalSystem) {
        if (bInLocalSystem) return pInner; // local system requested
        final Point3f pOuter = new Point3f(pInner);
        getTransformationMatrixByRef().transform(pOuter);
        return pOuter;
    }

    public Vector3f getInSystem(Vector3f vInner, boolean bInLocalSystem) {
        if (bInLocalSystem) return vInner;
        final Vector3f vOuter = new Vector3f(vInner);
        getTransformationMatrixByRef().transform(vOuter);
        return vOuter;
    }

    public String printTupleReal(IProperty prop, String sDelim, boolean bShowUnits) {
        // The value is converted to GUI units through the project and printed as a length, without
        // units by default.
        final Tuple3 pReal = RvTransformations.providerToGUI(prop, (Tuple3) getValue(prop), getRelatedProject(), null);
        return RvUtilFrom.toStringTupleUnits(pReal, Measurable.LENGTH_GENERIC, sDelim, bShowUnits);
    }

    public String printTupleReal(IProperty prop) {
        return printTupleReal(prop, "\t", false);
    }

    /** free memory from unecessary primitive data (temporary indicator) */
    public void freeUnecessaryGeometry() {
    }

    /** free memory from primitive data that have been memorized here, permanent indicator */
    public void freeMemorizedGeometry() {
    }

    /** free memory from supports used to facilitate the drawing */
    public void clearSupportFields() {}

    @Override
    protected boolean addChild(RvDENode rvDENode) {
        // Items have no children.
        return false;
    }

    @Override
    protected boolean removeChild(RvDENode nodeChild) {
        return false;
    }

    @Override
    public void exportPDMS(List<String> lines, int profondeur, RvDEElement relativeGp, Mat4d mtxDelta, String levelType, boolean exportFullPath) {
        // Without a relative group, paths are relative to the item itself.
        if (relativeGp == null) {
            relativeGp = this;
        }
        final List<String> linesThisItem = getDescriptionExportPDMS(relativeGp, mtxDelta, levelType, exportFullPath);
        if (!RvUtil.isNullOrEmpty(linesThisItem)) {
            lines.addAll(linesThisItem);
        }
    }

    @Override
    public void exportRVM(List<String> lines, int profondeur, RvDEElement relativeGp, ArrayList<Color> allColors, Mat4d mtxDelta) {
        if (relativeGp == null) {
            relativeGp = this;
        }

        lines.add("CNTB");
        lines.add("\t 1 \t 2");

        final RvDEItemGroup group = getGroup();
        final Color myColor = getBasisColor();
        final RvGroupStructureNode gsnode = (group != null) ? group.getGroupStructureNode() : null;

        // The path is relative to the given group, or else just the name, and accents are removed.
        String rootPath = "";
        if (relativeGp instanceof RvDEItemGroup && (gsnode != null)) {
            rootPath = gsnode.pathRelativeTo(((RvDEItemGroup) relativeGp).getGroupStructureNode());
        } else {
            rootPath = name(); // no alias in RVM format
        }

        lines.add(RvUtil.withoutAccent("/" + rootPath));
        lines.add("\t 0\t 0\t 0");
        // TODO manage light here: lights and perforations apply here to only one element
        int colorIndex = allColors.indexOf(myColor);
        // Colors are indexed in the shared palette: an existing color reuses its index and a new
        // color is appended. Example: with palette [red, blue], a green item gets index 2.
        if (colorIndex == -1) {
            colorIndex = allColors.size();
            allColors.add(myColor);
        }
        lines.add("\t " + colorIndex);
        final List<String> linesThisItem = getDescriptionExportRVM(mtxDelta);
        if (!RvUtil.isNullOrEmpty(linesThisItem)) {
            lines.addAll(linesThisItem);
        }
        lines.add("CNTE");
        lines.add("\t 1\t 2");
    }

    // item creation & modification methods ////////////////////////////////////////////////////////////////////////////////////////////

    public boolean canBeExtruded() {
        return false;
    }

    public RvDEItem extrudeFromMe(double value) {
        return null;
    }

    /** replaces the old object by the extruded item */
    public RvDEItem extrude(double value) {
        // Null when the subclass cannot extrude, in which case nothing else changes.
        final RvDEItem newItem = extrudeFromMe(value);
        if (newItem == null) {
            return null;
        }

        // backups old item management parameters
        newItem.setDateCreation(new Date());
        // The new item takes this item's name, comments, hyperlink, status flags and site path,
        // with fresh dates and the current user as creator.
        newItem.setDateLastModified_DUM(newItem.dateCreation());
        newItem.name(getName(), false);
        if (appState() != null) {
            newItem.setCreatorName(appState().userName());
        }
        newItem.setComments(comments());
        newItem.setHyperlink(getHyperlink(), false);
        newItem.setStatusFlag_DUM(m_statusFlag);

        newItem.setStatusFlag_DUM(getStatusFlag());
        if (siteStructureNodePath() != null) {
            newItem.setSiteStructureNodePath(siteStructureNodePath(), true, false);
        }

        // now adds the item
        RvDEItemGroup grp = getGroup();
        // The new item goes into the same group, or into the DE's default group when there is
        // none.
        if (grp == null) {
            grp = getRelatedDE().getDefaultGroup();
        }
        getRelatedDE().processAddItem(newItem, grp.getGroupStructureNode());

        newItem.doneCreating_DUM();
        newItem.makeShapeObsolete();

        grp.getGroupStructureNode().structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, grp.getGroupStructureNode(), false, newItem);

        // The new item is selected before the old one is deleted.
        RvSelectionManager.getCurrent().selectElement(newItem);

        // CREATE_ITEM is not the good category...
        if (appState() != null) {
            appState().processChangeInApplication(RvAppState.OperationType.CREATE_ITEM, newItem);
        }

        // replaces the old object by the extruded item
        if (appState() != null) {
            // The original is force-deleted, so the extruded item replaces it.
            appState().deleteItemForced(this);
        }
        return newItem;
    }

    @Override
    public void finishMatrixModified() {
        // Updates only the modification date.
        setDateLastModified_DUM(new Date());
    }

    public void copyTexturesInLocalFolder(Map<Path, Path> pathIndirectionMap, File zipFile, Path exportTmpFolder, Path textureSubFolder, boolean bCompile) {}

    public void onTextureIndirectionSet(Map<Path, Path> pathIndirectionMap) {}

    @Override
    public UserDataType getUserDataType() {
        return UserDataType.ITEM;
    }

    public Mat4f getMatInnerToData(@NotNull RvConfigurationManager refPropertiesFormattedForThisItemType) {
        // Reads the MYMTX entry that getCurrentProperties stores.
        return (Mat4f) refPropertiesFormattedForThisItemType.getConfigurationItem("MYMTX");
    }

    @Override
    public Point3f getBestPickPivot() {
        getTransformationMatrixByRef();
        final RvBoundingBox BB = getBoundingBox();
        if (!RvBoundingBox.isValid(BB)) return null;
        final RvPickElem bestPick = getSelectedBestElement();
        final RvPivot selectedPivot = getSelectedPivot();
        // Fallback: the selected pivot, else the box center.
        Point3f pivot = (selectedPivot != null) ? selectedPivot.getPositionInDataSystem(this) : new Point3f(BB.center());
        // Scene picks use the picked element: a vertex gives its position and an edge its
        // midpoint, while a face, or an edge without data, goes to the face lookup after the
        // switch.
        if (bestPick != null && (bestPick.index != -1) && (bestPick.containerType == RvPickElem.ContainerType.SCENE)) {
            switch (bestPick.type) {
                case VERTEX :
                    return new Point3f(getCopyVertex(bestPick.index, false));
                case EDGE : {
                    final Point3f[] edge = getEdge(bestPick.index, false /*bGetDataSystem*/);
                    if (edge != null) {
                        return RvUtilGeom.centre(edge[0], edge[1]);
                    }
                    break;
                }
                case FACE :
                    break;
                default:
                    return pivot;
            }
            // The face centroid is used when there is one.
            final List<Point3f> face = getFace(bestPick.index, false /*bGetDataSystem*/);
            if (face != null) {
                final Point3d pt = RvAlgoPolygon.centreDuPolygone(face);
                pivot = (pt != null) ? new Point3f(pt) : null;
                if (pivot != null) return pivot;
            }
        }
        return pivot;
    }

    @Override
    public Point3f getAbsolutePivotPosition(@NotNull RvConfigurationManager refProps) {
        final RvPivot refPivot = (RvPivot) refProps.getConfigurationItem("PIVOT");
        if (refPivot == null) return null;

        final Mat4f matInnerToDataRef = (Mat4f) refProps.getConfigurationItem("MATRIX");
        final Mat4f matDelta = (Mat4f) refProps.getConfigurationItem("MAT_DELTA");
        final Mat4f matInnerToData = RvMatrixTransformation.prod(matDelta, matInnerToDataRef); // de droite à gauche
        // The reference pivot is placed with MAT_DELTA × MATRIX.
        final Point3f pivotPos = refPivot.getPositionInDataSystem(matInnerToData);

        return pivotPos;
    }

    @Override
    public RvConfigurationManager getCurrentProperties() {
        RvConfigurationManager myReference = new RvConfigurationManager();
        final Mat4f localToWorldTransformationMatrix = getLocalToWorldTransformationMatrix();
        Mat4f worldToLocalTransformationMatrix = (localToWorldTransformationMatrix != null) ? new Mat4f(localToWorldTransformationMatrix) : null;
        if (worldToLocalTransformationMatrix != null) worldToLocalTransformationMatrix.invert();
        // MATRIX holds a copy of the local-to-world matrix; MAT_DELTA is not set here.
        myReference.setConfigurationItem("MATRIX", (localToWorldTransformationMatrix != null) ? new Mat4f(localToWorldTransformationMatrix) : null);
        myReference.setConfigurationItem("MYMTX", getTransformationMatrix());
        myReference.setConfigurationItem("MYMTX INVERSE", getTransformationMatrixInverse());
        myReference.setConfigurationItem("PIVOT", getSelectedPivot());
        myReference.setConfigurationItem("ITEM_PIVOT", new Pair<>(this, getSelectedPivot()));
        // withBoundingBox adds the bounding box to the properties.
        myReference = withBoundingBox(myReference);
        return myReference;
    }

    @Override
    public void copyTo(RvDEItemGroup destinationGroup) {
        if (destinationGroup == null) return;
        // Copying goes through the app state and keeps the same name.
        final RvAppState appState = RvAppState.getCurrent();
        // should call normal project functions so that backward works for all cases
        appState.copyItem(this, destinationGroup.getGroupStructureNode(), name());
    }

    @Override
    public boolean moveTo(@NotNull RvDEItemGroup destinationGroup) {
        if (destinationGroup == null) return false;
        final RvGroupStructure groupStructure = destinationGroup.getRelatedGroupStructure();
        final List<RvDEItem> items = new ArrayList<RvDEItem>(); items.add(this);
        // Moves through the group structure with this item alone and no groups.
        return groupStructure.moveToGroup(items, new ArrayList<>(), destinationGroup.getGroupStructureNode(), true);
    }


	public enum PivotType {
		CENTER, BOTTOM, TOP, HEAD, QUEUE
	}

	/**
	 * Enumeration of this class properties.
	 */
	public enum ItemProperty implements IProperty {
		/**
		 * Declaration order matters, since isPropertyEditable switches on ordinals 0, 4 and 8.
		 */
		EXPORT(TypeField.BUTTON),
		PIVOTS_DRAWN(TypeField.BOOLEAN),
		ANIMATED(TypeField.BOOLEAN),
		GROUP(TypeField.ENUMERATION),
		CENTER(TypeField.POSITION3),
		CENTER_X(TypeField.LENGTH),
		CENTER_Y(TypeField.LENGTH),
		CENTER_Z(TypeField.LENGTH),
		EULER_ANGLES(TypeField.ANGLE3),
		AXISX(TypeField.DIRECTION3),
		AXISY(TypeField.DIRECTION3),
		AXISZ(TypeField.DIRECTION3),
		AXISX_PRECEDENCE(TypeField.ENUMERATION),
		AXISY_PRECEDENCE(TypeField.ENUMERATION),
		AXISZ_PRECEDENCE(TypeField.ENUMERATION),
		QUATERNION(TypeField.QUATERNION),
		ROTATION(TypeField.MATRIX3),
		MATRIX(TypeField.MATRIX4),
		MATRIX00(TypeField.SCALE),
		MATRIX01(TypeField.SCALE),
		MATRIX02(TypeField.SCALE),
		MATRIX03(TypeField.SCALE),
		MATRIX10(TypeField.SCALE),
		MATRIX11(TypeField.SCALE),
		MATRIX12(TypeField.SCALE),
		MATRIX13(TypeField.SCALE),
		MATRIX20(TypeField.SCALE),
		MATRIX21(TypeField.SCALE),
		MATRIX22(TypeField.SCALE),
		MATRIX23(TypeField.SCALE),
		MATRIX30(TypeField.SCALE),
		MATRIX31(TypeField.SCALE),
		MATRIX32(TypeField.SCALE),
		MATRIX33(TypeField.SCALE),
		DEVIATION_UNDER_TOLERANCE(TypeField.PERCENTAGE),
		DEVIATION_DEVIANTS(TypeField.PERCENTAGE),
		DEVIATION_OUTER_LIMIT(TypeField.PERCENTAGE),
		AUTOFIT_RMS(TypeField.LENGTH_SMALL),
		AUTOFIT_RATIO(TypeField.PERCENTAGE),
		FIT_NUM_PTS(TypeField.INTEGER),
		FIT_NUM_PTS_OUT(TypeField.INTEGER),
		NAME_STATION(TypeField.STRING),
		GROUP_PATH(TypeField.STRING);

		/**
		 * Type of the field associated to the property (text, etc.).
		 */
		private TypeField m_typeField;

		/**
		 * Constructor for ItemProperty enumeration.
		 * @param typeField Type of the corresponding field.
		 */
		ItemProperty(final TypeField typeField) {
			m_typeField = typeField; // Affect the type of the property.
		}

		/**
		 * @return The type of the field.
		 */
		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}

	}

}
