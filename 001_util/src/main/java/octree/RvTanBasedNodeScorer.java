package octree;

import io.project.IRvProject;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Points;
import tuples.Vectors;

import util.gen.RvBoundingBox;
import util.geom.RvUtilGeom;

/**
 * Scores nodes by comparing the angular size of their voxels with the size of one pixel.
 */
public abstract class RvTanBasedNodeScorer implements IRvNodeScorer {

    /**
     * Position of the eye, in octree coordinates.
     */
	protected final Points.Point3d m_eye;
	public Points.Point3d getEye() {
		return m_eye;
	}

	/**
	 * The dimension of 1px at the distance of 1m. A function of FOV.
	 */
	protected final double m_pixelDimensionAt1meterDistance;

	/**
	 * True: the scorer is offline because the octree has been cleared or some computation error occured
	 */
	protected boolean m_degraded;
	/**
	 * @see {@link #m_degraded}
	 */
	@Override
	public synchronized void setDegraded(boolean value) {
		m_degraded = value;
	}
	@Override
	public synchronized boolean isDegraded() {
		return m_degraded;
	}

	@Override
	public IRvProject getProject() {
		return m_project;
	}
	protected IRvProject m_project;
	/**
	 * 
	 * @param eyeOctree
	 * @param project may be null
	 * @param pixelDimensionAt1meterDistance 
	 */
	protected RvTanBasedNodeScorer(Points.Point3d eyeOctree, IRvProject project, double pixelDimensionAt1meterDistance) {
		m_pixelDimensionAt1meterDistance = pixelDimensionAt1meterDistance;
		m_eye = eyeOctree;
		m_project= project;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RvTanBasedNodeScorer scorer) {
			// The project is compared by reference, the eye by value and the pixel size exactly.
			if (m_project != scorer.m_project || !m_eye.equals(scorer.m_eye)
					|| m_pixelDimensionAt1meterDistance != scorer.m_pixelDimensionAt1meterDistance) {
				return false;
			}
			return true;
		}
		return super.equals(obj);
	}

	/**
	 * <ul>
	 * <li>Distance towards-the-center to closest corners to farthest corner </li>
	 * </ul>
	 *  
	 */
	public static class NodeInfo {
		private double m_tanHalfThetaRelatedToClosest;
		private double m_tanHalfThetaRelatedToFarthest;
		public double getClosestPossibleTowardsDistance() {
			return m_closestPossibleTowardsDistance;
		}

		public double getFarthestPossibleTowardsDistance() {
			return m_farthestPossibleTowardsDistance;
		}

		/**
		 * Use this method to determine the impact of the cell, in pixels, knowing only its bounding sphere
		 * @return the bigger projected size at distance 1. 
		 * You can compute for a given eye:<ul>
		 * <li><b>the size of <u>one pixel</u> as measured at <u>1 meter</u> at a distance <u>d</u>.</b></li>
		 * <li><b>the size for <u>one pixel</u> in <u>degrees</u>.</b></li>
		 * </ul>
		 */
		public double getBiggerPossibleVoxelProjectedSizeAt1m(){
			// The tangent is measured at unit distance, so doubling it gives the voxel's projected
			// width at 1 m; example voxel 0.1 at 5 m gives 0.02.
			return 2*Math.max(m_tanHalfThetaRelatedToClosest, m_tanHalfThetaRelatedToFarthest);
		}

		/**
		 * <ul>
		 * <li> if bigger than 0, all points are in front of the camera</li>
		 * <li> if smaller than 0, some points may be behind the camera</li>
		 * </ul>
		 */
		private double m_closestPossibleTowardsDistance;
		private double m_farthestPossibleTowardsDistance;
		/**
		 * 
		 * @param eye
		 * @param ray
		 * @param nodeBoundingBox
		 * @param nodeVoxelSize the typical size in a cell
		 */
		public NodeInfo(Points.Point3d eye, Vectors.Vector3d ray, @NotNull RvBoundingBox nodeBoundingBox, double nodeVoxelSize) {
			double radius = nodeBoundingBox.getBoundingRadius();
			// center of the bounding box
			Points.Point3d C = nodeBoundingBox.center();
			
			// compute the component of the center along the ray
			double compTowardsRay = RvUtilGeom.produitScalaire(C.x-eye.x, C.y-eye.y, C.z-eye.z, ray.x, ray.y, ray.z);
			// The bounding sphere gives the nearest and farthest extent along the ray.
			m_closestPossibleTowardsDistance = compTowardsRay - radius;
			// Distances near zero are replaced by EPSILON so the divisions below stay finite; the
			// sign of such a value becomes positive.
			if(Math.abs(m_closestPossibleTowardsDistance) < RvAlgoSettings.EPSILON){
				// to avoid Eps/0
				m_closestPossibleTowardsDistance = RvAlgoSettings.EPSILON;
			}
			m_farthestPossibleTowardsDistance = compTowardsRay + radius;
			if(Math.abs(m_farthestPossibleTowardsDistance) < RvAlgoSettings.EPSILON){
				m_farthestPossibleTowardsDistance = RvAlgoSettings.EPSILON;
			}
			
			m_tanHalfThetaRelatedToClosest = (0.5 * nodeVoxelSize / Math.abs(m_closestPossibleTowardsDistance));
			m_tanHalfThetaRelatedToFarthest = (0.5 * nodeVoxelSize / Math.abs(m_farthestPossibleTowardsDistance));
		}

	}

	protected static NodeInfo computeNodeInfoAt1meter(Points.Point3d eye, RvOctreeNode node, Vectors.Vector3d ray){
		return new NodeInfo(eye, ray, node.getBoundingBox(true), node.getNodeGranularity());
	}
	
	/**
	 * <ul>
	 * <li>a node entirely behind the camera is not relevant</li>
	 * <li>a node partly behind the camera is relevant</li>
	 * <li>otherwise, the node is relevant if its voxels project at least on one pixel</li>
	 * </ul>
	 * 
	 * @param node
	 * @return true if the node is relevant
	 */
	protected boolean isNodeRelevant(RvOctreeNode node) {
		// A node entirely behind the eye is dropped first; one straddling the eye is always kept.
		NodeInfo nodeInfo1m = RvEyeBasedNodeScorer.computeProjectedCellnfo(m_eye, node);
		if(nodeInfo1m.getFarthestPossibleTowardsDistance() <0){
			return false;
		}
		if(nodeInfo1m.getClosestPossibleTowardsDistance() < 0 ){
			return true;
		}else{
			// one voxel (node size) should be included in the screen if it is crossing the sreen
			if(nodeInfo1m.getBiggerPossibleVoxelProjectedSizeAt1m() >= m_pixelDimensionAt1meterDistance){
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses {@link #applyAsDouble(RvOctreeNode)} to compute a score for a given node.
	 * 
	 * @param node
	 * @return the scored node, or null if the node is not relevant
	 */
	@Override
    @Nullable public OctreeTask.ScoredNode score(RvOctreeNode node) {
		if (!isNodeRelevant(node))
			return null;
		double score = applyAsDouble(node);
		
		// The cast fails for nodes that are not point cloud nodes.
		return new OctreeTask.ScoredNode((RvPointCloudOctreeNode) node, score);
	}

	public abstract Points.Point2d getFOV();

}
