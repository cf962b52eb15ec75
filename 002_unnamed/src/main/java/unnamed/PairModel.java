package unnamed;

import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import javax.swing.table.AbstractTableModel;

/** Table model of item and option pairs, one pair a row: the item, then its option. */
public class PairModel extends AbstractTableModel {
	private final List<Pair<ProjectItem, ModuleOption>> pairs = new ArrayList<>();
	/** Row of the current pair, -1 for none. */
	public int index = -1;

	public List<Pair<ProjectItem, ModuleOption>> getPairs() { return pairs; }

	public Pair<ProjectItem, ModuleOption> getPair(int row) {
		return row >= 0 && row < pairs.size() ? pairs.get(row) : null;
	}

	public Pair<ProjectItem, ModuleOption> getCurrent() { return getPair(index); }

	public void addPair(Pair<ProjectItem, ModuleOption> pair) {
		pairs.add(pair);
		fireTableRowsInserted(pairs.size() - 1, pairs.size() - 1);
	}

	public void clear() {
		pairs.clear();
		index = -1;
		fireTableDataChanged();
	}

	@Override public int getRowCount() { return pairs.size(); }
	@Override public int getColumnCount() { return TableColumns.values().length; }

	@Override
	public Object getValueAt(int row, int column) {
		Pair<ProjectItem, ModuleOption> pair = pairs.get(row);
		switch (TableColumns.values()[column]) {
		case activeColumn:
			return pair.getValue().getState();
		case inDataSysColumn:
			return pair.getValue().getType() != ItemOrigin.USER_DEFINED;
		case commentColumn:
			return pair.getKey().getDetail();
		default:
			return column == 0 ? pair.getKey() : pair.getValue();
		}
	}
}
