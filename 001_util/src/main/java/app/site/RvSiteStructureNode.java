/*
 * Represents one level of a site structure tree. A node holds child levels, the point-of-view
 * entries placed on it, and any number of geo-referenced map images keyed by map name, one of
 * which is the main map. Tree helpers walk depth-first: predicates that stop on the first false,
 * path and name lookups, and flat lists. path() and generatePath() turn the parent chain of folder
 * names into disk locations. readXML_dum and buildXML load and store the node's fields, maps and
 * lists, and hand locator and hyperlink elements back to the caller. Altitudes and the lazily
 * built bounding box come from the main map or from locator positions, while convertToRaw and
 * publish copy keyplan images between folders and change each map's publication state.
 */
package app.site;

import algo.IRvTransformable;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.de.RvTransientDataManager;
import app.deitem.RvPivot;
import app.group.RvGroupStructure;
import app.project.RvProject;
import app.project.RvProjectManager;

import campaign.RvAcquisitionCampaign;

import decision.IRvFilterable;

import event.RvContextMenuEvent;

import io.files.GroupFileFormat;
import io.project.IRvProject;
import io.util.TableCSV;
import io.xml.RvXmlHelper;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Stream;

import notifications.IRvNotifProgress;
import notifications.IRvNotification;
import notifications.NullNotification;
import notifications.RvNotificationsManager;

import object.misc.RvPovItem;

import octree.RvPointCloudOctree;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pov.RvLocator;
import pov.RvLocator.PublicationStatus;

import properties.IProperty;
import properties.IProperty.EditableState;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import settings.RvAlgoSettings;

import tasks.RvTask;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.HyperPath;
import util.RvUtilFile;
import util.components.RvPopupContent;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.DoubleRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilExceptions;
import util.gen.RvUtilParsing;
import util.georef.RvMapGeoRef;
import util.graphics.RvDisplayManagerTopView2D;
import util.images.RvUtilImage;
import util.logging.RvLogger;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

import view.pov.IRvMenuProvider;

/**
 * Implements the data-element, tree-table, property and transform interfaces, but answers
 * transform, center, matrix and pivot requests with log messages, nulls, zeros or
 * UnsupportedOperationException. A node is changed through its structure, name, map and altitude
 * methods instead.
 */
public class RvSiteStructureNode extends RvDENode
		implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvPropertyProvider, IRvTreeTableComponent, IRvTransformable
{
	@Override
	@NotNull
	public RvMetadataSet getMetadataSet()
	{
		return m_metadataSet;
	}

	/**
	 * typeEnum yields only KEYPLAN, PROJECT or NODE; POV and VPOV are never returned by it.
	 */
	public enum TypeNodeSS
	{
		POV, VPOV, NODE, KEYPLAN, PROJECT
	}

	/**
	 * These extra properties follow the inherited ones in getAllPropertiesStream. getValue
	 * computes each one from the main map or the altitude getters, while setValueDirect accepts
	 * only CURRENT_ALTITUDE.
	 */
	public enum SiteStructureNodeProperty implements IProperty
	{
		DEFAULT_ALTITUDE(TypeField.LENGTH)
		, MINIMAL_ALTITUDE(TypeField.LENGTH)
		, MAXIMAL_ALTITUDE(TypeField.LENGTH)
		, CURRENT_ALTITUDE(TypeField.LENGTH)
		, IMAGE_PATH(TypeField.HYPERPATH)
		, MOTOR_COORD_ONE(TypeField.POSITION3)
		, PIXEL_COORD_ONE(TypeField.TUPLE2_INT)
		, MOTOR_COORD_TWO(TypeField.POSITION3)
		, PIXEL_COORD_TWO(TypeField.TUPLE2_INT)
		, RECALC(TypeField.BUTTON)
		, RESTORE(TypeField.BUTTON)
		, APPLY(TypeField.BUTTON)
		;
		private TypeField m_typeField;

		SiteStructureNodeProperty(TypeField typeField)
		{
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField()
		{
			return m_typeField;
		}
	}

	@Deprecated
	private static final String DATE_CREATION = "dateCreation";
	/**
	 * XML tag read by readXML_dum and written by buildXML for the creation date.
	 */
	private static final String DATE_CREATED = "dateCreated";
	/**
	 * Offsets added to the average locator elevation in calcBoundingBox when the main map has no
	 * altitude range. An average of 3 gives a vertical span from 1 to 5.
	 */
	private static final double ALTITUDE_HIGH_DEFAULT = 2;
	private static final double ALTITUDE_LOW_DEFAULT = -2;

	/**
	 * Matched case-insensitively by enableImageTypes to enable every map whatever its type.
	 */
	public static final String SITE_NODE_DISPLAY_TYPE_ALL = "DISPLAY_ALL";
	/**
	 * Returned by getStringMetadata instead of null when a key has no string value.
	 */
	public static final String NULLMETA = "";
	public static final String NEW_POV_NAME = "New POV";
	public static final String NEW_LEVEL_NAME = "New Level";
	/**
	 * Replaced with a fresh set by readXML_dum and copied through its copy constructor by
	 * overwriteFrom.
	 */
	@NotNull protected RvMetadataSet m_metadataSet = new RvMetadataSet();
	/**
	 * readXML_dum reads settings into whichever instance is held here, and overwriteFrom shares
	 * the reference rather than copying it.
	 */
	private RvDisplayManagerTopView2D m_displayManagerTopView2D = RvDisplayManagerTopView2D.getDefault();
	private String m_sUserName;
	protected String m_sName;
	/**
	 * Single folder segment for this node; path() appends it to the parent's path, and setName
	 * also rewrites it while the node is an incomplete keyplan.
	 */
	private Path m_folderName;
	@Nullable
	private String m_sFilename;
	@Deprecated
	private String m_sParentname;
	protected RvSiteStructure m_structure; // Files and folders structure on disk level
	/**
	 * Set through setParent, which also records the parent's name in m_sParentname. It is null for
	 * the top of the tree, which path() and pathAsString treat as the site folder.
	 */
	private RvSiteStructureNode m_parent;

	@NotNull
	private List<RvSiteStructureNode> m_vChildren = new ArrayList<>();
	/**
	 * Copy-on-write list, so iterating POVs while another caller adds or removes one works on a
	 * snapshot instead of throwing ConcurrentModificationException.
	 */
	@NotNull
	private List<RvSiteStructurePov> m_vNodePovs = new CopyOnWriteArrayList<>();

	/**
	 * Kept free of duplicates by addStructureVectorName; written as structureVector elements by
	 * buildXML.
	 */
	private List<String> m_vStructureVectorNames = new ArrayList<>();

	/**
	 * setAcquisitionKeys and readXML_dum refill this same list in place, so a list obtained
	 * earlier from acquisitionKeys() shows the new content.
	 */
	private List<String> acquisitionKeys = new ArrayList<>();

// <<< Multi Maps Gestion >>>
	/* 	Add new functionnalities in Nodes
	 * 	in order to take care of eventual multiple Maps (jpg, png...)
	 */
	@NotNull
	private HashMap<String, RvMapGeoRef> m_mapGeoRefManager = new HashMap<>();
	/**
	 * Map used by altitudes, anchors, bounding box and property values. It is set to the first map
	 * added and can be replaced by the mainMap XML element.
	 */
	protected RvMapGeoRef m_mainGeoRef = null;
	/**
	 * Holds one RvSiteMap per map key; each is created alongside the georef entry in addMapGeoRef
	 * and removed with it in removeMapGeoRef.
	 */
	@NotNull private HashMap<String, RvSiteMap> m_siteMapManager = new HashMap<>();
	/**
	 * Stays null until the first map is added, then records keys in insertion order, unlike the
	 * two hash maps.
	 */
	@Nullable private List<String> m_mapKeyOrderedList = null;

	/**
	 * Returns the live map, not a copy; changes made through it are not reflected in
	 * m_siteMapManager, m_mapKeyOrderedList or the main map.
	 */
	public Map<String, RvMapGeoRef> mapGeoRefManager() { return m_mapGeoRefManager; }

	public Map<String, RvSiteMap> siteMapManager() { return m_siteMapManager; }

	public List<String> mapKeyOrderedList() { return m_mapKeyOrderedList; }

	protected String m_comment = "";
	protected HyperPath m_hyperlink = new HyperPath();

	protected int m_creatorId = 0;

	private Date m_dateCreation = null;

	/**
	 * Altitude chosen by the user, starting at 0. A NaN value makes getCurrentAltitudeInDataSystem
	 * fall back to the default altitude.
	 */
	protected double m_currentAltitude;

	private String m_docId = "";

	/**
	 * Built by calcBoundingBox on the first getBoundingBox call and reused afterwards.
	 */
	private RvBoundingBox m_BB;

	/**
	 * Only this node's own flag; isDirty also consults every POV and every descendant level.
	 */
	protected boolean m_bDirty = false;

	@Override
	public String toString()
	{
		return "SSN Name: " + m_sName;
	}

	/**
	 * Passes a null project to the base class and leaves structure and parent unset. The copy
	 * paths use it before overwriteFrom fills the fields.
	 */
	public RvSiteStructureNode()
	{
		super(null);
	}

	/**
	 * The georef is registered before setName runs. The first map is therefore already main, and
	 * typeEnum already reports KEYPLAN when setName checks isIncomplete.
	 */
	public RvSiteStructureNode(RvSiteStructure structure,
	                           String sName,
	                           RvMapGeoRef geoRef)
	{
		super(structure.getProject());

		m_parent = null;
		m_structure = structure;

		if (geoRef != null)
		{
			addMapGeoRef(geoRef);
		}

		// TODO : check if valid folder name!!
		setName(sName);
	}

	public RvSiteStructureNode(@NotNull RvSiteStructureNode other)
	{
		this();
		overwriteFrom(other);
	}

	public static RvSiteStructureNode copyFrom(@NotNull RvSiteStructureNode other)
	{
		RvSiteStructureNode siteNode = new RvSiteStructureNode();
		siteNode.overwriteFrom(other);
		return siteNode;
	}

	/**
	 * Lists and maps get new containers holding the same element objects. Metadata, main map,
	 * creation date, bounding box and hyperlink are copied through their own constructors or
	 * clone, while parent, structure and display manager are shared references.
	 */
	public void overwriteFrom(@NotNull RvSiteStructureNode other)
	{
		super.overwriteFrom(other);

		m_parent = other.m_parent;
		m_structure = other.m_structure;
		m_displayManagerTopView2D = other.m_displayManagerTopView2D;
		m_sName = other.m_sName;
		m_sUserName = other.m_sUserName;

		m_folderName = other.m_folderName;
		m_sFilename = other.m_sFilename;
		m_sParentname = other.m_sParentname;
		m_comment = other.m_comment;
		m_docId = other.m_docId;

		m_vChildren = new ArrayList<>(other.m_vChildren);
		// The POV list becomes a plain ArrayList here instead of the copy-on-write list used by
		// the field initializer.
		m_vNodePovs = new ArrayList<>(other.m_vNodePovs);
		acquisitionKeys = new ArrayList<>(other.acquisitionKeys);

		if (other.m_mapKeyOrderedList != null)
		{
			m_mapKeyOrderedList = new ArrayList<>(other.m_mapKeyOrderedList);
		}
		else
		{
			m_mapKeyOrderedList = null;
		}

		m_vStructureVectorNames = new ArrayList<>(other.m_vStructureVectorNames);

		m_metadataSet = new RvMetadataSet(other.m_metadataSet);

		m_mapGeoRefManager = new HashMap<>(other.m_mapGeoRefManager);
		m_siteMapManager = new HashMap<>(other.m_siteMapManager);

		m_creatorId = other.m_creatorId;
		m_currentAltitude = other.m_currentAltitude;

		if (other.m_mainGeoRef == null)
		{
			m_mainGeoRef = null;
		}
		else
		{
			m_mainGeoRef = new RvMapGeoRef(other.m_mainGeoRef);
		}

		if (other.m_dateCreation != null)
		{
			m_dateCreation = (Date) other.m_dateCreation.clone();
		}
		else
		{
			m_dateCreation = null;
		}

		if (other.m_BB == null)
		{
			m_BB = null;
		}
		else
		{
			m_BB = new RvBoundingBox(other.m_BB);
		}

		m_hyperlink = new HyperPath(other.m_hyperlink);
	}

