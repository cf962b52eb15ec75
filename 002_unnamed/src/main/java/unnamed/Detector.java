package unnamed;

/**
 * A region probe defined by a shape.
 */
public interface Detector {

	ProjectItem getShape();

	/** Whether the probe's shape meets the extent (given in the project's system, as the shape is). */
	default boolean intersects(SceneBox extent, Project2 project) {
		ProjectItem shape = getShape();
		return shape != null && shape.intersects(extent);
	}
}
