package unnamed;

/** A surface unit with its size in square metres; PIVOT is the square metre of the global (pivot) frame. */
public enum AreaUnit implements Unit {
	METRE2(1.0), PIVOT(1.0);

	private final double factor;

	AreaUnit(double factor) {
		this.factor = factor;
	}

	/** Square metres per unit. */
	public double getFactor() {
		return this.factor;
	}
}
