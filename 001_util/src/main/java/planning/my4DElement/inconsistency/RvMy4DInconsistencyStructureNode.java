/*
 * Forms a tree of inconsistency elements and turns it into a tree-table structure. Each node holds
 * one element, a parent link and a child list that is created on the first add. addChild links
 * both directions, getChild searches the subtree by identity, and removeChild detaches the node it
 * finds from that node's own parent. getAttribute and getAttributeString pass a method name to the
 * element reflectively.
 */
package planning.my4DElement.inconsistency;

import java.util.ArrayList;
import java.util.Iterator;

import rv3D.Reflect;

import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvMethodHandler;

public class RvMy4DInconsistencyStructureNode implements IRvTreeTableComponent {
	/**
	 * members
	 */
	private RvMy4DInconsistencyElement inconsistency;
	private RvMy4DInconsistencyStructure structure;

	private RvMy4DInconsistencyStructureNode parent;
	/**
	 * Null until the first addChild; both null and empty count as a leaf.
	 */
	private ArrayList<RvMy4DInconsistencyStructureNode> children;

	/**
	 * getter
	 */

	public RvMy4DInconsistencyStructure structure() {
		return structure;
	}

	public RvMy4DInconsistencyElement inconsistency() {
		return inconsistency;
	}

	@Reflect
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		// A node without an element yields null, which getAttributeString turns into an empty
		// string.
		if (inconsistency == null) {
			return null;
		}
		// Displayable elements get their own getAttribute call with the text split on '#', e.g.
		// "getLabel#en" becomes {"getLabel","en"}; other elements go to RvMethodHandler with the
		// whole text unsplit.
		if (inconsistency instanceof IRvTableDisplayable) {
			IRvTableDisplayable tableDisplayable = (IRvTableDisplayable) inconsistency;
			return (tableDisplayable.invoke("getAttribute", methodNameWithPossibleStringArgument.split("#")));
		}
		return (RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, inconsistency));
	}

	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument) {
		Object obj = getAttribute(methodNameWithPossibleStringArgument);
		// A null result becomes an empty string rather than null.
		if (obj == null) {
			return new String("");
		}
		return obj.toString();
	}

	/**
	 * IRvTreeTableComponent-Interface implementation
	 */

	public boolean isLeafNode() {
		if (children == null || (children != null && children.size() <= 0)) {
			return true;
		}
		return false;
	}

	public RvMy4DInconsistencyStructureNode parent() {
		return parent;
	}

	public ArrayList<RvMy4DInconsistencyStructureNode> children() {
		return children;
	}

	/**
	 * setter
	 */
	public void setInconsistency(RvMy4DInconsistencyElement inconsistency) {
		this.inconsistency = inconsistency;
	}

	public void setParent(RvMy4DInconsistencyStructureNode node) {
		parent = node;
	}

	/**
	 * getter
	 */

	public RvMy4DInconsistencyElement getInconsistency() {
		return inconsistency;
	}

	/**
	 * constructor
	 */

	public RvMy4DInconsistencyStructureNode(RvMy4DInconsistencyElement inconsistency) {
		this.structure = structure;
		this.inconsistency = inconsistency;
		this.children = null;
		parent = null;
	}

	/**
	 * public interface.
	 */
	public void addChild(RvMy4DInconsistencyElement inconsistency) {
		RvMy4DInconsistencyStructureNode vNode = new RvMy4DInconsistencyStructureNode(inconsistency);
		// The constructor has already stored the element, so this second set leaves the value
		// unchanged.
		vNode.setInconsistency(inconsistency);
		addChild(vNode);
	};

	public void addChild(RvMy4DInconsistencyStructureNode node) {
		// This is the only place the child list is created.
		if (children == null) {
			children = new ArrayList<RvMy4DInconsistencyStructureNode>();
		}
		children.add(node);
		// The parent link is set after the append, and any earlier parent value on the node is
		// overwritten.
		node.setParent(this);
	};

	/**
	 * Breadth first at this level: direct children are checked before descending. When the match
	 * is deeper, the matching node itself is returned.
	 */
	public RvMy4DInconsistencyStructureNode getChild(RvMy4DInconsistencyElement inconsistency) {
		/**
		 * recursive search in children nodes
		 */
		if (children == null) {
			return null;
		}
		// Two passes: first an identity match over all direct children, then a depth-first descent
		// into each child in list order, returning the first hit; a null argument matches a child
		// that holds a null element.
		for (Iterator<RvMy4DInconsistencyStructureNode> iterator = children.iterator(); iterator.hasNext();) {
			RvMy4DInconsistencyStructureNode child = iterator.next();
			if (child.getInconsistency() == inconsistency) {
				return child;
			}
		}
		for (Iterator<RvMy4DInconsistencyStructureNode> iterator = children.iterator(); iterator.hasNext();) {
			RvMy4DInconsistencyStructureNode child = iterator.next();
			RvMy4DInconsistencyStructureNode found = child.getChild(inconsistency);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public void removeChild(RvMy4DInconsistencyElement inconsistency) {
		if (children == null) {
			return;
		}
		// The match may sit at any depth, so it is removed from its own parent's list, not
		// necessarily this node's; only the first match is removed, and its subtree goes with it.
		RvMy4DInconsistencyStructureNode nodeToRemove = getChild(inconsistency);
		if (nodeToRemove != null) {
			RvMy4DInconsistencyStructureNode parent = nodeToRemove.parent();
			if (parent != null) {
				if (parent.children() != null) {
					parent.children().remove(nodeToRemove);
				}
			}
		}
	};

	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize) {
		RvTreeTableUserObjectStructure treeTableNode = new RvTreeTableUserObjectStructure();
		RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
		treeTableNode.setMe(obj);

		if (children != null) {
			Iterator<RvMy4DInconsistencyStructureNode> it = children.iterator();
			while (it.hasNext()) {
				RvMy4DInconsistencyStructureNode child = it.next();
				try {
					// Children are built with false, so size is calculated once, by the outermost
					// call that passed true; a child that throws is logged and skipped, and its
					// siblings are still added.
					RvTreeTableUserObjectStructure subTree = child.toTreeTableUserObjectStructure(false);
					treeTableNode.addSubTree(subTree);
				} catch (Exception e) {
					Rvlog.logger.error("error in toTreeTableUserObjectStructure");
					Rvlog.logger.error(util.logging.Rvlog.toString(e));
				}
			}
		}
		if (bCalculateSize) {
			treeTableNode.calculateSize();
		}
		return treeTableNode;
	};
}
