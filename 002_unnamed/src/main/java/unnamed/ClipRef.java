package unnamed;

import java.util.Calendar;
import java.util.List;

/**
 * A clip placed on a timeline (a clip or one of its versions): its time span, its clip and the refs under it. The static switches select the diagnostic paths of the callers; all are off.
 */
public interface ClipRef extends Exportable, TooltipTarget, Attributed {

	static boolean isDebugEnabled() {
		return false;
	}

	static boolean isTraceEnabled() {
		return false;
	}

	static boolean isEnabledA() {
		return false;
	}

	static boolean isEnabledZ() {
		return false;
	}

	static boolean isEarlyReturn() {
		return false;
	}

	static boolean isAlternateFlow() {
		return false;
	}

	/** The start of the time span; null when not set. */
	Calendar getStart();

	/** The end of the time span; null while open. */
	Calendar getEnd();

	default Calendar getStartTime() {
		return getStart();
	}

	/** The length of the time span in milliseconds, 0 while it is not closed. */
	default long getDuration() {
		return getStart() != null && getEnd() != null ? getEnd().getTimeInMillis() - getStart().getTimeInMillis() : 0;
	}

	default long getLength() {
		return getDuration();
	}

	/** Sets the end of the time span this long after its start. */
	void setDuration(long millis);

	void setModified(boolean modified);

	/** The clip the ref belongs to. */
	Clip getItemList();

	/** The refs placed under this one. */
	default List<? extends ClipRef> getChildren() {
		return List.of();
	}

	/** The refs this one must follow. */
	default List<ClipRef> getDependencies() {
		return List.of();
	}

	/** A ref offers no menu entries of its own: those of the view showing it stand around them. */
	@Override
	default java.util.Collection<MenuItem> getItems(PointerContext context) {
		return new java.util.ArrayList<>();
	}
}
