package util.units;

import java.util.Locale;
import java.util.Objects;

import properties.TypeField;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.logging.Rvlog;

/**
 * represent a measurement, for instance a distance, a surface, a weight, handles all unit conversions
 * 
 * Unmodifiable once constructed
 * 
 */
public class RvMeasurement<T extends IRvUnit> extends Number implements Comparable<RvMeasurement<T>> {

	/** the unit itself */
	private final T m_unit;

	/**
	 * The unit is given in the constructor and never changes afterwards.
	 */
	public T getUnit() {
		return m_unit;
	}

	public DimensionUniverse getDimension() {
		return m_unit.getDimension();

	}

	public RvMeasurement(@NotNull T unit, double fQuantity) {
		this(unit, Double.valueOf(fQuantity));
	}

	public RvMeasurement(@NotNull T unit, float fQuantity) {
		this(unit, Float.valueOf(fQuantity));
	}

	public RvMeasurement(@NotNull T unit, int iQuantity) {
		this(unit, Integer.valueOf(iQuantity));
	}

	public RvMeasurement(@NotNull T unit, long iQuantity) {
		this(unit, Long.valueOf(iQuantity));
	}

	/** the quantity must be convertible into a double */
	public RvMeasurement(@NotNull T unit, Number quantity) {
		if (unit == null) {
			throw new IllegalArgumentException("Measurement construction requires unit");
		}
		m_unit = unit;
		m_quantity = quantity;
	}

	/** will convert the first into the current unit, obviously it must be dimensionnally compliant */
	public RvMeasurement(@NotNull RvMeasurement<T> source, @NotNull T conversion) {
		// The new quantity is the source value converted into the conversion unit, which then
		// becomes the stored unit.
		this(conversion, conversion.convertFrom(source.m_quantity, source.m_unit));
	}

	/** copy constructor, keeps the unit and the quantity of the source */
	public RvMeasurement(@NotNull RvMeasurement<T> source) {
		this(source.m_unit, source.m_quantity);
	}
	
	@Override
	public String toString() {
		return m_unit.prettyPrint(m_quantity);
	}

	public String prettyPrint(final int nbDecimals) {
		return m_unit.prettyPrint(m_quantity, nbDecimals);
	}
	public String prettyPrint(final int nbDecimals, final int minOrder) {
		return m_unit.prettyPrint(m_quantity, nbDecimals, minOrder);
	}

	public String prettyPrint() {
		return m_unit.prettyPrint(m_quantity);
	}

	public String prettyPrintNumberOnly(final int nbDecimals) {
		return m_unit.prettyPrintNumberOnly(m_quantity, nbDecimals);
	}

	public String prettyPrintNumberOnly(final int nbDecimals, final int minOrder) {
		return IRvUnit.prettyPrintNumberOnly(m_quantity, nbDecimals, minOrder);
	}

	public String prettyPrintNumberOnly(final int nbDecimals, final int minOrder, Locale locale) {
		return IRvUnit.prettyPrintNumberOnly(m_quantity, nbDecimals, minOrder, locale);
	}
	public String prettyPrintNumberOnly(final int nbDecimals, Locale locale) {
		return IRvUnit.prettyPrintNumberOnly(m_quantity, nbDecimals, 1, locale);
	}

	public String prettyPrintNumberOnly() {
		return m_unit.prettyPrintNumberOnly(m_quantity);
	}

	@Nullable	public <M extends IRvUnit> RvMeasurement<M> convertTo(M to) {
		// Returns null when the target unit has another dimension, so callers have to expect null.
		if (is(to.getDimension())) {
			@SuppressWarnings("unchecked")
			M compatibleTo = to;
			return new RvMeasurement<M>(compatibleTo, m_unit.convertTo(m_quantity, compatibleTo));
		}
		return null;
	}

	@Nullable	public static RvMeasurement<IRvUnit> toMeasurement(@Nullable Object o) {
		if (o instanceof RvMeasurement<?>) {
			// The cast is unchecked, so the result still carries whatever unit it was built with.
			return (RvMeasurement<IRvUnit>) o;
		}
		if (o instanceof String) {
			return toMeasurement((String) o);
		}
		if (o instanceof Number) {
			return toMeasurement((Number) o);
		}
		return null;
	}
	public static RvMeasurement<IRvUnit> toMeasurement(@Nullable Number num) {
		final Unitless unit;
		// Integer-type numbers become INTEGER and every other number becomes SCALAR, which keeps
		// the integer nature for later printing.
		if (RvUtilFrom.isIntegerType(num)) {
			unit = Unitless.INTEGER;
		} else {
			unit = Unitless.SCALAR;
		}
		return new RvMeasurement<>(unit, num);
	}

