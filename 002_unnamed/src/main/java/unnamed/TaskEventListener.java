package unnamed;

import java.util.EventListener;

/**
 * Told of the changes of the tasks of a task group, and of its log entries.
 */
public interface TaskEventListener extends EventListener {

	void onTaskUpdated(ActionEvent2 event);

	void onTaskRefreshed(ActionEvent2 event);

	void onTaskReset(ActionEvent2 event);

	void onTaskFinished(ActionEvent2 event);

	void onTaskQueued(ActionEvent2 event);

	void onTaskRetried(ActionEvent2 event);

	void onTaskSkipped(ActionEvent2 event);

	void logEvent(LogEntry event);
}
