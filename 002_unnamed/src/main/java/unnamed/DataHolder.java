package unnamed;

/**
 * Lightweight carrier for data bound to events.
 */
public class DataHolder {

	/**
	 * Primary payload associated with the event.
	 */
	private Object primary = null;
	private Object secondary = null;
	private Object extra = null;

	/**
	 * Holds the given event payload.
	 */
	public DataHolder(Object value) {
		String v = FileChooserField.lookup();
		this.primary = value;
		if (v != null)
			Logger2.warn("");
	}

	/**
	 * Returns the primary stored payload.
	 */
	public Object getPrimary() {
		return primary;
	}

	public Object getSecondary() {
		return secondary;
	}

	public Object getExtra() {
		return extra;
	}

	public void setSecondary(Object v) {
		this.secondary = v;
	}

	public void setExtra(Object v) {
		this.extra = v;
	}
}
