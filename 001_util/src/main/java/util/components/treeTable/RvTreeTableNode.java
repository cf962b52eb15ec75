/*
 * Wraps an RvTreeTableUserObject as a SwingX tree-table node whose columns are the named fields of
 * that object: column i shows the value of field fieldNames[i]. Child nodes are kept in a
 * copy-on-write list. The node can also check whether it lies under any of a set of nodes, and
 * whether it accepts a group of nodes as children by asking its own component about each node's
 * component.
 */
package util.components.treeTable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;
import org.jdesktop.swingx.treetable.MutableTreeTableNode;
import org.jdesktop.swingx.treetable.TreeTableNode;

import rv3D.NotNull;

import util.logging.Rvlog;

public class RvTreeTableNode extends AbstractMutableTreeTableNode 
{
	private String[] m_fieldNames;
	
	public RvTreeTableNode( RvTreeTableUserObject ttuo, String[] fieldNames )
	{
		super( ttuo );
		
		// The array is cloned, so later changes to the caller's array do not change the columns; a
		// null array gives zero columns.
		m_fieldNames = ( fieldNames != null ) ? fieldNames.clone() : new String[0];
	}
	
	public IRvTreeTableComponent getTreeTableComponent()
	{
		RvTreeTableUserObject ttuo =  getTreeTableUserObject();
		return ( ttuo != null ) ? ttuo.getTreeTableComponent() : null;
	}

	@Override
	public int getColumnCount() 
	{
		return m_fieldNames.length;
	}

	@Override
	public Object getValueAt(int columnIndex) 
	{
		RvTreeTableUserObject userObj = getTreeTableUserObject();
		Object val = null;
		
		// A null user object or an out-of-range column index throws here; the exception is caught
		// and logged, and the cell shows null.
		try { val = userObj.getFieldValue( m_fieldNames[columnIndex] ); }
		catch (Exception e)
		{
			Rvlog.logger.error( e );
		}
		
		return val;
	}
	
	@Override
	protected List<MutableTreeTableNode> createChildrenList() 
	{
		// With a copy-on-write list, iterating the children does not throw
		// ConcurrentModificationException while the list is being changed.
		return new CopyOnWriteArrayList<MutableTreeTableNode>();
	}
	
	public RvTreeTableUserObject getTreeTableUserObject()
	{
		return (RvTreeTableUserObject) this.getUserObject();
	}
	
	// True if this node or one of its ancestors is among the given nodes
	public boolean isInsideOrChildOf( @NotNull List<RvTreeTableNode> selectedNodes )
	{
		if ( selectedNodes.contains(this) ) { return true; }
		
		TreeTableNode parent;
		// The walk stops at the first parent that is not an RvTreeTableNode, including a null
		// parent at the root. For example, with C under B under A and a list of [A], the check on
		// C tests C, then B, then A, and returns true.
		if (  ( parent = this.getParent() ) instanceof RvTreeTableNode )
		{
			RvTreeTableNode rvnode = (RvTreeTableNode) parent;
			return rvnode.isInsideOrChildOf(selectedNodes);
		}
		
		return false;
	}
	
	/**
	 * Every node must be accepted for the result to be true. An empty list returns true even when
	 * this node has no component.
	 */
	public boolean allowsAsChild( @NotNull List<RvTreeTableNode> nodesToMove )
	{
		IRvTreeTableComponent destinationComponent = this.getTreeTableComponent();
		
		for ( RvTreeTableNode node : nodesToMove )
		{
			IRvTreeTableComponent comp = node.getTreeTableComponent();

			// Without a component on this node, no node can be accepted.
			if ( destinationComponent == null || !destinationComponent.allowsAsChild( comp ) ) { return false; };
		}
		
		return true;
	}
}
