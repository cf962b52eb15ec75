/*
 * Declares callbacks for task lifecycle events (start, progress, pause, failure, completion and
 * more), for window-like events such as open, save and close, and for node changes, each taking an
 * EventData. Every method has an empty default body, so an implementation overrides only the
 * events it cares about and silently ignores the rest. Adding a new callback here therefore needs
 * no change in existing listeners.
 */
package unnamed;

import java.util.EventListener;

/**
 * Listener for the tasks and nodes of a dialog; every callback is optional.
 */
public interface DialogListener extends EventListener {

	default void onTaskStarted(EventData event) {
	}

	default void onTaskStopped(EventData event) {
	}

	default void onTaskProgress(EventData event) {
	}

	default void onTaskPaused(EventData event) {
	}

	default void onTaskResumed(EventData event) {
	}

	default void onTaskFailed(EventData event) {
	}

	default void onTaskCancelled(EventData event) {
	}

	default void onTaskCompleted(EventData event) {
	}

	default void onTaskQueued(EventData event) {
	}

	default void onTaskRetried(EventData event) {
	}

	default void onTaskSkipped(EventData event) {
	}

	default void onTaskTimeout(EventData event) {
	}

	default void onTaskFinished(EventData event) {
	}

	default void onTaskStep(EventData event) {
	}

	default void onTaskAborted(EventData event) {
	}

	default void onTaskUpdated(EventData event) {
	}

	default void onTaskIdle(EventData event) {
	}

	default void onTaskChanged(EventData event) {
	}

	default void onTaskReset(EventData event) {
	}

	default void onTaskSaved(EventData event) {
	}

	default void onTaskLoaded(EventData event) {
	}

	default void onTaskClosed(EventData event) {
	}

	default void onTaskOpened(EventData event) {
	}

	/**
	 * The handle methods cover adding, selecting, resetting and viewing; like every other callback
	 * here, they do nothing unless overridden.
	 */
	default void handleAdd(EventData event) {
	}

	default void handleSelect(EventData event) {
	}

	default void handleReset(EventData event) {
	}

	default void handleView(EventData event) {
	}

	default void onStart(EventData event) {
	}

	default void onFinish(EventData event) {
	}

	default void onPause(EventData event) {
	}

	default void onInit(EventData event) {
	}

	default void onResume(EventData event) {
	}

	default void onStop(EventData event) {
	}

	default void onClose(EventData event) {
	}

	default void onOpen(EventData event) {
	}

	default void onSave(EventData event) {
	}

	default void onDelete(EventData event) {
	}

	default void onError(EventData event) {
	}

	default void onExpand(EventData event) {
	}

	default void onCollapse(EventData event) {
	}

	default void onRefresh(EventData event) {
	}

	/**
	 * These node callbacks also default to nothing, so a listener that only follows tasks still
	 * compiles and leaves node changes unhandled.
	 */
	default void handleAddNode(EventData event) {
	}

	default void handleUpdateNode(EventData event) {
	}

	default void handleRemoveNode(EventData event) {
	}

	default void handleEnd(EventData event) {
	}

	default void handleInsert(EventData event) {
	}
}
