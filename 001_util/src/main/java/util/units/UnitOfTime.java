package util.units;

import rv3D.NotNull;

import util.logging.Rvlog;

/**
 * All times in the system are stored in milliseconds {@link UnitOfTime#MILLISECONDS}
 */
public enum UnitOfTime implements IRvUnit {
	/* Items */
	NANOSECONDS("ns", 1e-6), MICROSECONDS("µs", 1e-3), MILLISECONDS("ms", 1.0), SECONDS("s", 1000.0), MINUTES("min", 60000.0), HOURS("h", 3600000.0), DAY("jours", 86400000.0) {
		// Factors are milliseconds per unit, so MILLISECONDS must stay at 1.0; NANOSECONDS is 1e-6
		// because one ns is a millionth of a ms.
		@Override
		public String prettyPrint(Number value, int displayedDecimals) {
			return super.prettyPrint(value, displayedDecimals);
		}
	};

	/* Fields */
	/** short name of the unit */
	final @NotNull String m_shortName;
	/** Scale to switch from fromUnit to defaultUnit */
	public final double m_scaleToDefault;

	/* Methods */
	@Override
	public String nameId() {
		return this.m_shortName;
	}

	/**
	 * The parameter holds milliseconds per unit; a zero factor would make conversions into this
	 * unit divide by zero.
	 */
	private UnitOfTime(final @NotNull String shortName, final double valueInMilliSeconds) {
		this.m_shortName = shortName;
		this.m_scaleToDefault = valueInMilliSeconds;
	}

	public static @NotNull UnitOfTime current() {
		return (UnitOfTime) Measurable.TIME_GENERIC.getCurrent();
	}

	@Override
	public @NotNull Measurable getGenericMeasurable() {
		return Measurable.TIME_GENERIC;
	}

	@Override
	public @NotNull DimensionUniverse getDimension() {
		return DimensionUniverse.TIME;
	}

	@Override
	public double convertTo(final Number num, final @NotNull IRvUnit to) {
		if (to instanceof final @NotNull UnitOfTime city) {
			// Convert takes the target first, so 'city' comes before this unit.
			return UnitOfTime.Convert(num, city, this);
		} else {
			// A non-time unit is not rejected: the warning is logged and milliseconds are used as
			// the target instead.
			Rvlog.logger.warn(to.toString() + " is not a duration unit! defaulting to " + UnitOfTime.PIVOT.toString());
			return UnitOfTime.ConvertToDefault(num, this);
		}
	}

	@Override
	public double convertFrom(final Number num, final @NotNull IRvUnit from) {
		if (from instanceof final @NotNull UnitOfTime city) {
			return UnitOfTime.Convert(num, this, city);
		} else {
			// A non-time source is treated as milliseconds and scaled into this unit.
			Rvlog.logger.warn(from.toString() + " is not a duration unit! defaulting to " + UnitOfTime.PIVOT.toString());
			return UnitOfTime.ConvertFromDefault(num, this);
		}
	}

	/** Default duration unit {@link UnitOfTime#MILLISECONDS} */
	public static final UnitOfTime PIVOT = UnitOfTime.MILLISECONDS;

	/**
	 * Conversion of a duration in milli seconds (default unit) to another
	 * <code>unit</code>
	 *
	 * @param value a {@link Number}
	 * @param to a {@link UnitOfTime}
	 * @return a double
	 */
	public static double ConvertFromDefault(final Number value, final UnitOfTime to) {
		return UnitOfTime.Convert(value, to, UnitOfTime.PIVOT);
	}

	/**
	 * Conversion of a duration in another time unit to the default unit (i.e.
	 * {@link UnitOfTime#MILLISECONDS})
	 *
	 * @param value a {@link Number}
	 * @param from a {@link UnitOfTime}
	 * @return a double
	 */
	public static double ConvertToDefault(final Number value, final UnitOfTime from) {
		return UnitOfTime.Convert(value, UnitOfTime.PIVOT, from);
	}

	/**
	 * Conversion of <code>dist</code>, given in <code>fromUnit</code>, to the
	 * currently active {@link UnitOfTime}
	 *
	 * @param dist a {@link Number}
	 * @param fromUnit a {@link IRvUnit}
	 * @return a double
	 */
	public static double ConvertFrom(final Number dist, final @NotNull UnitOfTime fromUnit) {
		// The result is in the active time unit, not in milliseconds.
		return UnitOfTime.Convert(dist, UnitOfTime.current(), fromUnit);
	}

	/**
	 * Conversion of a duration given in the currently active {@link UnitOfTime}
	 * to the default unit {@link UnitOfTime#MILLISECONDS}
	 *
	 * @param value a {@link Number} representing a duration (in the currently active unit).
	 * @return a double representing the converted measure
	 */
	public static double Convert(final Number value) {
		// Reads the value in the active unit and returns milliseconds.
		return UnitOfTime.Convert(value, UnitOfTime.PIVOT, UnitOfTime.current());
	}

	/**
	 * Convert a value in <code>from</code> to its equivalent in <code>to</code>
	 *
	 * @param value a {@link Number}
	 * @param to a {@link UnitOfTime}
	 * @param from a {@link UnitOfTime}
	 * @return a double
	 */
	public static double Convert(final Number value, final UnitOfTime to, final UnitOfTime from) {
		// The rate is from/to in milliseconds; for example 1.5 HOURS to MINUTES gives 1.5 ×
		// 3600000 / 60000 = 90.
		final double rate = from.relativeToDefault() / to.relativeToDefault();
		return value.doubleValue() * rate;
	}

	@Override
	public @NotNull IRvUnit getPivot() {
		return UnitOfTime.PIVOT;
	}

	@Override
	public double relativeToDefault() {
		return this.m_scaleToDefault;
	}

	/**
	 * Return a {@link RvMeasurement} of this {@link UnitOfTime}
	 *
	 * @param quantity a {@link Number}
	 * @return a {@link RvMeasurement}&lt;UnitOfTime&gt;
	 */
	@Override
	public @NotNull RvMeasurement<UnitOfTime> measure(final @NotNull Number quantity) {
		return new RvMeasurement<>(this, quantity);
	}
}
