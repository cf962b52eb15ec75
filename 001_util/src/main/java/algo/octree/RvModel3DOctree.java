/*
 * Builds an octree of 3D model components on top of the shared octree base, with
 * RvModel3DOctreeNode as the only node type it makes. createNode builds every node through the
 * factory, links it to this tree and registers it in nodeMap; addMyRepresentation later draws a
 * box for each registered node that holds models. Picking first builds support fields for a region
 * around the mouse, then asks the root to collect hits. The root must exist before reset or
 * picking: the bounding-box constructor leaves it null when normalization of the box yields null.
 * The nested class collects display counts and write statistics for observers.
 */
package algo.octree;

import app.deitem.RvDEItem;
import app.project.RvProject;

import java.awt.Color;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import octree.IRvOctree;
import octree.IRvOctreeComponent;
import octree.RvOctreeNode;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Vectors;

import util.gen.RvBoundingBox;
import util.graphics.RvGeometryManager;
import util.picking.RvPickPointInfo;

import view.gen.RvCanvas3DSupportFields;
import view.gen.RvPanel;

public class RvModel3DOctree implements IRvOctree {
	/**
	 * These static fields are not final, so a change applies to every tree.
	 */
	public static int nbPixelsMinForAnElement = 10;
	public static double distanceThreshold = 10;
	public static int nbTrianglesMaxForceDisplay = 5_000_000;
	public static final double highItemDensityTinySizeRatioThreshold = 2;
	public static final int itemDensityThreshold = 1_000;
	public static final double tinySizeDefault = 1.0;

	/**
	 * Each setter and set() marks the object changed and notifies observers at once; the write
	 * counters only accumulate.
	 */
	public static class RvModel3DOctreeTriangleInfo extends Observable // TODO: finir
	{
		public RvModel3DOctreeTriangleInfo (Observer pcInfoObserver) {
			if (pcInfoObserver != null) {
				addObserver(pcInfoObserver);
			}
		}

		private int m_nbDisplayedTriangles = 0;
		public int getNbDisplayedTriangles() {
			return m_nbDisplayedTriangles;
		}
		public void setNbDisplayedTriangles(final int val) {
			m_nbDisplayedTriangles = val;
			updated();
		}

		private int m_nbDisplayedItems = 0;
		public int getNbDisplayedItems() {
			return m_nbDisplayedItems;
		}
		public void setNbDisplayedItems(final int val) {
			m_nbDisplayedItems = val;
			updated();
		}

		/**
		 * Updates both counts before a single notification, so observers never see one count
		 * changed without the other.
		 */
		public void set(int nbDisplayedItems, int nbDisplayedTriangles) {
			m_nbDisplayedTriangles = nbDisplayedTriangles;
			m_nbDisplayedItems = nbDisplayedItems;
			updated();
		}

		// Public indicators for performance analysis
		private long m_timeSpentInwrites = 0;
		public long getTimeSpentInWrites() {
			return m_timeSpentInwrites;
		}

		private long m_bytesWritten = 0;
		public long getbytesWritten() {
			return m_bytesWritten;
		}

		public void updated() {
			setChanged();
			notifyObservers();
		}

		/**
		 * Adds to the running totals without notifying observers; callers read them through the
		 * getters.
		 */
		public void logWrites(long time, long bytes) {
			m_timeSpentInwrites += time;
			m_bytesWritten += bytes;
		}
	}

	@Override public double getTinySize() {
		return tinysize;
	}
	/**
	 * Replaced by the tinySize argument in both constructors.
	 */
	private double tinysize = tinySizeDefault;

	private RvModel3DOctreeNode root;
	private RvProject project;

	/**
	 * Used as a concurrent set of every node made by createNode, each mapped to 0;
	 * addMyRepresentation iterates it instead of walking the tree.
	 */
	private Map<RvOctreeNode, Integer> nodeMap = new ConcurrentHashMap<>();
	@NotNull private final Function<RvBoundingBox, RvOctreeNode> m_nodeFactory;

	/**
	 * The box is first normalized with tinysize; if that gives null, no root is set and getRoot
	 * returns null.
	 */
	public RvModel3DOctree(RvBoundingBox highestLevelBB, double tinySize, RvProject project) {
		m_nodeFactory = RvModel3DOctreeNode.getFactory();

		tinysize = tinySize;
		this.project = project;

		RvBoundingBox adjustedBB = IRvOctree.getNormalizedBoundingBox(highestLevelBB, tinysize);
		if (adjustedBB != null) {
			setRoot(createNode(adjustedBB));
		}
	}

