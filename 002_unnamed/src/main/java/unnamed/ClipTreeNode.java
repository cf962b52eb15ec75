/*
 * A node of the clip tree: it holds an optional clip, a child list created on first use, a link to
 * its parent and the owning model. It supports appending children, finding a clip by identity,
 * removing it, and exporting the clip's references and its child nodes into ExportedTreeNode
 * entries.
 */
package unnamed;

import unnamed.Exported;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClipTreeNode {
	
	private Clip item;
	private List<ClipTreeNode> children;
	private ClipTreeNode parent;
	private ClipTreeModel tree;
	
	public ClipTreeModel getTree() { return this.tree; }
	/**
	 * Gives null, not an empty list, when the node has no clip, which is the case for the root.
	 */
	public List<ClipRef> getItems() { return this.item != null ? this.item.getItems() : null; }

	@Exported
	public Object lookupValue(String propertyPath) {
		if (this.item == null) return null;
		return PropertyResolver.<Object>resolve(propertyPath, item);
	}

	@Exported
	public Object lookupText(String propertyPath) {
		Object result = lookupValue(propertyPath);
		if (result == null) return new String("");
		return result.toString();
	}
	
	public boolean isLeaf() {
		// A node counts as a leaf both before its child list exists and after the list has been
		// emptied.
		return this.children == null || this.children.size() <= 0;
	}

	public ClipTreeNode getParent() { return this.parent; }
	public List<ClipTreeNode> getChildren() { return this.children; }
	public void setItem(Clip item) { this.item = item; }
	public void setParent(ClipTreeNode parent) { this.parent = parent; }
	public Clip getItem() { return this.item; }
	
	public ClipTreeNode(ClipTreeModel tree) {
		this.item = null;
		this.children = null;
		this.parent = null;
		this.tree = tree;
	}
	
	/**
	 * Exports this node's clip references as entries first, then one entry per child node, each
	 * carrying the child's clip and filled by recursion. So within any entry, references come
	 * before sub-nodes.
	 */
	public void collectState(ExportedTreeNode parent) {
		boolean flag = ClipRef.isEnabledA();
		List<ClipRef> items = getItems();
		
		if (items != null) {
			// with the flag set, the first pass runs before the bound check
			Iterator<ClipRef> it = items.iterator();
			boolean skipFirstCheck = flag;
			while (skipFirstCheck || it.hasNext()) {
				skipFirstCheck = false;
				ClipRef item = it.next();
				ExportedTreeNode gi = new ExportedTreeNode(); 
				parent.addChild(gi);
				gi.setData(new ObjectTransferable(item));
			}
		}
		
		if (this.children == null)
			return;
		
		Iterator<ClipTreeNode> childIt = this.children.iterator();
		boolean skipFirstCheck = flag;
		while (skipFirstCheck || childIt.hasNext()) {
			skipFirstCheck = false;
			ClipTreeNode child = childIt.next();
			ExportedTreeNode gi = new ExportedTreeNode(); 
			parent.addChild(gi);
			gi.setData(new ObjectTransferable(child.getItem()));
			child.collectState(gi);
		}
	}
	
	public void addItem(Clip item) {
		ClipTreeNode gi = new ClipTreeNode(this.tree);
		gi.setItem(item);
		addChild(gi);
	}

	/**
	 * Creates the list on first use and sets the back-link, which removeItem later uses to find
	 * the list to remove from.
	 */
	public void addChild(ClipTreeNode gi) {
		if (this.children == null)
			this.children = new ArrayList<ClipTreeNode>();
		this.children.add(gi);
		gi.setParent(this);
	}
	
	/**
	 * Compares direct children by identity before descending into any of them. It gives null when
	 * there are no children or nothing matches.
	 */
	public ClipTreeNode findNode(Clip item) {
		boolean flag = ClipRef.isEnabledA();
		if (this.children == null)
			return null;
		Iterator<ClipTreeNode> it = this.children.iterator();
		boolean skipFirstCheck = flag;
		while (skipFirstCheck || it.hasNext()) {
			skipFirstCheck = false;
			ClipTreeNode gi = it.next();
			if (gi.getItem() == item)
				return gi;
		}

		Iterator<ClipTreeNode> deepIt = this.children.iterator();
		skipFirstCheck = flag;
		while (skipFirstCheck || deepIt.hasNext()) {
			skipFirstCheck = false;
			ClipTreeNode gi = deepIt.next();
			if (gi.findNode(item) != null)
				return gi;
		}

		return null;
	}
	
    /**
     * Does nothing when no node is found. Otherwise the matched node is taken out of its parent's
     * child list.
     */
    public void removeItem(Clip item) {
    	if (this.children == null) return;
    	ClipTreeNode node = this.findNode(item);
    	if (node != null) {
    		ClipTreeNode parentNode = node.getParent();
    		if ((parentNode != null) && (parentNode.getChildren() != null))
    			parentNode.getChildren().remove(node);
    	}
    }

	/**
	 * Returns a new empty list whatever key is passed.
	 */
	public List<PropertyMap> findItems(Object parentKey) {
		return new ArrayList<PropertyMap>();
	}
}