	@Nullable	public static RvMeasurement<IRvUnit> toMeasurement(@NotNull Number num, TypeField type) {
		DimensionUniverse dim = type.getDimension();
		// Dimensionless fields choose their unitless unit from the field type. PERCENTAGE_SIMPLE
		// drops any fraction through intValue, so 12.7 becomes 12. Every other case uses the
		// measurable's current unit.
		if (dim == DimensionUniverse.NONE) {
			switch(type) {
				case INTEGER:
					return new RvMeasurement<>(Unitless.INTEGER, num.doubleValue());
				case SCALE:
					return new RvMeasurement<>(Unitless.SCALAR, num.doubleValue());
				case PERCENTAGE:
					return new RvMeasurement<>(Unitless.PERCENTAGE, num.doubleValue());
				case PERCENTAGE_SIMPLE:
					return new RvMeasurement<>(Unitless.PERCENTAGE_INT, num.intValue());
				default:
					break;
			}
		}
		return new RvMeasurement<>(type.getMeasurable().getCurrent(), num);
	}

	@Nullable 	public static <T extends IRvUnit> RvMeasurement<T> toMeasurement(@Nullable Object o, @Nullable T unit) {
		final RvMeasurement<IRvUnit> m = toMeasurement(o);
		if (m == null || unit == null) {
			return null;
		}
		// Checks run in this order: the same unit is returned unchanged, the same dimension is
		// converted, and a dimensionless value is relabelled without any conversion. Anything else
		// gives null.
		if (Objects.equals(m.getUnit(), unit)) {
			return (RvMeasurement<T>) m;
		}
		if (m.getDimension() == unit.getDimension()) {
			return m.convertTo(unit);
		}
		if (m.getDimension() == DimensionUniverse.NONE) {
			// a dimensionless value takes the requested unit as is
			return new RvMeasurement<T>(unit, m.getQuantity());
		}
		return null;
	}

	/** to parse a string entered in a field */
	public static RvMeasurement<IRvUnit> toMeasurement(@Nullable String string, @NotNull Measurable eMable) {
		if (RvUtil.isNullOrEmpty(string)) {
			return null;
		}
		// Percentage fields parse with their own unit, so a suffix-free entry is read as a
		// percentage and not looked up by short name.
		if (eMable.getCurrent() == Unitless.PERCENTAGE_INT) {
			return Unitless.PERCENTAGE_INT.interpretString(string, true);
		}
		if (eMable.getCurrent() == Unitless.PERCENTAGE) {
			return Unitless.PERCENTAGE.interpretString(string, true);
		}
		final IRvUnit unit = eMable.findUnitByShortName(string);
		return unit.interpretString(string, true);
	}

	@Nullable	public static RvMeasurement<IRvUnit> toMeasurement(@Nullable String string) {
		if (RvUtil.isNullOrEmpty(string)) {
			return null;
		}
		// Tries each dimension in declaration order and returns the first one that parses, so that
		// order settles which reading wins for an ambiguous string.
		for (DimensionUniverse dim : DimensionUniverse.values()) {
			final RvMeasurement<IRvUnit> m = toMeasurement(string, dim);
			if (m != null) {
				return m;
			}
		}
		return null;
	}

	/** 
	 * @return a measurement corresponding to given transcription
	 */
	@NotNull		public static  RvMeasurement<IRvUnit> toMeasurement(@Nullable String string, @NotNull DimensionUniverse dim) {
		// The @NotNull annotation aside, this returns null for an empty string, a null dimension,
		// or no matching unit.
		if (RvUtil.isNullOrEmpty(string) || dim == null) {
			return null;
		}
		IRvUnit unit = dim.findUnitByShortName(string);
		return (unit != null) ? unit.interpretString(string, true) : null;
	}

