package unnamed;

import java.util.EventListener;

/** Told of the changes of a tree model: nodes inserted, updated, removed, a new structure, a new selection. */
public interface TreeModelListener3 extends EventListener {

	void onNodeInserted(TreeEvent e);

	void onNodeUpdated(TreeEvent e);

	void onNodeRemoved(TreeEvent e);

	void onStructureChanged(TreeEvent e);

	void onSelectionChanged(TreeEvent e);
}
