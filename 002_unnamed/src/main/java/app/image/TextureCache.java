package app.image;

import java.lang.ref.WeakReference;

/**
 * A listener of a {@link CacheEvent}, asked whether it still needs the value (as 001 resource.IOwner).
 *
 * @param <T> type of the value
 */
@FunctionalInterface
public interface TextureCache<T> extends Filter<T> {

	/** Whether the value of the given holder is still needed. */
	boolean hasChanged(CacheEvent<? extends T> from);

	@SuppressWarnings("unchecked")
	@Override
	default boolean isValid(ValueHolder<? extends T> container) {
		return container instanceof CacheEvent<?> e && hasChanged((CacheEvent<? extends T>) e);
	}

	/** A listener that needs the value as long as the key object is in use. */
	static <T> TextureCache<T> of(Object key) {
		WeakReference<Object> ref = new WeakReference<>(key);
		return from -> ref.get() != null;
	}
}
