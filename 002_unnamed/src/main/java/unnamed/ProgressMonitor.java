package unnamed;

import app.ProgressRange;
import app.site.RvProgressMulti;

/** The progress of a stage split into stages of its own (see {@link RvProgressMulti}); it becomes the parent's progress. */
public class ProgressMonitor extends RvProgressMulti implements ProgressTracker {

	public ProgressMonitor(ProgressStop parent, ProgressStop[] stops) {
		super(parent, stops);
	}

	@Override
	public ProgressStop getStop() {
		ProgressRange range = getSubRange();
		return range instanceof ProgressStop ? (ProgressStop) range : null;
	}

	@Override
	public boolean setTotal(int total) {
		return setNumSteps(total);
	}

	@Override
	public boolean setMessage(PlainMessage message) {
		return setCaption(message);
	}
}
