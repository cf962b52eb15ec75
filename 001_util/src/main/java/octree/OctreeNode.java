package octree;

import algo.IRvRegion.IntersectState;

import app.IOctreePayload;
import app.TreeNode;
import app.project.RvProject;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.apache.poi.ss.formula.eval.NotImplementedException;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;
import tuples.Vectors;

import util.gen.IntRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtil.Result;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

import lorranix.RegionContainer;

public class OctreeNode extends TreeNode<IOctreePayload, OctreeNode>
{

	/**
	 * Minimum on-screen size in pixels for an element of the octree to be drawn.
	 */
	public static int nbPixelsMinForAnElement = 20; // nb pixel min pour afficher un element du IOctree dans l'espace image

	public static final int NB_CHILDREN = 8;

	/**
	 * Bit i is set when child slot i is occupied.
	 */
	private byte m_activeNodes = 0;

	@NotNull
	protected final OctreeNode[] m_children;

	protected long m_nodeIntegerGlobalId = -1;

	@NotNull
	protected RvBoundingBox m_boundingBox;

	// octree parent
	protected IOctree m_octreeStructure = null;

	protected int m_depth = 0;

	/**
	 * Octant index 0..7 within the parent, built from the x, y and z bits below.
	 */
	protected byte m_nodeLocalId = -1; // -1 = invalide

	private static final int X_BIT_POSITION = 0;

	private static final int Y_BIT_POSITION = 1;

	private static final int Z_BIT_POSITION = 2;

	public static final int BIGX_BIT = 1 << X_BIT_POSITION;

	public static final int BIGY_BIT = 1 << Y_BIT_POSITION;

	public static final int BIGZ_BIT = 1 << Z_BIT_POSITION;

	public static final int SMALLX_BIT = 0;

	public static final int SMALLY_BIT = 0;

	public static final int SMALLZ_BIT = 0;


	/*
		Octree related

		Octree mask
		Number in octree indicates the octant code.
		x, y, z position (0 : small, 1 : big)
		0 small x, small y, small z
		1 big x, small y, small z
		2 small x, big y, small z
		3 big x, big y, small z
		4 small x, small y, big z
		5 big x, small y, big z
		6 small x, big y, big z
		7 big x, big y, big z

	 */
	public static final int BOTTOM_LEFT_FRONT = SMALLX_BIT + SMALLY_BIT + SMALLZ_BIT;

	public static final int TOP_LEFT_FRONT = SMALLX_BIT + SMALLY_BIT + BIGZ_BIT;

	public static final int BOTTOM_RIGHT_FRONT = BIGX_BIT + SMALLY_BIT + SMALLZ_BIT;

	public static final int TOP_RIGHT_FRONT = BIGX_BIT + SMALLY_BIT + BIGZ_BIT;

	public static final int BOTTOM_LEFT_REAR = SMALLX_BIT + BIGY_BIT + SMALLZ_BIT;

	public static final int TOP_LEFT_REAR = SMALLX_BIT + BIGY_BIT + BIGZ_BIT;

	public static final int BOTTOM_RIGHT_REAR = BIGX_BIT + BIGY_BIT + SMALLZ_BIT;

	public static final int TOP_RIGHT_REAR = BIGX_BIT + BIGY_BIT + BIGZ_BIT;

	///////////// Octree specific

	/**
	 * get the flags of present children. Most significant bit at left.
	 * 0001 would mean only child number 0 is non-null, the others null.
	 * 1100 would mean only child number 6 and child number 7 are non-null, the others null.
	 *
	 * @return
	 */
	public byte getActiveNodes()
	{
		return m_activeNodes;
	}

	/**
	 * Get the list of children.
	 *
	 * @return
	 */
	public OctreeNode[] getChildren()
	{
		return m_children;
	}

	/**
	 * Get a child
	 *
	 * @param i
	 * @return
	 */
	@Override
	public OctreeNode getChild(int i)
	{
		return m_children != null ? m_children[i] : null;
	}

	protected OctreeNode getChild(byte childInd, boolean bCreateIfNotExists, boolean bLimitToTinysize)
	{
		// get the child
		if(getChild(childInd) != null)
		{
			return getChild(childInd);
		}

		// if not found but we don't create it
		if(!bCreateIfNotExists)
		{
			return null;
		}

		// create it from the bounding box, the node size, the axis code and the trunc parameter

		Points.Point3d myCenter = getBoundingBoxCenter3d();

		double[] childCenter = new double[3];
		IOctree.getChildCenter(childInd, myCenter.x, myCenter.y, myCenter.z, getNodeSize(), childCenter);

		// Each child covers half its parent's edge. Example: a node of size 8 gives children of
		// size 4, centred 2 away from the parent centre on each axis.
		double childSize = 0.5 * getNodeSize();

		IOctree octree = getStructure();

		if(bLimitToTinysize)
		{
			double tinySize = octree.getTinySize();
			// Zero, negative or infinite tiny sizes disable the limit; otherwise a child smaller
			// than the tiny size is not created and null is returned.
			if(tinySize > 0 && tinySize != Double.POSITIVE_INFINITY && childSize < tinySize)
			{
				return null;
			}
		}

		RvBoundingBox childBB = new RvBoundingBox(new Points.Point3d(childCenter), childSize);

		OctreeNode child = octree.createNode(childBB);

		addChild(child, childInd);

		return child;
	}

