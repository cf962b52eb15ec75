package util.logging;

import java.text.MessageFormat;
import java.util.Objects;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ParameterizedMessage;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 * Simple wrappers around org.apache.logging.log4j providing some convenience methods.
 * 
 * 
 */
public interface RvLogger {
	public static enum Interpolers implements Interpoler {

		SPRINTF, //
		FMT, //
		LOG;

		public String interpolate(String format, Object... args) {
			// The three styles read placeholders differently: SPRINTF uses %d or %s, FMT uses {0}
			// or {1}, LOG uses {}.
			return switch (this) {
			case SPRINTF -> String.format(format, args);
			case FMT -> MessageFormat.format(format, args);
			case LOG -> new ParameterizedMessage(format, args).getFormattedMessage();
			};
		}

	}

	public static RvLogger theBernard = RvLogger.createDebug("BERNARD", Interpolers.SPRINTF, ANSIColors.BRIGHT_GREEN, ANSIColors.MAGENTA, true);

	/**
	 * TODO: should be able to set the stack offset to log to the correct strack position
	 * 
	 * @param todaysFunction
	 * @param parameterMagick
	 */
	public void printLn(String todaysFunction, Object... parameterMagick);

	/**
	 * adds function name and some stack? lines the current exception to the calling context. usually used in a bad {@code catch} construct to
	 * "rethrow". TODO: only print the stack when problem != null ?
	 * 
	 * @param problem the exception that occured
	 * @param didNotDoIt some very informative description of what and how you tried to avoid that problem (in vain)
	 * @param surroundingSituation
	 */
	public void printErr(Throwable problem, String didNotDoIt, Object... surroundingSituation);

	/**
	 * Passing null as the throwable reports only the message, with no exception attached.
	 */
	public default void printErr(String didNotDoIt, Object... surroundingSituation) {
		printErr(null, didNotDoIt, surroundingSituation);
	}

	public class ANSIColors {
		public static final byte BLACK = 0, //
				RED = 1, //
				GREEN = 2, //
				YELLOW = 3, //
				BLUE = 4, //
				MAGENTA = 5, //
				CYAN = 6, //
				WHITE = 7, //
				BRIGHT_BLACK = 8, //
				BRIGHT_RED = 9, //
				BRIGHT_GREEN = 10, //
				BRIGHT_YELLOW = 11, //
				BRIGHT_BLUE = 12, //
				BRIGHT_MAGENTA = 13, //
				BRIGHT_CYAN = 14, //
				BRIGHT_WHITE = 15; //
	}

	@FunctionalInterface
	public interface Interpoler {
		public String interpolate(String format, Object... args);

		/**
		 * Formatting is deferred: the message keeps the format and arguments, and the interpoler
		 * runs only when getFormattedMessage is called.
		 */
		default Message toMessage(@Nullable Throwable callSite, @NotNull String format, Object... args) {
			// The format is checked here so that a null fails at construction instead of later at
			// formatting time.
			Objects.requireNonNull(format, "formatting message can not be null");
			return new InterpolatingMessage(this, args, format, callSite);
		}
	}

	public final class InterpolatingMessage implements Message {
		private final Object[] args;
		private @NotNull final String format;
		private @Nullable final Throwable callSite;
		private Interpoler interpoler;

		private InterpolatingMessage(Interpoler interpoler, Object[] args, @NotNull String format, @Nullable Throwable callSite) {
			super();

			this.interpoler = interpoler;
			this.args = args;
			this.format = format;
			this.callSite = callSite;

		}

		public String getFormattedMessage() {
			return interpoler.interpolate(format, args);
		}

		public String getFormat() {
			return format;
		}

		public Object[] getParameters() {
			// Returns the caller's array itself, with no copy.
			return args;
		}

		public Throwable getThrowable() {
			return callSite;
		}

	}

	public static class NullLogger implements RvLogger {
		public NullLogger() {
			super();
		}

		@Override
		public void printLn(String todaysFunction, Object... parameterMagick) {
			;

		}

		@Override
		public void printErr(Throwable problem, String didNotDoIt, Object... surroundingSituation) {
			;

		}

	}

