package unnamed;

import java.util.ArrayList;
import java.util.List;

import tuples.Points.Point3d;
import tuples.Points.Point3f;

/** The polygon of the points (see PolygonShape), given in single precision. */
public class PolygonSurface extends PolygonShape {

	public PolygonSurface(List<Point3f> points, boolean compress) {
		super(toDouble(points), compress);
	}

	private static List<Point3d> toDouble(List<Point3f> points) {
		List<Point3d> list = new ArrayList<>();
		for (Point3f p : points) {
			list.add(new Point3d(p));
		}
		return list;
	}
}
