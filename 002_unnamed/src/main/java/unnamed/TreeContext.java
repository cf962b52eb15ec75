package unnamed;

/** The tree of a view and the tree view that shows it. */
public class TreeContext {

	private TreeNode2 root;
	private TreeView treeView;

	public void setRoot(TreeNode2 root) {
		this.root = root;
		if (treeView != null) {
			treeView.onStructureChanged(new TreeEvent());
		}
	}

	public TreeNode2 buildTree() {
		return root;
	}

	public TreeView getTableView() {
		return treeView;
	}

	public void setTableView(TreeView treeView) {
		this.treeView = treeView;
	}
}
