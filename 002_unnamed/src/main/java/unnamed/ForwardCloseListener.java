package unnamed;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closes the window it is installed on when the user closes it, and gives the focus back to the window
 * that owns it.
 */
class ForwardCloseListener extends WindowAdapter {
	private final Window window;

	ForwardCloseListener(Window window) {
		this.window = window;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		window.dispose();
		Window owner = window.getOwner();
		if (owner != null) {
			owner.toFront();
		}
	}
}
