/*
 * Scores octree nodes by how large their cells appear from one eye point, looking in every
 * direction. applyAsDouble projects the node's box to a 1 m distance, rejects nodes behind the eye
 * or with cells smaller than one scaled pixel, and gives nodes containing the eye top priority.
 * isNodeRelevant, test and score all build on that value. relativeTo carries the eye into another
 * project's coordinate system.
 */
package octree;

import app.project.RvProjectManager;

import io.project.IRvProject;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.IntRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;

public class RvEyeBasedNodeScorer extends RvTanBasedNodeScorer {
    public RvEyeBasedNodeScorer(final Points.Point3d eye, final IRvProject project, final double pixelDimensionAt1meterDistance) {
        super(eye, project, pixelDimensionAt1meterDistance);
    }

    @Override
    public boolean test(RvOctreeNode node)
    {
        return isNodeRelevant(node);
    }

    @Override
    public IRvNodeScorer withParams(final IntRange intRange, final IRvNodeScorer.ScoringMethod scoringMethod) {

        // The range and method arguments do not affect the result; the new scorer reuses this
        // one's eye, project and pixel size.
        return new RvEyeBasedNodeScorer(m_eye, m_project, m_pixelDimensionAt1meterDistance);
    }
    /**
     * Projects the node's exact bounding box along the unit ray from the eye to the box center,
     * via computeNodeInfoAt1meter.
     */
    public static RvTanBasedNodeScorer.NodeInfo computeProjectedCellnfo(final Points.Point3d eye, final RvOctreeNode node) {
        final RvBoundingBox boundingBox = node.getBoundingBox(true);
        final Points.Point3d C = boundingBox.center();
        final Vectors.Vector3d ray = RvUtilGeom.vecteurUnitaire(eye, C);
        if (ray == null) // on center
            return null;
        return computeNodeInfoAt1meter(eye, node, ray);
    }

    @Override
    protected boolean isNodeRelevant(RvOctreeNode node) {
        // A node is relevant exactly when applyAsDouble gives a score above 0, so nodes behind the
        // eye and sub-pixel cells are dropped.
        final double scoreThresholdForEarlyOut = 0.0;
        if (applyAsDouble(node) > scoreThresholdForEarlyOut)
            return true;
        return false;
    }

    @Override
    public double applyAsDouble(final RvOctreeNode node) {
        final RvTanBasedNodeScorer.NodeInfo nodeInfo1m = computeProjectedCellnfo(m_eye, node);
        if (nodeInfo1m == null)
            return 1;// eye on the node center, high priority
        if (nodeInfo1m.getFarthestPossibleTowardsDistance() < 0)
            return 0; // node is behind eyes
        if(nodeInfo1m.getClosestPossibleTowardsDistance() < 0)
            return 1;// node involve the eye, high priority
        final double cellExtentAt1m = nodeInfo1m.getBiggerPossibleVoxelProjectedSizeAt1m();
        // Size of the largest voxel at 1 m, measured in pixels at 1 m.
        final double nbScaledPixelsPerCell = cellExtentAt1m / m_pixelDimensionAt1meterDistance;
        if (nbScaledPixelsPerCell < 1)
            return 0;
        // Cells of at least one scaled pixel get a score from lerp2d with bounds 1 to 5 and 0.01
        // to 1.
        return RvUtil.lerp2d(nbScaledPixelsPerCell, 1, 5, 0.01, 1);
    }

    @Override
    public OctreeTask.ScoredNode score(RvOctreeNode node) {

        // Only an RvPointCloudOctreeNode can be scored here, since the cast throws for other node
        // types.
        if (isNodeRelevant(node))
            return new OctreeTask.ScoredNode((RvPointCloudOctreeNode) node, applyAsDouble(node));
        else
            return null;
    }

    /**
     * A width of 2π and a height of π cover all directions around the eye.
     */
    public final static Points.Point2d s_fov = new Points.Point2d(2 * Math.PI, Math.PI); // for eyeFOV based scoring,

    @Override
    public Points.Point2d getFOV() {
        return s_fov;
    }

    @Override
    public IRvNodeScorer relativeTo(IRvProject projectDest, Matrices.Mat4d mtxDestProjToDestCS) {

        // Combines the project-to-project transition with the destination transform, then moves a
        // copy of the eye, leaving m_eye unchanged. If the combined matrix is null, the eye is
        // reused untransformed.
        final Matrices.Mat4d matSrcProjToDestProj = RvProjectManager.getCurrent().getTransitionMatrixFast(getProject(), projectDest);
        final Matrices.Mat4d matSrcProjToDestCS = RvMatrixTransformation.prod(new Matrices.Mat4d[]{mtxDestProjToDestCS, matSrcProjToDestProj});
        Points.Point3d eye = new Points.Point3d(m_eye);
        if (matSrcProjToDestCS != null)
            matSrcProjToDestCS.transform(eye);

        return new RvEyeBasedNodeScorer(eye, projectDest, m_pixelDimensionAt1meterDistance);
    }


    @Override
    public IRvNodeScorer.ScoringMethod getScoringMethod() {
        return IRvNodeScorer.ScoringMethod.EYE_BASED;
    }
}
