/*
 * Builds a tree of scenario nodes that all share one structure object. Each node may wrap a
 * scenario and keeps a child list, created on first use, with back-links to its parent. Nodes are
 * added through addChild, found by reference with a depth-first getChild, and removed from
 * whichever parent holds them. addChildrenToTreeTableUserObjectStructure copies the tree into
 * tree-table structures, placing a scenario's own elements before its child nodes. getAttribute
 * and getAttributeString read scenario values by passing a method-name string to RvMethodHandler.
 */
package planning.my4DElement.scenario;

import java.util.ArrayList;
import java.util.List;

import rv3D.Reflect;

import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;

public class RvMy4DynScenarioStructureNode {

	/**
	 * Stays null for nodes built without a scenario; the accessors below then return null or an
	 * empty string.
	 */
	private My4DynScenario scenario = null;
	private RvMy4DynScenarioStructure structure;
	private RvMy4DynScenarioStructureNode parent;
	/**
	 * Null until the first addChild, so every reader checks for null; isLeafNode treats null and
	 * empty the same.
	 */
	private List<RvMy4DynScenarioStructureNode> children;

	public RvMy4DynScenarioStructure structure() {
		return structure;
	}

	public List<My4DynElement> relatedScenarioElements() {
		return scenario != null ? scenario.getChildren() : null;
	}

	@Reflect
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		if (scenario == null) {
			return null;
		}
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, scenario);
	}

	/**
	 * Turns a missing scenario or a null result into an empty string, so callers always get a
	 * non-null value.
	 */
	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument) {
		Object obj = getAttribute(methodNameWithPossibleStringArgument);
		if (obj == null) {
			return new String("");
		}
		return obj.toString();
	}

	public boolean isLeafNode() {
		if (children != null && children.size() > 0) {
			return false;
		}
		return true;
	}

	public RvMy4DynScenarioStructureNode parent() {
		return parent;
	}

	public List<RvMy4DynScenarioStructureNode> children() {
		return children;
	}

	public void setScenario(My4DynScenario scenario) {
		this.scenario = scenario;
	}

	public void setParent(RvMy4DynScenarioStructureNode node) {
		parent = node;
	}

	public My4DynScenario getScenario() {
		return scenario;
	}

	public RvMy4DynScenarioStructureNode(RvMy4DynScenarioStructure structure) {
		this.scenario = null;
		this.children = null;
		this.parent = null;
		this.structure = structure;
	}

	/**
	 * Each scenario element becomes a one-level subtree. Then each child node gets a subtree
	 * holding its scenario and is expanded into it recursively, so the output mirrors the node
	 * tree.
	 */
	public void addChildrenToTreeTableUserObjectStructure(RvTreeTableUserObjectStructure treeTableNode) {
		List<My4DynElement> relatedScenarioElements = relatedScenarioElements();
		if (relatedScenarioElements != null) {
			for (My4DynElement scenarioElt : relatedScenarioElements) {
				RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();
				treeTableNode.addSubTree(subTree);
				RvTreeTableUserObject obj = new RvTreeTableUserObject(scenarioElt);
				subTree.setMe(obj);
			}
		}
		if (children != null) {
			for (RvMy4DynScenarioStructureNode child : children) {
				RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();
				treeTableNode.addSubTree(subTree);
				RvTreeTableUserObject obj = new RvTreeTableUserObject(child.getScenario());
				subTree.setMe(obj);
				child.addChildrenToTreeTableUserObjectStructure(subTree);
			}
		}
	}

	public void addChild(My4DynScenario scenario) {
		RvMy4DynScenarioStructureNode vNode = new RvMy4DynScenarioStructureNode(structure);
		vNode.setScenario(scenario);
		addChild(vNode);
	}

	public void addChild(RvMy4DynScenarioStructureNode node) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(node);
		node.setParent(this);
	}

	/**
	 * Checks direct children by reference first, then searches each child's subtree in order, and
	 * returns the first match or null.
	 */
	public RvMy4DynScenarioStructureNode getChild(My4DynScenario scenario) {
		if (children == null) {
			return null;
		}
		for (RvMy4DynScenarioStructureNode child : children) {
			if (child.getScenario() == scenario) {
				return child;
			}
		}
		for (RvMy4DynScenarioStructureNode child : children) {
			RvMy4DynScenarioStructureNode found = child.getChild(scenario);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public void removeChild(My4DynScenario scenario) {
		if (children == null) {
			return;
		}
		// The match may sit deep in the tree, so it is detached from its own parent's list rather
		// than from this node's list.
		RvMy4DynScenarioStructureNode nodeToRemove = getChild(scenario);
		if (nodeToRemove != null) {
			RvMy4DynScenarioStructureNode parent = nodeToRemove.parent();
			if (parent != null) {
				if (parent.children() != null) {
					parent.children().remove(nodeToRemove);
				}
			}
		}
	}

	public List<RvConfigurationManager> getContextualMenuItems(Object fromThisComponent) {
		List<RvConfigurationManager> contextualMenuItems = new ArrayList<RvConfigurationManager>();

		return contextualMenuItems;
	}

}
