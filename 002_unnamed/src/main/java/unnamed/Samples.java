package unnamed;

import org.jogamp.vecmath.Tuple3f;

import tuples.Points.Point3d;

/** Geometry of sampled points: the centre of the circle through three points, the distance to a circle. */
public final class Samples {

	private Samples() {
	}

	/**
	 * The centre of the circle through the three points (in their plane); their middle when they are on
	 * one line.
	 */
	public static Point3d circumcenter(Tuple3f a, Tuple3f b, Tuple3f c) {
		double abx = b.x - a.x, aby = b.y - a.y, abz = b.z - a.z;
		double acx = c.x - a.x, acy = c.y - a.y, acz = c.z - a.z;
		// n = ab x ac
		double nx = aby * acz - abz * acy, ny = abz * acx - abx * acz, nz = abx * acy - aby * acx;
		double n2 = nx * nx + ny * ny + nz * nz;
		if (n2 < 1e-18) {
			return new Point3d((a.x + b.x + c.x) / 3.0, (a.y + b.y + c.y) / 3.0, (a.z + b.z + c.z) / 3.0);
		}
		double ab2 = abx * abx + aby * aby + abz * abz;
		double ac2 = acx * acx + acy * acy + acz * acz;
		// centre = a + (|ab|^2 (ac x n) + |ac|^2 (n x ab)) / (2 |n|^2)
		double ux = acy * nz - acz * ny, uy = acz * nx - acx * nz, uz = acx * ny - acy * nx;
		double vx = ny * abz - nz * aby, vy = nz * abx - nx * abz, vz = nx * aby - ny * abx;
		double f = 1.0 / (2.0 * n2);
		return new Point3d(a.x + (ab2 * ux + ac2 * vx) * f, a.y + (ab2 * uy + ac2 * vy) * f,
				a.z + (ab2 * uz + ac2 * vz) * f);
	}

	/** The distance of (x, y) to the circle of centre (cx, cy) and radius r: negative inside. */
	public static double radialDistance(double x, double y, double cx, double cy, double r) {
		return Math.hypot(x - cx, y - cy) - r;
	}
}
