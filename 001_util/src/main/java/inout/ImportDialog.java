package inout;

import app.appstate.RvAppState;

import io.files.GroupFileFormat;
import io.project.IRvProject;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.stage.FileChooser;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import util.IFileChooser;
import util.RvTranslation;
import util.RvUtilFile;
import util.browser.JFXFileChooser;
import util.gen.RvUtil;

/**
 * Import dialog
 *
 */
public abstract class ImportDialog extends JDialog {

	private static final long serialVersionUID = -5460344758856904363L;

	/** Vector containing the List files */
	@NotNull
	public List<File> getFiles() {
		return m_vFiles;
	}

	/** Application state */
	@NotNull
	protected RvAppState m_appState; // inheriting class needs direct access... yuck

	/** Array of selected files */
	@NotNull
	protected List<File> m_vFiles = new ArrayList<>();

	/**
	 * Constructor
	 *
	 * @param frame
	 *            The position of the dialog box will be set relative to the frame.
	 * @param as
	 *            Application state
	 */
	protected ImportDialog(Window frame, RvAppState as) {
		// Application-modal, so every other window is blocked while importing.
		super(frame, Dialog.ModalityType.APPLICATION_MODAL);
		m_appState = Objects.requireNonNull(as);
	}

	/** Get list of valid extensions for open/save */
	@Nullable
	public abstract List<FileChooser.ExtensionFilter> getFilters();

	/** How to select files */
	@NotNull
	public abstract IFileChooser.SelectMode getOpenMode();

	/** Persistent path */
	@Nullable
	public abstract File getPersistentPath();

	/** Set persistent path */
	protected abstract boolean setPersistentPath(@Nullable File file);

	/** Persistent format */
	@Nullable
	public abstract FileChooser.ExtensionFilter getPersistentFormat();

	/** Set persistent format */
	protected abstract boolean setPersistentFormat(@Nullable FileChooser.ExtensionFilter filter);

	protected RvTranslation getTitleTranslation() {
		return null;
	}

	/** Allow a wildcard filter ? */
	protected boolean allowAny() {
		return true;
	}

	/**
	 * Let the user choose the files to import
	 */
	public boolean chooseFiles() {

		// FILTERS
		List<FileChooser.ExtensionFilter> filters = getFilters();
		// Adds a catch-all filter to the list from getFilters; this expects that list to be
		// non-null.
		if (allowAny())
			IFileChooser.createFilterAny(filters);

		// MULTI-SELECTION
		IFileChooser.FileSelectionResult selection = JFXFileChooser.showFileChooser(getOpenMode(), getPersistentPath(),
				"", filters, getPersistentFormat(), getTitleTranslation());

		// Keep the selected files that can be imported
		if (selection != null && selection.isValid()) {
			// Files that cannot be imported are skipped one at a time, each with its own warning,
			// while the importable ones are kept.
			for (File f : selection.getSelectedFiles()) {
				if (GroupFileFormat.canImport(f)) {
					m_vFiles.add(f);

					// Remember the path for next time.
					setPersistentPath(RvUtilFile.getFolder(getFiles().get(0)));
					setPersistentFormat(selection.getSelectedFilter());
				}
				else {
					final RvTranslation title = new RvTranslation("Dialog_Import.ttc.selectedFilesInvalid");
					final RvTranslation msg = new RvTranslation("Dialog_Import.ttc.selectedFilesInvalidMsg", f.getName());
					JOptionPane.showMessageDialog(m_appState.getApplicationFrame(), msg, title.toString(),
							JOptionPane.WARNING_MESSAGE);
				}
			}

			// True as soon as the selection is valid, even if every file was rejected; callers
			// should check getFiles for an empty list.
			return true;
		}

		return false;
	}

	public static File getDefaultChooseFolder(@Nullable final File folder, @NotNull final MySurveyConfiguration cm,
			@NotNull final IRvProject mainproject) {
		File folderProposed = folder;

		/* Propose the current folder if it is defined */
		if (RvUtil.isNullOrEmpty(folderProposed))
			folderProposed = cm.get_EXPORTFOLDER_PATH(mainproject).toFile();

		/*
		 * The current folder is still empty or does not exist: then use the default
		 * folder which will be in AppData or in the project (depending on
		 * user/installation setting)
		 */
		if (!folderProposed.exists())
			folderProposed = cm.get_COMPUTED_USER_PATH(mainproject, false).toFile();

		return folderProposed;
	}
}
