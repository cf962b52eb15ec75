/*
 * Builds and shows a fixed-layout modal About box with version, license, user and project details,
 * plus two clickable mail links. The constructor registers the dialog as a keyboard consumer on
 * the app state, and the overridden dispose unregisters it, so every way of closing must end in
 * dispose. Escape, the window close button and a successful click on a mail link all lead there.
 * Project-specific rows are added only when a main project exists. Mail links are turned into
 * mailto URIs by mailto and urlEncode and handed to the desktop.
 */
package preferences;

import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.file.Path;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

import license.MySurvey_versionInfo;

import main.MySurveyAppState;

import system.MySurveyConfiguration;

import util.components.RvUtilComponent;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

import view.gen.IEventConsumer;

public class About_Dialog extends JDialog  implements IEventConsumer.KeyboardOnly {
	/**
	 * Receives keyboard routing for as long as the dialog lives; it must be non-null because the
	 * constructor pushes onto it right away.
	 */
	private MySurveyAppState m_appstate = null;

	private static final long serialVersionUID = -1544412928926339905L;
	private MySurveyConfiguration m_MySurvey_Config;
	private Window parent = null;

	// TODO peut on creer linterface avec un JDIalog comme définit a linterieur ?
	public About_Dialog(MySurveyAppState appstate, Window window,
			final MySurveyConfiguration mySurvey_Config) {
		// APPLICATION_MODAL blocks input to every other window of the application until this
		// dialog is disposed.
		super(window,Dialog.ModalityType.APPLICATION_MODAL);
		m_appstate = appstate;
		// DISPOSE_ON_CLOSE sends the close button through the overridden dispose, so the consumer
		// pushed on the next line is popped again.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		m_appstate.pushConsumer(this);
		//still the escapKey still must be issued and processed in order to get out of here.
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

		// The escape listener is a field initializer, which runs before this constructor body, so
		// it is already set here; WHEN_IN_FOCUSED_WINDOW fires it whenever the dialog has focus,
		// not just one child component.
		getRootPane().registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);


		// The dialog is recentred every time it is shown; it reads parent at show time, and parent
		// is assigned a few lines below, before any showing can happen.
		this.addComponentListener(new ComponentAdapter() {
			//override the methods you want to use here
			@Override
			public void componentHidden(ComponentEvent e) {}
			@Override
			public void componentShown(ComponentEvent e) {
				//recenter here use the relative to recenter
				 setLocationRelativeTo(parent);
			}
		});
		parent = window;
		setResizable(false);
		setTitle(Translation.getString("About_Dialog.ttc.title"));//$NON-NLS-1$
		m_MySurvey_Config = mySurvey_Config;
		Container container = getContentPane();
		// With a null layout every child needs explicit bounds; the coordinates below only fit the
		// fixed 552 by 395 size set at the end.
		container.setLayout(null);

		JPanel panelProjectInfos = new JPanel();

		panelProjectInfos.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panelProjectInfos.setBackground(UIManager.getColor("TabbedPane.background"));
		panelProjectInfos.setBounds(10, 102, 528, 256);
		panelProjectInfos.setLayout(null);
		container.add(panelProjectInfos);



		//Creating Project info for about:
		IRvProject currentProject = RvProjectManager.getCurrent().getMainProject();
		// The customer, owner, name, date, user and project rows appear only for a loaded main
		// project; otherwise a warning is logged and those rows stay blank.
		if (currentProject != null) {
			updatePanelWithProject(panelProjectInfos, currentProject);
		} else {
			Rvlog.logger.warn("Not able to add Project info to about dialog");
		}

