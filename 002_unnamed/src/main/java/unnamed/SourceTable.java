package unnamed;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * The table of the data sources of the workspace: the rows shown, filtered by a pattern and a text,
 * the columns hidden, the items cached for the download jobs, and where and how a report is exported.
 */
public class SourceTable {

	/** Where and how the report of the sources is written. */
	public static final class ExportOptions {
		public Path path;
		public boolean active;
		public boolean includeAll;
		/** The names of the folders whose sources are exported (chosen in the folder dialog). */
		public java.util.List<String> selectedFolders = new java.util.ArrayList<>();
	}

	public static final ExportOptions exportOptions = new ExportOptions();

	private static Logger2[] cachedItems;

	public final JTable table;
	private final DefaultTableModel model;
	private final TableRowSorter<TableModel> sorter;
	private RowFilter<TableModel, Integer> filter;

	public SourceTable(DefaultTableModel model) {
		this.model = model;
		this.table = new JTable(model);
		this.sorter = new TableRowSorter<>(model);
		this.table.setRowSorter(this.sorter);
	}

	/** The items cached for the running jobs, or null. */
	public static Logger2[] getCachedItems() {
		return cachedItems;
	}

	public static void setCachedItems(Logger2[] items) {
		cachedItems = items;
	}

	/** Hides a column of the model. */
	public void hideColumn(int modelIndex) {
		int view = this.table.convertColumnIndexToView(modelIndex);
		if (view >= 0) {
			TableColumn c = this.table.getColumnModel().getColumn(view);
			this.table.removeColumn(c);
		}
	}

	/**
	 * Keeps the rows any cell of which matches the pattern (a regular expression, none when blank) and,
	 * when a text is given, holds the text (include) or does not (exclude).
	 */
	public void applyFilters(String pattern, String text, boolean include, boolean includeHidden) {
		List<RowFilter<TableModel, Integer>> all = new ArrayList<>();
		if (pattern != null && !pattern.isBlank()) {
			all.add(RowFilter.regexFilter(pattern));
		}
		if (text != null && !text.isEmpty()) {
			RowFilter<TableModel, Integer> t = RowFilter.regexFilter("(?i)" + Pattern.quote(text));
			all.add(include ? t : RowFilter.notFilter(t));
		}
		this.filter = all.isEmpty() ? null : RowFilter.andFilter(all);
	}

	/** Shows the rows the filters keep. */
	public void updateVisibility() {
		this.sorter.setRowFilter(this.filter);
	}

	/** Tells the table that the rows changed. */
	public void refreshModel() {
		if (this.model != null) {
			this.model.fireTableDataChanged();
		} else if (this.table.getModel() instanceof AbstractTableModel) {
			((AbstractTableModel) this.table.getModel()).fireTableDataChanged();
		}
	}

	/** The subscriptions manager (001) whose table this wraps; null for a plain table. */
	private subscriptions.SubscriptionsManager manager;

	/** Wraps the table, sorter and records of the app's subscriptions manager. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public SourceTable(subscriptions.SubscriptionsManager manager) {
		this.manager = manager;
		this.table = manager.subscriptions_Table;
		this.model = null;
		this.sorter = (TableRowSorter) manager.subscriptions_TableSorter;
	}

	/** The number of records per {@link ItemStatus} (indexed by getIndex); selects the new/outdated ones when asked. */
	public int[] countByStatus(boolean selectAll) {
		return manager != null ? manager.getFrequencyOfRecordStates(selectAll) : new int[ItemStatus.values().length];
	}

	/** Updates the states of the records, loading all of them when asked. */
	public void reload(boolean loadAll) {
		if (manager != null) manager.updateRecordStates(loadAll);
	}

	/** Writes the list of records (dropping the deleted ones). */
	public void exportReport() {
		if (manager != null) manager.savePreferences();
	}

	/** Loads/unloads every record as needed, in the background. */
	public java.util.concurrent.CompletableFuture<Boolean> downloadAll() {
		return manager != null ? manager.processAllNecessaryLoadsUnloads() : java.util.concurrent.CompletableFuture.completedFuture(false);
	}
}
