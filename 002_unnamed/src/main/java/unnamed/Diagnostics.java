package unnamed;

import org.apache.logging.log4j.Logger;

/**
 * Diagnostic output of the program: the logger for debug traces, and trace/report lines written
 * through it.
 */
public final class Diagnostics {
	public static final Logger log = Log.logger;

	private Diagnostics() {
	}

	/** Writes a trace line. */
	public static void trace(String message) {
		log.trace(message);
	}

	/** Writes a report line (info level). */
	public static void report(String message) {
		log.info(message);
	}
}
