/*
 * Defines an octree contract whose default methods place, find and query cubic nodes under a root
 * node that the implementing class stores. A node is addressed by a byte path: element 0 stands
 * for the root and each later byte is a child index 0–7. getNodePathContainingPoint builds a path
 * by comparing a point with the current center on each axis, and getBoundingBox(byte[]) rebuilds
 * the cube from a path by halving the side at each step. Storing a component runs addModel, then
 * getNodes, getNodePaths and getAllowedNodeByPath, so the component lands in the node at the depth
 * its bounding influence fits plus any same-depth neighbours it overlaps. initialize builds the
 * root from the union of the items' influences and then inserts every item, and many queries
 * return null when no root is set.
 */
package octree;

import algo.IRvRegion;

import app.project.RvProject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Point3;
import tuples.Points;
import tuples.Vectors;

import util.RvDebug;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvMessageManager;

import lorranix.RegionContainer;

public interface IRvOctree {
	// -------------------- ABSTRACT -------------------------------------------
	public RvOctreeNode getRoot();
	public RvOctreeNode setRoot(RvOctreeNode v);

	public RvProject getProject();
	public void setProject(RvProject _model);

	/**
	 * Used by initialize as the unit the root side is rounded to; a value that is not positive, or
	 * that is infinite, keeps the raw box size.
	 */
	public double getTinySize();
	/**
	 * Called by initialize for the root and by createNode(x, y, z, ...) for each missing child,
	 * with the box the new node must cover.
	 */
	public RvOctreeNode createNode(RvBoundingBox childBB);

	// --------------------------- INDEXES ---------------------------------------------
	// Index d'un enfant : bit 0 = x (E), bit 1 = x xor y (N), bit 2 = z (T)
	public static final int index_WSB = 0;
	/**
	 * Per getChildCenter, indices 0–3 have lower z and 4–7 higher z, and within each group the
	 * order runs around the square: 0 is -x-y, 1 is +x-y, 2 is +x+y, 3 is -x+y. So index 2 (ENB)
	 * sits at +x +y -z and index 6 at +x +y +z.
	 */
	public static final int index_ESB = 1;
	public static final int index_ENB = 2;
	public static final int index_WNB = 3;
	public static final int index_WST = 4;
	public static final int index_EST = 5;
	public static final int index_ENT = 6;
	public static final int index_WNT = 7;

	// -------------------- COMMON METHODS -------------------------------------
	/**
	 * position globale de la boundingBox de l'octree (celle de la racine).
	 *
	 * @param bPreferEigenWhenAvailable
	 * @return null si la racine n'existe pas
	 */
	public default RvBoundingBox getOctreeBoundingBox(boolean bPreferEigenWhenAvailable) {
		// The flag is passed unchanged to the root, so both variants of the root box can be
		// requested.
		return getRoot() != null ? getRoot().getBoundingBox(bPreferEigenWhenAvailable) : null;
	}

	/**
	 * L'id complet est du genre 011012, où : <br>
	 * - le premier 0 est la racine. <br>
	 * - les caractères suivants désignent les descendants successifs.
	 *
	 * @param fullId
	 * @return
	 */
	public default RvOctreeNode getNodeById(String fullId) {
		if (getRoot() == null) {
			return null;
		}

		// The leading "0" is the root itself and is stripped before descending, so "0" yields
		// getDescendant("") and "011012" yields getDescendant("11012").
		if (fullId == null || !fullId.startsWith("0")) {
			Rvlog.logger.warn("[OCTREE] attention, les id doivent commencer par 0. l'id fournie est " + fullId);
			return null;
		}
		return getRoot().getDescendant(fullId.substring(1));
	}

	/**
	 * Returns false only when there is no root; otherwise it fills the caller's set, starting at
	 * the root's depth with -1 as the second bound, the same bounds that
	 * getNodesPossiblyIntersectingVolumes(List) uses.
	 */
	public default boolean getConcernedNodes(Predicate<RvOctreeNode> conditionOnNodeAndChildren,
			Set<RvOctreeNode> nodeList) {
		if (getRoot() == null) {
			return false;
		}
		getRoot().getConcernedNodes(conditionOnNodeAndChildren, getRoot().getDepth(), -1, nodeList);
		return true;
	}

