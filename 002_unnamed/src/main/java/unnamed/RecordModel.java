package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/** Table model of the option records of one source item, one record a row. */
public class RecordModel extends AbstractTableModel {
	private final ProjectItem source;
	private final List<ModuleOption> items = new ArrayList<>();
	/** Column the rows are sorted by, -1 for none. */
	public int sortColumn = -1;

	public RecordModel(ProjectItem source) { this.source = source; }

	public ProjectItem getSource() { return source; }
	public List<ModuleOption> getItems() { return items; }

	public ModuleOption getItem(int row) {
		return row >= 0 && row < items.size() ? items.get(row) : null;
	}

	public void addItem(ModuleOption item) {
		items.add(item);
		fireTableRowsInserted(items.size() - 1, items.size() - 1);
	}

	public void removeItem(int row) {
		items.remove(row);
		fireTableRowsDeleted(row, row);
	}

	public void clear() {
		items.clear();
		fireTableDataChanged();
	}

	@Override public int getRowCount() { return items.size(); }
	@Override public int getColumnCount() { return 1; }
	@Override public Object getValueAt(int row, int column) { return items.get(row); }
}
