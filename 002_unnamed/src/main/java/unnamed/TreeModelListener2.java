/*
 * Callbacks for tree listeners; ClipTreeModel delivers each relayed event to them as a
 * WorkspaceEvent.
 */
package unnamed;

import java.util.EventListener;

public interface TreeModelListener2 extends EventListener {
	void onAdded(WorkspaceEvent event);
	void onRemoved(WorkspaceEvent event);
	void onChanged(WorkspaceEvent event);
	void onCleared(WorkspaceEvent event);
	void onUpdated(WorkspaceEvent event);
	void onRefresh(WorkspaceEvent event);
}
