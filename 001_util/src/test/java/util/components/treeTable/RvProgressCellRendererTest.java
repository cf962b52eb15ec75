package util.components.treeTable;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import tasks.RvTask;

/** The progress column draws the task of the row shown, children of an expanded node included. */
class RvProgressCellRendererTest {

	@Test
	void expandedTreeShowsTheProgressOfEachRowsOwnTask() throws Exception {
		// two groups, the first with one child: expanded, its rows are A, A1, B
		RvTreeTableUserObjectStructure root = new RvTreeTableUserObjectStructure();
		RvTreeTableUserObjectStructure a = new RvTreeTableUserObjectStructure();
		RvTreeTableUserObjectStructure b = new RvTreeTableUserObjectStructure();
		RvTask[] tasks = new RvTask[3];
		RvTreeTableUserObject[] rows = new RvTreeTableUserObject[3];
		for (int i = 0; i < 3; i++) {
			rows[i] = new RvTreeTableUserObject(null);
			tasks[i] = new RvTask();
			tasks[i].setPercent(20f * (i + 1));
			rows[i].setAssignedTask(tasks[i]);
		}
		a.setMe(rows[0]);
		a.addObject(rows[1]);
		b.setMe(rows[2]);
		root.addSubTree(a);
		root.addSubTree(b);
		RvTreeTableModel model = new RvTreeTableModel(root, List.of("Name", "Progress"), List.of("toString", "getTaskProgress"));

		SwingUtilities.invokeAndWait(() -> {
			RvTreeTable table = new RvTreeTable(model, null, 20) {
				private static final long serialVersionUID = 1L;

				@Override
				protected RvTreeTableUserObjectStructure getTTUOS() {
					return root;
				}
			};
			table.expandRow(0);
			RvProgressCellRenderer renderer = new RvProgressCellRenderer(table);
			for (int row = 0; row < 3; row++)
				assertSame(tasks[row].getProgressBar().progressBar(), renderer.getTableCellRendererComponent(table, null, false, false, row, 1), "row " + row);
		});
	}
}