	@Deprecated // for octrees.
	public IOctree getStructure()
	{
		return m_octreeStructure;
	}

	@Override
	public OctreeNode getRoot()
	{
		return m_octreeStructure.getRoot();
	}

	public RvProject getProject()
	{
		return m_octreeStructure != null ? m_octreeStructure.getProject() : null;
	}

	public int getDepth()
	{
		return m_depth;
	}

	protected int calcDepth()
	{
		m_depth = isRoot() ? 0 : getParent().getDepth() + 1;
		return getDepth();
	}

	protected void setDepth(int id)
	{
		m_depth = id;
	}

	protected void setNodeLocalId(byte id)
	{
		m_nodeLocalId = id;
	}

	public byte getNodeLocalId()
	{
		return m_nodeLocalId;
	}

	public String getNodeStringGlobalId()
	{
		return getNodeStringGlobalId(false);
	}

	public long getNodeIntegerGlobalId()
	{
		return m_nodeIntegerGlobalId;
	}

	@Override
	public RvUtil.Result detachFromParent()
	{
		Result res = super.detachFromParent();

		if(res == RvUtil.Result.SUCCESS)
		{
			// A detached node becomes a root, so its local id goes back to 0 before depth and id
			// are recomputed.
			setNodeLocalId((byte) 0); // TODO is root or no parent
			recalcOctreeRelations();
		}

		return res;
	}

	public String getNodeStringGlobalId(boolean oneBased)
	{
		StringBuilder sb = new StringBuilder(m_depth + 1);
		getNodeStringGlobalId(sb, oneBased);
		return sb.toString();
	}

	protected void getNodeStringGlobalId(StringBuilder sb, boolean oneBased)
	{
		if(!isRoot())
		{
			getParent().getNodeStringGlobalId(sb, oneBased);
		}
		// Appends one character per level, so the string stays one digit per level only while
		// local ids are 0..7 (or 1..8 when oneBased).
		sb.append(getNodeLocalId() + (oneBased ? 1 : 0));
	}

	public static String getNodeGlobalIdFromLong(long iGlobalID)
	{
		// récupère l'ID et lui enlève 1
		// 0-indexed
		String strID = Long.toString(iGlobalID);
		StringBuilder strOut = new StringBuilder(strID.length());
		for(int i = 0; i < strID.length(); i++)
		{
			char c = strID.charAt(i);
			// Undoes the +1 per digit from computeNodeID: the id 148 becomes the string "037", the
			// root's "1" becoming "0".
			c--;
			strOut.append(c);
		}
		return strOut.toString();
	}

	boolean isAncestor(String id)
	{
		// Prefix test on the per-level id string; valid only because every level contributes
		// exactly one character.
		return id.startsWith(getNodeStringGlobalId());
	}

	boolean isParent(String id)
	{
		// exemple si id = 1204
		if(!isAncestor(id))
		{
			return false;
		}
		// le noeud "getNodeStringID" est-il égal à l'id d'origine moins 1 caractère
		// exemple 120 est bien le parent de 1204
		if(getNodeStringGlobalId().length() == id.length() - 1)
		{
			return true;
		}
		return false;
	}

	@NotNull
	public RvBoundingBox getBoundingBox()
	{
		return m_boundingBox;
	}

	public RvBoundingBox getBoundingBox(boolean bCrop)
	{
		IOctreePayload p = getPayload();
		if(bCrop)
		{
			// Cropping falls back to the full node box when the payload box is missing or invalid.
			if(p != null && RvBoundingBox.isValid(p.getBoundingBox()))
			{
				return p.getBoundingBox();
			}
		}
		return getBoundingBox();
	}

	public double getNodeGranularity()
	{
		return getNodeSize();
	}

	public double getNodeSize()
	{
		// Node size is the longest box edge; an invalid box gives 0.
		return RvBoundingBox.isValid(m_boundingBox) ? m_boundingBox.lengthMax() : 0;
	}

	public double getNodeBoundingRadius()
	{
		return getNodeBoundingRadius(false);
	}

	public double getNodeBoundingRadius(boolean bCrop)
	{
		if(!bCrop)
		{
			// Half the space diagonal of a cube of edge s: sqrt(3) * s / 2. Example: size 2 gives
			// about 1.732.
			return RvUtilGeom.SQRT3 * 0.5 * getNodeSize();
		}
		RvBoundingBox bb = getBoundingBox(bCrop);
		return bb.getBoundingRadius();
	}

	@Override
	@NotNull
	public RvUtil.Result addChild(@Nullable OctreeNode nodeChild, int indexOct)
	{
		Result res = super.addChild(nodeChild, indexOct);
		if(res != Result.SUCCESS)
		{
			return res;
		}

		setChildOctree(nodeChild, indexOct);

		return Result.SUCCESS;
	}

	@Override
	protected Result canAddChild(OctreeNode nodeChild, int index)
	{
		// Only the eight octant slots 0..7 are valid child indices.
		if(index < 0 || index >= 8)
		{
			return Result.FAIL;
		} // octree
		return super.canAddChild(nodeChild, index);
	}

