package unnamed;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * A measured value and its unit; as a number, the value in its unit.
 */
public class BoundedValue<U> extends Number {

	private static final long serialVersionUID = 1L;

	private final U unit;
	private final double value;

	public BoundedValue(U unit, double value) {
		this.unit = unit;
		this.value = value;
	}

	public U getUnit() {
		return unit;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public float floatValue() {
		return (float) value;
	}

	@Override
	public int intValue() {
		return (int) value;
	}

	@Override
	public long longValue() {
		return (long) value;
	}

	/** The kind of quantity the unit measures, or null for a unit of another kind. */
	public QuantityKind getKind() {
		if (unit instanceof LengthUnit) {
			return QuantityKind.LENGTH;
		}
		if (unit instanceof AreaUnit) {
			return QuantityKind.SURFACE;
		}
		if (unit instanceof VolumeUnit) {
			return QuantityKind.VOLUME;
		}
		if (unit instanceof AngleUnit) {
			return QuantityKind.ANGLE;
		}
		if (unit instanceof DurationUnit) {
			return QuantityKind.TIME;
		}
		return null;
	}

	public boolean isKind(QuantityKind kind) {
		return getKind() == kind;
	}

	/** The same quantity in {@code target}, a unit of the same kind; a unit of another kind keeps the number. */
	public <V> BoundedValue<V> convertTo(V target) {
		double from = factorOf(unit);
		double to = factorOf(target);
		return new BoundedValue<>(target, from > 0 && to > 0 ? value * from / to : value);
	}

	/** The size of {@code unit} in the base unit of its kind, 0 when unknown. */
	private static double factorOf(Object unit) {
		if (unit instanceof LengthUnit) {
			return ((LengthUnit) unit).getFactor();
		}
		if (unit instanceof AreaUnit) {
			return ((AreaUnit) unit).getFactor();
		}
		if (unit instanceof VolumeUnit) {
			return ((VolumeUnit) unit).getFactor();
		}
		if (unit instanceof AngleUnit) {
			return ((AngleUnit) unit).getFactor();
		}
		if (unit instanceof DurationUnit) {
			return DurationUnit.convert(1, (DurationUnit) unit);
		}
		return 0;
	}

	/** The value with {@code decimals} decimals, written for {@code locale}. */
	public String format(int decimals, Locale locale) {
		NumberFormat f = NumberFormat.getNumberInstance(locale);
		f.setMinimumFractionDigits(decimals);
		f.setMaximumFractionDigits(decimals);
		return f.format(value);
	}

	@Override
	public String toString() {
		return value + " " + unit;
	}

	/** The number of this quantity in the given unit of its kind. */
	public Double getValue(Object unit) {
		return convertTo(unit).doubleValue();
	}
}
