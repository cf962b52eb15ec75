package octree;

import algo.IRvRegion;

import app.project.RvProject;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Point3;
import tuples.Points;
import tuples.Vectors;

import util.RvMutable;
import util.gen.IntRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;

import view.gen.RvCanvas3DSupportFields;

//=============================================================================
/**
 * Base class for each node of the RvOctree.
 * 
 * 
 *         A non-leaf node has up to 8 children. The child index is a bit-field:
 *         bit 0 is set for the upper X half, bit 1 for the upper Y half, bit 2
 *         for the upper Z half. <br>
 *         Ux means upper X coordinate, Lx means lower X coordinate, same for
 *         Y and Z.<br>
 *         child 0 : LxLyLz<br>
 *         child 1 : UxLyLz<br>
 *         child 2 : LxUyLz<br>
 *         child 3 : UxUyLz<br>
 * 
 *         child 4 : LxLyUz<br>
 *         child 5 : UxLyUz<br>
 *         child 6 : LxUyUz<br>
 *         child 7 : UxUyUz<br>
 */
public abstract class RvOctreeNode {
	public static final int NB_CHILDREN = 8;

	public enum WalkingMethod {
		// Breadth first : callback every non-null child of a node, then
		// recurse into the accepted ones
		BREADTH_FIRST {
			@Override
			void walkTree(RvOctreeNode node, Predicate<RvOctreeNode> callback, boolean skiproot) {
				if (skiproot || callback.test(node))
					walkChildren(node, callback);
			}

			private void walkChildren(RvOctreeNode node, Predicate<RvOctreeNode> callback) {
				if (node.getChildren() == null)
					return;
				List<RvOctreeNode> toCheck = new ArrayList<>(NB_CHILDREN);
				for (RvOctreeNode c : node.getChildren())
					if (c != null && callback.test(c))
						toCheck.add(c);
				toCheck.forEach(subnode -> walkChildren(subnode, callback));
			}
		},
		// Depth first : callback every non-null element in node X, then in
		// every non-null child of X from left to right
		DEPTH_FIRST {
			@Override
			void walkTree(RvOctreeNode node, Predicate<RvOctreeNode> callback, boolean skiproot) {
				if (skiproot || callback.test(node))
					for (int i = 0; i < NB_CHILDREN; i++)
						if (node.getChild(i) != null)
							walkTree(node.getChild(i), callback, false);
			}
		},
		// So called "Level by Level" or "Layer per Layer" : like a BFS but in
		// nodes order
		LEVEL_BY_LEVEL {
			@Override
			void walkTree(RvOctreeNode root, Predicate<RvOctreeNode> callback, boolean skiproot) {
				Deque<RvOctreeNode> pending = new LinkedBlockingDeque<>();
				if (skiproot) {
					for (int i = 0; i < NB_CHILDREN; i++)
						if (root.getChild(i) != null)
							pending.add(root.getChild(i));
				} else
					pending.add(root);
				while (!pending.isEmpty()) {
					RvOctreeNode node = pending.removeFirst();
					if (callback.test(node) && node.getChildren() != null)
						for (RvOctreeNode c : node.getChildren())
							if (c != null)
								pending.addLast(c);
				}
			}
		},
		DEFAULT {
			@Override
			void walkTree(RvOctreeNode node, Predicate<RvOctreeNode> callback, boolean skiproot) {
				s_default.walkTree(node, callback, skiproot);
			}
		};

		/**
		 * Used by DEFAULT. setDefault refuses DEFAULT here, because DEFAULT delegating to itself
		 * would recurse without end.
		 */
		static WalkingMethod s_default = DEPTH_FIRST;

		abstract void walkTree(RvOctreeNode node, Predicate<RvOctreeNode> callback, boolean skiproot);

		// DEFAULT delegates to s_default, so s_default must never be DEFAULT
		// itself
		static void setDefault(@NotNull WalkingMethod method) {
			if (method == WalkingMethod.DEFAULT)
				throw new IllegalArgumentException("DON'T set default to DEFAULT! it will stack overflow!");
			s_default = method;
		}

		/**
		 * 
		 * Transfer the tree content of one octree to another. The given
		 * callback is asked to create the relevant classes.
		 * 
		 * @param cbCloner
		 *            : "cbCloner(oldNode)" should return a fresh node with the
		 *            same data as oldNode without touching oldNode
		 *            ("cbCloner(oldNode).getStructure() == newStruct" should be
		 *            valid; "newStruct" being the newly created structure)
		 */
		public static void cloneTree(IRvOctree octDest, IRvOctree octSource, UnaryOperator<RvOctreeNode> cbCloner) {
			RvOctreeNode nodeSrcRoot = octSource.getRoot();
			RvOctreeNode nodeDestRoot = cbCloner.apply(nodeSrcRoot);
			octDest.setRoot(nodeDestRoot);
			cloneTree(nodeDestRoot, nodeSrcRoot, cbCloner);
		}

		public static void cloneTree(RvOctreeNode nodeDst, RvOctreeNode nodeSrc,
				UnaryOperator<RvOctreeNode> cbCloner) {
			// Children are copied with the same index, so the octant layout is kept.
			for (byte i = 0; i < NB_CHILDREN; i++) {
				RvOctreeNode nodeSrcChild = nodeSrc.getChild(i);
				if (nodeSrcChild != null) {
					RvOctreeNode nodeDstChild = cbCloner.apply(nodeSrcChild);
					// If the cloner returns null, the copy stops for all remaining siblings of
					// this node, not only for this child.
					if (nodeDstChild == null)
						return;
					nodeDst.setChild(i, nodeDstChild);
					cloneTree(nodeDstChild, nodeSrcChild, cbCloner);
				}
			}
		}
	}

