package unnamed;

/**
 * Gives access to a value that may not be loaded yet.
 */
public interface Holder<T> {

	/**
	 * The value, or null while it is not available.
	 */
	T get();
}
