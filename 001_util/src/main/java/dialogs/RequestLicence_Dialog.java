package dialogs;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import admin.MySurveyAdminConfiguration;

import license.LicenceRequest;

import panels.Panel_LicenceRequest;

import projectlist.MySurveyAdminProject;

/**
 * Modal dialog around Panel_LicenceRequest, where a licence request is built and sent for one
 * project; the request last built is read back once the dialog is closed.
 */
public class RequestLicence_Dialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final Panel_LicenceRequest m_panel = new Panel_LicenceRequest();

	public RequestLicence_Dialog() {
		setModal(true);
		setTitle("Demande de licence");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(m_panel, BorderLayout.CENTER);
		JPanel buttonPane = new JPanel();
		JButton btnClose = new JButton("Fermer");
		btnClose.addActionListener(e -> dispose());
		buttonPane.add(btnClose);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
	}

	/** Gives the panel what it needs to build the request, and places the dialog over the parent. */
	public void updateFields(Component parentFrame, MySurveyAdminConfiguration adminConfig, MySurveyAdminProject project) {
		m_panel.updatePanelForRequest(parentFrame, adminConfig, project);
		pack();
		setLocationRelativeTo(parentFrame);
	}

	/** @return the request last built in the panel, null if none was */
	public LicenceRequest getLicenceRequest() {
		return m_panel.getLicenceRequest();
	}
}
