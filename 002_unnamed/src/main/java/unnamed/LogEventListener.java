package unnamed;

/** Follows the progress messages of a running task. */
public interface LogEventListener {

	void onProgress(LogEntry event);
}
