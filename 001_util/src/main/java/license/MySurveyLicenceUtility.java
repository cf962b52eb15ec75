/*
 * Static helpers that gate the application on its license: an error dialog whose clickable label
 * opens a mail request, the licensing dialog shown over an owner window, two feature checks (one
 * against the locally loaded license, one against the hosted license) and a standalone entry point
 * that loads the license and offers to release a floating token. The configuration-based check
 * creates a fresh LicenseManager, stores it on the configuration, then runs load, allowed and
 * feature checks in that order, stopping at the first failure. The hosted check works on the
 * shared HOSTED license instance instead of a manager.
 */
package license;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import license.format.cryptlex.CryptLexLicense;
import license.format.cryptlex.ProductData;

import preferences.LookAndFeel;
import preferences.Translation;

import rv3D.NotNull;

import system.MySurveyConfiguration;

import util.MSStringUtils;
import util.RvTranslation;
import util.components.RvIconHelper;
import util.logging.Rvlog;
import util.orga.Feature;

/**
 * Static MySurvey licensing methods,
 */
public class MySurveyLicenceUtility {

    /**
     * The message is a JLabel rather than plain text so it can carry a hand cursor and a click
     * listener, which makes the error text itself act as a link.
     */
    public static void displayErrorMessageAboutLicense(Component parentFrame) {

        final JLabel label = new JLabel(RvTranslation.getString("MySurvey_Application.ttc.licenseInvalid"));

        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {

                try {
                    // The URI text comes from MSStringUtils.formatToMailRequest with a translated
                    // subject, and Desktop.browse hands it to the platform's default handler;
                    // failures building or opening the URI are only logged, so the click then has
                    // no visible effect.
                    final String uriStr = MSStringUtils.formatToMailRequest("licenses@vendor.example", RvTranslation.getString("MySurvey_Application.ttc.licenseMailRequestTittle"), null);
                    Desktop.getDesktop().browse(new URI(uriStr));
                } catch (IOException | URISyntaxException exception) {
                    Rvlog.logger.error(Rvlog.toString(exception));
                }
            }
        });

        // showMessageDialog blocks until the user closes it, so the label can only be clicked
        // while the dialog is open.
        JOptionPane.showMessageDialog(parentFrame, label, RvTranslation.getString("MySurvey_Application.ttc.licErrorTitle"),
                JOptionPane.ERROR_MESSAGE);
    }

    public static void displayLicenseDialog(Window parent, MySurveyConfiguration configuration) {

        // Without a configuration nothing is shown and the caller gets no signal beyond the log
        // entry; a missing parent is replaced by a new empty JFrame that serves as the dialog's
        // owner.
        if (configuration == null) {
            Rvlog.logger.error("MySurveyConfiguration parameter is null, can't initialize LicensingDialog without !");
            return;
        }
        if (parent == null) {
            parent = new JFrame();
        }

        final BufferedImage buf = RvIconHelper.getBufIconResourceInAPP("icons/Mysurvey_licensing64.png");
        if (buf != null) {
            parent.setIconImage(buf);
        }
        // The owner is centered, shown and raised so the dialog appears in front with a visible
        // owner; it is hidden again once the dialog's setVisible call returns.
        parent.setLocationRelativeTo(null);
        parent.setVisible(true);
        parent.toFront();
        Rvlog.logger.info("Display licensing dialog.");

        final LicensingDialog licensingDialog = new LicensingDialog(parent,configuration);
        licensingDialog.setVisible(true);

        parent.setVisible(false);

    }

    /**
     * Check if the feature is enabled in the available license for current user
     * First check if the config has a valid license, then check if feature is allowed by this license
     */
    public static boolean featureAllowedbyLicense(@NotNull MySurveyConfiguration config, @NotNull Feature feature) {
        Rvlog.logger.info("--> Checking if feature is allowed: {}", feature);
        if (config == null || feature == null) {
            // cannot check feature if any parameter is null
            Rvlog.logger.error("Cannot check if feature is allowed! Config or feature is undefined!");
            return false;
        }
        // A new manager is created on every call and stored on the configuration, replacing any
        // earlier one, so later code reading the configuration sees this manager.
        final LicenseManager licenseManager = new LicenseManager(config, ProductLicense.Product.MYSURVEYAPPLICATION);
        config.setLicenseManager(licenseManager);
        licenseManager.setAvailableFeaturesOnCheck(false);
        // Each step runs only if the previous one passed, so the result is true only when the
        // license loads, is allowed, and the feature reports itself available.
        boolean licenceValid = licenseManager.loadExistingLicense(false);
        if (licenceValid) { // check if license is allowed
            licenceValid = licenseManager.isLicenseAllowed();
        }
        if (licenceValid) { // check if feature is allowed
            licenceValid = feature.isAvailable();
        }
        return licenceValid;
    }

    /**
     * Check if the feature is enabled in the available hosted license for current user
     */
    public static boolean featureAllowedbyLicense(@NotNull Feature feature, ProductData productData) {
        Rvlog.logger.info("--> Checking if feature '{}' is allowed on HOSTED license", feature);
        if (feature == null) {
            // cannot check feature is feature is null
            Rvlog.logger.error("Cannot check if feature is undefined!");
            return false;
        }
        // HOSTED is a single static instance, so every call reinitializes and reactivates the same
        // object and its state is shared with any other code that uses it.
        final CryptLexLicense license = CryptLexLicense.HOSTED;
        license.initialize(null, productData, false);
        license.activateLicense();
        // True only when activation succeeded and the feature is available; every other path
        // returns false.
        if (license.isLicenseActivated()) {
            if (feature.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    public static void main(String[] args) {

        // All work, including the dialogs, runs on the Swing event thread, and the process exits
        // from there when done.
        EventQueue.invokeLater(() -> {
            try {
                // Logging is set up first so every later step can log; translations and look and
                // feel are set before any dialog is shown.
                final Path currentFolder = Paths.get(System.getProperty("user.dir") + "\\logs");
                Rvlog.initialize(currentFolder);
                Translation.init();
                LookAndFeel.setLookAndFeel_byName(LookAndFeel.getLookAndFeelName());

                final MySurveyConfiguration mySurveyConfig = MySurveyConfiguration.getcurrent();
                // These host and path values are only logged, which helps diagnose which machine
                // and user the license is checked for.
                final String osLoginUserName = mySurveyConfig.get_HOSTUSER_NAME();
                Rvlog.logger.info("Host user name: {}", osLoginUserName);
                final String hostUserHomeDir = mySurveyConfig.get_USER_BASEPATH(null);
                Rvlog.logger.info("User Home Dir : {}", hostUserHomeDir);
                final String hostMachineName = mySurveyConfig.get_HOSTCOMPUTER_NAME();
                Rvlog.logger.info("Hostname of local machine: {}", hostMachineName);
                Rvlog.logger.info("USERDOMAIN: {}", System.getenv("USERDOMAIN"));
                Rvlog.logger.info("COMPUTER: {}", mySurveyConfig.get_HOSTCOMPUTER_NAME());
                final Path defaultUserPathNoProject = mySurveyConfig.get_COMPUTED_USER_PATH(null, false);
                Rvlog.logger.info("Default MySurvey User Path : {}", defaultUserPathNoProject::toString);

                LicenseManager licenceManager = new LicenseManager(mySurveyConfig, ProductLicense.Product.MYSURVEYAPPLICATION);
                mySurveyConfig.setLicenseManager(licenceManager);
                licenceManager.loadExistingLicense(true);

                // The prompt appears only for a floating license whose token is not locked;
                // answering no keeps the token reserved.
                if (licenceManager.isFloatLicense() && !licenceManager.licenseTokenIsLocked()) {
                    final int opt = JOptionPane.showConfirmDialog(null, "You have a reserved token, do you want release it ? (It will be release automatically after one hour)", "Release token lease ?", JOptionPane.YES_NO_OPTION);
                    if (opt == JOptionPane.YES_OPTION) {
                        licenceManager.releaseToken(true);
                    }
                }
                // Exit code 0 after a normal run, 1 after any exception, which is logged first.
                System.exit(0);
            } catch (Exception e) {
                Rvlog.logger.error(Rvlog.toString(e));
                System.exit(1);
            }
        });
    }

}
