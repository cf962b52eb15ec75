package unnamed;

import java.net.URL;

import javax.swing.ImageIcon;

import util.graphics.RvUtilJava2D;

/**
 * The fixed branch switches that the drawing and rendering code reads: {@link #controlFlag()}
 * is on, the others are off. The drawing helpers called through this name are those of
 * {@code util.graphics.RvUtilJava2D}, which it extends.
 */
public final class TextFormatter extends RvUtilJava2D {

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

	/** The icon at url drawn at size x size pixels, or null when it cannot be read. */
	public static ImageIcon scaleIcon(URL url, int size) {
		return getIcon(url, size);
	}
}