	// Bit-field of the children currently set
	private byte m_activeNodes = 0;
	// Bit-field type of the zone in the model this node represents
	private byte m_nodeType = 0;

	public byte getNodeType() {
		return m_nodeType;
	}

	public void setNodeType(byte bType) {
		m_nodeType = bType;
	}

	private long m_nodeIntegerGlobalId = -1L;

	protected RvBoundingBox m_boundingBox;

	protected IRvOctree m_octreeStructure;

	private int m_depth = -1;

	/**
	 * Id of the node regarding its siblings. Between 0 and 7, -1 if not
	 * defined.
	 */
	protected byte m_nodeLocalId = -1;

	@SuppressWarnings("javadoc")
	public byte getActiveNodes() {
		return m_activeNodes;
	}

	protected RvOctreeNode[] m_children;

	public RvOctreeNode[] getChildren() {
		return m_children;
	}

	public RvOctreeNode getChild(int i) {
		return m_children != null ? m_children[i] : null;
	}

	/**
	 * @param childInd
	 *            : index of the required child
	 * @param bCreateIfNotExists
	 *            : if true, will create the child if it didn't exist already
	 * @param bLimitToTinysize
	 *            : if true, please don't create a child that would be smaller
	 *            than the octree's TINY_SIZE
	 */
	protected RvOctreeNode getChild(byte childInd, boolean bCreateIfNotExists, boolean bLimitToTinysize) {
		if (getChild(childInd) != null)
			return getChild(childInd);
		if (!bCreateIfNotExists)
			return null;

		Points.Point3d myCenter = getBoundingBoxCenter3d();

		// create this new bounding box
		double[] childCenter = new double[3];
		IRvOctree.getChildCenter(childInd, myCenter.x, myCenter.y, myCenter.z, getNodeSize(), childCenter);
		// A child is half its parent's size, so a node at depth d has 1/2^d of the root size.
		double childSize = 0.5 * getNodeSize();
		IRvOctree octree = getStructure(); 
		if (bLimitToTinysize) {
			double tinySize = octree.getTinySize();
			// A tiny size of zero, below zero or infinite turns the size limit off.
			if (tinySize > 0 && tinySize != Double.POSITIVE_INFINITY) {
				if (childSize < tinySize)
					return null;
			}
		}
		RvBoundingBox childBB = new RvBoundingBox(new Points.Point3d(childCenter), childSize);

		RvOctreeNode child = octree.createNode(childBB);
		setChild(childInd, child);
		return child;
	}

	/**
	 * Creates a node of the given type in every empty child slot of this node.
	 * 
	 * @param alsoIfLeaf
	 *            : if false, nothing is done when this node is a leaf
	 */
	protected void materializeEmptySpacesWithNodes(byte bNodeType, boolean alsoIfLeaf, boolean bLimitToTinysize) {
		if (!alsoIfLeaf && isLeaf()) {
			return;
		}

		// If not a leaf, but don't have all children fill empty ones with new
		// nodes
		for (byte index = 0; index < NB_CHILDREN; index++) {
			RvOctreeNode node = m_children[index];
			if (node == null) {
				node = getChild(index, true, bLimitToTinysize);
				if (node != null)
					node.setNodeType(bNodeType);
			}
		}
	}

	/**
	 * @return the octree structure of this node.
	 */
	public IRvOctree getStructure() {
		return m_octreeStructure;
	}

	public RvOctreeNode getRoot() {
		return m_octreeStructure.getRoot();
	}

	public RvProject getProject() {
		return m_octreeStructure != null ? m_octreeStructure.getProject() : null;
	}

	public int getDepth() {
		return m_depth;
	}

	public void setDepth(int id) {
		m_depth = id;
	}

	public void setNodeLocalId(byte id) {
		m_nodeLocalId = id;
	}

	public byte getNodeLocalId() {
		return m_nodeLocalId;
	}

	/**
	 * @return true if at least one model is registered in this node
	 */
	public boolean hasModels() {
		if (componentSet.size() > 0)
			return true;
		return false;
	}

	public int nbModels() {
		return componentSet.size();
	}

	protected Map<IRvOctreeComponent, Integer> componentSet = new ConcurrentHashMap<>();

	public String getNodeStringGlobalId() {
		return getNodeStringGlobalId(false);
	}

	public long getNodeIntegerGlobalId() {
		return m_nodeIntegerGlobalId;
	}

	public String getNodeStringGlobalId(boolean offsetIds) {
		StringBuilder sb = new StringBuilder(m_depth + 1);
		getNodeStringGlobalId(sb, offsetIds);
		return sb.toString();
	}

	/**
	 * Recursion runs root first, so the string lists local ids from the root down to this node.
	 * The root has no parent and appends its own local id, -1 unless it was set.
	 */
	private void getNodeStringGlobalId(StringBuilder sb, boolean offsetIds) {
		if (m_parent != null) {
			m_parent.getNodeStringGlobalId(sb, offsetIds);
		}
		sb.append(m_nodeLocalId + (offsetIds ? 1 : 0));
	}

	/**
	 * Turns an integer global id back into the string form by lowering each digit by one. For
	 * example 143 gives "032", so the root's 1 becomes 0 and every later digit goes back to the
	 * local id.
	 */
	public static String getNodeGlobalIdFromLong(long iGlobalID) {
		String strID = Long.toString(iGlobalID);
		StringBuilder strOut = new StringBuilder(strID.length());

		for (int i = 0; i < strID.length(); i++) {
			char c = strID.charAt(i);
			c--;
			strOut.append(c);
		}
		return strOut.toString();
	}

