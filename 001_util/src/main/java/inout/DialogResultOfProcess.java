/*
 * A non-modal dialog that shows a bold header and a read-only, line-wrapped block of details, with
 * buttons to copy the details, open the newest error log or its folder, and close. While shown, it
 * registers itself with the current MySurveyAppState as a keyboard-only consumer, and
 * consumeKeyEvent claims key events only while the dialog is the active window. Escape disposes
 * the dialog and unregisters it. The close button only hides it, so the registration stays until
 * dispose.
 */
package inout;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import license.LicenceTypeSelectionDialog;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import util.HyperPath;
import util.RvTranslation;
import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.IEventConsumer;

public class DialogResultOfProcess extends JDialog implements IEventConsumer.KeyboardOnly {
	private static final String DEF_TITLE = "Informations";
	
	private static final long serialVersionUID = 1L;

	private JScrollPane scrollPane;
	private JTextArea textArea;

	public DialogResultOfProcess(Window parent, String title, String headerText, String details) {
		super(parent, Dialog.ModalityType.MODELESS);

		// APPLICATION_EXCLUDE keeps this dialog usable while an application-modal dialog is
		// blocking other windows.
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		if (RvUtil.isNullOrEmpty(title))
			title = DEF_TITLE;
		setTitle(title);

		// registering the specific action to be done when the the user types
		// "escape"
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// WHEN_IN_FOCUSED_WINDOW makes Escape work while focus is in any child, including the text
		// area.
		this.rootPane.registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		setIconImage(Toolkit.getDefaultToolkit().getImage(
				LicenceTypeSelectionDialog.class.getResource("/PROGRAMDATA/RESOURCES/icons/logo16x16.png")));
		// The layout has one column and three rows: a header row, a growing details row and a
		// button row.
		getContentPane().setLayout(new MigLayout("wrap 1", "[384px, grow, fill]", "[56.00px][28px,grow][]"));
		JPanel panel = new JPanel();
		getContentPane().add(panel, "cell 0 0,grow");
		panel.setLayout(new MigLayout("", "[63px,grow]", "[34.00,grow]"));
		JLabel enteteLabel = new JLabel("New label");
		enteteLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
		// The html prefix makes the JLabel render headerText as HTML, so markup in it is
		// interpreted and long text wraps.
		enteteLabel.setText("<html><body>" + headerText);
		panel.add(enteteLabel, "cell 0 0,growx,aligny top");

		scrollPane = new JScrollPane();
		getContentPane().add(scrollPane, "cell 0 1,grow");

		textArea = new JTextArea();
		textArea.setLineWrap(true);
		textArea.setEditable(false);
		textArea.setText(details);
		scrollPane.setViewportView(textArea);

		// panel des boutons
		createPanelButtons(details);
		// Moves the caret to the start so the scroll pane opens on the first line of the details.
		scrollToTop();
		setMinimumSize(new Dimension(800, 600));
		setPreferredSize(new Dimension(100, 800));
		
		setLocationRelativeTo(parent);

	}

	private void createPanelButtons(String details) {
		JPanel pnlButtons = new JPanel();
		getContentPane().add(pnlButtons, "cell 0 2, growx");
		// Six columns are laid out, with cells 1 and 4 left empty as spacers. Copy sits at the
		// left and close at the right.
		pnlButtons.setLayout(new MigLayout("fillx", "[left][][][][][right]", "[]"));
		JButton copyButton = new JButton(RvTranslation.getString("DialogResultOfProcess.ttc.copyToClipboard"));
		pnlButtons.add(copyButton, "cell 0 0");
		copyButton.setToolTipText("Copier dans le presse-papier");
		// Copies the details string given to the constructor. A clipboard failure is only logged.
		copyButton.addActionListener(e -> {
			try {
				StringSelection stringSelection = new StringSelection(details);
				Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
				clpbrd.setContents(stringSelection, null);
			} catch (Exception ex) {
				Rvlog.logger.error("Did not achieve to copy the text to the clipboard.");
			}

		});
		
		JButton btnLog = new JButton(RvTranslation.getString("DialogResultOfProcess.ttc.openLogErr"));
		pnlButtons.add(btnLog, "cell 2 0,growx");
		
		JButton btnLogFolder = new JButton(RvTranslation.getString("DialogResultOfProcess.ttc.openLogFolder"));
		pnlButtons.add(btnLogFolder, "cell 3 0,growx");
		
		// Only the single newest error log is fetched, once, when the dialog is built. If there is
		// none, both log buttons are disabled and get no listener.
		File[] vLogs = Rvlog.getLatestLogs(Rvlog.LOGERREXTENSION, 1);
		if (vLogs.length == 0) {
			btnLog.setEnabled(false);
			btnLogFolder.setEnabled(false);
		} else {
			btnLog.addActionListener(event -> {
				File f = vLogs[0];
				HyperPath.open(f);
			});
			btnLogFolder.addActionListener(event -> {
				File f = vLogs[0].getParentFile();
				HyperPath.open(f);
			});
		}
		
		JButton btnOK = new JButton(RvTranslation.getString("RFFrame_ImportResult.ttc.closeWindow"));
		pnlButtons.add(btnOK, "cell 5 0,growx");
		// Hides the dialog without disposing it, so it stays registered as a consumer.
		btnOK.addActionListener(event -> setVisible(false));
	}

	public void scrollToTop() {
		textArea.setCaretPosition(0);
	}

	/**
	 * Removes this dialog from the current app state, if there is one, before the window is
	 * released.
	 */
	@Override
	public void dispose() {
		MySurveyAppState as = MySurveyAppState.getCurrent();
		if (as != null)
			as.removeConsumer(this);
		super.dispose();
	}

	/**
	 * As a field initializer, this runs before the constructor body, so the listener already
	 * exists when it is registered for Escape.
	 */
	private ActionListener escapeKeyActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			dispose();
		}
	};

	@Override
	public void setVisible(boolean b) {
		// pushConsumer is called on every call, including setVisible(false).
		MySurveyAppState as = MySurveyAppState.getCurrent();
		if (as != null)
			as.pushConsumer(this);
		super.setVisible(b);
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		// Claims key events only while this dialog is the active window.
		return isActive();
	}

}
