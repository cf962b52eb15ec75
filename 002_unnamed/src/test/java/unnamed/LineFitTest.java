package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;

/** LineFit.fit: the line through the points within the half width of a guide, oriented like the guide. */
class LineFitTest {

	private static List<CloudPoint> points(double[]... xyz) {
		List<CloudPoint> items = new ArrayList<>();
		for (double[] p : xyz) {
			RecordFormat r = new RecordFormat();
			r.set((float) p[0], (float) p[1], (float) p[2], 0);
			items.add(r);
		}
		return items;
	}

	@Test
	void fitsPointsNearTheGuideAndIgnoresOutliers() {
		List<CloudPoint> items = points(new double[] { 0, 0, 0 }, new double[] { 1, 0, 0 }, new double[] { 2, 0, 0 },
				new double[] { 3, 0, 0 }, new double[] { 1.5, 5, 0 });
		double[] p = LineFit.fit(new Point3d(0, 0, 0), new Point3d(1, 0.1, 0), 1, items, null).getParameters();
		assertEquals(1.5, p[0], 1e-9);
		assertEquals(0, p[1], 1e-9);
		assertEquals(1, Math.abs(p[3]), 1e-9);
		assertEquals(0, LineFit.spread(p), 1e-9);
	}

	@Test
	void directionFollowsTheGuideAndFilterAndEmptyInput() {
		List<CloudPoint> items = points(new double[] { 0, 0, 0 }, new double[] { 0, 0, 2 }, new double[] { 0, 0, 4 },
				new double[] { 9, 9, 9 });
		double[] p = LineFit.fit(new Point3d(0, 0, 4), new Point3d(0, 0, 0), 1, items, i -> i.getX() < 5)
				.getParameters();
		assertEquals(-1, p[5], 1e-9); // the guide points down, so does the fit
		assertEquals(2, p[2], 1e-9);

		assertNull(LineFit.fit(new Point3d(), new Point3d(1, 0, 0), 1, new ArrayList<>(), null).getParameters());
	}
}
