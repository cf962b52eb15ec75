package unnamed;

/**
 * Shared tuning values and feature switches of the program: geometric tolerances and limits read by the
 * shapes and tools, and the view-generation settings edited in the settings panel.
 */
public class FeatureFlags {
	private static final FeatureFlags INSTANCE = new FeatureFlags();

	/** Smallest length of an edge, height or offset. */
	public static final double MIN_LENGTH = 1.0E-4;
	/** Smallest size (diameter) of a shape. */
	public static final double MIN_SIZE = 1.0E-3;
	/** Margin added around a shape. */
	public static final double MARGIN = 0.01;
	/** Tolerance used while editing shapes. */
	public static final double EDIT_TOLERANCE = 1.0E-3;
	/** Smallest distance between two points. */
	public static final double MIN_DISTANCE = 1.0E-3;
	public static final double EPSILON = 1.0E-9;
	public static final double DEFAULT_THICKNESS = 0.1;
	/** Count from which a feature counts as a primary one ... */
	public static final int MIN_FEATURE_COUNT = 100;
	/** ... or its share of all counts from which it does. */
	public static final double MIN_FEATURE_SHARE = 0.1;

	public static double minDisplacement = 2.0;
	public static double margin = 0.05;
	public static int sampleCount = 50;
	public static int minSamples = 10;
	public static double minFraction = 0.5;
	public static double nudgeStep = 1.0E-3;
	public static double maxRadius = 1000.0;
	public static double geometryTolerance = 1.0E-3;

	public static int viewCount = 5;
	public static float frameRateFraction = 0.5f;
	public static float viewOffset = 0.5f;
	public static int viewRegenerationThreshold = 10;
	public static float randomizationPerturbation = 0.002f;

	private static volatile boolean state = true;

	public static FeatureFlags getInstance() {
		return INSTANCE;
	}

	public static boolean isPrimaryEnabled() {
		return state;
	}

	public static boolean isSecondaryEnabled() {
		return state;
	}

	public static void setState(boolean enabled) {
		state = enabled;
	}
}
