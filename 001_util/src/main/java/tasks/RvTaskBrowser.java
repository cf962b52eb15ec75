package tasks;

import app.appstate.RvAppState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import tasks.taskmanager.RvTaskManager;
import tasks.taskmanager.RvTaskManagerEvent;
import tasks.taskmanager.RvTaskManagerListener;

import util.components.RvProgressBar;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;

import view.gen.RvBaseTable;

/**
 * demonstration of task table browser routines...
 * 
 */
public class RvTaskBrowser extends JPanel implements RvTaskListener, RvTaskManagerListener {

	// task simulation stuff...
	private static int milestonesNum = 3;
	private static int minTasksPerMilestone = 0;
	private static int maxTasksPerMilestone = 3;

	private static int minTaskTime = 1;
	private static int maxTaskTime = 2;
	private static final String taskProgressMethodName = "getTaskProgress";
	private static final ImageIcon defaultIcon = new ImageIcon(); // null icon as default

	/**
	 * application state
	 */
	private RvAppState m_appState = null;
	private DefaultTableModel m_model = new DefaultTableModel();
	private RvBaseTable m_baseTable = new RvBaseTable();
	private String[] m_header = null; // headers of the table
	private String[] m_methodNames = null; // get methods to call for each column (corresponds to fields)
	private boolean[] m_ignoreIfEmpty = null; // If the line should be ignored when the field is empty
	private RvTaskManager m_taskManager = null;
	private ArrayList<Integer> m_taskProgressColumnIndices = new ArrayList<>(); // what columns contain a progress bar?
	private RvConfigurationManager m_buttonManager = new RvConfigurationManager();
	private RvConfigurationManager m_iconManager = new RvConfigurationManager();
	private RvConfigurationManager m_progressBarManager = new RvConfigurationManager();

	/**
	 * @return the model for this table browser
	 */
	public DefaultTableModel getModel() {
		return m_model;
	}

	/**
	 * @return the table for this table browser
	 */
	public RvBaseTable getTable() {
		return m_baseTable;
	}

