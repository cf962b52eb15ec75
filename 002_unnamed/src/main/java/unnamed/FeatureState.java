package unnamed;

/**
 * The value a feature holds while it is used; reset when the feature is cleared.
 */
public class FeatureState {

	private Object value;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void reset() {
		value = null;
	}
}