	protected void recreateList()
	{
		// recreate list
		m_vChildren.clear();
		for(int i = 0; i < NB_CHILDREN; i++)
		{
			if(m_children[i] != null)
			{
				m_vChildren.add(m_children[i]);
			}
		}
	}

	@Override
	@NotNull
	protected Result setParent(OctreeNode nodeParent, boolean bInformOld)
	{
		Result res = super.setParent(nodeParent, bInformOld);

		if(res != Result.SUCCESS)
		{
			return res;
		}

		recalcOctreeRelations();

		return Result.SUCCESS;
	}


	public void propagateTheRootToAllNodes(IOctree octreeStructure)
	{
		// on donne au noeud son octree structure
		m_octreeStructure = octreeStructure;

		// on propage à tous les fils
		forAllChildren(n -> n.propagateTheRootToAllNodes(octreeStructure));
	}

	public OctreeNode(RvBoundingBox bb)
	{
		// no parent the octree structure is the definer
		m_boundingBox = bb; // no clone here
		m_children = new OctreeNode[NB_CHILDREN]; // 8 octants
	}

	/**
	 * Copy-constructor.
	 *
	 * @param nodeSource the source element.
	 */
	public OctreeNode(@NotNull OctreeNode nodeSource)
	{
		this(nodeSource.m_boundingBox);

		m_nodeIntegerGlobalId = nodeSource.m_nodeIntegerGlobalId;
		setNodeLocalId(nodeSource.getNodeLocalId());
		setDepth(nodeSource.getDepth());

		// Set after the box and ids; setParent then recalculates depth, id and the child list from
		// that parent.
		setParent(nodeSource.getParent());
		m_octreeStructure = nodeSource.getStructure();
	}

	public void computeNodeID()
	{
		// chaque niveau ajoute un chiffre : id parent * 10 + (id local + 1)
		if(!isRoot())
		{
			// parent node identifier
			m_nodeIntegerGlobalId = getParent().getNodeIntegerGlobalId() * 10 + getNodeLocalId() + 1;
		}
		else
		{
			// to enforce root with 1 local id
			m_nodeIntegerGlobalId = 1;
		}
	}

	public static RvBoundingBox getBoundingBoxOctree(int depth, List<Byte> childTree, RvBoundingBox bounds)
	{
		// on calcule la bounding box de cet enfant en redescendant l'arbre
		for(int i = 1; i <= depth; i++)
		{
			bounds = getBoundingBoxOctree(childTree.get(i), bounds);
		}
		return bounds;
	}

	public final RvBoundingBox getBoundingBoxOctreeOfChild(int childIndex)
	{
		return getBoundingBoxOctree(childIndex, getBoundingBox());
	}

	public final int childIndexForPoint_raw(double x, double y, double z)
	{
		if(getBoundingBox().contains_raw(x, y, z, false))
		{
			return childIndexForPoint_raw_NOBOUNDSCHECK(x, y, z);
		}
		return -1;
	}

	public final int childIndexForPoint_raw_NOBOUNDSCHECK(double x, double y, double z)
	{
		Points.Point3d c = getBoundingBoxCenter3d();
		return childIndexForPoint_raw_NOBOUNDSCHECK(x, y, z, c.x, c.y, c.z);
	}

	/**
	 * Return the index of the child that includes a point. No bounds checks!
	 *
	 * @param x      of the point;
	 * @param y      of the point;
	 * @param z      of the point;
	 * @param nodeCenterX x of center;
	 * @param nodeCenterY y of center;
	 * @param nodeCenterZ z of center;
	 * @return the index of the child containing the point.
	 */
	public static int childIndexForPoint_raw_NOBOUNDSCHECK(double x, double y, double z, double nodeCenterX,
			double nodeCenterY, double nodeCenterZ)
	{
		int index = 0;
		// Strict comparisons send a point lying exactly on a centre plane to the "small" side of
		// that axis.
		if(x > nodeCenterX)
		{
			index |= BIGX_BIT;
		}
		if(y > nodeCenterY)
		{
			index |= BIGY_BIT;
		}
		if(z > nodeCenterZ)
		{
			index |= BIGZ_BIT;
		}
		return index;
	}


	public Points.Point3d getBoundingBoxCenter3d()
	{
		return getBoundingBox().center();
	}

	/// /////////////// from static


	public final static RvBoundingBox getBoundingBoxOctree(int childIndex, RvBoundingBox BB)
	{
		RvBoundingBox bounds = null;
		// on utilise la bb du niveau 1 et l'index
		Points.Point3d minBB = BB.min();
		Points.Point3d maxBB = BB.max();

		// on initialise bounds pour agrandir
		bounds = new RvBoundingBox();
		// The octant box is spanned by the parent centre and the parent corner on that octant's
		// side, so it is half the parent on each axis.
		bounds.add(BB.center());// le centre de la bounding box

		// on ajoute le coin opposé au centre selon l'index de l'enfant
		bounds.add(getChildDiagonalValueX(childIndex, minBB.x, maxBB.x),
				getChildDiagonalValueY(childIndex, minBB.y, maxBB.y),
				getChildDiagonalValueZ(childIndex, minBB.z, maxBB.z));


		return bounds;
	}

	private static double getChildDiagonalValueX(int childIndex, double min, double max)
	{
		// A cleared bit selects the min side; for example index 5 (x and z bits set) takes max x,
		// min y and max z.
		return (childIndex & BIGX_BIT) != BIGX_BIT ? min : max;
	}

