package unnamed;

/** The state values the editor canvas checks while painting; none (null) unless set. */
public final class StateFlags {

	private static int[] values;

	private StateFlags() {
	}

	public static int[] getValues() {
		return values;
	}

	public static void setValues(int[] value) {
		values = value;
	}
}
