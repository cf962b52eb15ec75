package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

/** Detail: a motion of chained steps (each starts where the last ended), sampled as transforms along a step. */
class DetailTest {

	@Test
	void stepsChainAndInterpolate() {
		Detail d = new Detail();
		d.addMotion(0, new Vector3f(2, 0, 0), 0, "X", 1000, null);
		MotionStep second = d.addMotion(1, new Vector3f(0, 4, 0), 90, "z", 1000, null);
		assertEquals(new Point3f(2, 0, 0), second.getPosition());

		Mat4d half = d.interpolate(1, 0.5f);
		Point3d origin = new Point3d();
		half.transform(origin);
		assertTrue(new Point3d(2, 2, 0).epsilonEquals(origin, 1e-6), origin.toString());
		Point3d x = new Point3d(1, 0, 0);
		d.interpolate(1, 1f).transform(x); // a quarter turn about z, then moved to the end of the step
		assertTrue(new Point3d(2, 5, 0).epsilonEquals(x, 1e-6), x.toString());
	}

	@Test
	void normalizeDropsEmptyStepsAndRefreshRechains() {
		Detail d = new Detail();
		d.addMotion(0, new Vector3f(1, 0, 0), 0, "X", 10, null);
		d.addMotion(1, new Vector3f(0, 0, 0), 0, "X", 10, null);
		d.addMotion(2, new Vector3f(0, 1, 0), 0, "X", 10, null);
		d.normalize();
		assertEquals(2, d.getElements().size());
		d.addStep(3, new Vector3f(0, 0, 1), 0, null, new Point3f(9, 9, 9), 10, null);
		d.refresh();
		assertEquals(new Point3f(1, 1, 0), d.getElements().get(2).getPosition());
		Mat4d none = d.interpolate(7, 0.5f);
		Mat4d identity = new Mat4d();
		identity.setIdentity();
		assertEquals(identity, none);
	}
}
