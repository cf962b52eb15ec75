package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;

/**
 * Toggles the clicked row of the page chooser: a checked page holds the item's group, an unchecked one not.
 */
public class ChooserMouseListener extends MouseAdapter {
	private final TreeTablePanel panel;
	private final JXTreeTable table;
	private final Controller controller;
	private final ProjectItem item;

	public ChooserMouseListener(TreeTablePanel panel, JXTreeTable table, Controller controller, ProjectItem item) {
		this.panel = panel;
		this.table = table;
		this.controller = controller;
		this.item = item;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		final TreePath path = table.getPathForRow(table.rowAtPoint(e.getPoint()));
		if (path == null || !(path.getLastPathComponent() instanceof CheckableTreeNode node)) return;
		final boolean checked = !node.isChecked();
		node.setChecked(checked);
		final ObjectGroup group = controller.findGroup(item);
		if (group != null) {
			if (node.getValue() instanceof ScheduleRow page) apply(page, group, checked);
			for (CheckableTreeNode child : node.getChildren()) {
				child.setChecked(checked);
				if (child.getValue() instanceof ScheduleRow page) apply(page, group, checked);
			}
		}
		table.repaint();
		panel.repaint();
	}

	private static void apply(ScheduleRow page, ObjectGroup group, boolean checked) {
		if (checked) page.addObject(group);
		else page.removeObject(group);
	}
}
