/*
 * Builds the admin module's main tab: title labels, a licence sub-panel, an options area holding a
 * folder picker for where admin settings are saved, and a bar of action buttons. Every button
 * routes through manageActionButtons, which runs the save, cancel, quit or edit step and then
 * enables or disables the options area and the parent window's tabs according to edit mode.
 * initializePanel must run after construction and before any button or folder event, because the
 * listeners and manageActionButtons dereference the configuration and parent window it sets. The
 * somechangesExist flag decides whether leaving asks for confirmation.
 */
package panels;

import admin.AdminProject_Dialog;
import admin.DataHelper;
import admin.MySurveyAdminConfiguration;

import components.pathPanel.FolderPanelAdapter;
import components.pathPanel.FolderPanelEvent;
import components.pathPanel.SystemFolderPanel;

import dialogs.PromptSaveFolder_Dialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;

import javax.swing.ButtonModel;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import util.components.RvUtilComponent;

public class Panel_AdminModuleMain extends JPanel {
	private static final long serialVersionUID = 1L;

	private MySurveyAdminConfiguration mySurveyAdminConfig = null;

	private AdminProject_Dialog mainWindow = null;

	private Panel_AdminModuleLicence panel_AdminModuleLicence;
	private SystemFolderPanel systemFolderPanel_AdminModuleSavePath;

	private Panel_ActionButtons panel_actions;
	private JPanel panel_Options;

	/**
	 * Raised only by the folder listener and cleared only by a successful save.
	 */
	private boolean somechangesExist = false;

