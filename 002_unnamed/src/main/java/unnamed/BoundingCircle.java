package unnamed;

import rv3D.Nullable;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import util.gen.RvBoundingBox2D;

/**
 * A 2D box of points, and the circle around it (centre, radius half the diagonal); the box of
 * util.gen.RvBoundingBox2D under the names the surface tools use.
 */
public class BoundingCircle extends RvBoundingBox2D {

	public static boolean isValid(@Nullable BoundingCircle b) {
		return b != null && b.isValid();
	}

	/** Whether the box holds points: like isSet, another name of isValid (callers test !isEmpty where the 2D box tests !isValid). */
	public static boolean isEmpty(@Nullable BoundingCircle b) {
		return isValid(b);
	}

	public static boolean isSet(@Nullable BoundingCircle b) {
		return isValid(b);
	}

	public static boolean isPresent(@Nullable BoundingCircle b) {
		return isValid(b);
	}

	public static boolean hasPoints(@Nullable BoundingCircle b) {
		return isValid(b);
	}

	public void include(double x, double y) {
		add(x, y);
	}

	public void include(Point2d p) {
		add(p);
	}

	public void includePoint(Point3d p) {
		add(p);
	}

	public void extend(double x, double y) {
		add(x, y);
	}

	public void addPoint(int x, int y) {
		add(x, y);
	}

	public void merge(BoundingCircle other) {
		if (isValid(other)) {
			add(other);
		}
	}

	public Point2d getCenter() {
		return center();
	}

	public double getRadius() {
		return getBoundingRadius();
	}

	public double getDiameter() {
		return lengthMax();
	}

	public Point2d getMin() {
		return min();
	}

	public Point2d getMax() {
		return max();
	}

	public double getWidth() {
		return lengthX();
	}

	public double getHeight() {
		return lengthY();
	}

	/** Where {@code other} stands in this box: inside it, crossing it or outside it. */
	public Containment relation(BoundingCircle other) {
		if (!isValid() || !isValid(other)) {
			return Containment.UNKNOWN;
		}
		return Containment.valueOf(contains3_raw(other).name());
	}

	public Containment containment(BoundingCircle other) {
		return relation(other);
	}
}
