package unnamed;

import java.util.EventListener;

/**
 * Listens to the document model: changes of its nodes, and the course of the work done on it
 * (opening, loading, saving, tasks started to finished, and the messages they give).
 */
public interface DocumentModelListener extends EventListener {

	void onNodeRemoved(ModelEvent event);

	void onNodeDeleted(ModelEvent event);

	void onNodeMoved(ModelEvent event);

	void onNodeRenamed(ModelEvent event);

	void onNodeUpdated(ModelEvent event);

	void onDebug(ModelEvent event);

	void onOpened(ModelEvent event);

	void onStarted(ModelEvent event);

	void onStopped(ModelEvent event);

	void onPaused(ModelEvent event);

	void onResumed(ModelEvent event);

	void onSaved(ModelEvent event);

	void onLoaded(ModelEvent event);

	void onRefreshed(ModelEvent event);

	void onClosed(ModelEvent event);

	void onCancelled(ModelEvent event);

	void onFailed(ModelEvent event);

	void onWarned(ModelEvent event);

	void onInfoShown(ModelEvent event);

	void onFinished(ModelEvent event);
}
