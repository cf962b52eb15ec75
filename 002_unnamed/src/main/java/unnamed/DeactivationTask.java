package unnamed;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Deactivates the licence of the licence window away from the event thread (a floating licence gives its
 * token back); then shows the new state, and the activation status when the licence is still active.
 */
class DeactivationTask extends SwingWorker<Void, Void> {
	private final LicenseDialog2 owner;

	DeactivationTask(LicenseDialog2 owner) {
		this.owner = owner;
	}

	@Override
	protected Void doInBackground() {
		if (owner.licenseManager.isOnPremiseMode()) {
			owner.licenseManager.renew(true);
		} else {
			owner.licenseManager.autoDeactivate();
		}
		return null;
	}

	@Override
	protected void done() {
		LicenseManager2 manager = owner.licenseManager;
		try {
			if (!manager.isDeactivated() && manager.isActivated()) {
				JOptionPane.showMessageDialog(owner, manager.getActivationStatusText(), null, JOptionPane.ERROR_MESSAGE);
			} else {
				LicenseDialog2.licenseChanged = true;
			}
		} finally {
			owner.errorLabel.setText("");
			if (!manager.isActivated()) {
				owner.importButton.setEnabled(true);
			}
			owner.refresh();
		}
	}
}