	private static double getChildDiagonalValueY(int childIndex, double min, double max)
	{
		return (childIndex & BIGY_BIT) != BIGY_BIT ? min : max;
	}

	private static double getChildDiagonalValueZ(int childIndex, double min, double max)
	{
		return (childIndex & BIGZ_BIT) != BIGZ_BIT ? min : max;
	}


	/**
	 * Chemin des index d'enfants (0..7) contenant le point, précédé de 0 pour la racine.
	 *
	 * @param x               x
	 * @param y               y
	 * @param z               z
	 * @param rootBB          BoundingBox
	 * @param depthMaxIncluded profondeur max incluse
	 * @return la List de nodes IDs
	 */
	public static List<Integer> getPath(double x, double y, double z, RvBoundingBox rootBB, int depthMaxIncluded)
	{
		// Returns null when the box is invalid or the point is outside it; callers must check for
		// null.
		if(RvBoundingBox.isValid(rootBB) && rootBB.contains_raw(x, y, z))
		{
			// on initialise avec une bounding box
			double xmin = rootBB.min().x;
			double ymin = rootBB.min().y;
			double zmin = rootBB.min().z;
			double xmax = rootBB.max().x;
			double ymax = rootBB.max().y;
			double zmax = rootBB.max().z;

			double cx = 0.5 * (xmin + xmax), cy = 0.5 * (ymin + ymax), cz = 0.5 * (zmin + zmax);

			int depthThisLevel = 0; // 0 based
			List<Integer> pathAsList = new ArrayList<>();
			// The list starts with 0 for the root, so its length is the number of descents + 1.
			// Example: depthMaxIncluded 2 gives [0, a, b].
			pathAsList.add(depthThisLevel);
			boolean bDone = false;
			while(!bDone)
			{

				if(depthThisLevel >= depthMaxIncluded)
				{
					return pathAsList;
				}

				int childIndex = childIndexForPoint_raw_NOBOUNDSCHECK(x, y, z, cx, cy, cz);
				pathAsList.add(childIndex);
				// on réduit les bounds à l'octant de l'enfant choisi
				double diagX = getChildDiagonalValueX(childIndex, xmin, xmax);
				double diagY = getChildDiagonalValueY(childIndex, ymin, ymax);
				double diagZ = getChildDiagonalValueZ(childIndex, zmin, zmax);

				// min/max reorder the centre and chosen corner so the narrowed box stays
				// well-formed whichever side was taken.
				xmin = Math.min(cx, diagX);
				xmax = Math.max(cx, diagX);
				ymin = Math.min(cy, diagY);
				ymax = Math.max(cy, diagY);
				zmin = Math.min(cz, diagZ);
				zmax = Math.max(cz, diagZ);

				cx = 0.5 * (xmin + xmax);
				cy = 0.5 * (ymin + ymax);
				cz = 0.5 * (zmin + zmax);

				depthThisLevel++;

			}//while


		}
		return null; // si pas bien formé
	}

	@NotNull
	public List<Byte> getPath()
	{
		OctreeNode root = getStructure() != null ?
				getStructure().getRoot() :
				null;

		List<Byte> path = new ArrayList<>();
		// Without a structure root the path is empty rather than null.
		if(root == null)
		{
			return path;
		}

		OctreeNode currNode = this;
		while(currNode != null)
		{
			// Inserts at the front so the list reads root first; the root's local id is included,
			// so the path starts with the root's entry.
			path.add(0, currNode.getNodeLocalId());
			currNode = currNode.getParent();
		}

		return path;
	}


	public void getConcernedNodes(RegionContainer aVolume, Set<OctreeNode> nodeList)
	{
		getConcernedNodes(aVolume, 0, -1, nodeList);
	}

	public void getConcernedNodes(List<RegionContainer> insideTheseVolumes, Set<OctreeNode> nodeList)
	{
		getConcernedNodes(insideTheseVolumes, 0, -1, nodeList);
	}


	public void getConcernedNodes(RegionContainer aVolume,
			int fromThisDepth,
			int toThisDepthIncluded,
			Set<OctreeNode> nodeList)
	{
		// si on est plus profond que la profondeur max d'intérêt
		if(toThisDepthIncluded != -1 && getDepth() > toThisDepthIncluded)
		{
			return;
		}

		// la bounding box intersect la région ?
		if(!aVolume.intersectsPossibly(getBoundingBox(true), getProject()))
		{
			// si elle n'intersect pas
			return;
		}

		// on va chercher si tous les noeuds sont inclus dans le volume ou si ils intersectent
		if(getDepth() >= fromThisDepth)
		{
			nodeList.add(getThis()); // on a bien un node qui intersecte et qui est dans la bonne profondeur
		}

		// on passe aux enfants si non null de manière récursive
		for(int i = 0; i < NB_CHILDREN; i++)
		{
			if(getChild(i) != null)
			{
				getChild(i).getConcernedNodes(aVolume, fromThisDepth, toThisDepthIncluded, nodeList);
			}
		}
	}

