package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/** The rows of a file table, one file ({@link FileTableRow}) a row, its columns those of {@link FileColumn}. */
public class FileTableModel extends AbstractTableModel {

	private final FileTablePanel panel;
	private final List<FileTableRow> rows = new ArrayList<>();

	public FileTableModel(FileTablePanel panel) {
		this.panel = panel;
	}

	public FileTablePanel getPanel() {
		return panel;
	}

	/** The rows, in table order. */
	public List<FileTableRow> rows() {
		return rows;
	}

	public FileTableRow rowAt(int index) {
		return rows.get(index);
	}

	/** The row of the item, -1 when it is not listed. */
	public int rowIndexOf(FileTableRow item) {
		return rows.indexOf(item);
	}

	public void removeAt(int index) {
		rows.remove(index);
		fireTableRowsDeleted(index, index);
	}

	public void clearRows() {
		rows.clear();
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return FileTablePanel.columnTypes.length;
	}

	@Override
	public String getColumnName(int column) {
		return FileTablePanel.columnTypes[column].name();
	}

	@Override
	public Object getValueAt(int row, int column) {
		return FileTablePanel.columnTypes[column].valueOf(rows.get(row));
	}
}
