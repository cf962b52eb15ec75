package unnamed;

/** The tree of the schedule view and the table that shows it. */
public class ScheduleProvider extends ModelSource {

	private ExportedTreeNode root;
	private ScheduleTreeTable tableView;

	public void setRoot(ExportedTreeNode root) {
		this.root = root;
		if (tableView != null) {
			tableView.refresh();
		}
	}

	public ExportedTreeNode buildTree() {
		return root;
	}

	/** The tree as its table shows it (see {@link #buildTree()}). */
	public ExportedTreeNode buildSnapshot() {
		return buildTree();
	}

	public ScheduleTreeTable getTableView() {
		return tableView;
	}

	public void setTableView(ScheduleTreeTable tableView) {
		this.tableView = tableView;
	}
}