	public List<OctreeNode> getConcernedNodes(double x, double y, double z)
	{
		List<OctreeNode> nodesIncludingThisPoint = new ArrayList<>();

		if(!m_boundingBox.contains_raw(x, y, z))
		{
			return nodesIncludingThisPoint;
		}

		nodesIncludingThisPoint.add(getThis());

		for(int i = 0; i < NB_CHILDREN; i++)
		{
			if(getChild(i) != null)
			{
				// all the nodes going from the root to the leaf
				List<OctreeNode> nodesIncludingThisPointForChild = getChild(i).getConcernedNodes(x, y, z);
				if(!RvUtil.isNullOrEmpty(nodesIncludingThisPointForChild))
				{
					nodesIncludingThisPoint.addAll(nodesIncludingThisPointForChild);
				}
			}
		}

		return nodesIncludingThisPoint;
	}

	/**
	 * Ajoute les noeuds qui intersectent possiblement au moins un des volumes.
	 *
	 * @param insideTheseVolumes les volumes auquels il se peut que la node sera incluse
	 * @param nodeList           la liste liée de nodes de l'octree propagée entre les enfants et parent
	 */
	public void getConcernedNodes(List<RegionContainer> insideTheseVolumes,
			int fromThisDepth,
			int toThisDepthIncluded,
			Set<OctreeNode> nodeList)
	{
		// si on est plus profond que la profondeur max d'intérêt
		if(toThisDepthIncluded != -1 && m_depth > toThisDepthIncluded)
		{
			return;
		}

		// An empty or null volume list selects nothing, not everything.
		if(RvUtil.isNullOrEmpty(insideTheseVolumes))
		{
			return;
		}

		boolean bPossiblyIntersectsAtLeastOneRequiredVolume = false;
		// A node is kept if it may intersect at least one volume; the test is conservative, so
		// false positives are possible.
		for(RegionContainer aVolume : insideTheseVolumes)
		{
			if(aVolume.intersectsPossibly(getBoundingBox(true), getProject()))
			{
				bPossiblyIntersectsAtLeastOneRequiredVolume = true;
				break;
			}
		}
		if(!bPossiblyIntersectsAtLeastOneRequiredVolume)
		{
			return;
		}

		// la bounding box peut Intersecter la région c'est bon
		// on va chercher si tous les noeuds sont inclus dans le volume ou si ils intersectent
		if(getDepth() >= fromThisDepth)
		{
			nodeList.add(getThis()); // on a bien un node qui intersecte et qui est dans la bonne profondeur
		}

		// on passe aux enfants si non null de manière récursive
		for(int i = 0; i < NB_CHILDREN; i++)
		{
			if(getChild(i) != null)
			{
				getChild(i).getConcernedNodes(insideTheseVolumes, fromThisDepth, toThisDepthIncluded, nodeList);
			}
		}
	}


	public static boolean statesIncompatible(IntersectState oldState, IntersectState newState)
	{
		// compatibles seulement si identiques et non partiels
		if(oldState == newState &&
				oldState != IntersectState.PARTIALLY && newState != IntersectState.PARTIALLY) // case extrema
		{
			return false;
		}
		return true;
	}


	public void walkDescendants(Predicate<OctreeNode> callback)
	{
		WalkingMethod.DEFAULT.walkTree(getThis(), callback, false);
	}

	public void walkDescendants(Predicate<OctreeNode> callback, boolean skipSelf)
	{
		WalkingMethod.DEFAULT.walkTree(getThis(), callback, skipSelf);
	}

	public void walkDescendants(WalkingMethod priority, Predicate<OctreeNode> callback)
	{
		priority.walkTree(getThis(), callback, false);
	}

	public void walkDescendants(WalkingMethod priority, Predicate<OctreeNode> callback, boolean skipSelf)
	{
		priority.walkTree(getThis(), callback, skipSelf);
	}

	public void walkDescendants(Predicate<OctreeNode> cbPartake, IntRange range)
	{
		walkDescendants(WalkingMethod.DEFAULT, cbPartake, range, false);
	}

	public void walkDescendants(Predicate<OctreeNode> callback, IntRange range, boolean skipSelf)
	{
		walkDescendants(WalkingMethod.DEFAULT, callback, range, skipSelf);
	}

	public void walkDescendants(WalkingMethod priority, Predicate<OctreeNode> callback, IntRange range)
	{
		walkDescendants(priority, callback, range, false);
	}

	public enum WalkingMethod
	{
		BREADTH_FIRST {
			@Override
			void walkTree(OctreeNode node, Predicate<OctreeNode> callback, boolean skiproot)
			{
				// In every method, a false callback stops descent below that node; with skiproot
				// the start node is never tested.
				if(skiproot || callback.test(node))
				{
					walkChildren(node, callback);
				}
			}

			private void walkChildren(OctreeNode node, Predicate<OctreeNode> callback)
			{
				// Tests all children of a node first, then recurses into those that passed, so
				// siblings are visited before their subtrees.
				List<OctreeNode> toCheck = new ArrayList<>(NB_CHILDREN);
				node.forAllChildren(child ->
				{
					if(callback.test(child))
					{
						toCheck.add(child);
					}
				});
				toCheck.forEach(subnode -> walkChildren(subnode, callback));
			}
		}, DEPTH_FIRST {
			@Override
			void walkTree(OctreeNode node, Predicate<OctreeNode> callback, boolean skiproot)
			{
				if(skiproot || callback.test(node))
				{
					node.forAllChildren(n -> walkTree(n, callback, false));
				}
			}
		}, LEVEL_BY_LEVEL {
			@Override
			void walkTree(OctreeNode root, Predicate<OctreeNode> callback, boolean skiproot)
			{
				// FIFO queue: nodes are tested strictly in order of depth from the start node.
				Deque<OctreeNode> pending = new LinkedBlockingDeque<>();
				if(!skiproot)
				{
					pending.add(root);
				}
				else
				{
					root.forAllChildren(pending::add);
				}
				while(!pending.isEmpty())
				{
					OctreeNode node = pending.removeFirst();
					if(callback.test(node))
					{
						node.forAllChildren(pending::addLast);
					}
				}
			}
		}, DEFAULT {
			@Override
			void walkTree(OctreeNode node, Predicate<OctreeNode> callback, boolean skiproot)
			{
				// Resolves the current s_default at each call, so a setDefault change affects
				// walks started afterwards.
				s_default.walkTree(node, callback, skiproot);
			}
		};

