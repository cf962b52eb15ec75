package util.units;

import rv3D.NotNull;

import util.logging.Rvlog;

/**
 * All surfaces are stored in m<sup>2</sup> ({@link UnitOfSurface#METRE2}).
 */
public enum UnitOfSurface implements IRvUnit {
	/**
	 * Factors are square metres per unit, so METRE2 must stay at 1.0; the short names are
	 * upper-case identifiers rather than symbols.
	 */
	METRE2("METRE2", 1.), KM2("KM2", 1e6), CM2("CM2", 1e-4), MM2("MM2", 1e-6), FOOT2("FT2", 0.092903), INCH2("IN2", 0.00064516);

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

	private UnitOfSurface(final String shortName, final double valueInM2) {
		this.m_shortName = shortName;
		this.m_scaleToDefault = valueInM2;
	}

	public static UnitOfSurface current() {
		return (UnitOfSurface) Measurable.SURFACE_GENERIC.getCurrent();
	}

	@Override
	public Measurable getGenericMeasurable() {
		return Measurable.SURFACE_GENERIC;
	}

	@Override
	public DimensionUniverse getDimension() {
		return DimensionUniverse.SURFACE;
	}

	@Override
	public double convertTo(final Number num, final IRvUnit to) {
		if (to instanceof final UnitOfSurface city) {
			// Convert takes the target first, so 'city' comes before this unit.
			return UnitOfSurface.Convert(num, city, this);
		} else {
			// A non-surface unit is not rejected; the message text says length, but the value is
			// converted to square metres.
			Rvlog.logger.warn(to.toString() + " is not a length unit! defaulting to " + UnitOfSurface.PIVOT.toString());
			return UnitOfSurface.ConvertToDefault(num, this);
		}
	}

	@Override
	public double convertFrom(final Number num, final IRvUnit from) {
		if (from instanceof final UnitOfSurface city) {
			return UnitOfSurface.Convert(num, this, city);
		} else {
			// A non-surface source is treated as square metres and scaled into this unit.
			Rvlog.logger.warn(from.toString() + " is not a length unit! defaulting to " + UnitOfSurface.PIVOT.toString());
			return UnitOfSurface.ConvertFromDefault(num, this);
		}
	}

	/** Default surface unit */
	public static final UnitOfSurface PIVOT = UnitOfSurface.METRE2;

	/**
	 * Pretty print a double representing a number of square meters in the default system
	 * of unit.
	 * <p>
	 * Ensures that the represented quantity is of {@link UnitOfSurface#METRE2}.
	 *
	 * @param value a {@link Number}
	 * @return a {@link String}
	 */
	public static String PrettyPrint(final Number value) {
		// The number is taken as square metres and shown in the active surface unit.
		return UnitOfSurface.current().prettyPrint(value);
	}

	/**
	 * Pretty print a double representing a number of square meters in the default system
	 * of unit.
	 * <p>
	 * Ensures that the represented quantity is of {@link UnitOfSurface#METRE2}.
	 *
	 * @param value a {@link Number}
	 * @return a {@link String}
	 */
	public static String PrettyPrint(final Number value, final int displayedDecimals) {
		return UnitOfSurface.current().prettyPrint(value, displayedDecimals);
	}

	/**
	 * Conversion of a value in m<sup>2</sup> (default unit) to another surface
	 * <code>unit</code>
	 *
	 * @param value a {@link Number}
	 * @param to a {@link UnitOfSurface}
	 * @return a double
	 */
	public static double ConvertFromDefault(final Number value, final UnitOfSurface to) {
		return UnitOfSurface.Convert(value, to, UnitOfSurface.PIVOT);
	}

	/**
	 * Conversion of a surface in another unit to the default unit (i.e.
	 * {@link UnitOfSurface#METRE2})
	 *
	 * @param value a {@link Number}
	 * @param from a {@link UnitOfSurface}
	 * @return a double
	 */
	public static double ConvertToDefault(final Number value, final UnitOfSurface from) {
		return UnitOfSurface.Convert(value, UnitOfSurface.PIVOT, from);
	}

	/**
	 * Conversion of <code>dist</code>, given in <code>fromUnit</code>, to the
	 * currently active {@link UnitOfSurface}
	 *
	 * @param dist a {@link Number}
	 * @param fromUnit a {@link IRvUnit}
	 * @return a double
	 */
	public static double ConvertFrom(final Number dist, final UnitOfSurface fromUnit) {
		// The result is in the active surface unit, not in square metres.
		return UnitOfSurface.Convert(dist, UnitOfSurface.current(), fromUnit);
	}

	/**
	 * Conversion of a surface given in the currently active {@link UnitOfSurface}
	 * to the default unit {@link UnitOfSurface#METRE2}
	 *
	 * @param value a {@link Number} representing a surface (in the currently active unit).
	 * @return a double representing the converted measure
	 */
	public static double Convert(final Number value) {
		// Reads the value in the active unit and returns square metres.
		return UnitOfSurface.Convert(value, UnitOfSurface.PIVOT, UnitOfSurface.current());
	}

	/**
	 * Convert a value in <code>from</code> to its equivalent in <code>to</code>
	 *
	 * @param value a {@link Number}
	 * @param to a {@link UnitOfSurface}
	 * @param from a {@link UnitOfSurface}
	 * @return a double
	 */
	public static double Convert(final Number value, final UnitOfSurface to, final UnitOfSurface from) {
		// The rate is from/to in square metres; for example 1 FOOT2 to INCH2 gives 0.092903 /
		// 0.00064516 ≈ 144.
		final double rate = from.relativeToDefault() / to.relativeToDefault();
		return value.doubleValue() * rate;
	}

	@Override
	public double relativeToDefault() {
		return this.m_scaleToDefault;
	}

	@Override
	public IRvUnit getPivot() {
		return UnitOfSurface.PIVOT;
	}

	/**
	 * Return a {@link RvMeasurement} of this {@link UnitOfSurface}
	 *
	 * @param quantity a {@link Number}
	 * @return a {@link RvMeasurement}&lt;UnitOfSurface&gt;
	 */
	@Override
	public @NotNull RvMeasurement<UnitOfSurface> measure(final @NotNull Number quantity) {
		return new RvMeasurement<>(this, quantity);
	}
}
