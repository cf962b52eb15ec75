package unnamed;

import tuples.Points.Point3d;

/** A position in a plane (a view, an image, a local frame), held as a point at height 0. */
public class Offset2 extends PointItem {

	public Offset2(double x, double y) {
		super(new Point3d(x, y, 0d));
	}
}
