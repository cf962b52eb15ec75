package unnamed;

import org.apache.logging.log4j.Logger;

/** The log of this part under the second name its callers use: Log, with the logger as {@code log}. */
public class Log2 extends Log {

	public static final Logger log = logger;

	/** Logs the message, its {} filled with the values, as an error. */
	public static void logError(String template, Object... params) {
		logger.error(template, params);
	}
}
