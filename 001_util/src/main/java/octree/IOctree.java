/*
 * Keeps an octree over a 3D bounding box and finds its nodes by id, by child-index path, by
 * volume, by point and by ray. A node path is a byte array whose first entry is 0 for the root and
 * whose later entries are child indices 0 to 7. getNodePathContainingPoint builds a path by
 * descending from the octree box centre, and getBoundingBox(byte[]) replays the same descent to
 * get that node's box. initialize builds the root from the union of the items' bounding
 * influences, then addModel stores each item in the nodes that getNodePaths picks. Most queries
 * need a root first and return null, 0 or a sentinel without one.
 */
package octree;

import algo.IRvRegion;

import app.IOctreePayload;
import app.project.RvProject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Points;
import tuples.Vectors;

import util.RvDebug;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvMessageManager;

import lorranix.RegionContainer;

public interface IOctree {
	
	
	/**
	 * Child indices, matching the offsets in getChildCenter. The first letter gives the x side (W
	 * negative, E positive), the second the y side (S negative, N positive), and the third the z
	 * side (B negative, T positive).
	 */
	int index_WSB = 0; 
	
	
	int index_ESB = 1; 
	int index_ENB = 2;
	int index_WNB = 3;
	int index_WST = 4; 
	int index_EST = 5; 
	int index_ENT = 6;
	int index_WNT = 7; 
	
	
	
	
	OctreeNode getRoot();
	OctreeNode setRoot(@NotNull OctreeNode rootNode);
	

	RvProject getProject();
	void setProject(RvProject p);

	/**
	 * Size of a node at the deepest depth present in the tree. With no root, getNodeSize gives
	 * positive infinity.
	 */
	default double getTinySize() {
		int depthMax = calcDepthMax();
		return 
				getNodeSize(depthMax);
	}	
	
	OctreeNode createNode(RvBoundingBox bb);
	default RvBoundingBox getOctreeBoundingBox(boolean bPreferEigenWhenAvailable) {
		return getRoot() != null ? 
				getRoot().getBoundingBox(bPreferEigenWhenAvailable) : null;
	}
	/**
	 * Ids are the root's "0" followed by the descendant part. Only the text after the leading "0"
	 * goes to getDescendant, so "0" passes an empty string.
	 */
	default OctreeNode getNodeById(String fullId) {
		if (getRoot() == null) {
			return null;
		}
		if (fullId == null || !fullId.startsWith("0")) {
			Rvlog.logger.warn("[OCTREE] attention, les id doivent commencer par 0. l'id fournie est " + fullId);
			return null;
		}
		String condensedId = fullId.substring(1);
		return getRoot().getDescendant(condensedId);
	}
	
	/**
	 * Returns false without touching nodeList when the root, the set or the volumes are missing.
	 * Otherwise matches are added to the caller's set.
	 */
	default boolean getConcernedNodes(List<RegionContainer> insideTheseVolumes, Set<OctreeNode> nodeList) {
		if (getRoot() == null || nodeList == null || RvUtil.isNullOrEmpty(insideTheseVolumes)) {
			return false;
		}
		getRoot().getConcernedNodes(
				insideTheseVolumes, nodeList);
		return true;
	}
	
	default List<OctreeNode> getConcernedNodes(double x, double y, double z) {
		return 
				getRoot() != null ? getRoot().getConcernedNodes(
								x, y, z) : null;
	}

	/**
	 * Counts the root plus all of its descendants, and gives 0 with no root.
	 */
	default long calcNumNodes() {
		return 
				getRoot() != null ? getRoot().getNumChildrenRecursive()+1 : 0;
	}
	/**
	 * Integer.MIN_VALUE stands for "no root" and is not a real depth.
	 */
	default int getDepth(double voxelSize) {
		return 
				getRoot() != null ? 
								getRoot().getDepth(voxelSize) : Integer.MIN_VALUE;
	}


