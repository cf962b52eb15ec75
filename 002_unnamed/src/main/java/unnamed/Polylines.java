package unnamed;

import java.util.List;

import tuples.Points.Point3d;

/** Helpers on polylines given as their list of points. */
public final class Polylines {

	private Polylines() {
	}

	/**
	 * Cuts {@code length}, measured along the polyline, off each of its two ends, in place; a negative length
	 * lengthens the end segments instead. A polyline not longer than twice the length is left as it is.
	 */
	public static void truncate(List<Point3d> points, float length) {
		if (points.size() < 2 || length == 0) {
			return;
		}
		double total = 0;
		for (int i = 1; i < points.size(); i++) {
			total += points.get(i - 1).distance(points.get(i));
		}
		if (total <= 2.0 * length) {
			return;
		}
		cutStart(points, length);
		java.util.Collections.reverse(points);
		cutStart(points, length);
		java.util.Collections.reverse(points);
	}

	/** Moves the start of the polyline {@code length} along it, dropping the points passed. */
	private static void cutStart(List<Point3d> points, double length) {
		if (length < 0) {
			Point3d a = points.get(0);
			Point3d b = points.get(1);
			double d = a.distance(b);
			if (d > 0) {
				double t = length / d;
				points.set(0, new Point3d(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), a.z + t * (b.z - a.z)));
			}
			return;
		}
		double left = length;
		while (points.size() > 1) {
			Point3d a = points.get(0);
			Point3d b = points.get(1);
			double d = a.distance(b);
			if (d > left) {
				double t = left / d;
				points.set(0, new Point3d(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), a.z + t * (b.z - a.z)));
				return;
			}
			left -= d;
			points.remove(0);
		}
	}
}
