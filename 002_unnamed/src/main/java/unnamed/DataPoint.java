package unnamed;

import tuples.Points.Point3d;

/**
 * A point of a point cloud.
 */
public interface DataPoint {

	double getX();

	double getY();

	double getZ();

	default Point3d getLocation() {
		return new Point3d(getX(), getY(), getZ());
	}
}
