package util.units;

import rv3D.NotNull;
import rv3D.Nullable;

import util.logging.Rvlog;

/**
 * All distances within the system are stored in meters
 */
public enum UnitOfLength implements IRvUnit {
	/**
	 * Each constant's factor is how many metres one unit holds, so METRE must stay at 1.0 for the
	 * conversions below to treat metres as the stored unit.
	 */
	MILLIMETER("mm", 0.001, IRvUnit.UnitSystem.METRIC), CENTIMETER("cm", 0.01, IRvUnit.UnitSystem.METRIC), DECIMETER("dm", 0.1, IRvUnit.UnitSystem.METRIC), METRE("m", 1.0, IRvUnit.UnitSystem.METRIC), KILOMETER("km", 1000.0, IRvUnit.UnitSystem.METRIC), INCH("in", 0.0254, IRvUnit.UnitSystem.IMPERIAL), FOOT("ft", 0.3048, IRvUnit.UnitSystem.IMPERIAL) {
		@Override
		public String prettyPrint(Number value, int displayedDecimals) {
			return super.prettyPrint(value, displayedDecimals);
		}
	};

	/* Fields */
	/** short name of the unit */
	protected final @NotNull String m_shortName;
	/** Scale to switch from fromUnit to defaultUnit */
	public final double m_scaleToDefault;
	public final @NotNull IRvUnit.UnitSystem m_unitSystem;

	/* Methods */
	@Override
	public @NotNull String nameId() {
		return this.m_shortName;
	}

	/**
	 * valueInMeter becomes m_scaleToDefault; a zero here would make any conversion into this unit
	 * divide by zero.
	 */
	private UnitOfLength(final @NotNull String shortName, final double valueInMeter, final @NotNull IRvUnit.UnitSystem system) {
		this.m_shortName = shortName;
		this.m_scaleToDefault = valueInMeter;
		this.m_unitSystem = system;
	}

	@Override
	public @NotNull IRvUnit.UnitSystem getSystem() {
		return this.m_unitSystem;
	}

	public static @NotNull UnitOfLength current() {
		return (UnitOfLength) Measurable.LENGTH_GENERIC.getCurrent();
	}

	@Override
	public @NotNull Measurable getGenericMeasurable() {
		return Measurable.LENGTH_GENERIC;
	}

	@Override
	public @NotNull DimensionUniverse getDimension() {
		return DimensionUniverse.LENGTH;
	}

	@Override
	public double convertTo(final Number num, final @NotNull IRvUnit to) {
		// Convert takes the target before the source, so 'city' is passed first here and this unit
		// second.
		if (to instanceof final @NotNull UnitOfLength city) {
			return UnitOfLength.Convert(num, city, this);
		} else {
			// A unit of another dimension is not rejected: the warning is logged and the value is
			// converted to metres as if that were the target.
			Rvlog.logger.warn(to.toString() + " is not a length unit! defaulting to " + UnitOfLength.PIVOT.toString());
			return UnitOfLength.ConvertToDefault(num, this);
		}
	}

	@Override
	public double convertFrom(final Number num, final @NotNull IRvUnit from) {
		if (from instanceof final @NotNull UnitOfLength city) {
			return UnitOfLength.Convert(num, this, city);
		} else {
			// As in convertTo, a foreign unit is treated as metres, so the number is read as
			// metres and scaled into this unit.
			Rvlog.logger.warn(from.toString() + " is not a length unit! defaulting to " + UnitOfLength.PIVOT.toString());
			return UnitOfLength.ConvertFromDefault(num, this);
		}
	}

	/**
	 * Interprets {@link String} as a distance and returns the value in
	 * {@link UnitOfLength#METRE}
	 *
	 * @param string a {@link String}
	 * @return a {@link Double}
	 */
	public static @Nullable Double InterpretString(final @NotNull String string) {
		// Returns null when the text cannot be read as a length; a parsed value is always returned
		// in metres whatever unit it was written in.
		@Nullable
		final RvMeasurement<IRvUnit> m = RvMeasurement.toMeasurement(string, Measurable.LENGTH_GENERIC);
		if (m != null) {
			return m.convertTo(UnitOfLength.PIVOT).doubleValue();
		} else {
			return null;
		}
	}

