package unnamed;

import java.util.Date;

/** The row builders and number/duration formatting of {@link Dates}, with the few forms added that the panels call. */
public class UiHelper extends Dates {

	/** The instant the time in milliseconds stands for. */
	public static Date toDate(long millis) {
		return new Date(millis);
	}

	/** A duration in milliseconds, as {@link #formatDuration(long)} writes it. */
	public static String format(long duration) {
		return formatDuration(duration);
	}

	/** A value cut to three decimals. */
	public static String format(double value) {
		return String.valueOf(truncate3(value));
	}
}