	/**
	 * Every site node reports id 0.
	 */
	@Override
	public long id()
	{
		return 0;
	}

// <<< Data Functionnalities >>>
// ******************************

	@Override
	public void addMetadata(String key, Object val, boolean bFireEvent)
	{
		// When bFireEvent is true the structure must be set, because the notification goes through
		// m_structure.
		m_metadataSet.addMetadata(key, val);

		if (bFireEvent)
			m_structure.fireEventMetadataSetModified(this);


	}

	@Reflect
	public Object getAttribute(String methodNameWithPossibleStringArgument)
	{
		// Resolves the name, which may carry a string argument, to a method on this node by
		// reflection through RvMethodHandler.
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
	}


	// <<< Children Functions >>>
	// ******************************

	public boolean forAllNodesRecursiveIncludingMe(Predicate<RvSiteStructureNode> whatToDo)
	{
		// This node is tested first, and a false result stops before any child is visited. A null
		// predicate returns false.
		if (whatToDo == null)
			return false;
		if (!whatToDo.test(this))
			return false;
		return forAllChildrenRecursive(whatToDo);
	}

	/**
	 * Covers all descendants but not this node.
	 */
	public boolean forAllChildrenRecursive(Predicate<RvSiteStructureNode> whatToDo)
	{
		return forAllChildren(whatToDo, true);
	}

	/**
	 * Pre-order walk: each child is tested, and then, when recursive, its whole subtree before the
	 * next sibling. The first false ends the walk and is passed up, and null children are skipped.
	 */
	public boolean forAllChildren(Predicate<RvSiteStructureNode> whatToDo, boolean bRecursive)
	{
		if (whatToDo == null)
			return false;
		for (RvSiteStructureNode child : m_vChildren)
		{
			if (child == null)
				continue;
			if (!whatToDo.test(child))
				return false;
			if (bRecursive && !child.forAllChildrenRecursive(whatToDo))
				return false;
		}
		return true;
	}

	/**
	 * Visits this node's POVs, then for each child its POVs and those of its descendants; any
	 * false stops the walk at once.
	 */
	public boolean forAllPOVNodesRecursive(Predicate<RvSiteStructurePov> whatToDo)
	{
		if (!forAllPOVNodes(whatToDo))
			return false;
		return forAllChildrenPOVNodes(child -> child.forAllPOVNodesRecursive(whatToDo));
	}

	/**
	 * Tests only direct children and, unlike forAllChildren, does not skip null entries.
	 */
	public boolean forAllChildrenPOVNodes(Predicate<RvSiteStructureNode> whatToDo)
	{
		if (whatToDo == null)
			return false;
		for (RvSiteStructureNode child : m_vChildren)
		{
			if (!whatToDo.test(child))
				return false;
		}
		return true;
	}

	public boolean forAllPOVNodes(Predicate<RvSiteStructurePov> whatToDo)
	{
		if (whatToDo == null)
			return false;
		for (RvSiteStructurePov node : m_vNodePovs)
		{
			if (!whatToDo.test(node))
				return false;
		}
		return true;
	}


	/**
	 * Ignores bInformWorld, so renaming fires no event here.
	 */
	@Override
	protected boolean setName(String sName, boolean bInformWorld)
	{
		return setName(sName);
	}

	/**
	 * A null name is rejected before anything changes. For an incomplete keyplan level the folder
	 * name follows the new name, and the result then reports whether that path was valid.
	 */
	public boolean setName(String sName)
	{
		if (sName == null)
			return false;
		m_sName = sName;
		// Must we also rename the folder ?
		if (isIncomplete())
			return setFolderName(sName);
		return true;
		// TODO Incomplete: check for nodes with the same name ! (?)
		// TODO Incomplete: check for invalid characters
	}

	/**
	 * Any exception from Paths.get, such as an invalid path string or null, is logged and turned
	 * into false, leaving the previous folder name in place.
	 */
	public boolean setFolderName(String sName)
	{
		try
		{
			m_folderName = Paths.get(sName);
			return true;
		}
		catch(Exception e)
		{
			Rvlog.logger.error("Malformed path '"+ sName +"' for folder name: " + e.getMessage());
			return false;
		}
	}

	@Override
	public String printType()
	{
		return type();
	}

	@Override
	public String getComments()
	{
		return m_comment;
	}

	public boolean setComments(String comment)
	{
		m_comment = comment;
		return true;
	}

	@Override
	public boolean setComments(String comment, boolean bInformWorld)
	{
		return setComments(comment);
	}

	@Override
	public HyperPath getHyperlink()
	{
		return m_hyperlink;
	}

	protected void setHyperlink(HyperPath lnk, boolean bInformWorld)
	{
		m_hyperlink = lnk;
	}

	public int creatorId()
	{
		return m_creatorId;
	}

	protected void setCreatorId(int id)
	{
		m_creatorId = id;
	}

	/**
	 * Removal is refused with a log message, while addMetadata still stores values.
	 */
	@Override
	public void removeMetadata(String key, boolean bFireEvent)
	{
		Rvlog.logger.error("Can't remove metadata of READ-ONLY site node.");
	}

	/**
	 * Drawing, matrix and center getters throw, while setCenter_raw and the transform methods
	 * below only log and return false or null.
	 */
	@Override
	public void setDrawnAll(boolean val, boolean bFireEvent)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTransformationMatrix_DUM(Mat4f mtxInnerToProject)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Mat4f getTransformationMatrix()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld)
	{
		Rvlog.logger.error("Can't set center of READ-ONLY site node.");
		return false;
	}

	@Override
	public Point3f getCenter()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Identity comparison with the structure's root, so an equal copy of the root is not the root.
	 */
	public boolean isProjectRootNode()
	{
		if (m_structure.getRoot() == this)
			return true;
		return false;
	}

	public boolean isChildOfRootNode()
	{
		if (m_structure.getRoot() == parent())
			return true;
		return false;
	}

	/**
	 * True for the root and its direct children. Such nodes are neither movable nor deletable
	 * through allowsMove and allowsDelete.
	 */
	public boolean isSystemNode()
	{
		if (!isChildOfRootNode() && !isProjectRootNode())
			return false;
		return true;
	}

	/**
	 * A node is locked whenever the application is not in editor mode.
	 */
	@Override
	public boolean isLocked()
	{
		return !RvAppState.ifCurrent(appState -> appState.getEditorMode(), false);
	}

	protected boolean isNeitherSystemNorLocked()
	{
		if (!isSystemNode() && !isLocked())
			return true;
		return false;
	}

	/**
	 * Both branches reduce to editor mode. With it on, a system node gets ENABLED from the first
	 * branch and any other node passes allowsMove; with it off, isLocked sends every node to the
	 * first branch, which returns READ_ONLY.
	 */
	@Override
	public EditableState getEditable()
	{
		if (isSystemNode() || isLocked())
			return RvAppState.ifCurrent(RvAppState::getEditorMode, false)
					? EditableState.ENABLED : EditableState.READ_ONLY;
		return allowsMove() ? EditableState.ENABLED : EditableState.READ_ONLY;
	}

	@Override
	public boolean allowsMove()
	{
		return isNeitherSystemNorLocked();
	}

	/**
	 * Only site levels and POV nodes may be placed under a site node.
	 */
	@Override
	public boolean allowsAsChild(IRvTreeTableComponent comp)
	{
		if (!(comp instanceof RvSiteStructureNode) &&
		    !(comp instanceof RvSiteStructurePov))
			return false;
		return true;
	}

	@Override
	public boolean allowsDelete()
	{
		return isNeitherSystemNorLocked();
	}

	/**
	 * Transforms are refused and callers receive null instead of a matrix.
	 */
	@Override
	public Mat4f applyRelativeTransform(Mat4d mtx,
	                                    RvConfigurationManager referenceProperty,
	                                    boolean isInnerSystem,
	                                    boolean bFireEvent,
	                                    boolean bLightOperation)
	{
		Rvlog.logger.error("Can't apply transform of READ-ONLY site node.");
		return null;
	}

	@Override
	public Mat4f applyAbsoluteTransform(Mat4d mtxInnerToProject,
	                                    RvConfigurationManager referenceProperty,
	                                    boolean bFireEvent,
	                                    boolean bLightOperation)
	{
		Rvlog.logger.error("Can't apply transform of READ-ONLY site node.");
		return null;
	}

	public boolean isDefaultAltitudeKnown()
	{
		// A node with no main map reference has no known default altitude. Its min and max
		// altitudes then fall back to the default altitude.
		return m_mainGeoRef != null && !Double.isNaN(m_mainGeoRef.getAltiRef());
	}

	// <<< Altitude >>>

	public double getDefaultAltitudeInDataSystem()
	{
		// Returns 0 when there is no main map or its reference altitude is NaN.
		if (isDefaultAltitudeKnown())
			return m_mainGeoRef.getAltiRef();
		return 0;
	}

	public double getMinAltitudeInDataSystem()
	{
		// With a main map the range comes from it even when its reference altitude is unknown.
		// Without one, min and max both equal the default altitude, which is then 0.
		return m_mainGeoRef != null ? m_mainGeoRef.getAltitudeRange().min() : getDefaultAltitudeInDataSystem();
	}

	public double getMaxAltitudeInDataSystem()
	{
		return m_mainGeoRef != null ? m_mainGeoRef.getAltitudeRange().max() : getDefaultAltitudeInDataSystem();
	}

	public double getCurrentAltitudeInDataSystem()
	{
		// A stored NaN defers to the default altitude.
		if (Double.isNaN(m_currentAltitude))
			return getDefaultAltitudeInDataSystem();

		return m_currentAltitude;
	}

	protected void setDefaultAltitudeInDataSystem(double val, boolean bFireEvents)
	{
		// Requires a main map; the event flag is not used.
		m_mainGeoRef.setAltiRef(val);
	}

	public void setCurrentAltitudeInDataSystem(double val, boolean bFireEvents)
	{
		m_currentAltitude = val;
	}

	// <<< Dates >>>

	@Override
	protected boolean setDateCreated(Date aDate)
	{
		// Stores the reference as given; a null date lets getDateCreated fall back to the
		// project's production date.
		m_dateCreation = aDate;
		return true;
	}

	@Override
	protected boolean setDateModified(Date date, boolean bInformWorld)
	{
		// Modification dates are not stored, and the call reports failure.
		return false;
	}

	// <<< Map and Geolocated Methods >>>

	public List<String> structureVectorNames()
	{
		return m_vStructureVectorNames;
	}

	protected void addStructureVectorName(String name)
	{
		// Adding an existing name has no effect.
		if (!m_vStructureVectorNames.contains(name))
			m_vStructureVectorNames.add(name);
	}

	protected void setStructureVectorNames(ArrayList<String> names)
	{
		// Replaces the list with a new copy, so lists returned earlier by structureVectorNames
		// keep their old content.
		m_vStructureVectorNames = new ArrayList<>();
		m_vStructureVectorNames.addAll(names);
	}

	public RvMapGeoRef mainGeoRef()
	{
		return m_mainGeoRef;
	}

	public RvMapGeoRef mapGeoRef(String key)
	{
		return m_mapGeoRefManager.get(key);
	}

	// <<< Acquisition key Methods >>>
	/**
	 * Returns the list of Acquisition Keys
	 */
	public List<String> acquisitionKeys()
	{
		return acquisitionKeys;
	}

	/**
	 * Set the list of Acquisition Keys
	 */
	public void setAcquisitionKeys(ArrayList<String> keys)
	{
		// Clears and refills the existing list in place. Passing the very list returned by
		// acquisitionKeys() would empty it before copying.
		acquisitionKeys.clear();
		acquisitionKeys.addAll(keys);
	}


	// Getter Functions

	public RvSiteStructure structure()
	{
		return m_structure;
	}

