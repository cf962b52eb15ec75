package unnamed;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class LanguageDialog extends JDialog {
	private static final long serialVersionUID = 2689925427179519182L;

	private AppDirectories settings;	
	
	private LanguageComboBox languageBox;

	private boolean ready = false;
	private JDialog dialog;
	private JButton okButton;
	boolean dirty;
	private JCheckBox rememberBox;
	
	private String initialLocale;

	public String selectedLocale = "";
	
	public boolean saved;
	
	
	ActionListener cancelListener = (event) -> cancel();
	JFrame parentFrame;
	ProjectContext app;

	private static final String[] strings;

	// Decodes the obfuscated string table
	static {
		String[] decoded = new String[17];
		int count = 0;
		String source = "";
		int sourceLength = ""
				.length();
		char chunkLength = '\u000e';
		int position = -1;
		outer: while (true) {
			int key = 113;
			position++;
			String chunk = source.substring(position, position + chunkLength);
			int nextStage = -1;
			while (true) {
				int stage = nextStage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				int chunkKey = key;
				boolean checkEnd = charCount > 1;
				while (true) {
					if (checkEnd) {
						if (charCount <= index) {
							String value = new String(chars).intern();
							switch (stage) {
								case 0:
									decoded[count++] = value;
									if ((position += chunkLength) < sourceLength) {
										chunkLength = source.charAt(position);
										break;
									}
									strings = decoded;
									break outer;
								default:
									decoded[count++] = value;
									if ((position += chunkLength) < sourceLength) {
										chunkLength = source.charAt(position);
										continue outer;
									}
									source = "";
									sourceLength = ""
											.length();
									chunkLength = '\n';
									position = -1;
									break;
							}
							key = 10;
							position++;
							chunk = source.substring(position, position + chunkLength);
							nextStage = 0;
							break;
						}
						checkEnd = false;
						continue;
					}
					int xorKey = chunkKey;
					int target = index;
					while (true) {
						int mask;
						switch (index % 7) {
							case 0:
								mask = 80;
								break;
							case 1:
								mask = 71;
								break;
							case 2:
								mask = 104;
								break;
							case 3:
								mask = 100;
								break;
							case 4:
								mask = 89;
								break;
							case 5:
								mask = 5;
								break;
							default:
								mask = 85;
								break;
						}
						chars[target] = (char) (chars[target] ^ (xorKey ^ mask));
						index++;
						if (chunkKey != 0) {
							checkEnd = true;
							break;
						}
						xorKey = chunkKey;
						target = chunkKey;
					}
				}
			}
		}
	}

	public LanguageDialog(final ProjectContext app, final Frame owner, final String curLang) {
		super(owner, Dialog.ModalityType.APPLICATION_MODAL);

		this.setType(Window.Type.UTILITY);
		this.setResizable(false);

		this.dirty = false;
		this.initialLocale = "";
		
		this.dialog = this;
		
		this.setSize(278, 175);
		this.app = app;
		if (app != null) {
			parentFrame = this.app.getFrame();
		}
		if (owner != null) {
			parentFrame = (JFrame) owner;
		}
		this.initialLocale = curLang;
		selectedLocale = this.initialLocale;
		this.saved = false;
		
		addWindowListener(new CloseInvokeListener(this));
		addComponentListener(new ComponentMoveListener(this));
		this.addWindowFocusListener(new WindowFocusHandler(this));
		final KeyStroke ksc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		rootPane.registerKeyboardAction(cancelListener, ksc, JComponent.WHEN_IN_FOCUSED_WINDOW);
		if (app != null) {
			settings = this.app.getSettings();
		}
		
		this.setTitle(SwingMessages.lookupOrDefault(LanguageDialog.strings[2]));
		final MigLayout layout = new MigLayout("", LanguageDialog.strings[13], LanguageDialog.strings[15]);
		this.getContentPane().setLayout(layout);

		languageBox = new LanguageComboBox();
		languageBox.addActionListener((ActionEvent actionEvent) -> {
			if (ready) {
				selectedLocale = ((String[]) languageBox.getSelectedItem())[2];
				final Locale newLocale = new Locale(selectedLocale);
				SwingMessages.setLocale(newLocale);
				LocaleManager.setActive(newLocale);
				refreshTexts();
			}
		});
		this.getContentPane().add(languageBox, LanguageDialog.strings[16]);

		rememberBox = new JCheckBox(SwingMessages.lookupOrDefault(LanguageDialog.strings[11]));
		this.getContentPane().add(rememberBox, LanguageDialog.strings[7]);
		rememberBox.setSelected(true);
		
		okButton = new JButton(SwingMessages.lookupOrDefault(LanguageDialog.strings[8]));
		this.getContentPane().add(okButton, LanguageDialog.strings[0]);
		okButton.addActionListener((ActionEvent actionEvent) -> {
			save();
		});

		this.okButton.setIcon(IconLoader.load(LanguageDialog.strings[3], LanguageDialog.strings[14], 12));
		this.okButton.setActionCommand(LanguageDialog.strings[4]);
		final Border oldBorder = okButton.getBorder();
		final Border newBorder = new EmptyBorder(2, 20, 2, 20);
		okButton.setBorder(newBorder);
		okButton.setBorder(new CompoundBorder(oldBorder, newBorder));
		
		this.getRootPane().setDefaultButton(okButton);
		
		this.ready = true;
	}
	
	private void refreshTexts() {
		dialog.setTitle(SwingMessages.lookupOrDefault(LanguageDialog.strings[9]));
		rememberBox.setText(SwingMessages.lookupOrDefault(LanguageDialog.strings[10]));
		okButton.setText(SwingMessages.lookupOrDefault(LanguageDialog.strings[12]));
	}
	
	private void save() {
		onHide();
		if (settings != null) {
			AppDirectories.saveLocale(this.selectedLocale);
			settings.flush();
		}
		dirty = false;
		saved = true;
		this.setVisible(false);
		if (app != null) app.getMainContext().refreshAll();
	}

	final void cancel() {
		int flag = SettingsDialog3.getSystemFlag();
		int result = 0;
		if (dirty) {
			result = JOptionPane.showConfirmDialog(dialog,
					SwingMessages.lookupOrDefault(LanguageDialog.strings[1]),
					SwingMessages.lookupOrDefault(LanguageDialog.strings[6]), JOptionPane.OK_CANCEL_OPTION);
		}
		if (result == JOptionPane.CANCEL_OPTION) {
			dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			if (flag != 0) {
				return;
			}
		}
		if (result == JOptionPane.OK_OPTION) {
			dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			dirty = false;
			selectedLocale = initialLocale;
			final Locale fallbackLocale = new Locale(initialLocale);
			SwingMessages.setLocale(fallbackLocale);
			LocaleManager.revertTo(fallbackLocale);
			saved = false;
			this.setVisible(false);
			if (app != null) app.getMainContext().refreshAll();
		}
	}
	
	private void onHide() {
		
	}

	final void selectCurrentLocale() {
		if (initialLocale.equals("")) {
			initialLocale = LanguageDialog.strings[5];
		}
		languageBox.selectByCode(initialLocale);
	}
}
