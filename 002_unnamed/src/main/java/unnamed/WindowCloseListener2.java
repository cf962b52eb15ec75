package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing the export window cancels the export, as the escape key does. */
class WindowCloseListener2 extends WindowAdapter {

	final ExportFrame owner;

	WindowCloseListener2(ExportFrame owner) {
		this.owner = owner;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		owner.close();
	}
}
