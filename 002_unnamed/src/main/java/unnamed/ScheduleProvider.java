package unnamed;

/** The tree of the schedule view and the table that shows it. */
public class ScheduleProvider extends ModelSource {

	private TreeNode2 root;
	private ScheduleTreeTable tableView;

	public void setRoot(TreeNode2 root) {
		this.root = root;
		if (tableView != null) {
			tableView.refresh();
		}
	}

	public TreeNode2 buildTree() {
		return root;
	}

	/** The tree as its table shows it (see {@link #buildTree()}). */
	public TreeNode2 buildSnapshot() {
		return buildTree();
	}

	public ScheduleTreeTable getTableView() {
		return tableView;
	}

	public void setTableView(ScheduleTreeTable tableView) {
		this.tableView = tableView;
	}
}
