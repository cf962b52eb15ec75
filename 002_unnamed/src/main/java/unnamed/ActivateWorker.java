/*
 * Activates the license in the background through LicenseValidator.autoActivate, then records the
 * outcome in the shared LicenseReader and hides the progress dialog. doInBackground fills the
 * result field, and done reads that field afterwards on the event thread.
 */
package unnamed;

import com.license4j.ActivationStatus;
import com.license4j.License;
import com.license4j.LicenseValidator;

import javax.swing.SwingWorker;

class ActivateWorker extends SwingWorker {

    final LicenseReader settings;
    private final ProgressDialog2 dialog;
    License result;

    ActivateWorker(LicenseReader settings, ProgressDialog2 dialog) {
        this.settings = settings;
        this.dialog = dialog;
    }

    @Override
    protected void done() {

        String key = LicenseManager2.getKey();

        if (result.getActivationStatus() == ActivationStatus.ACTIVATION_COMPLETED) {
            settings.setLicenseString(result.getLicenseString());
            if (result.getLicenseText() != null) {
                // An activated license that has text is stored as type 1 only when LicenseManager2
                // has a key. Without a key, or without text, the type becomes 3.
                settings.setLicenseType(1);
                if (key == null) {
                    settings.setLicenseType(3);
                }
            } else {
                settings.setLicenseType(3);
            }
        }
        dialog.setVisible(false);
    }

    @Override
    protected License doInBackground() {
        result = LicenseValidator.autoActivate(settings.getLicense(true),
                settings.activationParameter
        );
        return result;
    }
}
