package octree;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;
import util.gen.RvBoundingBox;
import util.indexation.RvSpatialIndexingPointFormats;

/** Memory watch of the loaded point cloud nodes: over capacity, the nodes reported unused are freed first. */
class RvPointCloudOctreeCPUManagerTest {

	@Test
	void overCapacityTheUnusedNodeIsFreedAndTheNodeInUseStays() {
		RvPointCloudOctreeCPUManager manager = new RvPointCloudOctreeCPUManager(150);
		RvPointCloudOctreeNode inUse = loadedNode(0);
		RvPointCloudOctreeNode unused = loadedNode(10);
		manager.onNodeLoaded(inUse);
		manager.onNodeLoaded(unused);
		manager.onNodeUnused(unused, false);
		assertFalse(unused.isLoaded());
		assertTrue(inUse.isLoaded());
	}

	private static RvPointCloudOctreeNode loadedNode(double x) {
		RvBoundingBox bb = new RvBoundingBox();
		bb.add(new Point3d(x, 0, 0));
		bb.add(new Point3d(x + 1, 1, 1));
		RvPointCloudOctreeNode node = new RvPointCloudOctreeNode(bb);
		node.setFormat(new RvSpatialIndexingPointFormats.LEGACY());
		node.setDataByteLength(100);
		node.setDataBytes(new byte[100]);
		return node;
	}
}
