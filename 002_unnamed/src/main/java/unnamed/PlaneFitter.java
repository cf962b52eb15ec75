package unnamed;

import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

/** Least-squares plane through a set of points (centroid and smallest principal axis). */
public final class PlaneFitter {

	private PlaneFitter() {
	}

	/**
	 * Fits a plane to the used points (usage[i] != 0, or all when usage is null).
	 * Points are {@link CloudPoint}s, vecmath tuples or double[3].
	 *
	 * @param distances out: signed distance of each point to the plane
	 * @param normal out: unit normal of the plane
	 * @param coeffs out: plane a, b, c, d with a x + b y + c z + d = 0
	 * @return root mean square distance of the used points, or infinity for fewer than three
	 */
	public static double computeError(List<?> points, short[] usage, double[] distances, double[] normal, double[] coeffs) {
		int n = points.size();
		double[][] xyz = new double[n][];
		double cx = 0, cy = 0, cz = 0;
		int used = 0;
		for (int i = 0; i < n; i++) {
			xyz[i] = coordinates(points.get(i));
			if (usage != null && usage[i] == 0) continue;
			cx += xyz[i][0];
			cy += xyz[i][1];
			cz += xyz[i][2];
			used++;
		}
		if (used < 3) return Double.POSITIVE_INFINITY;
		cx /= used;
		cy /= used;
		cz /= used;
		double[][] cov = new double[3][3];
		for (int i = 0; i < n; i++) {
			if (usage != null && usage[i] == 0) continue;
			double[] d = {xyz[i][0] - cx, xyz[i][1] - cy, xyz[i][2] - cz};
			for (int r = 0; r < 3; r++)
				for (int c = 0; c < 3; c++)
					cov[r][c] += d[r] * d[c];
		}
		EigenDecomposition eig = new EigenDecomposition(new Array2DRowRealMatrix(cov));
		double[] values = eig.getRealEigenvalues();
		int min = 0;
		for (int i = 1; i < 3; i++) {
			if (values[i] < values[min]) min = i;
		}
		double[] v = eig.getEigenvector(min).toArray();
		double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		for (int i = 0; i < 3; i++) {
			normal[i] = v[i] / len;
		}
		double d = -(normal[0] * cx + normal[1] * cy + normal[2] * cz);
		coeffs[0] = normal[0];
		coeffs[1] = normal[1];
		coeffs[2] = normal[2];
		coeffs[3] = d;
		double sum = 0;
		for (int i = 0; i < n; i++) {
			double dist = normal[0] * xyz[i][0] + normal[1] * xyz[i][1] + normal[2] * xyz[i][2] + d;
			if (distances != null && i < distances.length) distances[i] = dist;
			if (usage == null || usage[i] != 0) sum += dist * dist;
		}
		return Math.sqrt(sum / used);
	}

	private static double[] coordinates(Object p) {
		if (p instanceof CloudPoint) {
			CloudPoint item = (CloudPoint) p;
			return new double[] {item.getPosX(), item.getPosY(), item.getPosZ()};
		}
		if (p instanceof Tuple3d) {
			Tuple3d t = (Tuple3d) p;
			return new double[] {t.x, t.y, t.z};
		}
		if (p instanceof Tuple3f) {
			Tuple3f t = (Tuple3f) p;
			return new double[] {t.x, t.y, t.z};
		}
		return (double[]) p;
	}
}
