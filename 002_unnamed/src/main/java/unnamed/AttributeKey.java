package unnamed;

/**
 * A key of the measured attributes of an item (its metrics: area, volume ...), implemented by the enums of
 * such keys. An item asks a key for the kind of keys it handles and leaves the other keys to its base class.
 */
public interface AttributeKey {

	/** This key as a key of the given kind; null when it is of another kind. */
	default <T extends AttributeKey> T asType(Class<T> type) {
		return type.isInstance(this) ? type.cast(this) : null;
	}
}
