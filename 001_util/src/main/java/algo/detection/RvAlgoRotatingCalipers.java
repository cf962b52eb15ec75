package algo.detection;

import java.awt.geom.Point2D;
import java.util.List;

import tuples.Points.Point2d;

/**
 * Rotating calipers on a convex polygon.
 */
public class RvAlgoRotatingCalipers
{
	/**
	 * The minimum-area rectangle enclosing a convex polygon: one of its sides lies on a side of
	 * the polygon.
	 * 
	 * @param convexHull
	 *            : vertices of the convex polygon, in order
	 * @return the four corners of the rectangle, counter-clockwise; empty if the polygon has no
	 *         vertex
	 */
	public static Point2D.Double[] getMinimumBoundingRectangle(List<Point2d> convexHull)
	{
		int n = convexHull.size();
		if (n == 0)
			return new Point2D.Double[0];
		double bestArea = Double.POSITIVE_INFINITY;
		double bestUx = 1, bestUy = 0, bestMinU = 0, bestMaxU = 0, bestMinV = 0, bestMaxV = 0;
		for (int i = 0; i < n; i++) {
			Point2d p = convexHull.get(i);
			Point2d q = convexHull.get((i + 1) % n);
			double ux = q.x - p.x, uy = q.y - p.y;
			double len = Math.sqrt(ux * ux + uy * uy);
			if (len == 0) {
				if (n > 1)
					continue;
				ux = 1;
				uy = 0;
			} else {
				ux /= len;
				uy /= len;
			}
			// extents of the polygon along the edge (u) and its normal (v)
			double minU = Double.POSITIVE_INFINITY, maxU = Double.NEGATIVE_INFINITY;
			double minV = Double.POSITIVE_INFINITY, maxV = Double.NEGATIVE_INFINITY;
			for (Point2d r : convexHull) {
				double u = r.x * ux + r.y * uy;
				double v = -r.x * uy + r.y * ux;
				minU = Math.min(minU, u);
				maxU = Math.max(maxU, u);
				minV = Math.min(minV, v);
				maxV = Math.max(maxV, v);
			}
			double area = (maxU - minU) * (maxV - minV);
			if (area < bestArea) {
				bestArea = area;
				bestUx = ux;
				bestUy = uy;
				bestMinU = minU;
				bestMaxU = maxU;
				bestMinV = minV;
				bestMaxV = maxV;
			}
		}
		return new Point2D.Double[] { corner(bestUx, bestUy, bestMinU, bestMinV), corner(bestUx, bestUy, bestMaxU, bestMinV),
				corner(bestUx, bestUy, bestMaxU, bestMaxV), corner(bestUx, bestUy, bestMinU, bestMaxV) };
	}

	/**
	 * Point of coordinates (u, v) in the frame (u axis, its normal)
	 */
	private static Point2D.Double corner(double ux, double uy, double u, double v)
	{
		return new Point2D.Double(u * ux - v * uy, u * uy + v * ux);
	}
}