	/**
	 * This is a prefix test on the string global ids, so it only holds while every local id is a
	 * single digit, which 0..7 are.
	 */
	static boolean isAncestor(RvOctreeNode currentTop, String id) {
		return id.startsWith(currentTop.getNodeStringGlobalId());
	}

	static boolean isParent(RvOctreeNode currentTop, String id) {
		if (!isAncestor(currentTop, id))
			return false;
		// A direct child's id is exactly one character longer than its parent's, for example "02"
		// under "0".
		if (currentTop.getNodeStringGlobalId().length() == id.length() - 1)
			return true;
		return false;
	}

	public RvBoundingBox getBoundingBox() {
		return m_boundingBox;
	}

	public abstract RvBoundingBox getBoundingBox(boolean bCrop);

	/**
	 * Granularity of this node, i.e. its size
	 */
	public double getNodeGranularity() {
		return getNodeSize();
	}

	/**
	 * Size (max length) of the bounding box of this node in global coordinates
	 * system, 0 if invalid bounding box
	 */
	public double getNodeSize() {
		// Uses the longest edge, so a non-cubic box reports its largest side.
		return RvBoundingBox.isValid(m_boundingBox) ? m_boundingBox.lengthMax() : 0.0;
	}

	public double getNodeBoundingRadius() {
		return getNodeBoundingRadius(false);
	}

	
	public double getNodeBoundingRadius(boolean bCrop) {
		if (!bCrop) {
			// Half the diagonal of a cube with edge length equal to the node size.
			return RvUtilGeom.SQRT3 * 0.5 * getNodeSize();
		} else {
			RvBoundingBox bb = getBoundingBox(bCrop);
			return bb.getBoundingRadius();
		}
	}

	public RvOctreeNode setChild(byte index, RvOctreeNode child) {
		RvOctreeNode prev = getChild(index);
		if (m_children == null)
			m_children = new RvOctreeNode[NB_CHILDREN];
		m_children[index] = child;

		// Attaching a child sets its local id before its parent. setParent then recomputes depth
		// and global id from that local id, so this order matters.
		child.setNodeLocalId(index);
		child.setParent(this);

		// Do we want to erase the old child's parent ?
		if (prev != null) {
			Rvlog.logger.error(
					"prev.setParent(this) => this is weird. Shouldn't we want to do prev.setParent(null) instead ?");
			prev.setParent(this);
		}

		// m_activeNodes mirrors which slots are filled. Bit i is set here and cleared in
		// removeChild.
		m_activeNodes = RvUtil.setBit8(m_activeNodes, index, true);

		return prev;
	}

	private void removeAllChildren() {
		if (m_children == null)
			return;
		for (byte index = 0; index < NB_CHILDREN; index++)
			removeChild(index);
		m_children = null;
	}

	/**
	 * Removes a child node from this node, and erases the link between this
	 * node and its child.
	 *
	 * @param index
	 *            : byte between 0 and 7
	 * @return the detached child node, or null if there was none at this index
	 */
	public RvOctreeNode removeChild(byte index) {
		if (index < 0 || index >= NB_CHILDREN || m_children == null || m_children[index] == null)
			return null;

		// remove the node from the children vector
		RvOctreeNode nodeToRemove = m_children[index];
		m_children[index] = null;
		m_activeNodes = RvUtil.setBit8(m_activeNodes, index, false);

		// should also clear all children so that someone with an
		// obsolete pointer won't be able to cause problems
		nodeToRemove.removeAllChildren();

		nodeToRemove.setParent(null);
		// A detached node has no structure, so getRoot on it throws and getPath on it returns
		// null.
		nodeToRemove.m_octreeStructure = null;
		return nodeToRemove;
	}

	public RvOctreeNode removeChild(RvOctreeNode child) {
		if (child == null || m_children == null)
			return null;

		// If the child is not found, the index stays -1 and removeChild(byte) rejects it,
		// returning null.
		byte index = -1;
		for (byte i = 0; i < NB_CHILDREN; i++)
			if (m_children[i] == child) {
				index = i;
				break;
			}
		return removeChild(index);
	}

	private RvOctreeNode m_parent;

	/**
	 * Octant marker: position of the bit of the x axis
	 */
	private static final int X_BIT_POSITION = 0;

	/**
	 * Octant marker: position of the bit of the y axis
	 */
	private static final int Y_BIT_POSITION = 1;

	/**
	 * Octant marker: position of the bit of the z axis
	 */
	private static final int Z_BIT_POSITION = 2;

	/**
	 * Octant marker : bit of the positive x axis
	 */
	public static final int BIGX_BIT = 1 << X_BIT_POSITION;
	/**
	 * Octant marker : bit of the positive y axis
	 */
	public static final int BIGY_BIT = 1 << Y_BIT_POSITION;
	/**
	 * Octant marker : bit of the positive z axis
	 */
	public static final int BIGZ_BIT = 1 << Z_BIT_POSITION;
	/**
	 * Octant marker : bit of the negative x axis -> 0
	 */
	public static final int SMALLX_BIT = 0;
	/**
	 * Octant marker : bit of the negative y axis -> 0
	 */
	public static final int SMALLY_BIT = 0;
	/**
	 * Octant marker : bit of the negative z axis -> 0
	 */
	public static final int SMALLZ_BIT = 0;

