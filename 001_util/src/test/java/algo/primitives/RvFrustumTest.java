package algo.primitives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import algo.IRvRegion.IntersectState;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import util.gen.RvBoundingBox;

class RvFrustumTest
{
	// eye at the origin looking down -z, 90 degrees both ways, depth 0.1 to 100
	private static RvFrustum frustum()
	{
		return new RvFrustum(new Point3d(0, 0, 0), new Vector3d(0, 0, -1), new Vector3d(0, 1, 0), Math.PI / 4, Math.PI / 4, 0.1, 100);
	}

	@Test
	void boxOverlappingTheSideIntersects()
	{
		RvFrustum f = frustum();
		// at 5 m the frustum is 10 m wide; this box sticks out to the right
		assertTrue(f.intersects_raw(new RvBoundingBox(-1, -1, -6, 10, 1, -4)));
		assertFalse(f.intersects_raw(new RvBoundingBox(-1, -1, 1, 1, 1, 2)));
		// a slab crossing the whole frustum with all its corners outside
		assertEquals(IntersectState.PARTIALLY, f.contains3_raw(new RvBoundingBox(-10, -0.1, -5.1, 10, 0.1, -4.9)));
	}

	@Test
	void pointJustPastTheNearPlaneIsProjected()
	{
		assertNotNull(frustum().fromDataToUnitPlane(new Point3d(0, 0, -0.5)));
	}
}
