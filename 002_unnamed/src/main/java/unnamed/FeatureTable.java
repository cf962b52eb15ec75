package unnamed;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

/** The table of the features of a layer in its window (LayerFeatureWindow): one feature a row, one selected at a time. */
class FeatureTable extends JTable {
	private static final long serialVersionUID = 1L;

	final LayerFeatureWindow owner;

	FeatureTable(LayerFeatureWindow owner, TableModel model) {
		super(model);
		this.owner = owner;
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}
}
