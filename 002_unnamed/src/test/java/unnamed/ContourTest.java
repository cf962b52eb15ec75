package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3f;

/** Contour.getHullIndices: the convex hull of the outline points in their own plane. */
class ContourTest {

	@Test
	void hullLeavesOutInnerAndEdgePoints() {
		// a tilted square (plane x = z) with a point inside and one on an edge
		Contour c = new Contour(List.of(new Point3f(0, 0, 0), new Point3f(2, 0, 2), new Point3f(1, 1, 1),
				new Point3f(2, 2, 2), new Point3f(1, 0, 1), new Point3f(0, 2, 0)));
		List<Integer> hull = c.getHullIndices();
		assertEquals(Set.of(0, 1, 3, 5), Set.copyOf(hull));
		assertEquals(4, hull.size());
	}

	@Test
	void collinearPointsHaveNoPlaneNorHull() {
		Contour line = new Contour(List.of(new Point3f(0, 0, 0), new Point3f(1, 1, 1), new Point3f(2, 2, 2)));
		assertFalse(line.isValid());
		assertNull(line.getPlane());
		assertTrue(line.getHullIndices().isEmpty());
	}
}