		static WalkingMethod s_default = DEPTH_FIRST; // used by DEFAULT

		abstract void walkTree(OctreeNode node, Predicate<OctreeNode> callback, boolean skiproot);

		static void setDefault(@NotNull WalkingMethod method)
		{
			if(method == DEFAULT)
			{
				// DEFAULT delegates to s_default, so letting s_default be DEFAULT would make
				// walkTree call itself forever.
				throw new IllegalArgumentException("DON'T set default to DEFAULT! it will stack overflow!");
			}
			s_default = method;
		}

		public static void cloneTree(IOctree octDest, IOctree octSource, UnaryOperator<OctreeNode> cbCloner)
		{
			OctreeNode nodeSrcRoot = octSource.getRoot();
			OctreeNode nodeDestRoot = cbCloner.apply(nodeSrcRoot);
			octDest.setRoot(nodeDestRoot);

			cloneTree(nodeDestRoot, nodeSrcRoot, cbCloner);
		}

		public static void cloneTree(OctreeNode nodeDst, OctreeNode nodeSrc, UnaryOperator<OctreeNode> cbCloner)
		{
			for(byte i = 0; i < NB_CHILDREN; i++)
			{
				OctreeNode nodeSrcChild = nodeSrc.getChild(i);
				if(nodeSrcChild == null)
				{
					continue;
				}

				OctreeNode nodeDstChild = cbCloner.apply(nodeSrcChild);
				if(nodeDstChild == null)
				{
					// A null clone stops copying the remaining siblings at this level; subtrees
					// already copied are kept.
					return;
				}

				nodeDst.addChild(nodeDstChild, i);
				cloneTree(nodeDstChild, nodeSrcChild, cbCloner);
			}
		}
	}// Enum


	public void walkDescendants(WalkingMethod priority,
			Predicate<OctreeNode> cbPartake,
			IntRange range,
			boolean skipSelf)
	{
		Predicate<OctreeNode> cbDepthPartake = node ->
		{
			int depth = node.getDepth();
			// Nodes deeper than range.max stop the walk; nodes shallower than range.min are passed
			// through without calling cbPartake, so the walk still reaches the range.
			if(depth > range.max())
			{
				return false;
			}
			if(depth < range.min())
			{
				return true;
			}
			return cbPartake.test(node);
		};

		WalkingMethod method = priority != null ? priority : WalkingMethod.DEFAULT;
		method.walkTree(getThis(), cbDepthPartake, skipSelf);
	}

	// String ID
	private byte[] stringToByteID(String fullId)
	{
		byte[] localIds = new byte[fullId.length()];
		for(int i = 0; i < localIds.length; i++)
		{
			// One character per level, each parsed as a child index; a non-digit character throws
			// NumberFormatException.
			localIds[i] = Byte.parseByte(fullId.substring(i, i + 1));
		}
		return localIds;
	}

	public OctreeNode getDescendant(String fullId)
	{
		return getDescendant(stringToByteID(fullId));
	}

	// TODO put recursive to stack
	public OctreeNode getDescendant(byte[] pathIDs)
	{
		if(pathIDs == null || pathIDs.length == 0)
		{
			return getThis();
		}

		// A missing child along the path makes getChild return null, and the next step throws;
		// this catch turns that into a null result.
		try // this try is the null safety.
		{
			return getDescendant(pathIDs, 0);
		} catch(NullPointerException e)
		{
			return null;
		}
	}

	protected OctreeNode getDescendant(byte[] pathIDs, int i)
	{
		if(i < pathIDs.length - 1)
		{
			// Recursion depth equals the path length, one frame per level.
			return getChild(pathIDs[i]).getDescendant(pathIDs, i + 1);
		}
		else
		{
			return getChild(pathIDs[i]);
		}
	}


	@Override
	public boolean isLeaf()
	{
		OctreeNode[] children = getChildren();
		for(OctreeNode c : children)
		{
			if(c != null)
			{
				return false;
			}
		}
		return true;
	}


