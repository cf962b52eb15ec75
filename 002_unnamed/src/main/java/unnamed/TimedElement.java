package unnamed;

import javax.swing.tree.MutableTreeNode;

/**
 * A row of the timing tree, a node of its tree model: the time spent in it and in its whole subtree,
 * and how its check box shows.
 */
public interface TimedElement extends MutableTreeNode {

	long getElapsed();

	long getTotal();

	default boolean isSelectable() {
		return false;
	}

	default boolean isExpandable() {
		return false;
	}

	/** True when the children are partly checked. */
	default boolean isMixed() {
		return false;
	}

	default boolean isSelected() {
		return false;
	}

	/** The number of files counted in this row and its subtree; a row that is no file counts none. */
	default int getTotalCount() {
		return 0;
	}

	/** The row's own text, or null when the tree shows its name. */
	default String describe() {
		return null;
	}

	/** Applies the display options to the row; true when what it shows changed. */
	default boolean accept(DisplayOptions options, boolean checkChildren) {
		return false;
	}

	/** The kind of row: 0 a counted node, other values for rows such as messages. */
	default int getKind() {
		return 0;
	}
}
