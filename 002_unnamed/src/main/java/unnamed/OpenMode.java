package unnamed;

/** What a file dialog is opened for: to open one file or to save one. */
public enum OpenMode {
	OPEN_ONE, SAVE_ONE;
}
