/*
 * Tracks which of the three mouse buttons are held and where the pointer is, using the panel's
 * mouse events rather than motion events. updateWith refreshes the position on every event and
 * sets the button flags on press and release. The press position it records lets getDelta report
 * how far a drag has moved. isEngaged compares the held buttons with a gesture's button set.
 */
package view.gen;

import input.IGesture;
import input.MouseGesture;

import java.awt.event.MouseEvent;
import java.util.Optional;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;
import tuples.Vectors;

import util.geom.RvUtilGeom;

/**
 * Mouse State 
 * <p><u>note</u></p>
 * We don't use motion events, we prefer to compute directly the 'mousePos' position with each mouse events
 *
 */
public class MouseState {

	/**
	 * Set by updateMouseButtons on press and release, and cleared together by reset.
	 */
	private boolean lmbIsDown;
	private boolean mmbIsDown;
	private boolean rmbIsDown;

	/**
	 * Empty until an unconsumed press is recorded, and emptied once the last button is released; a
	 * press that was consumed leaves whatever value was already here.
	 */
	@NotNull Optional<Points.Point2d> mousePosWhenDown = Optional.empty();

	/**
	 * Null before the first mouse event, and again after an enter or leave event while no button
	 * is held.
	 */
	@Nullable Points.Point2d mousePos;
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\n lmbIsDown : ").append(lmbIsDown);
		builder.append("\n mmbIsDown : ").append(mmbIsDown);
		builder.append("\n rmbIsDown : ").append(rmbIsDown);
		builder.append("\n mousePos : ");if (mousePos != null)builder.append(mousePos);else builder.append("null");
		builder.append("\n mousePosWhenDown : ").append(mousePosWhenDown.toString());
		return builder.toString();
	}
	
	public void handle(RvPanelEvent e){
		switch (e.getType()) {
		case EVT_TYPE_MOUSE_ENTER :
		case EVT_TYPE_MOUSE_LEAVE :
			// While a button is held the position is kept, so a drag that leaves the panel still
			// has a position.
			if (!anyMouseButtonDown())
				mousePos=null;
			break;
		}
	}
	
	protected boolean anyMouseButtonDown(){
		if(!(lmbIsDown || mmbIsDown || rmbIsDown)) return false;
		return true;
	}
	
	/**
	 * Any gesture that is not a MouseGesture is never engaged.
	 */
	protected boolean isEngaged(IGesture gesture) {
		if (gesture instanceof MouseGesture)
			return isEngaged((MouseGesture)gesture);
		return false;
	}

	/**
	 * Requires an exact match on all three buttons, so a left-button gesture is not engaged while
	 * both left and right are held.
	 */
	private boolean isEngaged(MouseGesture g) {
		if (  lmbIsDown != g.isMouseButtonDown(MouseEvent.BUTTON1)) return false;
		if (  mmbIsDown != g.isMouseButtonDown(MouseEvent.BUTTON2)) return false;
		if (  rmbIsDown != g.isMouseButtonDown(MouseEvent.BUTTON3)) return false;
		return true;
	}
	
	public void updateWith(RvPanelActionHelper.RvPanelMouseEvent e, boolean wasntConumed) {
		mousePos = new Points.Point2d(e.mouseX, e.mouseY);
		switch (e.eventType) {
		case MOUSE_PRESSED : 
			updateMouseButtons(e, true);
			// we record the mousePos only when we are not on an object
			if (wasntConumed) 
				mousePosWhenDown = Optional.of(mousePos);
			break;
		case MOUSE_RELEASED :
			updateMouseButtons(e, false);
			// With two buttons held, releasing one keeps the recorded press position; only the
			// last release clears it.
			if (!anyMouseButtonDown())
				mousePosWhenDown = Optional.empty();
			break;
		}
	}

	/**
	 * One event may involve several buttons, and each involved button gets the same state.
	 */
	private void updateMouseButtons(RvPanelActionHelper.RvPanelMouseEvent e, boolean bTrueForDown) {
		if (e.isMMBInvolved())
			mmbIsDown = bTrueForDown;
		if (e.isRMBInvolved())
			rmbIsDown = bTrueForDown;
		if (e.isLMBInvolved())
			lmbIsDown = bTrueForDown;
	}
	
	/**
	 * Only the button flags are cleared; mousePos and mousePosWhenDown keep their values.
	 */
	public void reset(){ 
		lmbIsDown= false; mmbIsDown= false; rmbIsDown= false;
	}
	
	/**
	 * Returns null unless both a press position and a current position exist; otherwise it
	 * combines them through RvUtilGeom.soustrait.
	 */
	Vectors.Vector2d getDelta(){
		Optional<Points.Point2d> whenDown = mousePosWhenDown;
		Points.Point2d pos = this.mousePos;
		if (whenDown.isPresent() && pos != null) {
			return RvUtilGeom.soustrait(pos, whenDown.get());
		}
		return null;
	}

	/**
	 * The int casts truncate toward zero, so (3.7, -1.2) becomes (3, -1); returns null when no
	 * position is known.
	 */
	public Points.Point2i mousePosI(){
		if (null != mousePos) {
			return new Points.Point2i((int)mousePos.x, (int)mousePos.y);
		}
		return null;
	}
}
