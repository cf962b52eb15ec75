package unnamed;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

/** The table of the features of a layer in its window (MainWindow3): one feature a row, one selected at a time. */
class FeatureTable extends JTable {
	private static final long serialVersionUID = 1L;

	final MainWindow3 owner;

	FeatureTable(MainWindow3 owner, TableModel model) {
		super(model);
		this.owner = owner;
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}
}
