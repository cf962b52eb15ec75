package unnamed;

import java.util.List;

import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

/** Mean positions of point sets (as 001 RvUtilStatistics.getMeanValue). */
public final class CentroidUtil {

	private CentroidUtil() {
	}

	/**
	 * Puts into {@code centroid} the mean x, y, z of the points whose usage is 1 (points as items, tuples or
	 * x, y, z arrays).
	 *
	 * @return false when there are no such points (the centroid is then left at zero)
	 */
	public static boolean computeCentroid(List<?> points, short[] usage, double[] centroid) {
		centroid[0] = centroid[1] = centroid[2] = 0;
		if (points == null || points.isEmpty()) {
			return false;
		}
		int count = 0;
		for (int i = 0; i < points.size(); i++) {
			if (usage != null && usage[i] != 1) {
				continue;
			}
			double[] p = coordinates(points.get(i));
			centroid[0] += p[0];
			centroid[1] += p[1];
			centroid[2] += p[2];
			count++;
		}
		if (count == 0) {
			return false;
		}
		centroid[0] /= count;
		centroid[1] /= count;
		centroid[2] /= count;
		return true;
	}

	private static double[] coordinates(Object p) {
		if (p instanceof CloudPoint) {
			CloudPoint item = (CloudPoint) p;
			return new double[] { item.getPosX(), item.getPosY(), item.getPosZ() };
		}
		if (p instanceof Tuple3d) {
			Tuple3d t = (Tuple3d) p;
			return new double[] { t.x, t.y, t.z };
		}
		if (p instanceof Tuple3f) {
			Tuple3f t = (Tuple3f) p;
			return new double[] { t.x, t.y, t.z };
		}
		return (double[]) p;
	}
}
