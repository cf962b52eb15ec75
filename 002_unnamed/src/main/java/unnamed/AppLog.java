package unnamed;

/**
 * The application log (the shared logger of {@link Log}).
 */
public class AppLog extends Log {

	/** Writes the message to the application log at info level. */
	public static void log(String message) {
		logger.info(message);
	}

	/** The application log's logger. */
	public static org.apache.logging.log4j.Logger current() {
		return logger;
	}
}