	/** Default length unit */
	public static final UnitOfLength PIVOT = UnitOfLength.METRE;

	/**
	 * Pretty print a double representing a number of meter in the default system
	 * of unit.
	 * <p>
	 * Ensures that the represented quantity is of {@link UnitOfLength#METRE}.
	 *
	 * @param value a {@link Number}
	 * @return a {@link String}
	 */
	public static String PrettyPrintNumberOnly(final Number value) {
		// The number is taken as metres and displayed in whichever length unit is currently
		// active.
		return UnitOfLength.current().prettyPrintNumberOnly(value);
	}

	/**
	 * Pretty print a double representing a number of meter in the default system
	 * of unit.
	 * <p>
	 * Ensures that the represented quantity is of {@link UnitOfLength#METRE}.
	 *
	 * @param value a {@link Number}
	 * @return a {@link String}
	 */
	public static String PrettyPrint(final Number value) {
		return UnitOfLength.current().prettyPrint(value);
	}

	/**
	 * Pretty print a double representing a number of meter in the default system
	 * of unit.
	 * <p>
	 * Ensures that the represented quantity is of {@link UnitOfLength#METRE}.
	 *
	 * @param valueInMeterDefault a double
	 * @return a {@link String}
	 */
	public static String PrettyPrint(final Number valueInMeterDefault, final int displayedNumberOfDecimal) {
		return UnitOfLength.current().prettyPrint(valueInMeterDefault, displayedNumberOfDecimal);
	}

	/**
	 * Conversion of a value in meter (default unit) to another length
	 * <code>unit</code>
	 *
	 * @param value a {@link Number}
	 * @param to a {@link UnitOfLength}
	 * @return a double
	 */
	public static double ConvertFromDefault(final Number value, final UnitOfLength to) {
		return UnitOfLength.Convert(value, to, UnitOfLength.PIVOT);
	}

	/**
	 * Conversion of a value in another length unit to the default unit (i.e.
	 * {@link UnitOfLength#METRE})
	 *
	 * @param value a {@link Number}
	 * @param from a {@link UnitOfLength}
	 * @return a double
	 */
	public static double ConvertToDefault(final Number value, final UnitOfLength from) {
		return UnitOfLength.Convert(value, UnitOfLength.PIVOT, from);
	}

	/**
	 * Conversion of <code>dist</code>, given in <code>fromUnit</code>, to the
	 * currently active {@link UnitOfLength}
	 *
	 * @param dist a {@link Number}
	 * @param fromUnit a {@link IRvUnit}
	 * @return a double
	 */
	public static double ConvertFrom(final Number dist, final @NotNull UnitOfLength fromUnit) {
		// The result is in the active unit, not in metres, unlike the other helpers here.
		return UnitOfLength.Convert(dist, UnitOfLength.current(), fromUnit);
	}

	/**
	 * Conversion of a value given in the currently active {@link UnitOfLength}
	 * to the default unit {@link UnitOfLength#METRE}
	 *
	 * @param value a {@link Number} representing a distance (in the currently active unit).
	 * @return a double representing the converted measure
	 */
	public static double Convert(final Number value) {
		// Reads the value as being in the active unit and returns metres; with METRE active it
		// comes back unchanged.
		return UnitOfLength.Convert(value, UnitOfLength.PIVOT, UnitOfLength.current());
	}

	/**
	 * Convert a value in <code>from</code> to its equivalent in <code>to</code>
	 *
	 * @param value a {@link Number}
	 * @param to a {@link UnitOfLength}
	 * @param from a {@link UnitOfLength}
	 * @return a double
	 */
	public static double Convert(final Number value, final UnitOfLength to, final UnitOfLength from) {
		// Both factors are in metres, so the rate is from/to; for example 3 FOOT to INCH gives
		// 0.3048 / 0.0254 = 12, hence 36.
		final double rate = from.relativeToDefault() / to.relativeToDefault();
		return value.doubleValue() * rate;
	}

	@Override
	public double relativeToDefault() {
		return this.m_scaleToDefault;
	}

	@Override
	public @NotNull IRvUnit getPivot() {
		return UnitOfLength.PIVOT;
	}

	@Override
	public @NotNull RvMeasurement<UnitOfLength> measure(final @NotNull Number quantity) {
		return new RvMeasurement<>(this, quantity);
	}
}
