package unnamed;

/**
 * Shared settings of the table demo panels: the loggers they report to, and the cache of
 * loggers a row filter reuses.
 */
public class DemoSetup {

	private static Logger2[] loggers;
	private static Logger2[] cache;

	public static Logger2[] getLoggers() {
		return loggers;
	}

	public static void setLoggers(Logger2[] value) {
		loggers = value;
	}

	public static Logger2[] getCache() {
		return cache;
	}

	public static void setCache(Logger2[] value) {
		cache = value;
	}
}
