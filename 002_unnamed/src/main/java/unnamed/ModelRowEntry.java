package unnamed;

import javax.swing.RowFilter;

/** One entry reused for every row of the model when a row filter is run over it: its row is the counter's value. */
class ModelRowEntry extends RowFilter.Entry<RecordTableModel, Integer> {
	final RecordTableModel model;
	final Counter row;

	ModelRowEntry(RecordTableModel model, Counter row) {
		this.model = model;
		this.row = row;
	}

	@Override
	public RecordTableModel getModel() {
		return model;
	}

	@Override
	public int getValueCount() {
		return model.getColumnCount();
	}

	@Override
	public Object getValue(int index) {
		return model.getValueAt(row.getValue(), index);
	}

	@Override
	public Integer getIdentifier() {
		return row.getValue();
	}
}