	/**
	 * Gathers the leaf nodes touched by any volume, then adds up to nbParentsFromLeafNode
	 * ancestors of each one. For example, 2 adds the parent and grandparent and 0 adds none.
	 * Returns null without a root or volumes.
	 */
	default Set<OctreeNode> getNodesIntersectingVolumes (
			List<RegionContainer> volumes,
			int nbParentsFromLeafNode
			) {
		if (getRoot() == null ) {
			return null;
		}
		if (RvUtil.isNullOrEmpty(volumes)) {
			return null;
		}
		Set<OctreeNode> nodeList = new HashSet<>();
		for (RegionContainer volume : volumes) {
			getRoot().getConcernedLeafNodes(
					volume, 
					nodeList
							);
		}
		// A negative count means "climb to the root", because the loop then stops only when
		// getParent returns null.
		int nbParentsFromLeafNodeToConsider = nbParentsFromLeafNode < 0 ? Integer.MAX_VALUE : nbParentsFromLeafNode;
		Set<OctreeNode> ancestorsNodes = new HashSet<>();
		for (OctreeNode node : nodeList) {
			OctreeNode currNode = node;
			if (currNode == null) {
				continue;
			}
			for (int i = 0; i<nbParentsFromLeafNodeToConsider; i++) {
				currNode = currNode != null ? currNode.getParent() : null;
				if (currNode == null) {
					break;
				}
				ancestorsNodes.add(currNode);
			}
		}
		// Ancestors go into a separate set and are merged afterwards, because adding to nodeList
		// while iterating it would throw ConcurrentModificationException.
		nodeList.addAll(ancestorsNodes);
		return nodeList;
	}

	
	/**
	 * A path of length 1 is the root. Longer paths start from the octree box centre and its
	 * largest extent, move to each child centre and halve the size. For example, a box of size 8
	 * centred at the origin with path {0,6} gives centre (2,2,2), size 4, and a box from (0,0,0)
	 * to (4,4,4).
	 */
	default RvBoundingBox getBoundingBox(byte[] nodePath) {
		if (nodePath == null) {
			return null;
		}
		if (nodePath.length == 1) {
			return getRoot().getBoundingBox();
		}
		// start from octree center and size
		RvBoundingBox octreeBB = getOctreeBoundingBox(false);
		
		Points.Point3d center = octreeBB.center();
		double xc = center.x, yc = center.y, zc = center.z;
		double s = octreeBB.lengthMax();
		double[] childCenter = new double[3];
		for (int idepth = 1; idepth < nodePath.length; idepth++) {
			getChildCenter(nodePath[idepth], xc, yc, zc, s, childCenter);
			xc = childCenter[0];
			yc = childCenter[1];
			zc = childCenter[2];
			s = s * 0.5;
		}
		double hs = 0.5 * s;
		RvBoundingBox BB = new RvBoundingBox();
		BB.add(xc - hs, yc - hs, zc - hs);
		BB.add(xc + hs, yc + hs, zc + hs);

		return BB;
	}

	
	/** from 1 to 27 paths: the node containing the center and its overlapping neighbours
	 */
	default List<byte[]> getNodePaths(RvBoundingBox objBB) {
		if (getRoot() == null) {
			return null;
		}
		if (!RvBoundingBox.isValid(objBB)) {
			Rvlog.logger.error("RvModel3DOctree : bounding box is invalid ");
			return null;
		}
		// The embedding depth is measured against the size at absolute depth 0, then shifted by
		// the root's own depth to index into paths.
		double nodeSizeDepthZero = getNodeSize(0);
		int embeddingDepth = getDepth(objBB, nodeSizeDepthZero);
		
		
		// A near-zero object size gives MAX_VALUE from getDepth, so no path can be built.
		if (embeddingDepth == Integer.MAX_VALUE) {
			return null;
		}
		
		List<byte[]> retainedPaths = null;
		
		
		int depthRelatedToRoot = embeddingDepth - getRoot().getDepth();
		// The object is larger than the root, so only the root path {0} is returned.
		if (depthRelatedToRoot < 0) {
			retainedPaths = new ArrayList<>();
			byte[] path = new byte[1];
			path[0] = 0;
			retainedPaths.add(path);
			return retainedPaths;
		}
		Points.Point3d C = objBB.center();
		byte[] pathN0 = getNodePathContainingPoint (
				C.x, C.y, C.z, 
				depthRelatedToRoot);
		
		
		
		
		
		RvBoundingBox BBN0 = getBoundingBox(pathN0);
		if (!RvBoundingBox.isValid(BBN0)) {
			return null;
		}
		retainedPaths = new ArrayList<>();
		retainedPaths.add(pathN0);
		// The node containing the object's centre fully encloses the object, so no neighbours are
		// needed.
		if (BBN0.contains3_raw(objBB) == IRvRegion.IntersectState.INCLUDED) {
			return retainedPaths;
		}
		// Candidate neighbours sit one node size away on each axis, giving 26 points. Any point
		// outside the octree yields a null path and is skipped, and any neighbour box that
		// excludes the object is dropped, which leaves 1 to 27 paths.
		Points.Point3d N0C = BBN0.center(); 
		double seeblingSize = BBN0.lengthMax();
		for (int ix = -1; ix <= 1; ix++) {
			for (int iy = -1; iy <= 1; iy++) {
				for (int iz = -1; iz <= 1; iz++) {
					if (ix == 0 && iy == 0 && iz == 0) {
						continue;
					}
					byte[] pathSeebling = getNodePathContainingPoint (
							N0C.x + ix * seeblingSize, N0C.y + iy * seeblingSize, N0C.z + iz * seeblingSize, 
							depthRelatedToRoot
							);

					if (pathSeebling == null) {
						continue;
					}
					
					RvBoundingBox BBseebling = getBoundingBox(pathSeebling);
					if (!RvBoundingBox.isValid(BBseebling)) {
						continue;
					}
					if (BBseebling.contains3_raw(objBB) == IRvRegion.IntersectState.EXCLUDED) {
						continue;
					}
					retainedPaths.add(pathSeebling);
					
				}
			}
		}
		return retainedPaths;
	}
	
