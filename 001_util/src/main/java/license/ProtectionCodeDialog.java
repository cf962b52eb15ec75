/*
 * Modal dialog that asks for a protection code of at most 8 characters and returns it as a string.
 * showDialog centres the dialog on its owner and blocks in setVisible(true) until a close path
 * hides and disposes it, then reads the password field. Valider, and Enter in the field, return
 * the typed text. Annuler, Escape and the window's close button empty the field first, so on
 * cancel the caller receives "". A change listener cuts longer input down, and an eye button shows
 * the text only while it is held down.
 */
package license;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;

import net.miginfocom.swing.MigLayout;

import util.components.RvIconHelper;
import util.components.RvUtilComponent;
import util.logging.Rvlog;

public class ProtectionCodeDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JPasswordField codeField;
	private Component parentWindow;

	/**
	 * Limit enforced by OnChangeText on every change to the text.
	 */
	private int maxLength = 8;

	/**
	 * Bullet used as the mask character; it is restored after the eye button is released.
	 */
	private final char maskChar = '\u2022';

	public String getCode() {
		// The password field returns a char array, which is converted here so that callers get a
		// String.
		char[] code = codeField.getPassword();
		String str = String.valueOf(code);
		return str;
	}

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Standalone run: shows the dialog with no owner, then shows the returned code in a
		// message box. Exceptions are only logged at debug level.
		try {
			ProtectionCodeDialog dialog = new ProtectionCodeDialog(null);
			dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

			String returnvalue = dialog.showDialog();

			JOptionPane.showMessageDialog(null, "code : " + returnvalue, "Code", JOptionPane.INFORMATION_MESSAGE);

		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	/**
	 * Escape handler; the constructor registers it on the root pane.
	 */
	ActionListener escapeKeyActionListener = (ActionEvent actionEvent) -> {
		codeField.setText(""); // avoids validation at escape
		ValidateAndCloseDialog();
	};

	public ProtectionCodeDialog(Window parentWindow) {
		// APPLICATION_MODAL blocks input to the application's other windows and makes
		// setVisible(true) in showDialog block until the dialog is hidden.
		super(parentWindow, Dialog.ModalityType.APPLICATION_MODAL);

		setTitle("Projet protégé par code");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		this.parentWindow = parentWindow;

		setType(Type.UTILITY);
		setResizable(false);

		// ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~

		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

		// WHEN_IN_FOCUSED_WINDOW lets Escape fire whichever child component has the focus.
		rootPane.registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		// ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent arg0) {
			}

			@Override
			public void windowClosing(WindowEvent arg0) {
				// Clearing the field before closing makes the close button act like Annuler.
				codeField.setText(""); // avoids validation at escape
				ValidateAndCloseDialog();
			}
		});

		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new MigLayout("", "[50px:n][grow][30px:n:30px,fill]", "[][10px:n][]"));

		JLabel lblNewLabel = new JLabel("");
		lblNewLabel.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "key-icon.png", 24));
		contentPanel.add(lblNewLabel, "cell 0 0");

		JLabel lblCodeDeProtection = new JLabel("Code de protection");
		lblCodeDeProtection.setFont(new Font("Tahoma", Font.BOLD, 16));
		contentPanel.add(lblCodeDeProtection, "cell 1 0,alignx left");

		JButton btn_showCode = new JButton("");
		btn_showCode.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// An echo character of 0 shows the typed characters in plain text while the button
				// is held down.
				codeField.setEchoChar((char) 0);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				codeField.setEchoChar(maskChar);
			}
		});
		contentPanel.add(btn_showCode, "cell 2 0 1 2,aligny bottom");
		btn_showCode.setContentAreaFilled(false);
		btn_showCode.setBorder(null);
		btn_showCode.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "oeilgris.png", 24));
		btn_showCode.setPressedIcon(RvIconHelper.setImageIcon("icons/dialogues/", "oeilorange.png", 24));

		JPanel panel = new JPanel();
		contentPanel.add(panel, "cell 0 2 3 1,grow");
		panel.setLayout(new MigLayout("ins 0", "[grow]", "[60px:n,grow]"));

		codeField = new JPasswordField();
		codeField.setEchoChar(maskChar);
		codeField.setText("");
		// Enter in the field validates the same way as the OK button.
		codeField.addActionListener((ActionEvent e) -> ValidateAndCloseDialog());

		codeField.setHorizontalAlignment(SwingConstants.CENTER);
		codeField.setFont(new Font("Monospac821 BT", Font.BOLD, 40));
		codeField.setText("");
		RvUtilComponent.addChangeListener(codeField, (ChangeEvent e) -> OnChangeText(e));

		panel.add(codeField, "cell 0 0,grow");
		codeField.setColumns(10);

		JPanel buttonPane = new JPanel();
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		buttonPane.setLayout(new MigLayout("", "[65px,grow][grow]", "[35px:n]"));

		JButton cancelButton = new JButton("Annuler");
		cancelButton.addActionListener((ActionEvent arg0) -> {
			codeField.setText(""); // avoids validation at escape
			ValidateAndCloseDialog();
		});

		cancelButton.setActionCommand("Cancel");
		cancelButton.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel.png", 16));
		buttonPane.add(cancelButton, "cell 0 0,grow");

		JButton okButton = new JButton("Valider");
		okButton.addActionListener((ActionEvent e) -> ValidateAndCloseDialog());
		okButton.setFont(new Font("Tahoma", Font.BOLD, 14));
		okButton.setActionCommand("OK");
		okButton.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png", 16));
		buttonPane.add(okButton, "cell 1 0,grow");
		getRootPane().setDefaultButton(okButton);

		// Cleared again just before pack, so the dialog always opens empty.
		codeField.setText(""); // avoids validation at escape. Needed for dialog reuse
		pack();
	}

	/**
	 * Cuts text longer than maxLength to its first maxLength characters. For example, "ABCDEFGHIJ"
	 * becomes "ABCDEFGH".
	 */
	private void OnChangeText(ChangeEvent e) {
		JTextField tf = (JTextField) e.getSource();
		if (tf != null) {
			String text = tf.getText();
			// if more than maxLength characters type on text field, only take the first
			// maxLength ones and apply them to the text field
			if (text.length() > maxLength) {
				text = text.substring(0, maxLength);
				tf.setText(text);
			}
		}
	}

	public String showDialog() {
		// adjust dialog location depending on parent Frame
		setLocationRelativeTo(parentWindow);

		setVisible(true);

		// Runs only after the dialog has been hidden. The field is empty after Annuler, Escape or
		// the close button.
		return getCode();
	}

	private void ValidateAndCloseDialog() {
		// Hiding the dialog ends the modal block in showDialog. dispose does not clear the field,
		// so getCode can still read it.
		setVisible(false);
		dispose();
	}

}
