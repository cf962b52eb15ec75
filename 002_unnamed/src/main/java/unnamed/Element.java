package unnamed;

import tuples.Points.Point3d;

/**
 * A point element tested by the filter predicates.
 */
public interface Element extends DataPoint {

	default Point3d getPosition() {
		return getLocation();
	}

	/** The point of a cloud as an element. */
	static Element of(CloudPoint point) {
		return new Element() {
			public double getX() { return point.getPosX(); }
			public double getY() { return point.getPosY(); }
			public double getZ() { return point.getPosZ(); }
		};
	}

	/** A test of elements applied to the points of a cloud. */
	static java.util.function.Predicate<CloudPoint> onPoints(java.util.function.Predicate<? super Element> test) {
		return point -> test.test(of(point));
	}
}
