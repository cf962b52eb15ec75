package unnamed;

/** A shared string table the sorting and histogram passes check; none (null) unless set. */
public final class Strings {

	private static String[] table;

	private Strings() {
	}

	public static String[] get() {
		return table;
	}

	public static void set(String[] value) {
		table = value;
	}
}
