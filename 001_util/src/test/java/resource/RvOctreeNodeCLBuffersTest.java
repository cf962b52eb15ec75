package resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import octree.RvPointCloudOctreeNode;
import tuples.Points.Point3d;
import util.gen.RvBoundingBox;

/** OpenCL buffers of an octree node: their size is counted even for a node with no points. */
class RvOctreeNodeCLBuffersTest {

	@Test
	void aNodeWithNoPointsTakesNoMemory() {
		RvBoundingBox bb = new RvBoundingBox();
		bb.add(new Point3d(0, 0, 0));
		bb.add(new Point3d(1, 1, 1));
		RvOctreeNodeCLBuffers buffers = new RvOctreeNodeCLBuffers(new RvPointCloudOctreeNode(bb));
		assertEquals(0, buffers.memSize(false));
	}
}
