package unnamed;

import app.ProgressRange;
import app.site.IRvProgress;

/** The progress of a stage, as {@link IRvProgress}: the sub-stage under way, its step count and its message. */
public interface ProgressTracker {

	/** The sub-stage under way, null when there is none. */
	ProgressStop getStop();

	/** Sets the number of steps of the stage under way. */
	boolean setTotal(int total);

	/** Shows the message, the progress unchanged. */
	boolean setMessage(PlainMessage message);

	/** The tracker of the progress: itself when it is one. */
	static ProgressTracker of(IRvProgress progress) {
		if (progress instanceof ProgressTracker) {
			return (ProgressTracker) progress;
		}
		return new ProgressTracker() {
			@Override
			public ProgressStop getStop() {
				ProgressRange range = progress.getSubRange();
				return range instanceof ProgressStop ? (ProgressStop) range : null;
			}

			@Override
			public boolean setTotal(int total) {
				return progress.setNumSteps(total);
			}

			@Override
			public boolean setMessage(PlainMessage message) {
				return progress.setCaption(message);
			}
		};
	}
}
