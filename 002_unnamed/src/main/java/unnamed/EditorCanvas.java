package unnamed;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;

final class EditorCanvas extends ImageCanvas {

	final CaptureDialog editor;

	EditorCanvas(CaptureDialog editor, BufferedImage image, String imagePath,
			String imageViewName) {
		super(image, imagePath, imageViewName);
		this.editor = editor;
	}

	@Override
	public void update(Graphics g) {
		int[] working = StateFlags.getValues();
		super.update(g);
		boolean isWorking = working != null;
		Point mousePos = getMousePosition();

		editor.transform = getTransform(); // update transformation first

		for (Iterator<Annotation> it = editor.toolStack.iterator(); !isWorking
				|| it.hasNext();) {
			Annotation element = it.next();
			if (element instanceof PointHandle && (mousePos != null)) {
				Point2D.Double tempPt = new Point2D.Double(mousePos.getX(),
						mousePos.getY());
				Point2D tempPt2 = new Point2D.Double();
				try {
					tempPt2 = editor.transform.inverseTransform(tempPt, null);
				} catch (NoninvertibleTransformException e) {
					Logger2.log.error(e);
				}
				((PointHandle) element).setPosition(tempPt2);
			}
			boolean selected = element == editor.activeTool
					&& element.canSelect();
			element.draw(g, editor.transform, selected);
			isWorking = true;
		}
	}

	@Override
	public void mouseMoved(MouseEvent me) {
		super.mouseMoved(me);
		if (editor.activeTool != null)
			editor.activeTool.refresh();

		revalidate();
		repaint();
	}

	/*
	 * If no tool is active, the next available tool in the toolStack is
	 * selected. Otherwise, unless a selection is pending, the active tool is
	 * refreshed and a PointHandle gets the clicked point. While a selection is
	 * pending, the next tool is selected, or the finished tools are removed
	 * when none is left.
	 */
	@Override
	public void mouseClicked(final MouseEvent me) {
		super.mouseClicked(me);
		boolean isWorking = StateFlags.getValues() != null;
		AffineTransform t = editor.canvas.getTransform();

		handle: {
			if (editor.activeTool == null) {
				selectNextHandle();
				if (isWorking) {
					break handle;
				}
			}
			if (!editor.pending) {
				editor.selectTool(editor.activeTool.getToolType());
				editor.activeTool.refresh();
				if (!(editor.activeTool instanceof PointHandle)) {
					break handle;
				}
				Point2D tempPt = new Point2D.Double(me.getX(), me.getY());
				try {
					tempPt = t.inverseTransform(tempPt, null);
				} catch (NoninvertibleTransformException e) {
					Logger2.log.error(e);
				}
				((PointHandle) editor.activeTool).moveTo(tempPt);
				if (isWorking) {
					break handle;
				}
			}
			if (!selectNextHandle()) {
				editor.removeFinishedTools(); // handle finished
			}
		}
		editor.refresh();

	}

	/*
	 * Select the first tool in the toolStack that is both selectable and
	 * available
	 */
	private boolean selectNextHandle() {
		boolean isWorking = StateFlags.getValues() != null;
		boolean result = false;
		Iterator<Annotation> iter = editor.toolStack.iterator();

		for (Annotation h; !isWorking || iter.hasNext();) {
			h = iter.next();
			if (!h.canSelect() || !h.isAvailable()) {
				isWorking = true;
				continue;
			}

			editor.activeTool = h;
			editor.pending = true;
			h.select();
			result = true;
			break;
		}
		return result;
	}
}
