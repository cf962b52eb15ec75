package unnamed;

import java.util.Locale;

/** A measured value in its unit (see {@link BoundedValue}), convertible to another unit of its kind. */
public class Quantity<U> extends BoundedValue<U> {

	private static final long serialVersionUID = 1L;

	public Quantity(U unit, Number value) {
		super(unit, value.doubleValue());
	}

	/** The same quantity in {@code target}. */
	public <V> Quantity<V> to(V target) {
		return new Quantity<>(target, convertTo(target).doubleValue());
	}

	/** The value with {@code decimals} decimals, written for the default locale. */
	public String format(int decimals) {
		return format(decimals, Locale.getDefault());
	}
}
