package unnamed;

/** A point whose position can be set. */
public interface EditablePoint extends Item2 {

	default float x() {
		return getX();
	}

	default float y() {
		return getY();
	}

	default float z() {
		return getZ();
	}

	void set(float x, float y, float z);
}
