/*
 * Modal dialog that lets the user pick a KeyMode, then shows either a key entry field or a panel
 * of server connection fields, and reports the outcome as a result code plus the entered key. The
 * constructor builds the window first, then the panels, then calls updateVisibility, which reads
 * those panels and the OK button and so must run last. Picking a mode in the combo box stores it
 * and re-runs updateVisibility. OK, Cancel and Escape all hide the dialog, and callers then read
 * getResult and getKey. Labels, layout constraints and resource paths are looked up by index in a
 * static string table built once when the class loads.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

public class ServerKeyDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Returns 0 after OK, and 2 after Cancel or Escape or when no button was pressed, since the
	 * field starts at 2.
	 */
	public int getResult() {
		return result;
	}

	/**
	 * Updated only when OK is pressed in ENTER_KEY mode; otherwise it keeps its earlier value,
	 * which starts empty.
	 */
	public String getKey() {
		return key;
	}

	private static final String prefix;
	private static final String[] strings;

	static {
		// Each chunk is preceded by its length and XOR-masked with a per-block seed and a 7-step key
		String[] s = new String[59];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		// Only the first chunk of each pass has a fixed length (26 here, 13 in the second pass);
		// every later length is read from the data.
		int chunkLength = 26;
		int pos = -1;
		int seed = 4;
		boolean lastBlob = false;
		while (true) {
			// Because pos starts at -1, or rests on a length character after a chunk, this step
			// lands it on the chunk's first character.
			pos++;
			String enc = blob.substring(pos, pos + chunkLength);
			char[] c = enc.toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 71;
					break;
				case 1:
					mask = 106;
					break;
				case 2:
					mask = 14;
					break;
				case 3:
					mask = 42;
					break;
				case 4:
					mask = 27;
					break;
				case 5:
					mask = 124;
					break;
				default:
					mask = 102;
					break;
				}
				// The key applied is seed XOR the cyclic mask; with seed 4, index 8 takes mask 106
				// (8 % 7 = 1) and is XORed with 4 ^ 106 = 110.
				c[index] = (char) (c[index] ^ (seed ^ mask));
				index++;
			} while (index < c.length);
			// Interning lets equal decoded strings share one instance.
			s[count++] = new String(c).intern();
			// Moving pos past the chunk either reaches another length character, or ends the
			// current pass.
			if ((pos += chunkLength) < blobLength) {
				chunkLength = blob.charAt(pos);
				continue;
			}
			if (lastBlob) {
				break;
			}
			// The second pass resets every cursor with a new seed and first length; when it runs
			// out, the loop breaks.
			lastBlob = true;
			blob = "";
			blobLength = "".length();
			chunkLength = 13;
			pos = -1;
			seed = 21;
		}
		strings = s;
		prefix = strings[30];
	}

	private KeyMode mode = null;
	/**
	 * 2 is the cancel code, so closing the window without OK reports a cancel.
	 */
	private int result = 2;
	private String key = "";

	ActionListener cancelListener = (event -> {
		cancel();
	});
	private JPanel buttonPanel;
	private JPanel mainPanel;
	private JPanel keyPanel;
	JTextField keyField;
	private JPanel serverPanel;
	private JTextField hostField;
	private JTextField portField;
	private JPanel modePanel;
	private JComboBox<KeyMode> modeBox;
	JButton okButton;
	private HeaderPanel banner;

	public ServerKeyDialog(Window parent) {
		super(parent, Dialog.ModalityType.APPLICATION_MODAL);

		configureDialog(parent);

		layoutComponents();

		updateVisibility();
	}

	private void configureDialog(Window parent) {
		setResizable(false);
		// Key code 27 is Escape, and condition 2 is WHEN_IN_FOCUSED_WINDOW, so Escape cancels from
		// whichever component has focus.
		KeyStroke stroke = KeyStroke.getKeyStroke(27, 0);
		rootPane.registerKeyboardAction(cancelListener, stroke, 2);
		BufferedImage icon = IconLoader.loadImage(strings[58]);
		if (icon != null) {
			setIconImage(icon);
		}
		addWindowListener(new WindowCloseListener3(this));

		String[] s = strings;

		setTitle(LocalizedMessage.format(s[19], new Object[0]));
		setSize(509, 339);
		getContentPane().setLayout(new MigLayout("", s[57], s[23]));
		banner = new HeaderPanel();
		getContentPane().add(banner, s[1]);

		setLocationRelativeTo(parent);
		// pack resizes the dialog to its preferred size, replacing the 509 by 339 set above.
		pack();
	}

	private void layoutComponents() {
		mainPanel = new JPanel();
		// Style 1 gives a lowered etched border.
		mainPanel.setBorder(new EtchedBorder(1, null, null));
		Container contentPane = getContentPane();
		String[] s = strings;
		contentPane.add(mainPanel, s[13]);
		mainPanel.setLayout(new MigLayout("", s[0], s[40]));

		buildModePanel();
		buildButtonPanel();
		getContentPane().add(buttonPanel, s[11]);

		// Enter triggers OK as the default button, but only while OK is enabled.
		getRootPane().setDefaultButton(okButton);
	}

	private void buildModePanel() {
		String[] s = strings;

		modePanel = new JPanel();
		mainPanel.add(modePanel, s[48]);
		modePanel.setLayout(new MigLayout(s[12], s[37], s[21]));

		JLabel requiredModeLbl = new JLabel(LocalizedMessage.format(s[50], new Object[0]));
		modePanel.add(requiredModeLbl, s[55]);

		modeBox = new JComboBox<>();

		// The listener is attached before the model is set; if mode is still null,
		// updateVisibility reads the selection itself.
		modeBox.addActionListener(ev -> {
			mode = (KeyMode) modeBox.getSelectedItem();
			updateVisibility();
		});

		modeBox.setModel(new DefaultComboBoxModel<>(KeyMode.values()));

		modePanel.add(modeBox, s[25]);

		buildKeyPanel();
		mainPanel.add(keyPanel, s[38]);
		buildServerPanel();
		mainPanel.add(serverPanel, s[52]);
	}

	private void buildKeyPanel() {
		String[] s = strings;

		keyPanel = new JPanel();
		keyPanel.setLayout(new MigLayout("", s[42], s[26]));
		JLabel keyLabel = new JLabel(LocalizedMessage.format(s[29], new Object[0]));
		keyPanel.add(keyLabel, s[3]);

		keyField = new JTextField();
		keyField.addFocusListener(new FocusHandler(this));
		keyField.getDocument().addDocumentListener(new KeyFieldListener(this));
		// Alignment 0 centres the text.
		keyField.setHorizontalAlignment(0);
		keyField.setText(s[4]);
		keyField.setFont(new Font(s[27], 0, 11));
		keyPanel.add(keyField, s[46]);
		keyField.setColumns(10);
	}

	private void buildServerPanel() {
		String[] s = strings;

		serverPanel = new JPanel();
		serverPanel.setLayout(new MigLayout("", s[22], s[6]));

		JLabel lblServerAddress = new JLabel(LocalizedMessage.format(s[36], new Object[0]));
		serverPanel.add(lblServerAddress, s[14]);

		hostField = new JTextField();
		serverPanel.add(hostField, s[39]);
		hostField.setColumns(10);

		JLabel lblPort = new JLabel(s[34]);
		serverPanel.add(lblPort, s[2]);

		portField = new JTextField();
		portField.setHorizontalAlignment(0);
		portField.setText(s[43]);
		portField.setColumns(10);
		serverPanel.add(portField, s[41]);

		JLabel lblAuthType = new JLabel(LocalizedMessage.format(s[24], new Object[0]));
		serverPanel.add(lblAuthType, s[5]);
		JLabel lblCipher = new JLabel(LocalizedMessage.format(s[45], new Object[0]));
		serverPanel.add(lblCipher, s[18]);

		JComboBox authType = new JComboBox<>();
		serverPanel.add(authType, s[54]);
		JLabel lblKeyExchangeCipher = new JLabel(LocalizedMessage.format(s[15], new Object[0]));
		serverPanel.add(lblKeyExchangeCipher, s[53]);
		JComboBox keyExchangeCipher = new JComboBox<>();
		serverPanel.add(keyExchangeCipher, s[16]);
	}

	private void buildButtonPanel() {
		String[] s = strings;
		buttonPanel = new JPanel();
		buttonPanel.setBorder(null);
		buttonPanel.setLayout(new MigLayout(s[32], s[49], s[9]));
		JPanel fbButtonPanel = new JPanel();
		buttonPanel.add(fbButtonPanel, s[44]);
		fbButtonPanel.setLayout(new MigLayout(s[12], s[7], s[51]));
		String iconPath = s[31];

		JButton cancelBtn = new JButton(LocalizedMessage.format(s[35], new Object[0]));
		cancelBtn.setActionCommand(s[10]);
		cancelBtn.setIcon(IconLoader.loadIcon(iconPath, s[20], 16));
		cancelBtn.addActionListener((event) -> {
			cancel();
		});
		fbButtonPanel.add(cancelBtn, s[47]);

		okButton = new JButton(LocalizedMessage.format(s[33], new Object[0]));
		// Style 1 makes the OK label bold.
		okButton.setFont(new Font(s[28], 1, 11));
		okButton.setActionCommand(s[8]);
		okButton.setIcon(IconLoader.loadIcon(iconPath, s[56], 16));
		okButton.addActionListener((event) -> {
			confirm();
		});
		fbButtonPanel.add(okButton, s[17]);
	}

	private void updateVisibility() {
		// Both optional panels are hidden first and shown again only for the matching mode.
		keyPanel.setVisible(false);
		LicenseManager2.getKey();
		serverPanel.setVisible(false);
		modePanel.setVisible(true);

		// On the constructor's call no selection event has set mode yet, so it falls back to the
		// combo box's selection, the first KeyMode value.
		if (mode == null) {
			mode = (KeyMode) modeBox.getSelectedItem();
		}

		// Each mode change leaves OK disabled until something enables it again.
		okButton.setEnabled(false);

		boolean keyMode = mode == KeyMode.ENTER_KEY;
		keyPanel.setVisible(keyMode);

		boolean queryMode = mode == KeyMode.QUERY_SERVER;
		serverPanel.setVisible(queryMode);

		// In QUERY_SERVER mode every child of the server panel, labels and combo boxes included,
		// is disabled, so the panel is shown but cannot be edited.
		if (mode == KeyMode.QUERY_SERVER) {
			Component[] arr$;
			for (int len$ = (arr$ = serverPanel.getComponents()).length, i$ = 0; i$ < len$; ++i$) {
				Component child = arr$[i$];
				child.setEnabled(false);
			}
		}

		// Repacking is needed because showing or hiding panels changes the preferred size.
		pack();
	}

	private void confirm() {
		// The result is set before hiding because hiding a modal dialog returns control to the
		// code that showed it, which then reads the result.
		result = 0;
		setVisible(false);

		if (mode == KeyMode.ENTER_KEY) {
			key = keyField.getText();
		}
	}

	/**
	 * Shared by the Escape binding and the Cancel button; key is left unchanged.
	 */
	final void cancel() {
		result = 2;
		setVisible(false);
	}
}
