package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import tuples.Points;
import tuples.Points.Point2i;

/** A marker placed on an image: a circle at a pixel position that can be hovered, highlighted and selected. */
public class Overlay {

	private BufferedImage image;
	private final Point2i position = new Point2i(0, 0);
	private boolean selected;
	private boolean hovered;
	private boolean highlighted;

	public Overlay(BufferedImage image) {
		this.image = image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}

	/** The size of the image the marker lies on. */
	public Dimension getSize() {
		return this.image == null ? new Dimension(0, 0) : new Dimension(this.image.getWidth(), this.image.getHeight());
	}

	public Point2i getPoint() {
		return new Point2i(this.position.x, this.position.y);
	}

	/** The marker's position in image pixels. */
	public Points.Point2f getPosition() {
		return new Points.Point2f(this.position.x, this.position.y);
	}

	public void moveTo(Point2i point) {
		this.position.set(point.x, point.y);
	}

	public boolean isSelected() {
		return this.selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isHovered() {
		return this.hovered;
	}

	public void setHovered(boolean hovered) {
		this.hovered = hovered;
	}

	public boolean isHighlighted() {
		return this.highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	/**
	 * Draws the marker (draw true) through the transform, or tests whether the point lies within the
	 * radius of the marker (draw false); the hovered state follows the test.
	 */
	public boolean render(boolean draw, Point2i point, Graphics2D g, float radius, AffineTransform transform) {
		if (!draw) {
			this.hovered = point != null && Math.hypot(point.x - this.position.x, point.y - this.position.y) <= radius;
			return this.hovered;
		}
		Point2D center = transform.transform(new Point2D.Double(this.position.x, this.position.y), null);
		int r = Math.round(radius);
		g.setStroke(new BasicStroke(this.highlighted || this.selected ? 2f : 1f));
		g.setColor(this.selected ? Color.RED : this.highlighted ? Color.ORANGE : Color.YELLOW);
		g.drawOval((int) center.getX() - r, (int) center.getY() - r, 2 * r, 2 * r);
		return true;
	}
}