	/**
	 * An invalid box returns -1, which getNodePaths treats as larger than the root.
	 */
	private static int getDepth(RvBoundingBox objBB, double lengthDepth0) {
		if (!RvBoundingBox.isValid(objBB)) {
			return -1;
		}
		
		return getDepth(objBB.lengthMax(), lengthDepth0
				);
	}
	/**
	 * Returns the deepest depth whose node size is still at least length: floor(log2(lengthDepth0
	 * / length)). For example, 16 and 3 give log2(5.33), about 2.42, which floors to 2 (node size
	 * 4 ≥ 3). A length of 32 gives -1. A length equal to lengthDepth0 within EPSILON_FLOAT is
	 * forced to 0 to avoid rounding below it.
	 */
	static int getDepth(double length, double lengthDepth0) {
		if (Math.abs(length - lengthDepth0)<RvAlgoSettings.EPSILON_FLOAT) {
			return 0;
		}
		if (length < RvAlgoSettings.EPSILON) {
			return Integer.MAX_VALUE;
		}
		
		double scaleFactor = lengthDepth0 / length;
		int smallestEmbeddingDepth = (int) Math.floor(Math.log(scaleFactor) / RvUtilGeom.LN2);
		
		return smallestEmbeddingDepth;
	}
	
	
	/**
	 * Rounds length up to tinysize times the next power of two. For example, tiny 0.5 and length 3
	 * give log2(6), about 2.58, which ceils to 3, so the result is 0.5·8 = 4.
	 */
	private static double getNormalizedEmbeddingLength(double length, double tinysize) {
		double scaleFactor = length / tinysize;
		int smallestEmbeddingPowerOfTwo = (int) Math.ceil(Math.log(scaleFactor) / RvUtilGeom.LN2);
		return tinysize * Math.pow(2, smallestEmbeddingPowerOfTwo);
	}

