package unnamed;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/** An element of the scene that a view can pick: its box is tested first, then the ray against its shape. */
public interface PickableElement {

	/** The box of the element. */
	SceneBox getBounds();

	/** Where the ray from the origin along the direction first hits the element within the distance; null if it misses. */
	RecordFormat intersect(Point3d origin, Vector3d direction, double maxDistance);

	/** The tag the picks of the element carry. */
	Object getTag();
}
