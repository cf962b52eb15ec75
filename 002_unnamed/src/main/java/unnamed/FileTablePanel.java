/*
 * Wraps a Swing JTable and its FileTableModel, installs custom renderers for the file-type and
 * status columns, and offers helpers to look up, select, remove and count rows, all through the
 * model. The constructor builds the table first and then reads the model back from it, so getTable
 * and getModel share one model instance. The model is created with this panel as its argument, and
 * the renderers get it too, so all three work against the same panel.
 */
package unnamed;

import java.util.List;

import javax.swing.JTable;

import io.LocSourceType;

public class FileTablePanel {
	/**
	 * Every FileColumn constant in declaration order, cached once for shared use.
	 */
	public static final FileColumn[] columnTypes = FileColumn.values();

	private JTable table;
	private FileTableModel model;
		
	public JTable getTable() {
		return table;
	}
	
	public void setTable(JTable table) {
		this.table = table;
	}

	public FileTableModel getModel() {
		return model;
	}

	public void setModel(FileTableModel model) {
		this.model = model;
	}


	public FileTablePanel() {
		//initialize table
        setTable(new JTable(new FileTableModel(this)));
        // Taking the model from the table, rather than making a second one, keeps the panel and
        // the JTable on the same model instance.
        setModel((FileTableModel) getTable().getModel());
		//initialize table renderers
        getTable().getColumnModel().getColumn(FileColumn.FILETYPE.getIndex())
        	.setCellRenderer(new FileTypeCellRenderer(this));

		StatusCellRenderer t = new StatusCellRenderer(this); 
	    getTable().getColumnModel().getColumn(FileColumn.STATUS.getIndex())
        	.setCellRenderer(t);
	}
	
	/**
	 * Hide a column identified by its index.
	 */
	public void hideColumn(int columnIndex) {
		// Preferred, minimum and maximum width all go to zero, so the column takes no space but
		// stays in the column model and keeps its position.
		getTable().getColumnModel().getColumn(columnIndex).setPreferredWidth(0);
		getTable().getColumnModel().getColumn(columnIndex).setMinWidth(0);
		getTable().getColumnModel().getColumn(columnIndex).setMaxWidth(0);
	}

	/**
	 * Clear table data
	 */
	public void clear(){
		getModel().clearRows();
	}

	/**
	 * Notify the table that the rows from first to last changed
	 */
	public void updateRows(int first, int last) {
		// Tells listeners that rows first through last changed, so the table redraws them.
		getModel().fireTableRowsUpdated(first, last);
	}


	public void removeRow(int index) {
		getModel().removeAt(index);
	}
	
	public void selectItem(FileTableRow item) {
		// Finds the row's index in the model, then lets the row select itself at that index.
		item.selectRow(((FileTableModel) getTable().getModel()).rowIndexOf(item));
	}
	
	/**
	 * Compares each cell's string form in the given column with name, ignoring case, and skips the
	 * row that is identical to notItem; returns the first matching index, or -1. A null notItem
	 * skips no row.
	 */
	public int indexOfName(String name, int column, FileTableRow notItem) {
		for (int i = 0; i < getModel().getRowCount(); i++) {
			if (notItem == null || notItem != getModel().rowAt(i))
				if (getModel().getValueAt(i, column).toString().equalsIgnoreCase(name))
					return i;
		}
		
		return -1;
	}
	
	/**
	 * Uses the same matching rule as indexOfName but returns the row object, or null when nothing
	 * matches.
	 */
	public FileTableRow findItem(String name, int column, FileTableRow notItem) {
		for (int i = 0; i < getModel().getRowCount(); i++) {
			if (notItem == null || notItem != getModel().rowAt(i))
				if (getModel().getValueAt(i, column).toString().equalsIgnoreCase(name))
					return getModel().rowAt(i);
		}
		
		return null;
	}
	
	public FileTableRow getItem(int index) {
		// Returns null when the index is at or past the end of the rows.
		return index < size() ? getModel().rowAt(index) : null;
	}

	public int size() {
		return getModel().getRowCount();
	}
	
	public void removeAll() {
		// Removes rows from last to first, so the indices still to be removed do not shift.
		for (int i = getModel().getRowCount() - 1; i >= 0; i--)
			getModel().removeAt(i);
	}
	
	public int countMatching(List<LocSourceType> supportedFormats) {
		
		if (getModel() == null) {
			return 0;
		}
		
		// Counts rows whose scan format is in the list; for example, rows with formats E57RGBBW,
		// E57RGBBW and one other, with the list [E57RGBBW], give 2.
		return (int) getModel().rows().stream().filter((entry) -> supportedFormats.contains(entry.getScanFormat()))
				.count();
	}
}
