package unnamed;

/**
 * A search sent to the filtered views ({@link Selectable}): its named values, among them the root filter
 * of the search; a cleared search has none.
 */
public class FilterQuery {

	private final PropertyMap values;

	public FilterQuery(PropertyMap values) {
		this.values = values;
	}

	/** The value named {@code key}, null when absent or when the search was cleared. */
	public Object get(Object key) {
		return values == null ? null : values.get(key);
	}

	public PropertyMap getValues() {
		return values;
	}

}
