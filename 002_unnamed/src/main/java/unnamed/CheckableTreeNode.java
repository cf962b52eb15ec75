package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a checkable tree table: its value, whether it is checked, whether it is a leaf, and its children.
 */
public class CheckableTreeNode {

	private final Object value;
	private final boolean leaf;
	private boolean checked;
	private final List<CheckableTreeNode> children = new ArrayList<>();

	public CheckableTreeNode(Object value, boolean checked, boolean leaf) {
		this.value = value;
		this.checked = checked;
		this.leaf = leaf;
	}

	public Object getValue() {
		return value;
	}

	public Object getUserObject() {
		return value;
	}

	public List<CheckableTreeNode> getChildren() {
		return children;
	}

	public boolean isLeafNode() {
		return leaf;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setChecked(Boolean checked) {
		this.checked = Boolean.TRUE.equals(checked);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

	private boolean fixed;

	/** The object of the node (its value). */
	public Object getItem() {
		return value;
	}

	/** Whether the check of the node is fixed: clicks leave it as it is. */
	public boolean isFixed() {
		return fixed;
	}

}
