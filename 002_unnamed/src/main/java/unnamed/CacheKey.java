package unnamed;

import java.util.Objects;

/** The key of a {@link KeyedCache} entry: a key within its context. */
final class CacheKey<TKey, TData> {
	final CacheContext<TKey, TData> context;
	final TKey                      key;

	CacheKey(CacheContext<TKey, TData> context, TKey key) {
		this.context = context;
		this.key = key;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CacheKey<?, ?> other && context == other.context && Objects.equals(key, other.key);
	}

	@Override
	public int hashCode() {
		return 31 * System.identityHashCode(context) + Objects.hashCode(key);
	}
}
