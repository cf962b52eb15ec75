package unnamed;

/**
 * An axis-aligned box that regions classify themselves against.
 */
public class BoundingBox extends SceneBox {

	public BoundingBox() {
	}

	/** A box holding the given bounds. */
	public BoundingBox(SceneBox bounds) {
		include(bounds);
	}
}
