package properties;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import util.config.RvCustomProperty;
import util.logging.Rvlog;

import view.pov.IRvMenuProvider;

/**
 * This property editor manages an assembly list.
 *
 */
public class RvAssemblyTablePropertyEditor extends RvTablePropertyEditor {

	/** Needs the descriptor. */
	protected RvAssemblyTablePropertyEditor(PM_TableFieldDescriptor desc) {
		super(desc);
		// Construction is rejected unless the descriptor type is PROVIDER_LIST, because rows are
		// read as providers.
		if (desc.getType() != TypeField.PROVIDER_LIST)
			throw new IllegalArgumentException("Assembly list editors can only edit a list of providers.");
	}

	@Override
	protected JTable createTable() {
		JTable table = new ProviderTable(this);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// some platforms report the popup trigger on press rather than release
				mouseReleased(e);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				ProviderTable source = (ProviderTable)e.getSource();
				int row = source.rowAtPoint(e.getPoint());
				int column = source.columnAtPoint(e.getPoint());
				// Right-clicking an unselected row selects it first, so showPopupMenu reads the
				// clicked row through getSelectedRow.
				if (!source.isRowSelected(row)) { source.changeSelection(row, column, false, false); }
				// Popup triggers are checked on press and on release, as platforms differ.
				if (e.isPopupTrigger()) { showPopupMenu(e); }
			}
		});
		return table;
	}

	/** Revealed by a trigger by a MouseListener on the JTable. The popup is then taken from the selected row's
	 * provider, if it is an IRvMenuProvider, else nothing is done.  */
	private static void showPopupMenu(MouseEvent e) {
		ProviderTable source = (ProviderTable)e.getSource();
		int row = source.getSelectedRow();
		IRvPropertyProvider prov = source.getProviderAtRow(row);
		if (prov instanceof IRvMenuProvider) {
			IRvMenuProvider mp = (IRvMenuProvider) prov;
			mp.showPopupMenu(e);
		}
	}

    /** The action param is expected to have a value of List&lt;RvDEItem>. */
    @Override
    protected void informGUI(PM_Helper.ListAction valueFromProvider) {
        try {
            IRvPropertyProvider prov = getProvider();
			// The table is only filled for assembly groups. For any other provider, the existing
			// rows stay as they are.
			if (!(prov instanceof RvDEItemGroup)) { return; }
			RvDEItemGroup group = (RvDEItemGroup)prov;
			if (!group.isAssembly()) { return; }
			@SuppressWarnings("unchecked")
			List<RvDEItem> vItems = new ArrayList<RvDEItem>();
			int iIndex = -1;
			PM_Helper.ListAction action = valueFromProvider;
			if (action.value() instanceof List<?>) {
				// This is an unchecked cast. Elements that are not RvDEItem fail later, inside
				// getRowData.
				vItems = (List<RvDEItem>)action.value();
				iIndex = action.getIndex(); }
			// Any exception, including a null valueFromProvider, is logged and swallowed, which
			// leaves the table partly updated.
			populateTable(vItems,iIndex);
        } catch (Exception e) { Rvlog.logger.error("Error in AssemblyTable.informGUI : " + Rvlog.toString(e)); }
    }
	
	/**
	 * Populate the table with items. Ensure the table has exactly as much rows as items, update the table,
	 * then select and scroll to the item at the given index.
	 * @param vItems
	 * @param iIndex 
	 */
	private void populateTable(List<RvDEItem> vItems, int iIndex) {
		DefaultTableModel tablemodel = (DefaultTableModel)m_table.getModel();
		// Surplus rows are removed from the end, walking backward so the indexes stay valid while
		// rows are deleted.
		for (int i=tablemodel.getRowCount()-1;i>=vItems.size();i--) { tablemodel.removeRow(i); }
		// Existing rows are overwritten in place and missing ones are appended. For example, with
		// 5 rows and 3 items, rows 3 and 4 go and rows 0 to 2 are rewritten.
		for (int i=0;i<vItems.size();i++) { addRow(i,vItems.get(i),tablemodel); }
		selectAndScroll(iIndex,tablemodel);
	}
	
	private void selectAndScroll(int iIndex, DefaultTableModel tablemodel) {
		// An index of -1 or one past the end leaves the selection untouched.
		if (iIndex < 0 || iIndex >= tablemodel.getRowCount()) return;
		m_table.setRowSelectionInterval(iIndex,iIndex);	
		m_table.scrollRectToVisible(new Rectangle(m_table.getCellRect(iIndex, 0, true)));
	}

	/**
	 * Adds a row to the table according to an RvDEItem.
	 * @param item
	 * @param tablemodel
	 */
	private void addRow(int i, RvDEItem item, DefaultTableModel tablemodel) {
		Object[] aRowData = getRowData(item);
		addRow(i,aRowData,tablemodel);
	}

	/**
	 * Adds an array to the table as a row.
	 * @param i
	 * @param aRowData
	 * @param tablemodel
	 */
	private void addRow(int i, Object[] aRowData, DefaultTableModel tablemodel) {
		// Appending with addRow at position i is correct only because rows are filled in ascending
		// order from 0.
		if (tablemodel.getRowCount() > i) {	// updates the existing row, else appends a new one
			for (int j=0;j<aRowData.length;j++) { tablemodel.setValueAt(aRowData[j],i,j); } }
		else { tablemodel.addRow(aRowData); }
	}

	/**
	 * Adds one line for the table as an array.
	 * Gets the Value of each column.
	 * converts the result(s) to String.
	 * A null value becomes an empty String.
	 * The values are supposed to be in getDescriptor().getColProps()
	 * @param item
	 * @return One String for each Column
	 */
	private String[] getRowData(RvDEItem item) {	
		List<IProperty> vProps = getDescriptor().getColProps();
		String[] vValues = new String[vProps.size()];
		
		for ( int i = 0; i < vProps.size(); i++ ) {
			final IProperty prop = vProps.get( i );
			Object oValue = null;
			// Custom properties compute their value from the item. All other properties are read
			// through item.getValue.
			if ( prop instanceof RvCustomProperty ) {
				RvCustomProperty propCustom = (RvCustomProperty)prop;
				oValue = propCustom.getValue(item); }
			else oValue = item.getValue(prop);
			vValues[i] = ( oValue == null ? "" : oValue.toString() );
		}
		return vValues;
	}
	
	/**
	 * The action param is expected to have a value of List&lt;RvDEItem>.
	 */
	@Override
	protected PM_Helper.ListAction getTypedValueFromProvider() {
	    if (!(getProvider() instanceof RvDEItemGroup)) return null;
	    RvDEItemGroup group = (RvDEItemGroup)getProvider();
	    if (!group.isAssembly()) return null;
	    // The cast throws ClassCastException if LIST_ASSEMBLY holds anything other than a
	    // ListAction.
	    PM_Helper.ListAction action = (PM_Helper.ListAction)group.getValue(RvDEItemGroup.GroupProperty.LIST_ASSEMBLY);
	    return action;
	}

}
