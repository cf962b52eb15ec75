package util.units;

import util.RvTranslation;
import util.logging.Rvlog;

/**
 * Angle units. Each scale is the size of one unit in radians, for example DEGREE = π/180 ≈ 0.01745
 * and REV = 2π.
 */
public enum UnitOfAngle implements IRvUnit {
	GRADE("grad", 0.015707963267948967), DEGREE("deg", 0.017453292519943295),
	RADIAN("rad", 1) {
		// RADIAN values are tried as k·π/div for each divisor, so common fractions such as π/6 or
		// 3π/4 can be shown symbolically.
		int[] divisors = { 1, 2, 3, 4, 6, 10, 12, 16, 18, 20, 30, 36 };

		@Override
		public String prettyPrint(Number value, int displayedDecimals) {
			// bestPrecision starts at 1, so a candidate is kept only when its error per divisor is
			// below 1.
			double precision = 1, bestPrecision = 1;
			int best = 1, bestDiv = 0;
			// precision is 10^decimals; with 0 decimals it stays 1, so candidates are rounded to
			// whole numbers.
			if (displayedDecimals > 0)
				precision = (long) Math.pow(10, displayedDecimals);
			double valOverPi = value.doubleValue() / Math.PI;
			for (int div : divisors) {
				double val = valOverPi * div;
				// A candidate counts only if val, rounded to the displayed decimals, is an integer
				// k.
				Number round = Math.round(val * precision) / precision;
				if (round.doubleValue() == round.intValue()) {
					double prec = Math.abs(val - round.doubleValue()) / div;
					if (prec < 0)
						prec = -prec;
					// The comparison is strict, so on a tie the smaller divisor listed first wins.
					// For example, π/2 is found at div 2 (k=1, error 0), and the later div 4 (k=2)
					// does not replace it.
					if (prec < bestPrecision) {
						best = round.intValue();
						bestDiv = div;
						bestPrecision = prec;
					}
				}
			}
			// A match at div 1 (whole multiples of π, including 0) or no match at all falls
			// through to the plain numeric form, for example "0 rad".
			if (bestDiv > 1) {
				// it's a fraction of PI
				if (best == 0) {
					return "0" + RvTranslation.getString("RvUnit.ANGLE.pi");
				} else if (best == bestDiv) {
					return RvTranslation.getString("RvUnit.ANGLE.pi");
				} else if (best == -bestDiv) {
					return "-" + RvTranslation.getString("RvUnit.ANGLE.pi");
				} else if (best == 1) {
					return RvTranslation.getString("RvUnit.ANGLE.pi") + "/" + String.valueOf(bestDiv);
				} else if (best == -1) {
					return "-" + RvTranslation.getString("RvUnit.ANGLE.pi") + "/" + String.valueOf(bestDiv);
				} else {
					return String.valueOf(best) + RvTranslation.getString("RvUnit.ANGLE.pi") + "/" + String.valueOf(bestDiv);
				}
			}
			return prettyPrintNumberOnly(value, displayedDecimals) + " " + nameId();
		}
	},
	REV("rev", 2 * Math.PI);

	protected final String m_shortName;

	public final double m_scaleToDefault;

	@Override
	public String nameId() {
		return m_shortName;
	}

	UnitOfAngle(String m_shortName, double valueInDefault) {
		this.m_shortName = m_shortName;
		this.m_scaleToDefault = valueInDefault;
	}

	public static UnitOfAngle current() {
		return (UnitOfAngle) Measurable.ANGLE_GENERIC.getCurrent();
	}

	@Override
	public Measurable getGenericMeasurable() {
		return Measurable.ANGLE_GENERIC;
	}

	@Override
	public DimensionUniverse getDimension() {
		return DimensionUniverse.ANGLE;
	}

	@Override
	public double convertTo(Number num, IRvUnit to) {
		if (to instanceof UnitOfAngle)
			return UnitOfAngle.Convert(num, (UnitOfAngle) to, this);
		Rvlog.logger.warn(to.toString() + " is not a length unit! defaulting to " + PIVOT.toString());
		return UnitOfAngle.ConvertToDefault(num, this);
	}

