/*
 * Disposes of the window it was built with when the user asks to close it; it must be added to
 * that same window.
 */
package unnamed;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing the window disposes of it. */
class WindowCloseListener extends WindowAdapter {

	final Window owner;

	WindowCloseListener(Window owner) {
		this.owner = owner;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		owner.dispose();
	}
}
