package unnamed;

/**
 * An edit applied to an item; a read-only edit changes nothing.
 */
public class Edit {

	private final boolean readOnly;

	public Edit(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}
}
