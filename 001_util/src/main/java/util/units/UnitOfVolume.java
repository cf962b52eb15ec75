package util.units;

import rv3D.NotNull;

import util.logging.Rvlog;

/**
 * All volumes in the system are stored in m<sup>3</sup> ({@link UnitOfVolume#METRE3})
 */
public enum UnitOfVolume implements IRvUnit {
	/**
	 * Factors are cubic metres per unit, so METRE3 must stay at 1.0; the short names are
	 * upper-case identifiers rather than symbols.
	 */
	METRE3("METRE3", 1.), KM3("KM3", 1e9), CM3("CM3", 1e-6), MM3("MM3", 1e-9), FOOT3("FT3", 0.0283168), INCH3("IN3", 0.0000163871);

	/* Fields */
	/** short name of the unit */
	final String m_shortName;
	/** Scale to switch from fromUnit to defaultUnit */
	public final double m_scaleToDefault;

	/* Methods */
	@Override
	public String nameId() {
		return this.m_shortName;
	}

	private UnitOfVolume(final String shortName, final double valueInM3) {
		this.m_shortName = shortName;
		this.m_scaleToDefault = valueInM3;
	}

	public static UnitOfVolume current() {
		return (UnitOfVolume) Measurable.VOLUME_GENERIC.getCurrent();
	}

	@Override
	public Measurable getGenericMeasurable() {
		return Measurable.VOLUME_GENERIC;
	}

	@Override
	public DimensionUniverse getDimension() {
		return DimensionUniverse.VOLUME;
	}

	@Override
	public double convertTo(final Number num, final IRvUnit to) {
		if (to instanceof final UnitOfVolume city) {
			// Convert takes the target first, so 'city' comes before this unit.
			return UnitOfVolume.Convert(num, city, this);
		} else {
			// A non-volume unit is not rejected; the message text says length, but the value is
			// converted to cubic metres.
			Rvlog.logger.warn(to.toString() + " is not a length unit! defaulting to " + UnitOfVolume.PIVOT.toString());
			return UnitOfVolume.ConvertToDefault(num, this);
		}
	}

	@Override
	public double convertFrom(final Number num, final IRvUnit from) {
		if (from instanceof final UnitOfVolume city) {
			return UnitOfVolume.Convert(num, this, city);
		} else {
			// A non-volume source is treated as cubic metres and scaled into this unit.
			Rvlog.logger.warn(from.toString() + " is not a length unit! defaulting to " + UnitOfVolume.PIVOT.toString());
			return UnitOfVolume.ConvertFromDefault(num, this);
		}
	}

	/** Default volume unit {@link UnitOfVolume#METRE3} */
	public static final UnitOfVolume PIVOT = UnitOfVolume.METRE3;

	/**
	 * Pretty print a double representing a number of cubic meters in the default system
	 * of unit.
	 * <p>
	 * Ensures that the represented quantity is of {@link UnitOfVolume#METRE3}.
	 *
	 * @param value a {@link Number}
	 * @return a {@link String}
	 */
	public static String PrettyPrint(final Number value) {
		// The number is taken as cubic metres and shown in the active volume unit.
		return UnitOfVolume.current().prettyPrint(value);
	}

	/**
	 * Pretty print a double representing a number of cubic meters in the default system
	 * of unit.
	 * <p>
	 * Ensures that the represented quantity is of {@link UnitOfVolume#METRE3}.
	 *
	 * @param value a {@link Number}
	 * @return a {@link String}
	 */
	public static String PrettyPrint(final Number value, final int numberOfDisplayedDecimals) {
		return UnitOfVolume.current().prettyPrint(value, numberOfDisplayedDecimals);
	}

	/**
	 * Conversion of a value in m<sup>3</sup> (default unit) to another volume
	 * <code>unit</code>
	 *
	 * @param value a {@link Number}
	 * @param to a {@link UnitOfVolume}
	 * @return a double
	 */
	public static double ConvertFromDefault(final Number value, final UnitOfVolume to) {
		return UnitOfVolume.Convert(value, to, UnitOfVolume.PIVOT);
	}

	/**
	 * Conversion of a volume in another unit to the default unit (i.e.
	 * {@link UnitOfVolume#METRE3})
	 *
	 * @param value a {@link Number}
	 * @param from a {@link UnitOfVolume}
	 * @return a double
	 */
	public static double ConvertToDefault(final Number value, final UnitOfVolume from) {
		return UnitOfVolume.Convert(value, UnitOfVolume.PIVOT, from);
	}

	/**
	 * Conversion of <code>dist</code>, given in <code>fromUnit</code>, to the
	 * currently active {@link UnitOfVolume}
	 *
	 * @param dist a {@link Number}
	 * @param fromUnit a {@link IRvUnit}
	 * @return a double
	 */
	public static double ConvertFrom(final Number dist, final UnitOfVolume fromUnit) {
		// The result is in the active volume unit, not in cubic metres.
		return UnitOfVolume.Convert(dist, UnitOfVolume.current(), fromUnit);
	}

	/**
	 * Conversion of a volume given in the currently active {@link UnitOfVolume}
	 * to the default unit {@link UnitOfVolume#METRE3}
	 *
	 * @param value a {@link Number} representing a volume (in the currently active unit).
	 * @return a double representing the converted measure
	 */
	public static double Convert(final Number value) {
		// Reads the value in the active unit and returns cubic metres.
		return UnitOfVolume.Convert(value, UnitOfVolume.PIVOT, UnitOfVolume.current());
	}

	/**
	 * Convert a value in <code>from</code> to its equivalent in <code>to</code>
	 *
	 * @param value a {@link Number}
	 * @param to a {@link UnitOfVolume}
	 * @param from a {@link UnitOfVolume}
	 * @return a double
	 */
	public static double Convert(final Number value, final UnitOfVolume to, final UnitOfVolume from) {
		// The rate is from/to in cubic metres; for example 1 FOOT3 to INCH3 gives 0.0283168 /
		// 0.0000163871 ≈ 1728.
		final double rate = from.relativeToDefault() / to.relativeToDefault();
		return value.doubleValue() * rate;
	}

	@Override
	public double relativeToDefault() {
		return this.m_scaleToDefault;
	}

	@Override
	public IRvUnit getPivot() {
		return UnitOfVolume.PIVOT;
	}

	/**
	 * Return a {@link RvMeasurement} of this {@link UnitOfVolume}
	 *
	 * @param quantity a {@link Number}
	 * @return a {@link RvMeasurement}&lt;UnitOfVolume&gt;
	 */
	@Override
	public @NotNull RvMeasurement<UnitOfVolume> measure(final @NotNull Number quantity) {
		return new RvMeasurement<>(this, quantity);
	}
}
