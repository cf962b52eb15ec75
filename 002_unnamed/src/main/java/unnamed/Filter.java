package unnamed;

/**
 * A test on values: accepts or refuses a value, and tells whether it accepts what another filter does.
 */
public interface Filter {

	boolean accept(Object value);

	/** Whether this filter accepts every value the other accepts; only itself by default. */
	default boolean accept(Filter other) {
		return other == this;
	}
}
