/*
 * Offers two manual ways to activate or deactivate a license, chosen by the activate flag passed
 * to the constructor. The constructor stores the hardware ID and calls createContentDialog, which
 * lays out a header, the web option, the mail option and a close button in one MigLayout grid. The
 * web button copies the LicenseManager's request string to the system clipboard and opens the
 * LicenseManager's URL in the browser. The mail button builds a subject and body from the
 * LicenseManager, the host name and HardwareIDString, then opens a mailto URI. Each
 * activate-dependent label picks one of two Translation keys.
 */
package license;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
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

import preferences.Translation;

import util.components.RvIconHelper;
import util.logging.Rvlog;

/** 
 * Dialog for the proposed alternative ways to activate Mysurvey
 *
 */
public class LicenceManualActivation_Dialog extends JDialog {

	private static final long	serialVersionUID	= 1L;
	/** 
	 * The contained content
	 */
	protected final JPanel		contentPanel		= new JPanel();
	/** 
	 * The HARD ware ID String which is associated to the licence
	 */
	public String				HardwareIDString	= "";
	/** 
	 * The button group for the contained buttons
	 */
	protected final ButtonGroup	buttonGroup			= new ButtonGroup();

	/**
	 * Reference to this dialog, used from the listeners
	 */
	private JDialog             m_thisdialog;
	
	
	/**
	 * Open the default mail program and fill the fields
	 */
	public static void mailto(String recipient, String subject, String body)
	        throws IOException, URISyntaxException {
	    // Only subject and body are percent-encoded, so spaces and line breaks survive in the
	    // query; the recipient is inserted as given.
	    String uriStr = String.format("mailto:%s?subject=%s&body=%s",
	    		recipient, urlEncode(subject), urlEncode(body));
	    // The mailto URI goes through browse, so the system handler for that scheme opens the
	    // message; IOException and URISyntaxException go to the caller, and askActivationByMail
	    // only logs them.
	    Desktop.getDesktop().browse(new URI(uriStr));
	}
	
    private static final String urlEncode(String str) {
        try {
            // URLEncoder gives form encoding, where a space becomes "+". Replacing "+" with "%20"
            // turns it into URI percent-encoding, so "Hello World" becomes "Hello+World" and then
            // "Hello%20World". A literal "+" in the input is already "%2B" and is left alone.
            return URLEncoder.encode(str, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e); // should never happen
        }
    }
	
	
	
	/**
	 * Create the dialog.
	 */
	public LicenceManualActivation_Dialog(JDialog parent, boolean activate, String hostname, String hardwareIDStr, LicenseManager licenseManager ) {
		// The parent is the owner and is also used to centre the dialog after pack().
		super(parent);
		setResizable(false);
		setType(Type.UTILITY);
		setTitle(Translation.getString("LicenceManualActivation_Dialog.ttc.0")); //$NON-NLS-1$
		m_thisdialog = this;
		// Application-modal, so a caller's setVisible(true) blocks until the dialog is hidden or
		// disposed.
		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Stored before the content is built; createContentMail reads it only when the mail button
		// is clicked.
		HardwareIDString = hardwareIDStr;
		createContentDialog(activate, hostname,licenseManager);
		
		// pack() replaces the size set by setBounds in createContentDialog with the preferred
		// size, and setLocationRelativeTo then replaces its position.
		pack();
        setLocationRelativeTo(parent);
	}
	
	
	
	protected void createContentDialog(boolean activate, String hostname, LicenseManager licenseManager) {
		setBounds(100, 100, 672, 425);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Three columns: a narrow indent for radio buttons, a label column and a growing column
		// for buttons. The row constraints define eleven rows, 0 to 10, which the "cell column row
		// spanx spany" strings below refer to.
		contentPanel.setLayout(new MigLayout("", "[20px:n][][291.00,grow]", "[19.00px:n,top][30.00][][55.00][24.00][:20.00:100px,top][35.00][][][20.00][::60px,grow]"));

		{
			String str = ""; //$NON-NLS-1$
			str = Translation.getString("LicenceManualActivation_Dialog.ttc.1"); //$NON-NLS-1$
			// Defaults to the activation text and switches to the deactivation key when activate
			// is false; the same two-key pattern is used for every activate-dependent label.
			if (!activate) str = Translation.getString("LicenceManualActivation_Dialog.ttc.2"); //$NON-NLS-1$
			JLabel lblNewLabel_1 = new JLabel(str);
			contentPanel.add(lblNewLabel_1, "cell 0 0 3 1");
		}
		
	
		addManualActivationOptions(activate, hostname, licenseManager);
		addCloseButton();
	}
	
