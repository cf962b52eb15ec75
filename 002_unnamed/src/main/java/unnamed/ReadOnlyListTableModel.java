/*
 * Table model that shows the given rows and column names but refuses every cell edit; the owning
 * window is stored and not read here.
 */
package unnamed;

import javax.swing.table.DefaultTableModel;

class ReadOnlyListTableModel extends DefaultTableModel {

	final LayerFeatureWindow owner;

	ReadOnlyListTableModel(LayerFeatureWindow owner, Object[][] rows, Object[] columnNames) {
		super(rows, columnNames);
		this.owner = owner;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
}