	public Panel_AdminModuleMain(Window parent) {
		setLayout(new MigLayout("", "[grow]", "[][][grow][]"));

		JPanel panel_ModuleAdminTitre = new JPanel();
		this.add(panel_ModuleAdminTitre, "cell 0 0,grow");
		panel_ModuleAdminTitre.setLayout(new MigLayout("", "[grow]", "[22px][14px][][10px:n]"));

		JLabel lblNewLabel_5 = new JLabel("Module d'administration de MySurvey");
		lblNewLabel_5.setHorizontalAlignment(SwingConstants.CENTER);
		lblNewLabel_5.setFont(new Font("Tahoma", Font.BOLD, 18));
		panel_ModuleAdminTitre.add(lblNewLabel_5, "cell 0 0,alignx left,aligny center");

		JLabel lb_AdminModuleVersion = new JLabel("version : ");
		panel_ModuleAdminTitre.add(lb_AdminModuleVersion, "cell 0 1,alignx left,aligny center");

		JLabel lb_applicationpath = new JLabel("Emplacement du logiciel:");
		panel_ModuleAdminTitre.add(lb_applicationpath, "cell 0 2");

		panel_AdminModuleLicence = new Panel_AdminModuleLicence(parent);
		this.add(panel_AdminModuleLicence, "cell 0 1,grow");

		panel_Options = new JPanel();
		panel_Options.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Options du module d'administrattion", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		this.add(panel_Options, "cell 0 2,grow");
		panel_Options.setLayout(new MigLayout("", "[grow]", "[]"));

		systemFolderPanel_AdminModuleSavePath = new SystemFolderPanel(this,
				null,
				null,
				"Emplacement de sauvegarde des métadonnées du module Admin",
				"",
				"Emplacement de sauvegarde des paramètres", false, false, true);
		panel_Options.add(systemFolderPanel_AdminModuleSavePath, "cell 0 0,grow");

		// Flags a change when the chosen folder differs from the stored one
		systemFolderPanel_AdminModuleSavePath.addFolderPanelListener(new FolderPanelAdapter() {
			@Override
			public void fieldsModified(FolderPanelEvent e) {
				// Both sides go through formatDefaultPath with the upper-cased current product
				// name, so the picked folder and the stored one are compared in the same formatted
				// form.
				Path selectedPath = PromptSaveFolder_Dialog.formatDefaultPath(
						systemFolderPanel_AdminModuleSavePath.get_selectedPath(),
						mySurveyAdminConfig.getLicenseManager().getCurrentProduct().toString().toUpperCase());
				Path defaultPath = PromptSaveFolder_Dialog.formatDefaultPath(
						mySurveyAdminConfig.get_USER_DOCUMENTSPATH(),
						mySurveyAdminConfig.getLicenseManager().getCurrentProduct().toString().toUpperCase());

				// The flag is only raised here; picking the stored folder again afterwards does
				// not lower it.
				if (!selectedPath.equals(defaultPath))
					somechangesExist = true;
			}
		});

		panel_actions = new Panel_ActionButtons(this);
		panel_actions.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));

		panel_actions.m_EditMode.addActionListener(event -> {
			manageActionButtons(panel_actions.m_EditMode);
		});
		panel_actions.m_Quit.addActionListener(event -> {
			manageActionButtons(panel_actions.m_Quit);
		});
		panel_actions.m_Save.addActionListener(event -> {
			manageActionButtons(panel_actions.m_Save);
		});
		panel_actions.m_Cancel.addActionListener(event -> {
			manageActionButtons(panel_actions.m_Cancel);
		});

		// Both button groups start hidden; choosePanelToDisplay, called at the end of
		// manageActionButtons, decides which one to show.
		panel_actions.panel_EditButtons.setVisible(false);
		panel_actions.panel_ApplyButtons.setVisible(false);

		this.add(panel_actions, "cell 0 3,grow");

		// Construction ends with no pending change, whatever the steps above did to the flag.
		somechangesExist = false;
	}

	public void initializePanel(AdminProject_Dialog parentWindow, MySurveyAdminConfiguration adminConfig) {
		this.mainWindow = parentWindow;
		this.mySurveyAdminConfig = adminConfig;

		// A null sender skips the switch and only refreshes the enabled state and visible buttons;
		// it needs mainWindow and mySurveyAdminConfig, so it must follow the two assignments
		// above.
		manageActionButtons(null);

		systemFolderPanel_AdminModuleSavePath.set_systemFolders(
				this.mySurveyAdminConfig.get_APPLICATION_PATH(),
				null);

		systemFolderPanel_AdminModuleSavePath.set_selectedPath(
				this.mySurveyAdminConfig.get_USER_DOCUMENTSPATH());

		panel_AdminModuleLicence.updatePanel(mySurveyAdminConfig);
	}

	public boolean isSomethingModified() {
		return somechangesExist;
	}

	/**
	 * Formats the picked folder, creating it if missing; if mkdirs fails it warns and returns,
	 * leaving the configuration, edit mode and flag unchanged. Otherwise it stores the path,
	 * writes the user configuration file, leaves edit mode and clears the flag.
	 */
	private void applyModifications() {
		Path path = PromptSaveFolder_Dialog.formatDefaultPath(
				systemFolderPanel_AdminModuleSavePath.get_selectedPath(),
				mySurveyAdminConfig.getLicenseManager().getCurrentProduct().toString().toUpperCase());

		File testpath = path.toFile();
		if (!testpath.exists()) {
			if (!testpath.mkdirs()) {
				JOptionPane.showMessageDialog(
						mainWindow,
						"Le chemin indiqué n'existe pas."
								+ "\nImpossible de sauvegarder à cet emplacement.",
						"Erreur : Option invalide", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}

		mySurveyAdminConfig.set_USER_DOCUMENTSPATH(path);
		systemFolderPanel_AdminModuleSavePath.set_selectedPath(path);

		DataHelper.save_UserConfigurationFile(mainWindow, mySurveyAdminConfig);
		panel_actions.setEditMode(false);
		somechangesExist = false;
	}

	private void cancelModifications() {
		systemFolderPanel_AdminModuleSavePath.set_selectedPath(this.mySurveyAdminConfig.get_USER_DOCUMENTSPATH());
		panel_actions.setEditMode(false);
	}

	/**
	 * result starts at 0, the value of JOptionPane.YES_OPTION, so with no change it cancels and
	 * returns true without asking. With a change only a Yes answer does; No (1) returns false and
	 * keeps edit mode.
	 */
	private boolean discardModifications() {
		int result = 0;
		if (isSomethingModified()) {
			String confirmDialog = "Voulez-vous vraiment quitter ? \r\n"
					+ "Les changements effectués ne seront pas sauvegardés. ";
			result = JOptionPane.showConfirmDialog(
					mainWindow, confirmDialog, "Quiter sans sauvegarder",
					JOptionPane.YES_NO_OPTION);
		}

		if (result == JOptionPane.YES_OPTION) {
			cancelModifications();
			return true;
		}
		return false;
	}

	/**
	 * The dialog closes only when discardModifications returns true.
	 */
	private void discardAndCloseDialog() {
		if (discardModifications()) {
			mainWindow.CloseDialog();
		}
	}

	/**
	 * Dispatches on the button's action command; "Apply" and "Save" share the save path, and an
	 * unmatched command skips straight to the refresh below.
	 */
	protected void manageActionButtons(ButtonModel sender) {
		if (sender != null) {
			switch (sender.getActionCommand()) {
				case "Apply":
				case "Save":
					applyModifications();
					break;

				case "Cancel":
					discardModifications();
					break;

				case "Quit":
					discardAndCloseDialog();
					break;

				case "Edit":
					panel_actions.setEditMode(true);
					break;
			}
		}

		// Runs after every dispatch so that the enabled state follows whatever mode the step above
		// left.
		if (panel_actions.isEditMode()) {
			mainWindow.disableTabExceptCurrent(false);

			if (panel_Options != null) {
				RvUtilComponent.setEnabledPropagate(panel_Options, true);
			}

			// In edit mode each refresh resets the picker to the formatted stored path, so after a
			// failed save it shows the stored folder again.
			Path path = PromptSaveFolder_Dialog.formatDefaultPath(
					this.mySurveyAdminConfig.get_USER_DOCUMENTSPATH(),
					mySurveyAdminConfig.getLicenseManager().getCurrentProduct().toString().toUpperCase());
			systemFolderPanel_AdminModuleSavePath.set_selectedPath(path);

		} else {
			mainWindow.disableTabExceptCurrent(true);

			if (panel_Options != null) {
				RvUtilComponent.setEnabledPropagate(panel_Options, false);
			}
		}

		// Called last, once edit mode is settled, to show the matching button group.
		panel_actions.choosePanelToDisplay();
	}
}
