package unnamed;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The task running the detection of each model in turn, shown on the panel (may be null) under the label;
 * it ends once every model reported the end of its detection.
 */
class SidebarHost extends Task {
	private final String label;
	private final List<FingeringModel> models;
	private final double range;

	SidebarHost(CellPanel panel, String label, List<FingeringModel> models, double range) {
		super(panel);
		this.label = label;
		this.models = models;
		this.range = range;
	}

	@Override
	public Integer doInBackground() {
		super.doInBackground();
		CellPanel.begin(progressDialog, label, 0);
		AtomicInteger done = new AtomicInteger();
		for (int i = 0; i < models.size() && !isAborted(); i++) {
			models.get(i).start(false, false, null, 0, done::incrementAndGet);
			setProgress((int) Math.min(100, range * (i + 1) / models.size()));
		}
		while (done.get() < models.size() && !isAborted()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.Logger2.debug(Log.describe(e));
			}
		}
		CellPanel.end(progressDialog);
		return 0;
	}
}
