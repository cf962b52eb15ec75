package unnamed;

import javax.swing.SwingWorker;

/**
 * Reads a file transfer in the background; once it ends, the action given is run on the event
 * thread and {@link #getResult()} gives the document read (null when the read failed).
 */
public class TaskRunner extends SwingWorker<Document3, Void> {

	private final FileTransfer transfer;
	private Runnable onFinished;
	private volatile Document3 result;

	public TaskRunner(FileTransfer transfer) {
		this.transfer = transfer;
	}

	public void setOnFinished(Runnable onFinished) {
		this.onFinished = onFinished;
	}

	public void whenDone(Runnable action) {
		setOnFinished(action);
	}

	public Document3 getResult() {
		return result;
	}

	@Override
	protected Document3 doInBackground() throws Exception {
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
