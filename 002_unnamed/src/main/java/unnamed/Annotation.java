package unnamed;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A mark drawn over a captured image, spanning from a start to an end point. While it is drawn, each refresh
 * moves its end to the mouse; its colours and thickness come from the editor.
 */
public abstract class Annotation {

	protected final CaptureDialog owner;
	protected Point2D start;
	protected Point2D end;

	protected Annotation(CaptureDialog owner) {
		this.owner = owner;
	}

	/** The tool that draws this kind of mark. */
	public abstract Config getToolType();

	/** Draws the mark, in image coordinates mapped by {@code transform}. */
	public abstract void draw(Graphics g, AffineTransform transform, boolean selected);

	public int getCursor() {
		return Cursor.CROSSHAIR_CURSOR;
	}

	/** True once the mark spans two distinct points. */
	public boolean isActive() {
		return start != null && end != null && !start.equals(end);
	}

	/** Places the start, then the end of the mark at the mouse. */
	public void refresh() {
		Rectangle2D cursor = owner.getCursorRect();
		if (cursor == null) {
			return;
		}
		Point2D p = new Point2D.Double(cursor.getX(), cursor.getY());
		if (start == null) {
			start = p;
		} else {
			end = p;
		}
	}

	/** Whether the mark was picked by the editor's selection round. */
	private boolean selected;

	/** Only a finished mark can be picked for editing. */
	public boolean canSelect() {
		return isActive();
	}

	/** True while the mark has not yet been picked in the current selection round. */
	public boolean isAvailable() {
		return !selected;
	}

	/** Picks the mark: the editor moves on to the next available one after it. */
	public void select() {
		selected = true;
	}
}
