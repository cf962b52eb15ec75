/*
 * The two radio buttons share a ButtonGroup, and each stores its version in m_selected when
 * clicked. OK and Cancel store the result and dispose the dialog; closing the window another way
 * leaves the result at CANCEL_OPTION.
 */
package license;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import preferences.Translation;

import util.orga.LicenceVersion;

/**
 * Modal dialog where the user chooses one of the EDF licence versions, the current one selected first. getResult()
 * tells whether the choice was confirmed (OK_OPTION) and getLicenceVersionSelected() gives it.
 */
public class LicenceTypeSelectionDialogEDF extends JDialog {
	private static final long serialVersionUID = 1L;

	private static final LicenceVersion[] EDF_VERSIONS = { LicenceVersion.EDFSTANDARD, LicenceVersion.EDFAVANCEE };

	private LicenceVersion m_selected;
	private int m_result = JOptionPane.CANCEL_OPTION;

	public LicenceTypeSelectionDialogEDF(Window owner, LicenceVersion currentVersion) {
		super(owner, Translation.getString("LicenceTypeSelectionDialog.title"), ModalityType.APPLICATION_MODAL);
		// Any current version other than EDFAVANCEE, null included, preselects EDFSTANDARD.
		m_selected = currentVersion == LicenceVersion.EDFAVANCEE ? LicenceVersion.EDFAVANCEE : LicenceVersion.EDFSTANDARD;
		JPanel choices = new JPanel(new FlowLayout(FlowLayout.LEFT));
		ButtonGroup group = new ButtonGroup();
		for (LicenceVersion version : EDF_VERSIONS) {
			JRadioButton radio = new JRadioButton(version.gettranslatedName(), version == m_selected);
			// The choice is stored on click, before confirmation, so a cancelled dialog still
			// reports the last version clicked; getResult tells whether to use it.
			radio.addActionListener(e -> m_selected = version);
			group.add(radio);
			choices.add(radio);
		}

		JButton btnOk = new JButton(Translation.getString("DialogOptions.ok"));
		btnOk.addActionListener(e -> close(JOptionPane.OK_OPTION));
		JButton btnCancel = new JButton(Translation.getString("DialogOptions.cancel"));
		btnCancel.addActionListener(e -> close(JOptionPane.CANCEL_OPTION));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOk);
		buttons.add(btnCancel);

		getContentPane().add(choices, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Disposing ends the modal wait of whatever made the dialog visible.
	 */
	private void close(int result) {
		m_result = result;
		dispose();
	}

	/** @return JOptionPane.OK_OPTION if the choice was confirmed, CANCEL_OPTION otherwise */
	public int getResult() {
		return m_result;
	}

	/**
	 * Never null: it starts as one of the two versions and only the radio listeners change it.
	 */
	public LicenceVersion getLicenceVersionSelected() {
		return m_selected;
	}
}
