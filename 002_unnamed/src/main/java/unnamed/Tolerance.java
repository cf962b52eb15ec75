package unnamed;

/** The range a constrained value may take, bounds included. */
public class Tolerance {

	private final double min;
	private final double max;

	public Tolerance(double min, double max) {
		this.min = min;
		this.max = max;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public boolean contains(double value) {
		return value >= min && value <= max;
	}

	/** The largest value allowed. */
	public double upper() {
		return max;
	}
}
