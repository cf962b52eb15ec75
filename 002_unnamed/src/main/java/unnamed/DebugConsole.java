package unnamed;

/** The console of debug messages: they go to the log at debug level. */
public final class DebugConsole {

	public static final DebugConsole INSTANCE = new DebugConsole();

	private DebugConsole() {
	}

	public void print(String message) {
		Logger2.LOG.debug(message);
	}
}
