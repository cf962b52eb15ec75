package unnamed;

import javax.swing.table.DefaultTableModel;

class ReadOnlyListTableModel extends DefaultTableModel {

	final MainWindow3 owner;

	ReadOnlyListTableModel(MainWindow3 owner, Object[][] rows, Object[] columnNames) {
		super(rows, columnNames);
		this.owner = owner;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
}
