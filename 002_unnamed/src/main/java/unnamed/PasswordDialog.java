/*
 * Asks the user for a short password in a modal utility dialog and returns what was typed.
 * askPassword centres the dialog on its owner and shows it; because the dialog is modal,
 * setVisible blocks until closeDialog hides it, and then the field's text is read. Enter in the
 * field and the OK button close the dialog and keep the text. Cancel and Escape clear the field
 * first, so the caller gets an empty string. Each edit passes through limitLength, which cuts the
 * text to maxLength characters. After packing, the constructor calls LicenseManager2.setKey("")
 * when LicenseHolder has no current license.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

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
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;

import net.miginfocom.swing.MigLayout;

public class PasswordDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel panel = new JPanel();
	/**
	 * Package-private so the listeners and helpers of this dialog can reach the field.
	 */
	JPasswordField passwordField;
	private Component owner;
    /**
     * Longest password kept; limitLength truncates anything longer.
     */
    private int maxLength = 8;
    private final char echoChar = '\u2022';
    /**
     * Clearing before closing is what makes askPassword return "" after Escape.
     */
    ActionListener escapeListener = e -> {
		passwordField.setText("");
		closeDialog();
	};
	private static final String[] strings;
	
	// Decodes the string table when the class is loaded: the packed sources are cut into
	// chunks, each following chunk length is read from the character after a chunk
	static {
		String[] decoded = new String[34];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		int chunkLength = 6;
		int position = -1;
		int key = 52;
		boolean lastSource = false;
		while (true) {
			position++;
			char[] chars = source.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 0x76;
					break;
				case 1:
					mask = 0x4D;
					break;
				case 2:
					mask = 0x28;
					break;
				case 3:
					mask = 0x04;
					break;
				case 4:
					mask = 0x4F;
					break;
				case 5:
					mask = 0x17;
					break;
				default:
					mask = 0x3A;
					break;
				}
				// Same XOR scheme as the other dialogs: the key combined with a mask chosen by
				// index % 7.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < sourceLength) {
				chunkLength = source.charAt(position);
				continue;
			}
			if (lastSource) {
				break;
			}
			// Second and final pass: a new key, and a first chunk length of 0x17, which is 23
			// characters.
			source = "";
			sourceLength = "".length();
			chunkLength = 0x17;
			position = -1;
			key = 15;
			lastSource = true;
		}
		strings = decoded;
	}
	
	public String getPassword() {
		// Converts the field's char array to a String; after Cancel or Escape this is "".
		return String.valueOf(passwordField.getPassword());
	}
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			// A null owner makes setLocationRelativeTo centre the dialog on the screen.
			PasswordDialog dialog = new PasswordDialog(null);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// Returns only after the modal dialog has closed.
			String password = dialog.askPassword();
			JOptionPane.showMessageDialog(null, strings[20] + password, strings[7],
				JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			// Any failure in the demo is only written to the debug log.
			Log.Logger2.debug(Log.stackTraceOf(e));
		}
	}
	
	/**
	 * Create the dialog.
	 */
	public PasswordDialog(Window owner) {
		super(owner, Dialog.ModalityType.APPLICATION_MODAL);
		setTitle(strings[32]);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.owner = owner;
		setType(Type.UTILITY);
        final String key = LicenseManager2.getKey();
		this.setResizable(false);

        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // WHEN_IN_FOCUSED_WINDOW fires Escape whichever component in the dialog has focus.
        this.getRootPane().registerKeyboardAction(escapeListener, keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        this.addWindowListener(new WindowCloser2(this));
		
		getContentPane().setLayout(new BorderLayout());
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(panel, strings[0]);
		panel.setLayout(new MigLayout("", strings[25], strings[31]));
		
		{
			JLabel lblIconKey = new JLabel("");		
				lblIconKey.setIcon(IconLoader.load(strings[4], strings[26], 24));
			panel.add(lblIconKey, strings[27]);
		}
		{
			JLabel lblPassword = new JLabel(strings[29]);
				lblPassword.setFont(new Font(strings[19], Font.BOLD, 16));
			panel.add(lblPassword, strings[5]);
		}
		{
			final JButton button = new JButton("");
				// The button gets a different icon while it is pressed.
				button.addMouseListener(new PasswordRevealListener(this));
			panel.add(button, strings[15]);
			button.setContentAreaFilled(false);
			button.setBorder(null);
			button.setIcon(IconLoader.load(strings[11], strings[18], 24));
			button.setPressedIcon(IconLoader.load(strings[11], strings[2], 24));
		}
		{
			JPanel panelPassword = new JPanel();
			panel.add(panelPassword, strings[16]);
			panelPassword.setLayout(new MigLayout(strings[12], strings[28], strings[9]));
			{
				passwordField = new JPasswordField();
				passwordField.setEchoChar(echoChar);
				passwordField.setText("");
				// Enter in the field closes without clearing, so the typed text is returned.
				passwordField.addActionListener(arg0 -> closeDialog());
				passwordField.setHorizontalAlignment(SwingConstants.CENTER);
				passwordField.setFont(new Font(strings[21], Font.BOLD, 40));
				passwordField.setText("");
				// Every text change is routed to limitLength, including paste.
				SwingStyles.listenTextChanges(passwordField, this::limitLength);
				panelPassword.add(passwordField, strings[22]);
				passwordField.setColumns(10);
			}
		}
		{
			JPanel buttonPane = new JPanel();
			getContentPane().add(buttonPane, strings[30]);
			buttonPane.setLayout(new MigLayout("", strings[13], strings[6]));
			{
				JButton buttonCancel = new JButton(strings[1]);
					buttonCancel.addActionListener(arg01 -> {
						passwordField.setText("");
						closeDialog();
					});
				buttonCancel.setActionCommand(strings[14]);
				buttonCancel.setIcon(IconLoader.load(strings[11], strings[8], 16));
				buttonPane.add(buttonCancel, strings[23]);
			}
			{
				JButton okButton = new JButton(strings[24]);
					okButton.addActionListener(arg0 -> closeDialog());
				okButton.setFont(new Font(strings[3], Font.BOLD, 14));
				okButton.setActionCommand(strings[33]);
				okButton.setIcon(IconLoader.load(strings[11], strings[17], 16));
					
				buttonPane.add(okButton, strings[10]);
				// Enter on components that do not consume it activates OK, which closes and keeps
				// the text.
				getRootPane().setDefaultButton(okButton);
			}
		}
		passwordField.setText("");
		
		pack();

        if (LicenseHolder.currentLicense() == null)
            LicenseManager2.setKey("");
    }

    private void limitLength(ChangeEvent e) {
        // The cast relies on the source being a text field; JPasswordField is a subclass of
        // JTextField. Example: typing "abcdefghi" is cut back to "abcdefgh".
        JTextField input = (JTextField) e.getSource();
        if (input != null) {
            String text = input.getText();
            if (text.length() > maxLength) {
                input.setText(text.substring(0, maxLength));
            }
        }
    }

    public String askPassword() {
		setLocationRelativeTo(owner);
		// Blocks here until closeDialog hides the dialog.
		setVisible(true);
		return getPassword();
	}
	
	final void closeDialog() {
		// Hiding releases the blocked setVisible call in askPassword; dispose then frees the
		// window's native resources.
		setVisible(false);
		this.dispose();
	}
}
