package unnamed;

import java.awt.Color;
import java.awt.Font;

/** How a tree cell is drawn: its font, colour, tooltip hint and whether it looks disabled. */
public class RenderStyle {
	public Font font;
	public Color color;
	public String hint;
	public boolean disabled;
}
