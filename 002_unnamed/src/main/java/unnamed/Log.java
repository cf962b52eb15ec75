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

	/** Starts logging into files in the folder, from the level given; the path of the error log, null if none. */
	public static java.nio.file.Path prepareLog(java.nio.file.Path folder, Level level) {
		return Rvlog.initialize(folder, level);
	}

	/** Logs the template (String.format style) filled with the item and whether the job succeeded. */
	public static void logResult(String tag, String item, Boolean success) {
		Rvlog.logs(tag, item, success);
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

	public static void error(Throwable e, String message, Object... params) {
		logger.error(message, params);
		logger.error(Rvlog.toString(e));
	}

	public static String formatDuration(long millis) {
		return Rvlog.durationMilli(millis);
	}

	public static void timing(String message, long startMillis) {
		Rvlog.doStamp(message, startMillis);
	}

	private static long lastId;

	public static void i(String message, Object... params) {
		Rvlog.errorf(message, params);
	}

	public static void infoFormat(String template, Object... params) {
		logger.error(template, params);
	}

	public static void warnFormat(String template, Object... params) {
		logger.warn(template, params);
	}

	public static void logWarning(String template, Object... params) {
		Rvlog.debugf(template, params);
	}

	public static void notice(String message) {
		logger.info(message);
	}

	public static void report(String message) {
		logger.info(message);
	}

	public static void showError(String message) {
		logger.error(message);
	}

	/** Starts the log files in the given folder. */
	public static void init(String folder) {
		Rvlog.initialize(folder);
	}

	/** A number not given before in this run. */
	public static synchronized long nextId() {
		return ++lastId;
	}

	public static String formatInterval(long startMillis, long endMillis) {
		return Rvlog.durationBetweenMilli(startMillis, endMillis);
	}

	public static void timed(String message, long startMillis) {
		timing(message, startMillis);
	}

	public static float toSeconds(long millis) {
		return millis / 1000f;
	}

	/** The first cause of the throwable, the throwable itself when it has none. */
	public static Throwable unwrap(Throwable e) {
		Throwable t = e;
		while (t.getCause() != null && t.getCause() != t) {
			t = t.getCause();
		}
		return t;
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

	/** Logs a message at info level, its {} replaced by the arguments. */
	public void log(String message, Object... arguments) {
		logger.info(message, arguments);
	}

	/** Logs a message and the throwable at error level. */
	public void log(Throwable throwable, String message, Object... arguments) {
		logger.error(message, arguments);
		logger.error(Rvlog.toString(throwable));
	}
}