	/**
	 * Octants of the octree
	 */
	public static final int BOTTOM_LEFT_FRONT = SMALLX_BIT | SMALLY_BIT | SMALLZ_BIT;
	public static final int TOP_LEFT_FRONT = SMALLX_BIT | SMALLY_BIT | BIGZ_BIT;
	public static final int BOTTOM_RIGHT_FRONT = BIGX_BIT | SMALLY_BIT | SMALLZ_BIT;
	public static final int TOP_RIGHT_FRONT = BIGX_BIT | SMALLY_BIT | BIGZ_BIT;
	public static final int BOTTOM_LEFT_REAR = SMALLX_BIT | BIGY_BIT | SMALLZ_BIT;
	public static final int TOP_LEFT_REAR = SMALLX_BIT | BIGY_BIT | BIGZ_BIT;
	public static final int BOTTOM_RIGHT_REAR = BIGX_BIT | BIGY_BIT | SMALLZ_BIT;
	public static final int TOP_RIGHT_REAR = BIGX_BIT | BIGY_BIT | BIGZ_BIT;
	////// nodes links management methods

	/**
	 * @return the parent, null for the root
	 */
	public RvOctreeNode getParent() {
		return m_parent;
	}

	/**
	 * Depth comes from the parent's current depth. A subtree attached before its parent had its
	 * depth set keeps stale depths in its descendants, because only this node is updated.
	 */
	public void setParent(RvOctreeNode parent) {
		m_parent = parent;
		if (parent == null)
			m_depth = 0;
		else {
			m_depth = parent.getDepth() + 1;
		}
		computeNodeID();
	}

	/**
	 * The structure reference is set top-down into every existing descendant.
	 */
	public void propagateTheRootToAllNodes(IRvOctree octreeStructure) {
		m_octreeStructure = octreeStructure;
		for (int i = 0; i < NB_CHILDREN; i++) {
			if (getChild(i) != null)
				getChild(i).propagateTheRootToAllNodes(getOctreeStructure());
		}
	}

	protected RvOctreeNode(RvBoundingBox bb) {
		m_boundingBox = bb;
		m_children = new RvOctreeNode[NB_CHILDREN];
	}

	/**
	 * Copy constructor (children are not copied)
	 */
	public RvOctreeNode(RvOctreeNode nodeSource) {
		m_boundingBox = nodeSource.m_boundingBox;
		m_nodeIntegerGlobalId = nodeSource.m_nodeIntegerGlobalId;
		m_nodeLocalId = nodeSource.m_nodeLocalId;
		m_depth = nodeSource.m_depth;
		m_parent = nodeSource.m_parent;
		m_octreeStructure = nodeSource.getOctreeStructure();

		m_children = new RvOctreeNode[NB_CHILDREN];

	}

	/**
	 * Global id: parent id followed by the decimal digit (local id + 1)
	 */
	public void computeNodeID() {
		if (m_parent != null) {
			// Each generation appends one decimal digit (local id + 1, so 1..8), so a parent id of
			// 1 with local id 3 gives 14. A long holds at most 18 such digits after the root's 1,
			// which caps the depth for which this id stays exact.
			m_nodeIntegerGlobalId = m_parent.getNodeIntegerGlobalId() * 10 + m_nodeLocalId + 1;
		} else {
			m_nodeIntegerGlobalId = 1;
		}
	}

	public static RvBoundingBox getBoundingBoxOctree(int depth, List<Byte> childTree, RvBoundingBox bounds) {
		// Index 0 of childTree, the root entry, is skipped; entries 1..depth are applied in turn.
		for (int i = 1; i <= depth; i++) {
			bounds = getBoundingBoxOctree(childTree.get(i).byteValue(), bounds);
		}
		return bounds;
	}

	public final RvBoundingBox getBoundingBoxOctreeOfChild(int childIndex) {
		return getBoundingBoxOctree(childIndex, getBoundingBox());
	}

	/**
	 * @param x,
	 *            y, z: point to test
	 * 
	 * @return index (0-7) of correct internal node, -1 if outside this node
	 */
	public final int childIndexForPoint_raw(double x, double y, double z) {
		if (getBoundingBox().contains_raw(x, y, z, false))
			return childIndexForPoint_raw_NOBOUNDSCHECK(x, y, z);
		return -1;
	}

	/**
	 * @param x,
	 *            y, z: point to test
	 * 
	 * @return index (0-7) of correct internal node
	 */
	public final int childIndexForPoint_raw_NOBOUNDSCHECK(double x, double y, double z) {
		Points.Point3d c = this.getBoundingBoxCenter3d();
		return childIndexForPoint_raw_NOBOUNDSCHECK(x, y, z, c.x, c.y, c.z);
	}

	public static int childIndexForPoint_raw_NOBOUNDSCHECK(double x, double y, double z, double nodeCenterX,
			double nodeCenterY, double nodeCenterZ) {
		// A point lying exactly on a center plane goes to the lower half, because only strictly
		// greater coordinates set a bit.
		int index = 0; // x <= nodeCenterX && y <= nodeCenterY && z <= nodeCenterZ
		if (x > nodeCenterX)
			index |= BIGX_BIT;
		if (y > nodeCenterY)
			index |= BIGY_BIT;
		if (z > nodeCenterZ)
			index |= BIGZ_BIT;
		return index;
	}

	// ////////////////////////////////////////////////////////////////
	//
	// octant helper methods to get bounds and corner of a child node
	//
	// ////////////////////////////////////////////////////////////////

	/**
	 * @return the center
	 */
	public Points.Point3d getBoundingBoxCenter3d() {
		return getBoundingBox().center();
	}

	/**
	 * @return the center of getBoundingBox(bPreferEigen)
	 */
	public Points.Point3d getBoundingBoxCenter3d(boolean bPreferEigen) {
		return getBoundingBox(bPreferEigen).center();
	}

