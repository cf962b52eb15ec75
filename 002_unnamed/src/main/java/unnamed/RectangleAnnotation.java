/*
 * Annotation tool that outlines an axis-aligned rectangle between its start and end points. Both
 * points are mapped through the view transform, and the outline is drawn in the owner dialog's
 * primary colour and thickness.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A rectangle from the start to the end point, outlined in the primary colour.
 */
public class RectangleAnnotation extends Annotation {

	public RectangleAnnotation(CaptureDialog owner) {
		super(owner);
	}

	@Override
	public Config getToolType() {
		return Config.RECTANGLES;
	}

	@Override
	public void draw(Graphics g, AffineTransform transform, boolean selected) {
		// Nothing is drawn until the annotation is active.
		if (!isActive()) {
			return;
		}
		Point2D a = transform.transform(start, null);
		Point2D b = transform.transform(end, null);
		// Min and abs let the end lie on any side of the start; start (10,40) and end (30,20) give
		// x 10, y 20, width 20, height 20.
		Rectangle2D shape = new Rectangle2D.Double(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()),
				Math.abs(b.getX() - a.getX()), Math.abs(b.getY() - a.getY()));
		// Drawing on a copy keeps colour and stroke changes off the caller's Graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(owner.getPrimaryColor());
		g2.setStroke(new BasicStroke(owner.getThickness()));
		g2.draw(shape);
		g2.dispose();
	}
}
