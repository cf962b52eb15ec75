/*
 * Converts every chooser call to util.IFileChooser select modes and JavaFX extension filters, then
 * hands it to JFXFileChooser. showDialog is the central path, with show and the file-returning
 * choose as plain aliases; openFile and showChooser take one file from it, and saveFile defers the
 * dialog to a SaveRequest. The status text is separate state, kept volatile so a write on one
 * thread is seen by readers on another.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import util.IFileChooser.SelectMode;
import util.RvTranslation;
import util.browser.JFXFileChooser;

/**
 * Opens the system file dialogs (through JavaFX) for the program's choosers: modes given as
 * ChooserMode or any enum with the constants OPEN_ONE, OPEN_MULTIPLE and SAVE_ONE, or as a
 * JFileChooser selection mode; filters as JavaFX, Swing or program name filters.
 */
public final class FileDialogs {
	/**
	 * Never null, because setStatus stores an empty string in place of null.
	 */
	private static volatile String status = "";

	/** A save dialog prepared by saveFile, opened by show. */
	public static final class SaveRequest {
		private final SelectMode mode;
		private final File dir;
		private final String fileName;
		private final List<ExtensionFilter> filters;

		SaveRequest(SelectMode mode, File dir, String fileName, List<ExtensionFilter> filters) {
			this.mode = mode;
			this.dir = dir;
			this.fileName = fileName;
			this.filters = filters;
		}

		/** The chosen file, or null when cancelled. */
		public File show() {
			// The title comes from the mode, and no filter is preselected.
			return JFXFileChooser.showFileChooser(mode, dir, fileName, filters, null, mode.getTitle()).getFile();
		}
	}

	private FileDialogs() {
	}

	/** The status text shown while a dialog is open. */
	public static String getStatus() {
		return status;
	}

	public static void setStatus(String text) {
		status = text == null ? "" : text;
	}

	public static FileChooserResult showDialog(Enum<?> mode, File dir, String fileName, List<?> filters,
			Object selectedFilter, RvTranslation title) {
		SelectMode select = toSelectMode(mode);
		List<ExtensionFilter> fx = toFx(filters);
		// The preselected filter goes through the same conversion. If it converts to nothing, for
		// example because it is a filter of an unsupported type, no filter is preselected.
		ExtensionFilter format = selectedFilter == null ? null : toFx(List.of(selectedFilter)).stream().findFirst().orElse(null);
		// A null title falls back to the mode's own title.
		return new FileChooserResult(JFXFileChooser.showFileChooser(select, dir, fileName, fx, format,
				title != null ? title : select.getTitle()));
	}

	public static FileChooserResult show(Enum<?> mode, File dir, String fileName, List<?> filters,
			Object selectedFilter, RvTranslation title) {
		return showDialog(mode, dir, fileName, filters, selectedFilter, title);
	}

	public static FileChooserResult choose(Enum<?> mode, File dir, String fileName, List<?> filters,
			Object selectedFilter, RvTranslation title) {
		return showDialog(mode, dir, fileName, filters, selectedFilter, title);
	}

	/** Chooses a folder. */
	public static File choose(Enum<?> mode, File dir, RvTranslation title) {
		return JFXFileChooser.showDirectoryChooser(toSelectMode(mode), dir, title);
	}

	public static SaveRequest saveFile(Enum<?> mode, File dir, String fileName, List<?> filters) {
		return new SaveRequest(toSelectMode(mode), dir, fileName, toFx(filters));
	}

	public static File openFile(Enum<?> mode, File dir, RvTranslation title) {
		// Opens the full dialog without filters or a proposed name and keeps only the file of its
		// result.
		return showDialog(mode, dir, null, null, null, title).getFile();
	}

	/** A folder for JFileChooser.DIRECTORIES_ONLY, otherwise one file. */
	public static File showChooser(int selectionMode, File dir, RvTranslation title) {
		// Every other selection mode, FILES_AND_DIRECTORIES included, opens a single-file dialog.
		if (selectionMode == JFileChooser.DIRECTORIES_ONLY) {
			return JFXFileChooser.showDirectoryChooser(SelectMode.OPEN_ONE, dir, title);
		}
		return showDialog(ChooserMode.OPEN_ONE, dir, null, null, null, title).getFile();
	}

	public static FileChooserResult showFilteredChooser(int selectionMode, File dir, List<ExtensionFilter> filters) {
		// selectionMode is not read: this always opens one file with the given filters, and
		// because the title is null, the mode's title is shown.
		return showDialog(ChooserMode.OPEN_ONE, dir, null, filters, null, null);
	}

	private static SelectMode toSelectMode(Enum<?> mode) {
		// A null mode means OPEN_ONE. Any other enum is matched by constant name, so one whose
		// name is missing from SelectMode makes valueOf throw IllegalArgumentException.
		return mode == null ? SelectMode.OPEN_ONE : SelectMode.valueOf(mode.name());
	}

	private static List<ExtensionFilter> toFx(List<?> filters) {
		List<ExtensionFilter> result = new ArrayList<>();
		// A null list gives an empty list, so callers never receive null.
		if (filters == null) {
			return result;
		}
		for (Object filter : filters) {
			// A NameFilter is unwrapped first, so the filter it holds goes through the two checks
			// below.
			if (filter instanceof NameFilter) {
				filter = ((NameFilter) filter).getFilter();
			}
			if (filter instanceof ExtensionFilter) {
				result.add((ExtensionFilter) filter);
			} else if (filter instanceof FileNameExtensionFilter) {
				// The bare extensions of a Swing filter become glob patterns: extensions csv and
				// txt give *.csv and *.txt under the same description.
				FileNameExtensionFilter swing = (FileNameExtensionFilter) filter;
				List<String> patterns = new ArrayList<>();
				for (String ext : swing.getExtensions()) {
					patterns.add("*." + ext);
				}
				result.add(new ExtensionFilter(swing.getDescription(), patterns));
			}
		}
		// Filters of any other type were dropped, so the result can be shorter than the input.
		return result;
	}
}
