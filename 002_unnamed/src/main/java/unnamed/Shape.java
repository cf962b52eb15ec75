package unnamed;

import org.jogamp.vecmath.Tuple3d;

/**
 * A solid that can be measured against points: whether it holds a point and how far a point lies from
 * its surface. The distance filters of app.filter use it.
 */
public interface Shape {

	boolean contains(double x, double y, double z);

	/** The distance of a point to the surface. */
	double exactDistance(double x, double y, double z);

	default double distanceTo(Tuple3d p) {
		return exactDistance(p.x, p.y, p.z);
	}

	/** The distance to the surface, negative inside the solid. */
	default double signedDistanceTo(Tuple3d p) {
		double d = distanceTo(p);
		return contains(p.x, p.y, p.z) ? -d : d;
	}

	default boolean intersects(double x, double y, double z) {
		return contains(x, y, z);
	}
}
