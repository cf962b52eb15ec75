/*
 * Draws an arrow annotation: a line from start to end in the owner's colour and thickness, then a
 * filled triangular head at the end.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * An arrow from the start to the end point, its head at the end.
 */
public class ArrowAnnotation extends Annotation {

	public ArrowAnnotation(CaptureDialog owner) {
		super(owner);
	}

	@Override
	public Config getToolType() {
		return Config.ARROWS;
	}

	@Override
	public void draw(Graphics g, AffineTransform transform, boolean selected) {
		if (!isActive()) {
			return;
		}
		Point2D a = transform.transform(start, null);
		Point2D b = transform.transform(end, null);
		int thickness = owner.getThickness();
		// Works on a copy of the graphics, disposed at the end, so the colour and stroke set here
		// do not stay on the caller's graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(owner.getPrimaryColor());
		g2.setStroke(new BasicStroke(thickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.draw(new java.awt.geom.Line2D.Double(a, b));
		double angle = Math.atan2(b.getY() - a.getY(), b.getX() - a.getX());
		// The head grows with the line: thickness 2 gives sides 14 units long, each 30 degrees
		// (PI/6) off the line's backward direction.
		double size = 4.0 * thickness + 6.0;
		Path2D head = new Path2D.Double();
		head.moveTo(b.getX(), b.getY());
		head.lineTo(b.getX() - size * Math.cos(angle - Math.PI / 6), b.getY() - size * Math.sin(angle - Math.PI / 6));
		head.lineTo(b.getX() - size * Math.cos(angle + Math.PI / 6), b.getY() - size * Math.sin(angle + Math.PI / 6));
		head.closePath();
		g2.fill(head);
		g2.dispose();
	}
}
