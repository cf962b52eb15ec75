package unnamed;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of an exported tree snapshot: the row's own object, the objects listed under it (leaf
 * children), the sub trees, and whether the view opens it fully.
 */
public class ExportedTreeNode extends DefaultMutableTreeNode implements TreeRoot {

	private boolean expanded;

	public void setData(Object data) {
		setUserObject(data);
	}

	public void setContent(Object content) {
		setUserObject(content);
	}

	/** Lists an object under this node, as a leaf child. */
	public void add(ObjectTransferable data) {
		add(new DefaultMutableTreeNode(data, false));
	}

	public void addChild(ExportedTreeNode child) {
		if (child != null) add(child);
	}

	/** Marks the snapshot complete: the view opens it fully. */
	public void finish() {
		expanded = true;
	}

	public void expand() {
		expanded = true;
	}

	public boolean isExpanded() {
		return expanded;
	}

	/** The snapshot the rows of a table are made from: this node and those under it. */
	public ExportedTreeNode getRowModel() {
		return this;
	}
}
