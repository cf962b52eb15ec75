package unnamed;

import algo.primitives.RvQuadCalculator;

import tuples.Points.Point3d;

/** A face with four corners, in perimeter order. */
public class QuadShape extends RvQuadCalculator implements PolygonSource {

	public QuadShape(Point3d a, Point3d b, Point3d c, Point3d d) {
		super(a, b, c, d);
	}
}
