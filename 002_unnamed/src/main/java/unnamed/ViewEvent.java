package unnamed;

/** A change of a view (a click, a drag), with its named values. */
public class ViewEvent {

	private final PropertyMap values;

	public ViewEvent(PropertyMap values) {
		this.values = values != null ? values : new PropertyMap();
	}

	public PropertyMap getValues() {
		return values;
	}

	public Object get(Object key) {
		return values.get(key);
	}
}
