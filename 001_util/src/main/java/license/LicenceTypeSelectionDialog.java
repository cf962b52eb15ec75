package license;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import preferences.Translation;

/**
 * Modal dialog where the user types a licence key. getResult() tells whether it was confirmed (OK_OPTION) and
 * getLicenseKey() gives the key typed.
 */
public class LicenceTypeSelectionDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private final JTextField m_txtKey = new JTextField(30);
	private int m_result = JOptionPane.CANCEL_OPTION;

	public LicenceTypeSelectionDialog(Window owner) {
		super(owner, Translation.getString("LicenceTypeSelectionDialog.title"), ModalityType.APPLICATION_MODAL);
		JPanel center = new JPanel(new FlowLayout(FlowLayout.LEFT));
		center.add(new JLabel(Translation.getString("LicenceTypeSelectionDialog.licenseKey")));
		center.add(m_txtKey);

		JButton btnOk = new JButton(Translation.getString("DialogOptions.ok"));
		btnOk.addActionListener(e -> close(JOptionPane.OK_OPTION));
		JButton btnCancel = new JButton(Translation.getString("DialogOptions.cancel"));
		btnCancel.addActionListener(e -> close(JOptionPane.CANCEL_OPTION));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOk);
		buttons.add(btnCancel);

		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(btnOk);
		pack();
		setLocationRelativeTo(owner);
	}

	private void close(int result) {
		m_result = result;
		dispose();
	}

	/** @return JOptionPane.OK_OPTION if the key was confirmed, CANCEL_OPTION otherwise */
	public int getResult() {
		return m_result;
	}

	/** @return the key typed, trimmed; null if none was */
	public String getLicenseKey() {
		String key = m_txtKey.getText().trim();
		return key.isEmpty() ? null : key;
	}
}
