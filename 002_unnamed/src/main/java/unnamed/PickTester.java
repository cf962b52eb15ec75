package unnamed;

import java.util.List;

import javafx.util.Pair;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3f;

/** Finds which of some points lies under a pixel of a view. */
public final class PickTester {

	private PickTester() {
	}

	/**
	 * The index of the point (moved by the matrix when one is given) shown nearest to the pixel, with its
	 * distance in pixels; null when none is within the tolerance.
	 */
	public static Pair<Integer, Double> pick(int x, int y, List<Point3f> points, Mat4f matrix, EmbeddedPanel panel,
			double tolerance) {
		if (points == null || panel == null) {
			return null;
		}
		Pair<Integer, Double> best = null;
		for (int i = 0; i < points.size(); i++) {
			Point3f p = new Point3f(points.get(i));
			if (matrix != null) {
				matrix.transform(p);
			}
			Point2d s = panel.toScreen(p);
			if (s == null) {
				continue;
			}
			double d = Math.hypot(s.x - x, s.y - y);
			if (d <= tolerance && (best == null || d < best.getValue())) {
				best = new Pair<>(i, d);
			}
		}
		return best;
	}
}
