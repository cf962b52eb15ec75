package unnamed;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Shows four read-only values, each with a button copying it to the clipboard (the copied
 * value turns to the confirm colour), and an entry field that enables the next button once
 * something is typed in.
 */
public class TextAnalysisPanel extends JPanel {

	final Color okColor = new Color(0, 128, 0);
	final JTextField flagField = new JTextField();
	final JTextField detailField = new JTextField();
	final JTextField noteField = new JTextField();
	final JTextField resultField = new JTextField();
	final JButton openButton = new JButton();
	final JButton copyButton = new JButton();
	final JButton printButton = new JButton();
	final JButton applyButton = new JButton();
	final JTextField entryField = new JTextField();
	final JButton nextButton = new JButton();

	public TextAnalysisPanel(String first, String second, String third, String fourth) {
		super(new GridLayout(0, 2, 4, 4));
		JTextField[] fields = { flagField, detailField, noteField, resultField };
		JButton[] buttons = { openButton, copyButton, printButton, applyButton };
		String[] values = { first, second, third, fourth };
		for (int i = 0; i < fields.length; i++) {
			fields[i].setText(values[i]);
			fields[i].setEditable(false);
			add(fields[i]);
			add(buttons[i]);
		}
		openButton.addActionListener(new CopyFirstFieldListener(this));
		copyButton.addActionListener(new CopySecondFieldListener(this));
		printButton.addActionListener(new CopyThirdFieldListener(this));
		applyButton.addActionListener(new CopyFourthFieldListener(this));
		entryField.getDocument().addDocumentListener(new DocumentChangeListener(this));
		add(entryField);
		add(nextButton);
		enableNextButton();
	}

	/** The next button is enabled once the entry field holds text. */
	void enableNextButton() {
		nextButton.setEnabled(!entryField.getText().trim().isEmpty());
	}

	/** The text on the system clipboard (as copied from one of these panels), or null when none. */
	public static String getSharedText() {
		try {
			Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			if (t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				return (String) t.getTransferData(DataFlavor.stringFlavor);
			}
		} catch (Exception e) {
			// clipboard busy or unavailable: nothing shared
		}
		return null;
	}
}