	public static RvLogger createDebug(String message, Interpoler formatter, byte textColorCode, byte bgColorCode, boolean blinking) {

		// Builds an ANSI escape prefix that selects foreground and background from the 256-colour
		// palette. The byte constants 0 to 15 map to its standard and bright colours. For example,
		// 10 gives "\033[38;5;10m". The blink code is added only on request.
		String header = "\033[38;5;" //
				+ Interpolers.SPRINTF.interpolate("%d", textColorCode) + "m" //
				+ "\033[48;5;" + Interpolers.SPRINTF.interpolate("%d", bgColorCode) + "m" //
				+ (blinking ? "\033[5m" : "") + " ";

		// Resets all attributes so the colours do not carry over into the text that follows.
		String footer = " \033[0m";

		String mark = header + message + footer;
		return RvLogger.createWithMarker(formatter, mark);
	}

	public static RvLogger createWithMarker(Interpoler formatter, String mark) {
		// The marker is prepended to every formatted line. It is plain text, so for instance
		// "[prefixe:math]" yields "[prefixe:math]je me demande ...".
		Interpoler mark2 = (format, args) -> mark + formatter.interpolate(format, args);
		return new Rvlog(Level.INFO, Level.ERROR, mark2);
	}

	public static RvLogger createSimple() {
		// FMT is the default here, so messages from SIMPLE use MessageFormat {0} placeholders.
		return new Rvlog(Level.INFO, Level.ERROR, Interpolers.FMT);
	}

	/**
	 * 
	 * @param logLevel level at which successfull statements are logged.
	 * @param errLevel level at which warning statement are logged
	 * @param fmt what interpolation logic (printf-like vs. MessageFormat). TODO: add the option to configure any string formatter to print the argoiments
	 * @return
	 */
	public static RvLogger createLog(Level logLevel, Level errLevel, Interpoler fmt) {
		return new Rvlog(logLevel, errLevel, fmt);
	}

	public static final RvLogger BLUE_LOGGER = createDebug("this is blue", Interpolers.SPRINTF, ANSIColors.BRIGHT_BLUE, ANSIColors.BLUE, true);
	public static final RvLogger YELLOW = createDebug("talk to meeeeee", Interpolers.LOG, ANSIColors.RED, ANSIColors.BRIGHT_YELLOW, true);
	public static final RvLogger SIMPLE = createSimple();

	public static void main(String... strings) {
		BLUE_LOGGER.printLn("but not this, %s. blue %d/100", "or this", 100);
		YELLOW.printLn("please {} {}", "talk to me", 100);
		createDebug("one timer", Interpolers.LOG, ANSIColors.RED, ANSIColors.GREEN, true).printLn("Même comme ça ça marche");

		try {

			throw (new IllegalAccessException("for fun"));
		} catch (IllegalAccessException e) {
			// FMT indexes its arguments, so {1} picks "error" and {0} picks "not really", whatever
			// order they are passed in.
			SIMPLE.printErr(e, "there was an {1} !!! ({0})", "not really", "error");
			YELLOW.printErr(e, "there was an {1} !!! ({0})", "not really", "error");

			Rvlog.logs("on peut utiliser le mode %s", "sprintf");

			Rvlog.log(Interpolers.SPRINTF, "ce qui est %.2f/%d %s", 99.9999999, 100, "pareil");

			Rvlog.logf("on peut {1} le mode {0}", "MessageFormat", "utiliser");
			Rvlog.log(Interpolers.FMT, "ce qui est {0, Number, #,##}/{1} {2}", 99.9999999, 100, "pareil");

			Rvlog.log("on peut {} le mode {}", "utiliser", "ParameterizedMessage");
			Rvlog.log(Interpolers.LOG, "ce qui est {}/{} {}", 99.9999999, 100, "pareil");

			RvLogger demo = RvLogger.createWithMarker(Interpolers.SPRINTF, "[prefixe:math]");
			try {

				demo.printLn("je me demande combien font %d + %d !", 2, 5);
				throw new ArithmeticException("ben ça fait 25!");
			} catch (ArithmeticException e2) {
				demo.printErr(e2, "on s'est trompés ça fait %d", 7);
				return;
			}

		}

	}
}