		//We can now use exclusively RvProjects methods for gettings informations. These informations has to either by from the main project or computed from directly.
		IRvProject main = RvProjectManager.getCurrent().getMainProject();
		// The user-path value is placed at y=205, beside the folder caption that
		// updatePanelWithProject adds, so that caption exists only when a project was found.
		Path pathUser = m_MySurvey_Config.get_COMPUTED_USER_PATH(main,false);
		JLabel textField_USERPATH = new JLabel(pathUser.toString());
		textField_USERPATH.setToolTipText(pathUser.toString());
		RvUtilComponent.addLinkTo(this,textField_USERPATH,pathUser);
		textField_USERPATH.setFont(new Font("Tahoma", Font.PLAIN, 10));
		textField_USERPATH.setBounds(62, 205, 342, 14);
		panelProjectInfos.add(textField_USERPATH);

		JLabel lblLogiciel = new JLabel(Translation.getString("About_Dialog.ttc.lblExecutable"));//$NON-NLS-1$
		lblLogiciel.setBounds(10, 116, 56, 14);
		panelProjectInfos.add(lblLogiciel);
		lblLogiciel.setFont(new Font("Tahoma", Font.PLAIN, 10));

		JLabel label_software = new JLabel((String) null);
		label_software.setBounds(62, 116, 342, 14);
		panelProjectInfos.add(label_software);
		label_software.setFont(new Font("Tahoma", Font.PLAIN, 10));

		JLabel lblLicense= new JLabel(Translation.getString("About_Dialog.ttc.lblLicence"));//$NON-NLS-1$
		lblLicense.setFont(new Font("Tahoma", Font.PLAIN, 10));
		lblLicense.setBounds(10, 133, 56, 14);
		panelProjectInfos.add(lblLicense);

		JLabel lblContactLogiciel = new JLabel(Translation.getString("About_Dialog.ttc.lblSoftwareContact"));//$NON-NLS-1$
		lblContactLogiciel.setFont(new Font("Tahoma", Font.PLAIN, 10));
		lblContactLogiciel.setBounds(10, 150, 95, 14);
		panelProjectInfos.add(lblContactLogiciel);


		final String mailSupportForSoftware = "support@vendor.example"; //$NON-NLS-1$
		JLabel lblMysurveyurbicafr = new JLabel(mailSupportForSoftware);