	/**
	 * The child centre is a quarter of the parent size away on every axis, so the child box is
	 * half the parent's. For example, centre (0,0,0) with size 8 and index 5 gives (2,-2,2). An
	 * index outside 0 to 7 leaves childCenter unchanged.
	 */
	static void getChildCenter(byte childIndex, double xc, double yc, double zc, double size,
			@NotNull double[] childCenter) {
		double childHSize = 0.25 * size;
		switch (childIndex) {
		case 0:
			childCenter[0] = xc - childHSize;
			childCenter[1] = yc - childHSize;
			childCenter[2] = zc - childHSize;
			break;
		case 1:
			childCenter[0] = xc + childHSize;
			childCenter[1] = yc - childHSize;
			childCenter[2] = zc - childHSize;
			break;
		case 2:
			childCenter[0] = xc + childHSize;
			childCenter[1] = yc + childHSize;
			childCenter[2] = zc - childHSize;
			break;
		case 3:
			childCenter[0] = xc - childHSize;
			childCenter[1] = yc + childHSize;
			childCenter[2] = zc - childHSize;
			break;
		case 4:
			childCenter[0] = xc - childHSize;
			childCenter[1] = yc - childHSize;
			childCenter[2] = zc + childHSize;
			break;
		case 5:
			childCenter[0] = xc + childHSize;
			childCenter[1] = yc - childHSize;
			childCenter[2] = zc + childHSize;
			break;
		case 6:
			childCenter[0] = xc + childHSize;
			childCenter[1] = yc + childHSize;
			childCenter[2] = zc + childHSize;
			break;
		case 7:
			childCenter[0] = xc - childHSize;
			childCenter[1] = yc + childHSize;
			childCenter[2] = zc + childHSize;
			break;

		}
	}
	