	/**
	 * recherche les nodes pouvant intersecter l'un des volumes.
	 *
	 * @param volumes
	 * @return
	 */
	public default Set<RvOctreeNode> getNodesPossiblyIntersectingVolumes(List<RegionContainer> volumes) {
		if (getRoot() == null) {
			return null;
		}

		// Built with bAssumeOkIfNoVolume set to true, so a null or empty volume list admits every
		// node whose box is valid.
		Predicate<RvOctreeNode> conditionPossiblyIntersects = IRvOctree
				.getPredicatePossiblyIntersectsAnyVolume(volumes, true);
		Set<RvOctreeNode> nodeList = new HashSet<>();
		getRoot().getConcernedNodes(conditionPossiblyIntersects, getRoot().getDepth(), -1, nodeList);
		return nodeList;
	}

	/**
	 * A node with an invalid box is rejected even when no volume is given; otherwise the test
	 * succeeds at the first volume whose intersectsPossibly reports true for the node's
	 * eigen-preferred box.
	 */
	static private Predicate<RvOctreeNode> getPredicatePossiblyIntersectsAnyVolume(List<RegionContainer> volumes,
			boolean bAssumeOkIfNoVolume) {

		Predicate<RvOctreeNode> conditionOnNode = node -> {
			RvBoundingBox bb = node.getBoundingBox(true);
			if (!RvBoundingBox.isValid(bb)) {
				return false;
			}
			if (RvUtil.isNullOrEmpty(volumes)) {
				return bAssumeOkIfNoVolume;
			}

			for (RegionContainer aVolume : volumes) {
				if (aVolume.intersectsPossibly(bb, node.getProject())) {
					return true;
				}
			}
			return false;
		};
		return conditionOnNode;
	}


	public default List<RvOctreeNode> getNodesContaining(double x, double y, double z) {
		if (getRoot() == null) {
			return null;
		}

		return getRoot().getConcernedNodes(x, y, z);
	}

	public default List<RvOctreeNode> getConcernedNodes(@NotNull Point3 P) {
		return getNodesContaining(P.xd(), P.yd(), P.zd());
	}

	public default long calcNumNodes() {
		// Adds one so that the root is counted together with its descendants; an empty tree counts
		// 0.
		return getRoot() != null ? getRoot().countDescendants() + 1 : 0;

	}

	public default int getDepth(double voxelSize) {
		// Integer.MIN_VALUE is the sentinel for "no root", not a real depth.
		return getRoot() != null ? getRoot().getDepth(voxelSize) : Integer.MIN_VALUE;
	}

	/**
	 * Collects the leaves that match, then widens the set with up to nbParentsFromLeafNode
	 * ancestors of each leaf. A value of 0 adds none, 1 adds each leaf's parent, and any negative
	 * value climbs all the way to the root.
	 */
	public default Set<RvOctreeNode> getConcernedLeafNodes(Predicate<RvOctreeNode> conditionOnNode,
			int nbParentsFromLeafNode) {
		if (getRoot() == null) {
			return null;
		}
		Set<RvOctreeNode> nodeList = new HashSet<>();
		getRoot().getConcernedLeafNodes(conditionOnNode, nodeList);
		int nbParentsFromLeafNodeToConsider = nbParentsFromLeafNode < 0 ? Integer.MAX_VALUE : nbParentsFromLeafNode;

		// Ancestors are gathered in a separate set and merged after the loop, because adding to
		// nodeList while iterating over it would throw ConcurrentModificationException.
		Set<RvOctreeNode> ancestorsNodes = new HashSet<>();
		for (RvOctreeNode node : nodeList) {
			RvOctreeNode currNode = node;
			if (currNode == null) {
				continue;
			}
			for (int i = 0; i < nbParentsFromLeafNodeToConsider; i++) {
				currNode = currNode != null ? currNode.getParent() : null;
				if (currNode == null) {
					break;
				}
				ancestorsNodes.add(currNode);
			}
		}
		nodeList.addAll(ancestorsNodes);
		return nodeList;
	}

