package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** A node of the tree a rule script is parsed into. */
public class NodeItem extends RuleTreeNode {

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

	@Override
	public boolean visit(Consumer<? super NodeItem> action, Accessor subject) {
		if (action == null) {
			return false;
		}
		// a condition joined by ELSE is skipped once an earlier branch of its chain ran
		boolean branchRan = false;
		for (NodeItem child : this.children) {
			if (child instanceof EmptyRuleNode) {
				EmptyRuleNode condition = (EmptyRuleNode) child;
				if (condition.logic != LogicKind.ELSE) {
					branchRan = false;
				}
				if (!branchRan && condition.getPredicate().test(subject)) {
					branchRan = true;
					if (!condition.visit(action, subject)) {
						return false;
					}
				}
			} else {
				action.accept(child);
				branchRan = false;
			}
		}
		return true;
	}

	/** Takes the node from under this one; false if it was not a child of it. */
	public boolean removeChild(NodeItem child) {
		if (!this.children.remove(child)) {
			return false;
		}
		child.parent = null;
		return true;
	}
}
