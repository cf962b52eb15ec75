package unnamed;

import java.awt.Color;

/** Named colours of the user interface. */
public final class Palette {
	public static final Color GOLD = new Color(255, 215, 0);
	public static final Color ORANGE = new Color(255, 165, 0);
	public static final Color LIGHT_SKY_BLUE = new Color(135, 206, 250);
	/** Background of selected rows. */
	public static final Color HIGHLIGHT = new Color(184, 207, 229);

	private Palette() {}
}
