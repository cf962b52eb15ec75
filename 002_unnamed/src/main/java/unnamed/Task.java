package unnamed;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * A background job shown with a progress panel: its progress goes to the panel, it can be
 * aborted, and the task table lists, runs and stops it by name.
 */
public class Task extends SwingWorker<Integer, Integer> {


	/** The panel showing the progress, or null. */
	protected final CellPanel progressDialog;
	private String name = "";
	private TaskTable owner;
	private volatile boolean aborted;

	public Task() {
		this(null);
	}

	public Task(CellPanel panel) {
		this.progressDialog = panel;
		if (panel != null) {
			addPropertyChangeListener(e -> {
				if ("progress".equals(e.getPropertyName())) panel.setProgress((Integer) e.getNewValue());
			});
		}
	}

	/** A task whose progress shows on the given cancellation when it is a progress panel. */
	public Task(Cancellation cancellation) {
		this(cancellation instanceof CellPanel ? (CellPanel) cancellation : null);
	}

	/** The fixed switch of the task loops: non-zero, so they check for a next task before taking it. */
	public static int getMode() {
		return 1;
	}

	public CellPanel getPanel() {
		return progressDialog;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TaskTable getOwner() {
		return owner;
	}

	public void setOwner(TaskTable owner) {
		this.owner = owner;
	}

	public boolean isAborted() {
		return aborted || isCancelled();
	}

	public void setAborted(boolean aborted) {
		this.aborted = aborted;
	}

	@Override
	public Integer doInBackground() {
		aborted = false;
		return 0;
	}

	/** Starts the task in the background. */
	public void process() {
		execute();
	}

	/** Asks the task to stop, as the cancel action of its panel does: it is marked aborted and cancelled. */
	public void stop() {
		setAborted(true);
		if (cancellable) cancel(true);
	}

	private volatile boolean cancellable = true;

	/** Whether stop may cancel the task at once (as 001 RvTask.setCancellable); while not, stop only marks it aborted and the task ends itself. */
	public void setCancellable(boolean cancellable) {
		this.cancellable = cancellable;
	}

	/** The run-state word a task loop leaves behind; nothing in 002 reads it, so it is not kept. */
	protected static void sync(int state) {
	}

	private final PropertyMap properties = new PropertyMap();
	private JProgressBar monitor;
	private Reporter reporter;
	private Runnable callback;
	private volatile boolean finished;

	/** Starts the task in the background (as {@link #process()}). */
	public void start() {
		execute();
	}

	/** The named values the task carries for its actions. */
	public PropertyMap getProperties() {
		return properties;
	}

	/** The panel showing the progress, or null. */
	public CellPanel getProgressBar() {
		return progressDialog;
	}

	/** The bar the progress goes to: the panel's, or one of the task's own without a panel. */
	public synchronized JProgressBar getMonitor() {
		if (monitor == null) {
			monitor = progressDialog != null ? progressDialog.getBar() : new JProgressBar(0, 100);
		}
		return monitor;
	}

	/** The progress in percent. */
	public int getPercent() {
		return getProgress();
	}

	public Reporter getReporter() {
		return reporter;
	}

	public void setReporter(Reporter reporter) {
		this.reporter = reporter;
	}

	private ProgressMonitor progressMonitor;

	/** The staged progress the task reports to, or null. */
	public ProgressMonitor getProgressMonitor() {
		return progressMonitor;
	}

	/** The action run on the event thread once the task is done. */
	public void setCallback(Runnable callback) {
		this.callback = callback;
	}

	public boolean isFinished() {
		return finished || isDone();
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	@Override
	protected void done() {
		finished = true;
		onDone();
		if (callback != null) {
			callback.run();
		}
	}

	/** Run on the event thread when the task ends, before the callback; nothing by default. */
	public void onDone() {
	}

	/** Switches of the queue loops: not set, so the end of a queue is checked before its next entry is taken. */
	protected static int flag() {
		return 0;
	}

	protected static int counter() {
		return 0;
	}

	/** Takes a progress in percent (kept between 0 and 100); false when none is given. */
	public boolean onProgress(Float progress) {
		if (progress == null) return false;
		setProgress(Math.max(0, Math.min(100, Math.round(progress))));
		return true;
	}

	/** Takes a progress in percent and a message for the panel; either may be missing. */
	public void onStatus(Float progress, String message) {
		onProgress(progress);
		if (message != null && progressDialog != null) {
			progressDialog.setMessage(message);
		}
	}
}
