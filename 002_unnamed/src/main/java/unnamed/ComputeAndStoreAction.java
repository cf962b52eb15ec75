/*
 * Button handler that loads an offline license into the panel's selectedLicense field, then shows
 * it and hands it to the holder's setReport if one was loaded.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComputeAndStoreAction implements ActionListener {

	final LicensePanel owner;
	
	ComputeAndStoreAction(LicensePanel o) {
		owner = o;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Assigned before the null check, so a failed load clears any earlier selection that
		// ComputeAndAddAction compares against.
		owner.selectedLicense = owner.loadOfflineLicense(owner.parentComponent, owner.context, owner.licenseHolder, null);

		if (owner.selectedLicense != null) {
			owner.showOfflineLicense(owner.selectedLicense);
			owner.licenseHolder.setReport(owner.selectedLicense);
		}
	}
}
