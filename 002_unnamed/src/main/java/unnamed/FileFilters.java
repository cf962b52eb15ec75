package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import javafx.stage.FileChooser;

/** The groups of file formats the program reads and writes, and the filters the file choosers offer for them. */
public enum FileFilters {
	/** The point cloud formats. */
	CLOUD(ParseOptions.values());

	/** The pattern of the filter that matches every file. */
	public static final String ALL_FILES = "*.*";

	private final LicenseSource[] formats;

	FileFilters(LicenseSource... formats) {
		this.formats = formats;
	}

	/** The format of this group that has the file type {@code type}, {@link LicenseSource#DEFAULT} when none has it. */
	public LicenseSource match(FileExtension type) {
		for (LicenseSource format : formats) {
			if (Arrays.asList(format.getFileTypes()).contains(type)) {
				return format;
			}
		}
		return LicenseSource.DEFAULT;
	}

	public LicenseSource findFormat(FileExtension type) {
		return match(type);
	}

	/**
	 * The chooser filters of the formats of this group, one per file type, for opening or ({@code export}) saving;
	 * with {@code combined}, first one filter matching all of them (when opening).
	 */
	public List<FileFilter> getFilters(boolean export, boolean combined) {
		List<FileFilter> filters = new ArrayList<>();
		List<String> extensions = new ArrayList<>();
		for (LicenseSource format : formats) {
			for (FileExtension type : format.getFileTypes()) {
				if (type instanceof NameFilter name && !name.getExtension().isEmpty()) {
					filters.add(name.getFilter());
					extensions.add(name.getExtension().substring(1));
				}
			}
		}
		if (combined && !export && extensions.size() > 1) {
			String[] all = extensions.toArray(new String[0]);
			filters.add(0, new FileNameExtensionFilter(String.join(", ", all), all));
		}
		return filters;
	}

	/** Adds to {@code filters} the filter matching every file, unless one is there already. */
	public static void register(List<FileChooser.ExtensionFilter> filters) {
		for (FileChooser.ExtensionFilter filter : filters) {
			if (filter.getExtensions().contains(ALL_FILES)) {
				return;
			}
		}
		filters.add(new FileChooser.ExtensionFilter(ALL_FILES, ALL_FILES));
	}
}
