package unnamed;

/**
 * The flow state that Params.setParam checks: while present, a parameter set also sets the ones after it;
 * none (null) unless set, so each parameter is set alone.
 */
public final class FlowState {

	private static int[] state;

	private FlowState() {
	}

	public static int[] get() {
		return state;
	}

	public static void set(int[] value) {
		state = value;
	}
}
