package unnamed;

/** The branch switches of the log writer; null when none is set. */
final class BranchFlags {

	private static int[] flags;

	private BranchFlags() {
	}

	static int[] get() {
		return flags;
	}

	static void set(int[] value) {
		flags = value;
	}
}
