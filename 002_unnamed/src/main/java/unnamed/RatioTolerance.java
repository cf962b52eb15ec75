package unnamed;

/** Comparisons of two sizes (radii, speeds) by their ratio. */
public final class RatioTolerance {

	/** The ratio two sizes must reach to count as the same. */
	public static final double CLOSE_RATIO = 0.9;

	private RatioTolerance() {
	}

	/** True when the smaller of the two sizes is at least the given fraction of the larger. */
	public static boolean isWithin(double a, double b, double ratio) {
		double small = Math.min(Math.abs(a), Math.abs(b));
		double large = Math.max(Math.abs(a), Math.abs(b));
		return large == 0 || small / large >= ratio;
	}

	/** True when the two sizes are within {@link #CLOSE_RATIO} of each other. */
	public static boolean isClose(double a, double b) {
		return isWithin(a, b, CLOSE_RATIO);
	}
}
