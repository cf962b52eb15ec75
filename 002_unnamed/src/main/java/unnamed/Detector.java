package unnamed;

/**
 * A region probe defined by a shape.
 */
public interface Detector {

	Item3 getShape();
}
