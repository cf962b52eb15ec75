/*
 * Table model with fixed column types: Byte for column 0 and Object for columns 1 to 4, looked up
 * by index.
 */
package unnamed;

import javax.swing.table.DefaultTableModel;

class ColumnClassTableModel extends DefaultTableModel {

	final ConfigPanel owner;
	Class[] columnClasses = { Byte.class, Object.class, Object.class, Object.class, Object.class };


	@Override
	public Class getColumnClass (int iCol) {
		// An index of five or more throws ArrayIndexOutOfBoundsException, so the table must have
		// at most five columns.
		return columnClasses[iCol ];
	}


	ColumnClassTableModel(ConfigPanel owner, Object[][] rows, Object[] columnNames) {
		super(rows, columnNames);
		this.owner = owner;
	}
}
