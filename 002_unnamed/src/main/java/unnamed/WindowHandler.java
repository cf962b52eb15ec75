package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing the licence window goes the way of its close button (see {@link LicenseDialog2#closeDialog()}). */
class WindowHandler extends WindowAdapter {
	private final LicenseDialog2 owner;

	WindowHandler(LicenseDialog2 owner) {
		this.owner = owner;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		owner.closeDialog();
	}
}
