package unnamed;

/** The tree of the owners view and the table that shows it. */
public class TreeTableProvider implements NodeSource {

	private ExportedTreeNode root;
	private TreeTablePanel tableView;

	public void setRoot(ExportedTreeNode root) {
		this.root = root;
		if (tableView != null) {
			tableView.refresh();
		}
	}

	public ExportedTreeNode buildTree() {
		return root;
	}

	@Override
	public ExportedTreeNode getRootNode() {
		return buildTree();
	}

	public TreeTablePanel getTableView() {
		return tableView;
	}

	public void setTableView(TreeTablePanel tableView) {
		this.tableView = tableView;
	}
}
