/*
 * Dimensionless units: conversion returns the number unchanged, and parsing turns text into a
 * measurement. The base parser picks INTEGER or SCALAR from the parsed value. The two percentage
 * constants strip a trailing "%", which is required unless lenient, and parse the rest. Printing
 * scales PERCENTAGE by 100 and truncates PERCENTAGE_INT before the interface's default formatting,
 * while SCALAR and INTEGER print the bare number.
 */
package util.units;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtilFrom;
import util.gen.RvUtilParsing;

public enum Unitless implements IRvUnit {
	SCALAR, INTEGER {
		@Override
		public int numDecimalsDefault() {
			return 0;
		}
	},
	PERCENTAGE("percent") {
		@Override
		public String shortTranslatedName() {
			return "%";
		}

		@Override
		public @Nullable RvMeasurement<IRvUnit> interpretString(final @NotNull String string, final boolean lenient) {
			String st = string.trim();
			final String shortTranslatedName = shortTranslatedName();
			// In strict mode the symbol must end the text, so "12 %" passes but "12" returns null;
			// lenient mode accepts both.
			if (!lenient && !st.endsWith(shortTranslatedName)) {
				return null;
			}
			st = st.replaceFirst(shortTranslatedName, "").trim();
			// Strict mode also requires the remainder, e.g. "12", to match the number pattern
			// before it is parsed.
			if (!lenient && !RvUtilUnits.NUMBER_MATCHER.matcher(st).matches()) {
				return null;
			}
			return this.interpretString(st);
		}
	},
	PERCENTAGE_INT("percent") {
		@Override
		public int numDecimalsDefault() {
			return 0;
		}

		@Override
		public String shortTranslatedName() {
			return "%";
		}

		@Override
		public @Nullable RvMeasurement<IRvUnit> interpretString(final @NotNull String string, final boolean lenient) {
			String st = string.trim();
			final String shortTranslatedName = shortTranslatedName();
			if (!lenient && !st.endsWith(shortTranslatedName)) {
				return null;
			}
			st = st.replaceFirst(shortTranslatedName, "").trim();
			if (!lenient && !RvUtilUnits.NUMBER_MATCHER.matcher(st).matches()) {
				return null;
			}
			return this.interpretString(st);
		}

		@Override
		public @Nullable RvMeasurement<IRvUnit> interpretString(final @NotNull String sNumeric) {
			// NaN as the fallback value marks text that did not parse as a number.
			final Number n = RvUtilParsing.string2Number(sNumeric, Double.NaN);
			if (Double.isNaN(n.doubleValue())) {
				return null;
			} else {
				// intValue truncates, so "12.7" yields a measurement of 12.
				return new RvMeasurement<>(this, n.intValue());
			}
		}
	};

	/* Fields */
	/** short name of the unit */
	final @NotNull String m_shortName;

	/* Methods */
	@Override
	public @NotNull String nameId() {
		return this.m_shortName;
	}

	@Override
	public @NotNull String prettyPrint(final Number value, final int displayedDecimals, final int nOrder) {
		if (PERCENTAGE.equals(this)) {
			// Percentages are held as fractions, so 0.125 prints as 12.5 before the unit symbol is
			// added.
			return IRvUnit.super.prettyPrint(value.doubleValue() * 100.0, displayedDecimals, nOrder);
		} else if (PERCENTAGE_INT.equals(this)) {
			return IRvUnit.super.prettyPrint(value.intValue(), displayedDecimals, nOrder);
		}
		// SCALAR and INTEGER print the number with no unit symbol.
		return this.prettyPrintNumberOnly(value, displayedDecimals);
	}

	private Unitless(final @NotNull String shortName) {
		this.m_shortName = shortName;
	}

	private Unitless() {
		// SCALAR and INTEGER get an empty short name.
		this("");
	}

	@Override
	public @NotNull DimensionUniverse getDimension() {
		return DimensionUniverse.NONE;
	}

	@Override
	public @NotNull String fullTranslatedName() {
		return "no_unit";
	}

	@Override
	public <T extends IRvUnit> double convertTo(final Number num, final @NotNull T to) {
		// No scale factor applies to dimensionless values, so the target unit is ignored.
		return num.doubleValue();
	}

	@Override
	public <T extends IRvUnit> double convertFrom(final Number num, final @NotNull T from) {
		return num.doubleValue();
	}

	@Override
	public Measurable getGenericMeasurable() {
		return null;
	}

	@Override
	public @Nullable RvMeasurement<IRvUnit> interpretString(final @NotNull String string, final boolean lenient) {
		final String st = string.trim();
		Number n = RvUtilParsing.string2Number(st, Double.NaN);
		if (Double.isNaN(n.doubleValue())) {
			n = RvUtilParsing.string2Number(st, Double.NaN);
		}
		if (Double.isNaN(n.doubleValue())) {
			return null;
		} else {
			// Values that RvUtilFrom.isIntValue accepts become INTEGER measurements and the rest
			// SCALAR, whichever constant this is called on.
			if (RvUtilFrom.isIntValue(n)) {
				return new RvMeasurement<>(Unitless.INTEGER, n.intValue());
			} else {
				return new RvMeasurement<>(Unitless.SCALAR, n.doubleValue());
			}
		}
	}

	@Override
	public @NotNull IRvUnit getPivot() {
		return Unitless.SCALAR;
	}

	/**
	 * Return a {@link RvMeasurement} of this {@link Unitless}
	 *
	 * @param quantity a {@link Number}
	 * @return a {@link RvMeasurement}&lt;Unitless&gt;
	 */
	@Override
	public @NotNull RvMeasurement<Unitless> measure(final @NotNull Number quantity) {
		return new RvMeasurement<>(this, quantity);
	}
}
