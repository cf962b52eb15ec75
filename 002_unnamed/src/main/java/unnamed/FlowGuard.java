package unnamed;

/**
 * Holds the shared flags read by the tile naming and view nodes; unset (null) until assigned.
 */
public final class FlowGuard {

	private static int[] flags;

	private FlowGuard() {
	}

	public static int[] current() {
		return flags;
	}
}
