package unnamed;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableModel;

/**
 * The TaskTable is the main UI object that holds the task model, table object,
 * and any status panels
 */
public class TaskTable extends JPanel implements TaskEventListener,
		LogEventListener {
	private static int itemCount = 3;
	private static int minWords = 0;
	private static int maxWords = 3;
	private static int minSpan = 1;
	private static int maxSpan = 2;
	private static final String TITLE;
	private static final ImageIcon EMPTY_ICON = new ImageIcon();

	private ApplicationState owner = null;
	private DefaultTableModel tableModel = new DefaultTableModel();
	private DataTable table = new DataTable();
	private String[] columnNames = null;
	private String[] columnKeys = null;
	private boolean[] columnFlags = null;
	private TaskGroup taskSet = null;
	ArrayList<Integer> numericColumns = new ArrayList<Integer>();
	PropertyMap columnButtons = new PropertyMap();
	private PropertyMap columnCache = new PropertyMap();
	PropertyMap rowPanels = new PropertyMap();

	/**
	 * Return the table model
	 */
	public DefaultTableModel getTableModel() {
		return tableModel;
	}

	/**
	 * Returns the JTable
	 */
	public DataTable getTable() {
		return table;
	}

	/**
	 * Create the table columns per the configuration received.
	 */
	public TaskTable(ApplicationState owner, String[] cols, PropertyMap buttons) {
		this.owner = owner;

		// Create the table based on the columns defined
		columnNames = new String[cols.length + 1];
		columnNames[0] = strings[16];
		numericColumns = new ArrayList<Integer>();
		columnKeys = new String[cols.length + 1];
		columnKeys[0] = "";

		for (int i = 1; i < columnKeys.length; i++)
			columnKeys[i] = "";

		columnFlags = new boolean[cols.length + 1];
		columnFlags[0] = false;

		for (int i = 1; i < columnFlags.length; i++)
			columnFlags[i] = false;

		for (int i = 0; i < cols.length; i++) {
			String items[] = cols[i].trim().split("");

			for (int j = 0; j < items.length; j++) {
				String[] nv = items[j].trim().split("");
				if (nv.length != 2)
					continue;
				String n = nv[0].trim();
				String v = nv[1].trim();
				if (n.equals(strings[7])) {
					columnNames[i + 1] = v;
				} else if (n.equals(strings[17])) {
					columnKeys[i + 1] = v;
					if (columnKeys[i + 1].equals(strings[14])) {
						numericColumns.add(i + 1);
					}
				} else if (n.equals(strings[5])) {
					if (v.equalsIgnoreCase(strings[18]))
						columnFlags[i + 1] = true;
				}
			}
		}

		// Add the columns to the table
		table.setColumns(columnNames);
		this.tableModel = table.getBackingModel();
		int hiddenCols[] = new int[1];
		table.setModel(this.tableModel);
		table.hideColumns(hiddenCols);

		// Special renderer for progress columns
		for (Integer i : this.numericColumns) {
			ProgressCellRenderer progressRenderer = new ProgressCellRenderer(
					this);
			table.getColumnModel().getColumn(i).setCellRenderer(
					progressRenderer);
		}

		// Special renderer for columns with actionable buttons
		this.columnButtons = new PropertyMap();

		if (buttons != null) {
			for (int i = 0; i < buttons.size(); i++) {
				String n = (String) buttons.getKey(i);
				JButton btn = (JButton) buttons.get(n);
				if (btn == null)
					continue;

				for (int j = 0; j < columnNames.length - 1; j++) {
					if (columnNames[j + 1].equals(n)) {
						StatusCellRenderer renderer = new StatusCellRenderer(
								this);
						table.getColumnModel().getColumn(j + 1)
								.setCellRenderer(renderer);
						columnButtons.put(j + 1, btn);
						break;
					}
				}
			}
		}

		// Add the table to the panel
		table.setVisible(true);
		this.add(table);
		this.setVisible(true);
	}

	/**
	 * Populate the backing table model with all the tasks from a task group and
	 * their properties per the column configuration
	 */
	public void populateRows(TaskGroup tasks) {
		taskSet = tasks;
		// Register ourselves as a listener
		tasks.addListener(this);
		// Remove any current rows;
		for (int i = tableModel.getRowCount() - 1; i >= 0; i--)
			tableModel.removeRow(i);

		// Reinsert
		rowPanels = new PropertyMap();
		for (Task t : taskSet.getTasks()) {
			Object row[] = null;
			boolean ok = true;

			row = new Object[columnKeys.length];
			row[0] = (Object) t;
			for (int i = 1; i < columnKeys.length; i++) {
				PropertyResolver properties = new PropertyResolver(
						columnKeys[i], t);
				try {
					row[i] = properties.getValue();
					if (columnFlags[i]) {
						if (row[i] == null || row[i].toString().equals(""))
							ok = false;
					}
				}

				catch (Exception ex) {
					ok = false;
					Log.logger.error(columnKeys[i] + strings[8]
							+ t.getName());
				}
			}

			if (ok) {
				// Add the table row into the model
				tableModel.addRow(row);

				// Add this task to the row panels reference for easy access
				for (Integer j : numericColumns) {
					CellPanel cellPanel = new CellPanel();
					cellPanel.setOpaque(true);
					cellPanel.setBorder(BorderFactory
							.createEmptyBorder(1, 1, 1, 1));
					rowPanels.put(t.getName() + "" + j, cellPanel);
				}
			}

			// Add the owner
			t.setOwner(this);
		}
	}

	/**
	 * Refresh all field values of the given row
	 */
	private void refreshRow(int row) {
		Task t = (Task) tableModel.getValueAt(row, 0);
		for (int i = 1; i < columnKeys.length; i++) {
			PropertyResolver resolver = new PropertyResolver(columnKeys[i], t);
			try {
				tableModel.setValueAt(resolver.getValue(), row, i);
			}

			catch (Exception ex) {
				Log.logger.error(columnKeys[i] + strings[15]
						+ t.getName());
			}
		}
	}

	/**
	 * Main method for testing purposes
	 */
	public static void main(String[] args) {
		ArrayList<String> groups = new ArrayList<String>();
		for (int i = 1; i <= itemCount; i++)
			groups.add(strings[20] + i);

		ArrayList<TaskItem> jobs = new ArrayList<TaskItem>();
		Random random = new Random(553819060L);
		for (int i = 0; i < groups.size(); i++) {
			String group = groups.get(i);
			String parent = null;

			if (i < groups.size() - 1)
				parent = groups.get(i
						+ Math.max(1, random.nextInt(groups.size() - i - 1)));

			int datasets = minWords + random.nextInt(maxWords - minWords);
			for (int j = 0; j < datasets; j++) {
				int priority = 1 + random.nextInt(100);
				int timeout = 10 * (minSpan + random.nextInt(maxSpan - minSpan));
				TaskItem job = new TaskItem(null, priority, timeout, null, 0);

				String jobs_in_tasks = strings[4] + (j + 1) + strings[3]
						+ group + strings[6];
				if (parent != null)
					jobs_in_tasks = jobs_in_tasks + parent + "";
				else
					jobs_in_tasks = jobs_in_tasks + strings[0];

				job.setDescription(jobs_in_tasks);
				job.setGroup(group);
				job.setParent(parent);
				jobs.add(job);
			}
		}

		// Launch the window on the event dispatch thread
		TaskGroup tasks = new TaskGroup(jobs, groups, 4);
		EventQueue.invokeLater(new MainWindowLauncher(tasks));
	}

	/**
	 * Handler for refreshing the panels when the status for each task is
	 * changed.
	 */
	@Override
	public void onTaskUpdated(TaskEvent event) {
		Task task = (Task) event.getProperties().get(strings[1]);
		if (task == null)
			return;
		if (this.numericColumns.size() == 0)
			return;

		int nRows = tableModel.getRowCount();
		int row = -1;
		for (int i = 0; i < nRows; i++) {
			if (tableModel.getValueAt(i, 0) == task) {
				row = i;
				break;
			}
		}

		// If the row wasn't found, there is nothing to update
		if (row == -1)
			return;

		// Update each progress column with the task's progress
		for (Integer i : this.numericColumns) {
			tableModel.setValueAt(task.getProgress(), row, i);
		}
	}

	/**
	 * Update the row if one of the properties are refreshed
	 */
	@Override
	public void onTaskRefreshed(TaskEvent event) {
		Task task = (Task) event.getProperties().get(strings[12]);
		if (task == null)
			return;

		int nRows = tableModel.getRowCount();
		int row = -1;
		for (int i = 0; i < nRows; i++) {
			if (tableModel.getValueAt(i, 0) == task) {
				row = i;
				break;
			}
		}

		// If the row wasn't found, there is nothing to update
		if (row == -1)
			return;

		refreshRow(row);
	}

	/**
	 * Update the row if one of the properties are refreshed
	 */
	@Override
	public void onTaskReset(TaskEvent event) {
		Task task = (Task) event.getProperties().get(strings[12]);
		if (task == null)
			return;

		int nRows = tableModel.getRowCount();
		int row = -1;
		for (int i = 0; i < nRows; i++) {
			if (tableModel.getValueAt(i, 0) == task) {
				row = i;
				break;
			}
		}

		// If the row wasn't found, there is nothing to update
		if (row == -1)
			return;

		refreshRow(row);
	}

	/**
	 * Logs a debug message when a task that was not cancelled has finished.
	 */
	@Override
	public void onTaskFinished(TaskEvent event) {
		Task task = (Task) event.getProperties().get(strings[12]);
		if (task == null)
			return;

		if (!task.isCancelled())
			Log.logger.debug(task.getName() + strings[13]);
	}

	/**
	 * Logs a debug message when a task is queued.
	 */
	@Override
	public void onTaskQueued(TaskEvent event) {
		Task task = (Task) event.getProperties().get(strings[12]);
		if (task == null)
			return;

		Log.logger.debug(task.getName() + strings[22]);
	}

	/**
	 * Logs a debug message when a task is retried.
	 */
	@Override
	public void onTaskRetried(TaskEvent event) {
		Task task = (Task) event.getProperties().get(strings[12]);
		if (task == null)
			return;

		Log.logger.debug(task.getName() + strings[19]);
	}

	/**
	 * Logs a debug message when a task is skipped.
	 */
	@Override
	public void onTaskSkipped(TaskEvent event) {
		Task task = (Task) event.getProperties().get(strings[12]);
		if (task == null)
			return;

		Log.logger.debug(task.getName() + strings[9]);
	}

	/**
	 * Handler for logging messages
	 */
	@Override
	public void logEvent(LogEntry event) {
		String type = event.getType();
		String src = TaskGroup.getSource(event);
		Log.logger.debug(strings[21] + type + strings[2] + src);
		if (event.isError())
			Log.logger.debug(strings[10]);
	}

	/** The progress messages of the task group are logged as its log entries are. */
	@Override
	public void onProgress(LogEntry event) {
		logEvent(event);
	}

	static {
		String[] decoded = new String[23];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		int chunkLength = 8;
		int pos = -1;
		int key = 35;
		while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength)
					.toCharArray();
			int i = 0;
			do {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 89;
					break;
				case 1:
					mask = 8;
					break;
				case 2:
					mask = 116;
					break;
				case 3:
					mask = 104;
					break;
				case 4:
					mask = 61;
					break;
				case 5:
					mask = 95;
					break;
				default:
					mask = 96;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
				i++;
			} while (i < chars.length);
			decoded[count++] = new String(chars).intern();

			// Each further chunk is preceded by its length
			pos += chunkLength;
			if (pos < encodedLength) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			if (key == 83)
				break;

			// Switch to the second encoded block
			encoded = "";
			encodedLength = "".length();
			chunkLength = 4;
			pos = -1;
			key = 83;
		}

		strings = decoded;
		TITLE = TaskTable.strings[11];
	}

	private static final String[] strings;
}
