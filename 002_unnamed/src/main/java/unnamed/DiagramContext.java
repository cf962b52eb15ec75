package unnamed;

/**
 * The tree of a diagram and the table view that shows it.
 */
public class DiagramContext {

	private static String headerName = "";

	private ExportedTreeNode root;
	private DiagramTree tableView;

	/**
	 * Name of the header column that indexes the diagram.
	 */
	public static String getString() {
		return headerName;
	}

	public static void setString(String name) {
		headerName = name;
	}

	public void setRoot(ExportedTreeNode root) {
		this.root = root;
		if (tableView != null) {
			tableView.onStructureChanged(new DiagramEvent(this, root));
		}
	}

	public ExportedTreeNode buildTree() {
		return root;
	}

	public DiagramTree getTableView() {
		return tableView;
	}

	public void setTableView(DiagramTree tableView) {
		this.tableView = tableView;
	}
}
