/*
 * Draws an ellipse annotation: when active, draw maps the stored start and end points through the
 * view transform and outlines the inscribed ellipse with the owner's primary colour and thickness.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/**
 * An ellipse in the box from the start to the end point, outlined in the primary colour.
 */
public class CircleAnnotation extends Annotation {

	public CircleAnnotation(CaptureDialog owner) {
		super(owner);
	}

	@Override
	public Config getToolType() {
		return Config.CIRCLES;
	}

	@Override
	public void draw(Graphics g, AffineTransform transform, boolean selected) {
		if (!isActive()) {
			return;
		}
		Point2D a = transform.transform(start, null);
		Point2D b = transform.transform(end, null);
		// Min and abs keep the box valid whichever corner the drag began at, e.g. points (10,20)
		// and (4,5) give x 4, y 5, width 6, height 15.
		Ellipse2D shape = new Ellipse2D.Double(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()),
				Math.abs(b.getX() - a.getX()), Math.abs(b.getY() - a.getY()));
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(owner.getPrimaryColor());
		g2.setStroke(new BasicStroke(owner.getThickness()));
		g2.draw(shape);
		g2.dispose();
	}
}
