/*
 * Scores point-cloud octree nodes between 0 and 1 by how well their bounding boxes fit a camera
 * frustum, and also draws that frustum. The constructor keeps the given frustum as the original
 * and calls setDegraded(false), which builds an inflated working frustum together with the derived
 * field of view, image plate area and view matrix. applyAsDouble then uses whichever scoring
 * method was chosen on the node's box and clamps the result. test, score and relativeTo wrap it:
 * test filters nodes by projected voxel size, score drops zero scores, and relativeTo rebuilds the
 * scorer for another project. The go-behind distance, the tangent flag and the overlap window are
 * static, so all instances share them.
 */
package octree;

import algo.IRvRegion;
import algo.primitives.RvFrustum;

import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.List;
import java.util.function.Predicate;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;

import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.IntRange;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

import view.IRvDisplayable;

/**
 * The working frustum m_frustum is rebuilt from the final m_originalFrustum each time setDegraded
 * runs. As a displayable, the scorer shows both frustums as two child groups.
 */
public class RvFrustumBasedNodeScorer extends RvTanBasedNodeScorer implements IRvDisplayable<BranchGroup> {
	private final static boolean SPECIFIC_TEST_DEBUGGED = false;
	private static final double SCALE_FOV_DEGRADATION = 0.85;
	private static final boolean BOUNDING_SPHERE = false;

	// Static parameters definition
	private static double s_goBehind = 0;
	/**
	 * Chooses tangent-based inflation over angle scaling in setDegraded. It is static and is read
	 * only when an instance runs setDegraded.
	 */
	private static boolean enhance_by_tan = true;
	// overlap around half we should dismiss, or put zero for no overlap
	private static double s_halves_overlap_start = 0.4, s_halves_overlap_end = 0.6;

	// Score
	private IRvNodeScorer.ScoringMethod m_scoringMethod = IRvNodeScorer.getDefaultScoring();
	/**
	 * Copy of the original frustum's direction. It is set once, in the constructor, and is used to
	 * shift the eye, to build the view matrix and to place the focal point.
	 */
	private Vector3d m_ray;
	protected final Point3d m_focalPoint;
	/**
	 * Cosine and tangent of half the diagonal field of view of the working frustum, recomputed in
	 * each setDegraded call.
	 */
	private double m_fovCos;
	private double m_fovTan;

	// for BB projection projection computation
	private Matrices.Mat4d m_matrixView;
	/**
	 * Area of the working frustum's image plate at 1 m, cached as the denominator of the
	 * PROJECT_BB area ratio and used in the union areas of HYBRID and LEGACY.
	 */
	private double m_imPlateArea;
	protected Point2d m_fov;
	/**
	 * Never null, because the constructor puts in an always-false predicate. Only LEGACY reads it,
	 * adding a 0.05 bonus for nodes it accepts.
	 */
	private final Predicate<RvPointCloudOctreeNode> m_loadedPredicate;

	// frustum used in this scorer
	private RvFrustum m_frustum; // derived from m_originalFrustum, see setDegraded
	private final RvFrustum m_originalFrustum; // from data
	/**
	 * Relative inflation of the field of view. For example, 0.1 turns a half angle of 0.5 rad into
	 * 0.55 rad on the angle-scaling path.
	 */
	private double m_inflateArea;

	// normals: see projectLocal
	private final static Vector3d NORMALE_DU_PLAN = new Vector3d(0, 0, -1);
	/**
	 * Plane point and origin passed with NORMALE_DU_PLAN to projectionSurPlan in HYBRID. The
	 * normal also serves as the centred look direction in LEGACY.
	 */
	private final static Point3d UN_POINT_DU_PLAN = new Point3d(0, 0, 1);
	private final static Point3d ZERO = new Point3d(0, 0, 0);

	@Override
	public IRvNodeScorer.ScoringMethod getScoringMethod() {
		return m_scoringMethod;
	}

	public static double getGoBehind() {
		return s_goBehind;
	}

	/**
	 * Static. An existing scorer sees the new value only at its next setDegraded call, because the
	 * eye shift is applied there.
	 */
	public static void setGoBehind(double goBehind) {
		RvFrustumBasedNodeScorer.s_goBehind = goBehind;
	}

	public static boolean isEnhanceByTan() {
		return RvFrustumBasedNodeScorer.enhance_by_tan;
	}

	/**
	 * Like the go-behind distance, this takes effect only when setDegraded rebuilds the working
	 * frustum.
	 */
	public static void setEnhanceByTan(boolean enhanceByTan) {
		RvFrustumBasedNodeScorer.enhance_by_tan = enhanceByTan;
	}

