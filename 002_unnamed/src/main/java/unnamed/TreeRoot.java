package unnamed;

import javax.swing.tree.TreeNode;

/** The root of a tree snapshot that a tree table shows: its rows, and whether it opens fully. */
public interface TreeRoot extends TreeNode {

	boolean isExpanded();
}
