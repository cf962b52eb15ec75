package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** PlaneFitter.computeError: least-squares plane of the used points, rms error, signed distances of all. */
class PlaneFitterTest {

	@Test
	void fitsPlaneAndReportsDistanceOfUnusedPoint() {
		List<double[]> pts = List.of(new double[] { 0, 0, 2 }, new double[] { 1, 0, 2 }, new double[] { 0, 1, 2 },
				new double[] { 1, 1, 2 }, new double[] { 0, 0, 5 });
		short[] usage = { 1, 1, 1, 1, 0 };
		double[] dist = new double[5], normal = new double[3], coeffs = new double[4];
		assertEquals(0, PlaneFitter.computeError(pts, usage, dist, normal, coeffs), 1e-9);
		assertEquals(1, Math.abs(normal[2]), 1e-9);
		assertEquals(-2 * normal[2], coeffs[3], 1e-9);
		assertEquals(3, Math.abs(dist[4]), 1e-9);
		assertEquals(0, dist[0], 1e-9);
	}

	@Test
	void fewerThanThreeUsedPointsIsInfinite() {
		List<double[]> pts = List.of(new double[] { 0, 0, 0 }, new double[] { 1, 0, 0 }, new double[] { 0, 1, 0 });
		assertEquals(Double.POSITIVE_INFINITY,
				PlaneFitter.computeError(pts, new short[] { 1, 1, 0 }, null, new double[3], new double[4]));
	}
}
