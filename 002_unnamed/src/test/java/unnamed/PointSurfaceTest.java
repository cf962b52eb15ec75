package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;

/** PointSurface.exactDistance: distance to a flat polygon, from the in-plane distance and the height above it. */
class PointSurfaceTest {

	private static final PointSurface SQUARE = new PointSurface(List.of(new Point3d(0, 0, 0), new Point3d(2, 0, 0),
			new Point3d(2, 2, 0), new Point3d(0, 2, 0)), false);

	@Test
	void distanceAboveBesideAndDiagonal() {
		assertEquals(3, SQUARE.exactDistance(1, 1, 3), 1e-6);
		assertEquals(1, SQUARE.exactDistance(3, 1, 0), 1e-6);
		assertEquals(5, SQUARE.exactDistance(5, 1, 4), 1e-6); // 3 beside, 4 above
		assertTrue(SQUARE.contains(1, 1, 0));
	}

	@Test
	void invalidPolygonIsInfinitelyFar() {
		assertEquals(Double.POSITIVE_INFINITY, new PointSurface(List.of(), false).exactDistance(0, 0, 0));
	}
}
