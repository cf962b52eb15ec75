package unnamed;

/**
 * The fixed branch switches that the drawing and rendering code reads: {@link #controlFlag()}
 * is on, the others are off. (The drawing helpers called through this name are those of
 * {@code util.graphics.RvUtilJava2D}.)
 */
public final class TextFormatter {

	private TextFormatter() {
	}

	/** On: the light set-up stops at the case of its type. */
	public static boolean controlFlag() {
		return true;
	}

	/** Off: a light's direction is set only for its own type. */
	public static boolean branchFlag() {
		return false;
	}

	/** Off: the SVG element gets its colour or its text, not both. */
	public static boolean isEnabled() {
		return false;
	}

	public static boolean isFlagSet() {
		return false;
	}

	public static boolean isRestricted() {
		return false;
	}
}
