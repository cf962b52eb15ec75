/*
 * Releases the activation in the background with LicenseValidator.autoDeactivate, then clears the
 * stored license on completion and hides the progress dialog.
 */
package unnamed;

import com.license4j.ActivationStatus;
import com.license4j.License;
import com.license4j.LicenseValidator;

import javax.swing.SwingWorker;

class DeactivateWorker extends SwingWorker {

    final LicenseReader settings;
    private final ProgressDialog2 dialog;
    License result;

    DeactivateWorker(LicenseReader settings, ProgressDialog2 dialog) {
        this.settings = settings;
        this.dialog = dialog;
    }

    @Override
    protected void done() {
        if (result.getActivationStatus() == ActivationStatus.DEACTIVATION_COMPLETED) {
            // Only a completed deactivation resets the string to null and the type to 0. Any other
            // status leaves the stored license as it was, but the dialog closes either way.
            settings.setLicenseString(null);
            settings.setLicenseType(0);
        }
        dialog.setVisible(false);
    }

    @Override
    protected License doInBackground() {
        result = LicenseValidator.autoDeactivate(settings.getLicense(false), settings.deactivationParameter);
        return result;
    }
}
