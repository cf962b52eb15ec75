package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/** When the licence window shows: fills its fields in and, with no licence found, opens the licence choice at once. */
class ResizeHandler extends ComponentAdapter {
	private final LicenseDialog2 owner;

	ResizeHandler(LicenseDialog2 owner) {
		this.owner = owner;
	}

	@Override
	public void componentShown(ComponentEvent e) {
		owner.refresh();
		if (owner.licenseManager != null && !owner.licenseManager.hasLicense()) {
			owner.importButton.doClick();
		}
		owner.pack();
	}
}
