/*
 * Builds a modal dialog with one radio button per edition in MODES, plus OK and Cancel buttons.
 * The caller shows the dialog, then reads getResult and getMode once it closes. result starts as
 * CANCEL_OPTION, so closing the dialog by its title bar counts as a cancel. getMode returns the
 * last radio clicked even after a cancel.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

/**
 * Modal choice of the EDF edition, the current one selected first (as {@code license.LicenceTypeSelectionDialogEDF}):
 * {@link #getResult()} is OK_OPTION when the choice was confirmed, {@link #getMode()} the edition chosen.
 */
class ModeSelectionDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private static final Edition[] MODES = { Edition.EDFSTANDARD, Edition.EDFAVANCEE };

	private Edition mode;
	private int result = JOptionPane.CANCEL_OPTION;

	ModeSelectionDialog(Window owner, Edition current) {
		super(owner, ModalityType.APPLICATION_MODAL);
		// Any other current edition, null included, starts at EDFSTANDARD, so exactly one radio is
		// preselected.
		mode = current == Edition.EDFAVANCEE ? Edition.EDFAVANCEE : Edition.EDFSTANDARD;
		JPanel choices = new JPanel(new FlowLayout(FlowLayout.LEFT));
		ButtonGroup group = new ButtonGroup();
		for (Edition edition : MODES) {
			JRadioButton radio = new JRadioButton(edition.getLabel(), edition == mode);
			// Each listener captures its own loop edition, so a click sets mode directly.
			radio.addActionListener(e -> mode = edition);
			group.add(radio);
			choices.add(radio);
		}
		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		ok.addActionListener(e -> close(JOptionPane.OK_OPTION));
		JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		cancel.addActionListener(e -> close(JOptionPane.CANCEL_OPTION));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(choices, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * The outcome is stored before dispose, so it is set when the modal call returns.
	 */
	private void close(int result) {
		this.result = result;
		dispose();
	}

	int getResult() {
		return result;
	}

	Edition getMode() {
		return mode;
	}
}
