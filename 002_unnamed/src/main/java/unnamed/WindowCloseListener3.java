package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the key dialog's window cancels it.
 */
class WindowCloseListener3 extends WindowAdapter {

	final ServerKeyDialog owner;

	WindowCloseListener3(ServerKeyDialog owner) {
		this.owner = owner;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		owner.cancel();
	}
}