	@Override
	public Point2d getFOV() {
		return m_fov;
	}

	/**
	 * Centres a window of width overlap on 0.5 after clamping to [0,1]. For example, 0.2 gives
	 * start 0.4 and end 0.6, which are the initial values, and 1.5 is clamped to 1, giving 0 and
	 * 1.
	 */
	public static void setOverlap(double overlap) {
		double d = RvUtil.clamp(overlap, 0, 1);
		RvFrustumBasedNodeScorer.s_halves_overlap_start = 0.5 - d / 2;
		RvFrustumBasedNodeScorer.s_halves_overlap_end = 1 - RvFrustumBasedNodeScorer.s_halves_overlap_start;
	}

	/**
	 * Width of the window, which is also the blend weight used by PROJECT_BB and HYBRID. The
	 * defaults give 0.2, up to floating rounding.
	 */
	public static double getOverlap() {
		return RvFrustumBasedNodeScorer.s_halves_overlap_end - RvFrustumBasedNodeScorer.s_halves_overlap_start;
	}

	@Override
	public Class<? extends Node> getShapeClass() {
		return BranchGroup.class;
	}

	/**
	 * Child 0 is the working frustum and child 1 the original; updateShape depends on this order.
	 * ALLOW_DETACH lets the group be removed from a live Java 3D scene later.
	 */
	@Override
	public BranchGroup createShape() {
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(m_frustum.createShape());
		bg.addChild(m_originalFrustum.createShape());
		return bg;
	}

	@Override
	public void updateShape(BranchGroup shp) {
		// A group that does not hold exactly two BranchGroup children, such as one made elsewhere,
		// is emptied and refilled in the createShape order. Otherwise both children are updated in
		// place.
		if (shp.numChildren() != 2 || !(shp.getChild(0) instanceof BranchGroup) || !(shp.getChild(1) instanceof BranchGroup)) {
			shp.removeAllChildren();
			shp.addChild(m_frustum.createShape());
			shp.addChild(m_originalFrustum.createShape());
		} else {
			m_frustum.updateShape((BranchGroup) shp.getChild(0));
			m_originalFrustum.updateShape((BranchGroup) shp.getChild(1));
		}
	}

	/**
	 * Rebuilds m_frustum and every field derived from it, always starting from the original
	 * frustum, so repeated calls do not stack. It is synchronized so that these fields are
	 * replaced by one thread at a time.
	 */
	@Override
	public synchronized void setDegraded(boolean value) {
		super.setDegraded(value);
		if (value) {
			Rvlog.logger.error("setDegraded = " + value);
		}

		final RvFrustum frustum = m_originalFrustum;

		// move the eye along the ray
		Point3d eye = frustum.getEye();
		// Degraded mode moves the eye forward by the go-behind distance along the ray, and normal
		// mode moves it back by the same amount. With the default of 0 the eye stays where it is.
		double scal = value ? getGoBehind() : -getGoBehind();
		Point3d eyeBehind = RvUtilGeom.additionne(eye, m_ray, scal);
		Vector3d up = frustum.getUp();
		Point2d fov = frustum.getFOV();
		double halfFovX = fov.x / 2;
		double halfFovY = fov.y / 2;
		// Upper cap on any enlarged half angle on both paths.
		double halfFovXmaxAllowed = 1.3962634015954636;
		double halfFovYmaxAllowed = 1.3962634015954636;
		// Angle-scaling path: each half angle is multiplied by 1 + m_inflateArea and capped.
		// Degraded mode does not shrink this path.
		double halfFovXenhanced = Math.min((1 + m_inflateArea) * halfFovX, halfFovXmaxAllowed);
		double halfFovYenhanced = Math.min((1 + m_inflateArea) * halfFovY, halfFovYmaxAllowed);
		double tanX = Math.tan(fov.x * 0.5d), tanY = Math.tan(fov.y * 0.5d);
		double solidAngle = fov.x * fov.x + fov.y * fov.y;
		double diagonalFov = Math.sqrt(solidAngle);

		// inflate the frustum, or shrink it if degraded
		if (isEnhanceByTan()) {
			// Tangent path: the tangent rectangle's area times the inflation gives an area whose
			// signed square root is added to both half tangents. For example, tanX = tanY = 1 with
			// inflation 0.1 gives +0.316, so each half angle becomes atan(1.316) ≈ 0.921 rad.
			double squareTan = tanX * tanY;
			double squareTanInflate = squareTan * m_inflateArea;
			// Degraded mode replaces the inflation with a 20% shrink. With tangents of 1 this
			// gives −0.447, so each half angle becomes atan(0.553) ≈ 0.505 rad.
			if (value) {
				squareTanInflate = squareTan * (-0.2);
			}
			// signum keeps the shrink negative. The abs inside atan keeps the angle positive, and
			// the 0.01 lower clamp keeps the frustum from becoming flat.
			double tanInflate = Math.signum(squareTanInflate) * Math.sqrt(Math.abs(squareTanInflate));
			double halfFovXenhancedTan = RvUtil.clamp(Math.atan(Math.abs(tanX + tanInflate)), 0.01, halfFovXmaxAllowed);
			double halfFovYenhancedTan = RvUtil.clamp(Math.atan(Math.abs(tanY + tanInflate)), 0.01, halfFovXmaxAllowed);
			m_frustum = new RvFrustum(eyeBehind, frustum.getDirection(), frustum.getUp(), halfFovXenhancedTan, halfFovYenhancedTan, frustum.zNear(),
					frustum.zFar());
		} else {
			m_frustum = new RvFrustum(eyeBehind, frustum.getDirection(), frustum.getUp(), halfFovXenhanced, halfFovYenhanced, frustum.zNear(),
					frustum.zFar());
		}

		{
			// update the data from the frustum
			m_fov = m_frustum.getFOV();
			// Read from the new frustum, so these follow the enlarged angles rather than the
			// original ones.
			m_imPlateArea = m_frustum.getImagePlateAt1m().area();
			solidAngle = m_fov.x * m_fov.x + m_fov.y * m_fov.y;
			diagonalFov = Math.sqrt(solidAngle);
			// For a field of view of 0.6 × 0.8 rad the diagonal is 1.0, so the half angle is 0.5
			// rad.
			m_fovCos = Math.cos(diagonalFov / 2d);
			m_fovTan = Math.tan(diagonalFov / 2d);
			// The original up vector and m_ray are used with the shifted eye, so the view matrix
			// matches the working frustum's position.
			m_matrixView = RvUtilGeom.createViewMatrix(eyeBehind, up, m_ray);
		}
	}

