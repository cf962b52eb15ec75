/*
 * Applies a new license key to the current license in the background with
 * LicenseValidator.modifyLicense. When the modification succeeds, it stores the new license in
 * LicenseReader, and it hides the progress dialog in every case.
 */
package unnamed;

import com.license4j.License;
import com.license4j.LicenseValidator;
import com.license4j.ModificationStatus;

import javax.swing.SwingWorker;

class ModifyWorker extends SwingWorker {

    final LicenseReader settings;
    License result;
    private final ProgressDialog2 dialog;
    private final String newLicenseKey;

    ModifyWorker(LicenseReader settings, ProgressDialog2 dialog, String newLicenseKey) {
        this.settings = settings;
        this.dialog = dialog;
        this.newLicenseKey = newLicenseKey;
    }

    @Override
    protected void done() {
            // A modification reported as already done earlier is handled the same as a fresh one,
            // and either result is saved as type 1.
            if (result.getModificationStatus() == ModificationStatus.MODIFICATION_COMPLETED
                    || result.getModificationStatus() == ModificationStatus.MODIFICATION_COMPLETED_PREVIOUSLY) {

            settings.setLicenseString(result.getLicenseString());
            settings.setLicenseType(1);
        }
            dialog.setVisible(false);
    }

    @Override
    protected License doInBackground() {
        License newLicense;

        newLicense = LicenseValidator.modifyLicense(settings.getLicense(false),
                settings.modificationParameter, newLicenseKey);

        result = newLicense;
        return result;
    }
}