	/**
	 * Computes the bounding box of the child having index 'childIndex'
	 * 
	 * @return the box spanning from the center of BB to the corner of BB
	 *         selected by childIndex
	 */
	public final static RvBoundingBox getBoundingBoxOctree(int childIndex, RvBoundingBox BB) {

		RvBoundingBox bounds = null;

		Points.Point3d minBB = BB.min(),
				maxBB = BB.max();

		double xMin = minBB.x;
		double yMin = minBB.y;
		double zMin = minBB.z;
		double xMax = maxBB.x;
		double yMax = maxBB.y;
		double zMax = maxBB.z;

		bounds = new RvBoundingBox();

		// The box is built from the center and the chosen corner, so it covers exactly one octant.
		bounds.add(BB.center()); // of our node
		bounds.add(
				// corner selected by the index
				getChildDiagonalValueX(childIndex, xMin, xMax),
				getChildDiagonalValueY(childIndex, yMin, yMax),
				getChildDiagonalValueZ(childIndex, zMin, zMax));

		return bounds;
	}

	private static double getChildDiagonalValueX(int childIndex, double min, double max) {
		return ((childIndex & BIGX_BIT) != BIGX_BIT) ? min : max;

	}

	private static double getChildDiagonalValueY(int childIndex, double min, double max) {
		return ((childIndex & BIGY_BIT) != BIGY_BIT) ? min : max;

	}

	private static double getChildDiagonalValueZ(int childIndex, double min, double max) {
		return ((childIndex & BIGZ_BIT) != BIGZ_BIT) ? min : max;
	}

	/**
	 * @return the list starting with 0 followed by the child indices leading to
	 *         the point, down to depthMaxIncluded; null if the point is outside
	 *         rootBB
	 */
	public static List<Integer> getPath(double x, double y, double z, RvBoundingBox rootBB, int depthMaxIncluded) {

		if (!RvBoundingBox.isValid(rootBB))
			return null;
		if (!rootBB.contains_raw(x, y, z))
			return null;

		double xmin = rootBB.min().x;
		double ymin = rootBB.min().y;
		double zmin = rootBB.min().z;
		double xmax = rootBB.max().x;
		double ymax = rootBB.max().y;
		double zmax = rootBB.max().z;
		double cx = 0.5 * (xmin + xmax);
		double cy = 0.5 * (ymin + ymax);
		double cz = 0.5 * (zmin + zmax);

		// Path as the depth * sub box localIDs:
		int depthThisLevel = 0;
		List<Integer> pathAsList = new ArrayList<>();
		// init:
		pathAsList.add(depthThisLevel);
		boolean bDone = false;
		// Each pass halves the box toward the octant holding the point. The loop only ends through
		// the depth check, so the final return after it is never reached.
		while (!bDone) {
			// With depthMaxIncluded 0 the list is just [0]; with 2 it is [0, a, b], where a and b
			// are the octants at depths 1 and 2.
			if (depthThisLevel >= depthMaxIncluded)
				return pathAsList;

			int childIndex = childIndexForPoint_raw_NOBOUNDSCHECK(x, y, z, cx, cy, cz);
			pathAsList.add(childIndex);

			double diagX = getChildDiagonalValueX(childIndex, xmin, xmax);
			double diagY = getChildDiagonalValueY(childIndex, ymin, ymax);
			double diagZ = getChildDiagonalValueZ(childIndex, zmin, zmax);

			// bounds of the sub box:
			xmin = Math.min(cx, diagX);
			xmax = Math.max(cx, diagX);
			ymin = Math.min(cy, diagY);
			ymax = Math.max(cy, diagY);
			zmin = Math.min(cz, diagZ);
			zmax = Math.max(cz, diagZ);

			// new center of sub box:
			cx = 0.5 * (xmin + xmax);
			cy = 0.5 * (ymin + ymax);
			cz = 0.5 * (zmin + zmax);

			depthThisLevel++;
		}
		return null;

	}

	public static List<Integer> getPath(@NotNull Point3 P, RvBoundingBox rootBB, int depthMaxIncluded) {
		return getPath(P.xd(), P.yd(), P.zd(), rootBB, depthMaxIncluded);
	}

	/**
	 * @return the local ids from the root down to this node, null if there is
	 *         no structure or root
	 */
	public List<Byte> getPath() {
		RvOctreeNode root = getStructure() != null ? getStructure().getRoot() : null;
		if (root == null)
			return null;

		List<Byte> path = new ArrayList<>();

		RvOctreeNode currNode = this;
		while (currNode != null) {
			// prepend so that the root comes first
			path.add(0, currNode.getNodeLocalId());
			currNode = currNode.getParent();
		}
		return path;
	}

	/**
	 * Adds to the list the nodes within the depth range that match the
	 * condition; children are only visited when their parent matches.
	 */
	public void getConcernedNodes(Predicate<RvOctreeNode> conditionOnNodeAndChildren, int fromThisDepth,
			int toThisDepthIncluded, Set<RvOctreeNode> nodeList) {

		// A toThisDepthIncluded of -1 means there is no depth limit.
		if (toThisDepthIncluded != -1 && m_depth > toThisDepthIncluded)
			return;

		// A node failing the condition prunes its whole subtree, even when the node lies above
		// fromThisDepth.
		if (conditionOnNodeAndChildren != null && !conditionOnNodeAndChildren.test(this))
			return;

		if (m_depth >= fromThisDepth)
			nodeList.add(this);

		forAllChildren(child -> child.getConcernedNodes(conditionOnNodeAndChildren, fromThisDepth, toThisDepthIncluded,
				nodeList)
		);
	}

	/**
	 * @return this node and all descendants containing the point, null if this
	 *         node doesn't contain it
	 */
	public List<RvOctreeNode> getConcernedNodes(double x, double y, double z) {

		// Returns the full chain of containing nodes from this one down. A point on a shared face
		// can match several siblings.
		if (!m_boundingBox.contains_raw(x, y, z))
			return null;

		List<RvOctreeNode> nodesIncludingThisPoint = new ArrayList<RvOctreeNode>();
		nodesIncludingThisPoint.add(this);
		forAllChildren(child -> {
			List<RvOctreeNode> nodesIncludingThisPointForChild = child.getConcernedNodes(x, y, z);
			if (!RvUtil.isNullOrEmpty(nodesIncludingThisPointForChild))
				nodesIncludingThisPoint.addAll(nodesIncludingThisPointForChild);
		});
		return nodesIncludingThisPoint;
	}

