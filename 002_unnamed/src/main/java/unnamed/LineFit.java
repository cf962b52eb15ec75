package unnamed;

import java.util.ArrayList;
import java.util.List;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/**
 * A straight line fitted to points by least squares (the main axis of the points): its parameters are a
 * point of the line (its centre), its unit direction and the spread (root mean square distance of the
 * points to the line).
 */
public final class LineFit {

	private final double[] parameters;

	private LineFit(double[] parameters) {
		this.parameters = parameters;
	}

	/** The point (0-2), the direction (3-5) and the spread (6); null when no line was found. */
	public double[] getParameters() {
		return parameters;
	}

	/**
	 * Fits a line to the points lying within halfWidth of the line from start to end (to all points when none
	 * does); the direction keeps the sense from start to end. The points the filter refuses are left out.
	 */
	public static LineFit fit(Point3d start, Point3d end, double halfWidth, List<CloudPoint> items,
			java.util.function.Predicate<CloudPoint> filter) {
		Vector3d guide = new Vector3d(end.x - start.x, end.y - start.y, end.z - start.z);
		if (guide.length() > 0) guide.normalize();
		List<Point3d> near = new ArrayList<>();
		List<Point3d> all = new ArrayList<>();
		for (CloudPoint item : items) {
			if (filter != null && !filter.test(item)) continue;
			Point3d p = item.getPosition();
			all.add(p);
			if (guide.length() == 0 || distance(p, start, guide) <= halfWidth) near.add(p);
		}
		List<Point3d> pts = near.isEmpty() ? all : near;
		if (pts.isEmpty()) return new LineFit(null);
		double cx = 0, cy = 0, cz = 0;
		for (Point3d p : pts) {
			cx += p.x;
			cy += p.y;
			cz += p.z;
		}
		Point3d c = new Point3d(cx / pts.size(), cy / pts.size(), cz / pts.size());
		double[][] m = new double[3][3];
		for (Point3d p : pts) {
			double[] d = {p.x - c.x, p.y - c.y, p.z - c.z};
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 3; j++)
					m[i][j] += d[i] * d[j];
		}
		// Main axis of the points: power iteration from the guide
		double[] v = guide.length() > 0 ? new double[] {guide.x, guide.y, guide.z} : new double[] {1, 0, 0};
		for (int k = 0; k < 50; k++) {
			double[] w = new double[3];
			for (int i = 0; i < 3; i++)
				w[i] = m[i][0] * v[0] + m[i][1] * v[1] + m[i][2] * v[2];
			double n = Math.sqrt(w[0] * w[0] + w[1] * w[1] + w[2] * w[2]);
			if (n == 0) break;
			v = new double[] {w[0] / n, w[1] / n, w[2] / n};
		}
		Vector3d dir = new Vector3d(v[0], v[1], v[2]);
		if (dir.dot(guide) < 0) dir.negate();
		double sum = 0;
		for (Point3d p : pts) {
			double d = distance(p, c, dir);
			sum += d * d;
		}
		return new LineFit(new double[] {c.x, c.y, c.z, dir.x, dir.y, dir.z, Math.sqrt(sum / pts.size())});
	}

	private static double distance(Point3d p, Point3d origin, Vector3d unit) {
		Vector3d d = new Vector3d(p.x - origin.x, p.y - origin.y, p.z - origin.z);
		double t = d.dot(unit);
		return Math.sqrt(Math.max(0, d.lengthSquared() - t * t));
	}

	public static Vector3d direction(double[] parameters) {
		return new Vector3d(parameters[3], parameters[4], parameters[5]);
	}

	public static Point3d point(double[] parameters) {
		return new Point3d(parameters[0], parameters[1], parameters[2]);
	}

	public static double spread(double[] parameters) {
		return parameters[6];
	}
}
