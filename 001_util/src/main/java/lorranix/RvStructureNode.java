package lorranix;

import event.RvContextMenuEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import util.browser.RvTreeBrowser;
import util.components.popup.IRvMenuItem;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;

import view.pov.IRvMenuProvider;

/**
 * is a node in the structurebrowser, it has a variable number of entries
 *
 * @see RvStructure
 * @see util.browser.RvTreeBrowser
 */

public abstract class RvStructureNode implements IRvMenuProvider, IRvTreeTableComponent {

	// -----------------------------------------
	// members
	// -----------------------------------------

	protected List<RvStructureNode> m_children;
	protected RvStructure m_structure;
	protected RvStructureNode m_parent;

	// -----------------------------------------

	public List<RvStructureNode> children() {
		return m_children;
	}

	// -----------------------------------------

	/** get the structure to which this node belongs */
	public RvStructure getStructure() {
		return m_structure;
	}

/**
 * this is needed for tree representation methods e.g. toTreeTableUserObjectStructure()
 */	
	public void setParent(RvStructureNode node) {
		m_parent = node;
	}
/**
 * this is needed for tree representation methods e.g. toTreeTableUserObjectStructure()
 */
	public RvStructureNode getParent() {
		return m_parent;
	}
	// -----------------------------------------

	/**
	 * get something serious (user data) from the node e.g. a volume container or a tfun
	 * or a box ...
	 */
	abstract public Object getData();
	abstract public void setData(Object data);

	// -----------------------------------------

	/** @return true if this node has no subnodes */
	public boolean isLeafNode() {
		// Both a null and an empty child list count as a leaf.
		return RvUtil.isNullOrEmpty(m_children);
	}

	// -----------------------------------------

	/** creates a node belonging to the given structure */
	protected RvStructureNode(RvStructure structure) {
		m_structure = structure;
		// Children are created lazily on the first addChildNode, so children() may return null.
		m_children = null;
		m_parent = null;
	}

	// -----------------------------------------
	// we always use the same structure to create the nodes
	// thats why we need access to the structure in all nodes ...
	// -----------------------------------------

	/** attaches a (sub) node to this node */
	public void addChild(Object data) {
		// Index -1 means append at the end.
		addChild(-1, data);
	}

	/** attaches a (sub) node to this node at a certain index position in list */
	public void addChild(int index, Object data) {
		// Node creation is delegated to the owning structure so that every node in a tree has the
		// structure's concrete type.
		RvStructureNode vNode = m_structure.createNode(data);
		addChildNode(index, vNode);
	}

	/** attaches a (sub) node to this node at a certain index position in list */
	public void addChildNode(int iIndex, RvStructureNode node) {
		if (m_children == null)
			m_children = new ArrayList<>();
		// Any negative index appends; a non-negative index beyond the list size throws
		// IndexOutOfBoundsException.
		if (iIndex < 0)
			m_children.add(node);
		else
			m_children.add(iIndex, node);
		node.setParent(this);
	}

	/** attaches a (sub) node to this node */
	public void addChildNode(RvStructureNode node) {
		addChildNode(-1, node);
	}

	//-------------------------------------------------------------------------
	/** remove subnode */
	protected void removeNode(RvStructureNode node) {
		if (node == null)
			return;
		// The node is detached from its own parent, which need not be this node when getChild
		// found it deeper in the tree.
		RvStructureNode parent = node.getParent();
		if (parent == null)
			return;
		if (parent.children() != null)
			parent.children().remove(node);
	}

	/** remove subnode for data */
	public void removeChild(Object data) {
		// no children
		if (m_children == null)
			return;
		removeNode(getChild(data));
	}

	// ----------------------
	// find children
	// ----------------------

	/** get a child for data (searches recursively) */
	public RvStructureNode getChild(Object data) {
		if (m_children == null)
			return null;
		// search children
		for (RvStructureNode child : m_children) {
			// Data is compared by identity, so an equal but distinct object will not match.
			if (child.getData() == data)
				return child;
		}
		// search subchildren
		for (RvStructureNode child : m_children) {
			// On a deeper match the matching descendant itself is returned.
			RvStructureNode found = child.getChild(data);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * {@inheritDoc} 
	 * this default conversion simply transfers all nodes to a
	 * RvTreeTableUserObjectStructure and
	 * produces RvTreeTableUserObject from the structureNodes using 
	 * 		f = new RvTreeTableUserObject(this)
	 */
	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure (boolean bCalculateSize)
	{
		RvTreeTableUserObjectStructure treeTableNode = new RvTreeTableUserObjectStructure();
		RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
		treeTableNode.setMe(obj);

		if (m_children != null) {
			for (IRvTreeTableComponent child : m_children) {
				try {
					// Only the top call computes sizes; subtrees are built with false so
					// calculateSize runs once over the whole tree.
					RvTreeTableUserObjectStructure subTree =  child.toTreeTableUserObjectStructure(false);
					treeTableNode.addSubTree(subTree);
				} catch (Exception e) {
					Rvlog.logger.error("error in toTreeTableUserObjectStructure");
					Rvlog.logger.error(Rvlog.toString(e));
				}
			}
		}
		if (bCalculateSize)
			treeTableNode.calculateSize();
		return treeTableNode;
	}

	/* delegate menu construction to the callback 
	 * @see view.pov.IRvMenuProvider#getContextualMenuItems(event.RvContextMenuEvent); */
		@SuppressWarnings("unchecked")
		@Override
		public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
			// Menus are built only for tree browser components; any other source gets an empty
			// collection rather than an exception.
			if (!(e.component() instanceof RvTreeBrowser)) {
				Rvlog.logger.error("Context-menu component is not derived from RvTreeBrowser!");
				return new ArrayList<IRvMenuItem>(); // returns an empty collection
			}
			return (Collection<IRvMenuItem>) getCallBack().apply(e);
		}
}
