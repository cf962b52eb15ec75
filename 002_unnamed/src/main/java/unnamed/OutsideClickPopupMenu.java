/*
 * Popup menu that closes itself on any key event and on a mouse click outside its own screen
 * bounds and, while the invoker is showing, outside the invoker's bounds too. eventDispatched
 * receives these events, and AbstractDockable.isGlobalFlag() makes it stop right after the first
 * hide.
 */
package unnamed;

import java.awt.AWTEvent;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

class OutsideClickPopupMenu extends JPopupMenu implements AWTEventListener {

	private static final long serialVersionUID = 1L;
	private final PopupInvoker invoker;
	final Constants host;

	public OutsideClickPopupMenu(
			final Constants host, final PopupInvoker invoker) {
		super();
		
		this.host = host;
		this.invoker = invoker;
	}
	
	/**
	 * Left empty so that menu-selection changes do not hide the popup; closing is left to
	 * eventDispatched.
	 */
	@Override
	public void menuSelectionChanged(final boolean selected) {/**/}
	
	@Override
	public void eventDispatched(final AWTEvent eventRef) {
		final boolean globalFlag = AbstractDockable.isGlobalFlag();
		
		final AWTEvent event = eventRef;
		
		if((event instanceof KeyEvent) && this.isShowing()) {
			this.setVisible(false);
			if(globalFlag) {
				return;
			}
		}
		
		if (!(event.getID()== MouseEvent.MOUSE_CLICKED && 
				this.isShowing())) {
			return;
		}
		/*
		 * Popup Bounds
		 */
		final Point point= ((MouseEvent) event).getLocationOnScreen();
		// getBounds is relative to the parent, so its location is replaced with the screen
		// position to compare against the on-screen click point.
		final Rectangle boundsA = getBounds();
		boundsA.setLocation(this.getLocationOnScreen());
		/*
		 * Invoker Bounds
		 */
		if(invoker.isShowing()) {
			Rectangle boundsB= invoker.getBounds();
			boundsB.setLocation(invoker.getLocationOnScreen());
			
			if(boundsA
					.contains(point) || boundsB.contains(point)) {
				return;
			}
			this.setVisible(false);
			if(globalFlag) {
				return;
			}
		}
		if(!(boundsA
				.contains(point))) {
				this.setVisible(false);
		}
	}
}
