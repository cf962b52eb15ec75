/*
 * Adds up counts, totals and elapsed times over the direct children that are TimedElement, and
 * skips any other child nodes. The count starts from zero. The total and elapsed time start from
 * the superclass's own value, so this node's own share is included.
 */
package unnamed;

import java.util.Enumeration;

import javax.swing.tree.TreeNode;

/**
 * A node of a counting tree whose totals are the sums of its children's.
 */
abstract class FolderNode extends AbstractCountingNode {

	public FolderNode(NodeModel m) {
		super(m);
	}

	@Override
	public int getTotalCount() {
		int count = 0;
		for (Enumeration<TreeNode> e = children(); e.hasMoreElements();) {
			TreeNode child = e.nextElement();
			// Children that are not TimedElement add nothing, and a node without children gives a
			// count of 0.
			if (child instanceof TimedElement) {
				count += ((TimedElement) child).getTotalCount();
			}
		}
		return count;
	}

	@Override
	public long getTotal() {
		long total = super.getTotal();
		for (Enumeration<TreeNode> e = children(); e.hasMoreElements();) {
			TreeNode child = e.nextElement();
			if (child instanceof TimedElement) {
				total += ((TimedElement) child).getTotal();
			}
		}
		return total;
	}

	@Override
	public long getElapsed() {
		long elapsed = super.getElapsed();
		for (Enumeration<TreeNode> e = children(); e.hasMoreElements();) {
			TreeNode child = e.nextElement();
			if (child instanceof TimedElement) {
				elapsed += ((TimedElement) child).getElapsed();
			}
		}
		return elapsed;
	}
}
