/*
 * Table model that reports each column's class from the value in its first row.
 */
package unnamed;

import javax.swing.table.DefaultTableModel;

class ValueClassTableModel extends DefaultTableModel {

	private static final long serialVersionUID = 1L;

	final TableTabsPanel owner;


	@Override
	public Class<? extends Object> getColumnClass (int iCol) {
		// Needs at least one row and no null in row 0; for example, a Double at (0, 2) makes
		// column 2 report Double.
		return getValueAt (0, iCol).getClass();
	}


	ValueClassTableModel(TableTabsPanel owner, Object[][] rows, Object[] columnNames) {
		super(rows, columnNames);
		this.owner = owner;
	}
}
