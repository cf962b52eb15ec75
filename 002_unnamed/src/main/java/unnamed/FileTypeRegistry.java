package unnamed;

import java.util.List;

import io.files.FileFormatStyle;
import javafx.stage.FileChooser;

/**
 * The families of file formats: group formats and cloud formats.
 */
public enum FileTypeRegistry {
	GROUP(FileFormatStyle.GROUP),
	CLOUD(FileFormatStyle.CLOUD);

	private final FileFormatStyle style;

	FileTypeRegistry(FileFormatStyle style) {
		this.style = style;
	}

	/**
	 * The import options of the format of this family that has the file type, or null.
	 */
	public ImportCapabilities findOptions(FileExtension type) {
		if (this != GROUP) {
			return null;
		}
		for (ExportFormat format : ExportFormat.values()) {
			if (format.matches(type)) {
				return format;
			}
		}
		return null;
	}

	/**
	 * File chooser filters of the formats that can be imported; any puts a filter on all
	 * their extensions first, all appends a filter letting every file through.
	 */
	public List<FileChooser.ExtensionFilter> getExtensionFilters(boolean any, boolean all) {
		return style.getImportFiltersFX(any, all);
	}
}
