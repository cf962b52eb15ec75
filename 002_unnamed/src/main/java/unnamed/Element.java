package unnamed;

import tuples.Points.Point3d;

/**
 * A point element tested by the filter predicates.
 */
public interface Element extends DataPoint {

	default Point3d getPosition() {
		return getLocation();
	}
}
