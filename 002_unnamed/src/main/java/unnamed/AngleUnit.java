package unnamed;

/** An angle unit with its size in radians. */
public enum AngleUnit implements Unit {
	RADIAN(1.0);

	private final double factor;

	AngleUnit(double factor) {
		this.factor = factor;
	}

	/** Radians per unit. */
	public double getFactor() {
		return this.factor;
	}

	public static AngleUnit getDefault() {
		return RADIAN;
	}
}
