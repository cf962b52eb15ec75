package unnamed;

/** The owner of entries in a {@link KeyedCache}; keys of different contexts never meet. */
public interface CacheContext<TKey, TData> {

	/** The bytes {@code data} (a value or its raw form) takes in memory. */
	long sizeOf(Object data);
}
