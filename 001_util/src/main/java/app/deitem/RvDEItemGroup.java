package app.deitem;

import app.appstate.RvAppState;
import app.appstate.RvAppState.FrameType;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.de.RvTransientData;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;

import event.RvContextMenuEvent;

import io.CountingDataInputStream;
import io.CountingDataOutputStream;
import io.RvLoader;
import io.rv3d.RvIoBinaryRV3D;
import io.rv3d.RvLoaderBinaryRV3D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import notifications.IRvNotifProgress;

import object.misc.RvSnapshotItem;
import object.obj3d.volumes.RvMeshItem;

import javafx.util.Pair;

import org.jogamp.java3d.Canvas3D;

import pov.RvLocator;
import pov.RvPov;

import properties.IProperty;
import properties.PM_Helper;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvColorSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.HyperPath;
import util.RvMetadataDefinitions;
import util.RvMutable;
import util.RvTranslation;
import util.RvSystemDef.SystemGroup;
import ui.edition.RvManipulatorManager.RvManipulatorParams;

import util.components.popup.IRvMenuItem;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.orga.RvStringMap;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;

/**
 * RvDEItemGroup: a group of the GroupStructure tree. A group holds items (RvDEItem) and sub-groups; each group but
 * the root has a parent group. Its display flags, colour, lock and capabilities apply to what it holds, and its
 * geometry (bounding box, centre, transformations) is that of its items and sub-groups.
 */
public class RvDEItemGroup extends RvDEElement {

	/** Publication state of a shared group, stored in its metadata. */
	public enum SharedStatus {
		NONE, OK, FILEOK, NEEDUPDATE, ERROR, REMOVED, CANCELED,
		INPENDING, INVALIDATED, INREFUSED, OUTPENDING, OUTVALIDATED, OUTREFUSED
	}

	public enum GroupProperty implements IProperty {
		LOCK(TypeField.BOOLEAN),
		PROPAGATE(TypeField.BOOLEAN),
		PIVOTS_DRAWN(TypeField.BOOLEAN),
		LIST_ASSEMBLY(TypeField.GENERIC_LIST),
		SHARE(TypeField.BUTTON),
		EXPORT(TypeField.BUTTON);

		private TypeField m_typeField;

		private GroupProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}

	/** What a modification of the group touched. */
	public enum GroupModificationDetail { globally, datelastmodified }

	/** Metadata key of the capabilities: "index=0|1" entries separated by commas. */
	public static final String KEY_CAPABILITIES = "CAPABILITIES";
	/** Metadata key telling that the group is an assembly. */
	public static final String KEY_ASSEMBLY = "ASSEMBLY";

	/** Capabilities refused to a read-only group: drag, move, edit and delete its content. */
	private static final int[] READ_ONLY_REFUSED_CAPABILITIES = {1, 2, 4, 8, 9, 10, 11, 15};

	/** Key of the current properties of the items in the properties of the group. */
	private static final String KEY_ITEMS_PROPERTIES = "ITEMS_PROPERTIES";

	/** Group standing for "no group". */
	public static final RvDEItemGroup NULL_GROUP = new RvDEItemGroup(null);

	// Variables

	@Nullable
	private RvAppState m_appState;
	private long m_id;
	private String m_name = "";
	/** Own colour, null when the group takes that of its parent. */
	@Nullable
	private Color m_color;
	private String m_comments = "";
	@Nullable
	private HyperPath m_hyperPath;
	private int m_creatorId;
	private boolean m_bDefaultGroup;
	private int m_systemGroupId;

	@Nullable
	private RvDEItemGroup m_parent;
	private final List<RvDEItemGroup> m_children = new CopyOnWriteArrayList<>();
	private final List<RvDEItem> m_items = new CopyOnWriteArrayList<>();
	@Nullable
	private RvGroupStructureNode m_gsNode;
	@Nullable
	private RvTransientData m_transientData;

	private boolean m_bDrawnOn3DView = true;
	private boolean m_bDrawnOnTopView = true;
	private boolean m_bDrawnOnPovView = true;
	private boolean m_bLocked;
	private boolean m_bNameOverlayShown;
	private boolean m_bCommentOverlayShown;
	private boolean m_bFullyCreated = true;
	private boolean m_bMovingLive;
	private boolean m_bInsertVertexMode;
	private boolean m_bLoaded = true;
	private boolean m_bDirtyShare;
	@Nullable
	private RvLoader m_loader;

	private boolean m_bOpaque;
	/** The colour set on the group goes to its sub-groups too. */
	private boolean m_bPropagate;
	private boolean m_bPivotsDrawn;
	@Nullable
	private Pair<RvDEItem, RvPivot> m_selectedPublicItemPivot;
	/** Matrix of the moves applied to the group as a whole. */
	private final Mat4f m_matrix = RvMatrixTransformation.createIdentityMatrix_4f();
	@Nullable
	private RvConfigurationManager m_reference;
	@Nullable
	private RvManipulatorParams m_moveParams;

	@Nullable
	private RvBoundingBox m_bb;
	private boolean m_bDirtyBB = true;

	// Constructors

	public RvDEItemGroup(@Nullable RvAppState appState) {
		m_appState = appState;
		m_dateCreation = new Date();
	}

	/** Builds a group from a record of the DEGROUP table (see database.RvDatabaseDEGroup). */
	public static RvDEItemGroup fromRecord(@NotNull RvConfigurationManager record) {
		RvDEItemGroup group = new RvDEItemGroup(RvAppState.getCurrent());
		group.m_id = toInt(record.getConfigurationItem("ID"));
		group.m_bDefaultGroup = toInt(record.getConfigurationItem("ISDEFAULT")) != 0;
		String name = (String) record.getConfigurationItem("NAME");
		group.m_name = name != null ? name : "";
		Color col = parseColor((String) record.getConfigurationItem("COLOR"));
		if (col != null)
			group.m_color = col;
		String comments = (String) record.getConfigurationItem("COMMENTS");
		group.m_comments = comments != null ? comments : "";
		String link = (String) record.getConfigurationItem("HYPERLINK");
		group.m_hyperPath = RvUtil.isNullOrEmpty(link) ? null : new HyperPath(link, URI.class);
		group.m_creatorId = toInt(record.getConfigurationItem("CREATORID"));
		Object created = record.getConfigurationItem("DATECREATIONTS");
		if (created instanceof Date)
			group.m_dateCreation = new Date(((Date) created).getTime());
		Object modified = record.getConfigurationItem("DATELASTMODIFIEDTS");
		if (modified instanceof Date)
			group.m_dateLastModified = new Date(((Date) modified).getTime());
		group.getMetadataSet().fromString((String) record.getConfigurationItem("METADATA"));
		group.m_systemGroupId = toInt(record.getConfigurationItem("ISSYSTEM"));
		return group;
	}

	/** The record of this group for the DEGROUP table, one entry per column. */
	public RvConfigurationManager toRecord() {
		RvConfigurationManager record = new RvConfigurationManager();
		record.setConfigurationItem("ID", (int) m_id);
		record.setConfigurationItem("IDDE", getRelatedDE() != null ? getRelatedDE().id() : 0);
		record.setConfigurationItem("ISDEFAULT", m_bDefaultGroup ? 1 : 0);
		record.setConfigurationItem("NAME", m_name);
		Color col = color();
		record.setConfigurationItem("COLOR", col.getRed() + " " + col.getGreen() + " " + col.getBlue());
		record.setConfigurationItem("IDFATHER", m_parent != null ? (int) m_parent.id() : 0);
		record.setConfigurationItem("COMMENTS", m_comments);
		record.setConfigurationItem("HYPERLINK", hyperlink());
		record.setConfigurationItem("CREATORID", m_creatorId);
		Date created = m_dateCreation != null ? m_dateCreation : new Date();
		record.setConfigurationItem("DATECREATIONTS", new Timestamp(created.getTime()));
		record.setConfigurationItem("METADATA", getMetadataSet().serialize());
		record.setConfigurationItem("DATELASTMODIFIEDTS", new Timestamp(dateLastModified() != null ? dateLastModified().getTime() : created.getTime()));
		record.setConfigurationItem("ISSYSTEM", m_systemGroupId);
		return record;
	}

	private static int toInt(Object o) {
		return o instanceof Number ? ((Number) o).intValue() : 0;
	}

	/** Parses a colour written as "r g b"; null if it cannot be read. */
	@Nullable
	private static Color parseColor(@Nullable String str) {
		if (RvUtil.isNullOrEmpty(str))
			return null;
		String[] rgb = str.trim().split("\\s+");
		if (rgb.length < 3)
			return null;
		try {
			return new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
		} catch (IllegalArgumentException e) {
			Rvlog.logger.error("Unreadable group colour: " + str);
			return null;
		}
	}

	// Identity

	@Override
	public long id() {
		return m_id;
	}

	public void setIdForced_DUM(long id) {
		m_id = id;
	}

	@Override
	public String name() {
		return m_name;
	}

