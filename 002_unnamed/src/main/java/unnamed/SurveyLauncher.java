package unnamed;

import javax.swing.JFrame;

/** Opens the licence window of the application over the given frame. */
public final class SurveyLauncher {

	private SurveyLauncher() {
	}

	/** Shows the licence window of the application, centred on the owner (or the screen). */
	public static LicenseDialog2 showMainWindow(JFrame owner, AppDirectories app) {
		LicenseDialog2 dialog = new LicenseDialog2(owner, app);
		dialog.showCentered(owner);
		return dialog;
	}

	/** Tells that no valid licence was found, with the link to ask the vendor for one (see license.MySurveyLicenceUtility). */
	public static void showLinkDialog(java.awt.Component owner) {
		license.MySurveyLicenceUtility.displayErrorMessageAboutLicense(owner);
	}
}
