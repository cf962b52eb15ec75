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

/*
 * A building block of a DE scene.
 * DE items can be grouped together in item groups.
 */
public abstract class RvDEItem extends RvDEElement
		implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {

	// ================ ASCII format ================ \\
	public final static String	ASCII_TAG_ITEM_BEGIN			= "ITEM";
	/**
	 * These strings are written as text into the ASCII format, so renaming one changes what is
	 * written to and read from files.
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
	 * The BEGIN and END tags delimit a block, and each opening tag has its own closing tag.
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
	
	private final static String additionalInfoSeparator = "__AdditionalInfos__";
	
	//--------------------------------------------------------------------------------------------------
	//FLAGS
	public static boolean displayPivots = true;
	
	/** Start index for rendering pivots */
	public final static int PIVOT_START_INDEX = 1000;
	
	@NotNull
	private RvElementStatusFlag m_statusFlag = new RvElementStatusFlag();
	
	//----------------------------------------------------------------------------------------------------
	private boolean m_bDistanceAutoCheck            = false;
	private boolean m_isDirty_itemGroup 			= false;	//true if group pivots of attached group must be updated
	private boolean m_bIsFullyCreated           	= false;	//true when item is completely created
	protected boolean m_bInsertVertexModeIsOn		= false;	//true if is adding or deleting vertex from mesh.
	protected boolean isGeometryDirty = false;
	
	/* update level */
	public static final int DO_NOTHING = 0;
	/**
	 * These are bit flags that can be combined with OR, so UPDATE_TRANSFORM | UPDATE_APPEARANCE
	 * gives 10. DO_NOTHING (0) sets no bit.
	 */
	public static final int CREATE_GEOMETRY = 1;
	public static final int UPDATE_TRANSFORM = 2;
	public static final int UPDATE_GEOMETRY = 4;
	public static final int UPDATE_APPEARANCE = 8;
	public static final int UPDATE_IN_DATABASE = 16;
	//----------------------------------------------------------------------------------------------------	
	
	//reference to the current instance of shape
	protected WeakReference<Object> currentValidGeomInstance  = null; 
	
	public static boolean DEBUG_IGNORE_IN_3D_IF_TOO_SMALL = false;	//debug feature only : if true, ignore items in 3d view if they are too small
	public static float DEBUG_IGNORE_IN_3D_IF_TOO_SMALL_SIZE_THRESHOLD = 0.5f;
	
	public static float POINT_LIKE_DISTANCE_THRESHOLD = 0.1f;
	
	
	//***** default Java3D appearance behavior keys 
	public static final String behavior_notHoverable	= "BEHAVIOR_NOT_HOVERABLE";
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
	protected RvBoundingBox m_innerBB				= null;
	/** Bounding box */
	protected RvBoundingBox m_BB            		= null;
	
	/** item overriding color */
	@Nullable
	protected Color m_overrideColor = null;
	
	/** the octree nodes where this item stands in */
	protected Set<RvOctreeNode> m_octreeNodes = null;
	/** comment handler for overlay */
	protected RvOverlayCommentHandler m_commentHandler = null;
	
	//****
	private static AtomicLong allCreated = new AtomicLong(-2);
	/**
	 * The counter starts at -2, so the first item gets -1, then 0, 1 and so on. AtomicLong keeps
	 * ids unique across threads within one run, and this id is separate from m_id.
	 */
	private final long m_intrinsicId = allCreated.incrementAndGet();
	
	//-----------------------------------------------------------------------------------------------------------------
	// Attributes
	//****
	@NotNull
	protected RvPivot m_structurePivots[];
	/**
	 * Parallel to m_structurePivots: entry i is the public flag of structure pivot i, so both
	 * arrays must be rebuilt together.
	 */
	protected boolean m_structurePivotsPublicFlags[]; 	//publicity flags for structure pivots respectively (default = false)
	@NotNull
	protected List<RvPivot> m_localUserDefinedPivots = new ArrayList<RvPivot>();
	
	//****
	protected long shapeVersionId = 0;
	protected long overlayShapeVersionId = 0;
	
	//****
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
	protected String m_srcLocatorName;
	
	//-----------------------------------------------------------------------------------------------------------------	
	// Item name
	@NotNull
	protected String m_name = "";
	protected String m_attachedFileName;
	
	//-----------------------------------------------------------------------------------------------------------------	
	// Creator ID
	private int m_creatorId             = 0;
	@NotNull
	private String m_creatorName			= "";

	//-----------------------------------------------------------------------------------------------------------------
	protected String m_comments = "";
	@NotNull
	private HyperPath m_hyperPath = new HyperPath();
	
	/** how this item must be shown : in 3D/topView/POV3D */
	private RvAppState.ItemShowMode m_showMode = RvAppState.ItemShowMode.GLOBAL;
	
	/** currently selected vertex for mesh edition or other, -1 if no vertex selected */
	private int m_selectedVertexIndex = -1;
	
	/** id of reference item group, 0 if none */
	private long m_itemGroupId = 0;
	/** reference item group, null if none */
	private RvDEItemGroup m_itemGroup = null;

	/* popup content overriding the default content */
	private RvPopupContent m_popupContentOverride = null;

	@Deprecated
	protected String m_siteStructureNodePath = "";
	
	//****
	/** transformation matrix to apply to the geometry of the item without modifying its properties */
	@NotNull
	private Matrices.Mat4f m_transformationMatrix = RvMatrixTransformation.createIdentityMatrix_4f();
	private float m_transformationScale = 1f;
	
	/**
	 * It starts as identity, which matches the identity matrix above, so the two agree before any
	 * transformation is set.
	 */
	@NotNull
	private Matrices.Mat4f m_calculatedTransformationMatrixInverse = RvMatrixTransformation.createIdentityMatrix_4f();
	
	
	
	/** get status flag */
	public RvElementStatusFlag getStatusFlag() {return m_statusFlag;}
	
	/** set status flag, allow null flag and put a flag by default */
	public void setStatusFlag_DUM(@Nullable RvElementStatusFlag statusFlag) {
		// A null argument gets a fresh default flag. Otherwise a new instance is built from the
		// argument, so this item never holds the caller's instance.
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
		// Any previous flags are discarded; the new array is all false and matches
		// m_structurePivots in length.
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
		// Each pivot is copied before its type is set, so the caller's pivots keep their own type.
		// The public flags are reset to all false, and an empty array leaves zero structure
		// pivots.
		m_structurePivots = new RvPivot[inPivots.length];
		initializeStructurePivotsPublicFlags();
		for (int i = 0; i < inPivots.length; i++) {
			m_structurePivots[i] = new RvPivot(inPivots[i]);
			m_structurePivots[i].setType(RvPivot.TypePivot.STRUCTURE);
		}
	}
	
	/**
	 * One of the initializeStructurePivots methods must run first so the flag array exists. An
	 * out-of-range index is ignored without error.
	 */
	public void setStructurePivotFlag(int i, boolean val) {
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
		// The stored pivot instance is returned, not a copy, and its public flag is overwritten
		// from the parallel flag array on each call.
		if (i < 0 || i >= m_structurePivots.length) {
			return null;
		}
		RvPivot p = m_structurePivots[i];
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
		
		// The public flag held by this item overrides whatever flag the pivot from super carries;
		// a null pivot is returned unchanged.
		pivot.setPublic(m_bIsDefaultPivotPublic);
		return pivot;
	}
	
	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	// index 0 is the default pivot, then structure pivots, then user defined pivots
	@Override
	public void updatePivotWith(int i, @NotNull RvPivot thisPivot) {
		// Global pivot indices run default, then structure, then user-defined. With 2 structure
		// pivots, index 0 sets only the default public flag, 1 and 2 set only a structure public
		// flag and return at the check below, and 3 replaces user pivot 0 with a copy of
		// thisPivot.
		if (i < 0 || i >= nbPivots()) {
			return;
		}
		int ind = i;
		if (i == 0) {
			setDefaultPivotPublic(thisPivot.isPublic());
			return;
		}
		ind--;
		if (ind < 0) {
			return;
		}
		// Only the public flag of a structure pivot is taken from thisPivot; the stored structure
		// pivot itself is never replaced here.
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
		// Duplicates are detected with equals and skipped. The type is still forced to
		// USER_DEFINED on the given instance, which is stored without copying.
		if (!m_localUserDefinedPivots.contains(PLocal)) {
			m_localUserDefinedPivots.add(PLocal);
		}
		PLocal.setType(RvPivot.TypePivot.USER_DEFINED);
	}
	
	public void trimUserDefinedPivots(int userDefinedSize) {
		// Entries are removed from the tail until at most userDefinedSize remain; a list already
		// that short is left unchanged.
		while (m_localUserDefinedPivots.size() > userDefinedSize) {
			m_localUserDefinedPivots.remove(userDefinedSize);
		}
	}
	
	public void removeLocalUserDefinedPivot_DUM(int index) {
		// The global index is worked out before removal, while the pivot still holds its place in
		// the layout.
		int globalInd = getGlobalPivotIndex(index, RvPivot.TypePivot.USER_DEFINED);
		//check if pivot is selected
		int selectedPivotIndex = selectedPivotIndex();
		// A selection of -1 means nothing is selected and is left alone. Removing the selected
		// pivot selects the default pivot at 0, and removing an earlier one shifts the selection
		// down by one, so a selection at 5 becomes 4 after removing 3.
		if (selectedPivotIndex != -1) {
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
		// The cached grid is reused when the voxel size matches within 1e-6; any other size
		// rebuilds it.
		if (m_voxelGrid != null && Math.abs(m_voxelGrid.getVoxelSize() - voxelSize) < 0.000001) {
			return m_voxelGrid;
		}
		
		m_voxelGrid = new RvVoxelGrid(120, voxelSize, getRelatedProject());
		RvPrimIndexedMesh meshVersion = getMesh();
		if (meshVersion == null) {
			return null;
		}
		
		// The mesh is added before compile so the compiled grid includes it.
		m_voxelGrid.addMesh(meshVersion, 0);
		m_voxelGrid.compile();
		return m_voxelGrid;
	}
	
	
	protected static final Map<IProperty, String> FIELD_NAMES;

	static {
		// LinkedHashMap keeps insertion order, so iterating yields the fields in the order listed
		// here.
		FIELD_NAMES = new LinkedHashMap<IProperty, String>();
		FIELD_NAMES.put(RvDEBase.BaseProperty.NAME, RvTranslation.getString("Items.ttc.Nom"));
		FIELD_NAMES.put(ItemProperty.NAME_STATION, RvTranslation.getString("Items.ttc.Station"));
		FIELD_NAMES.put(ItemProperty.GROUP_PATH, RvTranslation.getString("Items.ttc.Groupe"));
		FIELD_NAMES.put(ItemProperty.CENTER_X, RvTranslation.getString("Items.ttc.OrigineX"));
		FIELD_NAMES.put(ItemProperty.CENTER_Y, RvTranslation.getString("Items.ttc.OrigineY"));
		FIELD_NAMES.put(ItemProperty.CENTER_Z, RvTranslation.getString("Items.ttc.OrigineZ"));
		// MATRIXrc uses row r and column c, so MATRIX00, MATRIX10 and MATRIX20 are the X, Y and Z
		// components of the X axis. Each axis is therefore a column of the matrix.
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
	
	protected boolean deportDescriptionInAttachedFile = false;
	
	/**
	 * -1 marks these indices as not yet set.
	 */
	private long m_transientBufferStartIndex = -1;
	private long m_transientBufferSpecificStartIndex = -1;
	private long m_transientBufferEndIndex = -1;
}
