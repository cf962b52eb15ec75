package unnamed;

import java.util.EventListener;

/**
 * Told of the changes of the tasks of a task group, and of its log entries.
 */
public interface TaskEventListener extends EventListener {

	void onTaskUpdated(TaskEvent event);

	void onTaskRefreshed(TaskEvent event);

	void onTaskReset(TaskEvent event);

	void onTaskFinished(TaskEvent event);

	void onTaskQueued(TaskEvent event);

	void onTaskRetried(TaskEvent event);

	void onTaskSkipped(TaskEvent event);

	void logEvent(LogEntry event);
}
