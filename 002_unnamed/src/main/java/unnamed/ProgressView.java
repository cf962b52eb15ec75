package unnamed;

/** What shows the progress of a long task to the user (as tasks.IRvTaskProgressListener): its step, its share done, its end. */
public interface ProgressView {

	/** Shows the text of the current step. */
	void setStatus(String message);

	/** Shows the share done, 0 to 1. */
	void setProgress(double done);

	/** The task has ended: the view goes away. */
	void hideWindow();
}
