/*
 * Models a tree of volumes in which each node holds at most one volume plus an ordered list of
 * child nodes, and renders that tree for a tree-table. Nodes are linked both ways: addChild
 * appends to the lazily created child list and sets the child's parent, which removeChild later
 * relies on to detach a match. Lookups match volumes by reference, first among direct children and
 * then recursively. Attribute reads are forwarded to the held volume by method name, and the
 * rendered tree lists a node's related tasks before its child volume nodes.
 */
package planning.my4DElement.volumes;

import java.util.ArrayList;

import planning.my4DElement.tasks.RvMy4DActivityNode;

import rv3D.Reflect;

import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvMethodHandler;

public class RvMy4DVolumeStructureNode implements IRvTreeTableComponent {

	/**
	 * Stays null until setVolume, and while null, getAttribute and relatedTasks return null.
	 */
	private RvMy4DVolume volume = null;
	/**
	 * Passed unchanged to nodes created by addChild(RvMy4DVolume), so a tree built that way shares
	 * one structure.
	 */
	private RvMy4DVolumeStructure structure;

	public RvMy4DVolumeStructure structure() {
		return structure;
	}

	private RvMy4DVolumeStructureNode parent;
	/**
	 * Stays null until the first addChild, so a leaf may hold null rather than an empty list.
	 */
	private ArrayList<RvMy4DVolumeStructureNode> children;
	
	public ArrayList<RvMy4DActivityNode> relatedTasks(){
		
		return (volume!=null)?volume.getActivityList():null;
	}

	@Reflect
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		
		if (null == volume) return null;
		
		// With "#", the argument splits into a method name and its arguments: "getName#en" becomes
		// {"getName", "en"}, and without "#" it becomes a one-element array.
		if (volume instanceof IRvTableDisplayable) {

			IRvTableDisplayable tableDisplayable = volume;
			return tableDisplayable.invoke("getAttribute",
					methodNameWithPossibleStringArgument
							.split("#"));

		} else {

			// Here the whole string, "#" included, is passed on unsplit.
			return RvMethodHandler.invokeMethod(
					methodNameWithPossibleStringArgument, volume);

		}

	}
	
	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument) {
		
	
		Object obj=this.getAttribute(methodNameWithPossibleStringArgument);
		// A null attribute is shown as empty text instead of failing on toString.
		if (null == obj) return new String("");
		
		return (obj).toString();
	
	}

	// helper functions
	public boolean isLeafNode() {
		// Only child nodes count, so a node with related tasks but no children is still a leaf.
		if ((null != children) && ((children.size() > 0)))
			return false;
		else
			return true;
	}

	public RvMy4DVolumeStructureNode parent() {
		return parent;
	}

	public ArrayList<RvMy4DVolumeStructureNode> children() {
		return children;
	}

	public void setVolume(RvMy4DVolume volume) {
		this.volume = volume;
	}

	public void setParent(RvMy4DVolumeStructureNode node) {
		parent = node;
	}

	public RvMy4DVolume getVolume() {
		return volume;
	}

	public RvMy4DVolumeStructureNode(RvMy4DVolumeStructure structure) {

		volume = null;
		children = null;
		parent = null;
		this.structure = structure;
	}

	public void addChild(RvMy4DVolume volume) {
		RvMy4DVolumeStructureNode vNode = new RvMy4DVolumeStructureNode(
				structure);
		vNode.setVolume(volume);
		addChild(vNode);

	}

	public void addChild(RvMy4DVolumeStructureNode node) {

		if (null == children)
			children = new ArrayList<RvMy4DVolumeStructureNode>();
		children.add(node);
		node.setParent(this);

	}

	public RvMy4DVolumeStructureNode getChild(RvMy4DVolume volume) {
		if (null == children)
			return null;
		// search upper level
		for (RvMy4DVolumeStructureNode child : children) {
			// Matching is by reference, and a null argument matches the first child whose volume
			// was never set; direct children are checked before any grandchild, so a shallow match
			// wins over a deeper one.
			if (child.getVolume() == volume)
				return child;
		}
		// search lower levels:
		for (RvMy4DVolumeStructureNode child : children) {
			// When a deeper node matches, this returns the matching node itself.
			RvMy4DVolumeStructureNode candidate = child.getChild(volume);
			if (null != candidate)
				return candidate;
		}

		return null;
	}

	public void removeChild(RvMy4DVolume volume) {
		if (null == children)
			return;

		// Removes the node found by getChild from its own parent's list. For a deeper match, that
		// is the node holding the volume, together with its own children.
		RvMy4DVolumeStructureNode nodeToRemove = getChild(volume);
		// Only the first match is removed; a volume held by several nodes stays in the others.
		if (nodeToRemove != null) {
			RvMy4DVolumeStructureNode parent = nodeToRemove.parent();
			if (parent != null && parent.children() != null) {
				parent.children().remove(nodeToRemove);
			}
		}
	}

	

	// Implementation of IRvTreeTableComponent interface
	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(
			boolean bCalculateSize) {

		RvTreeTableUserObjectStructure treeTableNode = new RvTreeTableUserObjectStructure();
		RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
		treeTableNode.setMe(obj);


		// Tasks are added before child nodes, so they appear first under this node.
		ArrayList<RvMy4DActivityNode> relatedTasks=this.relatedTasks();
		
		if (null != relatedTasks) {
			for (RvMy4DActivityNode task : relatedTasks) {

				RvTreeTableUserObjectStructure subTree;
				try {
					// Subtrees are built with false so sizes are computed once, at the node where
					// the caller asked for it.
					subTree = task.toTreeTableUserObjectStructure(false);
					treeTableNode.addSubTree(subTree);
				} catch (Exception e) {
					Rvlog.logger
							.error("error in toTreeTableUserObjectStructure");
					Rvlog.logger.error(Rvlog.toString(e));
				}

			}
		}

		
		

		if (null != children) {
			for (IRvTreeTableComponent child : children) {

				RvTreeTableUserObjectStructure subTree;
				try {
					subTree = child.toTreeTableUserObjectStructure(false);
					treeTableNode.addSubTree(subTree);
				} catch (Exception e) {
					Rvlog.logger
							.error("error in toTreeTableUserObjectStructure");
					Rvlog.logger.error(Rvlog.toString(e));
				}

			}
		}

		// Runs after all subtrees are attached, so the size covers the whole tree below this node.
		if (true == bCalculateSize)
			treeTableNode.calculateSize();

		return treeTableNode;
	}

	

}