	/**
	 * cette méthode prend tous les leaves qui interesectent l'unique volume
	 *
	 * @param aVolume  l'unique volume
	 * @param nodeList les noeuds récursifs en profondeur des leaves
	 */
	public void getConcernedLeafNodes(RegionContainer aVolume,
			Set<OctreeNode> nodeList)
	{
		if(aVolume == null)
		{
			// par securite
			return;
		}

		// la bounding box intersect la région ?
		if(!aVolume.intersectsPossibly(getBoundingBox(true), getProject()))
		{
			// si elle n'intersect pas
			return;
		}

		// on ajoute si c'est une leaf
		if(isLeaf())
		{
			nodeList.add(getThis());
		}

		// on passe aux enfants si non null de manière récursive
		for(int i = 0; i < NB_CHILDREN; i++)
		{
			if(getChild(i) != null)
			{
				getChild(i).getConcernedLeafNodes(aVolume, nodeList);
			}
		}
	}

	public static OctreeNode getSmallestEmbeddingNode(RvBoundingBox bb, OctreeNode startNode)
	{
		// méthode de Navigation _ _descendante_ _ qui récupère le node le plus profond contenant une boundingbox
		if(!RvBoundingBox.isValid(bb))
		{
			// An invalid box falls back to startNode, as does a box not contained by any node.
			return startNode;
		}

		// cette fonction récursive descendante retient le dernier node qui contient entièrement la bounding box
		OctreeNode[] smallestEmbeddingNode = new OctreeNode[1];
		startNode.walkDescendants(node ->
		{
			IntersectState state = node.getBoundingBox().contains3_raw(bb);
			// Descent continues only through nodes that fully contain bb, so the last one recorded
			// is the deepest such node on the walk.
			if(state == IntersectState.INCLUDED)
			{
				// ça fonctionne en parcours de sous-arbres descendants
				smallestEmbeddingNode[0] = node;
				// le test du predicat est à true on peut continuer vers les leaves
				return true;
			}
			else
			{
				// Si la bounding box n'est pas entièrement incluse dans le node testé
				// on s'arrête à l'arbre parent
				return false;
			}
		});

		return smallestEmbeddingNode[0] != null ? smallestEmbeddingNode[0] : startNode;
	}

	public int getDepth(double voxelSize)
	{
		int voxelDepth;

		// résultat du callback stocké dans un tableau
		int[] targetDepth = new int[1];
		targetDepth[0] = Integer.MIN_VALUE;

		walkDescendants(n ->
		{
			// si on a déjà trouvé la profondeur, on ne descend plus
			if(targetDepth[0] != Integer.MIN_VALUE)
			{
				return false;
			}

			// on teste si la taille pour n est plus petite que le voxel
			if(n.getNodeGranularity() < voxelSize)
			{
				targetDepth[0] = n.getDepth();
				return false;
			}
			// sinon on continue la descente
			return true;
		});

		voxelDepth = targetDepth[0];
		if(voxelDepth == Integer.MIN_VALUE)
		{
			voxelDepth = getDepth(); // rien trouvé : profondeur de ce node
		}

		return voxelDepth;
	}


	public double distanceTo_raw(double x, double y, double z)
	{
		// Uses the payload box when valid, so distance is measured to the content rather than the
		// full cell; infinity when neither box is valid.
		RvBoundingBox bb = getBoundingBox(true);
		return RvBoundingBox.isValid(bb) ? bb.distanceTo_raw(x, y, z) : Double.POSITIVE_INFINITY;
	}


	@NotNull
	public Set<IRvOctreeComponent> getPossibleRayCastItems(Points.Point3d eyeInDataSys, Vectors.Vector3d dirInDataSys)
	{
		// on prend le ray intersects 3D
		Set<OctreeNode> rayCastedNodes = new HashSet<>();
		getRayCastNodes(eyeInDataSys, dirInDataSys, rayCastedNodes);

		// on prend tous les objets pas uniques
		Set<IRvOctreeComponent> possibleRayCastItems = new HashSet<>();
		for(OctreeNode node : rayCastedNodes)
		{
			IOctreePayload payload;
			// Only RvComponentPayload payloads contribute items; other payload types are ignored.
			if((payload = node.getPayload()) instanceof RvComponentPayload)
			{
				RvComponentPayload p = (RvComponentPayload) payload;

				for(IRvOctreeComponent item : p.modelMap.keySet())
				{
					// Items are collected in a set; the contains check only skips items already
					// seen, and null keys are dropped.
					if(item == null || possibleRayCastItems.contains(item))
					{
						continue;
					}
					possibleRayCastItems.add(item);
				}
			}
		}

		// on a les objets dont les nodes intersectent le rayon
		return possibleRayCastItems;
	}

	public void getRayCastNodes(Points.Point3d eye, Vectors.Vector3d direction, Set<OctreeNode> nodeList)
	{
		RvBoundingBox myBBToConsider = getBoundingBox(true);
		if(!RvBoundingBox.isValid(myBBToConsider))
		{
			return;
		}


		// A zero direction component gives an infinite inverse here, as Java double division by
		// zero yields infinity.
		Vectors.Vector3d directionInv = new Vectors.Vector3d(1.0 / direction.x, 1.0 / direction.y, 1.0 / direction.z);

		// vérifie au préalable si ce node intersecte avec le rayon.
		if(!myBBToConsider.intersects(eye, direction, directionInv))
		{
			return;
		}

		// si on a une intersection de rayon avec le noeud bounding box on va récursivement plus en profondeur avec tous les enfants
		nodeList.add(getThis());
		// on passe aux enfants de manière récursive
		forAllChildrenRecursive(n -> n.getRayCastNodes(eye, direction, nodeList));
	}


