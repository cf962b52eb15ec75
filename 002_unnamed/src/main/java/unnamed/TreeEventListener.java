package unnamed;

import java.util.EventListener;

/** Told of the changes of the nodes of a tree: changed, refreshed, added, removed, selected. */
public interface TreeEventListener extends EventListener {

	void onNodeChanged(NodeEvent evt);

	void onNodeRefresh(NodeEvent evt);

	void onNodeAdded(NodeEvent evt);

	void onNodeRemoved(NodeEvent evt);

	void onNodeSelected(NodeEvent evt);
}
