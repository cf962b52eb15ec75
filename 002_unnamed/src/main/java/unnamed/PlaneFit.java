package unnamed;

import java.util.ArrayList;
import java.util.List;

import tuples.Points.Point3d;
import tuples.Points.Point3f;

/** Bounds, planarity and nearest-edge checks for point lists and outlines. */
public final class PlaneFit {

	private PlaneFit() {
	}

	/** The box fitting all the points. */
	public static SceneBox fit(List<Point3f> points) {
		return boundsOf(points);
	}

	/** The box holding all the points (unset when there are none). */
	public static SceneBox boundsOf(List<Point3f> points) {
		SceneBox b = new SceneBox();
		if (points != null) {
			for (Point3f p : points) {
				b.include(p);
			}
		}
		return b;
	}

	/** True when every point (x, y, z packed one after another) lies within the tolerance of the plane fitted to them. */
	public static boolean isPlanar(double[] xyz, double tolerance) {
		int n = xyz.length / 3;
		if (n <= 3) return true;
		List<double[]> points = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			points.add(new double[] {xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2]});
		}
		double[] distances = new double[n];
		PlaneFitter.computeError(points, null, distances, new double[3], new double[4]);
		for (double d : distances) {
			if (Math.abs(d) > tolerance) return false;
		}
		return true;
	}

	/** The edge of the outline nearest to the point (the closing edge too when closed), or null for fewer than two vertices. */
	public static NearestEdge nearestEdge(Point3d point, List<Point3f> outline, boolean closed) {
		if (point == null || outline == null || outline.size() < 2) return null;
		int edges = closed ? outline.size() : outline.size() - 1;
		NearestEdge best = null;
		for (int i = 0; i < edges; i++) {
			Point3f a = outline.get(i);
			Point3f b = outline.get((i + 1) % outline.size());
			double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
			double len2 = dx * dx + dy * dy + dz * dz;
			double t = len2 > 0 ? ((point.x - a.x) * dx + (point.y - a.y) * dy + (point.z - a.z) * dz) / len2 : 0;
			t = Math.max(0, Math.min(1, t));
			Point3d q = new Point3d(a.x + t * dx, a.y + t * dy, a.z + t * dz);
			double d = q.distance(point);
			if (best == null || d < best.getDistance()) {
				best = new NearestEdge(i, q, d);
			}
		}
		return best;
	}
}
