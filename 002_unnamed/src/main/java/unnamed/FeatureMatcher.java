package unnamed;

import java.util.List;

import tuples.Points.Point3d;

/**
 * Tests whether a picked feature (a point with a tolerance) lies on a point, segment or path. The
 * geometry is moved by the offset (of the layer it is drawn in) when one is given; distances are in
 * the units of the points.
 */
final class FeatureMatcher {
	private FeatureMatcher() {
	}

	private static Point3d moved(Point3d p, Point3d offset) {
		return offset == null ? p : new Point3d(p.x + offset.x, p.y + offset.y, p.z + offset.z);
	}

	/** The distance from p to the segment a-b (to the line through them when not clamped). */
	private static double distanceToSegment(Point3d p, Point3d a, Point3d b, boolean clamp) {
		double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
		double l2 = dx * dx + dy * dy + dz * dz;
		double t = l2 == 0.0 ? 0.0 : ((p.x - a.x) * dx + (p.y - a.y) * dy + (p.z - a.z) * dz) / l2;
		if (clamp) {
			t = Math.max(0.0, Math.min(1.0, t));
		}
		return p.distance(new Point3d(a.x + t * dx, a.y + t * dy, a.z + t * dz));
	}

	static boolean isAtPoint(Point3d featurePoint, Point3d point, EmbeddedPanel layer, double tolerance, Feature feature) {
		return featurePoint != null && point != null && featurePoint.distance(point) <= tolerance;
	}

	static boolean isOnSegment(Point3d p, Point3d a, Point3d b, Object transform, boolean clamp, EmbeddedPanel layer,
			Point3d offset, double tolerance, Feature feature) {
		return p != null && distanceToSegment(p, moved(a, offset), moved(b, offset), clamp) <= tolerance;
	}

	/** Whether the whole segment lies within the tolerance around p. */
	static boolean containsSegment(Point3d p, Point3d a, Point3d b, Object transform, boolean clamp, EmbeddedPanel layer,
			Point3d offset, double tolerance, Feature feature) {
		return p != null && moved(a, offset).distance(p) <= tolerance && moved(b, offset).distance(p) <= tolerance;
	}

	/** Whether p lies on the path: an open polyline for a vector, else a closed outline. */
	static boolean isOnShape(Point3d p, List<Point3d> shape, Object transform, boolean vector, EmbeddedPanel layer,
			Point3d offset, double tolerance, Feature feature) {
		if (p == null || shape == null || shape.isEmpty()) {
			return false;
		}
		int n = shape.size();
		if (n == 1) {
			return moved(shape.get(0), offset).distance(p) <= tolerance;
		}
		int segments = vector ? n - 1 : n;
		for (int i = 0; i < segments; i++) {
			if (distanceToSegment(p, moved(shape.get(i), offset), moved(shape.get((i + 1) % n), offset), true) <= tolerance) {
				return true;
			}
		}
		return false;
	}
}
