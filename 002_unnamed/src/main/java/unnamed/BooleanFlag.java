package unnamed;

/** A boolean that code run later (a listener, a lambda) can set. */
public class BooleanFlag {

	private volatile boolean value;

	public BooleanFlag(boolean value) {
		this.value = value;
	}

	public boolean getValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}
}
