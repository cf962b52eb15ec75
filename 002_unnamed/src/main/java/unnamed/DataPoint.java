package unnamed;

/**
 * A point of a point cloud.
 */
public interface DataPoint {

	double getX();

	double getY();

	double getZ();
}