	/**
	 * Adds to the list the leaf nodes that match the condition; children are
	 * only visited when their parent matches.
	 */
	public void getConcernedLeafNodes(Predicate<RvOctreeNode> conditionOnNodeAndChildren, Set<RvOctreeNode> nodeList) {

		if (conditionOnNodeAndChildren != null && !conditionOnNodeAndChildren.test(this))
			return;

		if (isLeaf())
			nodeList.add(this);

		forAllChildren(child -> child.getConcernedLeafNodes(conditionOnNodeAndChildren, nodeList));

	}

	/**
	 * @return false only if both states are equal and not partial
	 */
	public static boolean statesIncompatible(IRvRegion.IntersectState oldState, IRvRegion.IntersectState newState) {
		// PARTIALLY always counts as incompatible, even when compared with itself.
		if (oldState == newState && oldState != IRvRegion.IntersectState.PARTIALLY
				&& newState != IRvRegion.IntersectState.PARTIALLY) {

			return false;
		}

		return true;
	}

	// TREE WALKING /////////////////////////////////////////////////

	/**
	 * Walks this node and its descendants with the default walking method.
	 *
	 * @param callback
	 *            : lambda givenNode -> "should we continue"
	 */
	public void walkDescendants(Predicate<RvOctreeNode> callback) {
		WalkingMethod.DEFAULT.walkTree(this, callback, false);
	}

	public void walkDescendants(Predicate<RvOctreeNode> callback, boolean skipSelf) {
		WalkingMethod.DEFAULT.walkTree(this, callback, skipSelf);
	}

	public void walkDescendants(WalkingMethod priority, Predicate<RvOctreeNode> callback) {
		priority.walkTree(this, callback, false);
	}

	public void walkDescendants(WalkingMethod priority, Predicate<RvOctreeNode> callback, boolean skipSelf) {
		priority.walkTree(this, callback, skipSelf);
	}

	/**
	 * 
	 * @param cbPartake
	 *            : tests for go-through condition
	 * @param range
	 *            : range of level [depth] to go through
	 */
	public void walkDescendants(Predicate<RvOctreeNode> cbPartake, IntRange range) {
		walkDescendants(WalkingMethod.DEFAULT, cbPartake, range, false);
	}

	/**
	 * 
	 * @param callback
	 *            : tests for go-through condition AND action
	 * @param range
	 *            : range of level [depth] to go through
	 */
	public void walkDescendants(Predicate<RvOctreeNode> callback, IntRange range, boolean skipSelf) {
		walkDescendants(WalkingMethod.DEFAULT, callback, range, skipSelf);
	}

	/**
	 * 
	 * @param callback
	 *            : tests for go-through condition
	 * @param range
	 *            : range of level [depth] to go through
	 */
	public void walkDescendants(WalkingMethod priority, Predicate<RvOctreeNode> callback, IntRange range) {
		walkDescendants(priority, callback, range, false);
	}

	/**
	 * 
	 * @param cbPartake
	 *            : tests for go-through condition AND action
	 * @param range
	 *            : range of level [depth] to go through
	 */
	public void walkDescendants(WalkingMethod priority, Predicate<RvOctreeNode> cbPartake, IntRange range,
			boolean skipSelf) {
		// Nodes shallower than the range are walked through without calling cbPartake. Deeper
		// nodes stop the walk, so their subtrees are pruned.
		Predicate<RvOctreeNode> cbDepthPartake = node -> {
			int depth = node.getDepth();
			if (depth > range.max())
				return false; // lose them
			if (depth < range.min())
				return true; // keep them
			return cbPartake.test(node); // operate
		};
		WalkingMethod method = priority != null ? priority : WalkingMethod.DEFAULT;
		method.walkTree(this, cbDepthPartake, skipSelf);
	}

	public long countDescendants() {
		long nb = 0;
		if (m_children == null)
			return nb;
		for (RvOctreeNode c : getChildren())
			if (c != null)
				nb += 1 + c.countDescendants();
		return nb;
	}

	// TREE RECOVERY //////////////////////////////////////////////

	private byte[] stringToByteID(String fullId) {
		byte[] localIds = new byte[fullId.length()];
		for (int i = 0; i < localIds.length; i++)
			localIds[i] = Byte.parseByte(fullId.substring(i, i + 1));
		return localIds;
	}

	public RvOctreeNode getDescendant(String fullId) {
		return getDescendant(stringToByteID(fullId));
	}

	/**
	 * @return the descendant reached by the local ids, this node if none are
	 *         given, null if the path doesn't exist
	 */
	public RvOctreeNode getDescendant(byte[] localIds) {
		if (localIds == null || localIds.length == 0)
			return this;
		// A missing child along the path shows up as a NullPointerException on
		// getChild(...).getDescendant and is turned into a null result.
		try {
			return getDescendant(localIds, 0);
		} catch (NullPointerException e) {
			return null;
		}
	}

	private RvOctreeNode getDescendant(byte[] localIds, int i) {
		// Every index but the last must lead to an existing child; the last lookup may return
		// null.
		if (i < localIds.length - 1)
			return getChild(localIds[i]).getDescendant(localIds, i + 1);
		return getChild(localIds[i]);
	}

	public boolean isLeaf() {
		if (m_children == null)
			return true;
		for (RvOctreeNode c : getChildren())
			if (c != null)
				return false;
		return true;
	}

