package unnamed;

import javax.swing.JDialog;

/** The manual activation window of a Cryptlex licence: the mail also carries the manual request. */
class CryptlexFeedbackDialog extends FeedbackDialog {
	private static final long serialVersionUID = 1L;

	CryptlexFeedbackDialog(JDialog owner, boolean activation, String sentMessage, String footerText, LicenseManager2 licenseManager) {
		super(owner, activation, sentMessage, footerText, licenseManager);
	}

	@Override
	protected String buildReportBody(boolean activation, String sentMessage, LicenseManager2 licenseManager) {
		return super.buildReportBody(activation, sentMessage, licenseManager) + licenseManager.getRequestString(activation) + "\r\n";
	}
}
