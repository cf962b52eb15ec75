package unnamed;

/** The flags MouseHandler checks on a press; none (null) unless set, so every left press is handled. */
public final class FlagList {

	private static String[] flags;

	private FlagList() {
	}

	public static String[] getFlags() {
		return flags;
	}

	public static void setFlags(String[] value) {
		flags = value;
	}
}
