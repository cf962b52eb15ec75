package unnamed;

import javax.swing.SwingWorker;

/**
 * Reads a file transfer in the background; once it ends, the action given is run on the event
 * thread and {@link #getResult()} gives the document read (null when the read failed).
 */
public class TaskRunner extends SwingWorker<ProjectDocument, Void> {

	private final FileTransfer transfer;
	private Runnable onFinished;
	private volatile ProjectDocument result;

	public TaskRunner(FileTransfer transfer) {
		this.transfer = transfer;
	}

	public void setOnFinished(Runnable onFinished) {
		this.onFinished = onFinished;
	}

	public void whenDone(Runnable action) {
		setOnFinished(action);
	}

	public ProjectDocument getResult() {
		return result;
	}

	@Override
	protected ProjectDocument doInBackground() throws Exception {
		result = transfer.read();
		return result;
	}

	@Override
	protected void done() {
		if (onFinished != null) {
			onFinished.run();
		}
	}
}
