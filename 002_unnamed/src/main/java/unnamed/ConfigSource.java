package unnamed;

/**
 * Stored values of an item, read by key.
 */
public interface ConfigSource {

	Object get(String key);

	/** The action the values are for; null when the source names none. */
	default Object getTarget() {
		return null;
	}
}
