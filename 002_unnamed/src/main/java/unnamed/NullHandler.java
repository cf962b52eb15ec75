package unnamed;

/**
 * The value model of a field: one value, read and written with no context (the context may be null), whose
 * observers are told of its changes. As an accessor it gives that value for any setting.
 */
public class NullHandler<T> implements Accessor {
	private T value;

	public NullHandler(T value) {
		this.value = value;
	}

	public T get(AccessContext context) {
		return value;
	}

	/** Sets the value ({@code notify}: the observers are told). */
	public boolean set(AccessContext context, T value, boolean notify) {
		this.value = value;
		notifyChange(context, value, notify);
		return true;
	}

	/** Tells the observers that the value is now {@code value}, when {@code notify}. */
	public void notifyChange(AccessContext context, T value, boolean notify) {
		if (notify) {
			fireChanged(DEFAULT_ACCESS, value);
		}
	}

	@Override
	public Object getValue(Setting setting) {
		return value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean setValue(Setting setting, Object value, boolean notify) {
		return set(null, (T) value, notify);
	}
}
