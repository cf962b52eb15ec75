package unnamed;

import java.util.ArrayList;
import java.util.List;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3f;

/** Small helpers of the renderers and shapes: naming an object in logs, clamping, moving point lists. */
public final class Utils {

	private Utils() {
	}

	/** The fixed switch of the shape methods (read and not acted on). */
	public static int getMode() {
		return 0;
	}

	/** The fixed switch of the paint methods (read and not acted on). */
	public static int getModeFlag() {
		return 0;
	}

	/** The object named for a log line: its class and identity, or "null". */
	public static String describe(Object o) {
		if (o == null) {
			return "null";
		}
		return o.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(o));
	}

	public static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	/** Copies of the points moved by the transform (plain copies without one); null for no list. */
	public static List<Point3f> convertList(List<Point3f> points, Mat4d transform) {
		if (points == null) {
			return null;
		}
		List<Point3f> result = new ArrayList<>(points.size());
		for (Point3f p : points) {
			Point3f q = new Point3f(p.x, p.y, p.z);
			if (transform != null) {
				org.jogamp.vecmath.Point3d d = new org.jogamp.vecmath.Point3d(p.x, p.y, p.z);
				transform.transform(d);
				q.set((float) d.x, (float) d.y, (float) d.z);
			}
			result.add(q);
		}
		return result;
	}
}
