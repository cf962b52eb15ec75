package unnamed;

/**
 * Stored values of an item, read by key.
 */
public interface ConfigSource {

	Object get(String key);
}
