package unnamed;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/** Opens, on the event thread, a window that lists a group of tasks with buttons to run them all or stop them all. */
public class MainWindowLauncher implements Runnable {
	private final TaskGroup tasks;

	public MainWindowLauncher(TaskGroup tasks) {
		this.tasks = tasks;
	}

	@Override
	public void run() {
		TaskTable table = new TaskTable(null, new String[0], null);
		table.populateRows(tasks);
		tasks.addListener(table);

		JToolBar bar = new JToolBar();
		bar.add(new ProcessAllAction(this, "\u25B6", tasks));
		bar.add(new StopAllAction(this, "\u25A0", tasks));

		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.getContentPane().add(bar, BorderLayout.NORTH);
		frame.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		frame.pack();
		frame.setVisible(true);
	}
}