	/**
	 *  Create the button close dialog
	 */
	protected void addCloseButton() {
		JPanel buttonPane = new JPanel();
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		final JButton closeButton = new JButton(Translation.getString("LicenceManualActivation_Dialog.ttc.26")); //$NON-NLS-1$
		closeButton.setActionCommand("OK"); //$NON-NLS-1$
		// Disposes rather than hides, matching DISPOSE_ON_CLOSE for the window's own close button.
		closeButton.addActionListener(e -> m_thisdialog.dispose());
		buttonPane.setLayout(new MigLayout("", "[101px,grow]", "[33px]"));
		closeButton.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel.png", 16));
		buttonPane.add(closeButton, "cell 0 0,alignx center,aligny top");
		// Pressing Enter anywhere in the dialog triggers this close button.
		getRootPane().setDefaultButton(closeButton);

	}

	
	/**
	 *  Create the Alternative possibilities to activate or desactivate the license 
	 */
	private void addManualActivationOptions(boolean activate, String hostname, LicenseManager licenseManager) {

		JLabel lblLactivationManuellePeut = new JLabel(Translation.getString("LicenceManualActivation_Dialog.ttc.3")); //$NON-NLS-1$
		contentPanel.add(lblLactivationManuellePeut, "cell 0 1 2 1,aligny top");

		addActivationOnWeb(activate, licenseManager);
		addActivationByMail( activate, hostname, licenseManager);
	
	}

	
	
	
	protected void addActivationOnWeb(boolean activate, LicenseManager licenseManager) {
		final JRadioButton rdbtnNewRadioButton = new JRadioButton(Translation.getString("LicenceManualActivation_Dialog.ttc.4")); //$NON-NLS-1$
		// The web option starts selected, and buttonGroup keeps the two radio buttons exclusive.
		// Neither action listener reads which one is selected.
		rdbtnNewRadioButton.setSelected(true);
		buttonGroup.add(rdbtnNewRadioButton);
		contentPanel.add(rdbtnNewRadioButton, "cell 0 2 2 1");

		// The URL is fetched once while the dialog is built; only its host appears in the button
		// caption.
		final URL webSiteUrl = licenseManager.getUrlForManualRequest(activate);
		String btnCaption = "<HTML><BODY><center>"+Translation.getString("LicenceManualActivation_Dialog.ttc.7")+"<BR>"+webSiteUrl.getHost()+"</center></BODY></HTML>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		final JButton btn_onlineManualActivation = new JButton(btnCaption);
		btn_onlineManualActivation.setVerticalAlignment(SwingConstants.TOP);
		btn_onlineManualActivation.addActionListener(e -> {
			// The request string is fetched at click time, not when the dialog is built.
			String request =  licenseManager.getManualRequestString(activate);
			openActivationWebSite(	webSiteUrl, request);

		});
						
		contentPanel.add(btn_onlineManualActivation, "cell 2 3,grow");
		JLabel lblEtCollezDans = new JLabel(Translation.getString("LicenceManualActivation_Dialog.ttc.8")); //$NON-NLS-1$
		contentPanel.add(lblEtCollezDans, "cell 1 4 2 1");
		
		JLabel lblNewLabel = new JLabel(Translation.getString("LicenceManualActivation_Dialog.ttc.9")); //$NON-NLS-1$
		contentPanel.add(lblNewLabel, "cell 1 5 2 1");

		String str = Translation.getString("LicenceManualActivation_Dialog.ttc.10"); //$NON-NLS-1$
		if (!activate) str = Translation.getString("LicenceManualActivation_Dialog.ttc.11"); //$NON-NLS-1$
		JLabel lblChargezCe_1 = new JLabel(str);
		contentPanel.add(lblChargezCe_1, "cell 1 6 2 1,aligny top");
		
		JLabel lblNewLabel_5 = new JLabel(Translation.getString("LicenceManualActivation_Dialog.ttc.22")); //$NON-NLS-1$
		// "flowx,cell 1 3" puts this label in column 1 of row 3, beside the web button in column
		// 2.
		contentPanel.add(lblNewLabel_5, "flowx,cell 1 3,growx");
		
		str = Translation.getString("LicenceManualActivation_Dialog.ttc.24"); //$NON-NLS-1$
		if (!activate) str = Translation.getString("LicenceManualActivation_Dialog.ttc.25"); //$NON-NLS-1$

		JLabel lblChargezCe = new JLabel(str);
		// Row 10 is the last, growing row of the grid.
		contentPanel.add(lblChargezCe, "cell 1 10 2 1");
		
	}