	/**
	 * @return the deepest node found that fully includes bb, startNode if none
	 */
	public static RvOctreeNode getSmallestEmbeddingNode(RvBoundingBox bb, RvOctreeNode startNode) {
		if (!RvBoundingBox.isValid(bb))
			return startNode;
		RvOctreeNode[] smallestEmbeddingNode = new RvOctreeNode[1];
		smallestEmbeddingNode[0] = null;
		// The walk only goes down through nodes that fully contain bb. The last one recorded is
		// the deepest such node on the path the walk took.
		startNode.walkDescendants(node -> {
			IRvRegion.IntersectState state = node.getBoundingBox().contains3_raw(bb);
			if (state == IRvRegion.IntersectState.INCLUDED) {
				smallestEmbeddingNode[0] = node;
				return true;
			}
			return false;
		});
		return smallestEmbeddingNode[0] != null ? smallestEmbeddingNode[0] : startNode;
	}

	///////////////////////////////////////////////////////////////////////////

	/**
	 * Access to the octree structure
	 * 
	 * @return octree controler
	 */
	public IRvOctree getOctreeStructure() {
		return m_octreeStructure;
	}

	/**
	 * Gets the octree depth that corresponds to the given granularity
	 * 
	 * @param voxelSize
	 */
	public int getDepth(double voxelSize) {
		int[] targetDepth = new int[1];
		targetDepth[0] = Integer.MIN_VALUE;
		int[] maxFoundDepth = new int[1];
		maxFoundDepth[0] = Integer.MIN_VALUE;
		// Stops at the first visited node finer than voxelSize. Once that is found, every later
		// node is rejected.
		walkDescendants(n -> {
			if (targetDepth[0] != Integer.MIN_VALUE)
				return false;
			int depth = n.getDepth();
			if (depth > maxFoundDepth[0])
				maxFoundDepth[0] = depth;
			if (n.getNodeGranularity() < voxelSize) {
				targetDepth[0] = depth;
				return false;
			}
			return true;
		});
		int voxelDepth = targetDepth[0];
		// If no node is fine enough, the deepest node visited is used. If nothing was visited at
		// all, this node's own depth is used.
		if (voxelDepth == Integer.MIN_VALUE) // not found!
			voxelDepth = maxFoundDepth[0];
		if (voxelDepth == Integer.MIN_VALUE) // not found!
			voxelDepth = getDepth();
		return voxelDepth;
	}

	/**
	 * Distance to bounding box
	 */
	public double distanceTo_raw(double x, double y, double z) {
		RvBoundingBox bb = getBoundingBox(true);
		return RvBoundingBox.isValid(bb) ? bb.distanceTo_raw(x, y, z) : Double.POSITIVE_INFINITY;
	}

	public void forAllNodesRecursiveIncludingMe(Consumer<RvOctreeNode> whatToDo) {
		if (whatToDo == null)
			return;

		// ask for itself
		whatToDo.accept(this);
		// ask for children
		forAllChildrenRecursive(whatToDo);
	}

	public void forAllChildrenRecursive(Consumer<RvOctreeNode> whatToDo) {
		if (whatToDo == null || RvUtil.isNullOrEmpty(m_children))
			return;
		for (RvOctreeNode node : m_children) {
			if (node != null) {
				node.forAllNodesRecursiveIncludingMe(whatToDo);
			}
		}
	}

	public void forAllModels(Consumer<IRvOctreeComponent> whatToDo) {
		if (whatToDo == null || componentSet == null)
			return;
		componentSet.keySet().forEach(whatToDo);
	}

	public void forAllChildren(Consumer<RvOctreeNode> whatToDo) {
		if (whatToDo == null || RvUtil.isNullOrEmpty(m_children))
			return;

		for (RvOctreeNode node : m_children) {
			if (node != null)
				whatToDo.accept(node);
		}
	}

	/**
	 * Ray casts the octree with the given eye and direction. Returns a set of
	 * models that are possibly hit by the ray, null if no node is hit. The set
	 * is not ordered and not refined, thus it is up to the caller to sort it.
	 *
	 */
	public Set<IRvOctreeComponent> getPossibleRayCastItems(Points.Point3d eyeInDataSys, Vectors.Vector3d dirInDataSys,
			@Nullable Predicate<RvOctreeNode> predicate) {
		Set<RvOctreeNode> rayCastedNodes = new HashSet<>();
		// first : get all octree nodes that match the given predicate for the
		// given ray
		getRayCastNodes(eyeInDataSys, dirInDataSys, predicate, rayCastedNodes);
		if (RvUtil.isNullOrEmpty(rayCastedNodes)) {
			return null;
		}

		// second : get all models of these nodes
		Set<IRvOctreeComponent> possibleRayCastItems = new HashSet<>();
		for (RvOctreeNode node : rayCastedNodes) {
			if (node.componentSet.size() == 0)
				continue;
			for (IRvOctreeComponent item : node.componentSet.keySet()) {
				if (item == null)
					continue;
				if (possibleRayCastItems.contains(item))
					continue;
				possibleRayCastItems.add(item);
			}
		}
		return possibleRayCastItems;
	}