	public default Set<RvOctreeNode> getLeafNodesPossiblyIntersectingVolumes(List<RegionContainer> volumes,
			int nbParentsFromLeafNode) {
		Predicate<RvOctreeNode> conditionPossiblyIntersects = getPredicatePossiblyIntersectsAnyVolume(volumes, true);
		return getConcernedLeafNodes(conditionPossiblyIntersects, nbParentsFromLeafNode);
	}

	public default Set<RvOctreeNode> getNodesPossiblyIntersectingVolumes(int ofThisDepth, int toThisDepthIncluded,
			List<RegionContainer> volumes) {
		if (getRoot() == null) {
			return null;
		}

		Predicate<RvOctreeNode> conditionPossiblyIntersects = getPredicatePossiblyIntersectsAnyVolume(volumes, true);
		Set<RvOctreeNode> nodeList = new HashSet<>();
		// Unlike the single-argument overload, the caller chooses both depth bounds here.
		getRoot().getConcernedNodes(conditionPossiblyIntersects, ofThisDepth, toThisDepthIncluded, nodeList);

		return nodeList;
	}

	/**
	 * nodePath commence par 0.
	 *
	 * @param nodePath
	 * @return
	 */
	public default RvBoundingBox getBoundingBox(byte[] nodePath) {
		// Pure arithmetic on the root cube: no node is visited, so a path may describe a node that
		// does not exist yet.
		if (nodePath == null) {
			return null;
		}
		// A one-byte path is the root itself, so its stored box is returned.
		if (nodePath.length == 1) {
			return getRoot().getBoundingBox();
		}

		RvBoundingBox octreeBB = getOctreeBoundingBox(false);
		// La borne de l'octree est un cube
		Points.Point3d center = octreeBB.center();
		double xc = center.x;
		double yc = center.y;
		double zc = center.z;

		// s is the side of the node reached so far. Example: a root of side 8 centered at the
		// origin with path {0, 6} moves the center by 0.25*8 = 2 to (2,2,2), halves s to 4 and
		// yields the box [0,4] on each axis.
		double s = octreeBB.lengthMax();
		double[] childCenter = new double[3]; // used to get a child node center
		for (int idepth = 1; idepth < nodePath.length; idepth++) {
			getChildCenter(nodePath[idepth], xc, yc, zc, s, childCenter);
			xc = childCenter[0];
			yc = childCenter[1];
			zc = childCenter[2];
			s *= 0.5;
		}

		double hs = 0.5 * s;
		RvBoundingBox BB = new RvBoundingBox();
		BB.add(xc - hs, yc - hs, zc - hs);
		BB.add(xc + hs, yc + hs, zc + hs);
		return BB;
	}

