package unnamed;

import planning.RvPanelTaskPlanning.DisplayGranularity;

/** Time-scale helpers of the schedule views. */
public final class TimeScales {

	private TimeScales() {
	}

	/** The display scale that shows a span measured in the unit: seconds and below by the second, days by the hour. */
	public static DisplayGranularity forUnit(DurationUnit unit) {
		switch (unit) {
		case MILLISECONDS:
		case SECONDS:
			return DisplayGranularity.SECONDLY;
		case MINUTES:
			return DisplayGranularity.MINUTLY;
		case HOURS:
		case DAY:
			return DisplayGranularity.HOURLY;
		default:
			return null;
		}
	}
}
