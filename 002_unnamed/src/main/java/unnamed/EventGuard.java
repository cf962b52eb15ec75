package unnamed;

/**
 * Switches selecting the callers' event paths. The guard is active and nothing is set,
 * guarded, enabled or suspended: the callers take their normal paths.
 */
public class EventGuard {

	private EventGuard() {
	}

	public static boolean isActive() {
		return true;
	}

	public static boolean isSet() {
		return false;
	}

	public static boolean isGuarded() {
		return false;
	}

	public static boolean isEnabled() {
		return false;
	}

	public static boolean isSuspended() {
		return false;
	}
}