	@Override
	public RvGroupStructure getRelatedGroupStructure()
	{
		// Looks the project up through RvProjectManager, whereas getRelatedProject reads it from
		// the structure.
		IRvProject project = RvProjectManager.getRelatedProject(this);
		return project != null ? project.getGroupStructure() : null;
	}

	@Override
	public RvProject getRelatedProject()
	{
		return m_structure != null ? m_structure.getProject() : null;
	}

	@Override
	protected boolean removeFromDE()
	{
		// Generic data-element removal is declined; deleting a level goes through the site
		// structure, as in delete.
		return false;
	}

	public RvDisplayManagerTopView2D displayManagerTopView2D()
	{
		return m_displayManagerTopView2D;
	}

	public void setDisplayManagerTopView2D_dum(RvDisplayManagerTopView2D mgr)
	{
		m_displayManagerTopView2D = mgr;
	}

	@Override
	@Reflect
	public String contextDependentType()
	{
		return type();
	}

	@Override
	@Reflect
	public Object getMetadata(String key)
	{
		return super.getMetadata(key);
	}

	@Override
	@Reflect
	public String getStringMetadata(String key)
	{
		// Missing values come back as NULLMETA instead of null.
		String str = m_metadataSet.getStringMetadata(key);
		return str != null ? str : NULLMETA;
	}

	public boolean isSiteLevel2D()
	{
		if (typeEnum() == TypeNodeSS.KEYPLAN)
			return true;
		return false;
	}

	public boolean isTypeNode()
	{
		if (typeEnum() == TypeNodeSS.NODE)
			return true;
		return false;
	}

	public boolean isTypeProject()
	{
		if (typeEnum() == TypeNodeSS.PROJECT)
			return true;
		return false;
	}

	/**
	 * A node with at least one georef is a KEYPLAN even if it is also the project root. Otherwise
	 * the structure decides between PROJECT and NODE.
	 */
	public TypeNodeSS typeEnum()
	{
		if (!m_mapGeoRefManager.isEmpty())
			return TypeNodeSS.KEYPLAN;
		else if (isProjectNode())
			return TypeNodeSS.PROJECT;
		else
			return TypeNodeSS.NODE;
	}

	/**
	 * False when the node has no site structure.
	 */
	public boolean isProjectNode()
	{
		RvSiteStructure ss = getRelatedSiteStructure();
		return ss == null ? false : ss.isProjectRoot(this);
	}

	@Deprecated
	@Override
	public String type()
	{
		return typeEnum().name();
	}

	/**
	 * Pre-order list: this node if requested, then each child followed by its descendants.
	 */
	public List<RvSiteStructureNode> allSiteNodesFlatList(boolean bIncludingMe)
	{
		ArrayList<RvSiteStructureNode> allSiteNodes = new ArrayList<>();
		if (bIncludingMe)
			allSiteNodes.add(this);
		for (RvSiteStructureNode child : m_vChildren)
			allSiteNodes.addAll(child.allSiteNodesFlatList(true));
		return allSiteNodes;
	}

	@Override
	public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
	{
		// Requires a current app state. The menu comes from a method looked up by name on the
		// contextual menu manager, and null is returned when there is no manager or no matching
		// method.
		RvContextualMenuManager contextualMenuManager = RvAppState.getCurrent().contextualMenuManager();

		if (contextualMenuManager != null)
		{
			RvMethodHandler mh = new RvMethodHandler("getContextualMenuItems_RvSiteStructureNode", contextualMenuManager);

			if (mh.getMethod(contextualMenuManager, e) != null)
				return (ArrayList) mh.invokeMethodWithParameter(e);
		}

		return null;
	}

	/**
	 * Firing requires a structure, since the event goes through it.
	 */
	protected void setUserName(String name, boolean bFireEvent)
	{
		m_sUserName = name;

		if (bFireEvent)
			m_structure.fireEventSiteStructureNodeUserNameModified(this);
	}

	/**
	 * Returns null without a main map; the other anchor and map-file accessors below follow the
	 * same rule.
	 */
	public Point3f getAnchorMotorCoords1()
	{
		if (m_mainGeoRef == null)
		{
			return null;
		}
		return m_mainGeoRef.getAnchorMotorCoords1();
	}

	/**
	 * @brief Gets anchor point in pixel coordinates of the associated keyplan
	 */
	public Point2f mapAnchorPixelCoords1()
	{
		if (m_mainGeoRef == null)
		{
			return null;
		}
		return m_mainGeoRef.getAnchorPixelCoords1();
	}

	public Point3f mapAnchorMotorCoords2()
	{
		if (m_mainGeoRef == null)
		{
			return null;
		}
		return m_mainGeoRef.getAnchorMotorCoords2();
	}

	public Point2f mapAnchorPixelCoords2()
	{
		if (m_mainGeoRef == null)
		{
			return null;
		}
		return m_mainGeoRef.getAnchorPixelCoords2();
	}

	/**
	 * @brief Gets full path of map associated to geometry anchor point
	 */
	public String mapFileName()
	{
		if (m_mainGeoRef == null)
		{
			return null;
		}
		return m_mainGeoRef.mapFileName();
	}

	public String mapFileNameGeoRef()
	{
		if (m_mainGeoRef == null)
		{
			return null;
		}
		return m_mainGeoRef.mapFileNameGeoRef();
	}

	/**
	 * Re-reads the anchors after restoring the map origin and pushes them through setValueDirect.
	 * Only the last call asks to inform the world, so listeners hear one change after all four are
	 * set.
	 */
	protected void restorePointsGeoRef()
	{
		if (m_mainGeoRef != null)
		{
			m_mainGeoRef.restoreMapOrigin();
			setValueDirect(SiteStructureNodeProperty.PIXEL_COORD_ONE, m_mainGeoRef.getAnchorPixelCoords1(), false);
			setValueDirect(SiteStructureNodeProperty.MOTOR_COORD_ONE, m_mainGeoRef.getAnchorMotorCoords1(), false);
			setValueDirect(SiteStructureNodeProperty.PIXEL_COORD_TWO, m_mainGeoRef.getAnchorPixelCoords2(), false);
			setValueDirect(SiteStructureNodeProperty.MOTOR_COORD_TWO, m_mainGeoRef.getAnchorMotorCoords2(), true);
		}
	}

	public String siteLevelFileName()
	{
		return m_sFilename;
	}

	/**
	 * Indices out of range, including negatives, give null.
	 */
	public RvPovItem pointOfViewItem(int i)
	{
		return i >= 0 && i < m_vNodePovs.size() ? m_vNodePovs.get(i).pointOfViewItem() : null;
	}

	public int nbPointOfViewItems()
	{
		return m_vNodePovs.size();
	}

	/**
	 * Shows the user name when set, otherwise the node name, plus a star when this node or any
	 * descendant is dirty. For example, name L2 with no user name and a dirty POV gives L2*.
	 */
	public String userName()
	{
		String sStar = "";

		if (isDirty())
		{
			sStar = "*";
		}

		String name = name() == null ? "" : name();
		return (RvUtil.isNullOrEmpty(m_sUserName) ? name : m_sUserName) + sStar;
	}


	/**
	 * The node name, without path.
	 */
	@Override
	public String name()
	{
		// Never null: a missing name reads as an empty string.
		return Optional.ofNullable(m_sName).orElse("");
	}

 	/**
	 * @brief The base filename of this node's file.
	 */
	@Nullable
	public String filename()
	{
		return m_sFilename;
	}

	@Deprecated
	public String pathAsString()
	{
		return pathAsString(true);
	}

	public Path path()
	{
		return path(true);
	}

	/**
	 * The path is computed recursively and eventually includes the
	 * site root folder if the <code>bAbsolute</code> is set to true.
	 *
	 * @deprecated use {@link #path(boolean)} instead if possible. This is better because we automatically get the system-dependent separator (no issue with / vs \ on Windows)
	 */
	@Deprecated
	@NotNull
	public String pathAsString(boolean bAbsolute)
	{
		// The root yields the site folder when absolute, or an empty string, plus its own folder.
		// Other nodes append their folder to the parent's string and skip empty folders. An empty
		// root folder with child A and grandchild B gives /A/B when relative.
		if (m_parent == null)
		{
			String pathProjectData = bAbsolute ? m_structure.sitePath().toString() : "";
			if (!RvUtil.isNullOrEmpty(m_folderName))
				pathProjectData += "/" + m_folderName;
			return pathProjectData;
		}

		if (RvUtil.isNullOrEmpty(m_folderName))
			return m_parent.pathAsString(bAbsolute);

		return m_parent.pathAsString(bAbsolute) + "/" + m_folderName;
	}

	@NotNull
	public Path path(boolean bAbsolute)
	{
		// Unlike pathAsString, the root contributes only the site path or an empty path, and its
		// own folder name is ignored. Each lower node resolves its folder onto the parent's path,
		// so root, A, B gives A/B when relative.
		if (m_parent == null)
		{
			return bAbsolute
					? getPathRoot()
					: Paths.get("");
		}

		Path path = m_parent.path(bAbsolute);
		if (!RvUtil.isNullOrEmpty(m_folderName))
			path = path.resolve(m_folderName); // appending a relative path works fine (no leading '/' or 'C:')
		return path;
	}

	public Path getPathRoot()
	{
		return m_structure.sitePath();
	}

	/**
	 * Makes path() relative to the site path, so siteRoot/A/B becomes A/B.
	 */
	public Path pathRelatedToRootNode()
	{
		Path pathFull = path();
		Path pathRoot = getPathRoot();
		return pathRoot.relativize(pathFull);
	}

	/**
	 * The path is computed recursively and does not include the site folder itself.
	 */
	@Deprecated
	public String pathRelatedToRootNodeAsString()
	{
		// The recursive function pathAsString(boolean) cannot be used,
		// because the site folder cannot be removed from the path.
		if (m_parent == null || m_parent.parent() == null)
		{
			// Nodes at depth zero or one return just their own folder, so the top node's folder
			// never appears in the string of a deeper node.
			if (RvUtil.isNullOrEmpty(m_folderName))
				return "";
			else
				return m_folderName.toString();
		}

		if (RvUtil.isNullOrEmpty(m_folderName))
			return m_parent.pathRelatedToRootNodeAsString();

		return m_parent.pathRelatedToRootNodeAsString() + "/" + m_folderName;
	}

	public Path getFolderName()
	{
		return m_folderName;
	}

	public String parentname()
	{
		return m_sParentname;
	}


	public RvSiteStructureNode parent()
	{
		return m_parent;
	}

	@Override
	public RvDENode getParent()
	{
		return parent();
	}

	// <<< Children Methods >>>
	@NotNull
	public List<RvSiteStructurePov> nodePovs()
	{
		return m_vNodePovs;
	}

	@NotNull
	public List<RvSiteStructureNode> children()
	{
		return m_vChildren;
	}

	/**
	 * Drops the child references without clearing their parent links.
	 */
	protected void removeChildren_DUM()
	{
		m_vChildren.clear();
	}

	protected void setFilename(@Nullable String val)
	{
		m_sFilename = val;
	}

	protected void setParentName(String val)
	{
		m_sParentname = val;
	}

	@Override
	public boolean setParent(RvDENode node)
	{
		if (node instanceof RvSiteStructureNode)
			return setParent((RvSiteStructureNode) node);
		return false;
	}

	/**
	 * Requires a non-null node. Its name is copied at this moment and is not updated if the parent
	 * is renamed later.
	 */
	protected boolean setParent(RvSiteStructureNode node)
	{
		m_parent = node;
		m_sParentname = node.name();
		return true;
	}

