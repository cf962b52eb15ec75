package app.image;

/**
 * Resolves a key to a resource (as 001 resource.ISource).
 *
 * @param <K> type of the key
 */
@FunctionalInterface
public interface Opener<K> {

	Resource resolve(Config config, K key);

	/** Gives an empty in-memory resource for any key. */
	Opener<String> DEFAULT = (config, key) -> new MemoryResource(config, key);
}
