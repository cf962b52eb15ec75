package unnamed;

import java.io.File;

import io.LocSourceType;

/**
 * A file listed as a row of a file table: its scan format, kind, item count, page number and name,
 * and the progress and message of the work done on it.
 */
public class FileTableRow {

	protected final FileTablePanel panel;
	private final File file;
	private final LocSourceType scanFormat;
	private final String kind;
	private final int count;
	private final int pageNumber;
	private final String name;
	private int progress;
	private String message;

	public FileTableRow(FileTablePanel panel, File file, LocSourceType scanFormat, String kind, int count, int pageNumber, String name) {
		this.panel = panel;
		this.file = file;
		this.scanFormat = scanFormat;
		this.kind = kind;
		this.count = count;
		this.pageNumber = pageNumber;
		this.name = name;
	}

	/** Loop switches of the callers; none are set. */
	public static int currentMode() {
		return 0;
	}

	public static int alternateMode() {
		return 0;
	}

	public File getFile() {
		return file;
	}

	public LocSourceType getScanFormat() {
		return scanFormat;
	}

	public String getKind() {
		return kind;
	}

	public int getCount() {
		return count;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	/** The name given, else the file's base name. */
	public String getName() {
		return name != null && !name.isEmpty() ? name : getBaseName();
	}

	/** The file name without its extension. */
	public String getBaseName() {
		String n = file != null ? file.getName() : "";
		int dot = n.lastIndexOf('.');
		return dot > 0 ? n.substring(0, dot) : n;
	}

	/** The image format of the file, by its extension. */
	public ImageFormat getFormat() {
		return ImageFormat.forFile(file);
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/** Selects the given row of the panel's table. */
	public void selectRow(int row) {
		if (panel != null && panel.getTable() != null && row >= 0) {
			panel.getTable().setRowSelectionInterval(row, row);
		}
	}
}