	/**
	 * Takes its inflation from IRvNodeScorer.inflateRatio() rather than from a parameter.
	 */
	public RvFrustumBasedNodeScorer(final RvFrustum frustum, IRvProject project, double pixelDimensionAt1meterDistance, IntRange iRange,
			IRvNodeScorer.ScoringMethod scoringMethod, final Predicate<RvPointCloudOctreeNode> loadedPredicate) {
		this(frustum, project, pixelDimensionAt1meterDistance, IRvNodeScorer.inflateRatio(), loadedPredicate, scoringMethod); // iRange is unused
	}

	public RvFrustumBasedNodeScorer(final RvFrustum frustum, IRvProject project, double pixelDimensionAt1meterDistance, double inflateArea,
			final Predicate<RvPointCloudOctreeNode> loadedPredicate, IRvNodeScorer.ScoringMethod scoringMethod) {

		// The superclass gets the original eye, so m_eye stays unshifted even when the working
		// frustum's eye has moved.
		super(frustum.getEye(), project, pixelDimensionAt1meterDistance);

		m_scoringMethod = scoringMethod;
		m_inflateArea = inflateArea;
		if (loadedPredicate != null) {
			m_loadedPredicate = loadedPredicate;
		} else {
			// Fallback when no predicate is given: no node counts as loaded.
			m_loadedPredicate = node -> false;
		}

		m_ray = new Vector3d(frustum.getDirection());
		m_originalFrustum = frustum;

		// m_inflateArea, m_ray and m_originalFrustum must all be assigned before this call,
		// because setDegraded reads each of them.
		setDegraded(false); // builds m_frustum from m_originalFrustum

		// The focal point is the force-display test in INTERSECTS_FRUSTUM_ADAPTIVE and the
		// distance reference in PROJECT_BB.
		m_focalPoint = RvUtilGeom.additionne(m_eye, m_ray, 5); // 5 units along the ray
	}

