package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JDialog;

/**
 * Modal dialog around a {@link ReportPanel}, where a licence request is built for one survey file
 * (after 001 RequestLicence_Dialog); the request last built is read back once it is closed.
 */
public class LicenseDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final ReportPanel panel = new ReportPanel();

	public LicenseDialog() {
		setModal(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
	}

	public void init(Component parent, UserDocumentsDirectories config, SurveyFile survey) {
		panel.load(parent, config, survey);
		pack();
		setLocationRelativeTo(parent);
	}

	/** The request last built in the panel, null if none was. */
	public ReportBuilder getSelectedLicense() {
		return panel.getResult();
	}
}
