package unnamed;

/** The state of a path being processed: new, empty, ready, done (with or without errors), failed or no project. */
public enum ProgressStatus {
	NEW, PATH_EMPTY, PATH_READY, PATH_DONE, PATH_DONE_WITHERRORS, PATH_ERROR, PATH_NOTPROJECT;

	/** True while the path is new: its progress is not known yet. */
	public boolean isIndeterminate() {
		return this == NEW;
	}
}
