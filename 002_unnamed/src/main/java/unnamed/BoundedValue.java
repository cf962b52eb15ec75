package unnamed;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * A measured value and its unit.
 */
public class BoundedValue<U> {

	private final U unit;
	private final double value;

	public BoundedValue(U unit, double value) {
		this.unit = unit;
		this.value = value;
	}

	public U getUnit() {
		return unit;
	}

	public double doubleValue() {
		return value;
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
}