	/**
	 * si une boite déborde hors de son node, alors elle doit également figurer dans
	 * les nodes voisins de même profondeur. Il y a au moins un node, et au plus 27.
	 *
	 * @return paths des nodes retenus. La longueur de chaque path est équivalente.
	 *         S'il n'y en a qu'un, l'objet est complètement contenu dans ce node.
	 *         S'il y en a plus d'un, alors il déborde. Un path commence par 0 (la
	 *         racine) et sa longueur dépend de la profondeur estimée de la boîte.
	 */
	public default List<byte[]> getNodePaths(RvBoundingBox objBB) {
		// Picks the depth whose node side is the smallest that still holds the box. Since such a
		// node is at least as large as the box, the box can spill only into that node's 26
		// same-depth neighbours, which the 3x3x3 loop checks.
		if (getRoot() == null) {
			return null;
		}

		if (!RvBoundingBox.isValid(objBB)) {
			Rvlog.logger.error("IRvOctree : bounding box is invalid ");
			return null;
		}

		// This is the side a node would have at absolute depth 0, taken from the root's size and
		// depth, so the depth found below is absolute.
		double nodeSizeDepthZero = getNodeSize(0);
		List<byte[]> retainedPaths = null;
		// Example: a depth-0 side of 16 and a box side of 3 give floor(log2(16/3)) = floor(2.41) =
		// 2, a node side of 4 that is at least 3. Integer.MAX_VALUE marks a box that is nearly a
		// point, and no path is returned.
		int embeddingDepth = getDepth(objBB, nodeSizeDepthZero);
		if (embeddingDepth == Integer.MAX_VALUE) {
			return null;
		}
		// This turns the absolute depth into a count of steps below the root, which is the length
		// of the path minus one.
		int depthRelatedToRoot = embeddingDepth - getRoot().getDepth();
		if (depthRelatedToRoot < 0) {
			// La bounding box est trop grosse pour être contenue dans un node.
			// A partir du moment où c'est le cas, on considère que root contient tout
			retainedPaths = new ArrayList<>();
			byte[] path = new byte[1];
			path[0] = 0;
			retainedPaths.add(path);
			return retainedPaths;
		}

		Points.Point3d C = objBB.center();

		// Recherche du node contenant le centre de la boite
		byte[] pathN0 = getNodePathContainingPoint(C.x, C.y, C.z, depthRelatedToRoot);
		RvBoundingBox BBN0 = getBoundingBox(pathN0);
		if (!RvBoundingBox.isValid(BBN0)) {
			return null;
		}
		retainedPaths = new ArrayList<>();
		retainedPaths.add(pathN0);
		// The node holding the box center is always kept; when it fully contains the box, no
		// neighbour needs checking.
		if (BBN0.contains3_raw(objBB) == IRvRegion.IntersectState.INCLUDED) {
			/* La BB du node contient entiérement celle de l'objet. */
			return retainedPaths;
		}

		Points.Point3d N0C = BBN0.center();
		double seeblingSize = BBN0.lengthMax();

		for (int ix = -1; ix <= 1; ix++)
			for (int iy = -1; iy <= 1; iy++)
				for (int iz = -1; iz <= 1; iz++) {
					if (ix == 0 && iy == 0 && iz == 0) {
						continue;
					}
					// Neighbour centers are one node side away on each axis. Points outside the
					// root cube give a null path, so neighbours beyond the octree edge are
					// skipped.
					byte[] pathSeebling = getNodePathContainingPoint(N0C.x + ix * seeblingSize,
							N0C.y + iy * seeblingSize, N0C.z + iz * seeblingSize, depthRelatedToRoot);
					if (pathSeebling != null) {
						RvBoundingBox BBseebling = getBoundingBox(pathSeebling);
						// Any neighbour that is not EXCLUDED is kept, including ones the box only
						// partly overlaps.
						if (RvBoundingBox.isValid(BBseebling)
								&& BBseebling.contains3_raw(objBB) != IRvRegion.IntersectState.EXCLUDED) {
							retainedPaths.add(pathSeebling);
						}
					}
				}
		return retainedPaths;
	}

	/**
	 * trouve la profondeur la plus grande dont la taille de node peut contenir la
	 * bounding box.
	 *
	 * @param objBB
	 * @param lengthDepth0
	 * @return -1 si la bounding box est invalide
	 */
	static private int getDepth(RvBoundingBox objBB, double lengthDepth0) {
		if (!RvBoundingBox.isValid(objBB)) {
			return -1;
		}

		return getDepth(objBB.lengthMax(), lengthDepth0);
	}

