package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import tuples.Matrices.Mat3f;
import tuples.Points.Point3f;

/** Util (E57 helpers): the bits an integer range takes, and the rotation of a pose quaternion. */
class UtilTest {

	@Test
	void bitsForRange() {
		assertEquals(8, Util.bitsFor(0, 255));
		assertEquals(9, Util.bitsFor(0, 256));
		assertEquals(4, Util.bitsFor(-8, 7));
		assertEquals(0, Util.bitsFor(5, 5));
	}

	@Test
	void quaternionToRotationIsNormalized() {
		double s = Math.sqrt(0.5);
		Mat3f r = Util.toMatrix((float) (2 * s), 0, 0, (float) (2 * s)); // a quarter turn about z, scaled by 2
		Point3f p = new Point3f(1, 0, 0);
		r.transform(p);
		assertTrue(new Point3f(0, 1, 0).epsilonEquals(p, 1e-6f), p.toString());
	}
}
