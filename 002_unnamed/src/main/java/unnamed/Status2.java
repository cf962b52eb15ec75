package unnamed;

/**
 * The outcome of an asynchronous tool action.
 */
public enum Status2 {
	NORMAL,
	IN_PROGRESS,
	SUCCESS,
	WARN,
	FAILED,
	ABORT,
	/** Running without showing progress. */
	SILENT
}
