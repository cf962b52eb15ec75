/*
 * Checkbox action that copies the offline checkbox state into the license holder. While that box
 * is ticked, the auto checkbox is forced on and disabled and the holder's MSL flag is set to true.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToggleOptionAction2 implements ActionListener {
	
	final LicensePanel owner;
	
	ToggleOptionAction2(LicensePanel p) {
		owner = p;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		String key = Environment.getSharedText();
		owner.licenseHolder.setObfuscated(owner.offlineCheckBox.isSelected());

		if (owner.offlineCheckBox.isSelected()) {
			owner.autoCheckBox.setEnabled(false);
			owner.autoCheckBox.setSelected(true);
			owner.licenseHolder.setMSL(true);
			// With shared text present, control falls through and re-enables the auto box,
			// selecting it from isMSL just after setMSL(true).
			if (key == null)
				return;
		}
		// Reached when the offline box is unticked: the auto box becomes editable and reflects the
		// holder's stored MSL value.
		owner.autoCheckBox.setEnabled(true);
		owner.autoCheckBox.setSelected(owner.licenseHolder.isMSL());
	}
	
}
