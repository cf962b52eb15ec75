/*
 * Button handler that fetches a license online through the owning LicensePanel; only when it
 * matches the panel's selected license is it shown and stored as the holder's settings.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComputeAndAddAction implements ActionListener {
	
	final LicensePanel owner;
	
	ComputeAndAddAction(LicensePanel o) {
		owner = o;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		LicenseManager validatedLicense = owner.loadOnlineLicense(owner.parentComponent, owner.context, owner.licenseHolder, null);

		// A null result or a mismatch with selectedLicense leaves both the panel and the holder
		// unchanged.
		if (validatedLicense != null && owner.matchesLicense(owner.selectedLicense, validatedLicense)) {
			owner.showOnlineLicense(validatedLicense);
			owner.licenseHolder.setSettings(validatedLicense);
		}
	}
}
