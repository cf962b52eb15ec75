package unnamed;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import algo.detection.RvAlgoPlaneDetection;
import util.geom.RvCartesianSystem;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvSpatialIndexingHelper;
import util.pointcloud.RvPointCloudNormalCalculator;

/**
 * The plane detection of algo.detection.RvAlgoPlaneDetection on the point cloud of a project, its plane
 * candidates given as rays (Ray is the copy of RvPointCloudNormalCalculator: origin, direction and fit error).
 */
final class Clusterer {

	private Clusterer() {
	}

	/**
	 * The plane candidates grown from the seeds of depth fromDepth to toDepth of the project's main point cloud
	 * (see RvAlgoPlaneDetection.detectPossiblePlaneAreas); null without an octree cloud. The detection shows no
	 * progress on the panel, which is no RvProgressBar.
	 */
	static List<Ray> findRays(Project2 project, CheckboxTree store, double radius, int minPoints, double voxelSize,
			int fromDepth, int toDepth, CellPanel panel, double progressRange) {
		RvSpatialIndexingHelper sih = project.getSpatialIndexingHelper(project.getMainAcquisitionKey());
		if (!(sih instanceof RvOctreeSpatialIndexingHelper))
			return null;
		List<RvPointCloudNormalCalculator> candidates = RvAlgoPlaneDetection.detectPossiblePlaneAreas(project,
				(RvOctreeSpatialIndexingHelper) sih, radius, minPoints, voxelSize, fromDepth, toDepth, null, progressRange);
		if (candidates == null)
			return null;
		List<Ray> rays = new ArrayList<>();
		for (RvPointCloudNormalCalculator c : candidates) {
			Ray ray = new Ray();
			ray.origin = c.barycenter;
			ray.hit = c.status;
			ray.direction = c.normal;
			ray.distance = c.score;
			ray.clipped = c.seemsToBeFlat;
			ray.refined = c.trustOrientation;
			rays.add(ray);
		}
		return rays;
	}

	/**
	 * The planes the rays group into, each with its rays (see RvAlgoPlaneDetection.clusterizeCandidatePlanes):
	 * rays of like direction within distance of a plane, groups of fewer than minCount dropped.
	 */
	static Map<AxisFrame, List<Ray>> groupByFrame(List<Ray> rays, double distance, int minCount, boolean snapToAxes) {
		Map<RvPointCloudNormalCalculator, Ray> rayOf = new IdentityHashMap<>();
		List<RvPointCloudNormalCalculator> candidates = new ArrayList<>();
		for (Ray ray : rays) {
			RvPointCloudNormalCalculator c = new RvPointCloudNormalCalculator();
			c.barycenter = ray.origin;
			c.status = ray.hit;
			c.normal = ray.direction;
			c.score = ray.distance;
			c.seemsToBeFlat = ray.clipped;
			c.trustOrientation = ray.refined;
			rayOf.put(c, ray);
			candidates.add(c);
		}
		Map<AxisFrame, List<Ray>> frames = new LinkedHashMap<>();
		for (Map.Entry<RvCartesianSystem, List<RvPointCloudNormalCalculator>> entry : RvAlgoPlaneDetection
				.clusterizeCandidatePlanes(candidates, distance, minCount, snapToAxes).entrySet()) {
			List<Ray> group = new ArrayList<>();
			for (RvPointCloudNormalCalculator c : entry.getValue())
				group.add(rayOf.get(c));
			frames.put(new AxisFrame(entry.getKey()), group);
		}
		return frames;
	}
}
