package unnamed;

import java.util.List;

import tuples.Points.Point3d;

/** A test of what a shape's outline crosses: a polygon (closed or open) or a segment. */
public interface IntersectionTest {

	boolean intersectsPolygon(List<Point3d> polygon, boolean closed);

	boolean intersectsSegment(Point3d from, Point3d to);
}
