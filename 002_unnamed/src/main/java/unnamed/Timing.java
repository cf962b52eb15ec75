package unnamed;

/** Times of the program's work, written to the log. */
public final class Timing {

	private Timing() {
	}

	/** Logs {@code label} with the milliseconds passed since {@code start} (a time in milliseconds). */
	public static void logElapsed(String label, long start) {
		Log.debug("{}: {} ms", label, System.currentTimeMillis() - start);
	}
}
