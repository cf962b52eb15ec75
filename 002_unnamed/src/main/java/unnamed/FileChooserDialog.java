package unnamed;

import java.awt.Window;
import java.io.File;
import java.util.List;

import app.appstate.RvAppState;
import javafx.stage.FileChooser;
import rv3D.Nullable;
import util.IFileChooser;
import util.gen.RvUtil;

/** Base of the dialogs that first let the user choose files (001 inout.ImportDialog, under the names used here). */
public abstract class FileChooserDialog extends inout.ImportDialog {

	private static final long serialVersionUID = 1L;

	/** Application-modal over the owner; the application state is the current one of part 001. */
	protected FileChooserDialog(Window owner, AppContext context) {
		super(owner, RvAppState.getCurrent());
	}

	public abstract ChooserMode getSelectionMode();

	@Nullable
	public abstract File getSelectedFile();

	public abstract boolean setSelectedFile(@Nullable File file);

	@Nullable
	public abstract FileChooser.ExtensionFilter getSelectedFilter();

	protected abstract boolean setSelectedFilter(@Nullable FileChooser.ExtensionFilter filter);

	protected LocalizedMessage getEmptyMessage() {
		return null;
	}

	/** Lets the user choose the files (see {@link #chooseFiles()}); true once the selection is valid. */
	public boolean hasSelection() {
		return chooseFiles();
	}

	/** The folder the chooser starts in: the given one, else the project's output folder, else the user's data folder. */
	public static File chooseFiles(@Nullable File folder, AppDirectories settings, ProjectInfo2 project) {
		File proposed = folder;
		if (RvUtil.isNullOrEmpty(proposed)) {
			proposed = settings.getOutputPath(project).toFile();
		}
		if (!proposed.exists()) {
			proposed = settings.getDataDirectory().toFile();
		}
		return proposed;
	}

	@Override
	public IFileChooser.SelectMode getOpenMode() {
		return IFileChooser.SelectMode.valueOf(getSelectionMode().name());
	}

	@Override
	public File getPersistentPath() {
		return getSelectedFile();
	}

	@Override
	protected boolean setPersistentPath(File file) {
		return setSelectedFile(file);
	}

	@Override
	public FileChooser.ExtensionFilter getPersistentFormat() {
		return getSelectedFilter();
	}

	@Override
	protected boolean setPersistentFormat(FileChooser.ExtensionFilter filter) {
		return setSelectedFilter(filter);
	}

	@Override
	protected util.RvTranslation getTitleTranslation() {
		return getEmptyMessage();
	}
}
