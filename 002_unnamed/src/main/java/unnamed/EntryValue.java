package unnamed;

/**
 * Value of a named entry.
 */
public interface EntryValue {
}
