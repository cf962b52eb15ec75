package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import tuples.Points.Point2i;

/** A line of text shown over a view at a fixed place of the screen, in its colour; it cannot be picked. */
public class TextLabel extends Overlay {

	private final String text;
	private Color color = Color.BLACK;

	/** The text with its baseline starting at (x, y) pixels of the view. */
	public TextLabel(String text, int x, int y) {
		super(null);
		this.text = text;
		moveTo(new Point2i(x, y));
	}

	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public boolean render(boolean draw, Point2i point, Graphics2D g, float radius, AffineTransform transform) {
		if (!draw) {
			return false;
		}
		Point2i at = getPoint();
		g.setColor(this.color);
		g.drawString(this.text, at.x, at.y);
		return true;
	}
}