	protected void openActivationWebSite(URL webSiteUrl, String request) {
		// Put the request string in the clipboard
		final StringSelection stringSelection = new StringSelection(request);
		final Clipboard  clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
		// The clipboard is filled before the browser is tried, so the request can still be pasted
		// if browsing fails. A null owner means no callback when clipboard ownership is lost.
		clpbrd.setContents(stringSelection, null);
		// Open the default browser on the activation url
		try {
		   URI uri = webSiteUrl.toURI();
		   Desktop desktop = null;
		   // isDesktopSupported is checked first because getDesktop throws
		   // UnsupportedOperationException on platforms without Desktop support.
		   if (Desktop.isDesktopSupported()) desktop = Desktop.getDesktop();
		   if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
		      desktop.browse(uri);
		      // The dialog is only hidden, not disposed, and only after browse returns. If BROWSE
		      // is unsupported, it stays visible.
		      m_thisdialog.setVisible(false);
		   }
		} catch (Exception ee) {
				// Any failure, such as URISyntaxException from toURI or IOException from browse,
				// is only logged; the user gets no message.
				Rvlog.logger.error("LicenceManualActivation_Dialog onlineActivation error : "+ee.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 *  Add the call to the programs informations and ask for activation
	 */
	protected void addActivationByMail(boolean activate, String hostname, LicenseManager licenseManager) {
		final JRadioButton radioButton = new JRadioButton(Translation.getString("LicenceManualActivation_Dialog.ttc.12")); //$NON-NLS-1$
		buttonGroup.add(radioButton);
		contentPanel.add(radioButton, "cell 0 7 2 1");


		JLabel lblNewLabel_3 = new JLabel(Translation.getString("LicenceManualActivation_Dialog.ttc.13")); //$NON-NLS-1$
		contentPanel.add(lblNewLabel_3, "cell 1 8");

		String str =  Translation.getString("LicenceManualActivation_Dialog.ttc.14"); //$NON-NLS-1$
		if (!activate) str = Translation.getString("LicenceManualActivation_Dialog.ttc.15"); //$NON-NLS-1$
		final JButton btnObtenirLeCode = new JButton(str);
		// The lambda captures activate, hostname and licenseManager, so subject and body are built
		// on each click.
		btnObtenirLeCode.addActionListener(event -> {
			askActivationByMail(activate,hostname,licenseManager);
		});
		contentPanel.add(btnObtenirLeCode, "cell 2 8,growx");
		
		JLabel lblVousRecevrez = new JLabel(Translation.getString("LicenceManualActivation_Dialog.ttc.23")); //$NON-NLS-1$
		contentPanel.add(lblVousRecevrez, "cell 1 9 2 1");
		
	}

	protected void askActivationByMail(boolean activate, String hostname, LicenseManager licenseManager) {
		try {
			
			// Fixed support recipient; mailto passes it unencoded.
			String mailSupportForSoftware = "support@product-support.example"; //$NON-NLS-1$


			String object = ""; //$NON-NLS-1$
			// The product name is the single format argument for the translated subject pattern,
			// with a different key for deactivation.
			if (activate) object = String.format(Translation.getString("LicenceManualActivation_Dialog.ttc.20"), licenseManager.getProductName()); //$NON-NLS-1$
			else object = String.format(Translation.getString("LicenceManualActivation_Dialog.ttc.21"), licenseManager.getProductName()); //$NON-NLS-1$
			String mailcontent = createContentMail(activate, hostname, licenseManager);

			// Exceptions from mailto are caught below and only logged.
			mailto(mailSupportForSoftware, object, mailcontent);
		} catch (IOException e1) {
			Rvlog.logger.error("LicenceManualActivation_Dialog mail activation error : "+e1.getMessage()); //$NON-NLS-1$
		} catch (URISyntaxException e2) {
			Rvlog.logger.error("LicenceManualActivation_Dialog mail activation error : "+e2.getMessage()); //$NON-NLS-1$
		}
	}

	
	protected String createContentMail(boolean activate, String hostname, LicenseManager licenseManager) {
		StringBuilder msgBuilder = new  StringBuilder();
		// The body is the translated greeting with the product name, then the version line
		// (version and version date), license ID, license key, "Host Name : " plus hostname and
		// "Identification : " plus HardwareIDString. Each line ends with CRLF, which urlEncode
		// turns into "%0D%0A".
		if (activate) msgBuilder.append(String.format(Translation.getString("LicenceManualActivation_Dialog.ttc.16"), licenseManager.getProductName())); //$NON-NLS-1$
		else msgBuilder.append(String.format(Translation.getString("LicenceManualActivation_Dialog.ttc.17"), licenseManager.getProductName())); //$NON-NLS-1$
		msgBuilder.append("\r\n"); //$NON-NLS-1$
		msgBuilder.append("MySurvey version : "); //$NON-NLS-1$
		msgBuilder.append(MySurvey_versionInfo.getMySurveyVersion());
		msgBuilder.append(""); //$NON-NLS-1$
		msgBuilder.append(MySurvey_versionInfo.getMySurveyVersionDate());
		msgBuilder.append("\r\n"); //$NON-NLS-1$
		// License ID and license key are written unlabelled, each on its own line.
		msgBuilder.append(licenseManager.getLicenseID());
		msgBuilder.append("\r\n"); //$NON-NLS-1$
		msgBuilder.append(licenseManager.getLicenseKey());
		msgBuilder.append("\r\n"); //$NON-NLS-1$
		msgBuilder.append("Host Name : "); //$NON-NLS-1$
		msgBuilder.append(hostname);
		msgBuilder.append("\r\n"); //$NON-NLS-1$
		msgBuilder.append("Identification : "); //$NON-NLS-1$
		// Reads the field set in the constructor, so the text in effect at click time is sent.
		msgBuilder.append(HardwareIDString);
		msgBuilder.append("\r\n"); //$NON-NLS-1$

		return msgBuilder.toString();
	}


}
