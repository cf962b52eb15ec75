package unnamed;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Tells whether a point of a check-box tree lies on a node's check box: a click there
 * toggles the box instead of expanding or collapsing the node.
 */
public class ExpandPolicy {

	private final FilledCheckBox checkBox = new FilledCheckBox(this);

	/**
	 * Whether the point lies on the check box of the node's row.
	 */
	public boolean check(CheckTreeNode node, TreePath path, Point point, JTree tree) {
		if (node == null || path == null || point == null || tree == null) {
			return false;
		}
		Rectangle bounds = tree.getPathBounds(path);
		if (bounds == null) {
			return false;
		}
		int width = checkBox.getPreferredSize().width;
		return point.x >= bounds.x && point.x < bounds.x + width && point.y >= bounds.y
				&& point.y < bounds.y + bounds.height;
	}

	/**
	 * Whether a click at the point acts on the node's check box.
	 */
	public boolean shouldExpand(CheckTreeNode node, TreePath path, Point point, JTree tree) {
		return check(node, path, point, tree);
	}
}
