/*
 * Read-only two-column table model whose columns both report String, so values render as text; an
 * index past column 1 throws from the array lookup.
 */
package unnamed;

import javax.swing.table.DefaultTableModel;

class StringPairTableModel extends DefaultTableModel {

	private static final long serialVersionUID = 1L;

	final SurveyTable owner;
	Class<?>[] columnClasses = { String.class, String.class };


	@Override
	public Class<?> getColumnClass(int iCol) {
		return columnClasses[iCol];
	}


	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}


	StringPairTableModel(SurveyTable owner, Object[][] rows, Object[] columnNames) {
		super(rows, columnNames);
		this.owner = owner;
	}
}
