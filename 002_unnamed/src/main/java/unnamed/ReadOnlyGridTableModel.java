/*
 * Table model that shows the given rows and column names but rejects every cell edit; the owning
 * dialog is stored and not read here.
 */
package unnamed;

import javax.swing.table.DefaultTableModel;

class ReadOnlyGridTableModel extends DefaultTableModel {

	final CameraEditDialog owner;

	ReadOnlyGridTableModel(CameraEditDialog owner, Object[][] rows, Object[] columnNames) {
		super(rows, columnNames);
		this.owner = owner;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
}
