package unnamed;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Trace messages of the program's checks, written at trace level. */
public final class Trace {

	private static final Logger LOG = LogManager.getLogger(Trace.class);

	private Trace() {
	}

	public static void log(String message) {
		LOG.trace(message);
	}

	public static void emit(String message) {
		log(message);
	}
}
