package unnamed;

/**
 * The outcome of an asynchronous tool action.
 */
public enum ToolStatus {
	NORMAL,
	IN_PROGRESS,
	SUCCESS,
	WARN,
	FAILED,
	ABORT,
	/** Running without showing progress. */
	SILENT
}