	/**
	 * A map is enabled when any entry equals DISPLAY_ALL or the map's type, ignoring case, so an
	 * empty list disables every map. With propagation, the same list is applied to every
	 * descendant.
	 */
	public void enableImageTypes(ArrayList<String> enabledImageTypes, boolean bPropagateToChildren)
	{
		for (RvMapGeoRef aMap: m_mapGeoRefManager.values())
		{
			if (aMap == null)
				continue;
			String mapType = aMap.mapType();
			boolean bEnable = false;
			for (String type : enabledImageTypes)
				if (type.equalsIgnoreCase(SITE_NODE_DISPLAY_TYPE_ALL) ||
				    type.equalsIgnoreCase(mapType))
				{
					bEnable = true;
					break;
				}
			aMap.setEnabled(bEnable);
		}
		if (bPropagateToChildren)
			for (RvSiteStructureNode child : m_vChildren)
				child.enableImageTypes(enabledImageTypes, bPropagateToChildren);
	}

	@Override
	public Object invoke(@NotNull String name, String... params)
	{
		// Backs name-based attribute lookups; unknown names, and getAttribute without parameters,
		// return null.
		switch (name)
		{
			case "name":
			case "getTranslatedName":
			case "getGroupName":
				return name();

			case "type":
				return type();

			case "userName":
				return userName();

			case "comments":
				return getComments();

			case "dateCreationString":
				// The first parameter, when present, is the date format; otherwise YYYY/MM/DD is
				// passed on.
				String dateCreateFormat = params.length > 0
						? params[0] : "YYYY/MM/DD";
				return getDateCreatedAsString(dateCreateFormat);

			case "dateLastModifiedString":
				String dateModifyFormat = params.length > 0
						? params[0] : "YYYY/MM/DD";
				return getDateModifiedAsString(dateModifyFormat);

			case "getAttributeString":
			case "getAttribute":
				if (params.length > 0)
					return invoke(params);
				return null;
		}

		return null;
	}

	// <<< Locator Methods >>>
	// ***************************

	protected RvSiteStructurePov addLocatorChild(RvLocator loc)
	{
		// Refuses a locator equivalent to, or a partner of, one already on this level, and returns
		// null. Locators on child levels are not checked.
		if (containsLocatorAtThisLevel(loc))
		{
			Rvlog.logger.error("addLocatorChild duplicate: " + loc.name());
			return null;
		}

		RvSiteStructurePov nodePov = createNodePOV(loc);
		m_vNodePovs.add(nodePov);

		return nodePov;
	}

	public RvSiteStructurePov createNodePOV(RvLocator loc)
	{
		return createNodePOV(this, loc);
	}

	@NotNull
	public static RvSiteStructurePov createNodePOV(RvSiteStructureNode nodeParent, RvLocator loc)
	{
		RvSiteStructurePov povSource = new RvSiteStructurePov(nodeParent, loc);
		// In editor mode the plain POV is wrapped in an editable one.
		boolean bEditable = RvAppState.ifCurrent(ap -> ap.getEditorMode(), false);
		return createNodePOV(povSource, bEditable);
	}

	@NotNull
	public static RvSiteStructurePov createNodePOV(RvSiteStructurePov povSource, boolean bEditable)
	{
		return bEditable ? new RvEditableSiteStructurePov(povSource) : povSource;
	}



	// <<< Children Methods ************************************************ >>>

	public boolean containsLocatorAtThisLevel(@Nullable RvLocator loc)
	{
		if (loc == null)
			return false;

		for (RvSiteStructurePov povnode : m_vNodePovs)
		{
			if (povnode.locator() != null && povnode.locator().equivalentOrPartner(loc))
				return true;
		}
		return false;
	}

	/**
	 * @return true if the child is the type expected, false otherwise.
	 */
	@Override
	public boolean addChild(RvDENode nodeChild)
	{
		// Routes by type into children or POVs. Any other node type is not stored, yet setParent
		// is still called and decides the result, and a list add stays in place even if setParent
		// returns false.
		if (nodeChild == null)
			return false;
		if (nodeChild instanceof RvSiteStructureNode)
		{
			if (!m_vChildren.add((RvSiteStructureNode) nodeChild))
				return false;
		}
		else if (nodeChild instanceof RvSiteStructurePov)
		{
			if (!m_vNodePovs.add((RvSiteStructurePov) nodeChild))
				return false;
		}

		return nodeChild.setParent(this);
	}

	@Override
	public boolean setDirty(boolean bDirty)
	{
		// Sets only this node's flag, while isDirty also checks descendants.
		this.m_bDirty = bDirty;
		return m_bDirty;
	}

	@Override
	protected boolean removeChild(RvDENode nodeChild)
	{
		return removeChild_DUM(nodeChild);
	}

	/**
	 * Removes by equals from the matching list and leaves the removed node's parent link
	 * unchanged.
	 */
	public boolean removeChild_DUM(RvDENode node)
	{
		if (node == null)
			return false;

		if (node instanceof RvSiteStructureNode)
			return m_vChildren.remove(node);
		else if (node instanceof RvSiteStructurePov)
			return m_vNodePovs.remove(node);
		else
			return false;
	}

	/**
	 * @brief Compare a string to the real full path of this node
	 */
	@Deprecated
	public boolean isSamePathWithoutFileName(String path)
	{
		// Both sides are lower-cased and backslashes become slashes before comparing, so C:\Site\A
		// matches c:/site/a.
		String pathFN = pathAsString().toString();
		String pathFN_LC    = pathFN.toLowerCase();
		pathFN_LC    = pathFN_LC.replace("\\", "/");

		String pathAndFileName_LC = path.toLowerCase();
		pathAndFileName_LC = pathAndFileName_LC.replace("\\", "/");

		// to be case insensitive for problems on Windows OS
	    return pathFN_LC.equals(pathAndFileName_LC);
	}

	/**
	 * @brief Compare a string to the real full path of this node
	 */
	@Deprecated
	public boolean isSamePath(String pathAndFileName)
	{
		// With no filename on this node, only a null argument matches.
		if (filename() == null)
		{
			if (pathAndFileName == null)
				return true;

			return false;
		}

		// Compares against pathAsString plus the filename, so folder site/A with file f.xml gives
		// site/A/f.xml, checked case-insensitively.
		String pathFN = pathAsString() + "/" + filename();
		String pathFN_LC    = pathFN.toLowerCase();
		pathFN_LC    = pathFN_LC.replace("\\", "/");

		String pathAndFileName_LC = pathAndFileName.toLowerCase();
		pathAndFileName_LC = pathAndFileName_LC.replace("\\", "/");

		// to be case insensitive for problems on Windows OS
	    return pathFN_LC.equals(pathAndFileName_LC);
	}

	/**
	 * @brief Return a direct child with matching path
	 * or recursively search in this node sub-Nodes.
	 * Null if none is found.
	 */
	public RvSiteStructureNode getChildByPath(String pathAndFileName)
	{
		// Depth-first: each child is checked, then its subtree, before the next sibling; the first
		// match wins.
		if (m_vChildren.isEmpty())
			return null;

		for (RvSiteStructureNode child : m_vChildren)
		{
			if (child.isSamePath(pathAndFileName))
				return child;
			RvSiteStructureNode node = child.getChildByPath(pathAndFileName);
			if (node != null)
				return node;
		}

		return null;
	}

	/**
	 * Each path segment is looked up with getChildByName from the node reached so far. Empty
	 * segments are skipped, any miss returns null, and an empty path returns this node.
	 */
	public RvSiteStructureNode getNodeByPath(Path path)
	{
		if (path == null)
			return null;
		RvSiteStructureNode current = this;
		for (Path nameP : path)
		{
			String name = nameP.toString();
			if (RvUtil.isNullOrEmpty(name))
				continue;
			current = current.getChildByName(name);
			if (current == null)
				return null;
		}
		return current;
	}

	/**
	 * @brief Return a direct child with matching path (without
	 * file name) or recursively search in this node sub-Nodes.
	 * Null if none is found.
	 */
	public RvSiteStructureNode getChildByPathWithoutFileName(String path)
	{
		if (m_vChildren.isEmpty())
			return null;

		for (RvSiteStructureNode child : m_vChildren)
		{
			if (child.isSamePathWithoutFileName(path))
				return child;
			RvSiteStructureNode node = child.getChildByPathWithoutFileName(path);
			if (node != null)
				return node;
		}

		return null;
	}

	/**
	 * Searches the whole subtree depth-first, not just direct children, with an exact
	 * case-sensitive name match.
	 */
	private RvSiteStructureNode getChildByName(String name)
	{
		if (m_vChildren.isEmpty())
			return null;

		for (RvSiteStructureNode child : m_vChildren)
		{
			if (child.name() != null && child.name().equals(name))
				return child;
			RvSiteStructureNode node = child.getChildByName(name);
			if (node != null)
				return node;
		}

		return null;
	}

// <<< Locator functions >>>
	public List<RvLocator> locators()
	{
		// Covers direct POVs only, in list order; a POV without a locator contributes null.
		List<RvLocator> locatorList = new ArrayList<RvLocator>();

		for (RvSiteStructurePov node : m_vNodePovs)
		{
			locatorList.add(node.locator());
		}
		return locatorList;
	}

	/**
	 * Lists this node's locators first, then each child's flat list in child order.
	 */
	public List<RvLocator> allLocatorsFlatList()
	{
		ArrayList<RvLocator> flatList = new ArrayList<RvLocator>();
		for (RvSiteStructurePov node : m_vNodePovs)
			flatList.add(node.locator());
		for (RvSiteStructureNode child : m_vChildren)
		{
			List<RvLocator> childFlatList = child.allLocatorsFlatList();
			if (childFlatList != null)
				flatList.addAll(childFlatList);
		}
		return flatList;
	}

	/**
	 * Mean of the y coordinate over every locator in the subtree, or 0 when there are none; y
	 * values 1 and 3 give 2.
	 */
	private double getAverageElevation()
	{
		return allLocatorsFlatList().stream()
				.mapToDouble(loc -> loc.position().y)
				.average().orElse(0.0);
	}

	public RvSiteStructurePov getPovNodeByName(String locatorName)
	{
		// Checks this level's POVs before searching children depth-first. The name match is exact,
		// and each POV here must have a named locator.
		for (RvSiteStructurePov povnode : m_vNodePovs)
			// compare locator names
			if (povnode.locator().name().equals(locatorName))
			{
				return povnode;
			}

		for (RvSiteStructureNode child : m_vChildren)
		{
			RvSiteStructurePov foundPovNode = child.getPovNodeByName(locatorName);
			if (foundPovNode != null)
				return foundPovNode;
		}

		return null;
	}

// <<< GeoRef Managing Methods >>>
	protected void addMapGeoRef(RvMapGeoRef aMap)
	{
		// An invalid map is kept out unless the node is editable; valid maps are always accepted.
		if (!aMap.isValid() &&
		    getEditable() != EditableState.ENABLED)
		{
			Rvlog.logger.warn("Tried to add a invalid geoRef to a node. ");
			return;
		}
		// A null map name is stored under the empty key, so two unnamed maps share one entry.
		String key = aMap.mapName();
		if (key == null)
		{
			key = "";
		}
		m_mapGeoRefManager.put(key, aMap);
		// Only the first map added becomes main; later ones do not replace it.
		if (m_mainGeoRef == null)
		{
			m_mainGeoRef = aMap;
		}

		if (m_mapKeyOrderedList == null)
		{
			m_mapKeyOrderedList = new ArrayList<String>();
		}
		m_mapKeyOrderedList.add(key);
		// A fresh RvSiteMap is built for the key, replacing any earlier one stored under the same
		// name.
		RvSiteMap siteMap = new RvSiteMap(this, aMap);
		m_siteMapManager.put(key, siteMap);
	}

