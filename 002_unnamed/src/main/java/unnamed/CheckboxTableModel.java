/*
 * Table model whose one checkbox column is chosen by the owning dialog's checkColumn field: that
 * column reports Boolean and is the only editable one, while every other column reports String and
 * stays read-only.
 */
package unnamed;

import javax.swing.table.DefaultTableModel;

class CheckboxTableModel extends DefaultTableModel {

	private static final long serialVersionUID = 2L;

	final ModelEditorDialog owner;


	@Override
	public Class<?> getColumnClass(int iCol) {

		// checkColumn is read on each call, so changing it in the dialog takes effect without
		// rebuilding the model.
		if (iCol == owner.checkColumn ) {
			return Boolean.class;
		} else {
			return String.class;
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {


		if (columnIndex == owner.checkColumn ) {
			return true;
		} else {
			return false;
		}
	}


	CheckboxTableModel(ModelEditorDialog owner, Object[][] rows, Object[] columnNames) {
		super(rows, columnNames);
		this.owner = owner;
	}
}
