package unnamed;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.TreeTableModel;

/**
 * Dialog showing a tree table; tasks run from it keep the table disabled until they end.
 */
public class TreeTableDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final TreeTableView treeTable;
	private Runnable onClose;

	public TreeTableDialog(Window owner, TreeTableModel model, String title) {
		super(owner, title);
		this.treeTable = new TreeTableView(this, model);
		getContentPane().add(new JScrollPane(treeTable), BorderLayout.CENTER);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				if (onClose != null) {
					onClose.run();
				}
			}
		});
		pack();
		setLocationRelativeTo(owner);
	}

	public JXTreeTable getTreeTable() {
		return treeTable;
	}

	public void setOnClose(Runnable onClose) {
		this.onClose = onClose;
	}

	/**
	 * Runs the task on a worker thread with the table disabled.
	 */
	public void execute(Runnable task) {
		treeTable.setEnabled(false);
		Thread worker = new Thread(() -> {
			try {
				task.run();
			} finally {
				SwingUtilities.invokeLater(() -> treeTable.setEnabled(true));
			}
		});
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Runs the task on the event thread once pending events are handled.
	 */
	public void runLater(Runnable task) {
		SwingUtilities.invokeLater(task);
	}
}