	@Override
	public boolean setName(String sName, boolean bInformWorld) {
		if (sName == null)
			return false;
		m_name = sName;
		if (bInformWorld)
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, false);
		return true;
	}

	@Override
	public String type() {
		String sType = getStringMetadata("TYPE");
		return RvUtil.isNullOrEmpty(sType) ? "GROUP" : sType;
	}

	@Override
	public String printType() {
		return "Group";
	}

	public RvAppState appState() {
		return m_appState != null ? m_appState : RvAppState.getCurrent();
	}

	public int creatorId() {
		return m_creatorId;
	}

	public void setCreatorId(int id) {
		m_creatorId = id;
	}

	@Override
	public String getCreatorName() {
		return String.valueOf(m_creatorId);
	}

	public boolean isDefaultGroup() {
		return m_bDefaultGroup;
	}

	public void setDefaultGroup_DUM(boolean bDefault) {
		m_bDefaultGroup = bDefault;
	}

	/** @return the id of the system group this group stands for, 0 for a user group */
	public int getSystemGroupId() {
		return m_systemGroupId;
	}

	public void setSystemGroupId_DUM(int id) {
		m_systemGroupId = id;
	}

	public boolean isSystemGroup() {
		return m_systemGroupId != 0;
	}

	/** @return true if this group is the active group of its DE */
	public boolean isActive() {
		return getRelatedDE() != null && getRelatedDE().getActiveGroup(false) == this;
	}

	// Dates

	@Override
	public boolean setDateModified(Date date, boolean bInformWorld) {
		m_dateLastModified = date;
		if (bInformWorld)
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, true, GroupModificationDetail.datelastmodified);
		return true;
	}

	// Comments and hyperlink

	@Override
	public String getComments() {
		return m_comments;
	}

	@Override
	public boolean setComments(String sComments, boolean bInformWorld) {
		m_comments = sComments != null ? sComments : "";
		if (bInformWorld)
			fireEvent(RvDEItemEvent.Type.COMMENTS_MODIFIED, false);
		return true;
	}

	@Override
	public boolean isCommentOverlayShown() {
		return m_bCommentOverlayShown;
	}

	@Override
	public boolean setCommentOverlayShown(boolean bShow, boolean bInformWorld) {
		m_bCommentOverlayShown = bShow;
		if (bInformWorld)
			fireEvent(RvDEItemEvent.Type.DISPLAY_OVERLAY_COMMENTS_MODIFIED, false);
		return true;
	}

	@Override
	public HyperPath getHyperlink() {
		return m_hyperPath;
	}

	public String hyperlink() {
		return m_hyperPath != null ? m_hyperPath.toString() : "";
	}

	@Override
	public void setHyperlink(HyperPath hyperPath, boolean bInformWorld) {
		m_hyperPath = hyperPath;
		if (bInformWorld)
			fireEvent(RvDEItemEvent.Type.HYPERLINK_MODIFIED, false);
	}

	// Metadata

	@Override
	public void addMetadata(String sKey, Object value, boolean bFireEvent) {
		getMetadataSet().addMetadata(sKey, value);
		if (bFireEvent)
			fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
	}

	@Override
	public void removeMetadata(String key, boolean bFireEvent) {
		getMetadataSet().removeMetadata(key);
		if (bFireEvent)
			fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
	}

	public void putAll(RvStringMap dataSet) {
		getMetadataSet().putAll(dataSet);
	}

	public void putAll(RvMetadataSet dataSet) {
		getMetadataSet().putAll(dataSet);
	}

	// Capabilities

	/**
	 * @return the capability of the given index, as stored in the CAPABILITIES metadata of this group: "index=1" grants
	 * it, "index=0" refuses it. A capability not stored there is granted.
	 */
	public boolean getEmbeddedCapability(int index) {
		for (String entry : getStringMetadata(KEY_CAPABILITIES).split(",")) {
			String[] keyVal = entry.trim().split("=");
			if (keyVal.length == 2 && keyVal[0].trim().equals(String.valueOf(index)))
				return !keyVal[1].trim().equals("0");
		}
		return true;
	}

	/** Stores one capability of this group. */
	public void setMyCapability(int index, boolean bAllowed, boolean bInformWorld) {
		StringBuilder sb = new StringBuilder();
		for (String entry : getStringMetadata(KEY_CAPABILITIES).split(",")) {
			String[] keyVal = entry.trim().split("=");
			if (keyVal.length != 2 || keyVal[0].trim().equals(String.valueOf(index)))
				continue;
			sb.append(keyVal[0].trim()).append('=').append(keyVal[1].trim()).append(',');
		}
		sb.append(index).append('=').append(bAllowed ? 1 : 0);
		addMetadata(KEY_CAPABILITIES, sb.toString(), bInformWorld);
	}

	/** Stores the capabilities given as index (Integer) to allowed (Boolean), see RvSystemDef.getSystemGroupCapabilities. */
	public void setMyCapability(RvConfigurationManager capabilities, boolean bInformWorld) {
		if (capabilities == null)
			return;
		for (Map.Entry<Object, Object> entry : capabilities.getiterableSet())
			if (entry.getKey() instanceof Integer && entry.getValue() instanceof Boolean)
				setMyCapability((Integer) entry.getKey(), (Boolean) entry.getValue(), false);
		if (bInformWorld)
			fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
	}

	/** Grants every operation on this group: its stored capabilities are dropped. */
	public void allowsAllOperations(boolean bInformWorld) {
		removeMetadata(KEY_CAPABILITIES, bInformWorld);
	}

	/** Grants every operation on this group and on all groups below it. */
	public void allowsAllOperationsForAllChildrenAndContent(boolean bInformWorld) {
		forAllGroupsRecursiveIncludingMe(g -> g.allowsAllOperations(bInformWorld));
	}

	public boolean allowsOperation(int operationType) {
		return getEmbeddedCapability(operationType);
	}

	public boolean allowsOperations(int[] operationTypes) {
		for (int op : operationTypes)
			if (!allowsOperation(op))
				return false;
		return true;
	}

	public boolean allowsOperations(List<Integer> operationTypes) {
		for (Integer op : operationTypes)
			if (!allowsOperation(op))
				return false;
		return true;
	}

	/** @return true if the group may be deleted */
	public boolean enableDelete() {
		return allowsOperation(3);
	}

	// Lock and edition

	@Override
	public boolean isLocked() {
		return m_bLocked || (m_parent != null && m_parent.isLocked());
	}

	public void setLocked(boolean bLocked, boolean bInformWorld) {
		m_bLocked = bLocked;
		if (bInformWorld)
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, false);
	}

	@Override
	public boolean isTransformable() {
		return !isLocked() && allowsOperation(2);
	}

	@Override
	public boolean isStaticGeometry() {
		return true;
	}

	@Override
	public boolean isModifyGeometry() {
		return false;
	}

	@Override
	public boolean isSpaceMovable() {
		return isTransformable();
	}

	@Override
	public boolean allowsEditingInFrameType(FrameType frameType) {
		return false;
	}

	@Override
	public boolean itemCanBeEdited() {
		return false;
	}

	@Override
	public boolean itemCanBeEdited(RvLocator locator) {
		return false;
	}

	public boolean isLoaded() {
		return m_bLoaded;
	}

	// Tree

	@Override
	public RvDEItemGroup getParent() {
		return m_parent;
	}

	@Override
	public boolean setParent(RvDENode parent) {
		if (parent != null && !(parent instanceof RvDEItemGroup))
			return false;
		if (m_parent != null)
			m_oldParent = m_parent;
		m_parent = (RvDEItemGroup) parent;
		return true;
	}

	@Override
	public RvDEItemGroup getAssemblyRoot() {
		return (RvDEItemGroup) super.getAssemblyRoot();
	}

	@Override
	public boolean isAssembly() {
		return "1".equals(getStringMetadata(KEY_ASSEMBLY));
	}

	/** Makes this group an assembly (or a plain group again). */
	public void assemble(boolean bAssemble, boolean bInformWorld) {
		if (bAssemble)
			addMetadata(KEY_ASSEMBLY, "1", bInformWorld);
		else
			removeMetadata(KEY_ASSEMBLY, bInformWorld);
	}

	/** A node is remarkable when it is a group that is not an assembly: it stays visible in the trees. */
	public static boolean isRemarkable(RvDENode node) {
		return node instanceof RvDEItemGroup && !node.isAssembly();
	}

	/** @return the children groups of this assembly that are remarkable */
	public List<RvDEItemGroup> getAssemblyRemarkableChildren() {
		List<RvDEItemGroup> list = new ArrayList<>();
		for (RvDEItemGroup g : m_children)
			if (isRemarkable(g))
				list.add(g);
		return list;
	}

	/** @return the items held by this group and by its sub-assemblies */
	public List<RvDEItem> getAssemblyRemarkableItems() {
		List<RvDEItem> list = new ArrayList<>(m_items);
		for (RvDEItemGroup g : m_children)
			if (!isRemarkable(g))
				list.addAll(g.getAssemblyRemarkableItems());
		return list;
	}

	/** @return true if this group or one of its ancestors satisfies the condition */
	public boolean meOrMyAncestorsSatisfyCondition(Predicate<RvDEItemGroup> condition) {
		for (RvDEItemGroup g = this; g != null; g = g.getParent())
			if (condition.test(g))
				return true;
		return false;
	}

	@Override
	public boolean addChild(RvDENode child) {
		if (child instanceof RvDEItemGroup) {
			RvDEItemGroup g = (RvDEItemGroup) child;
			if (g == this || m_children.contains(g))
				return false;
			m_children.add(g);
			g.setParent(this);
			return true;
		}
		if (child instanceof RvDEItem) {
			RvDEItem item = (RvDEItem) child;
			addItem_DUM(item);
			return item.setGroup_DUM(this);
		}
		return false;
	}

	/** Adds a sub-group, the structure told when bInformWorld. */
	public boolean addChild(RvDEItemGroup child, boolean bInformWorld) {
		boolean bAdded = addChild(child);
		if (bAdded && bInformWorld)
			fireEvent(RvDEItemEvent.Type.GROUP_ADDED, false, child);
		return bAdded;
	}

	@Override
	public boolean removeChild(RvDENode child) {
		if (child instanceof RvDEItemGroup) {
			if (!m_children.remove(child))
				return false;
			((RvDEItemGroup) child).setParent(null);
			return true;
		}
		if (child instanceof RvDEItem)
			return removeItem_DUM((RvDEItem) child);
		return false;
	}

	@Override
	protected boolean removeFromDE() {
		RvAppState appState = appState();
		return appState != null && appState.callItemGroupDeletion(this, false, true);
	}

	public boolean hasChildren() {
		return !m_children.isEmpty();
	}

	public List<RvDEItemGroup> children() {
		return m_children;
	}

	public void forAllChildren(Consumer<RvDEItemGroup> whatToDo) {
		m_children.forEach(whatToDo);
	}

	public void forAllChildrenRecursive(Consumer<RvDEItemGroup> whatToDo) {
		for (RvDEItemGroup g : m_children) {
			whatToDo.accept(g);
			g.forAllChildrenRecursive(whatToDo);
		}
	}

	public void forAllGroupsRecursiveIncludingMe(Consumer<RvDEItemGroup> whatToDo) {
		whatToDo.accept(this);
		forAllChildrenRecursive(whatToDo);
	}

	// Items

	/** The items directly held by this group. */
	public List<RvDEItem> items() {
		return m_items;
	}

	/** A copy of the items directly held, safe to iterate while the group changes. */
	public List<RvDEItem> safeItemList() {
		return new ArrayList<>(m_items);
	}

	public int nbRelatedItems() {
		return m_items.size();
	}

	public void addItem_DUM(RvDEItem item) {
		if (item != null && !m_items.contains(item)) {
			m_items.add(item);
			m_bDirtyBB = true;
		}
	}

	public boolean removeItem_DUM(RvDEItem item) {
		boolean bRemoved = m_items.remove(item);
		if (bRemoved)
			m_bDirtyBB = true;
		return bRemoved;
	}

	public void forAllItems(Consumer<RvDEItem> whatToDo) {
		m_items.forEach(whatToDo);
	}

	public void forAllItemsRecursive(Consumer<RvDEItem> whatToDo) {
		forAllGroupsRecursiveIncludingMe(g -> g.forAllItems(whatToDo));
	}

	public void forAllElementsRecursive(Consumer<RvDEElement> whatToDo) {
		forAllGroupsRecursiveIncludingMe(g -> {
			whatToDo.accept(g);
			g.forAllItems(whatToDo::accept);
		});
	}

	/** @return the first item found in this group or, depth first, in its sub-groups; null if none */
	@Nullable
	public RvDEItem getFirstFoundItemRecursive() {
		if (!m_items.isEmpty())
			return m_items.get(0);
		for (RvDEItemGroup g : m_children) {
			RvDEItem item = g.getFirstFoundItemRecursive();
			if (item != null)
				return item;
		}
		return null;
	}

	/** @return the items of the element: the element itself for an item, all items below it for a group */
	public static List<RvDEItem> getItemsFlatList(@Nullable RvDEElement elem) {
		List<RvDEItem> list = new ArrayList<>();
		if (elem instanceof RvDEItem)
			list.add((RvDEItem) elem);
		else if (elem instanceof RvDEItemGroup)
			((RvDEItemGroup) elem).forAllItemsRecursive(list::add);
		return list;
	}

	public int nbPoints3DHR() {
		int[] nb = {0};
		forAllItemsRecursive(item -> nb[0] += item.nbPoints3DHR());
		return nb[0];
	}

	public int nbTriangles3DHR() {
		int[] nb = {0};
		forAllItemsRecursive(item -> nb[0] += item.nbTriangles3DHR());
		return nb[0];
	}

	// Group structure and transient data

	public RvGroupStructureNode getGroupStructureNode() {
		return m_gsNode;
	}

	public void setGroupStructureNode(RvGroupStructureNode gsNode) {
		m_gsNode = gsNode;
		// The group knows its project through its node, as the node does through its structure.
		if (gsNode != null && gsNode.getRelatedProject() != null)
			m_project = gsNode.getRelatedProject();
	}

	@Nullable
	public RvTransientData relatedTransientData() {
		return m_transientData;
	}

	public void setRelatedTransientData(@Nullable RvTransientData transientData) {
		m_transientData = transientData;
	}

	/** @return the path of the file the transient data of this group comes from, null if none */
	@Nullable
	public Path getTransientPath() {
		return m_transientData != null ? m_transientData.getPathFull() : null;
	}

	// Events

	@Override
	public void fireEvent(RvDEItemEvent.Type typeEvent, boolean bLightOperation, Object details) {
		RvGroupStructure structure = m_gsNode != null ? m_gsNode.structure() : null;
		if (structure != null)
			structure.fireEvent(typeEvent, m_gsNode, bLightOperation, details);
	}

	// Sharing

	/** @return the shared status stored in the metadata, "" if the group is not shared */
	public String getSharedStatus() {
		return getStringMetadata(RvMetadataDefinitions.group_Metadata_PUBLICATIONSTATUS);
	}

	public SharedStatus getSharedStatusEnum() {
		String sStatus = getSharedStatus();
		for (SharedStatus s : SharedStatus.values())
			if (s.name().equalsIgnoreCase(sStatus))
				return s;
		return SharedStatus.NONE;
	}

	public void setSharedStatus(SharedStatus status, boolean bInformWorld) {
		addMetadata(RvMetadataDefinitions.group_Metadata_PUBLICATIONSTATUS, status.name(), bInformWorld);
	}

	/**
	 * Stores the publication status of this group, when it lies under the given system group (the subscriptions or
	 * the validation process).
	 */
	public void updateGroupPublicationMetadata(SharedStatus status, SystemGroup systemGroup) {
		if (getParentSystemGroup(systemGroup) != null)
			setSharedStatus(status, false);
	}

	/** Marks the content of a shared group as changed since its last publication. */
	public void setDirtyShare() {
		m_bDirtyShare = true;
		RvDEItemGroup root = getSharedRoot();
		if (root != null && root.getSharedStatusEnum() == SharedStatus.OK)
			root.setSharedStatus(SharedStatus.NEEDUPDATE, true);
	}

	/** @return this group or its nearest ancestor that is shared, null if none */
	@Nullable
	private RvDEItemGroup getSharedRoot() {
		for (RvDEItemGroup g = this; g != null; g = g.getParent())
			if (!g.getSharedStatus().isEmpty())
				return g;
		return null;
	}

	/** Drops the sharing metadata of this group. */
	public void unshareMe(boolean bInformWorld) {
		removeMetadata(RvMetadataDefinitions.group_Metadata_PUBLICATIONSTATUS, false);
		removeMetadata(RvMetadataDefinitions.group_Metadata_SHAREDBY, false);
		removeMetadata(RvMetadataDefinitions.group_Metadata_SHAREDDATE, false);
		removeMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE, false);
		removeMetadata(RvMetadataDefinitions.group_Metadata_SHAREDCOMMENT, false);
		removeMetadata(RvMetadataDefinitions.group_Metadata_SHAREDAPPROPRIATE, bInformWorld);
		m_bDirtyShare = false;
	}

	/** Drops the sharing metadata of this group and of all groups below it. @return true if one of them was shared */
	public boolean unshare() {
		boolean[] bWasShared = {false};
		forAllGroupsRecursiveIncludingMe(g -> {
			bWasShared[0] |= g.isShared();
			g.unshareMe(true);
		});
		return bWasShared[0];
	}

	/** Removes what must not travel with a copy of the group: its sharing data. */
	public void stripUncopyables() {
		unshareMe(false);
	}

	/** @return the first group, this one or below it (breadth first), whose shared file is the given path */
	@Nullable
	public static RvDEItemGroup getFirstDescendingSubscriptionRootGroup(@Nullable RvDEItemGroup rootGroup, @Nullable Object path) {
		if (rootGroup == null || path == null)
			return null;
		List<RvDEItemGroup> level = new ArrayList<>();
		level.add(rootGroup);
		while (!level.isEmpty()) {
			List<RvDEItemGroup> next = new ArrayList<>();
			for (RvDEItemGroup g : level) {
				if (path.toString().equals(g.getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE)))
					return g;
				next.addAll(g.m_children);
			}
			level = next;
		}
		return null;
	}

	// Display

	@Override
	public boolean isDrawnOn3DView() {
		return m_bDrawnOn3DView;
	}

	@Override
	public boolean isDrawnOnTopView() {
		return m_bDrawnOnTopView;
	}

	@Override
	public boolean isDrawnOnPovView() {
		return m_bDrawnOnPovView;
	}

	@Override
	public void setDrawnOnView(@NotNull ElementProperty eProp, boolean value, boolean bInformWorld) {
		switch (eProp) {
			case DRAWN_IN_3D:	setDisplaySettings(null, null, value, null, null, bInformWorld); break;
			case DRAWN_IN_MAP:	setDisplaySettings(null, value, null, null, null, bInformWorld); break;
			case DRAWN:			setDisplaySettings(value, null, null, null, null, bInformWorld); break;
			default:			break;
		}
		dispatchPropertyChange(eProp, null);
	}

	/**
	 * Sets the display flags of the group (views, name and comment overlays); a null flag stays as it is.
	 */
	public void setDisplaySettings(Boolean bPov, Boolean bTop, Boolean b3D, Boolean bNameOverlay, Boolean bCommentOverlay, boolean bInformWorld) {
		if (bPov != null)
			m_bDrawnOnPovView = bPov;
		if (bTop != null)
			m_bDrawnOnTopView = bTop;
		if (b3D != null)
			m_bDrawnOn3DView = b3D;
		if (bNameOverlay != null)
			setNameOverlayShown(bNameOverlay, bInformWorld);
		if (bCommentOverlay != null)
			setCommentOverlayShown(bCommentOverlay, bInformWorld);
		if (bInformWorld)
			fireEvent(RvDEItemEvent.Type.GROUP_DRAWN_MODIFIED, false);
	}

	@Override
	public void setDrawnAll(boolean val, boolean bFireEvent) {
		setDisplaySettings(val, val, val, null, null, bFireEvent);
	}

	@Override
	public boolean checkIfShouldBeDisplayed(@Nullable RvPanel panel) {
		return isDrawnInPanel(panel) && !isInRecycleBin();
	}

	@Override
	public boolean isNameOverlayShown() {
		return m_bNameOverlayShown;
	}

	@Override
	public void setNameOverlayShown(boolean bShow, boolean bInformWorld) {
		m_bNameOverlayShown = bShow;
		if (bInformWorld)
			fireEvent(RvDEItemEvent.Type.DISPLAY_OVERLAY_NAME_MODIFIED, false);
	}

	/** @return the colour of the group: its own, else that of its parent, else the default colour */
	public Color color() {
		if (m_color != null)
			return m_color;
		return m_parent != null ? m_parent.color() : RvColorSettings.DEFAULTCOLOR;
	}

	@Override
	public Color getBasisColor() {
		return color();
	}

	public void setColor_DUM(Color c) {
		if (c != null)
			m_color = c;
	}

	public void setColor(Color c) {
		setColor(c, false, true);
	}

	@Override
	public void setColor(Color c, boolean bPropagate, boolean bFireEvent) {
		setColor_DUM(c);
		if (bPropagate)
			forAllChildren(g -> g.setColor(c, true, false));
		if (bFireEvent)
			fireEvent(RvDEItemEvent.Type.GROUP_COLOR_MODIFIED, false);
	}

	// Geometry: that of the items and sub-groups

	@Override
	public RvBoundingBox getBoundingBox() {
		if (m_bDirtyBB || m_bb == null) {
			RvBoundingBox bb = new RvBoundingBox();
			forAllItems(item -> {
				RvBoundingBox ibb = item.getBoundingBox();
				if (RvBoundingBox.isValid(ibb))
					bb.add(ibb);
			});
			forAllChildren(g -> {
				RvBoundingBox gbb = g.getBoundingBox();
				if (RvBoundingBox.isValid(gbb))
					bb.add(gbb);
			});
			m_bb = bb;
			m_bDirtyBB = false;
		}
		return m_bb;
	}

	@Override
	public RvBoundingBox getLocalBoundingBox() {
		return getBoundingBox();
	}

	/** Marks the bounding box to be computed again, for this group and, if asked, its ancestors. */
	public void setDirtyBoundingBox(boolean bDirty, boolean bPropagateToParents) {
		m_bDirtyBB = bDirty;
		if (bPropagateToParents && m_parent != null)
			m_parent.setDirtyBoundingBox(bDirty, true);
	}

	@Override
	public List<Point3d> getUtilSurface(Point3d eye) {
		List<Point3d> list = new ArrayList<>();
		forAllItemsRecursive(item -> list.addAll(item.getUtilSurface(eye)));
		return list;
	}

	@Override
	public Point3f getCenter() {
		RvBoundingBox bb = getBoundingBox();
		return RvBoundingBox.isValid(bb) ? bb.getCenter() : new Point3f();
	}

	@Override
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
		Point3f c = getCenter();
		Mat4d mtx = new Mat4d();
		mtx.setIdentity();
		mtx.setTranslation(new Vector3d(x - c.x, y - c.y, z - c.z));
		applyRelativeTransform(mtx, null, false, bInformWorld, false);
		return true;
	}

	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		double[] min = {Double.POSITIVE_INFINITY};
		forAllItemsRecursive(item -> min[0] = Math.min(min[0], item.distanceToSigned_raw(x, y, z)));
		return min[0];
	}

	@Override
	public double distanceToApprox_raw(double x, double y, double z) {
		double[] min = {Double.POSITIVE_INFINITY};
		forAllItemsRecursive(item -> min[0] = Math.min(min[0], item.distanceToApprox_raw(x, y, z)));
		return min[0];
	}

	@Override
	public boolean intersects_raw(RvBoundingBox bb) {
		RvBoundingBox myBB = getBoundingBox();
		if (!RvBoundingBox.isValid(myBB) || !myBB.intersects_raw(bb))
			return false;
		boolean[] found = {false};
		forAllItemsRecursive(item -> found[0] = found[0] || item.intersects_raw(bb));
		return found[0];
	}

	// Transformations: a group has no frame of its own, a transformation applies to its items

	@Override
	public Mat4f getTransformationMatrix() {
		return new Mat4f(m_matrix);
	}

	@Override
	public Mat4f getTransformationMatrixByRef() {
		return m_matrix;
	}

	@Override
	public Mat4f getTransformationMatrixInverseByRef() {
		return RvMatrixTransformation.invert(m_matrix);
	}

	@Override
	public void setTransformationMatrix_DUM(Mat4f mtx) {
		if (mtx != null)
			m_matrix.set(mtx);
	}

	/**
	 * Moves the group by mtx from the reference placement (the current one when the reference holds none): in the
	 * group's own frame when isInnerSystem, else in the data system. Each item below is moved the same way.
	 */
	@Override
	public Mat4f applyRelativeTransform(Mat4d mtx, RvConfigurationManager referenceProperty, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation) {
		Mat4f refMtx = referenceProperty != null && referenceProperty.getConfigurationItem("MYMTX") instanceof Mat4f
				? (Mat4f) referenceProperty.getConfigurationItem("MYMTX") : getTransformationMatrix();
		Mat4d ref = new Mat4d(refMtx);
		Mat4d delta = isInnerSystem ? RvMatrixTransformation.prod(ref, mtx, RvMatrixTransformation.invert(ref)) : new Mat4d(mtx);
		moveItemsBy(delta, referenceProperty, bFireEvent, bLightOperation);
		m_matrix.set(new Mat4f(RvMatrixTransformation.prod(delta, ref)));
		return getTransformationMatrix();
	}

	/** Places the group at mtx, the items following by the same move from the reference placement. */
	@Override
	public Mat4f applyAbsoluteTransform(Mat4d mtx, RvConfigurationManager referenceProperty, boolean bFireEvent, boolean bLightOperation) {
		Mat4f refMtx = referenceProperty != null && referenceProperty.getConfigurationItem("MYMTX") instanceof Mat4f
				? (Mat4f) referenceProperty.getConfigurationItem("MYMTX") : getTransformationMatrix();
		Mat4d delta = RvMatrixTransformation.prod(mtx, RvMatrixTransformation.invert(new Mat4d(refMtx)));
		moveItemsBy(delta, referenceProperty, bFireEvent, bLightOperation);
		m_matrix.set(new Mat4f(mtx));
		return getTransformationMatrix();
	}

	/** Moves every item below the group by delta (data system), each from its reference properties when given. */
	@SuppressWarnings("unchecked")
	private void moveItemsBy(Mat4d delta, @Nullable RvConfigurationManager referenceProperty, boolean bFireEvent, boolean bLightOperation) {
		Object refs = referenceProperty != null ? referenceProperty.getConfigurationItem(KEY_ITEMS_PROPERTIES) : null;
		Map<RvDEItem, RvConfigurationManager> itemsRefs = refs instanceof Map ? (Map<RvDEItem, RvConfigurationManager>) refs : null;
		forAllItemsRecursive(item -> {
			RvConfigurationManager itemRef = itemsRefs != null ? itemsRefs.get(item) : null;
			item.applyRelativeTransform(delta, itemRef != null ? itemRef : item.getCurrentProperties(), false, bFireEvent, bLightOperation);
		});
		forAllChildrenRecursive(g -> g.m_bDirtyBB = true);
		setDirtyBoundingBox(true, true);
	}

	@Override
	public RvPivot getStructurePivot(int i) {
		return null;
	}

	@Override
	public RvPivot getUserDefinedPivot(int i) {
		return null;
	}

	@Override
	public int nbStructurePivots() {
		return 0;
	}

	@Override
	public int nbUserDefinedPivots() {
		return 0;
	}

	@Override
	public void updatePivotWith(int i, @NotNull RvPivot thisPivot) {
	}

	@Override
	public Point3f getBestPickPivot() {
		if (m_selectedPublicItemPivot != null)
			return m_selectedPublicItemPivot.getValue().getPositionInDataSystem(m_selectedPublicItemPivot.getKey());
		return getCenter();
	}

	@Override
	public void setIsMovingLive(boolean moving) {
		m_bMovingLive = moving;
	}

	@Override
	public boolean isMovingLive() {
		return m_bMovingLive;
	}

	@Override
	public void finishMatrixModified() {
		setDirtyBoundingBox(true, true);
	}

	// Vertices and overlay: a group has none of its own

	@Override
	public boolean isPointLike() {
		return false;
	}

	@Override
	public boolean insertVertexMode() {
		return m_bInsertVertexMode;
	}

	@Override
	public void setInsertVertexMode(boolean insert) {
		m_bInsertVertexMode = insert;
	}

	@Override
	public void makeShapeObsolete() {
		forAllItemsRecursive(RvDEItem::makeShapeObsolete);
	}

	@Override
	public int getHoveredFaceIndex(int mouseX, int mouseY, RvCanvas3D srcCanvas, Point3d selector, double distanceInPixels) {
		return -1;
	}

	@Override
	public int getHoveredEdgeIndex(int mouseX, int mouseY, RvCanvas3D srcCanvas, Point3d selector, double distanceInPixels) {
		return -1;
	}

	@Override
	public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D srcCanvas, Point3d selector, double distanceInPixels) {
		return -1;
	}

	@Override
	public int getHoveredOverlayVertexIndex(int mouseX, int mouseY, RvPov srcPOV, RvCanvas3D srcCanvas, Point3d selector_pixels, Vector3d selector_world, double distanceInPixels) {
		return -1;
	}

	@Override
	public int nbVerticesOverlay() {
		return 0;
	}

	@Override
	public Point2i vertexOverlay(int index, RvCanvas3D srcCanvas) {
		return null;
	}

	@Override
	public int selectedVertexOverlayIndex(Canvas3D srcCanvas) {
		return -1;
	}

	@Override
	public boolean selectOverlay(int mouseX, int mouseY, RvCanvas3D srcCanvas) {
		return false;
	}

	@Override
	public void resumeGhostMode() {
	}

	@Override
	public void setSelectedVertexOverlayIndex_DUM(int index, Canvas3D srcCanvas) {
	}

	@Override
	public boolean setSelectedVertexIndex(int index) {
		return false;
	}

	@Override
	public boolean isSelected() {
		return RvSelectionManager.getSelectedGroup() == this;
	}

	public int selectedVertexIndex() {
		return -1;
	}

	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		return false;
	}

	@Override
	public void setFullyCreated(boolean fullyCreated) {
		m_bFullyCreated = fullyCreated;
	}

	@Override
	public boolean isFullyCreated() {
		return m_bFullyCreated;
	}

	@Override
	public Point3f getCopyVertex(int index, boolean bInLocalSystem) {
		return null;
	}

	@Override
	public int nbVertices() {
		return 0;
	}

	// Export: the items of the group, each in turn

	@Override
	public void exportPDMS(List<String> lines, int level, RvDEElement parent, Mat4d matTotalTransformation, String rvElementId, boolean bIsSubElement) {
		forAllItems(item -> item.exportPDMS(lines, level + 1, this, matTotalTransformation, rvElementId, true));
		forAllChildren(g -> g.exportPDMS(lines, level + 1, this, matTotalTransformation, rvElementId, true));
	}

	@Override
	public void exportRVM(List<String> lines, int level, RvDEElement parent, ArrayList<Color> colorList, Mat4d matTotalTransformation) {
		forAllItems(item -> item.exportRVM(lines, level + 1, this, colorList, matTotalTransformation));
		forAllChildren(g -> g.exportRVM(lines, level + 1, this, colorList, matTotalTransformation));
	}

	// Binary form of one group: id, father, name, colour, comments, hyperlink, dates, metadata

	public boolean writeBinary(@NotNull WriteBinaryParameters params) {
		DataOutputStream dataOut = params.getDataOut();
		Long idInMap = params.getGroupIdInMap(this);
		Long fatherIdInMap = m_parent != null ? params.getGroupIdInMap(m_parent) : null;
		try {
			dataOut.writeInt((int) (idInMap != null ? idInMap : m_id));
			dataOut.writeBoolean(m_parent != null);
			if (m_parent != null)
				dataOut.writeInt((int) (fatherIdInMap != null ? fatherIdInMap : m_parent.id()));
			dataOut.writeUTF(m_name != null ? m_name : "");
			dataOut.writeInt(color().getRGB());
			dataOut.writeUTF(m_comments != null ? m_comments : "");
			dataOut.writeUTF(hyperlink());
			dataOut.writeLong(m_dateCreation != null ? m_dateCreation.getTime() : 0L);
			Date dateModified = dateLastModified();
			dataOut.writeLong(dateModified != null ? dateModified.getTime() : 0L);
			params.setProvider(this);
			dataOut.writeUTF(getMetadataSet().serialize(params));
			return true;
		} catch (IOException e) {
			Rvlog.logger.error("Unable to write group " + m_name + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Reads one group written by writeBinary, into a record with the keys ID, FATHER ID (only if the group has a
	 * father), NAME, COLOR (a Color), COMMENTS, HYPERLINK, DATECREATIONTS, DATELASTMODIFIEDTS and METADATA.
	 * @return the record, null if the stream could not be read
	 */
	@Nullable
	public static RvConfigurationManager readBinaryDum(DataInputStream dataIn, String versionId, String format) {
		RvConfigurationManager info = new RvConfigurationManager();
		try {
			info.setConfigurationItem("ID", dataIn.readInt());
			if (dataIn.readBoolean())
				info.setConfigurationItem("FATHER ID", dataIn.readInt());
			info.setConfigurationItem("NAME", dataIn.readUTF());
			info.setConfigurationItem("COLOR", new Color(dataIn.readInt(), true));
			info.setConfigurationItem("COMMENTS", dataIn.readUTF());
			info.setConfigurationItem("HYPERLINK", dataIn.readUTF());
			info.setConfigurationItem("DATECREATIONTS", new Timestamp(dataIn.readLong()));
			info.setConfigurationItem("DATELASTMODIFIEDTS", new Timestamp(dataIn.readLong()));
			info.setConfigurationItem("METADATA", dataIn.readUTF());
			return info;
		} catch (IOException e) {
			Rvlog.logger.error("Unable to read group (" + versionId + ", " + format + "): " + e.getMessage());
			return null;
		}
	}

	// Binary form of a tree of groups: "BEGIN_GROUP", the group, its items (count then each), its sub-groups (count
	// then each, recursively), "END_GROUP"

	/** Writes this group and everything below it as a tree; the caller writes BEGIN_STRUCTURE and END_STRUCTURE. */
	public void writeBinaryRecursive(CountingDataOutputStream dataOut, String versionId, String format, boolean exportAttachedFiles,
			Path attachedFilesDirectory, boolean bWithItems, boolean bVSZ, @Nullable List<Class<? extends RvDEItem>> acceptedClassesForVR) throws IOException {
		WriteBinaryParameters params = new WriteBinaryParameters().setDataOut(dataOut).setVersionId(versionId).setFormat(format)
				.setCopyAttachedData(exportAttachedFiles).setOutputDirectory(attachedFilesDirectory);
		dataOut.writeUTF("BEGIN_GROUP");
		if (!writeBinary(params))
			throw new IOException("Unable to write group " + m_name);
		List<RvDEItem> items = new ArrayList<>();
		if (bWithItems)
			for (RvDEItem item : m_items) {
				// items not supported in VR are written as their equivalent mesh item
				RvDEItem itemToWrite = bVSZ && acceptedClassesForVR != null && !acceptedClassesForVR.contains(item.getClass())
						? toMeshItem(item, appState()) : item;
				if (itemToWrite != null)
					items.add(itemToWrite);
			}
		dataOut.writeInt(items.size());
		for (RvDEItem item : items)
			item.writeBinary(params);
		dataOut.writeInt(m_children.size());
		for (RvDEItemGroup g : m_children)
			g.writeBinaryRecursive(dataOut, versionId, format, exportAttachedFiles, attachedFilesDirectory, bWithItems, bVSZ, acceptedClassesForVR);
		dataOut.writeUTF("END_GROUP");
	}

	/**
	 * Reads a tree of groups written by writeBinaryRecursive, the BEGIN_GROUP tag of the top group being already
	 * read. The top group goes under fatherGroupNode (into existingRootGroup if given, named imposedName if given);
	 * with bIgnoreRootLevel its items and sub-groups go directly under fatherGroupNode.
	 * @return the top group, null if the stream could not be read
	 */
	@Nullable
	public static RvDEItemGroup readBinaryRecursive(CountingDataInputStream ctdis, String versionId, String format,
			@Nullable RvDEItemGroup existingRootGroup, @Nullable String imposedName, @Nullable RvStringMap textAttributes, @Nullable Color col,
			RvGroupStructureNode fatherGroupNode, boolean bAddToDE, boolean bStoreInDB, boolean bIgnoreRootLevel, @Nullable Path textureRootPath,
			Mat4d mtxUserToProjMotor, RvElementStatusFlag statusFlag, File srcAttachedFilesDir,
			@Nullable Map<String, List<RvLoaderBinaryRV3D.ZipEntryData>> attachedDataMap, @NotNull IRvNotifProgress notif,
			BiConsumer<Long, Long> progressWatcher, long[] sections, RvConfigurationManager newItemsMgr, @NotNull AtomicInteger nbPrim,
			@NotNull AtomicInteger nbPrimNonInstance, RvMutable.Int previousPercentRead) {
		RvConfigurationManager groupInfo = readBinaryDum(ctdis, versionId, format);
		if (groupInfo == null || fatherGroupNode == null)
			return null;
		RvGroupStructureNode gsNode = bIgnoreRootLevel ? fatherGroupNode
				: RvGroupStructureNode.createOrUpdateGroup(existingRootGroup, groupInfo, RvAppState.getCurrent(), imposedName, textAttributes, col,
						fatherGroupNode, bAddToDE, bStoreInDB);
		if (gsNode == null)
			return null;
		try {
			int nbItems = ctdis.readInt();
			for (int i = 0; i < nbItems; i++) {
				RvLoader.acknowledgeProgress(ctdis, previousPercentRead, progressWatcher, notif);
				RvDEItem item = RvLoaderBinaryRV3D.readItemBinary(ctdis, versionId, format, textureRootPath, mtxUserToProjMotor, statusFlag,
						srcAttachedFilesDir, attachedDataMap, bAddToDE, bStoreInDB, gsNode, gsNode.getRelatedProject(), null, null, null, notif,
						sections, newItemsMgr, nbPrim, nbPrimNonInstance);
				if (item == null)
					return null;
			}
			int nbChildren = ctdis.readInt();
			for (int i = 0; i < nbChildren; i++) {
				if (!"BEGIN_GROUP".equals(ctdis.readUTF()))
					return null;
				if (readBinaryRecursive(ctdis, versionId, format, null, null, textAttributes, col, gsNode, bAddToDE, bStoreInDB, false,
						textureRootPath, mtxUserToProjMotor, statusFlag, srcAttachedFilesDir, attachedDataMap, notif, progressWatcher, sections,
						newItemsMgr, nbPrim, nbPrimNonInstance, previousPercentRead) == null)
					return null;
			}
			if (!"END_GROUP".equals(ctdis.readUTF()))
				return null;
		} catch (IOException e) {
			notif.addException(e);
			return null;
		}
		return gsNode.getItemGroup();
	}

	// Text form helpers

	/**
	 * Splits a "KEY:: value" line at the first separator.
	 * @return {key, value} trimmed; the value is "" when the line holds no separator
	 */
	public static String[] getKeyVal(String line, String sep) {
		int index = line.indexOf(sep);
		if (index < 0)
			return new String[] {line.trim(), ""};
		return new String[] {line.substring(0, index).trim(), line.substring(index + sep.length()).trim()};
	}

	/**
	 * Reads a text field written over several lines, from the line at iLine up to the line equal to tagEnd.
	 * iLine is left on the line after tagEnd.
	 * @return the lines read, joined by "\n", without the end tag
	 */
	public static String readStringFieldASCII(List<String> lines, RvMutable.Int iLine, String tagEnd) {
		StringBuilder sb = new StringBuilder();
		boolean bFirst = true;
		while (iLine.get() < lines.size()) {
			String line = lines.get(iLine.get());
			iLine.increment();
			if (line != null && line.equals(tagEnd))
				break;
			if (!bFirst)
				sb.append("\n");
			sb.append(line != null ? line : "");
			bFirst = false;
		}
		return sb.toString();
	}

	// Tree helpers

	/** @return the names of the groups from the root down to this group, separated by '/' */
	public String path() {
		return m_parent == null ? name() : m_parent.path() + "/" + name();
	}

	public void setParent_DUM(@Nullable RvDEItemGroup parent) {
		m_parent = parent;
	}

	public int nbChildren() {
		return m_children.size();
	}

	public RvDEItemGroup getChild(int index) {
		return m_children.get(index);
	}

	/** @return the number of groups below this one, at any depth */
	public int nbChildrenRecursive() {
		int nb = 0;
		for (RvDEItemGroup g : m_children)
			nb += 1 + g.nbChildrenRecursive();
		return nb;
	}

	public boolean hasRelatedItems() {
		return !m_items.isEmpty();
	}

	public int nbItemsRecursive() {
		int[] nb = {0};
		forAllGroupsRecursiveIncludingMe(g -> nb[0] += g.m_items.size());
		return nb[0];
	}

	public boolean hasItemsRecursive() {
		return getFirstFoundItemRecursive() != null;
	}

	public Stream<RvDEItem> itemStreamRecursive() {
		return Stream.concat(m_items.stream(), m_children.stream().flatMap(RvDEItemGroup::itemStreamRecursive));
	}

	/** @return a copy of the items held directly whose class id is in the list (all of them for a null list) */
	public List<RvDEItem> getItemsCopyList(@Nullable List<Integer> classIds) {
		List<RvDEItem> list = new ArrayList<>();
		for (RvDEItem item : m_items)
			if (classIds == null || classIds.contains(item.classId()))
				list.add(item);
		return list;
	}

	/** Attaches the item to this group, on both sides. */
	public void linkItemToGroup_DUM(RvDEItem item) {
		addItem_DUM(item);
		item.setGroup_DUM(this);
	}

	/**
	 * Detaches all the groups and items below this group. System groups stay unless bAlsoForceSystemGroupDeletion;
	 * groups and items whose deletion is refused stay unless bForceDeletion.
	 */
	public void removeAllChildren(boolean bForceDeletion, boolean bAlsoForceSystemGroupDeletion) {
		for (RvDEItemGroup g : m_children) {
			g.removeAllChildren(bForceDeletion, bAlsoForceSystemGroupDeletion);
			if (g.isSystemGroup() && !bAlsoForceSystemGroupDeletion)
				continue;
			if (bForceDeletion || g.enableDelete())
				removeChild(g);
		}
		for (RvDEItem item : m_items)
			if (bForceDeletion || item.allowsOperation((byte) 4))
				removeItem_DUM(item);
	}

	/** @return the nearest group, this one or an ancestor, that is the given system group; null if none */
	@Nullable
	public RvDEItemGroup getParentSystemGroup(SystemGroup systemGroup) {
		for (RvDEItemGroup g = this; g != null; g = g.getParent())
			if (systemGroup.is(g))
				return g;
		return null;
	}

	public boolean hasAncestorAssembly() {
		return m_parent != null && m_parent.meOrMyAncestorsSatisfyCondition(RvDEItemGroup::isAssembly);
	}

	/** Turns this assembly back into a plain group, and the assemblies below it too when bRecursive. */
	public void disassemble(boolean bRecursive, boolean bInformWorld) {
		assemble(false, bInformWorld);
		if (bRecursive)
			forAllChildren(g -> g.disassemble(true, bInformWorld));
	}

	public void assemble(boolean bInformWorld) {
		assemble(true, bInformWorld);
	}

	/** Makes assemblies of the groups below this one that have no sub-group. */
	public void compactLeafNodes() {
		for (RvDEItemGroup g : m_children) {
			if (g.hasChildren())
				g.compactLeafNodes();
			else
				g.assemble(true, true);
		}
	}

	/** @return a line describing the group, indented by depth, as used to print the structure */
	public String getMyDescriptionInShort(int depth) {
		return "  ".repeat(Math.max(depth, 0)) + "[" + id() + "] " + name() + " (" + m_items.size() + " items"
				+ (isSystemGroup() ? ", system " + m_systemGroupId : "") + ")";
	}

	/** @return the structure below this group, one line per group, after the prefix */
	public String parseStructure(@Nullable String prefix, int depth) {
		StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
		sb.append("\n").append(getMyDescriptionInShort(depth));
		for (RvDEItemGroup g : m_children)
			sb.append(g.parseStructure(null, depth + 1));
		return sb.toString();
	}

	/** Gives new ids to this group and all groups below it, from counter + increment on, without firing any event. */
	public void forceGroupIds_NoEventFired(java.util.concurrent.atomic.AtomicLong counter, int increment) {
		forAllGroupsRecursiveIncludingMe(g -> g.m_id = counter.addAndGet(increment));
	}

	/** Copies the metadata of this group into the groups and items below it where they have none of their own. */
	public void propagateAttributesToChildren() {
		for (Object key : getMetadataSet().getKeys()) {
			if (KEY_CAPABILITIES.equals(key) || KEY_ASSEMBLY.equals(key))
				continue;
			String sKey = key.toString();
			Object value = getMetadata(sKey);
			for (RvDEItem item : m_items)
				if (item.getMetadata(sKey) == null)
					item.addMetadata(sKey, value, false);
			for (RvDEItemGroup g : m_children)
				if (g.getMetadata(sKey) == null)
					g.addMetadata(sKey, value, false);
		}
		forAllChildren(RvDEItemGroup::propagateAttributesToChildren);
	}

	/** Once an import has built this group: the bounding boxes are computed again from the new items. */
	public void postImportFinalize() {
		forAllGroupsRecursiveIncludingMe(g -> g.m_bDirtyBB = true);
		setLoaded(true);
	}

	public void setLoaded(boolean bLoaded) {
		m_bLoaded = bLoaded;
	}

	/** @return the folder holding the attached files of the items of this group, null if none */
	@Nullable
	public Path getAttachedDataFolder() {
		Path path = getTransientPath();
		if (path != null)
			return path.getParent();
		return getRelatedProject() != null ? getTextureRootPath() : null;
	}

	public app.de.RvDE getDE() {
		return getRelatedDE();
	}

	/** The values shown in the tables for the group, by name. */
	@Override
	public Object invoke(String name, String... params) {
		switch (name) {
			case "name":					return name();
			case "id":						return id();
			case "type":					return type();
			case "comments":				return getComments();
			case "dateCreationString":		return dateCreationString(params.length > 0 ? params[0] : "dd.MM.yyyy HH:mm");
			case "dateLastModifiedString":	return dateLastModifiedString(params.length > 0 ? params[0] : "dd.MM.yyyy HH:mm");
			case "contextDependentType":	return contextDependentType();
			case "isLockedStr":				return isLockedStr();
			case "getSharedStatus":			return getSharedStatus();
			case "nbPoints3DHR":			return nbPoints3DHR();
			case "getAttribute":
			case "getAttributeString":		return params.length > 0 ? invoke(params) : null;
			default:
				Rvlog.logger.debug("invoke(" + name + ") not handled for a group");
				return null;
		}
	}

	/** The menu of a group is that of its node in the group structure. */
	@Override
	public List<IRvMenuItem> getContextualMenuItems(@NotNull RvContextMenuEvent e) {
		return m_gsNode != null ? m_gsNode.getContextualMenuItems(e) : new ArrayList<>();
	}

	// Permissions

	public boolean canBeSetAsActiveGroup() {
		return !isLocked() && !isInRecycleBin() && allowsOperation(4);
	}

	public boolean canLock() {
		return !isSystemGroup() && !isInRecycleBin();
	}

	public boolean containsLockedElements() {
		if (m_bLocked)
			return true;
		for (RvDEItem item : m_items)
			if (item.isLocked())
				return true;
		for (RvDEItemGroup g : m_children)
			if (g.containsLockedElements())
				return true;
		return false;
	}

	/** @return true if the group may not go to the recycle bin: locked, system or undeletable */
	public boolean canNotMoveToTrash() {
		return isLocked() || isSystemGroup() || !enableDelete();
	}

	/**
	 * Ends the building of a group: its geometry becomes static (items may no longer be reshaped) and, if asked,
	 * the group is locked.
	 */
	public void setStaticGeometryAndCloseGroup(boolean bStatic, boolean bClose) {
		setMyCapability(15, !bStatic, false);
		if (bClose)
			setLocked(true, true);
	}

	// Opacity

	public void setOpaque(boolean bOpaque) {
		m_bOpaque = bOpaque;
	}

	public boolean isDrawnInPanel(@Nullable RvPanel panel) {
		if (panel == null)
			return false;
		switch (panel.frameType()) {
			case POV:		return isDrawnOnPovView();
			case TOP_VIEW:	return isDrawnOnTopView();
			case VIEW3D:	return isDrawnOn3DView();
			default:		return false;
		}
	}

	// Pivots of the group: the public pivots of its items

	/** @return each public pivot of the items below this group, with its item */
	public List<Pair<RvDEItem, RvPivot>> getPublicItemPivots() {
		List<Pair<RvDEItem, RvPivot>> list = new ArrayList<>();
		forAllItemsRecursive(item -> {
			for (int i = 0; i < item.nbStructurePivots(); i++)
				if (item.getStructurePivot(i) != null && item.getStructurePivot(i).isPublic())
					list.add(new Pair<>(item, item.getStructurePivot(i)));
			for (int i = 0; i < item.nbUserDefinedPivots(); i++)
				if (item.getUserDefinedPivot(i) != null && item.getUserDefinedPivot(i).isPublic())
					list.add(new Pair<>(item, item.getUserDefinedPivot(i)));
		});
		return list;
	}

	@Nullable
	public Pair<RvDEItem, RvPivot> getSelectedPublicItemPivot() {
		return m_selectedPublicItemPivot;
	}

	public void setSelectedPublicItemPivot(@Nullable Pair<RvDEItem, RvPivot> itemPivot) {
		m_selectedPublicItemPivot = itemPivot;
	}

	@Override
	public boolean hasPivots() {
		return !getPublicItemPivots().isEmpty();
	}

	@Override
	public boolean setSelectedPivotIndex(int s) {
		List<Pair<RvDEItem, RvPivot>> pivots = getPublicItemPivots();
		setSelectedPublicItemPivot(s >= 0 && s < pivots.size() ? pivots.get(s) : null);
		return true;
	}

	@Override
	public int selectedPivotIndex() {
		return m_selectedPublicItemPivot == null ? -1 : getPublicItemPivots().indexOf(m_selectedPublicItemPivot);
	}

	/** Draws the public pivots of the items, the selected one marked. */
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {
		for (Pair<RvDEItem, RvPivot> itemPivot : getPublicItemPivots()) {
			boolean bSelected = m_selectedPublicItemPivot != null && m_selectedPublicItemPivot.getKey() == itemPivot.getKey()
					&& m_selectedPublicItemPivot.getValue() == itemPivot.getValue();
			itemPivot.getValue().drawOverlay(draw, canvas, itemPivot.getKey(), itemPivot.getKey().getRelatedProject(), bSelected);
		}
	}

	// Moves of the group as a whole

	/**
	 * @return the current placement of the group: its matrix (MATRIX, MYMTX), the selected public pivot (PIVOT, with
	 * MATRIX then the matrix of its item) and the current properties of each item (ITEMS_PROPERTIES)
	 */
	public RvConfigurationManager getCurrentProperties() {
		RvConfigurationManager props = new RvConfigurationManager();
		props.setConfigurationItem("MYMTX", getTransformationMatrix());
		props.setConfigurationItem("MATRIX", getTransformationMatrix());
		if (m_selectedPublicItemPivot != null) {
			RvDEItem item = m_selectedPublicItemPivot.getKey();
			props.setConfigurationItem("PIVOT", m_selectedPublicItemPivot.getValue());
			props.setConfigurationItem("MATRIX", item.getLocalToWorldTransformationMatrix());
			props.setConfigurationItem("ITEM_PIVOT", m_selectedPublicItemPivot);
		}
		Map<RvDEItem, RvConfigurationManager> itemsProps = new java.util.HashMap<>();
		forAllItemsRecursive(item -> itemsProps.put(item, item.getCurrentProperties()));
		props.setConfigurationItem(KEY_ITEMS_PROPERTIES, itemsProps);
		return withBoundingBox(props);
	}

	/** Keeps the current placement as the reference that getMatDeltaFromReference measures against. */
	public void storeCurrentPropertiesAsReference() {
		m_reference = getCurrentProperties();
	}

	/** @return the move of the group since the reference was stored (identity if none was) */
	public Mat4d getMatDeltaFromReference() {
		Mat4f refMtx = m_reference != null ? (Mat4f) m_reference.getConfigurationItem("MYMTX") : null;
		Mat4d current = new Mat4d(m_matrix);
		if (refMtx == null)
			return current;
		return RvMatrixTransformation.prod(current, RvMatrixTransformation.invert(new Mat4d(refMtx)));
	}

	@Override
	public RvManipulatorParams startMoveLiveFrom(@NotNull RvConfigurationManager refProperties) {
		m_moveParams = super.startMoveLiveFrom(refProperties);
		return m_moveParams;
	}

	/** @return the parameters of the move started last by startMoveLive */
	public RvManipulatorParams getMoveParamsDirect() {
		return m_moveParams;
	}

	public void abortMoveLive() {
		setIsMovingLive(false);
		forAllItemsRecursive(RvDEItem::abortMoveLive);
	}

	// Loading

	/** The loader starts filling this group: until doneLoading, the group is not loaded and shows the loader's progress. */
	public void startLoading(RvLoader loader) {
		m_loader = loader;
		setLoaded(false);
	}

	/** The loader has filled this group and the groups below it. */
	public void doneLoading() {
		m_loader = null;
		forAllGroupsRecursiveIncludingMe(g -> g.setLoaded(true));
	}

	/** @return the progress of the loading of this group, in percent */
	public int loadProgress() {
		if (m_loader != null)
			return (int) m_loader.getNotif().getPercent();
		return m_bLoaded ? 100 : 0;
	}

	/**
	 * Gives its colour to each group below this one that has none of its own, the inherited colour.
	 * @param changedGroups receives the groups whose colour was set
	 */
	public void compileColor(List<RvDEItemGroup> changedGroups) {
		for (RvDEItemGroup g : m_children) {
			if (g.m_color == null) {
				g.m_color = color();
				changedGroups.add(g);
			}
			g.compileColor(changedGroups);
		}
	}

	/**
	 * Makes this group read-only: its content may no longer be moved, edited or deleted, and the group itself may be
	 * deleted only when bDeletable. With bRecursive, the groups below it too.
	 */
	public void setCapabilityReadOnly(boolean bDeletable, boolean bRecursive) {
		for (int index : READ_ONLY_REFUSED_CAPABILITIES)
			setMyCapability(index, false, false);
		setMyCapability(3, bDeletable, false);
		if (bRecursive)
			forAllChildren(g -> g.setCapabilityReadOnly(bDeletable, true));
	}

	/** Makes this group read-only but deletable, with the groups below it when bRecursive. */
	public void setCapabilityReadOnlyDeletable(boolean bRecursive) {
		setCapabilityReadOnly(true, bRecursive);
	}

	// Sharing state

	public boolean isShared() {
		return !getSharedStatus().isEmpty();
	}

	/** @return true if the group may be shared: the sharing feature is there and the group is a user group */
	public boolean isShareable() {
		return Feature.Sharing.isAvailable() && !isSystemGroup();
	}

	/** Stores the publication of this group: status, shared file, user, date (now), comments and appropriation. */
	public void setGroupShareMetadata(SharedStatus status, String sharedFile, String sharedBy, String comments, String appropriation) {
		addMetadata(RvMetadataDefinitions.group_Metadata_PUBLICATIONSTATUS, status.name(), false);
		addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE, sharedFile != null ? sharedFile : "", false);
		addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDBY, sharedBy != null ? sharedBy : "", false);
		addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDDATE, RvUtilDate.getCurDateTimeString(), false);
		addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDCOMMENT, comments != null ? comments : "", false);
		addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDAPPROPRIATE, appropriation != null ? appropriation : "", true);
		m_bDirtyShare = false;
	}

	/** @return the MSZ file this group comes from (its transient file, else its shared file), null if none */
	@Nullable
	public Path getPathToMSZ() {
		Path path = getTransientPath();
		if (path != null)
			return path;
		String sharedFile = getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE);
		return sharedFile.isEmpty() ? null : java.nio.file.Paths.get(sharedFile);
	}

	// Other helpers

	@Nullable
	public RvDEItem getFirstFoundRelatedItem() {
		return m_items.isEmpty() ? null : m_items.get(0);
	}

	/** @return true if the group is a strict ancestor of this group */
	public boolean hasAncestor(@Nullable RvDEItemGroup group) {
		for (RvDEItemGroup g = m_parent; g != null; g = g.getParent())
			if (g == group)
				return true;
		return false;
	}

	/** @return the centre of the bounding box of the group, in the data system */
	@Override
	public Point3f getCenterBB() {
		RvBoundingBox bb = getBoundingBox();
		return RvBoundingBox.isValid(bb) ? bb.getCenter() : new Point3f();
	}

	/** @return the bounding box of the group (already in the data system) in the system of cart; null cart: the data system */
	@Override
	public RvBoundingBox getTransformedBoundingBox(RvCartesianSystem cart) {
		RvBoundingBox bb = getBoundingBox();
		return RvBoundingBox.isValid(bb) ? bb.getTransformedBoundingBox(cart != null ? cart.getTransformParentToInner() : null) : null;
	}

	/** Also moves the reference placement of each item below the group, which applyRelativeTransform moves the items from. */
	@Override
	@SuppressWarnings("unchecked")
	public RvConfigurationManager moveReferenceProperties(@NotNull RvConfigurationManager refProps, @NotNull Mat4f matPlacement) {
		RvConfigurationManager movedProps = super.moveReferenceProperties(refProps, matPlacement);
		if (refProps.getConfigurationItem(KEY_ITEMS_PROPERTIES) instanceof Map) {
			Map<RvDEItem, RvConfigurationManager> movedRefs = new java.util.HashMap<>();
			((Map<RvDEItem, RvConfigurationManager>) refProps.getConfigurationItem(KEY_ITEMS_PROPERTIES))
					.forEach((item, ref) -> movedRefs.put(item, item.moveReferenceProperties(ref, matPlacement)));
			movedProps.setConfigurationItem(KEY_ITEMS_PROPERTIES, movedRefs);
		}
		return movedProps;
	}

	/** Moves the group live by mtxDelta from the placement it had when the move started (see startMoveLive). */
	public void moveLive(RvManipulatorParams params, Mat4d mtxDelta) {
		setIsMovingLive(true);
		applyRelativeTransform(mtxDelta, params != null ? params.getPropertiesAtManipStart() : null, false, true, true);
	}

	/** @return the PDMS path of this group: the names of the groups from the root down to it, each after a '/' */
	public String getPathPDMS(RvDEElement rootNode, boolean exportFullPath) {
		String path = "/" + RvUtil.withoutAccent(name());
		return m_parent != null ? m_parent.getPathPDMS(rootNode, exportFullPath) + path : path;
	}

	// Conversions of the items of the group

	/** Converts each snapshot below this group into a point of interest, then shows the report of the conversions. */
	public void batchConvertPOI() {
		StringBuilder report = new StringBuilder();
		List<RvDEItem> items = new ArrayList<>();
		forAllItemsRecursive(items::add);
		for (RvDEItem item : items)
			if (item instanceof RvSnapshotItem)
				report.append(((RvSnapshotItem) item).convertToPOI()).append('\n');
		RvAppState appState = appState();
		if (appState != null)
			appState.showProcessResult(new RvTranslation("ContextualMenuManager.ttc.batchPOI"), new RvTranslation("ContextualMenuManager.ttc.batchPOI"), report.toString());
	}

	/**
	 * Replaces each mesh below this group by the primitive item it can be recognised as (put in the group of the
	 * mesh, drawn as the mesh was); the meshes replaced are then deleted, at once.
	 */
	public void convertToPrimitivesWhenPossible() {
		List<RvDEItem> items = new ArrayList<>();
		forAllItemsRecursive(items::add);
		List<RvDEItem> replaced = new ArrayList<>();
		for (RvDEItem item : items) {
			if (!(item instanceof RvMeshItem))
				continue;
			RvMeshItem mesh = (RvMeshItem) item;
			RvDEItem primItem = mesh.tryCreatePrimitiveItem();
			if (primItem != null && primItem.introduceToDE(mesh.getGroup(), null, mesh.isDrawnOn3DView(), mesh.isDrawnOnPovView(), mesh.isDrawnOnTopView(), true))
				replaced.add(mesh);
		}
		Rvlog.logger.info(replaced.size() + " meshes of " + name() + " recognised as primitives");
		RvAppState appState = appState();
		if (appState != null && !replaced.isEmpty())
			appState.deleteElements(replaced, new ArrayList<>());
	}

	/**
	 * Replaces each item below this group that VR does not support (see RvIoBinaryRV3D.acceptedClassesForVR) by its
	 * equivalent mesh item, put in the group of the item; the items replaced are then deleted, at once.
	 */
	public void preparationVR(RvAppState appState) {
		List<RvDEItem> items = new ArrayList<>();
		forAllItemsRecursive(items::add);
		List<RvDEItem> replaced = new ArrayList<>();
		for (RvDEItem item : items) {
			if (RvIoBinaryRV3D.acceptedClassesForVR.contains(item.getClass()))
				continue;
			RvMeshItem mesh = toMeshItem(item, appState);
			if (mesh != null && mesh.introduceToDE(item.getGroup(), null, item.isDrawnOn3DView(), item.isDrawnOnPovView(), item.isDrawnOnTopView(), true))
				replaced.add(item);
		}
		if (appState != null && !replaced.isEmpty())
			appState.deleteElements(replaced, new ArrayList<>());
	}

	/** @return a mesh item equivalent to the item (same mesh, name, comments, link, metadata, colour), null if it has no mesh */
	@Nullable
	private static RvMeshItem toMeshItem(RvDEItem item, @Nullable RvAppState appState) {
		RvPrimIndexedMesh primMeshEquiv = item.getMesh();
		if (primMeshEquiv == null)
			return null;
		RvMeshItem meshItem = new RvMeshItem(appState, item.getRelatedProject());
		meshItem.setTransformationMatrix_DUM(primMeshEquiv.getTransformMatrix());
		meshItem.compileWithThisPrimitive(primMeshEquiv, true, true);
		meshItem.setGroup_DUM(item.getGroup());
		meshItem.name(item.name(), false);
		meshItem.setComments(item.comments(), false);
		meshItem.setHyperlink(item.getHyperlink(), false);
		meshItem.addMetadata(item.getMetadataSet(), false);
		meshItem.setDateCreation(new Date());
		meshItem.setDateModified(meshItem.dateCreation(), false);
		Color itemCol = item.getOverrideColor();
		if (itemCol != null)
			meshItem.setOverrideColor(itemCol, false, false);
		meshItem.setCreatorName(RvUtil.defaultIfNull(appState, RvAppState::userName, "CLI"));
		return meshItem;
	}

	// Properties

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(GroupProperty.values()));
	}

	@Override
	public Object getValue(IProperty prop) {
		GroupProperty propGroup = prop.as(GroupProperty.class);
		if (propGroup == null)
			return super.getValue(prop);
		switch (propGroup) {
			case LOCK:			return m_bLocked;
			case PROPAGATE:		return m_bPropagate;
			case PIVOTS_DRAWN:	return m_bPivotsDrawn;
			case LIST_ASSEMBLY:	return new PM_Helper.ListAction(PM_Helper.ListAction.TYPE.FULL_LIST, getAssemblyRemarkableItems());
			case SHARE: {
				RvAppState appState = appState();
				return appState != null ? appState.getSharedButtonFeatures(this, getSharedStatusEnum()) : null;
			}
			default:			return null;
		}
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {
		GroupProperty propGroup = prop.as(GroupProperty.class);
		if (propGroup == null)
			return super.setValueDirect(prop, newValue, bInformWorld);
		if (!(newValue instanceof Boolean))
			return false;
		Object oldValue = getValue(prop);
		switch (propGroup) {
			case LOCK:			setLocked((Boolean) newValue, bInformWorld); break;
			case PROPAGATE:		m_bPropagate = (Boolean) newValue; break;
			case PIVOTS_DRAWN:	m_bPivotsDrawn = (Boolean) newValue; break;
			default:			return false;
		}
		dispatchPropertyChange(prop, oldValue);
		return true;
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		GroupProperty propGroup = prop.as(GroupProperty.class);
		if (propGroup == null)
			return super.isPropertyEditable(prop, context);
		switch (propGroup) {
			case LOCK:			return canLock() ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED;
			case SHARE:			return isShareable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED;
			case LIST_ASSEMBLY:	return IProperty.EditableState.READ_ONLY;
			default:			return IProperty.EditableState.ENABLED;
		}
	}

	@Override
	public String toString() {
		return m_name;
	}
}
