package unnamed;

import java.awt.Color;

/**
 * Colour helpers.
 */
public final class ColorUtil {

	private ColorUtil() {
	}

	/** The opaque sRGB value (as {@link Color#getRGB()}) of the components, each 0 to 255. */
	public static int rgb(int red, int green, int blue) {
		return new Color(red, green, blue).getRGB();
	}
}
