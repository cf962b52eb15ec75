package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/** Passes a change of the application's selection on to the tree tables that list the selected objects. */
public final class ViewWindow {

	private ViewWindow() {
	}

	/**
	 * Selects in the table the rows of the selected documents and items of the event (items only of the
	 * listed type ids, all of them when none are listed); clears its selection when nothing is selected.
	 * The rows are found by the object they show; {@code fieldName} names no column in these tables.
	 */
	public static void update(SelectionModel event, TreeTableBase table, List<Integer> typeIds, String fieldName) {
		if (table == null || event == null) {
			return;
		}
		List<Object> selected = new ArrayList<>();
		if (event.getSelectedLeafSet() != null) {
			selected.addAll(event.getSelectedLeafSet());
		}
		if (event.getSelectedItems() != null) {
			for (ProjectItem item : event.getSelectedItems()) {
				if (typeIds == null || typeIds.isEmpty() || typeIds.contains(item.getTypeId())) {
					selected.add(item);
				}
			}
		}
		SwingUtilities.invokeLater(() -> select(table, selected));
	}

	private static void select(TreeTableBase table, List<Object> selected) {
		FileTreeModel model = table.getFileTreeModel();
		boolean wasRendering = table.isRendering();
		table.setRendering(true);
		try {
			table.getTreeSelectionModel().clearSelection();
			for (Object shown : selected) {
				ResultTreeNode node = model.findNode(shown, null);
				if (node == null) {
					continue;
				}
				TreePath path = new TreePath(model.getPathToRoot(node));
				if (path.getParentPath() != null) {
					table.expandPath(path.getParentPath());
				}
				table.getTreeSelectionModel().addSelectionPath(path);
			}
		} finally {
			table.setRendering(wasRendering);
		}
	}
}
