package unnamed;

/** The tree of the owners view and the table that shows it. */
public class TreeTableProvider implements NodeSource {

	private TreeNode2 root;
	private TreeTablePanel tableView;

	public void setRoot(TreeNode2 root) {
		this.root = root;
		if (tableView != null) {
			tableView.refresh();
		}
	}

	public TreeNode2 buildTree() {
		return root;
	}

	@Override
	public TreeNode2 getRootNode() {
		return buildTree();
	}

	public TreeTablePanel getTableView() {
		return tableView;
	}

	public void setTableView(TreeTablePanel tableView) {
		this.tableView = tableView;
	}
}
