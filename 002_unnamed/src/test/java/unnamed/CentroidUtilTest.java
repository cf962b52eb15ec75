package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;
import tuples.Points.Point3f;

/** CentroidUtil.computeCentroid: mean of the points marked 1 in the usage array, of any point type. */
class CentroidUtilTest {

	@Test
	void centroidOfUsedPointsOfMixedTypes() {
		RecordFormat r = new RecordFormat();
		r.set(4, 6, 0, 0);
		List<Object> pts = List.of(new double[] { 0, 0, 0 }, new Point3d(2, 0, 0), new Point3f(0, 3, 3), r);
		double[] c = new double[3];
		assertTrue(CentroidUtil.computeCentroid(pts, new short[] { 1, 1, 1, 0 }, c));
		assertArrayEquals(new double[] { 2.0 / 3, 1, 1 }, c, 1e-9);
		assertTrue(CentroidUtil.computeCentroid(pts, null, c));
		assertArrayEquals(new double[] { 1.5, 2.25, 0.75 }, c, 1e-9);
	}

	@Test
	void noUsedPointIsFalse() {
		double[] c = { 7, 7, 7 };
		assertFalse(CentroidUtil.computeCentroid(List.of(new double[] { 1, 2, 3 }), new short[] { 0 }, c));
		assertArrayEquals(new double[3], c);
	}
}
