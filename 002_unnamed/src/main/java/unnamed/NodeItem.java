package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A node of the tree a rule script is parsed into. */
public class NodeItem {

	private NodeItem parent;
	private final List<NodeItem> children = new ArrayList<>();

	public NodeItem(NodeItem parent) {
		this.parent = parent;
	}

	public NodeItem getParent() {
		return this.parent;
	}

	/** Adds the node under this one, taking it from its former parent. */
	public void addChild(NodeItem child) {
		if (child.parent != null && child.parent != this) {
			child.parent.children.remove(child);
		}
		child.parent = this;
		this.children.add(child);
	}

	public List<NodeItem> getChildren() {
		return Collections.unmodifiableList(this.children);
	}
}
