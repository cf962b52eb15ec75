package unnamed;

import java.io.File;
import java.util.List;

import javafx.stage.FileChooser.ExtensionFilter;

import util.IFileChooser;

/**
 * The files picked in a file dialog (none when cancelled) and the filter that was selected.
 */
public class FileChooserResult extends IFileChooser.FileSelectionResult {

	public FileChooserResult(List<File> files, ExtensionFilter selectedFilter) {
		super(files, selectedFilter);
	}

	public FileChooserResult(IFileChooser.FileSelectionResult result) {
		super(result.getSelectedFiles(), result.getSelectedFilter());
	}

	/** True when the user picked at least one file. */
	public boolean isApproved() {
		return isValid();
	}

	public boolean isConfirmed() {
		return isValid();
	}

	public File getSelectedFile() {
		return getFile();
	}

	public List<File> getFiles() {
		return getSelectedFiles();
	}
}
