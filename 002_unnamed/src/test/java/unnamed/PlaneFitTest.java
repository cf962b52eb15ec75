package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;
import tuples.Points.Point3f;

/** PlaneFit: planarity of a point set within a tolerance, and the nearest edge of an outline. */
class PlaneFitTest {

	private static final List<Point3f> SQUARE = List.of(new Point3f(0, 0, 0), new Point3f(1, 0, 0),
			new Point3f(1, 1, 0), new Point3f(0, 1, 0));

	@Test
	void isPlanarWithinTolerance() {
		double[] flat = { 0, 0, 1, 1, 0, 1, 0, 1, 1, 1, 1, 1 };
		double[] bent = { 0, 0, 1, 1, 0, 1, 0, 1, 1, 1, 1, 1, 0.5, 0.5, 1.5 };
		assertTrue(PlaneFit.isPlanar(flat, 0.01));
		assertFalse(PlaneFit.isPlanar(bent, 0.01));
		assertTrue(PlaneFit.isPlanar(new double[] { 0, 0, 0, 5, 1, 2, 7, 9, 3 }, 0)); // three points always
	}

	@Test
	void nearestEdgeProjectsOntoSegment() {
		NearestEdge r = PlaneFit.nearestEdge(new Point3d(0.25, -1, 0), SQUARE, true);
		assertEquals(0, r.getIndex());
		assertEquals(1, r.getDistance(), 1e-6);
		assertEquals(new Point3d(0.25, 0, 0), r.getPoint());
	}

	@Test
	void closingEdgeOnlyWhenClosed() {
		Point3d left = new Point3d(-1, 0.5, 0);
		NearestEdge closed = PlaneFit.nearestEdge(left, SQUARE, true);
		assertEquals(3, closed.getIndex());
		assertEquals(1, closed.getDistance(), 1e-6);
		NearestEdge open = PlaneFit.nearestEdge(left, SQUARE, false);
		assertEquals(0, open.getIndex()); // clamped to the corner (0,0)
		assertEquals(Math.sqrt(1.25), open.getDistance(), 1e-6);
	}
}
