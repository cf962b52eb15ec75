package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;
import tuples.Points.Point3f;

/** Samples.circumcenter: centre of the circle through three points, the centroid when they are collinear. */
class SamplesTest {

	@Test
	void circumcenterOfRightTriangles() {
		assertTrue(new Point3d(1, 1, 0).epsilonEquals(
				Samples.circumcenter(new Point3f(0, 0, 0), new Point3f(2, 0, 0), new Point3f(0, 2, 0)), 1e-9));
		assertTrue(new Point3d(5, 1, 1).epsilonEquals(
				Samples.circumcenter(new Point3f(5, 0, 0), new Point3f(5, 2, 0), new Point3f(5, 0, 2)), 1e-9));
	}

	@Test
	void collinearPointsGiveCentroid() {
		assertTrue(new Point3d(1, 0, 0).epsilonEquals(
				Samples.circumcenter(new Point3f(0, 0, 0), new Point3f(1, 0, 0), new Point3f(2, 0, 0)), 1e-9));
	}
}
