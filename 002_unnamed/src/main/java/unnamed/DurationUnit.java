package unnamed;

/** A unit of time with its length in milliseconds. */
public enum DurationUnit implements Unit {
	MILLISECONDS(1L), SECONDS(1000L), MINUTES(60000L), HOURS(3600000L), DAY(86400000L);

	private final long millis;

	DurationUnit(long millis) {
		this.millis = millis;
	}

	/** The given amount of the unit in milliseconds. */
	public static double convert(double amount, DurationUnit unit) {
		return amount * unit.millis;
	}

	public static double toBaseUnits(double amount, DurationUnit unit) {
		return convert(amount, unit);
	}
}