	/**
	 * The default methods will be used to fill in the browser
	 * 
	 * @param appState       app state utilities
	 * @param tableStructure Table structure corresponding to am interface
	 *                       method
	 * @param buttonManager  buttons to show, keyed by column header
	 */
	public RvTaskBrowser(RvAppState appState, String[] tableStructure,
			RvConfigurationManager buttonManager) {
		m_appState = appState;

		// prepare model
		// defaults
		int i = 0;
		int j = 0;
		// Column 0 holds the RvTask itself, so every configured column is shifted by one; three
		// structure entries give four columns.
		m_header = new String[tableStructure.length + 1];
		m_header[0] = "Task";
		m_taskProgressColumnIndices = new ArrayList<>();

		// methods list
		m_methodNames = new String[tableStructure.length + 1];
		m_methodNames[0] = "";
		for (i = 1; i < m_methodNames.length; i++) {
			m_methodNames[i] = "";
		}
		// ignore lines if field empty
		m_ignoreIfEmpty = new boolean[tableStructure.length + 1];
		m_ignoreIfEmpty[0] = false;
		for (i = 1; i < m_ignoreIfEmpty.length; i++) {
			m_ignoreIfEmpty[i] = false;
		}

		// set of textual statements to follow
		for (i = 0; i < tableStructure.length; i++) {
			// Each entry is a comma-separated list of "tag: value" pairs; a pair without exactly
			// one colon is skipped, so a header containing ':' or ',' is silently dropped.
			String[] tmpSplit = tableStructure[i].trim().split(",");
			for (j = 0; j < tmpSplit.length; j++) {
				String[] tmpSplit2 = tmpSplit[j].trim().split(":");
				if (tmpSplit2.length == 2) {

					// statement split correctly...
					String tag = tmpSplit2[0].trim();
					String val = tmpSplit2[1].trim();

					// Unknown tags are ignored; a missing "header" leaves that slot null, which
					// the button matching below would dereference.
					switch (tag) {
						case "header":
							m_header[i + 1] = val;
							break;
						case "field":
							m_methodNames[i + 1] = val;

							// special progress column?
							if (m_methodNames[i + 1].equals(taskProgressMethodName)) {
								m_taskProgressColumnIndices.add(i + 1);
							}
							break;
						case "ignoreIfEmpty":
							if (val.equalsIgnoreCase("true")) {
								m_ignoreIfEmpty[i + 1] = true;
							}
							break;
						default:
							break;
					}
				}
			}
		}

		// build table with model...
		m_baseTable.createTable(m_header);
		// The model is taken from the table after createTable, replacing the field initializer, so
		// getModel() returns the table's live model.
		m_model = m_baseTable.getModel();
		// A one-element int array is zero-filled, so this hides column 0, the task object column.
		int[] posColNotVisible = new int[1];
		m_baseTable.setModel(m_model);
		m_baseTable.setColumInvisible(posColNotVisible);

		// progressbar cells? => set column renderer to progress bar and save
		// connection to configuration items
		for (Integer index : m_taskProgressColumnIndices) {
			ProgressCellRenderer renderer = new ProgressCellRenderer();
			m_baseTable.getColumnModel().getColumn(index).setCellRenderer(renderer);
		}

		// button cells? =>
		// set column renderer to button
		// save connection to config items
		m_buttonManager = new RvConfigurationManager();
		if (buttonManager != null) {
			for (i = 0; i < buttonManager.nbConfigurationItems(); i++) {
				String fldName = (String) buttonManager.configurationItemKey(i);
				JButton button = (JButton) buttonManager.getConfigurationItem(fldName);
				if (button != null) {
					// Buttons are keyed by header text; only the first column whose header matches
					// gets the button, and the local manager is keyed by column index instead.
					for (int index = 0; index < m_header.length - 1; index++) { // 1st column is object...
						if (m_header[index + 1].equals(fldName)) {
							ButtonCellRenderer renderer = new ButtonCellRenderer();
							m_baseTable.getColumnModel().getColumn(index + 1).setCellRenderer(renderer);
							m_buttonManager.setConfigurationItem(index + 1, button);
							break;
						}
					}
				}
			}
		}

		// display
		m_baseTable.setVisible(true);
		add(m_baseTable);
		setVisible(true);
	}

	/**
	 * loads a task manager inside the table
	 * 
	 * @param taskManager task manager to load
	 */
	public void load(RvTaskManager taskManager) {
		// Calling load again adds this browser as a listener again; nothing here removes earlier
		// registrations.
		m_taskManager = taskManager;
		taskManager.addListener(this);

		// clear model
		for (int i = m_model.getRowCount() - 1; i >= 0; i--) {
			m_model.removeRow(i);
		}

		// refill with initial values
		m_progressBarManager = new RvConfigurationManager();
		for (RvTask task : m_taskManager.getTaskList()) {
			boolean bAllowInsert = true;
			Object[] newRow = new Object[m_methodNames.length];
			// 1st, insert task to this row
			newRow[0] = task;
			// 2nd, fill in others
			for (int k = 1; k < m_methodNames.length; k++) {
				// An empty method name (a column without "field") is still invoked; any exception
				// drops the whole row from the table.
				RvMethodHandler mh = new RvMethodHandler(m_methodNames[k], task);

				try {
					newRow[k] = mh.invokeMethod();

					// check for null or empty if ignoreIfEmpty is true
					if (m_ignoreIfEmpty[k] && (newRow[k] == null || newRow[k].toString().equals(""))) {
						bAllowInsert = false;
					}
				} catch (Exception e) {
					bAllowInsert = false;
					Rvlog.logger.error(m_methodNames[k] + " non définie pour la tache " + task.name());
				}
			}

			if (bAllowInsert) {
				m_model.addRow(newRow);

				// progress bars?
				for (Integer index : m_taskProgressColumnIndices) {
					RvProgressBar progressBar = new RvProgressBar();
					progressBar.setOpaque(true);
					progressBar.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
					// Progress bars are keyed as "name#column", so two tasks with the same name
					// share one bar.
					m_progressBarManager.setConfigurationItem(task.name() + "#" + index, progressBar);
				}
			}
			task.addListener(this);
		}
	}

