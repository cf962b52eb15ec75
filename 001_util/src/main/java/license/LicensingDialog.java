/*
 * A modal Swing dialog that shows the license held by the configuration's license manager and lets
 * the user choose a key, activate or deactivate it (online, manually or from a file), then close.
 * The constructor builds every panel up front. Each time the window is shown, a component listener
 * refreshes all fields from the manager and, when no license is present, clicks the key selection
 * button at once. Every user action calls into the manager and then calls
 * updateGUIFieldsWithLicenseObject, which re-reads status, dates and user fields and decides which
 * activation buttons appear. Online activation and deactivation run on SwingWorker threads, and
 * their done() callbacks refresh the UI on the event thread.
 */
package license;

import app.appstate.RvAppState;

import com.license4j.HardwareID;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import license.LicenceInformation.LicenseUserField;
import license.ProductLicense.Product;
import license.format.LicenseFormat;
import license.gui.CryptLexManualActivationDialog;

import main.MySurveyAppState;
import main.MySurvey_Core;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

import system.MySurveyConfiguration;

import util.RvFileChooser;
import util.RvUtilFile;
import util.components.FileDrop;
import util.components.RvIconHelper;
import util.gen.RvUtil;
import util.images.IRvFileExt.RvFileExt;
import util.logging.Rvlog;
import util.orga.LicenceVersion;

public class LicensingDialog extends JDialog 
{
	private static final long								serialVersionUID			= 1L;

	/**
	 * updateDropFile rejects a dropped file whose extension is not in this list, and
	 * activateFilePerformed builds its chooser filter from the same list, so both paths accept the
	 * same kinds of file.
	 */
	private static List<RvFileExt>							s_activationFileExts		= List.of(	new RvFileExt("dat"),
																									new RvFileExt("l4j"),
																									new RvFileExt("txt"));
	private Icon											keyIcon						= RvIconHelper.setImageIcon("icons/dialogues/", "key-icon.png", 24);

	private MySurveyConfiguration							m_cfgMySurvey;
	private LicenseManager									licenseManager;

	/**
	 * Escape goes through the same method as the validate button and window closing, so the
	 * application key events are restored however the dialog is left.
	 */
	ActionListener											escapeKeyActionListener		= (e) -> validateAndCloseDialog();

	private JButton											m_btnActivateAuto;
	private JButton											m_btnSelectLicense;
	private JTextField										m_txtCompany;
	private JTextField										m_txtEmail;
	private JPanel											m_licenseInfosPanel;
	private JPanel											m_userInfosPanel;
	private JTextField										m_txtLicenseLimitDate;
	private JTextField										m_txtLicenseStatus;
	private JTextField										m_txtName;
	private JLabel											m_lblProgress;
	private JPanel											m_pnlButtons;
	private JLabel											m_lblLicenseType;
	private JPanel											m_licenseDetailsPanel;
	private JButton											m_btnValider;
	private JTextField										m_txtLicensepath;
	private JTextField										m_txtLicenseID;
	private JButton											m_btnActivateManual;
	private JTextField										m_txtLicenseDescription;
	private JButton											m_btnActivateFile;

	/**
	 * Static, so it is shared by every instance and stays readable through isLicenseModified after
	 * the dialog is gone. It is set true when a key change is accepted or a deactivation
	 * completes, and nothing in this class sets it back to false.
	 */
	private static boolean									s_bLicenseModified			= false;
	/**
	 * Becomes true on the first componentShown; dispose reads it to tell a dialog the user saw
	 * apart from one that was never displayed.
	 */
	private boolean											m_bShown					= false;

	public static boolean isLicenseModified() { return s_bLicenseModified; }

