package unnamed;

/**
 * The typed views of a setting key. Kept apart from {@link Setting} so that they keep their types where a
 * setting is used without its type argument.
 */
public interface SettingLookup {

	/** This setting as one of the given type, null when it is not one. */
	default <E> E as(Class<E> type) {
		return type.isInstance(this) ? type.cast(this) : null;
	}

	default <E> E get(Class<E> type) {
		return as(type);
	}

	default <E> E unwrap(Class<E> type) {
		return as(type);
	}

	default <E> E getType(Class<E> type) {
		return as(type);
	}
}
