package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing the browser through its title bar goes through its confirmed close. */
class NoOpenCloseListener extends WindowAdapter {
	private final BrowserDialog owner;

	NoOpenCloseListener(BrowserDialog owner) {
		this.owner = owner;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		owner.confirmClose();
	}
}
