package util.units;

import rv3D.NotNull;

import util.logging.Rvlog;

/**
 * All masses in the system are stored in grams {@link UnitOfMass#GRAM}
 */
public enum UnitOfMass implements IRvUnit {
	/* Items */
	NANOGRAM("ng", 1e-9), MICROGRAM("µg", 1e-6), MILLIGRAM("mg", 1e-3), GRAM("g", 1.0), KILOGRAM("Kg", 1000.0), MEGAGRAM("Mg", 1e6), GIGAGRAM("Gg", 1e9), OUNCE("oz", 28.3495), POUND("lb", 453.592);

	/* Fields */
	/** short name of the unit */
	final @NotNull String m_shortName;
	/** Scale to switch from fromUnit to defaultUnit */
	public final double m_scaleToDefault;

	/* Methods */
	@Override
	public @NotNull String nameId() {
		return this.m_shortName;
	}

	/**
	 * The parameter holds grams per unit despite its name; GRAM at 1.0 keeps grams as the stored
	 * unit.
	 */
	private UnitOfMass(final @NotNull String shortName, final double valueInMilliSeconds) {
		this.m_shortName = shortName;
		this.m_scaleToDefault = valueInMilliSeconds;
	}

	public static @NotNull UnitOfMass current() {
		return (UnitOfMass) Measurable.MASS_GENERIC.getCurrent();
	}

	@Override
	public @NotNull Measurable getGenericMeasurable() {
		return Measurable.MASS_GENERIC;
	}

	@Override
	public @NotNull DimensionUniverse getDimension() {
		return DimensionUniverse.MASS;
	}

	@Override
	public double convertTo(final Number num, final @NotNull IRvUnit to) {
		if (to instanceof final @NotNull UnitOfMass city) {
			// Convert takes the target first, so 'city' comes before this unit.
			return UnitOfMass.Convert(num, city, this);
		} else {
			// A non-mass unit is not rejected: the warning is logged and grams are used as the
			// target instead.
			Rvlog.logger.warn(to.toString() + " is not a mass unit! defaulting to " + UnitOfMass.PIVOT.toString());
			return UnitOfMass.ConvertToDefault(num, this);
		}
	}

	@Override
	public double convertFrom(final Number num, final @NotNull IRvUnit from) {
		if (from instanceof final @NotNull UnitOfMass city) {
			return UnitOfMass.Convert(num, this, city);
		} else {
			// A non-mass source is treated as grams and the number is scaled from grams into this
			// unit.
			Rvlog.logger.warn(from.toString() + " is not a mass unit! defaulting to " + UnitOfMass.PIVOT.toString());
			return UnitOfMass.ConvertFromDefault(num, this);
		}
	}

	/** Default mass unit {@link UnitOfMass#GRAM} */
	public static final UnitOfMass PIVOT = UnitOfMass.GRAM;

	/**
	 * Conversion of a value in grams (default unit) to another mass
	 * <code>unit</code>
	 *
	 * @param value a {@link Number}
	 * @param to a {@link UnitOfMass}
	 * @return a double
	 */
	public static double ConvertFromDefault(final Number value, final UnitOfMass to) {
		return UnitOfMass.Convert(value, to, UnitOfMass.PIVOT);
	}

	/**
	 * Conversion of a mass in another unit to the default unit (i.e.
	 * {@link UnitOfMass#GRAM})
	 *
	 * @param value a {@link Number}
	 * @param from a {@link UnitOfMass}
	 * @return a double
	 */
	public static double ConvertToDefault(final Number value, final UnitOfMass from) {
		return UnitOfMass.Convert(value, UnitOfMass.PIVOT, from);
	}

	/**
	 * Conversion of <code>dist</code>, given in <code>fromUnit</code>, to the
	 * currently active {@link UnitOfMass}
	 *
	 * @param dist a {@link Number}
	 * @param fromUnit a {@link IRvUnit}
	 * @return a double
	 */
	public static double ConvertFrom(final Number dist, final @NotNull UnitOfMass fromUnit) {
		// The result is in the active mass unit, not in grams.
		return UnitOfMass.Convert(dist, UnitOfMass.current(), fromUnit);
	}

	/**
	 * Conversion of a mass given in the currently active {@link UnitOfMass}
	 * to the default unit {@link UnitOfMass#GRAM}
	 *
	 * @param value a {@link Number} representing a mass (in the currently active unit).
	 * @return a double representing the converted measure
	 */
	public static double Convert(final Number value) {
		// Reads the value in the active unit and returns grams.
		return UnitOfMass.Convert(value, UnitOfMass.PIVOT, UnitOfMass.current());
	}

	/**
	 * Convert a value in <code>from</code> to its equivalent in <code>to</code>
	 *
	 * @param value a {@link Number}
	 * @param to a {@link UnitOfMass}
	 * @param from a {@link UnitOfMass}
	 * @return a double
	 */
	public static double Convert(final Number value, final UnitOfMass to, final UnitOfMass from) {
		// Factors are grams per unit, so the rate is from/to; for example 2 KILOGRAM to POUND
		// gives 2 × 1000 / 453.592 ≈ 4.409.
		final double rate = from.relativeToDefault() / to.relativeToDefault();
		return value.doubleValue() * rate;
	}

	@Override
	public @NotNull IRvUnit getPivot() {
		return UnitOfMass.PIVOT;
	}

	@Override
	public double relativeToDefault() {
		return this.m_scaleToDefault;
	}

	/**
	 * Return a {@link RvMeasurement} of this {@link UnitOfMass}
	 *
	 * @param quantity a {@link Number}
	 * @return a {@link RvMeasurement}&lt;UnitOfMass&gt;
	 */
	@Override
	public @NotNull RvMeasurement<UnitOfMass> measure(final @NotNull Number quantity) {
		return new RvMeasurement<>(this, quantity);
	}
}
