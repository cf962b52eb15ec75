package unnamed;

/** The logger of this part under a third name, with marks and plain prints. */
public class Log3 extends Logger2 {

	public static void print(String message) {
		logger.info(message);
	}

	public static void mark(String message) {
		logger.trace(message);
	}
}