	/////////////////////////////////////// toString functions for octree node

	@Override
	public String toString()
	{
		Points.Point3d c = this.getBoundingBoxCenter3d();
		if(c == null)
		{
			return "<Invalid>";
		}

		String cxStr = RvUtil.getStringDistanceNumberOnly(c.x);
		String cyStr = RvUtil.getStringDistanceNumberOnly(c.y);
		String czStr = RvUtil.getStringDistanceNumberOnly(c.z);
		String sStr = RvUtil.getStringDistanceNumberOnly(getNodeSize());

		return "C: " + cxStr + ", " + cyStr + ", " + czStr + " - s: " + sStr;
	}


	public String getMyDescription()
	{
		String desc = "";

		List<Byte> path = getPath();
		if(path == null)
		{
			Rvlog.logger.error("error in getMyDescription : path is null");
			return desc;
		}

		try
		{

			String prefix = "";
			for(int i = 0; i < path.size(); i++)
			{
				prefix += "  ";
			}
			desc = prefix + "OCTREE NODE : ";
			desc += "path = " + getNodePathString() + ";";

			IOctreePayload payload;
			if((payload = getPayload()) instanceof RvComponentPayload)
			{
				RvComponentPayload p = (RvComponentPayload) payload; // TODO : iOctreePayload has getModels()?
				desc += " nb models = ";
				desc += p.modelMap.size();
			}
		} catch(Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
		}


		return desc;
	}

	public String getNodePathString()
	{

		List<Byte> path = getPath();
		StringBuilder str = new StringBuilder();
		for(int i = 0; i < path.size(); i++)
		{
			str.append(path.get(i) + "/");
		}

		return str.toString();
	}

	public RvUtil.Result removeChild(int i)
	{
		if(i < 0 || i >= 8)
		{
			return RvUtil.Result.FAIL; // must be 0 <= x <= 7
		}

		OctreeNode nodeChild = m_children[i];
		if(nodeChild == null)
		{
			// An empty slot reports SKIP rather than FAIL, so callers can tell out-of-range from
			// nothing-to-remove.
			return RvUtil.Result.SKIP;
		}

		// Detaching first resets the child's local id and recomputes its depth and id as a root
		// before the slot is cleared.
		nodeChild.detachFromParent();
		nodeChild.recalcOctreeRelations();
		setChildOctree(null, i);

		return RvUtil.Result.SUCCESS;
	}

	private void setChildOctree(@Nullable OctreeNode nodeChild, int index)
	{
		m_children[index] = nodeChild;
		// Keeps bit i of m_activeNodes equal to (m_children[i] != null); readers of getActiveNodes
		// rely on the mask matching the array.
		m_activeNodes = RvUtil.setBit8(m_activeNodes, index, nodeChild != null);
		if(nodeChild != null)
		{
			nodeChild.setNodeLocalId((byte) index);
		}
		// Depth, integer id and the flat child list all derive from the slot layout, so they are
		// refreshed on every slot change.
		recalcOctreeRelations();
	}

	private void recalcOctreeRelations()
	{
		// Order matters: depth first, then the id, which reads the parent's id and this node's
		// local id, then the flat list rebuilt from the slots.
		calcDepth();
		computeNodeID();
		recreateList();
	}

	@Override
	public boolean removeChild(@Nullable OctreeNode nodeChild)
	{
		if(nodeChild == null)
		{
			return false;
		}

		int i = getChildIndex(nodeChild);
		if(i == -1)
		{
			return false;
		}

		if(removeChild(i) == RvUtil.Result.SUCCESS)
		{
			return true;
		}

		return false;
	}

	@Override
	@Nullable
	public OctreeNode addChildThenGet(IOctreePayload payload)
	{
		// Children live at fixed octant slots, so an add without an explicit index 0..7 cannot
		// place the node; callers must use addChild(node, index).
		throw new NotImplementedException("Octree Nodes require an index.");
	}

	@Override
	public void removeChildren()
	{
		for(OctreeNode child : m_children)
		{
			// Iterates the array directly; empty slots pass null, which removeChild(OctreeNode)
			// rejects.
			removeChild(child);
		}
	}

	@Override
	protected int getChildIndex(@Nullable OctreeNode nodeChild)
	{
		return RvUtil.indexOf(m_children, nodeChild);
	}

	@Override
	public void moveToFront()
	{
		throw new NotImplementedException("Cannot move octree child nodes");
	}

	@Override
	public int moveToEnd()
	{
		throw new NotImplementedException("Cannot move octree child nodes");
	}

	@Override
	public int moveToIndex(int iSibling)
	{
		throw new NotImplementedException("Cannot move octree child nodes");
	}

	@Override
	public boolean moveToIndex(int iChildSrc, int iChildDest)
	{
		throw new NotImplementedException("Cannot move octree child nodes");
	}

	@Override
	public boolean swapChildren(int iChild1, int iChild2)
	{
		throw new NotImplementedException("Cannot move octree child nodes");
	}

	public static Function<RvBoundingBox, OctreeNode> getFactory()
	{
		return OctreeNode::new;
	}

	@Override
	public OctreeNode cloneBlank()
	{
		return new OctreeNode(new RvBoundingBox());
	}


}
