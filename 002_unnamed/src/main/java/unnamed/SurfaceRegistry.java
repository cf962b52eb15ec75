package unnamed;

/** The loggers the surface items report to; none (null) unless set. */
public final class SurfaceRegistry {

	private static Logger2[] loggers;

	private SurfaceRegistry() {
	}

	public static Logger2[] getLoggers() {
		return loggers;
	}

	public static void setLoggers(Logger2[] value) {
		loggers = value;
	}
}
