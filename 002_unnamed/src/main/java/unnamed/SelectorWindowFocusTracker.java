/*
 * Window focus listener that sets the owner's keyNavEnabled flag to true on gaining focus and to
 * false on losing it.
 */
package unnamed;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

class SelectorWindowFocusTracker implements WindowFocusListener {
	final FlagUtils owner;

	SelectorWindowFocusTracker(FlagUtils owner) {
		this.owner = owner;
	}

	@Override
	public void windowGainedFocus(WindowEvent e) {
		owner.keyNavEnabled = true;
	}

	@Override
	public void windowLostFocus(WindowEvent e) {
		owner.keyNavEnabled = false;
	}
}
