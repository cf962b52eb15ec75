/*
 * Shows an application-modal dialog in which the user picks the folder for project configurations,
 * and a fixed subfolder name is always appended to the choice. The dialog opens with the admin
 * configuration's documents path plus that subfolder. On validation the folder is created if it is
 * missing, written back to the configuration and saved, and the dialog is hidden. After the dialog
 * closes, callers read the public selectedPath field: it is null on cancel or window close and
 * holds the saved folder on success.
 */
package dialogs;

import admin.DataHelper;
import admin.MySurveyAdminConfiguration;

import components.pathPanel.SystemFolderPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import util.resource.Rv_Resourceloader;

public class PromptSaveFolder_Dialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private SystemFolderPanel systemFolderPanel_AdminModuleSavePath;
	/**
	 * Shared with the caller; applyModifications writes the new documents path into it and saves
	 * it.
	 */
	private MySurveyAdminConfiguration mySurveyAdminConfig; // Administrator configuration input storage
	private Component parentWindow = null;
	private JDialog thisWindow = null;
	/**
	 * Result read by the caller after the dialog hides; it is null unless validation succeeded.
	 */
	public Path selectedPath = null;
	/**
	 * Subfolder name that formatDefaultPath appends to both the initial path and the user's
	 * choice.
	 */
	String autoAddedPath = "";

	public PromptSaveFolder_Dialog(Window parent, MySurveyAdminConfiguration myAdmConfig, String addPathFolder) {
		super(parent, ModalityType.APPLICATION_MODAL);
		setResizable(false);
		mySurveyAdminConfig = myAdmConfig;
		parentWindow = parent;
		thisWindow = this;
		autoAddedPath = addPathFolder;

		setIconImage(Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getmySurveyIconPath()));
		this.setTitle("MySurveyAdmin - Choix du dossier de sauvegarde des configurations de projets");
		
		// Closing the window counts as a cancel, so selectedPath is reset to null rather than
		// keeping any earlier value.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				discardAndCloseDialog();
			}
		});
		setBounds(100, 100, 762, 266);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new MigLayout("", "[425px,grow]", "[::80px,grow][58px,grow]"));

		{
			JLabel lblNewLabel = new JLabel("Dossier de stockage des configurations de projets");
			lblNewLabel.setFont(new Font("Tahoma", Font.BOLD, 14));
			lblNewLabel.setVerticalAlignment(SwingConstants.TOP);
			contentPanel.add(lblNewLabel, "cell 0 0,aligny center");
		}

		{
			systemFolderPanel_AdminModuleSavePath = new SystemFolderPanel(
					thisWindow,
					null,
					null, String.format("Dossier (le sous-dossier %s sera ajouté automatiquement à votre sélection) : ", autoAddedPath),
					"",
					"Emplacement de sauvegarde des paramètres",
					false,
					false, true);
			contentPanel.add(systemFolderPanel_AdminModuleSavePath, "cell 0 1,growx,aligny top");

			// Seeds the panel with the stored documents path, not adding the subfolder when the
			// path already ends with it.
			Path path = formatDefaultPath(mySurveyAdminConfig.get_USER_DOCUMENTSPATH(), autoAddedPath);
			systemFolderPanel_AdminModuleSavePath.set_selectedPath(path);
		}

		{
			JPanel buttonPane = new JPanel();
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			buttonPane.setLayout(new MigLayout("", "[47px,grow][]", "[40px:40px]"));
			{	// Validate button
				JButton btn_ok = new JButton("Valider");
				btn_ok.setFont(new Font("Tahoma", Font.BOLD, 11));
				btn_ok.setSize(200, 30);
				btn_ok.addActionListener(event ->  {
					applyModifications();
				});
				btn_ok.setActionCommand("OK");
				buttonPane.add(btn_ok, "flowx,cell 0 0,grow");
				btn_ok.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/check_ok_small.png")));
				// Makes Enter trigger validation.
				getRootPane().setDefaultButton(btn_ok);
			}
			{	// Close button
				JButton btn_cancel = new JButton("Annuler");
				btn_cancel.addActionListener(event ->  {
					discardAndCloseDialog();
				});
				btn_cancel.setActionCommand("Cancel");
				btn_cancel.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/check_cancel_small.png")));
				buttonPane.add(btn_cancel, "cell 1 0,alignx center,growy");
			}
		}

		// center on the parent window
		this.setLocationRelativeTo(parent);
	}

	/**
	 * Only hides the dialog rather than disposing it, so a modal setVisible(true) in the caller
	 * returns and selectedPath can still be read.
	 */
	private void discardAndCloseDialog() {
		selectedPath = null;
		thisWindow.setVisible(false);
	}

	/**
	 * Path.endsWith compares whole name elements, so "docs/cfg" with "cfg" is returned unchanged,
	 * while "docs" becomes "docs/cfg" and "docs/mycfg" becomes "docs/mycfg/cfg".
	 */
	public static Path formatDefaultPath(Path path, String addFolderName) {
		if (path.endsWith(addFolderName)) {
			return path;
		} else {
			return path.resolve(addFolderName);
		}
	}

	private void applyModifications() {
		Path path = formatDefaultPath(
				systemFolderPanel_AdminModuleSavePath.get_selectedPath(), autoAddedPath);
		File f = path.toFile();
		// mkdirs also creates missing parents; if it fails, a warning is shown and the method
		// returns with the dialog still open and selectedPath unchanged.
		if (!f.exists()) {
			// Try to create the missing folder.
			boolean success = f.mkdirs();
			if (!success) {
				JOptionPane.showMessageDialog(thisWindow, "Le chemin indiqué n'existe pas.\nImpossible de sauvegarder à cet emplacement.",
						"Erreur : Option invalide", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		selectedPath = path;
		mySurveyAdminConfig.set_USER_DOCUMENTSPATH(path);
		// Reloads the panel from the configuration so the displayed path is the stored one,
		// including the appended subfolder.
		systemFolderPanel_AdminModuleSavePath.set_selectedPath(
				mySurveyAdminConfig.get_USER_DOCUMENTSPATH());
		// Save the user configuration
		DataHelper.save_UserConfigurationFile(thisWindow, mySurveyAdminConfig);
		// And we hide the window
		thisWindow.setVisible(false);
	}

}
