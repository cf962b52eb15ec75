/*
 * Read-only three-column table model whose columns all report String, so values render as text; an
 * index past column 2 throws from the array lookup.
 */
package unnamed;

import javax.swing.table.DefaultTableModel;

class StringTripleTableModel extends DefaultTableModel {

	private static final long serialVersionUID = 1L;

	final ExtraOwner owner;
	Class<?>[] columnClasses = { String.class, String.class, String.class };


	@Override
	public Class<?> getColumnClass (int iCol) {
		return columnClasses[iCol ];
	}


	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}


	StringTripleTableModel(ExtraOwner owner, Object[][] rows, Object[] columnNames) {
		super(rows, columnNames);
		this.owner = owner;
	}
}