		lblMysurveyurbicafr.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent event) {
				try {
					// The dialog closes only after the mail client was asked to open; if the URI
					// fails to build or the desktop call throws, the error is logged at debug
					// level and the dialog stays open.
					About_Dialog.mailto(mailSupportForSoftware,Translation.getString("About_Dialog.ttc.28"), Translation.getString("About_Dialog.ttc.29"));//$NON-NLS-1$ //$NON-NLS-2$
					About_Dialog.this.dispose();
				} catch (IOException | URISyntaxException e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			}

			@Override
			public void mouseEntered(java.awt.event.MouseEvent e) {
				About_Dialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR ));
			}

			@Override
			public void mouseExited(java.awt.event.MouseEvent e) {
				About_Dialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		});
		lblMysurveyurbicafr.setForeground(RvUtilComponent.hyperLinkColor());
		lblMysurveyurbicafr.setFont(new Font("Tahoma", Font.ITALIC, 10));
		lblMysurveyurbicafr.setBounds(98, 150, 112, 14);
		panelProjectInfos.add(lblMysurveyurbicafr);

		JLabel lblContactProjet = new JLabel(Translation.getString("About_Dialog.ttc.31"));//$NON-NLS-1$
		lblContactProjet.setFont(new Font("Tahoma", Font.PLAIN, 10));
		lblContactProjet.setBounds(10, 223, 95, 14);
		panelProjectInfos.add(lblContactProjet);


		final String mailSupportForProject = "project@vendor.example"; //$NON-NLS-1$

		JLabel label_3 = new JLabel(mailSupportForProject);
		label_3.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent event) {
				try {
					About_Dialog.mailto(mailSupportForProject, Translation.getString("About_Dialog.ttc.34"), Translation.getString("About_Dialog.ttc.35"));//$NON-NLS-1$ //$NON-NLS-2$
					About_Dialog.this.dispose();
				} catch (IOException e) {
					Rvlog.logger.debug(Rvlog.toString(e));

				} catch (URISyntaxException e) {
					Rvlog.logger.debug(Rvlog.toString(e));

				}
			}

			@Override
			public void mouseEntered(java.awt.event.MouseEvent e) {
				About_Dialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR ));
			}

			@Override
			public void mouseExited(java.awt.event.MouseEvent e) {
				About_Dialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		});
		label_3.setForeground(RvUtilComponent.hyperLinkColor());
		label_3.setFont(new Font("Tahoma", Font.ITALIC, 10));
		label_3.setBounds(98, 223, 112, 14);
		panelProjectInfos.add(label_3);

		// The license row shows the translated name of the license version currently held by the
		// configuration's license manager.
		JLabel label_license = new JLabel(m_MySurvey_Config.getLicenseManager().getLicenseVersion().gettranslatedName());
		label_license.setFont(new Font("Tahoma", Font.PLAIN, 10));
		label_license.setBounds(62, 133, 342, 14);
		panelProjectInfos.add(label_license);



		JPanel panel_1 = new JPanel();
		panel_1.setBorder(null);
		panel_1.setBounds(10, 11, 528, 92);
		getContentPane().add(panel_1);
		panel_1.setLayout(null);


		JLabel lblVersionAlpha = new JLabel(); 
		// The version line joins a translated prefix, the version string and its date, separated
		// by a single space.
		lblVersionAlpha.setText(Translation.getString("About_Dialog.ttc.40")+
				MySurvey_versionInfo.getMySurveyVersion() +
				" "+MySurvey_versionInfo.getMySurveyVersionDate()); //$NON-NLS-1$
		lblVersionAlpha.setHorizontalAlignment(SwingConstants.RIGHT);
		lblVersionAlpha.setFont(new Font("Verdana", Font.PLAIN, 10));
		lblVersionAlpha.setBounds(32, 68, 486, 24);
		panel_1.add(lblVersionAlpha);

		JLabel lblNewLabel_1 = new JLabel("");
		lblNewLabel_1.setHorizontalAlignment(SwingConstants.CENTER);
		lblNewLabel_1.setIcon(Rv_Resourceloader.getmySurveyLogoIcon(false));
		// TODO SIZE THE ICON needs a bix bigger
		lblNewLabel_1.setBounds(0, 0, 528, 72);
		panel_1.add(lblNewLabel_1);
		setSize(552, 395);
		// Centring must follow setSize, because the position is computed from the dialog's own
		// size.
		setLocationRelativeTo(parent);

	}

	/**
	 * @wbp.parser.entryPoint
	 */
	private void updatePanelWithProject(final JPanel panel, IRvProject currentProject) {
		// Lays out four centred bold rows at y=8, 28, 48 and 68, each 18 px high and 20 px apart,
		// then the captions and values for user and project path in a left caption column at x=10
		// and a value column at x=62.
		JLabel labelCustomer = new JLabel(currentProject.getCustomer());
		labelCustomer.setHorizontalAlignment(SwingConstants.CENTER);
		labelCustomer.setFont(new Font("Verdana", Font.BOLD, 14));
		labelCustomer.setBounds(10, 8, 528, 18);
		panel.add(labelCustomer);

		JLabel label_owner = new JLabel(currentProject.getProjectOwner());
		label_owner.setHorizontalAlignment(SwingConstants.CENTER);
		label_owner.setFont(new Font("Verdana", Font.BOLD, 14));
		label_owner.setBounds(10, 28, 528, 18);
		panel.add(label_owner);

		JLabel label_Project = new JLabel(currentProject.getName());
		label_Project.setHorizontalAlignment(SwingConstants.CENTER);
		label_Project.setFont(new Font("Verdana", Font.BOLD, 14));
		label_Project.setBounds(10, 48, 528, 18);
		panel.add(label_Project);

		JLabel label_Date = new JLabel(Translation.getString("PM_RvProject.ttc.infoTextDef") + " - " + currentProject.getSurveyDate());
		label_Date.setHorizontalAlignment(SwingConstants.CENTER);
		label_Date.setFont(new Font("Verdana", Font.BOLD, 14));
		label_Date.setBounds(10, 68, 528, 18);
		panel.add(label_Date);



		JLabel lblNewLabel = new JLabel(Translation.getString("About_Dialog.ttc.lblUser"));//$NON-NLS-1$
		lblNewLabel.setFont(new Font("Tahoma", Font.PLAIN, 10));
		lblNewLabel.setBounds(10, 178, 56, 14);
		panel.add(lblNewLabel);


		JLabel lblProjet = new JLabel(Translation.getString("About_Dialog.ttc.lblProject"));
		lblProjet.setFont(new Font("Tahoma", Font.PLAIN, 10));
		lblProjet.setBounds(10, 191, 56, 14);
		panel.add(lblProjet);



		// Label Home
		JLabel lblDossier = new JLabel(Translation.getString("About_Dialog.ttc.lblFolder"));//$NON-NLS-1$
		lblDossier.setFont(new Font("Tahoma", Font.PLAIN, 10));
		lblDossier.setBounds(10, 205, 56, 14);
		panel.add(lblDossier);

		// value of the user name:
		JLabel label = new JLabel(m_MySurvey_Config.get_USER_NAME());
		label.setFont(new Font("Tahoma", Font.PLAIN, 10));
		label.setBounds(62, 178, 276, 14);
		panel.add(label);

		Path pathProject = currentProject.getPath();
		JLabel textField_HOME = new JLabel(pathProject.toString());
		textField_HOME.setToolTipText(pathProject.toString());
		// The path label is made clickable through the same helper used for the user path in the
		// constructor.
		RvUtilComponent.addLinkTo(this,textField_HOME,pathProject);
		textField_HOME.setFont(new Font("Tahoma", Font.PLAIN, 10));
		textField_HOME.setBounds(62, 191, 342, 14);
		panel.add(textField_HOME);
	}



	/**
	 * Escape simply disposes; the overridden dispose then also removes the keyboard consumer.
	 */
	ActionListener escapeKeyActionListener = e -> dispose() ;

	/**
	 * Opens a mailto URI with the given recipient, subject and body, if the desktop supports it.
	 *
	 * @param recipient mail address of the recipient
	 * @param subject subject of the mail
	 * @param body body of the mail
	 * @throws IOException if the desktop fails to open the URI
	 * @throws URISyntaxException if the built URI is invalid
	 */
	public static void mailto(String recipient, String subject, String body)
			throws IOException, URISyntaxException {
		// Recipient is inserted as is, while subject and body go through urlEncode so spaces,
		// ampersands and non-ASCII text do not break the query string.
		String uriStr = String.format("mailto:%s?subject=%s&body=%s",
				recipient,
				About_Dialog.urlEncode(subject),
				About_Dialog.urlEncode(body));

		// Without desktop support, or without the BROWSE action, the method returns without
		// opening anything and without throwing.
		Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
				if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
					Desktop.getDesktop().browse(new URI(uriStr));
				}
	}

	private static final String urlEncode(String str){

		// URL-encodes the text, with spaces as %20 instead of +.
		try {
			// URLEncoder produces form encoding, where a space becomes '+'; for "Hello world" that
			// gives "Hello+world", rewritten to "Hello%20world" so mail clients read the space
			// correctly.
			return URLEncoder.encode(str, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this wrap into an unchecked exception is
			// not expected to run.
			throw new RuntimeException(e);
		}
	}


	@Override
	public void dispose() {
		// The consumer is removed before the window is released, keeping the app state's consumer
		// stack balanced with the push in the constructor.
		m_appstate.removeConsumer(this);
		super.dispose();
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		// Returning true reports every key event as consumed while the dialog is the active
		// consumer, so keys do not reach handlers beneath it.
		return true;
	}
}
