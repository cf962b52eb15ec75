package unnamed;

import java.awt.geom.Point2D;

/**
 * A mark placed at a single point: while it is drawn it follows the mouse, and a click fixes it
 * (first its start, then its end).
 */
public abstract class PointHandle extends Annotation {

	/** The mouse position, in image coordinates, while the mark follows it. */
	protected Point2D position;

	protected PointHandle(CaptureDialog owner) {
		super(owner);
	}

	public void setPosition(Point2D position) {
		this.position = position;
	}

	/** Fixes the start of the mark at the point, or its end once the start is set. */
	public void moveTo(Point2D point) {
		if (start == null) {
			start = point;
		} else {
			end = point;
		}
	}
}