	protected void removeMapGeoRef(RvMapGeoRef aMap)
	{
		if (aMap == null)
		{
			return;
		}
		// Removal is by name, so any map with the same name is dropped from both hash maps and the
		// key list.
		String key = aMap.mapName();
		if (key == null)
		{
			key = "";
		}
		m_mapGeoRefManager.remove(key);
		if (m_mapKeyOrderedList != null)
		{
			m_mapKeyOrderedList.remove(key);
		}

		// The main map is cleared only when it is this very instance, and no other map is promoted
		// in its place.
		if (m_mainGeoRef == aMap)
		{
			m_mainGeoRef = null;
		}

		m_siteMapManager.remove(key);
	}

// <<< XML Functions >>>
	public RvConfigurationManager readXML_dum(Element xml_node)
	{

		// Missing elements read as null, and setName then rejects a null name and keeps the old
		// one.
		String name = RvXmlHelper.getTextValue(xml_node, "name");
		String username = RvXmlHelper.getTextValue(xml_node, "username");
		String path = RvXmlHelper.getTextValue(xml_node, "path");
		String filename = RvXmlHelper.getTextValue(xml_node, "filename");
		String parentname = RvXmlHelper.getTextValue(xml_node, "parentname");
		String comment = RvXmlHelper.getTextValue(xml_node, "comment");
		String hyperlink = RvXmlHelper.getTextValue(xml_node, "hyperlink");

		String creatorIdStr = RvXmlHelper.getTextValue(xml_node, "creatorId");
		int creatorId = 0;
		if (creatorIdStr != null)
		{
			// A non-numeric value makes Integer.parseInt throw NumberFormatException out of this
			// method.
			creatorId = Integer.parseInt(creatorIdStr);
		}

		String dateStr = RvXmlHelper.getTextValue(xml_node, DATE_CREATED);

		// doc-id is an attribute of the node element rather than a child element, and the current
		// value is kept when it is absent.
		if (xml_node.hasAttribute("doc-id"))
			m_docId = xml_node.getAttribute("doc-id");

		setName(name);
		if (username != null) setUserName(name, false);
		if (comment != null) setComments(comment);
		setFolderName(path);
		setFilename(filename);
		setParentName(parentname);
		setComments(comment);
		setHyperlink(new HyperPath(hyperlink), false);
		setCreatorId(creatorId);

		if (dateStr != null)
		{
			setDateCreated(dateStr);
		}

		// Metadata is rebuilt from scratch, reading only the first MetadataSet element found.
		m_metadataSet = new RvMetadataSet();
		NodeList metadataset = xml_node.getElementsByTagName("MetadataSet");
		if (!RvUtil.isNullOrEmpty(metadataset))
		{
			Element el = (Element) metadataset.item(0);
			m_metadataSet.readXML(el);
		}


// <<< Multi Maps Gestion >>>
		/* 	Add new functionnalities in Nodes
		 * 	in order to take care of eventual multiple Maps (jpg, png...)
		 * 	and locations coordinates anchor points (xy1 & xy2)
		 * 	(in order to allow compatibility with older versions)
		 */
		m_mapKeyOrderedList = null;
		// All map state is reset before reading, so maps from an earlier read do not survive.
		m_mapGeoRefManager.clear();
		m_siteMapManager.clear();
		m_mainGeoRef = null;

		// getElementsByTagName returns matching descendants at any depth, in document order, not
		// only direct children.
		NodeList lst = xml_node.getElementsByTagName("Map");

		if (!RvUtil.isNullOrEmpty(lst))
		{

			for (int j = 0; j < lst.getLength(); j++)
			{
				Element eltmp = (Element) lst.item(j);

				// An empty Map element is skipped unless the node is editable.
				if (eltmp.hasChildNodes() ||
				    getEditable() == EditableState.ENABLED)
				{
					RvMapGeoRef geoRef = new RvMapGeoRef();
					geoRef.readXML_dum(eltmp);
					// without a stored doc-id, derive one from the keyplan path
					if (RvUtil.isNullOrEmpty(geoRef.getDocId()) && !RvUtil.isNullOrEmpty(geoRef.mapFileName()))
					{
						String baseName = RvUtilFile.getBaseName(geoRef.mapFileName());
						Path sitePath = structure().sitePath();
						if (sitePath != null && baseName != null)
						{
							// A folder L1 and a map base name B give siteRoot/STRUCTURE/L1/B. This
							// step needs the folder name to be set already, which setFolderName
							// above has done.
							Path pPath = sitePath.resolve(Paths.get("STRUCTURE", getFolderName().toString(), baseName));
							geoRef.setDocId(pPath.toString());
						}
					}
					addMapGeoRef(geoRef);
				}
			}
		}
		else
		{
			// With no Map elements, the node element itself is read as the single map.
			RvMapGeoRef geoRef = new RvMapGeoRef();
			geoRef.readXML_dum(xml_node);
			addMapGeoRef(geoRef);
		}

		String mainMapName = RvXmlHelper.getTextValue(xml_node, "mainMap");

		// An explicit mainMap overrides the first-added choice; a name that matches no loaded map
		// sets the main map to null.
		if (mainMapName != null)
			m_mainGeoRef = m_mapGeoRefManager.get(mainMapName);

		// ">>> Altitude values"
		if (mainGeoRef() != null)
			m_currentAltitude = Double.isFinite(mainGeoRef().getAltiRef()) ? mainGeoRef().getAltiRef() : 0;
		else
		{
			// Without a main map the current altitude is reset to 0; otherwise a non-finite
			// reference altitude also gives 0.
			Rvlog.logger.error("Be carefull, m_mainGeoRef should not be null !");
			m_currentAltitude = 0;
		}

		RvDisplayManagerTopView2D displayManagerTopView2D = displayManagerTopView2D();
		// Reads display settings into the instance this node holds, under the given key.
		displayManagerTopView2D.readXML(xml_node, "siteStructureNodeDisplayManagerTopView2D");

		// retrieve stations configurations
		RvConfigurationManager mgr = new RvConfigurationManager();
		// Hyperlink and locator elements are not interpreted here; they go to the caller as raw
		// NodeLists inside the returned manager.
		lst = xml_node.getElementsByTagName("hyperlinkNode");

		if (lst != null && lst.getLength() > 0)
			mgr.setConfigurationItem("HYPERLINKS", lst);

		lst = xml_node.getElementsByTagName("acquisitionKey");
		if (lst != null && lst.getLength() > 0)
		{
			// Existing keys are kept when the XML has no acquisitionKey element and are replaced
			// otherwise. Elements without text are skipped, and structure vectors below follow the
			// same rule.
			acquisitionKeys.clear(); //Initialize the list before adding each acquisition key
			for (int j = 0; j < lst.getLength(); j++)
			{
				Element eltmp = (Element) lst.item(j);
				if (eltmp.getFirstChild() != null) {
					acquisitionKeys.add(eltmp.getFirstChild().getNodeValue());
				}
			}
		}

		lst = xml_node.getElementsByTagName("structureVector");
		if (lst != null && lst.getLength() > 0)
		{
			m_vStructureVectorNames.clear(); //Initialize the list before adding each structure vector
			for (int j = 0; j < lst.getLength(); j++)
			{
				Element eltmp = (Element) lst.item(j);
				if (eltmp.getFirstChild() != null)
					m_vStructureVectorNames.add(eltmp.getFirstChild().getNodeValue());
			}
		}

		// locatorUHD elements are stored under a separate key from plain locator elements.
		lst = xml_node.getElementsByTagName("locator");
		if (!RvUtil.isNullOrEmpty(lst))
			mgr.setConfigurationItem("LOCATORS", lst);
		lst = xml_node.getElementsByTagName("locatorUHD");
		if (!RvUtil.isNullOrEmpty(lst))
			mgr.setConfigurationItem("LOCATORS UHD", lst);

		return mgr;
	}

	/**
	 * Writes this node's fields, maps, keys and display settings into a new SiteNode element. POV
	 * elements are added only when publishing.
	 */
	public Element buildXML(Document doc, int mapIndex, boolean publishing)
	{
		Element xml_node;
		xml_node = doc.createElement("SiteNode");

		RvUtilParsing.appendElement(doc, xml_node, "name", m_sName);

		{
			RvUtilParsing.appendElement(doc, xml_node, "comment", m_comment);
			RvUtilParsing.appendElement(doc, xml_node, "hyperlink", m_hyperlink);
			RvUtilParsing.appendElement(doc, xml_node, "creatorId", m_creatorId);
			RvUtilParsing.appendElement(doc, xml_node, DATE_CREATED, getDateCreatedAsString());

			RvUtilParsing.appendElement(doc, xml_node, "filename", m_sFilename);
			// Requires a folder name, since toString is called on it.
			RvUtilParsing.appendElement(doc, xml_node, "path", m_folderName.toString());
			Object path = getValue(RvDEElement.ElementProperty.HYPERLINK);
			if (path instanceof HyperPath)
			{
				HyperPath pathImage = (HyperPath) path;
				RvUtilParsing.appendElement(doc, xml_node, "hyperPath", pathImage.toString());
			}

			// parentname is omitted for nodes directly under the operational root.
			if (m_parent != m_structure.operationalRoot()) RvUtilParsing.appendElement(doc, xml_node, "parentname", m_sParentname);
		}

		if (!m_metadataSet.isEmpty())
			xml_node.appendChild(m_metadataSet.writeXML(doc));

		// Maps are written in hash-map order, each inside its own Map element with the given map
		// index.
		for (RvMapGeoRef aMap: m_mapGeoRefManager.values())
		{
			Element xml_map = doc.createElement("Map");
			xml_node.appendChild(xml_map);
			aMap.appendXML(doc, xml_map, mapIndex);
		}

		if (m_mainGeoRef != null)
			RvUtilParsing.appendElement(doc, xml_node, "mainMap", m_mainGeoRef.mapName());

		if (publishing)
			for (RvSiteStructurePov nodePOV : nodePovs())
				nodePOV.appendXML(doc, xml_node);



		if (!RvUtil.isNullOrEmpty(acquisitionKeys)) //TODO allow edition
		{
			for (String key : acquisitionKeys) {
				RvUtilParsing.appendElement(doc, xml_node, "acquisitionKey", key);
			}
		}

		if (!RvUtil.isNullOrEmpty(m_vStructureVectorNames)) //TODO allow edition
		{
			for (String key : m_vStructureVectorNames) {
				RvUtilParsing.appendElement(doc, xml_node, "structureVector", key);
			}
		}

		if (m_displayManagerTopView2D != null) m_displayManagerTopView2D.buildXML(xml_node, "siteStructureNodeDisplayManagerTopView2D");

		return xml_node;
	}

	/**
	 * Order of preference: the node's own doc-id, then the first non-empty map doc-id in hash-map
	 * order, then [NO-ID] followed by the name, such as [NO-ID]L1.
	 */
	public String getDocId()
	{
		if (!"".equals(m_docId))
			return m_docId;
		for (RvMapGeoRef map : m_mapGeoRefManager.values())
		{
			String id = map.getDocId();
			if (!"".equals(id))
				return id;
		}
		return "[NO-ID]" + name();
	}

	public RvBoundingBox getBoundingBox()
	{
		if (m_BB == null)
			calcBoundingBox();
		return m_BB;
	}

	// <<< Property Helper Methods >>>
	@Override
	public boolean isDirty()
	{
		if (m_bDirty || isChildDirty())
			return true;
		return false;
	}

	private boolean isChildDirty()
	{
		for (RvSiteStructurePov pov : m_vNodePovs)
		{
			if (pov == null)
				continue;
			if (pov.isDirty())
				return true;
		}
		for (RvSiteStructureNode child : m_vChildren)
		{
			if (child == null)
				continue;
			if (child.isDirty())
				return true;
		}
		return false;
	}

	public boolean locatorIsSimilarAltitude(RvLocator locator)
	{
		// Converts the locator position from its project's system into this structure's project
		// system, then tests it against the cached bounding box.
		Point3d PinDataSys  = RvProjectManager.getPoint(locator.position(), locator.getRelatedProject(), structure().getProject());
		if (getBoundingBox().contains_raw(PinDataSys))
			return true;
		return false;
	}

	public boolean locatorBelongsToEquallyNamedMap(RvLocator locator)
	{
		// Case-insensitive match between this node's name and the name of the level holding the
		// locator's POV; that POV and its parent must exist.
		return name().equalsIgnoreCase(locator.siteStructurePov().getParent().name());
	}

