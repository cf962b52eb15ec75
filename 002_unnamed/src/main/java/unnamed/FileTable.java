/*
 * Adapts a list of setting entries to a Swing table, one row per entry and one column per
 * ColumnType constant, and tracks whether any value differs from its original. Rows come either
 * from a parsed config file through loadFile or from a given list through setItems; either way a
 * missing result is replaced by an empty named list, so later calls find a list. Edits through
 * setValueAt, revertAll and refreshRow recompute the modified flag and fire table events. The
 * static helpers open a modal editing dialog whose future completes after it closes, and add regex
 * row filters.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.RowFilter;
import javax.swing.table.AbstractTableModel;

public class FileTable extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until loadFile or setItems runs; getRowCount treats null as zero rows.
	 */
	ItemList items = null;
	/**
	 * Set by loadFile and cleared by setItems, so the model is tied to a file only after loading
	 * one.
	 */
	private File file;
	private boolean modified;

	public ItemList getItems() {
		return items;
	}

	private boolean nameEditable = false;

	/*
	 * Basic Overrides
	 */
	public int getRowCount() {
		// Zero rows while no list has been assigned yet.
		return items == null ? 0 : items.size();
	}

	public int getColumnCount() {
		return ColumnType.values().length;
	}

	public String getColumnName(int i) {
		return ColumnType.values()[i].header;
	}

	protected SettingEntry getItem(int index) {
		if (items != null && index >= 0 && index < items.size()) {
			return items.get(index);
		} else {
			return null;
		}
	}

	public Object getValueAt(int row, int column) {
		// Unlike getItem, this does no bounds or null check, so it relies on the table asking only
		// for rows below getRowCount.
		SettingEntry entry = items.get(row);
		return ColumnType.byIndex(column).extract(entry);
	}

	public Class getColumnClass(int c) {
		return ColumnType.byIndex(c).getClass();
	}

	public boolean isCellEditable(int row, int column) {
		// Since && binds tighter than ||, the value column is always editable, while the name
		// column is editable only with nameEditable set and when the row is not a nested ItemList.
		return column == ColumnType.col_value.ordinal()
				|| nameEditable && !(getItem(row) instanceof ItemList) && column == ColumnType.col_name.ordinal();
	}

	public void setValueAt(Object o, int row, int c) {
		// Values other than Strings, and cells that are not editable, are ignored.
		if (isCellEditable(row, c) && o instanceof String) {
			SettingEntry entry = items.get(row);
			if (c == ColumnType.col_name.ordinal()) {
				entry.setName((String) o);
			} else {
				entry.setValue((String) o);
			}
		}
		// Runs even when nothing was written.
		updateModified();
	}

	private void updateModified() {
		//check if contains modified values
		modified = false;
		for (SettingEntry entry : items) {
			// The flag ends true if at least one entry's value no longer equals its original.
			modified |= !entry.getValue().equals(entry.getOriginal());
		}
	}

	public void revertAll() {
		for (SettingEntry entry : items) {
			entry.setValue(entry.getOriginal());
		}
		modified = false;
		fireTableDataChanged();
	}

	public void refreshRow(int rowIndex) {
		items.get(rowIndex);
		updateModified();
		fireTableRowsUpdated(rowIndex, rowIndex);
	}

	public boolean containsName(String name) {
		return items.contains(name);
	}

	public boolean addItem(SettingEntry item) {
		boolean ret = items.add(item);
		// New items are appended, so the inserted row is the last one: a list that grows to 3
		// entries reports row 2.
		fireTableRowsInserted(items.size() - 1, items.size() - 1);
		return ret;
	}

	public SettingEntry removeItem(int index) {
		SettingEntry entry = items.remove(index);
		fireTableRowsDeleted(index, index);
		return entry;
	}

	public void loadFile(File file) {
		this.file = file;
		items = ConfigFiles.parseConfig(file);
		// A null parse result is replaced by an empty list, so a file that cannot be parsed shows
		// as an empty table.
		if (items == null) items = new ItemList(messages[0]);
		fireTableDataChanged();
	}

	public void setItems(ItemList items) {
		file = null;
		this.items = items;
		if (this.items == null) this.items = new ItemList(messages[1]);
		fireTableDataChanged();
	}

	public void refresh() {
		fireTableDataChanged();
		// The structure event makes a JTable rebuild its columns as well as reread the cells.
		fireTableStructureChanged();
	}

	static CompletableFuture<Integer> showEditDialog(ItemList items, Component parent) {
		FileTable fileTable = new FileTable();
		fileTable.setNameEditable(true);
		fileTable.setItems(items);
		// Changes are cleared before the dialog opens, so only edits made in it are recorded.
		items.clearChanges();
		return CompletableFuture.supplyAsync(() -> {
			Window window = SwingStyles.findWindow(parent);
			final JDialog dialog = new JDialog(window, messages[3] + items.getName(), Dialog.ModalityType.DOCUMENT_MODAL);
			// Starts at 0 and goes up by 1 only through the confirm button, so the future yields 1
			// when confirmed and 0 when the dialog is closed any other way.
			Counter result = new Counter(0);
			ResultTable resultTable = fileTable.createPanel();
			resultTable.configure(true, true, true, true);
			dialog.setLayout(new BorderLayout());
			dialog.setContentPane(resultTable);
			final JButton resultButton = new JButton(messages[4]);
			resultButton.addActionListener(event -> {
				result.add(1);
				dialog.setVisible(false);
			});
			resultTable.buttonPanel.add(resultButton);
			resultTable.buttonPanel.add(Box.createHorizontalGlue());
			dialog.setMinimumSize(new Dimension(400, 500));
			dialog.pack();
			dialog.setLocationRelativeTo(parent);
			// With document modality this blocks until the dialog is hidden, so the result read
			// below reflects how it was closed.
			dialog.setVisible(true);
			return result.value();
		});
	}

	/** Opens the editor of the list of settings; completes with 1 when it was confirmed. */
	static CompletableFuture<Integer> editItem(ItemList items, Component parent) {
		return showEditDialog(items, parent);
	}

	public SettingEntry getEntry(int row) {
		return getItem(row);
	}

	public void load(File file) {
		loadFile(file);
	}

	private ResultTable resultTable;

	/** The panel showing this table, made on first use. */
	public ResultTable getResultTable() {
		if (resultTable == null) {
			resultTable = createPanel();
		}
		return resultTable;
	}

	public void setNameEditable(final boolean b) {
		nameEditable = b;
	}

	public ResultTable createPanel() {
		return new ResultTable(this);
	}

	static List<RowFilter<FileTable, Object>> addRegexFilter(List<RowFilter<FileTable, Object>> filters, int column, String regex) {
		// The regex is placed twice between fixed strings and compiled first, so an invalid regex
		// throws PatternSyntaxException and nothing is added; the filter matches only on the given
		// column.
		RowFilter<FileTable, Object> filter = RowFilter.regexFilter(Pattern.compile(messages[5] + regex + messages[2] + regex + messages[6], Pattern.CASE_INSENSITIVE).toString(), column);
		if (filter != null) {
			filters.add(filter);
		}
		// Returns the same list it was given, so calls can be chained.
		return filters;
	}

	private static final String[] messages;

	static {
		// decode the packed string table: two blocks of length-prefixed parts, each XORed with a key and a rotating mask
		String[] decoded = new String[7];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int partLength = 4;
		int key = 101;
		boolean lastBlock = false;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + partLength).toCharArray();
			int i = 0;
			do {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 96;
					break;
				case 1:
					mask = 100;
					break;
				case 2:
					mask = 125;
					break;
				case 3:
					mask = 119;
					break;
				case 4:
					mask = 1;
					break;
				case 5:
					mask = 7;
					break;
				default:
					mask = 66;
					break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
				i++;
			} while (i < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += partLength;
			if (pos < dataLength) {
				// The char that follows each part gives the length of the next part.
				partLength = data.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			data = "";
			dataLength = data.length();
			partLength = 2;
			pos = -1;
			key = 100;
			lastBlock = true;
		}
		messages = decoded;
	}

}
