/*
 * Builds a tree of nodes for a tree-table view, where each node may wrap one kinematic. Nodes
 * created through addChild(kinematic) share the parent's structure reference, and addChild links
 * child and parent both ways. Attribute lookups are forwarded to the wrapped kinematic, either
 * through its own invoke or through reflective method dispatch. Conversion emits the node, then
 * the kinematic's elements, then child nodes recursively, logging and skipping any part that
 * throws.
 */
package planning.my4DElement.kinematics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rv3D.Reflect;

import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvMethodHandler;

public class RvMy4DKinematicStructureNode implements IRvTreeTableComponent {


	/** **************************************************************
	 *  attributes
	 ****************************************************************/	
	private My4DynKinematic kinematic = null;
	/**
	 * Shared by the whole tree, since addChild(kinematic) hands this same reference to each new
	 * child.
	 */
	private RvMy4DKinematicStructure structure;
	public RvMy4DKinematicStructure structure() {
		return structure;
	}
	private RvMy4DKinematicStructureNode parent;
	/**
	 * Created lazily on the first addChild; isLeafNode treats null and an empty list the same.
	 */
	private ArrayList<RvMy4DKinematicStructureNode> children = null;
	/** the kinematic elements of this node's kinematic,
	 * or null if the node has no kinematic
	 */
	public List<My4DynKinematicElement> relatedKinematicElements() {
		return ((kinematic != null) ? kinematic.getKinematicElementList() : null);
	}
	
	
	
	@Reflect
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		// A node without a kinematic, such as one made only by the constructor, has no attributes.
		if (kinematic == null) {
			return null;
		}
		if (kinematic instanceof IRvTableDisplayable) {
			IRvTableDisplayable tableDisplayable = (IRvTableDisplayable)kinematic;
			// The argument is split on "#", so "getX#a" becomes {"getX", "a"}, and the pieces go
			// to the kinematic's own "getAttribute" through invoke.
			return tableDisplayable.invoke("getAttribute", methodNameWithPossibleStringArgument.split("#")); 
		}
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, kinematic);
	}

	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument) {
		Object obj = getAttribute(methodNameWithPossibleStringArgument);
		if (obj == null) {
			// Null maps to an empty string so display cells always get a string.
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

	public RvMy4DKinematicStructureNode parent() {
		return parent;
	}
	public ArrayList<RvMy4DKinematicStructureNode> children() {
		return children;
	}
	public void setKinematic(My4DynKinematic kinematic) {
		this.kinematic = kinematic;
	}
	public void setParent(RvMy4DKinematicStructureNode node) {
		parent = node;
	}
	public My4DynKinematic getKinematic() {
		return kinematic;
	}
	
	/** **************************************************************
	 *  implementation
	 ****************************************************************/	
	public RvMy4DKinematicStructureNode(RvMy4DKinematicStructure structure) {
		this.parent = null;
		this.structure = structure;
	}

	public void addChild(My4DynKinematic kinematic) {
		RvMy4DKinematicStructureNode vNode = new RvMy4DKinematicStructureNode(structure);
		vNode.setKinematic(kinematic);
		addChild(vNode);
	}
	
	public void addChild(RvMy4DKinematicStructureNode node) {
		if (children == null) {
			children = new ArrayList<RvMy4DKinematicStructureNode>();
		}
		children.add(node);
		node.setParent(this);
	}
	/** returns the direct child holding the kinematic, else the deeper
	 * node holding it, else null
	 */
	public RvMy4DKinematicStructureNode getChild(My4DynKinematic kinematic) {
		if (children == null) {
			return null;
		}
		// Direct children are matched first by identity (==, not equals), so a shallow match wins
		// over a deeper one.
		Iterator<RvMy4DKinematicStructureNode> iterator = children.iterator();
		while (iterator.hasNext()) {
			RvMy4DKinematicStructureNode child = iterator.next();
			if (child.getKinematic() == kinematic) {
				return child;
			}
		}
		// Depth-first into each child in list order; the first hit is returned.
		for (RvMy4DKinematicStructureNode child : children) {
			RvMy4DKinematicStructureNode found = child.getChild(kinematic);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
	public void removeChild(My4DynKinematic kinematic) {
		if (children == null) {
			return;
		}
		// The match can sit at any depth, so it is removed from its own parent's list, not
		// necessarily this node's. Its subtree and parent pointer stay as they were.
		RvMy4DKinematicStructureNode nodeToRemove = getChild(kinematic);
		if (nodeToRemove != null) {
			RvMy4DKinematicStructureNode parent = nodeToRemove.parent();
			if (parent != null) { 
				if (parent.children() != null) {
					// ArrayList.remove(Object) drops only the first equal entry.
					parent.children().remove(nodeToRemove);
				} 
			}
		}
	}
	
	/** **************************************************************
	 *  conversion
	 ****************************************************************/	
	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize) {
		RvTreeTableUserObjectStructure treeTableNode = new RvTreeTableUserObjectStructure();
		RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
		treeTableNode.setMe(obj);

		// display the element list of the kinematic, if any
		List<My4DynKinematicElement> kinematicElts = ((kinematic != null) ? kinematic.getKinematicElementList() : null);
		if (kinematicElts != null) {
			for (IRvTreeTableComponent kinematicElt : kinematicElts) {
				try {
					// Subtrees pass false so the size is calculated once, at the outermost call.
					RvTreeTableUserObjectStructure subTree = kinematicElt.toTreeTableUserObjectStructure(false);
					treeTableNode.addSubTree(subTree);
				} catch (Exception e) {
					Rvlog.logger.error("error in toTreeTableUserObjectStructure");
					Rvlog.logger.error(Rvlog.toString(e));
				}
			}
		}

		
		// then display the child nodes
		if (children != null) {
			for (IRvTreeTableComponent child : children) {
				try {
					RvTreeTableUserObjectStructure subTree = child.toTreeTableUserObjectStructure(false);
					treeTableNode.addSubTree(subTree);
				} catch (Exception e) {
					Rvlog.logger.error("error in toTreeTableUserObjectStructure");
					Rvlog.logger.error(Rvlog.toString(e));
				}
			}
		}
		// Only the caller that asked for it triggers the size calculation, after all subtrees are
		// attached.
		if (bCalculateSize) {
			treeTableNode.calculateSize();
		}
		return treeTableNode;
	}


}
