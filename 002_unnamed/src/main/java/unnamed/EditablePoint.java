package unnamed;

/** A point whose position can be set. */
public interface EditablePoint extends CloudPoint {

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