	/**
	 * Returns null when the point lies outside the octree box. Otherwise each level picks the
	 * child from the signs of the offsets to the current centre, and a zero offset goes to the
	 * positive side. For example, a box of size 8 at the origin, point (1,-3,0.5) and depth 2 give
	 * child 5 (new centre (2,-2,2)), then child 0, so the path is {0,5,0}.
	 */
	private byte[] getNodePathContainingPoint(double x, double y, double z, int depth) {
		RvBoundingBox octreeBB = getOctreeBoundingBox(false);
		if (!RvBoundingBox.isValid(octreeBB) || !octreeBB.contains_raw(x, y, z)) {
			return null;
		}
		// start from octree center and size
		
		byte[] path = null;
		try {
			path = new byte[depth+1];
		}
		catch (Exception e) {
			Rvlog.logger.error("error in getNodePathContainingPoint");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		// The root entry is always 0, and depth 0 stops here with the root-only path.
		path[0] = 0;
		if (depth==0) {
			return path;
		}
		
		Points.Point3d center = octreeBB.center();
		double xc = center.x, yc = center.y, zc = center.z;
		double size = octreeBB.lengthMax();
		double[] childCenter = new double[3];
		
		for (int idepth = 1; idepth <= depth; idepth++) {
			byte childInd;
			double dx = x - xc;
			double dy = y - yc;
			double dz = z - zc;
			if (dz < 0) {
				if (dy < 0) {
					if (dx < 0) {
						childInd = 0;
					} else {
						childInd = 1;
					}
				} else {
					if (dx < 0) {
						childInd = 3;
					} else {
						childInd = 2;
					}
				}
			} else {
				if (dy < 0) {
					if (dx < 0) {
						childInd = 4;
					} else {
						childInd = 5;
					}
				} else {
					if (dx < 0) {
						childInd = 7;
					} else {
						childInd = 6;
					}
				}
			}
			path[idepth] = childInd;
			getChildCenter(childInd, xc, yc, zc, size, childCenter);
			xc = childCenter[0];
			yc = childCenter[1];
			zc = childCenter[2];
			size = size * 0.5;
		}
		return path;
	}

	
	/**
	 * The root fills a fresh set with the nodes crossed by the ray from eyeInDataSys along
	 * dirInDataSys.
	 */
	default Set<OctreeNode> getRayCastNodes(
			Points.Point3d eyeInDataSys,
			Vectors.Vector3d dirInDataSys) {
		if (getRoot() == null) {
			return null;
		}
		Set<OctreeNode> rayCastedNodes = new HashSet<>();
		getRoot().getRayCastNodes(
				eyeInDataSys, dirInDataSys, rayCastedNodes
				);
		return rayCastedNodes;
	}

	
	
	/**
	 * Node size halves per level below the root and doubles per level above it. With no root, it
	 * is infinite.
	 */
	default double getNodeSize(int depth) {
		OctreeNode root = getRoot(); 
		if (root == null) {
			return Double.POSITIVE_INFINITY;
		}
		return getNodeRelatedDimension(depth, root.getDepth(), root.getNodeSize());
	}

	default double getNodeGranularity(int depth) {
		OctreeNode root = getRoot(); 
		if (root == null) {
			return Double.POSITIVE_INFINITY;
		}
		return getNodeRelatedDimension(depth, root.getDepth(), root.getNodeGranularity());
	}
	/**
	 * rootDim / 2^(depth - rootDepth). For example, 16 at root depth 0 gives 2 at depth 3 and 32
	 * at depth -1.
	 */
	static double getNodeRelatedDimension(int depth, int rootDepth, double rootDim) {
		return rootDim/Math.pow(2d, (depth - rootDepth));
	}

	
	
	/**
	 * With no root, returns 0. Depth 0 is the floor of the maximum because the counter
	 * starts at 0.
	 */
	default int calcDepthMax() {
		AtomicInteger counter = new AtomicInteger();
		OctreeNode root = getRoot();
		if (root == null) {
			return counter.get();
		}
		// The AtomicInteger is only a mutable holder the lambda can update. It keeps the largest
		// getDepth seen among the walked nodes.
		root.walkDescendants(node -> {counter.getAndUpdate(currentMax -> Math.max(currentMax, node.getDepth()));return true;});
		return counter.get();
	}
	
	
	/**
	 * Each path is turned into an actual node, created when bCreateIfNotExists is set. The set
	 * merges paths that stop at the same existing ancestor.
	 */
	default Set<OctreeNode> getNodes(
			RvBoundingBox itemBB, 
			boolean bCreateIfNotExists,
			boolean bLimitToTinysize
			) {
		

		if (!RvBoundingBox.isValid(itemBB)) {
			return null;
		}
		
		
		List<byte[]> retainedPaths = getNodePaths(itemBB);
		if (RvUtil.isNullOrEmpty(retainedPaths)) {
			return null;
		}
		Set<OctreeNode> nodes = new HashSet<>();
		for (byte[] path : retainedPaths) {
			OctreeNode node = getAllowedNodeByPath(
					path, bCreateIfNotExists,
					bLimitToTinysize);
			if (node!=null) {
				nodes.add(node);
			}
		}
		return nodes;
	}
	@Nullable 
	default Set<OctreeNode> getNodes(
			@Nullable IRvOctreeComponent comp, 
			boolean bCreateIfNotExists,
			boolean bLimitToTinysize
			) {
		// Uses the component's bounding influence as its extent. The "no node found" case is
		// logged only in the development environment.
		if (comp == null) {
			return null;
		}
		// bounding box of model in scene system
		if (!RvBoundingBox.isValid(comp.getBoundingInfluence())) {
			Rvlog.logger.error("RvModel3DOctree : bounding influence is invalid for item "
					+(comp.getUserDataType() !=null ? comp.getUserDataType() : "") 
					+ (comp.getName() != null ? comp.getName() : ""));
			return null;
		}
		
		Set<OctreeNode> nodes = getNodes(
				comp.getBoundingInfluence(), 
				bCreateIfNotExists,
				bLimitToTinysize);
		if (RvUtil.isNullOrEmpty(nodes)) {
			if (RvDebug.isDevelopmentEnvironment()) {
				Rvlog.logger.error("RvModel3DOctree : no node found to store item {} '{}' (ID={}) of bounding influence {} (size max {})", 
						comp.getUserDataType(), 
						comp.getName(), 
						comp.id(),
						comp.getBoundingInfluence(),
						comp.getBoundingInfluence().lengthMax());
			}
			return null;
		}
		
		return nodes;
		
	}

	/**
	 * Follows the child indices from the root. When a child is not returned, the deepest node
	 * reached so far is returned, so the result can be shallower than the path. After a caught
	 * exception, the node reached at that point is returned.
	 */
	default OctreeNode getAllowedNodeByPath(byte[] path, boolean bCreateIfNotExists, boolean bLimitToTinysize) {
		if (path == null) {
			return null;
		}
		if (path.length==1) {
			return getRoot();
		}
		OctreeNode currnode = getRoot();
		OctreeNode smallestValidNode = getRoot();
		try {
			for (int idepth = 1; idepth < path.length; idepth++) {
				byte childInd = path[idepth];
				currnode = currnode.getChild(childInd, bCreateIfNotExists, bLimitToTinysize);
				if (currnode == null) {
					return smallestValidNode;
				} else {
					smallestValidNode = currnode;
				}	
			}			
		} catch (Exception e) {
			Rvlog.logger.error("error in getNodeByPath");
			Rvlog.logger.error(Rvlog.toString(e));
		}

		
		return currnode;

	}
	
	
	
	/**
	 * Nodes along the paths are created as needed. Only nodes whose payload is an
	 * RvComponentPayload receive the object, but true is returned whenever some node was found.
	 */
	default boolean addModel(IRvOctreeComponent obj, boolean bLimitToTinysize) {
		Set<OctreeNode> concernedNodes = getNodes(
				obj.getBoundingInfluence(), true, bLimitToTinysize);
		if (RvUtil.isNullOrEmpty(concernedNodes)) {
			return false;
		}
		
		IOctreePayload payload;
		for (OctreeNode node : concernedNodes) {
			if (!((payload = node.getPayload()) instanceof RvComponentPayload)) {
				continue;
			}
			
			RvComponentPayload p = (RvComponentPayload) payload;
			p.addModel(obj);
		}
		
		return true;
	}

	default void initRoot(RvBoundingBox boundingBox) {
		setRoot(createNode(boundingBox));
	}

	/** the bounding box of items is added to (while adding items)
	 *  This function decorates the bounding box in order to have a size a power of 2, multiple of tiny size
	 */
	default void initialize(List<IRvOctreeComponent> allItems, boolean bLimitToTinysize) {
		
		
		// Empty input leaves any existing root untouched.
		if (RvUtil.isNullOrEmpty(allItems)) {
			return;
		}
		
		
		// Invalid influences are skipped. If none is valid, the union stays invalid and the method
		// returns before replacing the root.
		RvBoundingBox highestLevelBB = new RvBoundingBox();
		for (IRvOctreeComponent item : allItems) {
			RvBoundingBox itemBB = item.getBoundingInfluence();
			if (RvBoundingBox.isValid(
					itemBB)) {
				highestLevelBB.add(
						itemBB
						);
			}
		}
		
		if (!highestLevelBB.isValid()) {
			return;
		}

		// adjustedBB is a bounding box with center on highestLevelBB center 
		// with largest extent a power of 2 times the tiny size
		RvBoundingBox adjustedBB = getNormalizedBoundingBox(
				highestLevelBB,
				
				
				getTinySize()
				);
		

		// getTinySize was evaluated against the root present before this call. With no root it is
		// infinite, so the new root keeps the union's own largest extent. The root is replaced
		// first so that addModel places items in the new tree.
		initRoot(adjustedBB);
		for (IRvOctreeComponent item : allItems) {
			addModel(
					
					item, 
					
					
					bLimitToTinysize
					);
		}
	}
	
	
	
	/** the bounding box is prepared in order to have
	 * an extent power of 2 the tiny size, and with same center
	 */
	static RvBoundingBox getNormalizedBoundingBox(RvBoundingBox boundingBox, double tinySize) {
		if (!RvBoundingBox.isValid(boundingBox)) {
			return null;
		}
		Points.Point3d C = boundingBox.center();
		
		double size = boundingBox.lengthMax(); 
		
		// A tiny size that is zero, negative or infinite keeps the plain largest extent. In every
		// case the box is rebuilt around the original centre.
		if (tinySize > 0 && tinySize != Double.POSITIVE_INFINITY) {
			size = getNormalizedEmbeddingLength(boundingBox.lengthMax(), tinySize);
		}
		
		return new RvBoundingBox(C, size);
	}


	/**
	 * Lists one description per node, root included. The filter keeps only nodes whose
	 * RvComponentPayload has models. With no root, the list holds the single "NO ROOT NODE" line.
	 */
	default List<String> getMyDescriptionAsList(boolean bOnlyNodesWithModels) {
		List<String> lines = new ArrayList<>();
		if (getRoot() == null) {
			lines.add("NO ROOT NODE");
			return lines;
		}
		getRoot().forAllNodesRecursiveIncludingMe(
				node -> {
					if (bOnlyNodesWithModels) {
						IOctreePayload payload;
						if (!((payload = node.getPayload()) instanceof RvComponentPayload
								)) {
							return;
						}
						RvComponentPayload p = (RvComponentPayload) payload;
						if (!p.hasModels()) {
							return;
						}
					}
					lines.add(
							node.getMyDescription()
							);
				});
		
		return lines;
	}


	/**
	 * Joins the lines from getMyDescriptionAsList with newlines.
	 */
	default String getMyDescription(boolean bOnlyNodesWithModels) {
		List<String> lines = getMyDescriptionAsList(bOnlyNodesWithModels);
		return String.join(
				"\n", 
				lines
				)
				;
	}

	/**
	 * Returns an empty set rather than null when there is no root.
	 */
	@NotNull
	default Set<IRvOctreeComponent> getPossibleRayCastItems(Points.Point3d eyeInDataSys, Vectors.Vector3d dirInDataSys) {
		if (getRoot() == null) {
			return new HashSet<>();
		}
		return getRoot().getPossibleRayCastItems(
				eyeInDataSys,
				dirInDataSys
				);
	}

	/**
	 * Root problems (null, invalid box, path other than {0}) log one message and stop the check.
	 * Each descendant is checked for path length equal to 1 plus its depth below the root, a valid
	 * box, and a largest extent equal to the root size / 2^relative depth within EPSILON_FLOAT.
	 * For example, a root of 8 expects 2 at relative depth 2.
	 */
	default void doSanityCheck(@NotNull RvMessageManager msgMgr) {
		String rootKey = "ROOT";
		String structureKey = "STRUCTURE";
		OctreeNode root = getRoot();
		if (root == null) {
			msgMgr.logMessage(rootKey, "Root is null");
			return;
		}
		
		RvBoundingBox rootBB = root.getBoundingBox();
		if (!RvBoundingBox.isValid(rootBB)) {
			msgMgr.logMessage(rootKey, "Root bounding box is invalid");
			return;
		}
		double rootSize = rootBB.lengthMax();
		int rootDepth = root.getDepth();
		List<Byte> path0 = root.getPath();
		if (path0 == null || path0.size()!=1 || path0.get(0)!=0) {
			msgMgr.logMessage(rootKey, "Root path is invalid");
			return;
		}
		
		
		root.forAllChildrenRecursive(
				node -> {
					List<Byte> path = node.getPath();
					int depth = node.getDepth();
					int depthRelatedToRoot = depth - rootDepth;
					if (path.size()!=1+depthRelatedToRoot) {
						msgMgr.logMessage(structureKey, 
								"Path is invalid for node " + node.getMyDescription());
						// Returning from the lambda skips only this node's remaining checks, and
						// the walk goes on to the other nodes.
						return;
					}
					RvBoundingBox bb = node.getBoundingBox();
					
					if (!RvBoundingBox.isValid(bb)) {
						msgMgr.logMessage(structureKey, 
								"Bounding box is invalid for node " + node.getMyDescription());
						return;
					}
					
					double nodeSize = bb.lengthMax();
					double expectedNodeSize = rootSize/Math.pow(2, depthRelatedToRoot);
					if (Math.abs(expectedNodeSize-nodeSize) > RvAlgoSettings.EPSILON_FLOAT) {
						msgMgr.logMessage(structureKey, 
								"nodeSize (=" + nodeSize + ") is invalid (expected=" + expectedNodeSize + ") for node " + node.getMyDescription());
						return;
					}
					
				});
		
		
		
		
	}
}