	private void calcBoundingBox()
	{
		// A defined altitude range on the main map bounds only the vertical axis. Otherwise the
		// vertical span comes from locator elevations, and the horizontal extent comes from the
		// point-cloud octree when one exists.
		DoubleRange range = m_mainGeoRef != null && m_mainGeoRef.hasDefinedAltitudeRange()
				? m_mainGeoRef.getAltitudeRange() : null;

		m_BB = new RvBoundingBox();

		double infinity = RvAlgoSettings.geometryInfinity;

		if (range == null)
		{
			RvPointCloudOctree octree1 = structure().getProject() != null
					? structure().getProject().getMainCampaignOctree()
					: null;

			double aveElev = getAverageElevation();
			double[] pt;

			if (octree1 != null)
			{
				// Takes the horizontal extent from the root box of the main campaign octree.
				// getMinMax is indexed as min x, y, z then max x, y, z, the same layout as the
				// fallback array.
				RvBoundingBox bbOctree = octree1.getRoot().getBoundingBox(true);
				pt = bbOctree.getMinMax();
			}
			else
			{
				// fallback values in case there is no octree
				pt = new double[]{-infinity, aveElev, -infinity, +infinity, aveElev, +infinity};
			}

			// Horizontal corners come from pt and vertical ones from the average elevation, so an
			// average of 4 gives y from 2 to 6.
			m_BB.add(pt[0], aveElev + ALTITUDE_LOW_DEFAULT, pt[2]);
			m_BB.add(pt[3], aveElev + ALTITUDE_HIGH_DEFAULT, pt[5]);
		}
		else
		{
			// unbounded in X and Y
			m_BB.add(-infinity, range.min(), -infinity);
			m_BB.add(+infinity, range.max(), +infinity);

		}

	}

	@Override
	public String getCreatorName()
	{
		// Empty string when the node has no related project.
		IRvProject project = RvProjectManager.getRelatedProject(this);
		return project != null ? project.getProducer() : "";
	}

