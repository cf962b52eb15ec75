package unnamed;

import java.text.NumberFormat;

/**
 * A quantity as a number field holds it (see BoundField#getBounded): its value in its unit, converted
 * on demand, and written as the field shows it.
 */
public class NumberUnit extends BoundedValue<Unit> {

	private static final long serialVersionUID = 1L;

	public NumberUnit(Unit unit, double value) {
		super(unit, value);
	}

	/** The same quantity in {@code target}, a unit of its kind. */
	public NumberUnit convert(Unit target) {
		return new NumberUnit(target, convertTo(target).doubleValue());
	}

	/** The quantity as a number (its value in its unit). */
	public NumberUnit getNumber() {
		return this;
	}

	/** The value as written for the default locale. */
	public String getText() {
		return NumberFormat.getNumberInstance().format(doubleValue());
	}
}