	/**
	 * Ray casts the octree structure with the given eye and direction. Adds the
	 * nodes of the octree hit by the ray that match the given predicate.
	 *
	 * @param eye
	 *            : eye position
	 * @param direction
	 *            : ray direction
	 * @param predicate
	 *            : test on each hit node; if null, all hit nodes are added
	 */
	public void getRayCastNodes(Points.Point3d eye, Vectors.Vector3d direction,
			@Nullable Predicate<RvOctreeNode> predicate, Set<RvOctreeNode> nodeList) {
		// If no hope of intersecting with this node, return
		RvBoundingBox myBBToConsider = getBoundingBox(true);
		if (!RvBoundingBox.isValid(myBBToConsider)) {
			return;
		}
		// A zero component gives an infinite inverse, which the slab intersection test can take as
		// it is.
		Vectors.Vector3d directionInv = new Vectors.Vector3d(1.0 / direction.x, 1.0 / direction.y, 1.0 / direction.z);
		if (!myBBToConsider.intersects(eye, direction, directionInv)) {
			return;
		}

		// The predicate only filters what is added. Children are still visited whatever it
		// returns.
		if (predicate == null || predicate.test(this)) {
			nodeList.add(this);
		}

		if (m_children != null) {
			for (RvOctreeNode child : m_children) {
				if (child == null) {
					continue;
				}
				child.getRayCastNodes(eye, direction, predicate, nodeList);
			}
		}
	}

	/**
	 * Adds a model to a node
	 * 
	 * @param item
	 *            : model to add, ignored if null or without a valid bounding
	 *            box
	 */
	public void addModel(IRvOctreeComponent item) {
		if (item == null || !RvBoundingBox.isValid(item.getBoundingBox()))
			return;

		// The value is always 0; the map is only used as a concurrent set.
		componentSet.put(item, 0);
	}

	/**
	 * Removes a model from a node
	 * 
	 * @param item
	 *            : model to remove
	 */
	public void removeModel(IRvOctreeComponent item) {
		componentSet.remove(item);
	}

	/**
	 * Ray casts the nodes along the view of the support fields and returns the
	 * pick results of the models of these nodes
	 * 
	 * @param predicate
	 *            : test on the ray cast nodes, may be null
	 * @param pickablePredicate
	 *            : test on the models, may be null
	 * @param matrixToApply
	 *            : transform to apply
	 * @param bClosestOnly
	 *            : should return closest mesh only
	 * @param nbPixelsMinOnScreen
	 *            : minimum on-screen size for a node to be considered
	 * @return the pick results, null if no node is hit
	 */
	public List<RvPickPointInfo> getPickResults(RvCanvas3DSupportFields supportFields,
			@Nullable Predicate<RvOctreeNode> predicate, @Nullable Predicate<IRvOctreeComponent> pickablePredicate,
			Matrices.Mat4d matrixToApply, boolean bClosestOnly, int nbPixelsMinOnScreen) {
		Set<RvOctreeNode> rayCastedNodes = new HashSet<>();
		final Points.Point3d eyeInDataSys = supportFields.getEye();
		final Vectors.Vector3d dirInDataSys = supportFields.getDirection();
		Set<IRvOctreeComponent> alreadyCheckedComponents = new HashSet<>();
		List<RvPickPointInfo> infos = new ArrayList<>();
		// Shared across all models, so with bClosestOnly the nearest distance found so far carries
		// over from one model to the next.
		final RvMutable.Double closestD = new RvMutable.Double(Double.POSITIVE_INFINITY);

		// 1) Get all octree nodes to test (raycasting)
		getRayCastNodes(eyeInDataSys, dirInDataSys, predicate, rayCastedNodes);
		if (RvUtil.isNullOrEmpty(rayCastedNodes)) {
			return null;
		}
		// 2) Test intersection with models of these nodes
		for (RvOctreeNode node : rayCastedNodes) {
			if (!node.hasModels()) {
				continue;
			}
			boolean bIsVisibleFromHere = supportFields.isVisibleFromHere(node.getBoundingBox(true), nbPixelsMinOnScreen);
			if (!bIsVisibleFromHere) {
				continue;
			}
			node.forAllModels(comp -> {
				if (comp == null) {
					return;
				}
				// A model registered in several hit nodes is tested only once.
				if (!alreadyCheckedComponents.add(comp)) {
					return;
				}

				supportFields.registerPickedSurfaceElement(comp, pickablePredicate, matrixToApply, bClosestOnly,
						nbPixelsMinOnScreen, infos, closestD);
			});

		}
		return infos;

	}

	@Override
	public String toString() {
		Points.Point3d c = getBoundingBoxCenter3d();
		if (c == null) {
			return "<Invalid>";
		}
		String cxStr = RvUtil.getStringDistanceNumberOnly(c.x);
		String cyStr = RvUtil.getStringDistanceNumberOnly(c.y);
		String czStr = RvUtil.getStringDistanceNumberOnly(c.z);
		String sStr = RvUtil.getStringDistanceNumberOnly(getNodeSize());
		String idStr = m_nodeIntegerGlobalId + "";
		return "C: " + cxStr + ", " + cyStr + ", " + czStr + " - s: " + sStr + " - id: " + idStr;
	}

	public void clear() {
		componentSet.clear();
		// Drops the child array without detaching the children, so their parent links still point
		// here.
		m_children = null;

	}

	/**
	 * Get complete node description
	 *
	 * @return node description.
	 */
	public String getMyDescription() {
		String desc = "";
		List<Byte> path = getPath();
		if (path == null) {
			Rvlog.logger.error("error in getMyDescription : path is null");
			return desc;
		}
		try {
			String prefix = "";
			for (int i = 0; i < path.size(); i++) {
				prefix += "  ";
			}
			desc = prefix + "OCTREE NODE : ";
			desc += "path = " + getNodePathString();
			desc += "; nb models = ";
			desc += componentSet.size();

		} catch (Exception e) {
			Rvlog.logger.error("error in getMyDescription");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return desc;
	}

	public String getNodePathString() {
		List<Byte> path = getPath();
		String str = "";
		for (int i = 0; i < path.size(); i++) {
			str += String.valueOf(path.get(i)) + "/";
		}
		return str;
	}

}
//===================================================================== End Node