	@Override
	public double convertFrom(Number num, IRvUnit from) {
		if (from instanceof UnitOfAngle)
			return UnitOfAngle.Convert(num, this, (UnitOfAngle) from);
		Rvlog.logger.warn(from.toString() + " is not a length unit! defaulting to " + PIVOT.toString());
		return UnitOfAngle.ConvertFromDefault(num, this);
	}

	/** Pretty print de l'angle dans l'unité d'affichage courante. */
	public static String PrettyPrint(Number value) {
		return UnitOfAngle.current().prettyPrint(value);
	}

	public static String PrettyPrint(Number value, int nbDecimals) {
		return UnitOfAngle.current().prettyPrint(value, nbDecimals);
	}

	/**
	 * Applique {@link #Convert(Number, UnitOfAngle, UnitOfAngle)} avec {@link UnitOfAngle#PIVOT} comme unité from.
	 * @param value valeur à convertir
	 * @param to    unité to
	 * @return la valeur convertie
	 */
	public static double ConvertFromDefault(Number value, UnitOfAngle to) {
		return UnitOfAngle.Convert(value, to, UnitOfAngle.PIVOT);
	}

	/**
	 * Applique {@link #Convert(Number, UnitOfAngle, UnitOfAngle)} avec {@link UnitOfAngle#PIVOT} comme unité to.
	 * @param value valeur à convertir
	 * @param from  unité from
	 * @return la valeur convertie
	 */
	public static double ConvertToDefault(Number value, UnitOfAngle from) {
		return UnitOfAngle.Convert(value, UnitOfAngle.PIVOT, from);
	}

	/**
	 * Applique {@link #Convert(Number, UnitOfAngle, UnitOfAngle)} avec l'unité courante comme unité to.
	 * @param dist     valeur à convertir
	 * @param fromUnit unité from
	 * @return la valeur convertie
	 */
	public static double ConvertFrom(Number dist, UnitOfAngle fromUnit) {
		return UnitOfAngle.Convert(dist, UnitOfAngle.current(), fromUnit);
	}

	/**
	 * Applique {@link #Convert(Number, UnitOfAngle, UnitOfAngle)} avec {@link UnitOfAngle#PIVOT} comme unité to et l'unité courante comme unité from.
	 * @param value valeur à convertir
	 * @return la valeur convertie
	 */
	public static double Convert(Number value) {
		return UnitOfAngle.Convert(value, UnitOfAngle.PIVOT, UnitOfAngle.current());
	}

	/**
	 * Multiplie la valeur par le rapport des valeurs relatives des deux unités.
	 * 
	 * @param value valeur à convertir
	 * @param to    unité dont la valeur relative est au dénominateur
	 * @param from  unité dont la valeur relative est au numérateur
	 * @return value * from.relativeToDefault() / to.relativeToDefault()
	 */
	public static double Convert(Number value, UnitOfAngle to, UnitOfAngle from) {
		// The rate is from/to of the two radian scales. For example, to = DEGREE and from = RADIAN
		// gives ≈ 57.2958.
		double rate = from.relativeToDefault() / to.relativeToDefault();
		return value.doubleValue() * rate;
	}

	/**
	 * Renvoie la valeur de l'unité, par rapport à l'unité de référence.
	 * 
	 * @return la valeur de l'unité exprimée dans l'unité de référence
	 */
	@Override
	public double relativeToDefault() {
		return m_scaleToDefault;
	}

	@Override
	public IRvUnit getPivot() {
		return PIVOT;
	}

	/**
	 * RADIAN has scale 1 and is the reference unit for every other angle scale.
	 */
	public static final UnitOfAngle PIVOT = RADIAN;
	
	@Override
	public RvMeasurement<UnitOfAngle> measure(Number quantity) {
		return new RvMeasurement<UnitOfAngle>(this, quantity);
	}

}
