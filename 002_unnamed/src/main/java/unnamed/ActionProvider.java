package unnamed;

/**
 * An object answering named queries, for scripts and generic views. It answers through {@link #invoke} or, for
 * those that answer queries as properties with arguments, through {@link #getProperty(String, String...)}.
 */
public interface ActionProvider {

	/** Runs the query {@code name} with its arguments and returns the answer. */
	default Object invoke(String name, String... args) {
		return getProperty(name, args);
	}

	/** The value named {@code name}: the answer to that query without arguments. */
	default Object getProperty(String name) {
		return invoke(name);
	}

	/** The value named {@code name} for the given arguments; null (no answer) unless the provider gives one. */
	default Object getProperty(String name, String... args) {
		return null;
	}

	/** The flag named {@code flag}: its value as a property, or {@code defaultValue} where the provider gives none. */
	default Object evaluateFlag(String flag, boolean defaultValue) {
		Object value = getProperty(flag);
		return value != null ? value : defaultValue;
	}

	/** Whether the provider's values may be edited; not by default. */
	default boolean isEditable() {
		return false;
	}
}
