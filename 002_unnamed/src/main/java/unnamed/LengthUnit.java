package unnamed;

/** A length unit with its size in metres. */
public enum LengthUnit implements Unit {
	CENTIMETER(0.01), DECIMETER(0.1), METRE(1.0);

	private final double factor;

	LengthUnit(double factor) {
		this.factor = factor;
	}

	/** Metres per unit. */
	public double getFactor() {
		return this.factor;
	}

	public double getScale() {
		return this.factor;
	}

	public static LengthUnit getDefault() {
		return METRE;
	}

	/** The number in a text field, null when it holds none. */
	public static Double parse(String text) {
		try {
			return Double.valueOf(text.trim().replace(',', '.'));
		} catch (NumberFormatException | NullPointerException e) {
			return null;
		}
	}
}
