package unnamed;

import java.awt.Color;
import java.util.List;

/** How the points of a cloud are drawn: their colour, the outline colour, a colour map and a mode. */
public class PointStyle {

	/** The point colour when no style is applied. */
	public static final Color DEFAULT_COLOR = Color.WHITE;
	/** The outline colour when no style is applied. */
	public static final Color DEFAULT_OUTLINE = Color.BLACK;

	private final Color pointColor;
	private final Color outlineColor;
	private final List<Color> colorMap;
	private final int mode;

	public PointStyle(Color pointColor, Color outlineColor, List<Color> colorMap, int mode) {
		this.pointColor = pointColor;
		this.outlineColor = outlineColor;
		this.colorMap = colorMap;
		this.mode = mode;
	}

	public Color getPointColor() {
		return this.pointColor;
	}

	public Color getOutlineColor() {
		return this.outlineColor;
	}

	public List<Color> getColorMap() {
		return this.colorMap;
	}

	/** How the colours combine (a number the shader reads). */
	public int getMode() {
		return this.mode;
	}
}
