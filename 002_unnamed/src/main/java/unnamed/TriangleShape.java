package unnamed;

import algo.primitives.RvRectangleCalculator;

import tuples.Points.Point3d;

/** A rectangular face given by three of its corners (a, b along one side, c opposite a). */
public class TriangleShape extends RvRectangleCalculator implements PolygonSource {

	public TriangleShape(Point3d a, Point3d b, Point3d c) {
		super(a, b, c);
	}

	/** Whether the four corners form a rectangle within the tolerance, so that a, b and c give the face. */
	public static boolean collapsesToTriangle(Point3d a, Point3d b, Point3d c, Point3d d, double tolerance) {
		return isRectangle(a, b, c, d, tolerance);
	}
}
