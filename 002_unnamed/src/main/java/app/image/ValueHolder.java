package app.image;

/**
 * Something that holds a value of type T, asked through a {@link Filter} whether the value is still needed.
 *
 * @param <T> type of the value
 */
public interface ValueHolder<T> {
}
