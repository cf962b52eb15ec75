package unnamed;

import java.awt.Color;

/**
 * A diverging colour scale for signed deviations: blue far below zero, green at zero, red far above, with
 * colours interpolated between seven breakpoints.
 */
public class ColorMap {

	private static final Color[] COLORS = { Color.BLUE, new Color(0, 128, 255), Color.CYAN, Color.GREEN, Color.YELLOW,
			Color.ORANGE, Color.RED };

	private final float[] limits;

	/** Breakpoints at -30, -10, -1, 0, 1, 10 and 30 steps. */
	public ColorMap(float step) {
		this(-30 * step, -10 * step, -step, 0f, step, 10 * step, 30 * step);
	}

	/** Breakpoints in increasing order, from the deepest deviation below to the highest above. */
	public ColorMap(float limitMinus, float midMinus, float baseMinus, float zero, float basePlus, float midPlus,
			float limitPlus) {
		this.limits = new float[] { limitMinus, midMinus, baseMinus, zero, basePlus, midPlus, limitPlus };
	}

	/** The colour of {@code value}; values beyond the last breakpoints get the end colours. */
	public Color getColor(float value) {
		if (Float.isNaN(value) || value <= limits[0]) {
			return COLORS[0];
		}
		for (int i = 1; i < limits.length; i++) {
			if (value <= limits[i]) {
				float t = (value - limits[i - 1]) / (limits[i] - limits[i - 1]);
				return mix(COLORS[i - 1], COLORS[i], t);
			}
		}
		return COLORS[COLORS.length - 1];
	}

	private static Color mix(Color a, Color b, float t) {
		return new Color(Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
				Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
				Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t));
	}

	/** The legend of the map: a strip of its colours from the lowest breakpoint (left) to the highest. */
	public java.awt.image.BufferedImage getCursor() {
		int width = 256, height = 12;
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			float value = limits[0] + (limits[limits.length - 1] - limits[0]) * x / (width - 1);
			int rgb = getColor(value).getRGB();
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		return image;
	}
}
