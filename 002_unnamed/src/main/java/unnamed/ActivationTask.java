package unnamed;

import javax.swing.SwingWorker;

/**
 * Activates the licence of the licence window away from the event thread; then shows the new state or,
 * when the activation server could not be reached, opens the manual activation.
 */
class ActivationTask extends SwingWorker<Void, Void> {
	private final LicenseDialog2 owner;

	ActivationTask(LicenseDialog2 owner) {
		this.owner = owner;
	}

	@Override
	protected Void doInBackground() {
		owner.licenseManager.clearLicense(true);
		return null;
	}

	@Override
	protected void done() {
		LicenseManager2 manager = owner.licenseManager;
		try {
			if (manager.isActivated() || manager.isActivationNotRequired()) {
				owner.refresh();
			} else if (manager.isServerConnectionError()) {
				owner.registerButton.doClick();
			}
		} finally {
			owner.errorLabel.setText("");
			owner.importButton.setEnabled(true);
		}
	}
}
