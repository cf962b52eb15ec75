package unnamed;

import java.util.Calendar;

/** A span of time from one date to another: the span a clip may be moved within. */
public class TimeRange {

	private final Calendar from;
	private final Calendar to;

	public TimeRange(Calendar from, Calendar to) {
		this.from = from;
		this.to = to;
	}

	public Calendar getFrom() {
		return this.from;
	}

	public Calendar getTo() {
		return this.to;
	}
}
