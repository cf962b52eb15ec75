package util;

import java.net.URI;

import util.logging.Rvlog;

/**
 * Opens the form of a new help desk ticket in the system browser, to report a bug.
 */
public class BugReportBrowser {

	private BugReportBrowser() {
	}

	/** @return true if the browser was started on the form */
	public static boolean showForm() {
		URI form = URI.create(RvSystemDef.s_URL_Helpdesk).resolve(RvSystemDef.s_URL_HelpdeskTicket);
		boolean bOpened = HyperPath.open(form);
		if (!bOpened) {
			Rvlog.logger.error("Cannot open the bug report form " + form);
		}
		return bOpened;
	}
}