	/**
	 * Updates a row based on class info (task)
	 * 
	 * @param rowIndex
	 */
	private void updateRow(int rowIndex) {
		// Relies on column 0 holding the RvTask placed there by load.
		RvTask task = (RvTask) m_model.getValueAt(rowIndex, 0);

		// 2nd, fill in others
		for (int k = 1; k < m_methodNames.length; k++) {
			RvMethodHandler mh = new RvMethodHandler(m_methodNames[k], task);
			try {
				// Failures are logged per column and the other columns still update; the row is
				// never removed here.
				m_model.setValueAt(mh.invokeMethod(), rowIndex, k);
			}

			catch (Exception e) {
				Rvlog.logger.error(m_methodNames[k] + " non définie pour la tache " + task.name());
			}
		}
	}

	/**
	 * Test the table jpanel
	 * 
	 * @param args
	 */
	public static void main(final String[] args) {

		// TASK MANAGER MODEL
		// seed
		long seed = 553819060;

		ArrayList<String> milestoneList = new ArrayList<String>();
		for (int i = 1; i <= milestonesNum; i++) {
			milestoneList.add("STEP " + i);
		}

		ArrayList<RvTask> taskList = new ArrayList<RvTask>();
		Random generator = new Random(seed);

		// generate tasks randomly
		for (int i = 0; i < milestoneList.size(); i++) {
			String startMilestone = milestoneList.get(i);

			String endMilestone = null;
			if (i < milestoneList.size() - 1) {
				// random step after start milestone
				int endMilestoneIndex = i + Math.max(1, generator.nextInt(milestoneList.size() - i - 1));
				endMilestone = milestoneList.get(endMilestoneIndex);
			}

			// how many threads?
			int nbTasksForThisMilestone = minTasksPerMilestone
					+ generator.nextInt(maxTasksPerMilestone - minTasksPerMilestone);

			for (int j = 0; j < nbTasksForThisMilestone; j++) {
				// sleep a random time
				int sleepDummy = generator.nextInt(100) + 1;

				// With minTaskTime 1 and maxTaskTime 2, nextInt(1) is always 0, so every task
				// length is 10.
				int lengthOfTask = 10 * (generator.nextInt(maxTaskTime - minTaskTime) + minTaskTime);
				RvTaskSleep task = new RvTaskSleep(null, sleepDummy, lengthOfTask, null, 0);

				String taskName = "TASK " + (j + 1) + " (from " + startMilestone + " to ";
				if (endMilestone != null) {
					taskName = taskName + endMilestone + ")";
				} else {
					taskName = taskName + "THE END)";
				}

				task.setName(taskName);
				task.setStartMilestone(startMilestone);
				task.setFinishMilestone(endMilestone);
				taskList.add(task);
			}
		}

		// TASK MANAGER CONTROLLER
		RvTaskManager taskManager = new RvTaskManager(taskList, milestoneList, 4);

		EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() {

				try {
					// configuration data
					String[] tableStructure = new String[3];
					// Tabs and spaces around tags and values are trimmed by the parser, so they
					// only align the text.
					tableStructure[0] = "header: Nom, \t\t\tfield: name, \t\t\t\tignoreIfEmpty: false";
					tableStructure[1] = "header: Avancement, \tfield: getTaskProgress, \tignoreIfEmpty: false";
					// "field:" with a blank value leaves the method name empty; the column exists
					// only to carry the button renderer.
					tableStructure[2] = "header: Test bouton, \tfield:  , \t\t\t\t\tignoreIfEmpty: false";

					// test 1 : test sur avancement
					// Test 2 : concerne les boutons...
					RvConfigurationManager buttonManager = new RvConfigurationManager();
					JButton button = new JButton("TEST");
					button.addActionListener(e -> System.out.println("Do Something Clicked"));
					button.setEnabled(true);

					buttonManager.setConfigurationItem("Test bouton", button);

					RvTaskBrowser taskBrowser = new RvTaskBrowser(null, tableStructure, buttonManager);

					taskBrowser.load(taskManager);

					// -- This demonstrates the usage of unusual listeners.
					Action pause = new AbstractAction("Pause") {

						@Override
						public void actionPerformed(ActionEvent e) {
							// pause them all!
							for (RvTask task : taskManager.getTaskList()) {
								task.pauseMe();
							}
						}
					};
					Action resume = new AbstractAction("Resume") {

						@Override
						public void actionPerformed(ActionEvent e) {
							for (RvTask task : taskManager.getTaskList()) {
								task.resumeMe();
							}
						}
					};

					Action stop = new AbstractAction("Stop") {
						@Override
						public void actionPerformed(ActionEvent e) {
							for (RvTask task : taskManager.getTaskList()) {
								task.cancelMe();
							}
						}
					};

					JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
					buttonsPanel.add(new JButton(pause));
					buttonsPanel.add(new JButton(resume));
					buttonsPanel.add(new JButton(stop));

					JPanel content = new JPanel(new BorderLayout(8, 8));
					content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
					content.add(new JScrollPane(taskBrowser.getTable()), BorderLayout.CENTER);
					content.add(buttonsPanel, BorderLayout.SOUTH);

					// build jframe
					JFrame frame = new JFrame("Demo");
					frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					frame.add(content);
					frame.pack();
					frame.setLocationByPlatform(true);
					frame.setVisible(true);

					// Tasks are started after the frame is shown and after load has registered
					// listeners, so no early events are missed.
					taskManager.start();
				} catch (Exception e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			}
		});
	}

	/**
	 * specific icons for cells
	 * 
	 *
	 */
	public static final class IconCellRenderer extends DefaultTableCellRenderer {
		private RvConfigurationManager iconManager = null;

		public IconCellRenderer(RvConfigurationManager iconManager) {
			this.iconManager = iconManager;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row,
				int column) {
			Component component = super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus,
					row, column);

			if (iconManager == null) {
				return component;
			}

			// The cast assumes DefaultTableCellRenderer returns itself, a JLabel.
			JLabel label = (JLabel) component;

			// which type of object?
			Object obj = table.getModel().getValueAt(row, 0);

			if (obj instanceof RvTask) {
				RvTask task = (RvTask) obj;
			}
			return component;
		}
	}

	/**
	 * Specific buttons in cells
	 * 
	 */
	public class ButtonCellRenderer extends DefaultTableCellRenderer {
		public ButtonCellRenderer() {
			super();
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row,
				int column) {
			Component component = super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus,
					row, column);

			if (m_buttonManager == null) {
				return component;
			}

			// which button?
			JButton button = (JButton) m_buttonManager.getConfigurationItem(column);
			if (button == null) {
				return component;
			}

			// put a border layout around it
			JPanel buttonPanel = new JPanel(new BorderLayout());
			buttonPanel.setBackground(Color.BLUE);
			// A single JButton instance is reparented into each rendered cell; it is only painted,
			// not clickable.
			buttonPanel.add(button);
			return buttonPanel;
		}
	}

	/**
	 * Specific progress bars...
	 * 
	 *
	 */
	public class ProgressCellRenderer extends DefaultTableCellRenderer {
		public ProgressCellRenderer() {
			super();
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object avalue, boolean isSelected,
				boolean hasFocus, int row, int column) {
			String text = "";
			int progress = 0;

			try {
				Object obj = table.getModel().getValueAt(row, 0);
				if (obj instanceof RvTask) {
					RvTask task = (RvTask) obj;
					// which task?
					for (Integer index : m_taskProgressColumnIndices) {
						if (index == column) {
							// which progress bar is linked to that?
							String key = task.name() + "#" + index;
							RvProgressBar progressBar = (RvProgressBar) m_progressBarManager
									.getConfigurationItem(key);

							progress = task.getTaskProgress();
							// Progress 0 shows a text; 100 or more falls through to an empty cell;
							// only values in between show the bar.
							if (progress == 0) {
								text = "Non démarrée";
							} else if (progress < 100) {
								// true adding of progressbar
								progressBar.progressBar().setValue(progress);
								// If no bar was stored for this key, progressBar is null and the
								// exception is caught, leaving the cell as text.
								return progressBar.progressBar();
							}
						}
					}
				}
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}

			super.getTableCellRendererComponent(table, text, isSelected,
					hasFocus, row, column);

			// The default renderer is returned with text replacing the raw progress value.
			return this;
		}
	}

	// RVTASKLISTENER METHODS
	@Override
	public void progressModified(RvTaskEvent e) {
		// link to tag anchored model...
		RvTask task = (RvTask) e.dataManager().getConfigurationItem("TASK");
		if (task == null) {
			return;
		}

		// which records?
		if (m_taskProgressColumnIndices.size() == 0) {
			return; // no progress?
		}

		int nbRows = m_model.getRowCount();
		int rowIndex = -1;
		for (int i = 0; i < nbRows; i++) {
			Object obj = m_model.getValueAt(i, 0);
			// Rows are matched by identity, not equals, so only the exact task instance loaded is
			// found.
			if (obj == task) {
				rowIndex = i;
				break;
			}
		}
		// Tasks excluded by ignoreIfEmpty have no row, so their events stop here.
		if (rowIndex == -1) {
			return; // none are done yet...
		}

		// level of advancement?
		// assume all progress columns are the same?
		for (Integer index : m_taskProgressColumnIndices) {
			m_model.setValueAt(task.getTaskProgress(), rowIndex, index);
		}
	}

	@Override
	public void statusModified(RvTaskEvent e) {
		// link to tag anchored model...
		RvTask task = (RvTask) e.dataManager().getConfigurationItem("TASK");
		if (task == null) {
			return;
		}

		// which records?
		int nbRows = m_model.getRowCount();
		int rowIndex = -1;
		for (int i = 0; i < nbRows; i++) {
			Object obj = m_model.getValueAt(i, 0);
			if (obj == task) {
				rowIndex = i;
				break;
			}
		}
		if (rowIndex == -1) {
			return; // none are done yet...
		}

		// update new line
		updateRow(rowIndex);
	}

	@Override
	public void innerDataModified(RvTaskEvent e) {
		// link to tag anchored model...
		RvTask task = (RvTask) e.dataManager().getConfigurationItem("TASK");
		if (task == null) {
			return;
		}

		// which records?
		int nbRows = m_model.getRowCount();
		int rowIndex = -1;
		for (int i = 0; i < nbRows; i++) {
			Object obj = m_model.getValueAt(i, 0);
			if (obj == task) {
				rowIndex = i;
				break;
			}
		}
		if (rowIndex == -1) {
			return; // none are done yet...
		}

		// update new line
		updateRow(rowIndex);
	}

	@Override
	public void taskCompleted(RvTaskEvent e) {
		// link to tag anchored model...
		RvTask task = (RvTask) e.dataManager().getConfigurationItem("TASK");
		if (task == null) {
			return;
		}

		// warning in console whether task was finished...
		if (!task.isCancelled()) {
			Rvlog.logger.debug(task.name() + " IS COMPLETED!");
		}
	}

	@Override
	public void taskCancelled(RvTaskEvent e) {
		// link to tag anchored model...
		RvTask task = (RvTask) e.dataManager().getConfigurationItem("TASK");
		if (task == null) {
			return;
		}

		// warning in console whether task was finished...
		Rvlog.logger.debug(task.name() + " IS CANCELLED!");
	}

	@Override
	public void taskPaused(RvTaskEvent e) {
		// link to tag anchored model...
		RvTask task = (RvTask) e.dataManager().getConfigurationItem("TASK");
		if (task == null) {
			return;
		}

		// warning in console whether task was finished...
		Rvlog.logger.debug(task.name() + " IS PAUSED!");
	}

	@Override
	public void taskResumed(RvTaskEvent e) {
		// link to tag anchored model...
		RvTask task = (RvTask) e.dataManager().getConfigurationItem("TASK");
		if (task == null) {
			return;
		}

		// warning in console whether task was finished...
		Rvlog.logger.debug(task.name() + " IS RESUMED!");
	}

	// RVTASKMANAGER EVENTS
	@Override
	public void fireEvent(RvTaskManagerEvent e) {
		// warning in console whether task manager is finished
		Rvlog.logger.debug(">> (" + e.getStatusString() + ") receiving manager event : "
				+ RvTaskManager.getEventString(e));

		if (e.isFinish()) {
			Rvlog.logger.debug("YAY!!! all done!");
		}
	}
}
