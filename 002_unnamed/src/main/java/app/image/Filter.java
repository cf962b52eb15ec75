package app.image;

/**
 * Decides whether a value held in a {@link ValueHolder} is still needed.
 *
 * @param <T> type of the value
 */
@FunctionalInterface
public interface Filter<T> {

	/** Called to find out whether the value of the holder is still needed. */
	boolean isValid(ValueHolder<? extends T> container);

	/** Whether the holder should free its value once no filter needs it any more. */
	default boolean expires() {
		return false;
	}

	/** A filter that always keeps the value. */
	static <T> Filter<T> noop() {
		return container -> true;
	}

	/** The filter used when the caller gives none: the value is kept. */
	static <T> Filter<T> defaultFilter() {
		return noop();
	}
}
