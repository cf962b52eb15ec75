package unnamed;

/**
 * Progress of a long task, shared with whoever watches or cancels it.
 */
public class CancellationRef {

	private volatile double progress;
	private volatile boolean cancelled;

	public double getProgress() {
		return progress;
	}

	public void setProgress(double progress) {
		this.progress = progress;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		cancelled = true;
	}

	/** Records the progress on {@code ref}, if there is one. */
	public static void updateProgress(CancellationRef ref, double progress) {
		if (ref != null) {
			ref.setProgress(progress);
		}
	}
}
