package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * A scheduled task: its start and end, the earliest and latest dates it may start and end, the dates
 * it was planned at, and its row in the schedule.
 */
public class ItemData implements Attributed {

	private static Logger2[] loggers;

	private Calendar start = Calendar.getInstance();
	private Calendar end = Calendar.getInstance();
	private Calendar earliestStart;
	private Calendar earliestEnd;
	private Calendar latestStart;
	private Calendar latestEnd;
	private Calendar originalStart;
	private Calendar originalEnd;
	private int position;
	private boolean editable = true;
	private boolean changed;
	private boolean shifted;

	public static Logger2[] getLoggers() {
		return loggers;
	}

	public static void setLoggers(Logger2[] l) {
		loggers = l;
	}

	public Calendar getStart() {
		return this.start;
	}

	public Calendar getEnd() {
		return this.end;
	}

	public Calendar getStartTime() {
		return this.start;
	}

	public Calendar getEndTime() {
		return this.end;
	}

	/** The length of the task in milliseconds. */
	public long getDuration() {
		return this.end.getTimeInMillis() - this.start.getTimeInMillis();
	}

	/** Moves the end so that the task lasts the given milliseconds. */
	public void setDuration(long millis) {
		this.end = (Calendar) this.start.clone();
		this.end.setTimeInMillis(this.start.getTimeInMillis() + millis);
	}

	public double getSpan() {
		return getDuration();
	}

	public Calendar getEarliestStart() {
		return this.earliestStart;
	}

	public Calendar getEarliestEnd() {
		return this.earliestEnd;
	}

	public Calendar getLatestStart() {
		return this.latestStart;
	}

	public Calendar getLatestEnd() {
		return this.latestEnd;
	}

	public Calendar getOriginalStart() {
		return this.originalStart != null ? this.originalStart : this.start;
	}

	public Calendar getOriginalEnd() {
		return this.originalEnd != null ? this.originalEnd : this.end;
	}

	public Calendar getMinStart() {
		return this.earliestStart != null ? this.earliestStart : this.start;
	}

	public Calendar getMaxStart() {
		return this.latestStart != null ? this.latestStart : this.start;
	}

	public Calendar getMaxEnd() {
		return this.latestEnd != null ? this.latestEnd : this.end;
	}

	/** Fills the missing limits with the present dates, so the task can be dragged within them. */
	public void refreshBounds() {
		if (this.earliestStart == null) {
			this.earliestStart = (Calendar) this.start.clone();
		}
		if (this.latestStart == null) {
			this.latestStart = (Calendar) this.start.clone();
		}
		if (this.earliestEnd == null) {
			this.earliestEnd = (Calendar) this.end.clone();
		}
		if (this.latestEnd == null) {
			this.latestEnd = (Calendar) this.end.clone();
		}
	}

	public int getPosition() {
		return this.position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isEditable() {
		return this.editable;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean isChanged() {
		return this.changed;
	}

	/** Marks the task as moved away from the dates it was planned at. */
	public void setShifted(boolean shifted) {
		if (shifted && this.originalStart == null) {
			this.originalStart = (Calendar) this.start.clone();
			this.originalEnd = (Calendar) this.end.clone();
		}
		this.shifted = shifted;
	}

	/** Writes the row, start and end (milliseconds) and the flags. */
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(getPosition());
		out.writeLong(this.start.getTimeInMillis());
		out.writeLong(this.end.getTimeInMillis());
		out.writeBoolean(this.changed);
		out.writeBoolean(this.shifted);
	}

	/** The context menu of the task in a schedule chart: a task offers no entries of its own. */
	@Override
	public java.util.Collection<MenuItem> getItems(PointerContext context) {
		return new java.util.ArrayList<>();
	}

	/** Sets the start and end (a missing date keeps the present one). */
	public void setDates(Calendar start, Calendar end) {
		if (start != null) {
			this.start = start;
		}
		if (end != null) {
			this.end = end;
		}
	}
}
