package unnamed;

/**
 * A stage of a task's progress: the part of its parent it covers (from and to, in percent) and the
 * progress made in it (see {@link app.ProgressRange}).
 */
public class ProgressStop extends app.ProgressRange {

	public ProgressStop(float from, float to) {
		super(from, to);
	}

	/** A stage made of the given number of steps. */
	public ProgressStop(float from, float to, int steps) {
		super(from, to, steps);
	}

	/** The progress of the stage: the monitor set on it, if any. */
	public ProgressTracker getTracker() {
		return ProgressTracker.of(getProg());
	}
}
