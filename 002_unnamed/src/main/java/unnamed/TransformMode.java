package unnamed;

/**
 * Mode of the transform dialog: free editing, or the transform of an import or export. The static counters
 * (tick, phase) are the shared state the dialogs step through.
 */
public enum TransformMode {
	FREE, IMPORT, EXPORT;

	private static int tick;
	private static int phase;

	public static int getTick() {
		return tick;
	}

	public static void setTick(int value) {
		tick = value;
	}

	public static int getPhase() {
		return phase;
	}

	public static int current() {
		return tick;
	}
}
