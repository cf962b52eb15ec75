package unnamed;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

public class ErrorReportDialog extends JDialog {

	/** Minimum size of this dialog. */
	public static final Dimension minSize = new Dimension(350, 100);

	/**
	 * Minimum expanded size of this dialog, specifically when the detail
	 * message field is displayed.
	 */
	public static final Dimension expandedSize = new Dimension(350, 250);

	/**
	 * Minimum collapsed size of this dialog, when the detail message field
	 * is NOT displayed, i.e. just the narrative text and the buttons.
	 */
	public static final Dimension collapsedSize = new Dimension(350, 100);

	/**
	 * Maximum allowed size of this dialog.
	 */
	public static final Dimension maxSize = new Dimension(800, 600);

	/**
	 * The preferred size set whenever the detail area is toggled.
	 */
	public static final Dimension preferredSize = new Dimension(350, 80);

	
	/**
	 * Scroll wrapper for text area.
	 */
	private JScrollPane detailScroll;

	
	/**
	 * Text area to hold detail error message.
	 */
	private JTextArea detailArea;

	
	/**
	 * Escape-handler for this window.
	 */
	ActionListener escapeListener = e -> this.setVisible(false);


	/**
	 * Construct an error report dialog.
	 *
	 * @param title The title of this window.
	 * @param text The short description of the error.
	 * @param detail The detail message associated with this error.
	 * @param parentWindow The window on top of which this dialog
	 * will be shown. A null value is permitted here, though it may affect
	 * the location of the dialog when shown.
	 */
	public ErrorReportDialog(String title, String text, String detail,
		Window parentWindow) {
		super(parentWindow, Dialog.ModalityType.APPLICATION_MODAL);

		// Read the quiet mode flag once:
		boolean isQuiet = ProgressDialog.isQuietMode();

		if (parentWindow != null)
			this.setLocationRelativeTo(parentWindow);

		/* The user should be able to press the escape key
		 * and have it be equivalent to clicking the close
		 * button (which just hides the window).
		 */

		// Listen for the Escape key pressed:
		javax.swing.KeyStroke escKey = KeyStroke.getKeyStroke(
				java.awt.event.KeyEvent.VK_ESCAPE, 0);

		// Calls the internal escapeListener object:
		rootPane.registerKeyboardAction(escapeListener, escKey,
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Set the minimum size.
		this.setMinimumSize(minSize);
		
		this.setTitle(title);

		// Set up the short narrative text area.
		JTextArea shortAreaNarr = new JTextArea();
		shortAreaNarr.setEditable(false);
		if (text != null) {
			shortAreaNarr.setText(text);
			if (!isQuiet) {
				shortAreaNarr.setText("");
			}
		} else
			shortAreaNarr.setText("");

		// The close and details buttons share one panel.
		JButton closeButt = new JButton(labels[4]);
		JButton detButt = new JButton(labels[0]);
		JPanel lowerRightPanel = new JPanel();
		lowerRightPanel.add(closeButt);
		lowerRightPanel.add(detButt);

		JPanel totaldPanel = new JPanel();
		totaldPanel.setLayout(new BorderLayout());
		totaldPanel.add(shortAreaNarr, labels[12]);
		totaldPanel.add(lowerRightPanel, labels[10]);
		getContentPane().add(totaldPanel, labels[3]);

		// Set up the area on the dialog to display the detail message.
		detailScroll = new JScrollPane();
		getContentPane().add(detailScroll, labels[8]);

		// Everything inside detailScroll goes to detailArea:
		detailArea = new JTextArea();
		detailArea.setEditable(false);
		if (detail != null) {
			detailArea.setText(detail);
			if (!isQuiet) {
				detailArea.setText("");
			}
		} else
			detailArea.setText("");

		detailScroll.setViewportView(detailArea);
		detailScroll.setVisible(false);

		// The close button just hides the dialog:
		closeButt.addActionListener(e -> setVisible(false));

		/*
		 * The Enter key clicks the close button.
		 */
		lowerRightPanel.registerKeyboardAction(e -> closeButt.doClick(),
		 	KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0),
		 	javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW
		);

		/*
		 * The details button toggles the visibility of detailScroll.
		 */
		detButt.addActionListener(e -> {
			// Read the quiet mode flag once:
			boolean quiet = ProgressDialog.isQuietMode();

			// In quiet mode a visible detail area only gets hidden;
			// otherwise the detail area ends up shown.
			boolean collapsed = false;

			// Hide the detail area:
			if (detailScroll.isVisible()) {
				detailScroll.setVisible(false);

				// Set the details button text:
				detButt.setText(labels[5]);
				this.setMinimumSize(collapsedSize);
				collapsed = quiet;
			}

			if (!collapsed) {
				detailScroll.setVisible(true);

				// Set the details button text:
				detButt.setText(labels[1]);
				this.setMinimumSize(expandedSize);
				this.setMaximumSize(maxSize);
			}

			this.setPreferredSize(preferredSize);
			this.revalidate();
			this.repaint();
			this.pack();
		} // end detButt.addActionListener anonymous event handling
		);

		this.scrollToTop();

	} // End constructor method

	
	public void scrollToTop() {
		detailArea.setCaretPosition(0);
	}

	
	/**
	 * Append the detail message to a file in the directory of the
	 * application's log file.
	 *
	 * @param title The prefix of the file name.
	 */
	public void writeLogFile(String title) {

		Path drLogDir = AppPaths.instance().logFile().getParent();

		String timeStamp = new SimpleDateFormat(labels[2]).format(new Date());
		timeStamp = timeStamp.replace("", "");
		timeStamp = timeStamp.replace("", "");

		String fileName = title + "" + timeStamp + FileType.LOG.extension();

		try (PrintWriter acmpLogPW = new PrintWriter(
				new FileWriter(drLogDir.resolve(fileName).toFile(),
						true))) {
			acmpLogPW.println(detailArea.getText());
			acmpLogPW.flush();
		} catch (IOException e) {

			Logger2.log.error(labels[9] + e.getMessage());

			Logger2.log.error(Logger2.formatStack(e));
		}
	}

	
	/**
	 * Shows the dialog with sample texts.
	 *
	 * @param argv None used.
	 */
	public static void main(String argv[]) {
		String errHdr;
		String narrTDR;
		String longMsg = labels[6];

		errHdr = labels[7];
		narrTDR = labels[11];
		ErrorReportDialog edlg1 = new ErrorReportDialog(errHdr, narrTDR,
				longMsg, (Window) null);

		edlg1.setVisible(true);

	}

	private static final String[] labels;
	
	// Decodes the packed label strings.
	static {
		String[] decoded = new String[13];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char partLength = '\t';
		int pos = -1;
		int key = 102;
		boolean secondBlock = false;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + partLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 72;
						break;
					case 1:
						mask = 53;
						break;
					case 2:
						mask = 63;
						break;
					case 3:
						mask = 73;
						break;
					case 4:
						mask = 39;
						break;
					case 5:
						mask = 99;
						break;
					default:
						mask = 46;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((pos += partLength) < packedLength) {
				partLength = packed.charAt(pos);
			} else if (!secondBlock) {
				packed = "";
				packedLength = packed.length();
				partLength = '\r';
				pos = -1;
				key = 83;
				secondBlock = true;
			} else {
				break;
			}
		}
		labels = decoded;
	}
} // end class ErrorReportDialog
