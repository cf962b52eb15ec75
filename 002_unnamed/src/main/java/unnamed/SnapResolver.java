package unnamed;

import java.util.List;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;

/** Finds the point shown under a pixel of a view. */
public final class SnapResolver {

	private SnapResolver() {
	}

	/**
	 * The index of the point (moved by the matrix when one is given) shown nearest to the pixel (x, y), within
	 * maxOffset pixels; -1 for none.
	 */
	public static int resolve(int x, int y, List<Point3d> points, Mat4d matrix, EmbeddedPanel panel, double maxOffset) {
		if (points == null || panel == null) {
			return -1;
		}
		int best = -1;
		double bestDistance = maxOffset;
		for (int i = 0; i < points.size(); i++) {
			Point3d p = new Point3d(points.get(i));
			if (matrix != null) {
				matrix.transform(p);
			}
			Point2d s = panel.toScreen(p);
			if (s == null) {
				continue;
			}
			double d = Math.hypot(s.x - x, s.y - y);
			if (d <= bestDistance) {
				bestDistance = d;
				best = i;
			}
		}
		return best;
	}
}
