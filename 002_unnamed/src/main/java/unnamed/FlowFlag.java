package unnamed;

/** The flow flag that FilterPanel2 checks; none (null) unless set, so each step ends where its work is done. */
public final class FlowFlag {

	private static String flag;

	private FlowFlag() {
	}

	public static String get() {
		return flag;
	}

	public static void set(String value) {
		flag = value;
	}
}
