package unnamed;

/** The tree of a view and the tree view that shows it. */
public class TreeContext {

	private ExportedTreeNode root;
	private TreeView treeView;

	public void setRoot(ExportedTreeNode root) {
		this.root = root;
		if (treeView != null) {
			treeView.onStructureChanged(new TreeEvent());
		}
	}

	public ExportedTreeNode buildTree() {
		return root;
	}

	public TreeView getTableView() {
		return treeView;
	}

	public void setTableView(TreeView treeView) {
		this.treeView = treeView;
	}
}
