/*
 * SwingX mutable tree-table node whose user object is an ObjectTransferable row. Each cell is read
 * from that row by the column name at its index. The names are copied when the node is built, so
 * later edits to the caller's array do not reach the node. Children live in a
 * CopyOnWriteArrayList. isInList checks this node and its ResultTreeNode ancestors against a list,
 * and allAccepted tests this node's filter against each listed node's filter.
 */
package unnamed;

import rv3D.NotNull;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;
import org.jdesktop.swingx.treetable.MutableTreeTableNode;
import org.jdesktop.swingx.treetable.TreeTableNode;

public class ResultTreeNode extends AbstractMutableTreeTableNode
{
	public ResultTreeNode(ObjectTransferable data, String[] columnNames)
	{
		super(data);
		// A null array becomes an empty one, so getColumnCount returns 0 instead of throwing.
		if (columnNames != null)
			this.columnNames = columnNames.clone();
		else
			this.columnNames = new String[] {};
	}
	
	public Exportable getFilter()
	{
		ObjectTransferable data = getRowData();
		// Without row data there is no filter, and null is returned.
		return data != null ? data.getSource() : null;
	}
	
	private String[] columnNames;
	
	@Override
	public int getColumnCount()
	{
		return columnNames.length;
	}
	
	public Object getValueAt(int columnInd)
	{
		ObjectTransferable data = getRowData();
		Object val = null;
		try
		{
			// Any failure, including a missing row, is logged, and the cell then shows null
			// instead of throwing to the table.
			val = data.readData(columnNames[columnInd]);
		}
		catch (Exception e)
		{
			Log.logger.error(e);
		}
		return val;
	}

	@Override
	protected List<MutableTreeTableNode> createChildrenList()
	{
		// Copy-on-write lets the child list be iterated while another thread adds or removes
		// children, without a ConcurrentModificationException.
		return new CopyOnWriteArrayList<>();
	}
	
	public ObjectTransferable getRowData()
	{
		return (ObjectTransferable) getUserObject();
	}
	
	public boolean isInList(@NotNull List<ResultTreeNode> list)
	{
		// A node counts as listed if it or any ResultTreeNode ancestor is in the list. For
		// example, a grandchild of a listed node returns true after two steps up the parent chain.
		if (list.contains(this))
			return true;
		TreeTableNode parent = getParent();
		if (parent instanceof ResultTreeNode)
		{
			return ((ResultTreeNode) parent).isInList(list);
		}
		return false;
	}
	
	// Returns true if the filter of this item accepts the filter of every item in the list
	public boolean allAccepted(@NotNull List<ResultTreeNode> list)
	{
		Setting[] settings = Settings.getSettings();
		Exportable candFilter = getFilter();
		Iterator<ResultTreeNode> iterator = list.iterator();
		for (boolean first = settings == null; first || iterator.hasNext(); first = false)
		{
			if (!candFilter.accepts(iterator.next().getFilter()))
				return false;
		}
		return true;
	}
}
