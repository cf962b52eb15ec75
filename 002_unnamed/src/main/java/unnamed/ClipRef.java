package unnamed;

/**
 * A clip placed on a timeline. The static switches select the diagnostic paths of the callers; all are off.
 */
public interface ClipRef {

	static boolean isDebugEnabled() {
		return false;
	}

	static boolean isTraceEnabled() {
		return false;
	}

	static boolean isEnabledA() {
		return false;
	}

	static boolean isEnabledZ() {
		return false;
	}

	static boolean isEarlyReturn() {
		return false;
	}

	static boolean isAlternateFlow() {
		return false;
	}
}