	/**
	 * Starts again from the original frustum with the default inflation ratio, so this instance's
	 * degraded state and inflation are not passed on.
	 */
	@Override
	public IRvNodeScorer withParams(IntRange intRange, IRvNodeScorer.ScoringMethod scoringMethod) {
		if (m_originalFrustum == null) {
			return null;
		}

		return new RvFrustumBasedNodeScorer(m_originalFrustum, getProject(), m_pixelDimensionAt1meterDistance, intRange, scoringMethod, m_loadedPredicate);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RvFrustumBasedNodeScorer other) {
			// Two scorers differ if their working frustums, original frustums or scoring methods
			// differ. Only when all three match does the superclass comparison decide.
			if (!m_frustum.equals(other.m_frustum) || !m_originalFrustum.equals(other.m_originalFrustum) || m_scoringMethod != other.m_scoringMethod) {
				return false;
			} else {
				return super.equals(obj);
			}
		} else {
			return super.equals(obj);
		}
	}

	/**
	 * calculateInsideRatio
	 *
	 * @param n the node to score
	 * @return the score of the node, clamped between 0 and 1
	 */
	@SuppressWarnings("JavadocReference")
	@Override
	public double applyAsDouble(final RvOctreeNode n) {

		// The node must be an RvPointCloudOctreeNode; any other node type fails this cast with a
		// ClassCastException.
		@SuppressWarnings("UnnecessaryLocalVariable")
		RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n;

		boolean bOnlyDisplayAllowedNodes = true;
		// While this list is empty both checks below are skipped. When it holds ids, unlisted
		// nodes score 0 and listed nodes score 1.
		List<Long> DEBUG_ALLOWED_NODES_IDS = RvUtil.listOf(); // for debug purpose
		if (!DEBUG_ALLOWED_NODES_IDS.isEmpty() && !DEBUG_ALLOWED_NODES_IDS.contains(node.getNodeIntegerGlobalId())) {
			return 0.0d; // cut
		}

		if (!DEBUG_ALLOWED_NODES_IDS.isEmpty() && bOnlyDisplayAllowedNodes) {
			return 1.0d; // to debug effectively
		}

		boolean bPreferEigenWhenAvailable = true;
		// Eigen bounds are used when the node has them. A node without a valid box scores 0
		// whatever the method.
		RvBoundingBox bb = node.getBoundingBox(bPreferEigenWhenAvailable);
		if (!RvBoundingBox.isValid(bb)) {
			return 0.0d; // cut
		}

		// Cuts every depth ≥ depthMax. For example, with depthMax 8 the nodes at depth 8 score 0.
		if (m_degraded && n.getDepth() > ((RvPointCloudOctree) node.getOctreeStructure()).getDepthMax() - 1) {
			return 0.0d; // cut - degraded mode skips the deepest level
		}

		double score = 0;
		// Static window width, used as a blend weight by PROJECT_BB and HYBRID.
		double overlap = getOverlap();

		// Computes a score between 0 and 1 telling how valuable it is to display the node
		switch (m_scoringMethod) {
		case PROJECT_BB -> {

			Point3d center = bb.center();
			IRvRegion.IntersectState stateFrustum = m_frustum.contains3_raw(bb);
			// Unlike HYBRID and CLOSE_TO_PIXEL, this method also rejects UNKNOWN.
			if (stateFrustum == IRvRegion.IntersectState.EXCLUDED || stateFrustum == IRvRegion.IntersectState.UNKNOWN) {

				return 0; // fast exit
			} else {

				// project to plane
				Point3d centerLocal = bb.center();
				m_matrixView.transform(centerLocal);
				// xy screen
				double l = bb.lengthMax() / 2;
				// A centre that is not beyond −1 − l in view-space z scores 0. Here l is half the
				// box's largest side.
				if (centerLocal.z > -1 - l) {

					score = 0;
				} else {

					// Each corner is moved to view space and projected, and the projections build
					// the node's screen rectangle. That rectangle is then intersected with the
					// image plate at 1 m.
					Point3d scratch = new Point3d();
					RvBoundingBox2D projection = new RvBoundingBox2D();
					bb.corners(scratch).forEach(p -> {
						m_matrixView.transform(p);
						projectLocal(p);
						projection.add(p.x, p.y);
					});

					// direct 1m frustum
					RvBoundingBox2D overlapBB = RvBoundingBox2D.overlap(projection, m_frustum.getImagePlateAt1m());
					// area
					double area = overlapBB.area();
					double perfect = 0.1;
					// Dividing by 0.1 means covering a tenth of the plate gives s = 1. dScore is 1
					// at the focal point and 0 at 5 units. For example, s 0.5, d 2.5 and overlap
					// 0.2 give 0.5·0.2 + 0.5·0.8 = 0.5.
					double s = area / m_imPlateArea / perfect;
					double d = RvUtilGeom.distance(m_focalPoint, center) - l;
					double dScore = 1 - d / 5;

					score = s * overlap + dScore * (1 - overlap);
				}
			}
		}
		case INTERSECTS_FRUSTUM_ADAPTIVE -> {
			IRvRegion.IntersectState stateFrustum = m_frustum.contains3_raw(bb);

			if (stateFrustum == IRvRegion.IntersectState.EXCLUDED || stateFrustum == IRvRegion.IntersectState.UNKNOWN) {
				score = 0; // fast exit
			} else {
				// A box holding the focal point is forced to 1.
				if (bb.contains(m_focalPoint, null)) {
					score = 1;
				} else {
					double boundingRadius = bb.getBoundingRadius();
					Point3d bbCenter = bb.center();
					double squaredDistToCenter = RvUtilGeom.distanceCarree(bbCenter, m_eye);
					double distToNode = Math.sqrt(squaredDistToCenter) - boundingRadius;
					// Approximate angular radius: the bounding radius divided by the distance from
					// the eye to the sphere surface.
					double boundingRadiusAt1m = boundingRadius / distToNode;

					// Count of the size
					double boundingRadiusAt1mBoundsHighScore = 0.5;
					double boundingRadiusAt1mBoundsLowScore = 0.05;
					double boundingRadiusAt1mBoundsRange = boundingRadiusAt1mBoundsHighScore - boundingRadiusAt1mBoundsLowScore;
					// Maps 0.05–0.5 onto 0–1. For example, radius 1 with the centre 5 away gives
					// 1/4 = 0.25, so the influence is 0.2/0.45 ≈ 0.444.
					double sizeInfluence = (boundingRadiusAt1m - boundingRadiusAt1mBoundsLowScore) / (boundingRadiusAt1mBoundsRange);
					sizeInfluence = Math.min(Math.max(sizeInfluence, 0), 1);

					// Fully included nodes fall in [start, 0.99999] and partial ones in [0, end].
					// With the defaults, influence 0.444 gives 0.667 or 0.267.
					if (stateFrustum == IRvRegion.IntersectState.INCLUDED) {
						score = s_halves_overlap_start + sizeInfluence * (0.99999 - s_halves_overlap_start);
					} else if (stateFrustum == IRvRegion.IntersectState.EXCLUDED || stateFrustum == IRvRegion.IntersectState.UNKNOWN) {
						score = 0.0;
					} else { // overlapping boxes
						score = 0 + sizeInfluence * (s_halves_overlap_end - 0);
					}
				}
			}
		}
		case PROJECT_BB_BERNARD -> {
			Point3d center = bb.center();
			boolean bIntersects = m_frustum.intersectsFrustum(center, bb.getBoundingRadius());
			if (!bIntersects) {
				score = 0;
			} else {
				// A box holding the eye is forced to 1.
				boolean bContainsEye = bb.contains(m_eye, null);
				if (bContainsEye) {
					score = 1; // force display
				} else {
					RvBoundingBox2D overlapBBnear = new RvBoundingBox2D();
					// Fills overlapBBnear with the box's overlap at the near plane, and returns
					// the flag that chooses between the two scoring formulas below.
					boolean bIsFurtherThanNearPlane = m_frustum.getOverlapNear(bb, overlapBBnear);
					if (!bIsFurtherThanNearPlane) {

						// Density score: the granularity, capped at 0.05, squared, times the eigen
						// point count and 1000, over gridSize³. For example, 1000 points of size
						// 0.01 on a grid of 16 give 100/4096 ≈ 0.024.
						double voxelSize = node.getNodeGranularity();
						double pointSizeAt1m = voxelSize;
						double maxPointSizeAllowed = 0.05f;
						if (pointSizeAt1m > maxPointSizeAllowed) {
							pointSizeAt1m = maxPointSizeAllowed;
						}
						double nbEigenPoints = node.getNbEigenPoints();
						double projSurfaceWithAVoxelCount = nbEigenPoints * pointSizeAt1m * pointSizeAt1m;
						double projSurfaceWithAVoxelCoeff = projSurfaceWithAVoxelCount;
						int gridSize = node.getGridSize();
						int nbCells = gridSize * gridSize * gridSize;
						score = 1000.0 /* scale */ * projSurfaceWithAVoxelCoeff / nbCells;
						if (score > 1) {
							Rvlog.logger.debug("node " + node.getNodeIntegerGlobalId() + " : score = " + score);
						}
						if (score > 1.0d) {
							score = 1.0d;
						}

					} else {

						// Linear from 0.1 at an area ratio of 1e-5 to 0.9 at 0.5, and flat outside
						// that range. For example, a ratio of 0.25 gives about 0.5. An invalid
						// overlap scores 0.
						if (RvBoundingBox2D.isValid(overlapBBnear)) {
							double area = overlapBBnear.area();
							double areaRatio = area / this.m_frustum.getImagePlateNearArea();
							double perfect = 0.5d;
							double poor = 0.000_01d;
							double scorePoor = 0.1d;
							double scoreHigh = 0.9d;
							if (areaRatio > perfect) {
								score = scoreHigh;
							} else if (areaRatio < poor) {
								score = scorePoor;
							} else {
								score = scorePoor + (scoreHigh - scorePoor) * (areaRatio - poor) / (perfect - poor);
							}
							if (score > 1.0d) {
								score = 1.0d;
							}
						} else {
							score = 0;
						}
					}
				}
			}
		}

		case HYBRID -> {
			Point3d centerLocal = new Point3d(bb.center());
			RvBoundingBox nodeBB = node.getBoundingBox(false);

			// Culling
			IRvRegion.IntersectState stateFrustum = m_frustum.contains3_raw(bb);
			// Only EXCLUDED is culled here; UNKNOWN goes on to scoring.
			if (stateFrustum == IRvRegion.IntersectState.EXCLUDED) {
				score = 0;
			} else {

				m_matrixView.transform(centerLocal);
				Vector3d lookVector = new Vector3d(centerLocal);
				double distToCenter = lookVector.length();
				lookVector.normalize();
				// Half the box's X length serves as its radius.
				double diagLen = bb.lengthX() / 2.0d;
				// xy screen
				if (centerLocal.z > 0 && distToCenter > diagLen) {
					// A node centred at positive view-space z and farther away than its
					// half-length scores 0.
					return 0; // cut
				} else {
					// Keeps the divisions below finite when the eye sits at the node centre.
					if (distToCenter < RvAlgoSettings.EPSILON) {
						distToCenter = RvAlgoSettings.EPSILON;
					}
					double signedDistToNode = distToCenter - diagLen;
					if (signedDistToNode < 0.0) {
						// Inside that radius diagLen / distToCenter is greater than 1, so after
						// the final clamp such nodes score 1.
						score = diagLen / distToCenter;
					} else {
						Point3d center2d = RvUtilGeom.projectionSurPlan(centerLocal, UN_POINT_DU_PLAN, NORMALE_DU_PLAN, ZERO);
						// The node becomes a square around its projected centre, grown by its
						// angular half-size at 1 m.
						double diagTan = diagLen / distToCenter;
						RvBoundingBox2D bb2d = new RvBoundingBox2D();
						bb2d.add(center2d);
						bb2d.inflate(diagTan);

						RvBoundingBox2D imagePlateAt1m = m_frustum.getImagePlateAt1m();
						double overlapArea = RvBoundingBox2D.calculateOverlapArea(bb2d, imagePlateAt1m);

						// 1 = fully covered
						double bbarea = bb2d.area();
						double imPlateArea = m_imPlateArea;
						// The score blends two ratios: overlap over the node square (how much of
						// the node is visible) and overlap over the union of node and plate. The
						// overlap window width is the weight.
						double totalArea = bbarea + imPlateArea - overlapArea;

						// between included and with plane included
						score = RvUtil.lerp(overlapArea / bbarea, overlapArea / totalArea, overlap);
					}
				}
			}
		}
		case CLOSE_TO_PIXEL -> {
			Point3d centerLocal = new Point3d(bb.center());
			RvBoundingBox nodeBB = node.getBoundingBox(false);

			// Culling
			IRvRegion.IntersectState stateFrustum = m_frustum.contains3_raw(bb);
			if (stateFrustum == IRvRegion.IntersectState.EXCLUDED) {
				score = 0;
			} else {
				m_matrixView.transform(centerLocal);
				Vector3d lookVector = new Vector3d(centerLocal);
				double distToCenter = lookVector.length();
				lookVector.normalize();
				double diagLen = bb.lengthX() / 2.0d;
				// xy screen
				if (centerLocal.z > 0 && distToCenter > diagLen) {
					return 0; // cut
				} else {
					if (distToCenter < RvAlgoSettings.EPSILON) {
						distToCenter = RvAlgoSettings.EPSILON;
					}
					// size of a grid cell seen at 1m, compared to a pixel
					double cellSizeAt1m = nodeBB.lengthX() / node.getGridSize() / distToCenter;
					// A cell larger than a pixel scores pixel/cell, and a smaller one scores
					// 0.8–1. With a pixel of 0.001, a cell of 0.004 gives 0.25 and a cell of
					// 0.0005 gives 0.9.
					double cellTanScore;
					if (cellSizeAt1m >= m_pixelDimensionAt1meterDistance) {
						cellTanScore = m_pixelDimensionAt1meterDistance / cellSizeAt1m;
					} else {
						cellTanScore = 0.8 + 0.2 * cellSizeAt1m / m_pixelDimensionAt1meterDistance;
					}
					score = cellTanScore;
				}
			}
		}
		case BOUNDING_SPHERE_CENTRIC -> {
			Point3d center = bb.center();
			double boundingRadius = bb.getBoundingRadius();
			if (!m_frustum.intersectsFrustum(center, boundingRadius)) {
				score = 0;
			} else {

				boolean bContainsEye = bb.contains(m_eye, null);
				if (bContainsEye) {
					score = 1; // force display
				} else {
					// Projected extents at 1 m along the ray, computed by the superclass.
					NodeInfo nodeInfo1m = computeNodeInfoAt1meter(m_eye, node, m_ray);

					if (nodeInfo1m.getClosestPossibleTowardsDistance() < 0) {
						// behind us
						score = 0;
					} else {

						// Calculate the proj factor ratio
						double voxelSizeBestScore = 15 * m_pixelDimensionAt1meterDistance;
						// Best at 15 pixels. For example, with a pixel of 0.001 the target is
						// 0.015, so a voxel of 0.006 gives 0.4.
						double ratio = nodeInfo1m.getBiggerPossibleVoxelProjectedSizeAt1m() / voxelSizeBestScore;
						double voxelSizeScore = Math.min(ratio, 1);

						score = voxelSizeScore;
					}
				}
			}
		}

		case EINSTEIN -> {
			Point3d center = bb.center();
			boolean bIntersects = m_frustum.intersectsFrustum(center, bb.getBoundingRadius());
			if (!(bIntersects)) {
				score = 0;
				// Every excluded node is logged at error level.
				Rvlog.logger.error(node.getNodeIntegerGlobalId() + " is excluded");
			} else {

				// Now approximation of the projected size
				NodeInfo nodeInfo1m = computeNodeInfoAt1meter(m_eye, node, m_ray);
				double closestPossibleTowardsDistance = nodeInfo1m.getClosestPossibleTowardsDistance();
				double farthestPossibleTowardsDistance = nodeInfo1m.getFarthestPossibleTowardsDistance();
				// Nodes entirely behind the eye score 0. Nodes that reach behind it but not
				// entirely score 1.
				if (farthestPossibleTowardsDistance < 0) {
					score = 0;
				} else if (closestPossibleTowardsDistance < 0) {
					score = 1; // force display
				} else {
					double biggerPossibleSizeOfAPointProjectedAt1m = nodeInfo1m.getBiggerPossibleVoxelProjectedSizeAt1m();
					// Same density score as PROJECT_BB_BERNARD, but with a cap of 0.01 and no 1000
					// scale. For example, 10000 points on a grid of 16 give 1/4096.
					double maxSizeOfAPointProjectedAt1mAllowed = 0.01;
					if (biggerPossibleSizeOfAPointProjectedAt1m > maxSizeOfAPointProjectedAt1mAllowed) {
						biggerPossibleSizeOfAPointProjectedAt1m = maxSizeOfAPointProjectedAt1mAllowed;
					}
					double nbEigenPoints = node.getNbEigenPoints();
					double projSurfaceWithAVoxelCount = nbEigenPoints * biggerPossibleSizeOfAPointProjectedAt1m * biggerPossibleSizeOfAPointProjectedAt1m;
					double projSurfaceWithAVoxelCoeff = projSurfaceWithAVoxelCount;
					int gridSize = node.getGridSize();
					int nbCells = gridSize * gridSize * gridSize;
					score = projSurfaceWithAVoxelCoeff / nbCells;
					if (score > 1) {
						Rvlog.logger.debug("node " + node.getNodeIntegerGlobalId() + " : score = " + score);
					}
					if (score > 1.0d) {
						score = 1.0d;
					}
				}
			}
		}

		case BOUNDING_SPHERE_INTERSECTS_FRUSTUM -> {
			double boundingRadius = bb.getBoundingRadius();
			if (!m_frustum.intersectsFrustum(bb.center(), boundingRadius)) {
				score = 0.d;
			} else {
				boolean bInsideFrustumCentric = m_frustum.intersectsFrustum(bb.center(), boundingRadius);
				score = bInsideFrustumCentric ? 1.0 : 0.5;
			}
		}
		case LEGACY -> {

			Point3d centerLocal = new Point3d(bb.center());
			// The bounding radius is used as the node radius for the cut and for the angular size.
			double maxLen = bb.getBoundingRadius();

			// Distance to node
			m_matrixView.transform(centerLocal);
			Vector3d lookVector = new Vector3d(centerLocal);
			double distToCenter = lookVector.length(); // this is the distance to the center of the node (not corner)
			lookVector.normalize();
			// xy screen
			if (centerLocal.z > 0 && distToCenter > maxLen) {
				return 0; // cut
			} else {
				if (distToCenter < RvAlgoSettings.EPSILON) {
					distToCenter = RvAlgoSettings.EPSILON;
				}
				// Projects the view-space centre in place; the screen square is built from its x
				// and y.
				projectLocal(centerLocal);
				double tan = maxLen / distToCenter;

				// Up to 0.1 for a node straight ahead, from the cosine between its direction and
				// the plane normal. For example, a centre at distance 10 adds 0.05·(1 − 0.4) =
				// 0.03 from the distance term.
				double centerMalus = 0.1 * RvUtilGeom.produitScalaire(lookVector, NORMALE_DU_PLAN);
				double distMalus = 0.05 * (1 - RvUtil.clamp(distToCenter / 25, 0, 1)); // dist max 25

				RvBoundingBox2D bb2d = new RvBoundingBox2D();
				bb2d.add(centerLocal.x, centerLocal.y);
				bb2d.inflate(tan); // more or less
				double overlapArea = RvBoundingBox2D.calculateOverlapArea(bb2d, m_frustum.getImagePlateAt1m());

				// 1 = fully covered
				double bbarea = bb2d.area();
				// The frustum term is 0.8 times the overlap over the union of node square and
				// image plate.
				double totalArea = bbarea + m_imPlateArea - overlapArea;

				double frustumOverlap = 0.7999999999999999;

				score = centerMalus + distMalus + frustumOverlap * overlapArea / totalArea;
				// Adds 0.05 for nodes the loaded predicate accepts.
				if (m_loadedPredicate.test(node)) {
					score += 0.05;
				}
			}
		}

		// Any other method gives 1 when the box is inside the frustum and 0 otherwise.
		default -> score = m_frustum.insideFrustum_raw(bb) ? 1 : 0;
		}

		// The clamp catches the negative or greater-than-1 values that PROJECT_BB, HYBRID, LEGACY
		// and others can produce.
		double ret = score;
		// Clamp score between 0 and 1
		return RvUtil.clamp(ret, 0, 1);
	}

	/** project point p, given in view space, on the screen plane */
	private void projectLocal(Point3d p) {
		// Overwrites p with its projection. Callers must pass a point already moved by
		// m_matrixView.
		RvUtilGeom.projectionSurPlan(p.x, p.y, p.z, 0, 0, -1, 0, 0, 1, 0, 0, 0, p); // local proj
	}

	@SuppressWarnings("JavadocReference")
	@Override
	public boolean test(RvOctreeNode node) {
		// Relevance is checked first, so the superclass test runs only for relevant nodes, and
		// both must pass.
		if (isNodeRelevant(node)) {
			if (super.test(node)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean isNodeRelevant(RvOctreeNode node) {
		// Fully behind gives false and straddling the eye gives true. Otherwise a node needs a
		// voxel at 1 m of at least one pixel: with a pixel of 0.001, a voxel of 0.0008 fails.
		NodeInfo nodeInfo1m = computeNodeInfoAt1meter(m_eye, node, m_ray);
		if (nodeInfo1m.getFarthestPossibleTowardsDistance() < 0) {
			return false;
		} else if (nodeInfo1m.getClosestPossibleTowardsDistance() < 0) {
			return true;
		} else {
			if (nodeInfo1m.getBiggerPossibleVoxelProjectedSizeAt1m() >= m_pixelDimensionAt1meterDistance) {
				return true;
			}
		}
		return false;
	}

	/**
	 * calculateDepthAndScoreForQueue
	 *
	 * @return the scored node, or null if its score is zero
	 */
	@SuppressWarnings("JavadocReference")
	@Override
	@Nullable
	public OctreeTask.ScoredNode score(RvOctreeNode node) {
		OctreeTask.ScoredNode sn = super.score(node);

		// eject if score is zero

		if (sn != null && sn.score != 0.0d) {
			return sn;
		}
		return null; // eject
	}

	@Override
	public IRvNodeScorer relativeTo(IRvProject projectDest, Matrices.Mat4d mtxDestProjToDestCS) {
		// Combines the current manager's transition from this project to the destination with the
		// destination's coordinate matrix.
		RvProjectManager pm = RvProjectManager.getCurrent();
		Matrices.Mat4d m = pm.getTransitionMatrixFast(getProject(), projectDest);
		Matrices.Mat4d mtxSrcProjToDestCS = RvMatrixTransformation.prod(mtxDestProjToDestCS, m);

		// The transformed working frustum becomes the new original, and the new constructor
		// applies m_inflateArea to it again.
		RvFrustum frustum = new RvFrustum(m_frustum, mtxSrcProjToDestCS);

		return new RvFrustumBasedNodeScorer(frustum, projectDest, m_pixelDimensionAt1meterDistance, m_inflateArea, m_loadedPredicate, m_scoringMethod);
	}
}
