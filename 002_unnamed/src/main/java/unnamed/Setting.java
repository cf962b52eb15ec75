package unnamed;

/**
 * The key of a setting or property of an element, with the kind of its value.
 *
 * @param <T> the type of the value
 */
public interface Setting<T> {

	/** Stands for every setting. */
	Setting<Object> ALL = Wildcard.ALL;
	/** Stands for every property of the element. */
	Setting<Object> ALL_PROPERTIES = Wildcard.ALL_PROPERTIES;
	/** Stands for no setting. */
	Setting<Object> NONE = Wildcard.NONE;

	/** The kind of the value, null for the wildcards. */
	ColumnKind getKind();

	/** The setting's name (the settings are enum constants). */
	String name();

	/** The key the setting is stored under: its name. */
	default String getKey() {
		return name();
	}

	/** This setting as one of the given type, null when it is not one. */
	default <E> E as(Class<E> type) {
		return type.isInstance(this) ? type.cast(this) : null;
	}

	default <E> E get(Class<E> type) {
		return as(type);
	}

	/** The setting's name, as shown in table headers. */
	default String getName() {
		return name();
	}

	/** The keys standing for a set of settings rather than one. */
	enum Wildcard implements Setting<Object> {
		ALL, ALL_PROPERTIES, NONE;

		@Override
		public ColumnKind getKind() {
			return null;
		}
	}
}
