package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing the application's main window stops the application (the window does nothing on close itself). */
class CloseRequestListener extends WindowAdapter {

	final ManagedFrame owner;

	CloseRequestListener(ManagedFrame owner) {
		this.owner = owner;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		if (owner.controller != null) {
			owner.controller.shutdown();
		} else {
			owner.dispose();
		}
	}
}