	/**
	 * Requires a non-null configuration whose license manager is non-null, because the manager is
	 * used below without a null check. When the license folder is not writable, the dialog is
	 * hidden at once through validateAndCloseDialog before it is ever shown, so m_bShown stays
	 * false.
	 */
	public LicensingDialog(Window parent, MySurveyConfiguration cfgLibre) {
		super(parent, Dialog.ModalityType.APPLICATION_MODAL);

		this.m_cfgMySurvey = cfgLibre;

		this.licenseManager = m_cfgMySurvey.getLicenseManager();

		BufferedImage buf = RvIconHelper.getBufIconResourceInAPP("icons/Mysurvey_licensing64.png");

		if (buf != null)
			setIconImage(buf);

		setResizable(false);

		// componentShown fires every time the dialog becomes visible, not only the first time, so
		// fields are reloaded from the manager on each display.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent e) { }

			@Override
			public void componentShown(ComponentEvent arg0) {
				Rvlog.logger.info("-- >  licence Window shown");
				m_bShown = true;

				updateGUIFieldsWithLicenseObject();

				// doClick runs changeProductKeyButtonClick synchronously on the event thread, so
				// the key selection dialog opens and returns before the pack below sizes this
				// window.
				if (licenseManager != null && !licenseManager.hasLicense()) {
					// displays the license selection window since there is no
					// key in disk
					m_btnSelectLicense.doClick();
				}
				pack();
				// Disables the application's own key handling while this dialog is up;
				// validateAndCloseDialog turns it back on.
				if (RvAppState.getCurrent() != null)
					RvAppState.getCurrent().ignoreApplicationKeyEvents();
			}
		});

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) { }

			// Listeners run before the DISPOSE_ON_CLOSE operation set in createPanelLayout, so the
			// dialog is first hidden here and then disposed by Swing, which reaches the exit check
			// in dispose.
			@Override
			public void windowClosing(WindowEvent e) { validateAndCloseDialog(); }

		});

		createPanelLayout();

		// WHEN_IN_FOCUSED_WINDOW makes Escape fire whichever child component holds the focus.
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		rootPane.registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		if (licenseManager.isLicenceFolderIswritable()) {
			pack();

			setLocationRelativeTo(parent);
		} else {
			validateAndCloseDialog();

		}
	}

	/**
	 * Falls back to MYSURVEYAPPLICATION when the manager has no license information or that
	 * information names no product.
	 */
	private Product getCurrentProduct() {
		LicenceInformation licenceInfo = licenseManager.getLicenceInfos();
		return (licenceInfo != null && licenceInfo.getCurrentProduct() != null) ? licenceInfo.getCurrentProduct()
		: Product.MYSURVEYAPPLICATION;
	}

	/**
	 * The dialog is APPLICATION_MODAL, so setVisible(true) blocks the caller until
	 * validateAndCloseDialog hides it.
	 */
	public void display(JFrame parent) {
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	@Override
	public void dispose() {
		// Closing this dialog, once shown, without a validated license ends the whole process with
		// exit code -1, however it is then disposed. A dialog never shown was refused by no one: its
		// owner's disposal (the main frame changing its decoration) leaves the process running.
		if (m_bShown && !licenseManager.isLicenseValidated()) {
			System.exit(-1);
		}
		super.dispose();
	}

	/**
	 * met à jour tous les champs UI de la fenêtre à partir de l'objet License
	 * interne
	 */
	private void updateGUIFieldsWithLicenseObject() {

		m_licenseDetailsPanel.setVisible(true);
		m_userInfosPanel.setVisible(true);

		m_txtLicenseDescription.setText(licenseManager.getLicenseDescription());
		boolean hasLicense = licenseManager.hasLicense();
		setEnabledActivationButtons(hasLicense);
		updateValidationButtonState(hasLicense);

		if (!hasLicense) {
			// license NOT found or invalid
			m_lblLicenseType.setText("UNDEFINED");
			m_txtLicenseStatus.setText(Translation.getString("LicenseKeyGUI.ttc.13"));
			m_txtLicenseStatus.setForeground(Color.red);
			m_txtName.setText("");
			m_txtEmail.setText("");
			m_txtCompany.setText("");

		} else {
			m_lblLicenseType.setText(licenseManager.getLicenseVersionName());
			m_txtLicensepath.setText(licenseManager.getLicenceFileName());
			m_txtLicensepath.setToolTipText(licenseManager.getLicenceFileName());
			
		}
		updateGUIWithLicenseStatus();
		setSize(getWidth(), computeHeight());
		pack();

	}

	/**
	 * Adds a fixed 50-pixel allowance to the bottom edge of the lowest visible panel and then adds
	 * the button panel height. For example, a user panel ending at y=300 with a 37-pixel button
	 * row gives 50+300+37=387. Bounds are zero until a layout pass has run.
	 */
	private int computeHeight() {
		int titleheight = 50;
		int height = 0;
		height = titleheight + (int) m_licenseInfosPanel.getBounds().getMaxY();
		if (m_userInfosPanel.isVisible())
			height = titleheight + (int) m_userInfosPanel.getBounds().getMaxY();
		height += m_pnlButtons.getHeight();
		return height;
	}

	/**
	 * The status field is first filled from getStatus and may then be replaced, either by the
	 * validation status when the license is not validated, or by a translated text in
	 * displayLicenseValidCase for formats other than CRYPTLEX. The update-needed suffix is
	 * appended to whichever text ends up there.
	 */
	private void updateGUIWithLicenseStatus() {
		m_txtLicenseStatus.setText(licenseManager.getStatus());
		if (licenseManager.isLicenseValidated()) {
			// création ok : check status de l'objet license
			displayLicenseValidCase();

		} else {
			String status = licenseManager.getLicenseValidationStatus();
			m_txtLicenseStatus.setText(status);
			Rvlog.logger.error("license ValidationStatus : " + status);
			m_txtLicenseStatus.setForeground(Color.red);
			updateLicenseActivationButtons(ActivationButtonAction.NONE);
			updateValidationButtonState(false);
		}

		// Appended rather than assigned, so an invalid license that also needs an update shows
		// both messages in one field.
		if (licenseManager.licenseNeedUpdate()) {
			m_txtLicenseStatus.setText(
					m_txtLicenseStatus.getText() + " " + Translation.getString("LicenseKeyGUI.ttc.LicenceUpdateNeeded"));
		}

		updateGUIExpireDateInfo();

		m_txtLicenseID.setText(licenseManager.getLicenseID());
		m_txtName.setText(licenseManager.getUserField(LicenseUserField.USER_NAME));
		m_txtEmail.setText(licenseManager.getUserField(LicenseUserField.USER_MAIL));
		m_txtCompany.setText(licenseManager.getUserField(LicenseUserField.USER_COMPANY));
	}

	/**
	 * Runs after the validated-case logic, so an expired license switches the validation button
	 * back to its cancel look even when displayLicenseValidCase had chosen the validate look.
	 */
	private void updateGUIExpireDateInfo() {
		m_txtLicenseLimitDate.setText(licenseManager.getFormattedExpireDate());

		// add status info
		if (licenseManager.licenseExpired()) {// date expirée
			m_txtLicenseLimitDate.setForeground(Color.RED);
			updateValidationButtonState(false);
		} else {
			m_txtLicenseLimitDate.setForeground(Color.BLUE);

		}

	}

	/**
	 * Three cases for a validated license. If it is activated, the buttons offer deactivation. If
	 * activation is not required, no activation buttons are shown. Otherwise the buttons offer
	 * activation and the days left before activation is required are shown. For the CRYPTLEX
	 * format the status text from getStatus is kept instead of a translated one.
	 */
	private void displayLicenseValidCase() {
		if (licenseManager.isLicenseActivated()) {
			if (licenseManager.getCurrentFormat() != LicenseFormat.CRYPTLEX)
				m_txtLicenseStatus.setText(Translation.getString("LicenseKeyGUI.ttc.2"));
			m_txtLicenseStatus.setForeground(new Color(0, 130, 0));

			// bouton deactivate
			updateValidationButtonState(true);
			updateLicenseActivationButtons(ActivationButtonAction.DEACTIVATE_LICENSE);
			m_btnValider.setEnabled(true);
		} else if (licenseManager.isLicenseActivationNotRequired()) {
			if (licenseManager.getCurrentFormat() != LicenseFormat.CRYPTLEX)
				m_txtLicenseStatus.setText(Translation.getString("LicenseKeyGUI.ttc.6"));
			m_txtLicenseStatus.setForeground(new Color(0, 130, 0));
			m_txtLicenseLimitDate.setText(Translation.getString("LicenseKeyGUI.ttc.7"));
			m_txtLicenseStatus.setForeground(Color.blue);
			m_txtLicenseLimitDate.setForeground(Color.blue);
			// pas de bouton
			updateLicenseActivationButtons(ActivationButtonAction.NONE);
			updateValidationButtonState(true);
			m_btnValider.setEnabled(true);
		} else {
			if (licenseManager.getCurrentFormat() != LicenseFormat.CRYPTLEX)
				m_txtLicenseStatus.setText(Translation.getString("LicenseKeyGUI.ttc.8"));// A valider
			m_txtLicenseLimitDate.setText(Translation.getString("LicenseKeyGUI.ttc.9")
					+ licenseManager.getLicenseActivationDaysRemaining(null));

			m_txtLicenseStatus.setForeground(Color.blue);
			m_txtLicenseLimitDate.setForeground(Color.blue);
			// bouton activate

			updateLicenseActivationButtons(ActivationButtonAction.ACTIVATE_LICENSE);
			updateValidationButtonState(false);
		}
	}

	/**
	 * The action command stored on each button is read back later: activatejButtonActionPerformed
	 * parses the auto button's command through ActivationButtonAction.fromString, and
	 * showActivationManualPerformed compares the manual button's command to choose between
	 * activation and deactivation. Floating licenses use token wording on the auto button.
	 */
	private void updateLicenseActivationButtons(ActivationButtonAction actionType) {
		switch (actionType) {
		case ACTIVATE_LICENSE:
			m_btnActivateAuto.setText(	licenseManager.isFloatLicense() ? "take a token" 
										: Translation.getString("LicenseKeyGUI.ttc.btnActivate"));
			m_btnActivateAuto.setActionCommand(actionType.name());
			m_btnActivateAuto.setVisible(true);
			m_btnActivateAuto.setEnabled(true);

			m_btnActivateManual.setEnabled(licenseManager.enableManualActivation());
			m_btnActivateManual.setVisible(true);
			m_btnActivateManual.setActionCommand(actionType.name());
			m_btnActivateManual.setText(Translation.getString("LicenseKeyGUI.ttc.btnActivateManually"));

			m_btnActivateFile.setText(Translation.getString("LicenseKeyGUI.ttc.btnLoadActivation"));
			m_btnActivateFile.setEnabled(licenseManager.enableManualActivation());
			m_btnActivateFile.setVisible(true);
			break;
		case DEACTIVATE_LICENSE:
			m_btnActivateAuto.setActionCommand(actionType.name());
			m_btnActivateAuto.setText(Translation.getString("LicenseKeyGUI.ttc.3"));
			m_btnActivateAuto.setText(	licenseManager.isFloatLicense() ? "release token" 
										: Translation.getString("LicenseKeyGUI.ttc.3"));
			// A locked token cannot be released from here, so the deactivate button is disabled in
			// that state.
			m_btnActivateAuto.setEnabled(!licenseManager.licenseTokenIsLocked());
			m_btnActivateAuto.setVisible(true);

			m_btnActivateManual.setActionCommand(actionType.name());
			m_btnActivateManual.setText(Translation.getString("LicenseKeyGUI.ttc.4"));
			m_btnActivateManual.setEnabled(licenseManager.enableManualDeactivation());
			m_btnActivateManual.setVisible(true);

			m_btnActivateFile.setActionCommand(actionType.name());
			m_btnActivateFile.setText(Translation.getString("LicenseKeyGUI.ttc.5"));
			m_btnActivateFile.setEnabled(licenseManager.needFileForManualDeactivation());
			m_btnActivateFile.setVisible(true);
			break;
		default:
			m_btnActivateAuto.setActionCommand(ActivationButtonAction.NONE.name());
			m_btnActivateAuto.setVisible(false);
			m_btnActivateAuto.setEnabled(false);

			m_btnActivateManual.setActionCommand(ActivationButtonAction.NONE.name());
			m_btnActivateManual.setVisible(false);
			m_btnActivateManual.setEnabled(false);

			m_btnActivateFile.setActionCommand(ActivationButtonAction.NONE.name());
			m_btnActivateFile.setVisible(false);
			m_btnActivateFile.setEnabled(false);
			break;
		}

	}

	/**
	 * Licenses flagged as EDF pick a version through their own selection dialog, and other
	 * licenses enter a key. The modified flag is set and the fields refreshed only when the chosen
	 * dialog reports a change.
	 */
	private void changeProductKeyButtonClick(java.awt.event.ActionEvent evt) {
		boolean bChanged = false;
		if (licenseManager.isCurrentLicenseIsEdf()) {
			bChanged = showTypeDialogEDF();
		} else {
			bChanged = showTypeDialog();
		}
		if (bChanged) {
			s_bLicenseModified = true;

			updateGUIFieldsWithLicenseObject();
		}

	}

	/**
	 * @return if license has changed
	 */
	private boolean showTypeDialogEDF() {

		// Cancelling leaves the manager untouched. On OK, the selected version is handed to the
		// manager, and the caller then refreshes the UI.
		LicenceVersion currentLicenceVersion = licenseManager.getLicenseVersion();
		LicenceTypeSelectionDialogEDF licenceKeySelectionDialogEDF = new LicenceTypeSelectionDialogEDF(this,
				currentLicenceVersion);
		licenceKeySelectionDialogEDF.setVisible(true);
		if (licenceKeySelectionDialogEDF.getResult() != JOptionPane.OK_OPTION) {
			return false;
		}

		licenseManager.setEdfLicenseSelected(licenceKeySelectionDialogEDF.getLicenceVersionSelected());
		return true;

	}

	/**
	 * @return if license has changed
	 */
	private boolean showTypeDialog() {

		// Returns true on OK even when the key is null or its submission fails, so the caller
		// still marks the license modified and refreshes. A failed submission is reported with the
		// manager's validation status text.
		LicenceTypeSelectionDialog licenceKeySelectionDialog = new LicenceTypeSelectionDialog(this);
		licenceKeySelectionDialog.setVisible(true);
		if (licenceKeySelectionDialog.getResult() != JOptionPane.OK_OPTION) {
			return false;
		}
		String key = licenceKeySelectionDialog.getLicenseKey();
		if (key != null) {
			if (!licenseManager.submitNewLicenseKey(key)) {
				JOptionPane.showMessageDialog(this,
						"License error: " + licenseManager.getLicenseValidationStatus(),
						"License Error", JOptionPane.ERROR_MESSAGE);
			}
		}

		return true;
	}

	private void activatejButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Switches the validate button to its cancel look before any action. A NONE command
		// dispatches nothing but still leaves that look in place until the next refresh.
		updateValidationButtonState(false);
		ActivationButtonAction action = ActivationButtonAction.fromString(m_btnActivateAuto.getActionCommand());
		switch (action) {
		case ACTIVATE_LICENSE:
			activateActionPerformed(evt);
			break;
		case DEACTIVATE_LICENSE:
			deactivateActionPerformed(evt);
			break;
		default:
			break;
		}
	}

	/**
	 * Activation runs off the event thread. The buttons are disabled before the worker starts, and
	 * done() re-enables them in a finally block whatever the outcome.
	 */
	private void activateActionPerformed(java.awt.event.ActionEvent evt) {
		setEnabledActivationButtons(false);

		m_btnSelectLicense.setEnabled(false);

		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() {
				licenseManager.activateLicense(true);

				return null;
			}

			@Override
			protected void done() {
				try {
					// A failure other than a server connection error opens nothing here and leaves
					// the fields unrefreshed; only a connection error leads to the manual
					// fallback.
					if (!licenseManager.isLicenseActivated() && !licenseManager.isLicenseActivationNotRequired()) {
						if (licenseManager.isLicenseActivationServerConnectionError())
							manageActivationServerConnectionError();
					} else {
						updateGUIFieldsWithLicenseObject();
					}
				} finally {
					m_lblProgress.setText("");
					setEnabledActivationButtons(true);
					m_btnSelectLicense.setEnabled(true);
				}
			}

			private void manageActivationServerConnectionError() {
				String msg = Translation.getString("LicenseKeyGUI.ttc.licError1") + licenseManager.getLicenseActivationStatus()
				+ "\r\n";

				msg += Translation.getString("LicenseKeyGUI.ttc.15") + "\r\n";
				msg += Translation.getString("LicenseKeyGUI.ttc.16");
				JOptionPane.showMessageDialog(LicensingDialog.this, msg, Translation.getString("LicenseKeyGUI.ttc.licError0"),
						JOptionPane.ERROR_MESSAGE);

				// validation manuelle
				String hostName = m_cfgMySurvey.get_HOSTCOMPUTER_NAME();
				String hardwareId = HardwareID.getHardwareIDFromHostName();

				// Reads the manual button's command, which updateLicenseActivationButtons last
				// set, to decide whether the manual dialog activates or deactivates.
				boolean activatemode = m_btnActivateManual.getActionCommand().equals(ActivationButtonAction.ACTIVATE_LICENSE.name());
				LicenceManualActivation_Dialog licenceManuealActivationdialog = new LicenceManualActivation_Dialog(LicensingDialog.this,
						activatemode,
						hostName, hardwareId, licenseManager);
				licenceManuealActivationdialog.setVisible(true);
				updateGUIFieldsWithLicenseObject();
			}
		};
		worker.execute();
		// done() is posted to the event thread, and this method is itself running on that thread,
		// so done() cannot run until this method returns. The progress text and disabled buttons
		// set here are therefore always cleared afterwards by the finally block, never before.
		m_lblProgress.setText(Translation.getString("LicenseKeyGUI.ttc.20"));
		setEnabledActivationButtons(false);
		m_btnSelectLicense.setEnabled(false);

	}

	/**
	 * Passing false disables all three buttons. Passing true enables the auto button and enables
	 * the other two only when the manager allows them. The file button is gated by
	 * needFileForManualDeactivation in both the activation and the deactivation layout.
	 */
	private void setEnabledActivationButtons(boolean state) {
		m_btnActivateAuto.setEnabled(state);
		m_btnActivateManual.setEnabled(state && licenseManager.enableManualActivation());
		m_btnActivateFile.setEnabled(state && licenseManager.needFileForManualDeactivation());
	}

	/**
	 * Floating licenses give their token back instead of being deactivated. The error dialog
	 * appears only when deactivation did not complete and the license is still activated; any
	 * other outcome counts as a license change.
	 */
	private void deactivateActionPerformed(java.awt.event.ActionEvent evt) {

		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() {
				if (licenseManager.isFloatLicense())
					licenseManager.releaseToken(true);
				else
					licenseManager.deactivateLicense();

				return null;
			}

			@Override
			protected void done() {
				try {
					updateValidationButtonState(false);

					if (!licenseManager.isDeactivationCompleted()
							&& licenseManager.isLicenseActivated()) {
						JOptionPane.showMessageDialog(LicensingDialog.this,
								Translation.getString("LicenseKeyGUI.ttc.21")
								+ licenseManager.getLicenseActivationStatus(),
								Translation.getString("LicenseKeyGUI.ttc.22"), JOptionPane.ERROR_MESSAGE);
					} else
						s_bLicenseModified = true;

					updateGUIFieldsWithLicenseObject();
				} finally {
					m_lblProgress.setText("");
					// The buttons and key selection stay disabled while the license is still
					// activated, so a failed deactivation leaves only what the refresh below
					// re-enables.
					if (!licenseManager.isLicenseActivated()) {
						setEnabledActivationButtons(true);
						m_btnSelectLicense.setEnabled(true);
					}

					updateGUIFieldsWithLicenseObject();
				}
			}
		};
		worker.execute();
		m_lblProgress.setText(Translation.getString("LicenseKeyGUI.ttc.23"));
		setEnabledActivationButtons(false);
		m_btnSelectLicense.setEnabled(false);

	}

	/**
	 * Changes only the label and icon of the validate button, not whether it is enabled. The icon
	 * is loaded again on every call.
	 */
	private void updateValidationButtonState(boolean state) {
		String path = "icons/dialogues/";
		if (state) {
			m_btnValider.setText(Translation.getString("LicenseKeyGUI.ttc.ButtonVALIDATE"));
			m_btnValider.setIcon(RvIconHelper.setImageIcon(path, "check_ok.png", 24));
		} else {
			m_btnValider.setText(Translation.getString("LicenseKeyGUI.ttc.48"));
			m_btnValider.setIcon(RvIconHelper.setImageIcon(path, "check_cancel.png", 24));
		}
	}

	/**
	 * Only hides the dialog, which returns control to whoever called setVisible(true). Disposal,
	 * and therefore the exit check in dispose, happens when the window close operation runs or
	 * when the owner disposes the dialog. An UNDEFINED license version produces an error message
	 * before hiding.
	 */
	private void validateAndCloseDialog() {
		if (RvAppState.getCurrent() != null)
			RvAppState.getCurrent().manageApplicationKeyEvents();

		if (licenseManager.getLicenseVersion() == LicenceVersion.UNDEFINED) {
			// no standard license found
			MySurveyLicenceUtility.displayErrorMessageAboutLicense(this);
		}

		this.setVisible(false);
	}

	/**
	 * Does nothing unless the static modified flag is set. Otherwise it tells the user a restart
	 * follows, then asks the running core to relaunch when an application state and a core are
	 * available.
	 */
	private void relaunchIfNecessary() {

		if (!isLicenseModified())
			return;

		String msg;

		boolean bForceRestart = true;
		if (bForceRestart) {
			msg = Translation.getString("LicenseKeyGUI.ttc.licRestart");
			JOptionPane.showMessageDialog(this, msg, Translation.getString("LicenseKeyGUI.ttc.licenceUpdate1"),
					JOptionPane.INFORMATION_MESSAGE);
		} else {
			msg = Translation.getString("LicenseKeyGUI.ttc.licAskRestart");

			int iRes = JOptionPane.showOptionDialog(this, msg,
					Translation.getString("LicenseKeyGUI.ttc.licenceUpdate1"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE, null, null, null);

			if (iRes != JOptionPane.NO_OPTION)
				return;
		}

		MySurveyAppState current = MySurveyAppState.getCurrent();
		MySurvey_Core core = current == null ? null : current.getCore();
		if (core != null)
			core.relaunch();
	}

	/**
	 * Content pane rows in MigLayout order: row 0 holds the logo, row 1 the license panel, row 2
	 * the user panel, row 3 a hidden checkbox and row 4 the buttons. The license manager must
	 * already be set because the bottom button panel queries it.
	 */
	private void createPanelLayout() {
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(Translation.getString("LicenseKeyGUI.ttc.27")); // $NON-NLS-1$

		getContentPane().setLayout(new MigLayout("", "[426.00,grow]", "[][pref!,grow][][20px:n][bottom]"));

		JPanel pnlLogo = new JPanel();
		pnlLogo.setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
		pnlLogo.setLayout(new MigLayout("ins 0", "[grow]", "[pref!,grow][]"));

		JLabel label = new JLabel("");
		BufferedImage bufImage = RvIconHelper.getBufIconResourceInAPP("icons/logo_mysurvey_licence.png");

		if (bufImage != null)
			label.setIcon(new ImageIcon(bufImage));
		pnlLogo.add(label, "cell 0 0 1 2,alignx left,growy");

		getContentPane().add(pnlLogo, "cell 0 0,grow");

		JCheckBox cbxDisplaynoMore = new JCheckBox(Translation.getString("LicensingDialog.chckbxNewCheckBox.text_1")); // $NON-NLS-1$
		getContentPane().add(cbxDisplaynoMore, "cell 0 3");
		cbxDisplaynoMore.setVisible(false);

		createLicenseInfosPanel();
		createUserInfosPanel();
		createBottomButtonsPanel();

	}

	private void createLicenseInfosPanel() {
		m_licenseInfosPanel = new JPanel();
		m_licenseInfosPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), Translation.getString("LicenseKeyGUI.ttc.28"), TitledBorder.LEADING, TitledBorder.TOP, null)); // $NON-NLS-1$
		// The first column is pinned to 110 pixels at minimum, preferred and maximum size, so
		// labels line up with the same column in the details panel.
		m_licenseInfosPanel.setLayout(new MigLayout("", "[110px:110px:110px][306.00,grow]", "[20px:n][][]"));

		JLabel licenseTypeLabel = new JLabel(Translation.getString("LicenseKeyGUI.ttc.33")); // $NON-NLS-1$
		m_licenseInfosPanel.add(licenseTypeLabel, "cell 0 0,alignx left");

		m_lblLicenseType = new JLabel();
		m_lblLicenseType.setFont(new Font("Tahoma", Font.BOLD, 14));
		m_licenseInfosPanel.add(m_lblLicenseType, "cell 1 0,grow");

		JLabel licenseVersionLabel = new JLabel(Translation.getString("LicenseKeyGUI.ttc.34"));
		m_licenseInfosPanel.add(licenseVersionLabel, "cell 0 1,alignx left");

		m_txtLicenseDescription = new JTextField();
		m_txtLicenseDescription.setEnabled(false);
		m_txtLicenseDescription.setEditable(false);
		m_txtLicenseDescription.setColumns(10);
		m_licenseInfosPanel.add(m_txtLicenseDescription, "cell 1 1,growx");
		createLicenseDetailsPanel();

		getContentPane().add(m_licenseInfosPanel, "hidemode 3,cell 0 1,growx,aligny top");

	}

	private void createLicenseDetailsPanel() {
		m_licenseDetailsPanel = new JPanel();
		// Grid of the details panel: rows 0 to 3 hold read-only fields spanning columns 1 to 3,
		// row 4 the three activation buttons, and row 5 the progress label. The panel must be
		// assigned before createLicenceActivationButtons, which adds to it.
		m_licenseDetailsPanel.setLayout(new MigLayout("ins 0", "[110px:110px:110px][14.00px,fill][128.00px][grow]", "[][][][][47.00px:n][]"));
		JLabel lblLicenseStatus = new JLabel();
		lblLicenseStatus.setText(Translation.getString("LicenseKeyGUI.ttc.35"));
		m_licenseDetailsPanel.add(lblLicenseStatus, "cell 0 0");

		m_txtLicenseStatus = new JTextField();
		m_txtLicenseStatus.setEditable(false);
		m_licenseDetailsPanel.add(m_txtLicenseStatus, "cell 1 0 3 1,grow");

		JLabel lblLicenseLimitDate = new JLabel();
		lblLicenseLimitDate.setText(Translation.getString("LicenseKeyGUI.ttc.36"));
		m_licenseDetailsPanel.add(lblLicenseLimitDate, "cell 0 1");

		m_txtLicenseLimitDate = new JTextField();
		m_txtLicenseLimitDate.setEditable(false);

		m_licenseDetailsPanel.add(m_txtLicenseLimitDate, "cell 1 1 3 1,grow");

		JLabel idLabel = new JLabel();
		idLabel.setText(Translation.getString("LicenseKeyGUI.ttc.37"));
		m_licenseDetailsPanel.add(idLabel, "cell 0 2,alignx left");

		m_txtLicenseID = new JTextField();
		m_txtLicenseID.setFont(new Font("Tahoma", Font.PLAIN, 11));
		m_txtLicenseID.setEditable(false);
		m_licenseDetailsPanel.add(m_txtLicenseID, "cell 1 2 3 1,growx");

		JLabel pathLabel = new JLabel();
		pathLabel.setText(Translation.getString("LicenseKeyGUI.ttc.38"));
		m_licenseDetailsPanel.add(pathLabel, "cell 0 3,alignx left");

		m_txtLicensepath = new JTextField();
		m_txtLicensepath.setFont(new Font("Tahoma", Font.ITALIC, 10));
		m_txtLicensepath.setEditable(false);
		m_licenseDetailsPanel.add(m_txtLicensepath, "cell 1 3 3 1,growx");

		createLicenceActivationButtons();

		JPanel pnlProgress = new JPanel();
		pnlProgress.setLayout(new MigLayout("ins 0", "[114.00,grow,fill]", "[grow]"));

		m_lblProgress = new JLabel();
		m_lblProgress.setForeground(Color.red);
		// A single space rather than an empty string keeps the label's height reserved before any
		// progress text appears.
		m_lblProgress.setText(" ");
		pnlProgress.add(m_lblProgress, "cell 0 0,grow");

		m_licenseDetailsPanel.add(pnlProgress, "cell 0 5 3 1,grow");

		// hidemode 3 makes the panel take no space while invisible, which changes the bounds
		// computeHeight reads.
		m_licenseInfosPanel.add(m_licenseDetailsPanel, "hidemode 3,cell 0 2 2 1,grow");

	}

	/**
	 * All three buttons start with the ACTIVATE_LICENSE command until the first refresh sets the
	 * real state. FileDrop wires files dropped on the file button to updateDropFile.
	 */
	private void createLicenceActivationButtons() {
		m_btnActivateAuto = new JButton(Translation.getString("LicenseKeyGUI.ttc.btnActivate"));

		m_btnActivateAuto.setFont(new Font("Tahoma", Font.BOLD, 11));
		m_licenseDetailsPanel.add(m_btnActivateAuto, "cell 0 4 2 1,grow");
		m_btnActivateAuto.addActionListener((evt) -> activatejButtonActionPerformed(evt));
		m_btnActivateAuto.setActionCommand(ActivationButtonAction.ACTIVATE_LICENSE.name());

		m_btnActivateManual = new JButton(Translation.getString("LicenseKeyGUI.ttc.btnActivateManually"));
		m_btnActivateManual.addActionListener((e) -> showActivationManualPerformed());
		m_btnActivateManual.setFont(new Font("Tahoma", Font.BOLD, 11));
		m_btnActivateManual.setActionCommand(ActivationButtonAction.ACTIVATE_LICENSE.name());
		m_licenseDetailsPanel.add(m_btnActivateManual, "cell 2 4,grow");

		m_btnActivateFile = new JButton(Translation.getString("LicenseKeyGUI.ttc.btnLoadActivation"));
		m_btnActivateFile.addActionListener((e) -> activateFilePerformed());
		m_btnActivateFile.setFont(new Font("Tahoma", Font.BOLD, 11));
		m_btnActivateFile.setActionCommand(ActivationButtonAction.ACTIVATE_LICENSE.name());
		new FileDrop(m_btnActivateFile, this::updateDropFile);

		m_licenseDetailsPanel.add(m_btnActivateFile, "cell 3 4,grow");
	}

	/**
	 * In deactivation mode, the manager's text file on disk is deleted before the dialog opens.
	 * The CRYPTLEX format gets its own subclass of the manual activation dialog. The fields are
	 * refreshed after that dialog returns.
	 */
	private void showActivationManualPerformed() {
		String hostName;
		String hardwareId;
		String s1 = "";
		boolean activatemode = m_btnActivateManual.getActionCommand().equals(ActivationButtonAction.ACTIVATE_LICENSE.name());
		hostName = m_cfgMySurvey.get_HOSTCOMPUTER_NAME();
		hardwareId = HardwareID.getHardwareIDFromHostName();

		if (!activatemode) {
			RvUtilFile.deleteFile(licenseManager.getTextFileOnDisk(false));
		}

		LicenceManualActivation_Dialog licenceManuealActivationdialog;
		if (licenseManager.getCurrentFormat() == LicenseFormat.CRYPTLEX)
			licenceManuealActivationdialog = new CryptLexManualActivationDialog(this,
					activatemode,
					hostName, hardwareId, licenseManager);
		else
			licenceManuealActivationdialog = new LicenceManualActivation_Dialog(this,
					activatemode,
					hostName, hardwareId, licenseManager);
		licenceManuealActivationdialog.setVisible(true);

		updateGUIFieldsWithLicenseObject();
	}

	/**
	 * Only one file is accepted, the all-files filter is removed, and only the activation
	 * extensions are offered.
	 */
	private void activateFilePerformed() {
		RvFileChooser fdialog;
		fdialog = new RvFileChooser();
		fdialog.setMultiSelectionEnabled(false);
		fdialog.setDialogTitle(Translation.getString("LicenseKeyGUI.ttc.42"));
		fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
		

		fdialog.setAcceptAllFileFilterUsed(false);
		fdialog.setDialogType(JFileChooser.OPEN_DIALOG);

		fdialog.addChoosableFileFilter(	new FileNameExtensionFilter(Translation.getString("LicenseKeyGUI.ttc.43"), RvFileExt.getExts(s_activationFileExts)));

		File fileSelection = null;
		boolean canceledDialog = false;
		// Shows the chooser again if it was approved but returned no file; cancel or error ends
		// the loop.
		while (!canceledDialog && fileSelection == null) {
			int returnVal = fdialog.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				fileSelection = fdialog.getSelectedFile();

			} else {
				canceledDialog = true;
			}

		}
		if (!canceledDialog) {
			fileSelection = fdialog.getSelectedFile();

			// Loading then refreshing mirrors updateDropFile: the file goes to the manager and an
			// error is shown when the license is still not activated afterwards.
			licenseManager.loadFile(fileSelection);
			updateGUIFieldsWithLicenseObject();
			if (!licenseManager.isLicenseActivated()) {
				String msg = Translation.getString("LicenseKeyGUI.ttc.licError1") + licenseManager.getLicenseActivationStatus() + "\r\n";
				JOptionPane.showMessageDialog(this, msg, Translation.getString("LicenseKeyGUI.ttc.licError0"), JOptionPane.ERROR_MESSAGE);
			}
		}

	}

	private void createBottomButtonsPanel() {
		m_pnlButtons = new JPanel();
		m_pnlButtons.setLayout(new MigLayout("ins 0", "[grow][grow]", "[37.00,grow]"));

		m_btnSelectLicense = new JButton();
		m_btnSelectLicense.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "key-icon.png", 24));
		m_btnSelectLicense.setText(Translation.getString("LicenseKeyGUI.ttc.49"));
		// On-premise licenses start with key selection disabled; the activation worker's finally
		// block enables it again later.
		m_btnSelectLicense.setEnabled(!licenseManager.isOnPremiseLicense());
		m_btnSelectLicense.addActionListener(	this::changeProductKeyButtonClick
		);
		// flowx with both buttons placed in cell 1 0 puts them side by side in the right-hand
		// column, leaving column 0 empty.
		m_pnlButtons.add(m_btnSelectLicense, "flowx,cell 1 0,grow");

		m_btnValider = new JButton(Translation.getString("LicenseKeyGUI.ttc.48"));
		m_btnValider.addActionListener((e) -> validateAndCloseDialog());

		m_btnValider.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png", 24));
		m_pnlButtons.add(m_btnValider, "cell 1 0,grow");

		getContentPane().add(m_pnlButtons, "cell 0 4,growx,aligny bottom");

	}

	/**
	 * All three fields are read-only and filled from the manager's user fields by
	 * updateGUIWithLicenseStatus, or cleared when there is no license.
	 */
	private void createUserInfosPanel() {
		m_userInfosPanel = new JPanel();
		m_userInfosPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), Translation.getString("LicenseKeyGUI.ttc.29"), TitledBorder.LEADING, TitledBorder.TOP, null)); // $NON-NLS-1$
		m_userInfosPanel.setLayout(new MigLayout("", "[52.00px][grow]", "[20px][20px][20px]")); // $NON-NLS-1$;

		JLabel nameLabel = new JLabel();
		nameLabel.setText(Translation.getString("LicenseKeyGUI.ttc.30")); // $NON-NLS-1$
		m_txtName = new JTextField();
		m_txtName.setEditable(false);
		m_userInfosPanel.add(nameLabel, "cell 0 0,alignx left,aligny center"); // $NON-NLS-1$
		m_userInfosPanel.add(m_txtName, "cell 1 0,growx,aligny top"); // $NON-NLS-1$

		JLabel emailLabel = new JLabel();
		emailLabel.setText(Translation.getString("LicenseKeyGUI.ttc.31")); // $NON-NLS-1$
		m_txtEmail = new JTextField();
		m_txtEmail.setEditable(false);
		m_userInfosPanel.add(emailLabel, "cell 0 1,alignx left,aligny center"); // $NON-NLS-1$
		m_userInfosPanel.add(m_txtEmail, "cell 1 1,growx,aligny top"); // $NON-NLS-1$

		JLabel companyLabel = new JLabel();
		companyLabel.setText(Translation.getString("LicenseKeyGUI.ttc.32")); // $NON-NLS-1$
		m_txtCompany = new JTextField();
		m_txtCompany.setEditable(false);
		m_userInfosPanel.add(companyLabel, "cell 0 2,alignx left,aligny center"); // $NON-NLS-1$
		m_userInfosPanel.add(m_txtCompany, "cell 1 2,growx,aligny top"); // $NON-NLS-1$

		getContentPane().add(m_userInfosPanel, "hidemode 3,cell 0 2,growx,aligny top"); // $NON-NLS-1$

	}

	/**
	 * Only the first dropped file is used and any others are ignored. A null or empty drop, or a
	 * first file whose extension is not listed in s_activationFileExts, returns without touching
	 * the manager.
	 */
	private void updateDropFile(File[] sDropFiles) {
		if (RvUtil.isNullOrEmpty(sDropFiles))
			return;
		File dropFile = sDropFiles[0];

		if (!s_activationFileExts.contains(RvFileExt.getExtension(dropFile)))
			return;

		licenseManager.loadFile(dropFile);
		updateGUIFieldsWithLicenseObject();
		if (!licenseManager.isLicenseActivated()) {
			String msg = Translation.getString("LicenseKeyGUI.ttc.licError1") + licenseManager.getLicenseActivationStatus() + "\r\n";
			JOptionPane.showMessageDialog(this, msg, Translation.getString("LicenseKeyGUI.ttc.licError0"), JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * Names of these constants are stored as button action commands.
	 */
	private enum ActivationButtonAction
	{
		NONE,
		ACTIVATE_LICENSE,
		DEACTIVATE_LICENSE,
		;
		/**
		 * Exact, case-sensitive match on the constant name: "DEACTIVATE_LICENSE" gives
		 * DEACTIVATE_LICENSE, while null, "" or "deactivate_license" give NONE, so an unknown
		 * command makes activatejButtonActionPerformed do nothing.
		 */
		public static ActivationButtonAction fromString(String txt) {
			if (txt==null || txt.isEmpty())
				return NONE;
			for(ActivationButtonAction action:ActivationButtonAction.values()) {
				if (action.name().equals(txt))
					return action;
			}
			return NONE;
		}
	}

}
