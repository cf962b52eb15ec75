package unnamed;

/**
 * A view of a result tree told of each change of the tree; a dirty view skips node updates.
 */
public interface TreeChangeListener {

	void setDirty(boolean dirty);

	boolean getDirty();

	void onModelChanged(TreeChange e);

	void onNodeUpdated(TreeChange e);

	void onTreeChanged(TreeChange e);

	void onNodeRemoved(TreeChange e);

	void onNodeInserted(TreeChange e);
}
