/*
 * Shows a list of FolderEntry in two columns: column 0 is a check box for the selection and column
 * 1 is the name. The list is held as given, so edits made through the table change the caller's
 * entries.
 */
package unnamed;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table of folders with a check box to select each.
 */
public class FolderTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final List<FolderEntry> folders;

	public FolderTableModel(List<FolderEntry> folders) {
		this.folders = folders;
	}

	public List<FolderEntry> getFolders() {
		return folders;
	}

	@Override
	public int getRowCount() {
		return folders.size();
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return columnIndex == 0 ? Boolean.class : String.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return columnIndex == 0;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		FolderEntry entry = folders.get(rowIndex);
		return columnIndex == 0 ? entry.isSelected() : entry.getName();
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		// Only column 0 is editable. A null or non-Boolean value clears the selection, because
		// Boolean.TRUE.equals returns false for it.
		if (columnIndex == 0) {
			folders.get(rowIndex).setSelected(Boolean.TRUE.equals(value));
			fireTableCellUpdated(rowIndex, columnIndex);
		}
	}
}