	/**
	 * initialize runs after tinysize and project are set, so it can use them while placing the
	 * items.
	 */
	public RvModel3DOctree(List<IRvOctreeComponent> allItems, double tinySize, RvProject project) {
		m_nodeFactory = RvModel3DOctreeNode.getFactory();
		tinysize = tinySize;
		this.project = project;
		initialize(allItems, true);
	}
	/**
	 * Every node made this way is linked to this tree and recorded in nodeMap, so it is drawn by
	 * addMyRepresentation once it holds models.
	 */
	@Override public RvOctreeNode createNode(RvBoundingBox boundingBox) {
		RvOctreeNode node = m_nodeFactory.apply(boundingBox);
		node.propagateTheRootToAllNodes(this);
		nodeMap.put(node, 0);
		return node;
	}

	/**
	 * Clears the root and re-adds all items without rebuilding the structure
	 */
	public void reset_keepStructureAsIs(Collection<RvDEItem> allItems)
	{
		// Holding the tree's lock through the clear and every re-add keeps other code that locks
		// this tree from seeing a partly refilled root.
		synchronized(this) {
			root.clear();
			for (RvDEItem item : allItems) {
				addModel(item, true);
			}
		}
	}

	/**
	 * "matrixToApply" is applied to the octree while picking
	 */
	public List<RvPickPointInfo> getPickResults (
			int mouseX, int mouseY,
			RvPanel panel,
			RvCanvas3DSupportFields supportFields,
			Predicate<IRvOctreeComponent> pickablePredicate,
			double pickToleranceInPixels,
			Matrices.Mat4d matrixToApply,
			boolean bClosestOnly)
	{
		// Builds support fields for the region around the mouse, widened by pickToleranceInPixels.
		RvCanvas3DSupportFields pickCanvasSupportFields = supportFields.getPickCanvas3DSupportFields (mouseX, mouseY, project, pickToleranceInPixels);

		// Elements smaller on screen than nbPixelsMinForAnElement pixels are passed to the root's
		// search as its size limit.
		List<RvPickPointInfo> thePickPointInfos = root.getPickResults (pickCanvasSupportFields, null, pickablePredicate, matrixToApply, bClosestOnly, nbPixelsMinForAnElement);

		return thePickPointInfos;
	}

	private static final List<Geometry> nodeGeomEmpty = RvGeometryManager.createWiredBoxGeometry (1.0, Color.WHITE); // TODO: no appearance for now
	private static final List<Geometry> nodeGeomFilled = RvGeometryManager.createWiredBoxGeometry (1.0, Color.RED); // TODO: no appearance for now

	/**
	 * Draws one red wire box for each registered node that has a valid box and holds models. A
	 * unit box geometry is scaled by the node's side lengths and moved to its center.
	 */
	public void addMyRepresentation(Group parentGroup)
	{
		for (Map.Entry<RvOctreeNode, Integer> entry : nodeMap.entrySet())
		{
			RvOctreeNode node = entry.getKey();
			RvBoundingBox bb = node.getBoundingBox();
			if (!RvBoundingBox.isValid(bb)  ||  !node.hasModels())
			{
				continue;
			}

			Appearance appBB = new Appearance();
			Shape3D shpBB = new Shape3D();
			RvGeometryManager.assignGeometryToShape(shpBB, nodeGeomFilled);
			shpBB.setAppearance(appBB);

			Transform3D transfBB = new Transform3D();
			transfBB.setTranslation(new Vectors.Vector3d(bb.center()));
			transfBB.setScale(new Vectors.Vector3d(bb.lengthX(), bb.lengthY(), bb.lengthZ()));
			// TODO: ajouter les options de rotations
			TransformGroup translationGroupBB = new TransformGroup();
			translationGroupBB.setTransform(transfBB);
			translationGroupBB.addChild(shpBB);

			BranchGroup nodeEigenBoundingBox = new BranchGroup();
			// ALLOW_DETACH lets each box's branch be removed from the scene graph later, one at a
			// time.
			nodeEigenBoundingBox.setCapability(BranchGroup.ALLOW_DETACH);
			nodeEigenBoundingBox.addChild(translationGroupBB);

			parentGroup.addChild(nodeEigenBoundingBox);
		}
	}

	@Override public RvOctreeNode getRoot()
	{
		return root;
	}

	@Override public RvOctreeNode setRoot(RvOctreeNode nodeRoot)
	{
		// Any other node type is refused and null is returned, leaving the current root unchanged.
		if (!(nodeRoot instanceof RvModel3DOctreeNode)) {
			return null;
		}

		root = (RvModel3DOctreeNode)nodeRoot;
		root.setParent(null);
		root.setNodeLocalId((byte)0);
		// The node ID is recomputed only after the parent and local id are reset to the root
		// values.
		root.computeNodeID();

		return root;
	}

	@Override public RvProject getProject() {
		return project;
	}

	@Override public void setProject(RvProject project) {
		this.project = project;
	}
}
