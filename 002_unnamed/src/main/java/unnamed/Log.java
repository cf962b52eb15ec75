package unnamed;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

import util.logging.Rvlog;

/** The logger of this part: the shared log4j logger of {@link Rvlog} under the names its callers use. */
public class Log {

	public static final Logger logger = Rvlog.logger;
	public static final Logger Logger2 = logger;
	public static final Logger LOGGER = logger;
	public static final Logger Logger = logger;
	public static final Logger JvmInterop = logger;
	public static final Logger ui = logger;
	public static final Level traceLevel = Level.TRACE;
	public static final long startTime = System.currentTimeMillis();

	public static Log getLogger() {
		return new Log();
	}

	public static Log create() {
		return new Log();
	}

	public static String stackTrace(Throwable e) {
		return Rvlog.toString(e);
	}

	public static String describe(Throwable e) {
		return Rvlog.toString(e);
	}

	public static String stackTraceOf(Throwable e) {
		return Rvlog.toString(e);
	}

	public static String format(Throwable e) {
		return Rvlog.toString(e);
	}

	public static String format(Throwable e, String header) {
		return Rvlog.exceptionToString(e, header);
	}

	public static String formatException(Throwable e) {
		return Rvlog.toString(e);
	}

	public static String formatThrowable(Throwable e) {
		return Rvlog.toString(e);
	}

	public static String getStackTrace(Throwable e) {
		return Rvlog.toString(e);
	}

	public static String trace(Throwable e) {
		return Rvlog.toString(e);
	}

	public static void logError(Throwable e, String message) {
		logger.error(message, e);
	}

	public static String traceOf(Throwable e) {
		return Rvlog.toString(e);
	}

	public static String toStackTrace(Throwable e) {
		return Rvlog.toString(e);
	}

	public static void info(String message, Object... params) {
		logger.info(message, params);
	}

	public static void warn(String message, Object... params) {
		logger.warn(message, params);
	}

	public static void debug(String message, Object... params) {
		logger.debug(message, params);
	}

	public static void error(String message, Object... params) {
		logger.error(message, params);
	}

	public static void error(Throwable e, String message) {
		logger.error(message, e);
	}

	public static String formatDuration(long millis) {
		return Rvlog.durationMilli(millis);
	}

	public static String elapsedSince(long startMillis) {
		return Rvlog.durationSinceMilli(startMillis);
	}

	public static void timing(String message, long startMillis) {
		logger.info(message + " " + Rvlog.durationSinceMilli(startMillis));
	}

	public static void close() {
		Rvlog.release();
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	protected Log() {
	}
}
