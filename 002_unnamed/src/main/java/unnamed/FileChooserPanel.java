/*
 * Shows a path next to a browse button. choose opens the program's Swing save dialog at the
 * current path's folder and name, using the JavaFX extension filters converted to Swing filters,
 * and then lets the listener decide whether the result is kept.
 */
package unnamed;

import java.awt.BorderLayout;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import javafx.stage.FileChooser;

/**
 * A path field with a button that opens a file chooser: the chosen path (null when cancelled) goes to the
 * listener, and is shown once the listener takes it.
 */
public class FileChooserPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JTextField pathField = new JTextField(30);
	private final LocalizedMessage title;
	private final List<FileFilter> filters = new ArrayList<>();
	private final Predicate<Path> listener;
	private Path path;

	public FileChooserPanel(Path path, LocalizedMessage title, List<FileChooser.ExtensionFilter> filters,
			Predicate<Path> listener) {
		super(new BorderLayout());
		this.title = title;
		this.listener = listener;
		for (FileChooser.ExtensionFilter filter : filters) {
			this.filters.add(new PatternFilter(filter));
		}
		// Not editable, so the shown text changes only through setPath and always matches the
		// stored path.
		pathField.setEditable(false);
		setPath(path);
		JButton browse = new JButton("...");
		browse.addActionListener(e -> choose());
		add(pathField, BorderLayout.CENTER);
		add(browse, BorderLayout.EAST);
	}

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
		pathField.setText(path == null ? "" : path.toString());
	}

	private void choose() {
		// A path with no parent or no file name passes null, which leaves the dialog's default
		// folder or proposes no name.
		Path folder = path == null ? null : path.getParent();
		String name = path == null || path.getFileName() == null ? null : path.getFileName().toString();
		Path chosen = unnamed.FileChooser.showSaveDialog(title.toString(), this, name, folder, JFileChooser.FILES_ONLY,
				filters, false);
		// The listener also receives null when the dialog is cancelled; if it returns true then,
		// the field is cleared.
		if (listener.test(chosen)) {
			setPath(chosen);
		}
	}

	/** A chooser filter matching the glob patterns ("*.ext", "*.*") of an extension filter. */
	private static final class PatternFilter extends FileFilter {
		private final FileChooser.ExtensionFilter filter;

		PatternFilter(FileChooser.ExtensionFilter filter) {
			this.filter = filter;
		}

		@Override
		public boolean accept(File file) {
			// Folders are always accepted so the user can browse into them.
			if (file.isDirectory()) {
				return true;
			}
			String name = file.getName().toLowerCase(Locale.ROOT);
			for (String pattern : filter.getExtensions()) {
				String p = pattern.toLowerCase(Locale.ROOT);
				// A pattern "*.csv" accepts "data.CSV" because both sides are lower-cased. "*" or
				// the ALL_FILES pattern accepts any name, and a pattern not starting with "*"
				// never matches.
				if (p.equals("*") || p.equals(FileFilters.ALL_FILES) || (p.startsWith("*") && name.endsWith(p.substring(1)))) {
					return true;
				}
			}
			return false;
		}

		@Override
		public String getDescription() {
			return filter.getDescription();
		}
	}
}
