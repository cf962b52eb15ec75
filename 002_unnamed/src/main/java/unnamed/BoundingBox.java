package unnamed;

/**
 * An axis-aligned box that regions classify themselves against.
 */
public class BoundingBox extends Bounds2 {

	public BoundingBox() {
	}

	/** A box holding the given bounds. */
	public BoundingBox(Bounds2 bounds) {
		include(bounds);
	}
}