	/**
	 * Returns floor(log2(lengthDepth0 / length)), the deepest depth whose halved side is still at
	 * least length. A length larger than lengthDepth0 gives a negative depth.
	 */
	public static int getDepth(double length, double lengthDepth0) {
		// A length equal to the depth-0 side within EPSILON_FLOAT returns 0 directly. Without
		// this, a length that is a hair larger would give a log slightly below zero, floor it to
		// -1, and push the box up one level.
		if (Math.abs(length - lengthDepth0) < RvAlgoSettings.EPSILON_FLOAT) {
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
	 * Returns the smallest tinysize * 2^k that is at least length, where k may be negative.
	 * Example: tinysize 0.5 and length 3 give ceil(log2 6) = 3, so 0.5*8 = 4; length 0.2 gives
	 * ceil(log2 0.4) = -1, so 0.25.
	 */
	static public double getNormalizedEmbeddingLength(double length, double tinysize) {
		double scaleFactor = length / tinysize;
		int smallestEmbeddingPowerOfTwo = (int) Math.ceil(Math.log(scaleFactor) / RvUtilGeom.LN2);
		return tinysize * Math.pow(2, smallestEmbeddingPowerOfTwo);
	}

	/**
	 * calcule le centre de l'enfant d'index childIndex d'un node cubique.
	 *
	 * @param childIndex
	 * @param xc
	 * @param yc
	 * @param zc
	 * @param size
	 * @param childCenter rempli avec le centre de l'enfant
	 */
	static public void getChildCenter(byte childIndex, double xc, double yc, double zc, double size,
			@NotNull double[] childCenter) {

		// A child's center sits a quarter of the parent's side from the parent's center on each
		// axis, which is half the child's own side. An index outside 0–7 matches no case and
		// leaves childCenter unchanged.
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

	public default byte[] getNodePathContainingPoint(double x, double y, double z, int depth) {
		RvBoundingBox octreeBB = getOctreeBoundingBox(false);
		// Returns null when the root box is invalid or does not contain the point, so callers can
		// treat null as "outside the octree".
		if (RvBoundingBox.isValid(octreeBB) && octreeBB.contains_raw(x, y, z)) {
			byte[] path = null;
			try {
				// A negative depth makes the array allocation throw NegativeArraySizeException; it
				// is caught here and turned into a null result.
				path = new byte[depth + 1];
			} catch (Exception e) {
				Rvlog.logger.error("error in getNodePathContainingPoint");
				Rvlog.logger.error(Rvlog.toString(e));
				return null;
			}
			path[0] = 0;
			if (depth == 0) {
				return path;
			}
			/*
			 * à ce stade, on affine la zone vers laquelle le point est le plus susceptible
			 * de se trouver.
			 */
			Points.Point3d center = octreeBB.center();
			// La borne de l'octree est un cube
			double xc = center.x;
			double yc = center.y;
			double zc = center.z;

			double size = octreeBB.lengthMax();
			double[] childCenter = new double[3]; // used to get a child node center
			for (int idepth = 1; idepth <= depth; idepth++) {

				double dx = x - xc;
				double dy = y - yc;
				double dz = z - zc;
				byte childInd;
				// The comparisons are strict, so a point lying exactly on a center plane goes to
				// the positive side. The index mapping matches getChildCenter, so the path fed
				// back to getBoundingBox(byte[]) gives the cube that holds the point.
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
				// The size is halved only after getChildCenter has used the parent's side to
				// offset the center.
				size *= 0.5;
			}
			return path;
		}
		return null;
	}


	public default Set<RvOctreeNode> getRayCastNodes(Points.Point3d eyeInDataSys, Vectors.Vector3d dirInDataSys,
			@Nullable Predicate<RvOctreeNode> predicate) {
		if (getRoot() == null) {
			return null;
		}
		Set<RvOctreeNode> rayCastedNodes = new HashSet<>();
		// The predicate may be null and is passed to the root unchanged.
		getRoot().getRayCastNodes(eyeInDataSys, dirInDataSys, predicate, rayCastedNodes);
		return rayCastedNodes;
	}

	public default double getNodeSize(int depth) {
		RvOctreeNode root = getRoot();
		if (root == null) {
			return Double.POSITIVE_INFINITY;
		}

		// An empty tree reports an infinite size, so any finite object looks small enough relative
		// to it.
		return getNodeRelatedDimension(depth, root.getDepth(), root.getNodeSize());
	}

	public default double getNodeGranularity(int depth) {
		RvOctreeNode root = getRoot();
		if (root == null) {
			return Double.POSITIVE_INFINITY;
		}

		return getNodeRelatedDimension(depth, root.getDepth(), root.getNodeGranularity());
	}

	/**
	 * Example: a root at depth 0 with dimension 16 gives 4 at depth 2, and 32 at depth -1; a root
	 * at depth 3 with side 2 gives 2/2^-3 = 16 at depth 0, which is how getNodePaths gets its
	 * depth-0 size.
	 */
	static public double getNodeRelatedDimension(int depth, int rootDepth, double rootDim) {
		return rootDim / Math.pow(2, (depth - rootDepth));
	}

	/**
	 * The AtomicInteger acts as a mutable holder the lambda can update, since a captured local
	 * must be effectively final. It starts at 0, so the result is never below 0.
	 */
	static public int calcDepthMax(@NotNull RvOctreeNode root) {
		AtomicInteger counter = new AtomicInteger();
		root.walkDescendants(node -> {
			counter.getAndUpdate((currentMax) -> Math.max(currentMax, node.getDepth()));
			return true;
		});
		return counter.get();
	}

	/**
	 * Boxes whose longest side is below EPSILON_FLOAT are refused before any path work is done.
	 */
	public default Set<RvOctreeNode> getNodes(RvBoundingBox itemBB, boolean bCreateIfNotExists, boolean bLimitToTinysize) {
		if (!RvBoundingBox.isValid(itemBB) || itemBB.lengthMax() < RvAlgoSettings.EPSILON_FLOAT) {
			return null;
		}
		List<byte[]> retainedPaths = getNodePaths(itemBB);
		if (RvUtil.isNullOrEmpty(retainedPaths)) {
			return null;
		}
		// A set is used because several paths can resolve to the same shallower node when
		// getAllowedNodeByPath stops early, and each node should appear once.
		Set<RvOctreeNode> nodes = new HashSet<>();
		for (byte[] path : retainedPaths) {
			RvOctreeNode node = getAllowedNodeByPath(path, bCreateIfNotExists, bLimitToTinysize);
			if (node != null) {
				nodes.add(node);
			}
		}

		return nodes;
	}

	@Nullable
	public default Set<RvOctreeNode> getNodes(@Nullable IRvOctreeComponent comp, boolean bCreateIfNotExists,
			boolean bLimitToTinysize) {
		if (comp == null) {
			return null;
		}
		// An invalid or near-zero influence is logged as a warning and no lookup is made.
		if (!RvBoundingBox.isValid(comp.getBoundingInfluence())
				|| comp.getBoundingInfluence().lengthMax() < RvAlgoSettings.EPSILON_FLOAT) {
			Rvlog.logger.warn("RvModel3DOctree : bounding influence is invalid for item "
					+ (comp.getUserDataType() != null ? (comp.getUserDataType()) : "")
					+ (comp.getName() != null ? comp.getName() : ""));
			return null;
		}

		Set<RvOctreeNode> nodes = getNodes(comp.getBoundingInfluence(), bCreateIfNotExists, bLimitToTinysize);
		if (RvUtil.isNullOrEmpty(nodes)) {
			// An empty lookup result is logged as an error only in a development environment;
			// callers get null in every case.
			if (RvDebug.isDevelopmentEnvironment()) {
				Rvlog.logger.error(
						"RvModel3DOctree : no node found to store item {} '{}' (ID={}) of bounding influence {} (size max {})",
						comp.getUserDataType(), comp.getName(), comp.id(), comp.getBoundingInfluence(),
						comp.getBoundingInfluence().lengthMax());
			}
			return null;
		}
		return nodes;

	}

	/**
	 * Dans certains cas l'arborescence ne va pas aussi loin que prévu : on renvoie
	 * alors le node existant le plus profond le long du path.
	 *
	 * @param path
	 * @param bCreateIfNotExists
	 * @param bLimitToTinysize
	 * @return
	 */
	public default RvOctreeNode getAllowedNodeByPath(byte[] path, boolean bCreateIfNotExists, boolean bLimitToTinysize) {
		if (path == null) {
			return null;
		}
		if (path.length == 1) {
			return getRoot();
		}

		RvOctreeNode currnode = getRoot();
		try {
			RvOctreeNode smallestValidNode = getRoot();
			for (int idepth = 1; idepth < path.length; idepth++) {
				byte childInd = path[idepth];
				currnode = currnode.getChild(childInd, bCreateIfNotExists, bLimitToTinysize);
				if (currnode == null) {
					return smallestValidNode;
				}
				smallestValidNode = currnode;
			}
		} catch (Exception e) {
			Rvlog.logger.error("error in getNodeByPath");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return currnode;
	}

	/**
	 *
	 * @param obj
	 * @param bLimitToTinysize
	 * @return true ssi on a pu ajouter le composant parmi les éléments de l'octree.
	 */
	public default boolean addModel(IRvOctreeComponent obj, boolean bLimitToTinysize) {

		// There are two refusals, each returning false: an invalid influence is logged as an
		// error, and an influence below EPSILON_INFLUENCE is treated as point-like and logged only
		// at debug level.
		RvBoundingBox boundingInfluence = obj.getBoundingInfluence();
		if (!RvBoundingBox.isValid(boundingInfluence)) {
			Rvlog.logger.error("Bounding influence of octree component "
					+ (obj.getName() != null ? obj.getName() : "") + "id: " + obj.id() + " is INVALID");
			return false;
		} else if (boundingInfluence.lengthMax() < RvAlgoSettings.EPSILON_INFLUENCE) {
			Rvlog.logger.debug("Bounding influence of octree component "
					+ (obj.getName() != null ? obj.getName() : "") + "id: " + obj.id()
					+ " is point-like and should not be ! (will not be stored in the model octree)");
			return false;
		}

		// Nodes are created along the way as needed. The same component is then added to every
		// node returned, so an item that overlaps neighbouring cells is stored in each of them.
		Set<RvOctreeNode> concernedNodes = getNodes(boundingInfluence, true, bLimitToTinysize);
		if (RvUtil.isNullOrEmpty(concernedNodes)) {
			return false;
		}

		for (RvOctreeNode node : concernedNodes) {
			node.addModel(obj);
		}
		return true;
	}

	public default void initialize(List<IRvOctreeComponent> allItems, boolean bLimitToTinysize) {
		if (RvUtil.isNullOrEmpty(allItems)) {
			return;
		}

		// The root box is the union of the valid influences only; items with invalid influences do
		// not widen it.
		RvBoundingBox highestLevelBB = new RvBoundingBox();
		for (IRvOctreeComponent item : allItems) {
			RvBoundingBox itemBB = item.getBoundingInfluence();
			if (RvBoundingBox.isValid(itemBB)) {
				highestLevelBB.add(itemBB);
			}
		}
		// If no item has a valid influence, the method returns before setRoot, so any existing
		// root is kept.
		if (!highestLevelBB.isValid()) {
			return;
		}

		// The union is rounded to a power-of-two multiple of the tiny size, so that node sides at
		// every depth stay tiny size times a power of two. Any previous root is replaced.
		RvBoundingBox adjustedBB = getNormalizedBoundingBox(highestLevelBB, this.getTinySize());
		setRoot(createNode(adjustedBB));

		for (IRvOctreeComponent item : allItems) {
			// The result of addModel is not checked: items it refuses are not stored and the loop
			// goes on with the next item.
			addModel(item, bLimitToTinysize);
		}
	}

	static public RvBoundingBox getNormalizedBoundingBox(RvBoundingBox boundingBox, double tinySize) {
		if (!RvBoundingBox.isValid(boundingBox)) {
			return null;
		}

		Points.Point3d C = boundingBox.center();
		double size = boundingBox.lengthMax();
		// Example: tinySize 0.5 and a longest side of 3 give a box of size 4 around the same
		// center; a tiny size that is not positive, or that is infinite, keeps size 3.
		if (tinySize > 0 && tinySize != Double.POSITIVE_INFINITY) {
			size = getNormalizedEmbeddingLength(boundingBox.lengthMax(), tinySize);
		}
		return new RvBoundingBox(C, size);
	}

	public default List<String> getMyDescriptionAsList(boolean bOnlyNodesWithModels) {
		List<String> lines = new ArrayList<>();
		if (getRoot() == null) {
			lines.add("NO ROOT NODE");
			return lines;
		}

		// Every node from the root down is visited; with the flag set, only nodes that hold models
		// add a line.
		getRoot().forAllNodesRecursiveIncludingMe(node -> {
			if (!bOnlyNodesWithModels || node.hasModels()) {
				lines.add(node.getMyDescription());
			}
		});
		return lines;
	}

	public default String getMyDescription(boolean bOnlyNodesWithModels) {
		List<String> lines = getMyDescriptionAsList(bOnlyNodesWithModels);
		// Lines are joined with "\n" and no trailing newline; an empty tree yields "NO ROOT NODE".
		return String.join("\n", lines);
	}

	public default Set<IRvOctreeComponent> getPossibleRayCastItems(Points.Point3d eyeInDataSys,
			Vectors.Vector3d dirInDataSys, @Nullable Predicate<RvOctreeNode> predicate) {
		// With no root the result is null, not an empty set.
		return getRoot() != null ? getRoot().getPossibleRayCastItems(eyeInDataSys, dirInDataSys, predicate) : null;
	}

	public default void doSanityCheck(@NotNull RvMessageManager msgMgr) {
		String rootKey = "ROOT";
		String structureKey = "STRUCTURE";
		RvOctreeNode root = getRoot();
		if (root == null) {
			// Root-level problems are logged under "ROOT" and stop the check, since node sizes and
			// paths are measured against the root.
			msgMgr.logMessage(rootKey, "Root is null");
			return;
		}

		RvBoundingBox rootBB = root.getBoundingBox();
		if (!RvBoundingBox.isValid(rootBB)) {
			msgMgr.logMessage(rootKey, "Root bounding box is invalid");
			return;
		}
		final double rootSize = rootBB.lengthMax();
		final int rootDepth = root.getDepth();

		List<Byte> path0 = root.getPath();
		if (path0 == null || path0.size() != 1 || path0.get(0) != 0) {
			msgMgr.logMessage(rootKey, "Root path is invalid");
			return;
		}

		// Each node must have a path one longer than its depth below the root, and a side of
		// rootSize / 2^(depth - rootDepth) within EPSILON_FLOAT; for example, a root of side 8
		// means a node two levels down must have side 2. The return inside the lambda skips only
		// that node's remaining checks, and the walk goes on.
		root.forAllChildrenRecursive(node -> {
			List<Byte> path = node.getPath();
			int depth = node.getDepth();
			int depthRelatedToRoot = depth - rootDepth;
			if (path.size() != 1 + depthRelatedToRoot) {
				msgMgr.logMessage(structureKey, "Path is invalid for node " + node.getMyDescription());
				return;
			}

			RvBoundingBox bb = node.getBoundingBox();
			if (!RvBoundingBox.isValid(bb)) {
				msgMgr.logMessage(structureKey, "Bounding box is invalid for node " + node.getMyDescription());
				return;
			}
			double nodeSize = bb.lengthMax();
			double expectedNodeSize = rootSize / Math.pow(2, depthRelatedToRoot);
			if (Math.abs(expectedNodeSize - nodeSize) > RvAlgoSettings.EPSILON_FLOAT) {
				msgMgr.logMessage(structureKey, "nodeSize (=" + nodeSize + ") is invalid (expected="
						+ expectedNodeSize + ") for node " + node.getMyDescription());
				return;
			}
		});
	}

	/**
	 * Descends from the root along the path that RvOctreeNode.getPath computes for the point,
	 * creates each missing child with createNode(childBB) and links it with setChild, then adds
	 * the payload to the node at the last path element. It returns only the nodes created by this
	 * call, an empty list if all already existed.
	 */
	public default List<RvOctreeNode> createNode(double x, double y, double z, int atThisDepth,
			IRvOctreeComponent payload) {
		RvOctreeNode root = getRoot();
		if (root == null) {
			return null;
		}

		RvBoundingBox rootBB = root.getBoundingBox();
		if (!RvBoundingBox.isValid(rootBB)) { // nécessaire pour calculer la path de création
			return null;
		}

		List<Integer> path = RvOctreeNode.getPath(x, y, z, rootBB, atThisDepth);
		if (path == null) {
			return null;
		}

		List<RvOctreeNode> nodesCreatedAlongThePath = new ArrayList<>();
		RvOctreeNode currNode = null;
		for (int i = 0; i < path.size(); i++) {
			// Path element 0 stands for the root. Because the payload is added only in the else
			// branch, a path of length 1 creates nothing and stores no payload.
			if (i == 0) {
				currNode = root;
			} else {
				int childIndex = path.get(i);
				RvOctreeNode child = currNode.getChild(childIndex);
				if (child == null) {
					RvBoundingBox childBB = currNode.getBoundingBoxOctreeOfChild(childIndex);
					child = createNode(childBB);
					currNode.setChild((byte) childIndex, child);
					nodesCreatedAlongThePath.add(child);
				}
				currNode = child;

				if (currNode.getDepth() == atThisDepth && i != path.size() - 1) {
					Rvlog.logger.debug("we may have a slight problem of logic here...");
				}
				if (i == path.size() - 1) {
					currNode.addModel(payload);
				}
			}
		}
		return nodesCreatedAlongThePath;
	}

}
