package unnamed;

/**
 * A region probe defined by a shape.
 */
public interface Detector {

	Item3 getShape();

	/** Whether the probe's shape meets the extent (given in the project's system, as the shape is). */
	default boolean intersects(Bounds2 extent, Project2 project) {
		Item3 shape = getShape();
		return shape != null && shape.intersects(extent);
	}
}
