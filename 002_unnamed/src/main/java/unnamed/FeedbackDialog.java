/*
 * A modal dialog that offers two ways to send a license or feedback request: copy a request string
 * to the clipboard and open a license web page, or open a mail link prefilled with a subject and
 * body. The constructor sets up the window. initContent then adds a header label, initBody adds
 * the primary options and then the secondary ones to mainPanel, and initButtons adds the close
 * button. The order of adding matters because MigLayout places components in that order. All
 * texts, message keys and layout constraints come from the strings table filled by the static
 * initializer, and hasProKeyActivated picks alternate texts throughout.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.Logger;

public class FeedbackDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Fills a format pattern from the table with the recipient and the URL-encoded subject and
	 * body, then hands the URI to the desktop handler. A filled pattern that is not a valid URI
	 * raises URISyntaxException, and Desktop.getDesktop throws UnsupportedOperationException where
	 * desktop actions are unavailable.
	 */
	public static void openUrlWithParams(String to, String subject, String body) throws IOException, URISyntaxException {
		String url = String.format(strings[6],to,urlEncode(subject),urlEncode(body));
		Desktop.getDesktop().browse(new URI(url));
	}

	/**
	 * The charset name comes from the table. If the charset is unsupported, the checked exception
	 * is rethrown unchecked, so callers never see UnsupportedEncodingException.
	 */
	private static final String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, strings[58]).replace("",strings[47]);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	protected final JPanel mainPanel = new JPanel();

	/**
	 * Read only when buildReportBody runs, so a change made after construction still reaches the
	 * mail body.
	 */
	public String footerText = "";
	protected final ButtonGroup radioGroup = new ButtonGroup();
	/**
	 * Lets the button listeners and copyAndOpen hide or dispose this dialog.
	 */
	private JDialog selfDialog;

	/**
	 * Create the dialog.
	 */
	public FeedbackDialog(JDialog owner, boolean HasProKeyActivated, String sentMessage, String footerText, LicenseManager2 licenseManager) {
		super(owner);
		setResizable(false);
		setType(Type.UTILITY);
		setTitle(SwingMessages.lookupOrDefault(strings[31]));
		selfDialog = this;
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.footerText = footerText;

		// initContent is protected and runs inside the constructor, so an override runs before a
		// subclass's own field initializers. pack follows so the size fits the added components,
		// and centering follows pack so it uses that final size.
		initContent(HasProKeyActivated, sentMessage, licenseManager);
		pack();
		setLocationRelativeTo(owner);
	}

	protected void initContent(boolean hasProKeyActivated, String sentMessage, LicenseManager2 licenseManager) {
		setBounds(100, 100, 672, 425);
		getContentPane().setLayout(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		// The second argument is the BorderLayout region for the panel; the button pane uses
		// another region in initButtons.
		getContentPane().add(mainPanel, strings[14]);
		
		mainPanel.setLayout(new MigLayout("", strings[40], strings[55]));
		{
			String labelString = SwingMessages.lookupOrDefault(strings[26]);
			if (!hasProKeyActivated)
				labelString = SwingMessages.lookupOrDefault(strings[50]);
			JLabel lblFeedback = new JLabel(labelString);
			mainPanel.add(lblFeedback, strings[56]);
		}

		initBody(hasProKeyActivated, sentMessage, licenseManager);

		initButtons();
	}

	protected void initButtons() {
		JPanel buttonPane = new JPanel();
		getContentPane().add(buttonPane, strings[28]);

		{
			JButton okButton = new JButton(SwingMessages.lookupOrDefault(strings[7]));
			okButton.setActionCommand(strings[32]);
			// Disposing, rather than hiding, frees the dialog; as the root pane's default button
			// it also fires on Enter.
			okButton.addActionListener((e)-> selfDialog.dispose());
			buttonPane.setLayout(new MigLayout("", strings[13], strings[49]));
			okButton.setIcon(IconLoader.load(strings[34], strings[9], 16));
			buttonPane.add(okButton, strings[46]);
			getRootPane().setDefaultButton(okButton);
		}
	}

	private void initBody(boolean hasProKeyActivated, String sentMessage, LicenseManager2 licenseManager) {
		JLabel lblText = new JLabel(SwingMessages.lookupOrDefault(strings[2]));
		mainPanel.add(lblText, strings[37]);

		addPrimaryOptions(hasProKeyActivated, licenseManager);

		addSecondaryOptions(hasProKeyActivated, sentMessage, licenseManager);

	}

	protected void addPrimaryOptions(boolean hasProKeyActivated, LicenseManager2 licenseManager) {
		JRadioButton radioEmail = new JRadioButton(SwingMessages.lookupOrDefault(strings[8]));
		// Preselected; the shared radioGroup keeps it mutually exclusive with the local-mail radio
		// added in addSecondaryOptions.
		radioEmail.setSelected(true);
		radioGroup.add(radioEmail);
		mainPanel.add(radioEmail, strings[3]);
		{
			// The page depends on the pro flag. Only its host is shown, wrapped between table
			// fragments to form the button text.
			URL url = licenseManager.getLicenseUrl(hasProKeyActivated);
			String buttonText = SwingMessages.lookupOrDefault(strings[53]);
			String host = url.getHost();
			buttonText = strings[19] + buttonText + strings[57] + host + strings[42];
			JButton button = new JButton(buttonText);
			button.setVerticalAlignment(SwingConstants.TOP);
			// The request string is fetched at click time, not when the dialog is built.
			button.addActionListener((e) -> copyAndOpen(url, licenseManager.getRequestString(hasProKeyActivated)));
			mainPanel.add(button, strings[54]);
		}
		{
			JLabel lblKeyB = new JLabel(SwingMessages.lookupOrDefault(strings[45]));
			mainPanel.add(lblKeyB, strings[17]);
		}
		{
			JLabel lblKeyC = new JLabel(SwingMessages.lookupOrDefault(strings[29]));
			mainPanel.add(lblKeyC, strings[10]);
		}
		{
			String labelString = SwingMessages.lookupOrDefault(strings[25]);
			if (!hasProKeyActivated)
				labelString = SwingMessages.lookupOrDefault(strings[44]);

			JLabel lblPaste = new JLabel(labelString);
			mainPanel.add(lblPaste, strings[15]);
		}
		{
			JLabel lblSepB = new JLabel(SwingMessages.lookupOrDefault(strings[4]));
			mainPanel.add(lblSepB, strings[51]);
		}
		{
			String labelString = SwingMessages.lookupOrDefault(strings[60]);
			if (!hasProKeyActivated)
				labelString = SwingMessages.lookupOrDefault(strings[30]);

			JLabel lblWaitForResponse = new JLabel(labelString);
			mainPanel.add(lblWaitForResponse, strings[5]);
		}
	}

	/**
	 * The clipboard copy happens first and stays even if browsing fails. The dialog is hidden only
	 * when browsing is supported and browse returns normally. Otherwise it stays open, and any
	 * exception, including a URL that toURI rejects, is logged with its message and not rethrown.
	 */
	protected void copyAndOpen(URL url, String requestString) {
		StringSelection selection = new StringSelection(requestString);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
		try {
			URI uri = url.toURI();
            Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
            if ((desktop != null && desktop.isSupported(Desktop.Action.BROWSE))) {
                desktop.browse(uri);
                selfDialog.setVisible(false);
            }
		} catch (Exception e) {
			Logger log = Log.Logger2;
			log.error(strings[0]+e.getMessage());
		}

	}

	protected void addSecondaryOptions(boolean hasProKeyActivated, String sentMessage, LicenseManager2 licenseManager) {
		JRadioButton radioEmailLocal = new JRadioButton(SwingMessages.lookupOrDefault(strings[23]));
		radioGroup.add(radioEmailLocal);
		mainPanel.add(radioEmailLocal, strings[48]);

		JLabel lblEmailLocalB = new JLabel(SwingMessages.lookupOrDefault(strings[59]));
		mainPanel.add(lblEmailLocalB, strings[12]);
		
		String buttonText = SwingMessages.lookupOrDefault(strings[38]);
		if (!hasProKeyActivated)
			buttonText = SwingMessages.lookupOrDefault(strings[35]);
		JButton btnEmailLocal = new JButton(buttonText);
		// The report is built on each click, so it reflects the key state and footerText at that
		// moment.
		btnEmailLocal.addActionListener((e)-> sendReport(hasProKeyActivated, sentMessage, licenseManager));
		mainPanel.add(btnEmailLocal, strings[24]);

		JLabel lblEmailLocalC = new JLabel(SwingMessages.lookupOrDefault(strings[18]));
		mainPanel.add(lblEmailLocalC, strings[36]);
	}
	
	/**
	 * Picks the subject pattern as follows: pro with a stored key uses one pattern, while pro
	 * without a key and non-pro both use the other. Each is formatted with the product label. IO
	 * and URI failures are logged with distinct prefixes and the dialog stays open.
	 */
	protected void sendReport(boolean hasProKeyActivated, String sentMessage, LicenseManager2 licenseManager) {
		// Get License
		String lastLicenseReportString = LicenseManager2.getKey();

		// Build mail message
		try {
			String to = strings[41];
			
			String subject = "";
			if (hasProKeyActivated) {
				subject = String.format(SwingMessages.lookupOrDefault(strings[20]), licenseManager.getProductLabel());
				if (lastLicenseReportString == null)
					subject =  String.format(SwingMessages.lookupOrDefault(strings[52]), licenseManager.getProductLabel());
			} else {
				subject =  String.format(SwingMessages.lookupOrDefault(strings[52]), licenseManager.getProductLabel());
			}
			String body = buildReportBody(hasProKeyActivated, sentMessage, licenseManager);
			openUrlWithParams(to, subject, body);

		} catch (IOException e) {
			Logger log = Log.Logger2;
            log.error(strings[43]+e.getMessage());
		} catch (URISyntaxException e) {
            Logger log = Log.Logger2;
            log.error(strings[39]+e.getMessage());
		}
	}

	/**
	 * Intro paragraphs follow two conditions. Pro adds the first; non-pro or a missing key adds
	 * the second. For example, pro with getKey returning null gets both, in that order. Fixed
	 * lines follow for version and build time, license id, key string, the caller's message and
	 * footerText, each ended by the same table separator.
	 */
	protected String buildReportBody(boolean hasProKeyActivated, String sentMessage, LicenseManager2 licenseManager) {
		String lastLicenseReportString = LicenseManager2.getKey();
		// Build mail message
		StringBuilder body = new StringBuilder();
		if (hasProKeyActivated)
			body.append(String.format(SwingMessages.lookupOrDefault(strings[21]),licenseManager.getProductLabel()));
		if (!hasProKeyActivated || lastLicenseReportString==null)
			body.append(String.format(SwingMessages.lookupOrDefault(strings[22]),licenseManager.getProductLabel()));
		body.append(strings[11]);
		body.append(strings[27] + BuildInfo.getVersionText() + "").append(BuildInfo.getBuildTime() + strings[16]);
		body.append(licenseManager.getLicenseId()+strings[16]);			
		body.append(licenseManager.getLicenseKeyString()+strings[16]);
		body.append(strings[33]+sentMessage+strings[16]);
		body.append(strings[1]+footerText+strings[16]);
		
		return body.toString();
	}

	/**
	 * Holds up to 61 entries, filled in order by the decoder below; slots past the last decoded
	 * chunk stay null.
	 */
	static private final String strings[] = new String[61];
	// Decodes the string table: two encoded blocks of length-prefixed chunks, each chunk XOR-masked.
	static {
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		// The first chunk length is the code value of this character; later lengths are read from
		// the encoded text itself.
		int chunkLength = '8';
		int seed = 4;
		int position = -1;
		boolean secondBlock = false;
		while (true) {
			position++;
			// Incrementing position first skips the length character that precedes each chunk
			// after the first.
			char[] chunk = encoded.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 67;
					break;
				case 1:
					mask = 125;
					break;
				case 2:
					mask = 56;
					break;
				case 3:
					mask = 23;
					break;
				case 4:
					mask = 80;
					break;
				case 5:
					mask = 89;
					break;
				default:
					mask = 34;
					break;
				}
				// Each character is XORed with the block seed combined with one of seven constants
				// chosen by index mod 7. Applying the same XOR again restores the input.
				chunk[index] = (char) (chunk[index] ^ (seed ^ mask));
				index++;
			} while (index < chunk.length);
			strings[count++] = new String(chunk).intern();
			position += chunkLength;
			// If text remains, the character at position gives the next chunk's length and the
			// loop continues in this block.
			if (position < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (secondBlock)
				break;
			// Switches to the second block, with its own starting length and seed; the secondBlock
			// flag ends the loop after that block.
			encoded = "";
			encodedLength = "".length();
			chunkLength = '%';
			position = -1;
			seed = 10;
			secondBlock = true;
		}
	}
}