	/** 
	 * the quantity of the measure, typically a double, int or long but could also be any arbitrary measure implementing
	 * Number
	 */
	public final Number m_quantity;

	@Override
	public int hashCode() {
		// Built from the dimension only, since equals compares after unit conversion.
		return Objects.hashCode(getDimension());
	}

	public boolean equals(RvMeasurement<?> other, double epsilon) {
		if (other == null || !other.is(getDimension())) {
			return false;
		}
		// This is a reference check: a different unit is converted first, so 1 m and 100 cm
		// compare equal.
		if (other.m_unit != m_unit) {
			other = other.convertTo(m_unit);
		}
		if (Math.abs(m_quantity.doubleValue() - other.doubleValue()) <= epsilon) {
			return true;
		}
		return false;
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof RvMeasurement<?>) {
			RvMeasurement<?> other = (RvMeasurement<?>) obj;
			// An epsilon of 0 means an exact double match after conversion.
			return equals(other, 0);
		}
		return false;
	}

	/** incompatible measurements are considered equal */
	@Override
	public int compareTo(@NotNull RvMeasurement<T> o) {
		// Incompatible measurements give 0, so sorting a mixed list leaves their relative order
		// undefined.
		if (!isCompatible(o)) {
			Rvlog.logger
					.debug("!!! trying to compare two incompatible measurements : " + o.m_unit + " and " + m_unit);
			return 0;
		}
		RvMeasurement<T> inter = o.convertTo(m_unit);
		return Double.compare(this.doubleValue(), inter.doubleValue());
	}

	/** @return true if both refers to units of identical types */
	public <R extends IRvUnit> boolean isCompatible(@NotNull RvMeasurement<R> other) {
		return other.is(m_unit.getDimension());
	}

	/** @return true if the dimension is the same, careful not to confuse is() with equals() */
	public boolean is(DimensionUniverse dim) {
		// Compatibility is decided by the dimension, not by the unit.
		return dim.isCompatibleType(m_unit);
	}

	/** @return an equivalent measurment in the current unit of the measurement class (i.e. Measurable) */
	public RvMeasurement<?> toCurrent() {
		// Converts into whatever unit the generic Measurable for this dimension currently holds,
		// which can change at runtime.
		return convertTo(m_unit.getGenericMeasurable().getCurrent());
	}

	@Override
	public int intValue() {
		return m_quantity.intValue();
	}

	@Override
	public long longValue() {
		return m_quantity.longValue();
	}

	@Override
	public float floatValue() {
		return m_quantity.floatValue();
	}

	@Override
	public double doubleValue() {
		return m_quantity.doubleValue();
	}
	public Number getQuantity() {
		return m_quantity;
	}
	/** @return the double value if the object is a Number, or a RvMeasurement compatible with the given unit.
	 * null if object does not represent a number or if incompatible.*/
	public static Double toDouble(Object value, IRvUnit unit) {
		Double dResult = null;
		if (value instanceof RvMeasurement<?>) { 
			var measurement = (RvMeasurement<?>)value;
			// A measurement of another dimension gives null; a plain Number passes through with no
			// unit check.
			if (measurement.is(unit.getDimension()))  {
				dResult = measurement.convertTo(unit).doubleValue();
			}
		} else if (value instanceof Number) {
			dResult = ((Number)value).doubleValue();
		}
		return dResult;
	}
	/** @return a simple Prettyprint version of a measurement : measurement in current unit, without element symbol*/
	public static String  getMeasurementAsString(Object o) {
		if (o instanceof RvMeasurement<?>) {
			// The value is converted from its own unit into the current generic length unit; the
			// cast is unchecked.
			@NotNull IRvUnit unit = Measurable.LENGTH_GENERIC.getCurrent();
			var m = (RvMeasurement<UnitOfLength>)o;
			final String sValue = unit.printNumberOnly(unit.convertFrom(m.getQuantity(), m.getUnit()));
			return sValue;
		} 
		return "N/A";
	}
	
	/* scale the measurement by some factor. */
	@NoDiscard  @NotNull	public RvMeasurement<T> scale(double d) {
		// A factor of 1 returns this same instance, which is possible because the class is
		// immutable. Any other factor stores a Double quantity.
		return d==1 ? this : new RvMeasurement<T>(getUnit(),d*m_quantity.doubleValue());
	}

}
