package unnamed;

import javax.swing.RowFilter;

/** Keeps the rows whose text in the column equals the value. */
class ColumnValueFilter extends RowFilter<RecordTableModel, Integer> {
	final RecordTableModel model;
	final int column;
	final String value;

	ColumnValueFilter(RecordTableModel model, int column, String value) {
		this.model = model;
		this.column = column;
		this.value = value;
	}

	@Override
	public boolean include(Entry<? extends RecordTableModel, ? extends Integer> entry) {
		return String.valueOf(entry.getModel().getValueAt(entry.getIdentifier(), column)).equals(value);
	}
}
