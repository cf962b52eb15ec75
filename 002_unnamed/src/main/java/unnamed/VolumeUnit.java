package unnamed;

/** A volume unit with its size in cubic metres; PIVOT is the cubic metre of the global (pivot) frame. */
public enum VolumeUnit implements Unit {
	METRE3(1.0), PIVOT(1.0);

	private final double factor;

	VolumeUnit(double factor) {
		this.factor = factor;
	}

	/** Cubic metres per unit. */
	public double getFactor() {
		return this.factor;
	}
}
