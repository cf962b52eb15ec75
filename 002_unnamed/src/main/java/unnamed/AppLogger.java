package unnamed;

import org.apache.logging.log4j.Logger;

/** The application's log, under the name the appearance code uses. */
public final class AppLogger {

	public static final Logger log = Log.logger;

	private AppLogger() {
	}
}
