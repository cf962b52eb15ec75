/*
 * Wraps a Swing chooser for one-shot modal selection: every public static helper forwards to open,
 * which builds a new chooser, sets its folder, proposed name, title, mode and filters, shows it,
 * and returns the absolute chosen path or null. choose fixes the mode to folders only with no
 * filters, while the other three differ only in argument order and pass their mode and filters
 * through. With forceExtension, a path lacking every extension of the selected filter gets that
 * filter's first extension.
 */
package unnamed;

import io.files.ExtensionFileFilter;

import java.awt.Component;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import util.RvFileChooser;
import util.RvUtilFile;

/**
 * The program's Swing file chooser, with the one-call helpers that open it for a title, a start folder
 * and a list of filters, and return the chosen path (null when cancelled).
 */
public class FileChooser extends RvFileChooser {
	private static final long serialVersionUID = 1L;

	public FileChooser() {
		super();
	}

	public FileChooser(File defaultFolder) {
		super(defaultFolder);
	}

	/** Chooses a folder. */
	public static Path choose(String title, Path currentPath, Component window) {
		return open(title, currentPath, null, window, JFileChooser.DIRECTORIES_ONLY, null, false);
	}

	public static Path showSaveAndGroup(String title, Path currentPath, String fileName, Component window, int fileMode,
			List<? extends FileFilter> filters, boolean forceExtension) {
		return open(title, currentPath, fileName, window, fileMode, filters, forceExtension);
	}

	/** The display scale is applied by the look and feel; the chooser itself needs nothing of it. */
	public static Path chooseFile(String title, Path currentPath, Component window, double displayScale, int fileMode,
			List<? extends FileFilter> filters, boolean forceExtension) {
		return open(title, currentPath, null, window, fileMode, filters, forceExtension);
	}

	public static Path showSaveDialog(String title, Component window, String fileName, Path currentPath, int fileMode,
			List<? extends FileFilter> filters, boolean forceExtension) {
		return open(title, currentPath, fileName, window, fileMode, filters, forceExtension);
	}

	private static Path open(String title, Path currentPath, String fileName, Component window, int fileMode,
			List<? extends FileFilter> filters, boolean forceExtension) {
		FileChooser chooser = new FileChooser();
		// A null folder leaves the chooser at its default start folder.
		if (currentPath != null) {
			chooser.setCurrentDirectory(currentPath.toFile());
		}
		// An empty name is skipped, so no file is preselected.
		if (fileName != null && !fileName.isEmpty()) {
			chooser.setSelectedFile(new File(fileName));
		}
		chooser.setDialogTitle(title);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(fileMode);
		// The catch-all filter is offered only when no filters are given.
		boolean noFilters = filters == null || filters.isEmpty();
		chooser.setAcceptAllFileFilterUsed(noFilters);
		if (!noFilters) {
			// Each call replaces the current filter, so the last filter of the list is the one
			// selected when the dialog opens.
			for (FileFilter filter : filters) {
				chooser.setFileFilter(filter);
			}
		}
		// Cancel, an error, or no selected file all give null.
		if (chooser.showDialog(window, title) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
			return null;
		}
		// toAbsolutePath resolves a relative path against the process's working folder.
		Path path = chooser.getSelectedFile().toPath().toAbsolutePath();
		// Only an ExtensionFileFilter tells which extensions it expects; with any other selected
		// filter the path is returned as chosen.
		if (forceExtension && chooser.getFileFilter() instanceof ExtensionFileFilter) {
			util.images.IRvFileExt[] extensions = ((ExtensionFileFilter) chooser.getFileFilter()).getExtensions();
			// A path already ending in any of the filter's extensions is returned unchanged. A
			// path with none of them gets the first listed extension through ensureExtension.
			if (extensions.length > 0 && !RvUtilFile.isExtension(path, extensions)) {
				return RvUtilFile.ensureExtension(path, extensions[0], true);
			}
		}
		return path;
	}
}