	@Override
	public Date getDateCreated()
	{
		// The first call caches its result: the stored date, else the project's production date,
		// else the current time.
		if (m_dateCreation != null)
		{
			return m_dateCreation;
		}
		IRvProject project = RvProjectManager.getRelatedProject(this);
		if (project != null)
		{
			m_dateCreation = project.getProductionDate();
		}
		else
		{
			Rvlog.logger.error("expected a MySurveyProject, but didn't find any");
		}

		if (RvUtil.isNullOrEmpty(m_dateCreation))
		{
			m_dateCreation = new Date();
		}

		return m_dateCreation;
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(SiteStructureNodeProperty.values()));
	}

	@Override
	public Object getValue(IProperty prop)
	{
		// Node properties are computed here, element properties of RvDEElement resolve to null,
		// and anything else goes to the base class.
		SiteStructureNodeProperty propNode = prop.as(SiteStructureNodeProperty.class);
		if (propNode == null)
		{
			RvDEElement.ElementProperty propElement = prop.as(RvDEElement.ElementProperty.class);
			if (propElement == null)
				return super.getValue(prop);
			return null;
		}

		switch (propNode)
		{
			case DEFAULT_ALTITUDE:
				// Altitudes are wrapped as metre measurements after providerToGUI, which returns
				// the value unchanged in this class.
				return new RvMeasurement<>(UnitOfLength.METRE, providerToGUI(getDefaultAltitudeInDataSystem()));
			case MINIMAL_ALTITUDE:
				return new RvMeasurement<>(UnitOfLength.METRE, providerToGUI(getMinAltitudeInDataSystem()));
			case MAXIMAL_ALTITUDE:
				return new RvMeasurement<>(UnitOfLength.METRE, providerToGUI(getMaxAltitudeInDataSystem()));
			case CURRENT_ALTITUDE:
				return new RvMeasurement<>(UnitOfLength.METRE, providerToGUI(getCurrentAltitudeInDataSystem()));
			case IMAGE_PATH:
				// Falls back to an empty path when RvSiteMap.computePath returns null.
				Path path = RvSiteMap.computePath(m_mainGeoRef, this);
				return new HyperPath(path != null ? path : Paths.get(""));
			case MOTOR_COORD_ONE:
				if (m_mainGeoRef != null)
				{
					// Coordinate properties prefer the map's current values and fall back to the
					// stored anchors; without a main map they yield null.
					Point3f pt3f = m_mainGeoRef.getCurrentCoord();
					if(pt3f == null)
						pt3f = m_mainGeoRef.getAnchorMotorCoords1();
					return pt3f;
				}
				break;
			case PIXEL_COORD_ONE:
				if (m_mainGeoRef != null)
				{
					Point2f pt2f = m_mainGeoRef.getCurrentPixCoord();
					if(pt2f == null)
						return  mapAnchorPixelCoords1();
					return pt2f;
				}
				break;
			case MOTOR_COORD_TWO:
				if (m_mainGeoRef != null)
				{
					Point3f pt3f = m_mainGeoRef.getCurrentMotorCoord2();
					if (pt3f == null)
						pt3f = m_mainGeoRef.getAnchorMotorCoords2();
					return pt3f;
				}
				break;
			case PIXEL_COORD_TWO:
				if (m_mainGeoRef != null)
				{
					Point2f pt2f = m_mainGeoRef.getCurrentPixCoord2();
					if (pt2f == null)
						return mapAnchorPixelCoords2();
					return pt2f;
				}
				break;
			default:
				break;
		}
		return null;
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld)
	{
		// Only CURRENT_ALTITUDE can be set here, and only from a length measurement. Other node
		// properties are refused with a log, and non-node properties go to the base class.
		SiteStructureNodeProperty propNode = prop.as(SiteStructureNodeProperty.class);
		if (propNode == null)
		{
			return super.setValueDirect(prop, newValue, bInformWorld);
		}

		switch (propNode)
		{
			case CURRENT_ALTITUDE:
				if (newValue instanceof RvMeasurement<?>)
				{
					RvMeasurement<?> measurement = (RvMeasurement<?>) newValue;
					if (measurement.is(DimensionUniverse.LENGTH))
					{
						// The measurement is converted to metres first, so 150 centimetres become
						// 1.5.
						double metres = measurement.convertTo(UnitOfLength.METRE).doubleValue();
						setCurrentAltitudeInDataSystem(metres, bInformWorld);
						return true;
					}
					else
						return false;
				}
				else
					return false;
			default:
				Rvlog.logger.error("Can't setValue of a READ-ONLY site node.");
				return false;
		}

	}

	@Override
	public EditableState isPropertyEditable(IProperty prop, Object context)
	{
		// Current altitude is always editable. The other altitudes, the anchors and the buttons
		// follow editor mode, the image path follows getEditable, and anything else is read-only.
		SiteStructureNodeProperty propNode = prop.as(SiteStructureNodeProperty.class);
		if (propNode == null)
		{
			return super.isPropertyEditable(prop, context);
		}

		switch (propNode)
		{
			case CURRENT_ALTITUDE:
				return EditableState.ENABLED;
			case DEFAULT_ALTITUDE:
			case MINIMAL_ALTITUDE:
			case MAXIMAL_ALTITUDE:
			case MOTOR_COORD_ONE:
			case PIXEL_COORD_ONE:
			case MOTOR_COORD_TWO:
			case PIXEL_COORD_TWO:
			case RECALC:
			case RESTORE:
			case APPLY:
				return RvAppState.ifCurrent(appState -> appState.getEditorMode(), false)
					? EditableState.ENABLED : EditableState.READ_ONLY;
			case IMAGE_PATH:
				return getEditable();
			default:
				return EditableState.READ_ONLY;
		}
	}

	/**
	 * Converts an altitude value from the provider system (typically DATA_SYSTEM or MOTOR_SYSTEM)
	 * to the "GUI" system, which can be THIS, LEVEL_NAME or any of the relevant ones.
	 * Subclasses should override this method if applicable.
	 * @param altitudeDataMotor Altitude value in the provider's system, in metres
	 * @return Altitude value for GUI, in metres
	 */
	protected double providerToGUI(double altitudeDataMotor)
	{
		// Identity here, so GUI values equal provider values unless a subclass overrides it.
		return altitudeDataMotor;
	}

	/**
	 * Converts altitude from GUI, which can be THIS, LEVEL_NAME or any of the relevant ones,
	 * to the provider system (typically DATA_SYSTEM or MOTOR_SYSTEM), so that the provider
	 * can itself process it and apply it if necessary to other objects it manages.
	 * Subclasses should override this method if applicable.
	 * @param altitudeRealActive Altitude value in the active real system, in metres
	 * @return Altitude, in metres, converted for the provider
	 */
	protected double GUItoProvider(double altitudeRealActive)
	{
		return altitudeRealActive;
	}
	/**
	 * Asks the project to refresh this node's display only when firing and a project exists, then
	 * dispatches the property change in every case.
	 */
	protected void compileAndInformWorld(IProperty prop, Object oldValue, boolean bFireEvent)
	{
		if (bFireEvent && getRelatedProject() != null)
			getRelatedProject().updateSSNodeDisplayParameters(this, null);
		dispatchPropertyChange(prop, oldValue);
	}

	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
	{
		// A loaded, unrestricted and valid project gets child levels, POVs (except in touch-screen
		// mode) and, for the root, point-cloud and 3D-model entries.
		RvTreeTableUserObjectStructure treeTableNode = new RvTreeTableUserObjectStructure();
		RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
		treeTableNode.setMe(obj);
		RvProject relatedProject = getRelatedProject();
		// Requires a related project.
		if (relatedProject.isLoaded() && !relatedProject.isRestrictedAccess() && relatedProject.isValid())
		{
			addSiteStructureLevels(treeTableNode);
			// TOUCH_SCREEN: mobile version the CLP / POVs are not visisble in site structure tab
			if (!Feature.TOUCH_SCREEN.isAvailable())
			{
				addSiteStructurePovs(treeTableNode);
			}
			if (isProjectRootNode())
			{
				addTTUOSPointCloud(treeTableNode, relatedProject);

				addTTUOSModel3D(treeTableNode, relatedProject);
			}
			if (bCalculateSize)
				treeTableNode.calculateSize();

			return treeTableNode;
		}
		else if (isProjectRootNode())
		{
			// When the project is not usable, only the root returns an entry, with no children;
			// other nodes return null.
			if (bCalculateSize)
				treeTableNode.calculateSize();
			return treeTableNode;
		}
		else
			return null;
	}

	private void addSiteStructureLevels(RvTreeTableUserObjectStructure treeTableNode)
	{
		// An exception from one child is logged and the remaining children are still added.
		for (IRvTreeTableComponent child : m_vChildren)
		{
			try
			{
				RvTreeTableUserObjectStructure subTree = child.toTreeTableUserObjectStructure(false);
				treeTableNode.addSubTree(subTree);
			}
			catch(Exception e)
			{
				Rvlog.logger.error("error in toTreeTableUserObjectStructure");
				Rvlog.logger.error(Rvlog.toString(e));
			}

		}
	}

	private void addSiteStructurePovs(RvTreeTableUserObjectStructure treeTableNode)
	{
		for (RvSiteStructurePov povnode : m_vNodePovs)
		{
			try
			{
				RvTreeTableUserObjectStructure subTree = povnode.toTreeTableUserObjectStructure(false);
				treeTableNode.addSubTree(subTree);
			}
			catch(Exception e)
			{
				Rvlog.logger.error("error in toTreeTableUserObjectStructure");
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
	}

	/**
	 * Adds the main campaign entry only when it has an octree and touch-screen mode is off;
	 * failures are logged, not thrown.
	 */
	public static void addTTUOSPointCloud(@NotNull RvTreeTableUserObjectStructure treeTableNode, @Nullable RvProject relatedProject)
	{
		try
		{
			RvAcquisitionCampaign mainCampaign = relatedProject != null ? relatedProject.getMainAcquisitionCampaign() : null;
			//Checking if the main campaign exists and has an octree.
			if ( mainCampaign != null && mainCampaign.getOctree() != null && !Feature.TOUCH_SCREEN.isAvailable() )
			{
				// TOUCH_SCREEN: point cloud is hidden in mobile mode in site structure
				RvTreeTableUserObjectStructure treeOctree = mainCampaign.toTreeTableUserObjectStructure(false);
				if (treeOctree != null)
				{
					treeTableNode.addSubTree(treeOctree);
				}
			}
		}
		catch (Exception e)
		{
			Rvlog.logger.error("error in toTreeTableUserObjectStructure");
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	/**
	 * Adds the transient data manager's tree when one exists and touch-screen mode is off;
	 * exceptions are logged, not thrown.
	 */
	public static void addTTUOSModel3D(@NotNull RvTreeTableUserObjectStructure treeTableNode, @Nullable RvProject relatedProject)
	{
		try
		{
			// TOUCH_SCREEN: hide 3d model in mobile mode
			RvTransientDataManager transientDataMgr = relatedProject != null ? relatedProject.getTransientDataManager() : null;
			if (transientDataMgr != null && !Feature.TOUCH_SCREEN.isAvailable())
			{
				RvTreeTableUserObjectStructure maquetteChapeauNode = transientDataMgr.toTreeTableUserObjectStructure(false);
				if (maquetteChapeauNode != null)
				{
					treeTableNode.addSubTree(maquetteChapeauNode);
				}
			}

		}
		catch (Exception e)
		{
			Rvlog.logger.error("error in toTreeTableUserObjectStructure");
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}


	protected void reloadSiteStructureFile()
	{
		reloadSiteStructureFile(getRelatedProject());
	}

	public static void reloadSiteStructureFile(IRvProject proj)
	{
		// Packages the reload request: no task, no dedicated progress slot (-1), a progress
		// notification, event firing on, and the target project.
		RvConfigurationManager mgr = new RvConfigurationManager();
		IRvNotifProgress notif = (IRvNotifProgress) RvNotificationsManager.createNotif("", "Reload Site-Structure", 0f);

		mgr.setConfigurationItem("task", null);
		mgr.setConfigurationItem("dedicatedTaskProgression", -1);
		mgr.setConfigurationItem("msgmgr", notif);
		mgr.setConfigurationItem("fireEvent", true);
		mgr.setConfigurationItem("project", proj);

		// Requires a current app state; the load itself happens in processChangeInApplication.
		RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.LOAD_SITE_STRUCTURE, mgr);
	}

	protected void refreshPreview()
	{
		// Fires a node-modified event on the structure for this node.
		structure().fireEventSiteStructureNodeModified(this);
	}

	// <<< IPopupElement Methods >>>
	/**
	 * @throws UnsupportedOperationException
	 */
	@Override
	public boolean addPopupContent(@NotNull RvPopupContent popupContent)
	{
		throw new UnsupportedOperationException();
	}

// <<< Locator-related Functions >>>
	public RvSiteStructurePov addLocatorIncomplete()
	{
		// Delegates to the structure with a null notification, and returns null when the node has
		// no structure.
		RvSiteStructure ss = getRelatedSiteStructure();
		if (ss == null)
		{
			Rvlog.logger.error("Cannot add a POV node when LEVEL node has no Site Structure!");
			return null;
		}
		return ss.createLocatorIncomplete(this, true, null, NullNotification.NULL);
	}

	/**
	 * Imports external locators and connects both types as required
	 * @param vLocs External locators to add to site structure
	 * @param notif Progress and error notification
	 * @return True if successful, False otherwise
	 */
	public boolean addLocatorsExternal(List<RvLocator> vLocs, IRvNotifProgress notif)
	{
		// Fails with a notification error on a null or empty list, or when there is no structure.
		// Otherwise each locator is wrapped in an RvEditableLocator and added to this level.
		RvSiteStructure ss = getRelatedSiteStructure();
		if (RvUtil.isNullOrEmpty(vLocs))
		{
			notif.addError("Did not find any locators to add"); // TODO i18n
			return false;
		}
		if (ss == null)
		{
			notif.addError("Unprepared addLocatorsExternal for level: " + name());
			return false;
		}
		int iLoc = 0;
		for (RvLocator loc : vLocs)
		{
			ss.addLocatorNew(new RvEditableLocator(loc), this, true, notif);
			// Progress before each add is the fraction already done: before the third of four adds
			// it is 0.5. The value 100 is set after the loop.
			notif.setPercent((float) iLoc / vLocs.size());
			iLoc++;
		}
		notif.setPercent(100f);
		notif.setText("Station import completed!");
		return true;
	}

	// <<< Site Structure-related Functions >>>
	public RvSiteStructureNode getFirstChild()
	{
		if (RvUtil.isNullOrEmpty(m_vChildren))
			return null;
		return m_vChildren.get(0);
	}

	public RvSiteStructureNode addNewNodeLevel(boolean bCompile)
	{
		// Returns null when there is no site structure; otherwise the structure creates and
		// attaches the new level.
		RvSiteStructure ss = getRelatedSiteStructure();
		if (ss == null)
			return null;
		return ss.addNewNodeLevel(this, bCompile);
	}

	// <<< Overriden Equivalence Methods >>>
	@Override
	public boolean equals(Object obj)
	{
		// Equal only to an object of exactly the same class whose fields are equivalent.
		return this == obj || (obj != null && getClass() == obj.getClass() && equivalentTo((RvSiteStructureNode) obj));
	}

	public boolean equivalentTo(RvSiteStructureNode other)
	{
		if (other == null)
			return false;
		if (other == this)
			return true;
		// Compares field by field through RvUtil.equalityCheck, including the parent and structure
		// references.
		if (RvUtil.equalityCheck(m_parent, other.m_parent) &&
				RvUtil.equalityCheck(m_structure, other.m_structure) &&
				RvUtil.equalityCheck(m_displayManagerTopView2D, other.m_displayManagerTopView2D) &&
				RvUtil.equalityCheck(m_sName, other.m_sName) &&
				RvUtil.equalityCheck(m_sUserName, other.m_sUserName) &&
				RvUtil.equalityCheck(m_folderName, other.m_folderName) &&
				RvUtil.equalityCheck(m_sFilename, other.m_sFilename) &&
				RvUtil.equalityCheck(m_sParentname, other.m_sParentname) &&
				RvUtil.equalityCheck(m_comment, other.m_comment) &&
				RvUtil.equalityCheck(m_docId, other.m_docId) &&
				RvUtil.equalityCheck(m_vNodePovs, other.m_vNodePovs) &&
				RvUtil.equalityCheck(acquisitionKeys, other.acquisitionKeys) &&
				RvUtil.equalityCheck(m_mapKeyOrderedList, other.m_mapKeyOrderedList) &&
				RvUtil.equalityCheck(m_vStructureVectorNames, other.m_vStructureVectorNames) &&
				RvUtil.equalityCheck(m_metadataSet, other.m_metadataSet) &&
				RvUtil.equalityCheck(m_mapGeoRefManager, other.m_mapGeoRefManager) &&
				RvUtil.equalityCheck(m_siteMapManager, other.m_siteMapManager) &&
				RvUtil.equalityCheck(m_creatorId, other.m_creatorId) &&
				RvUtil.equalityCheck(m_currentAltitude, other.m_currentAltitude) &&
				RvUtil.equalityCheck(m_mainGeoRef, other.m_mainGeoRef) &&
				RvUtil.equalityCheck(m_dateCreation, other.m_dateCreation) &&
				RvUtil.equalityCheck(m_BB, other.m_BB) &&
				RvUtil.equalityCheck(m_hyperlink, other.m_hyperlink))
			return true;
		return false;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(super.hashCode(),
				m_structure, m_displayManagerTopView2D, m_sName, m_sUserName,
				m_folderName, m_sFilename, m_sParentname, m_comment, m_docId, m_vChildren,
				m_vNodePovs, acquisitionKeys, m_mapKeyOrderedList, m_vStructureVectorNames,
				m_metadataSet, m_mapGeoRefManager, m_siteMapManager, m_creatorId,
				m_currentAltitude, m_mainGeoRef, m_dateCreation, m_BB, m_hyperlink
		);
	}

	public boolean hasKeyPlans()
	{
		return !RvUtil.isNullOrEmpty(m_mapGeoRefManager);
	}

	public boolean isIncomplete()
	{
		// Only keyplan levels can be incomplete, and only when some map reports itself incomplete.
		if (!isSiteLevel2D()) return false;
		for(RvMapGeoRef geoRef : m_mapGeoRefManager.values())
		{
			if (geoRef != null && geoRef.isIncomplete()) return true;
		}
		return false;
	}

	public boolean isRaw()
	{
		// True as soon as any map reports itself raw.
		for(RvMapGeoRef geoRef : m_mapGeoRefManager.values())
		{
			if (geoRef != null && geoRef.isRaw())
				return true;
		}
		return false;
	}

	public boolean convertToRaw(@NotNull RvTask task)
	{
		// Handles only incomplete maps. The first failure stops the loop with false, and maps
		// already processed stay converted.
		for (RvMapGeoRef geoRef : m_mapGeoRefManager.values())
		{
			if (geoRef == null || !geoRef.isIncomplete()) continue; // skip
			Path pathImgPlan = geoRef.computePath(this); // use available path
			if (RvUtil.isNullOrEmpty(pathImgPlan) || !pathImgPlan.toFile().isFile())
			{
				task.getNotif().fail("Missing a valid keyplan image for node '" + this.name() +
						"': " + pathImgPlan);
				return false;
			}
			else if (!pathImgPlan.isAbsolute())
			{
				task.getNotif().fail("Keyplan image does not have absolute path!");
				return false;
			}
			else
			{
				// The destination is the same file name inside this node's raw workspace folder.
				Path pathDest = convertFileNodeRelativeToAbs(pathImgPlan.getFileName(), PublicationStatus.LOC_RAW);
				if (RvUtil.isNullOrEmpty(pathDest))
				{
					task.getNotif().fail("Invalid workspace directory!");
					return false;
				}
				else
				{
					Rvlog.logger.debug("Copying file: " + pathImgPlan + "\n\tto : " + pathDest);
					if (m_dateCreation == null)
						setDateCreation(new Date());
					// copy image
					if (!RvUtilFile.copyFileAndCreateDestination(pathImgPlan.toFile(), pathDest.toFile()))
					{
						task.getNotif().fail("Failed to copy file to: " + pathDest);
						return false;
					}
					// build image-Z
					RvSiteMap siteMap = m_siteMapManager.get(geoRef.mapName());
					// A Z image is built only when a site map exists under the map's name.
					if (siteMap != null)
						siteMap.createImageZ(pathDest);

					geoRef.setState(RvLocator.PublicationStatus.LOC_RAW);
					// Stores just the file name, since the folder now follows from the LOC_RAW
					// state.
					geoRef.setPathMapImage(pathImgPlan.getFileName()); // just file+extension
				}
			}
		}
		return true;
	}

	public boolean publish(IRvNotifProgress notif)
	{
		// Any incomplete map aborts publishing. Each other map's image is copied from its
		// published or raw folder into the publishing folder, followed by a Z image.
		for (RvMapGeoRef geoRef : m_mapGeoRefManager.values())
		{
			if (geoRef == null) continue;
			else if (geoRef.isIncomplete())
			{
				notif.fail("Level is incomplete.");
				return false;
			}

			// TODO: make atomic, save Map1, then Map1-Z, then geoRefStructure file
			Path pathSource = convertFileNodeRelativeToAbs(geoRef.getPathMapImage(),
					geoRef.isPublished() ? PublicationStatus.PUBLISHED : PublicationStatus.LOC_RAW); // published|raw
			// The source must exist as a regular file.
			if (RvUtil.isNullOrEmpty(pathSource) || !pathSource.toFile().isFile())
			{
				notif.fail("Missing source keyplan image: " + (pathSource != null ? pathSource.getFileName() : null));
				return false;
			}
			Path pathDest = convertFileNodeRelativeToAbs(pathSource.getFileName(), PublicationStatus.PUBLISHING); // publishing
			if (RvUtil.isNullOrEmpty(pathDest))
			{
				notif.fail("Invalid workspace directory!");
				return false;
			}
			if (m_dateCreation == null)
				setDateCreation(new Date());
			Rvlog.logger.debug("Copying file: " + pathSource + "\n\tto : " + pathDest);
			if (!RvUtilFile.copyFileAndCreateDestination(pathSource.toFile(), pathDest.toFile()))
			{
				notif.fail("Failed to copy file to: " + pathDest);
				return false;
			}
			else
			{
				// change map keyworks to published workspace path
				geoRef.setPathMapImage(pathDest.getFileName(), null, false);
				// build image-Z, leave blank if an error occurs
				String sFileZ = geoRef.mapFileNameZ();
				// The Z image goes next to the copied map in the publishing folder. A failed save
				// is only logged, and the map is still marked published.
				Path pathZDest = convertFileNodeRelativeToAbs(Paths.get(sFileZ), PublicationStatus.PUBLISHING);
				BufferedImage zImg = RvMapGeoRef.generateZMapImage(pathSource);
				if (!RvUtilImage.saveImage(zImg, pathZDest))
				{
					Rvlog.logger.error("Failed to create file : " + pathZDest);
				}

				geoRef.setState(RvLocator.PublicationStatus.PUBLISHED);
			}
		}
		return true;
	}

	public Path convertFileNodeRelativeToAbs(Path path, PublicationStatus eStatus)
	{
		// LOC_RAW maps to the workspace folder and PUBLISHED to the publication folder, both with
		// publishing false. PUBLISHING uses the publication folder with publishing true, and any
		// other state gives null.
		Path pathNode = null;
		switch (eStatus)
		{
			case LOC_RAW:
				// continue
			case PUBLISHED:
				pathNode = generatePath(eStatus == RvLocator.PublicationStatus.LOC_RAW, false);
				break;
			case PUBLISHING:
				pathNode = generatePath(false);
				break;
			default:
				break;
		}
		if (RvUtil.isNullOrEmpty(pathNode))
			return null;
		return pathNode.resolve(path);
	}

	@Nullable
	public Path generatePath(boolean bWorkspace)
	{
		return generatePath(bWorkspace, true);
	}

	/**
	 * Generates an absolute path to the folder containing the site structure node, using workspace and relative path
	 * @param bWorkspace Value of 'true' indicates workspace otherwise publication directory
	 * @return Folder path
	 */
	@Nullable
	public Path generatePath(boolean bWorkspace, boolean publishing)
	{
		// Returns null without a project, and returns an empty project data folder as it is.
		// Otherwise the node's path relative to the site root is appended, such as data/A/B.
		RvProject project = getRelatedProject();
		if (project == null)
		{
			return null;
		}
		Path pathProjData = project.getProjectDataDir(bWorkspace, publishing);
		if (RvUtil.isNullOrEmpty(pathProjData))
			return pathProjData;
		Path pathRelRoot = pathRelatedToRootNode();
		return pathProjData.resolve(pathRelRoot);
	}

	public boolean save()
	{
		// Saving a single node is not implemented and throws.
		throw new RvUtilExceptions.NotImplementedException();
	}

	public boolean delete(@NotNull RvTask task)
	{
		// At first, delete all Locators with correct undoable functionality.
		RvProject relatedProject = getRelatedProject();
		// Requires a related project. The structure removes the node and its stations first, then
		// each map deletes its own files.
		RvSiteStructure ss = relatedProject.getSiteStructure();
		IRvNotifProgress notifPovs = task.getNotif().createSub((fProg, s) ->
		{
			// Station removal reports into the first 90% of the task, so a sub-progress of 50
			// appears as 45.
			if (fProg != null)
				fProg *= 0.9f;	// first 90% for station deletion
			task.getNotif().accept(fProg, s);
		});
		ss.removeNode(this, notifPovs, true);

		// then, delete Geo-Reference stuff
		task.getNotif().accept(90f, "Removing geo references...");

		// TODO: delete Node, Geoloc and Keyplan files
		boolean bRes = true;
		for (RvMapGeoRef geoRef: m_mapGeoRefManager.values())
		{
			if (geoRef == null)
				continue;
			// Every map is attempted; the result is false if any single delete failed.
			bRes &= geoRef.delete(this);
		}
		return bRes;
	}

	public int getNumPOVNodesRecursive()
	{
		// This node's POV count plus that of every descendant level.
		AtomicInteger iTotal = new AtomicInteger(getNumPOVNodes());
		forAllChildrenRecursive(node -> {iTotal.addAndGet(node.getNumPOVNodes());return true;});
		return iTotal.get();
	}

	public int getNumNodesRecursive()
	{
		AtomicInteger iTotal = new AtomicInteger(0);
		// Counts descendants only, not this node.
		forAllChildrenRecursive(node -> {iTotal.incrementAndGet();return true;});
		return iTotal.get();
	}

	public int getNumPOVNodes()
	{
		return nodePovs().size();
	}

	@Override
	public boolean isNameOverlayShown()
	{
		// Overlays are not supported: the getters report false and the setters do nothing.
		return false;
	}

	@Override
	public void setNameOverlayShown(boolean bShow, boolean bInformWorld) { }

	@Override
	public boolean isCommentShown()
	{
		return false;
	}

	@Override
	public boolean setShowComment(boolean bShow, boolean bInformWorld)
	{
		return false;//TODO
	}

	public boolean isProject()
	{
		// True exactly for direct children of the top node.
		if (parent() != null && parent().parent() == null) // TODO: temporary solution !
		{
			return true;
		}
		return false;
	}

	public boolean exportPovsRecursively(@NotNull GroupFileFormat format, @NotNull Path pathOut, @NotNull IRvNotification notif)
	{
		// Only CSV is handled; any other format returns false.
		switch (format)
		{
			case CSV:
				return exportPovsRecursivelyCSV(pathOut, notif);
			default:
				return false;
		}
	}

	private boolean exportPovsRecursivelyCSV(Path pathOut, @NotNull IRvNotification notif)
	{
		List<RvDENode> vPovs = new ArrayList<>();
		// List.add returns true for an ArrayList, so the walk collects every POV of the subtree in
		// forAllPOVNodesRecursive order.
		forAllPOVNodesRecursive(vPovs::add);
		return TableCSV.exportToCSV(pathOut, vPovs, notif);
	}

	@Nullable
	public RvSiteStructurePov addLocatorNew(@Nullable RvEditableLocator loc, @NotNull IRvNotifProgress notif)
	{
		// Returns null without a locator or project, or when the structure reports a conflict.
		RvProject proj = getRelatedProject();
		if (loc == null || proj == null)
			return null;
		RvSiteStructure ss = proj.getSiteStructure();
		if (ss.hasConflict(loc, true))
			return null;

		return ss.addLocatorNew(loc, this, false, notif);
	}

	public List<String> getSimplePath(boolean bRoot)
	{
		// Walks up the tree collecting names, never adding the [ROOT] node itself; with bRoot
		// false, the level directly under [ROOT] is left out too. For ROOT > A > B, node B gives
		// [A, B] with bRoot true and [B] with false.
		List<String> vPath = new ArrayList<>();
		RvSiteStructureNode nodeLvl = this;
		while (nodeLvl != null)
		{
			RvSiteStructureNode nodeParent = RvUtil.safeCastOrNull(nodeLvl.getParent(), RvSiteStructureNode.class);
			if (nodeParent == null || !bRoot && "[ROOT]".equals(nodeParent.name()))
				break;
			vPath.add(0, nodeLvl.name());
			nodeLvl = nodeParent;
			if ("[ROOT]".equals(nodeLvl.name()))
				break;
		}
		// With several campaigns loaded, the project's display name is put first.
		if (RvProjectManager.hasMultiCampaigns())
		{
			RvProject proj = getRelatedProject();
			if (proj != null)
				vPath.add(0, proj.getDisplayName());
		}
		return vPath;
	}

	public void setAllClean()
	{
		// Clears the dirty flags of this node, its POVs and all descendants, recursively.
		setDirty(false);
		m_vNodePovs.forEach(l->l.setAllClean());
		m_vChildren.forEach(c->c.setAllClean());
	}

	@Override
	public RvPivot getStructurePivot(int i)
	{
		// Site nodes have no pivots: counts are 0, getters return null, and selection and updates
		// are ignored.
		return null;
	}

	@Override
	public RvPivot getUserDefinedPivot(int i)
	{
		return null;
	}

	@Override
	public int nbStructurePivots()
	{
		return 0;
	}

	@Override
	public int nbUserDefinedPivots()
	{
		return 0;
	}

	@Override
	public boolean hasPivots()
	{
		return false;
	}

	@Override
	public boolean setSelectedPivotIndex(int s)
	{
		return false;
	}

	@Override
	public int selectedPivotIndex()
	{
		return 0;
	}

	@Override
	public void updatePivotWith(int i, @NotNull RvPivot thisPivot)
	{}


	public void calcAltitudes()
	{
		calcAltitudes(false);
	}

	protected void calcAltitudes(boolean forceRecalc)
	{
		// Acts only with a main map, and only when forced or when its altitude range is undefined.
		// The new default altitude also becomes the current altitude.
		RvMapGeoRef finalGeoRef = new RvMapGeoRef();

		if (m_mainGeoRef != null)
		{
			finalGeoRef = m_mainGeoRef;

			if (forceRecalc || !finalGeoRef.hasDefinedAltitudeRange())
			{
				finalGeoRef.setAltiRef(calcDefaultAltitude());
				finalGeoRef.setAltitudeRange(calcAltitudeRange());

				m_mainGeoRef.overwriteFrom(finalGeoRef);
				setCurrentAltitudeInDataSystem(m_mainGeoRef.getAltiRef(), true);

				RvLogger.SIMPLE.printLn("The level '" + name() + "' altitudes have been recalculated :" +
						"\nMinimal : " + m_mainGeoRef.getAltitudeRange().min() +
						"\nDefault : " + m_mainGeoRef.getAltiRef() +
						"\nMaximum : " + m_mainGeoRef.getAltitudeRange().max());

			}
		}
	}

	private DoubleRange calcAltitudeRange()
	{
		// Uses only locators that are not hand-picked and have a real position, taking the real Z
		// of each center as its height.
		Double lowLoc = null;
		Double highLoc = null;

		List<RvLocator> locs = locators();

		if (locs.size() > 0)
		{
			for (RvLocator loc : locs)
			{
				if (!loc.isHandpicked() && loc.hasRealPosition())
				{
					Double candidate = RvTransformations.motorToReal(loc.getCenter()).getZ();

					//Lowest
					if (lowLoc == null || lowLoc > candidate)
						lowLoc = candidate;

					//Highest
					if (highLoc == null || highLoc < candidate)
						highLoc = candidate;
				}
			}

			RvProject project = getRelatedProject();
			double tripodHeight = project != null ? project.getTripodHeight().doubleValue() : 0;

			// The range runs from the lowest Z minus tripod height to the highest Z plus 5.
			// Heights 10 and 12 with a 1.5 tripod give 8.5 to 17, and with no usable locator the
			// range is 0 to 5.
			return lowLoc == null ? new DoubleRange(0d, 5d) : new DoubleRange(lowLoc - tripodHeight, highLoc + 5);
		}
		else
			return new DoubleRange(0d, 5d);
	}

	private Double calcDefaultAltitude()
	{
		// Takes the element at index size/2 of the sorted heights, which is the upper median for
		// even counts, minus the tripod height. Heights 1, 2, 3, 4 with a 1.5 tripod give 3 - 1.5
		// = 1.5; with no usable locator the result is 0.
		List<RvLocator> locs = locators();

		if (locs.size()>0)
		{
			ArrayList<Double> locsHeight = new ArrayList<>();

			for (RvLocator loc : locs)
			{
				if (!loc.isHandpicked() && loc.hasRealPosition())
				{
					Double candidate = RvTransformations.motorToReal(loc.getCenter()).getZ();
					locsHeight.add(candidate);
				}
			}

			Collections.sort(locsHeight);

			RvProject project =  getRelatedProject();
			double tripodHeight = project != null ? project.getTripodHeight().doubleValue() : 0;

			return locsHeight.isEmpty() ? 0d : locsHeight.get(locsHeight.size()/2) - tripodHeight;
		}
		else
			return 0d;
	}
}
