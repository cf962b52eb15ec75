package tasks;

import javax.swing.JTable;

import util.components.RvProgressBar;
import util.logging.Rvlog;

/**
 * Pauseable task that sleeps lengthOfTask times for sleepDummy milliseconds,
 * updating its progress after each step.
 */
public class RvTaskSleep extends RvTask {

	private int sleepDummy;

	private int lengthOfTask;

	public RvTaskSleep(RvProgressBar m_progressBar, int sleepDummy,
			int lengthOfTask, JTable tablechronoImages, int numeroDuTask

	) {
		super(m_progressBar);

		this.sleepDummy = sleepDummy;
		this.lengthOfTask = lengthOfTask;
		this.m_isPauseable = true;
	}

	@Override
	public Integer doInBackground() {
		super.doInBackground();
		// Initialize progress property.
		int progress = 0;
		int current = 0;

		while (current < lengthOfTask && !isCancelled()) {

			// While paused, current does not advance, so the loop keeps polling until resumed or
			// cancelled.
			if (!this.isPaused()) {
				current++;
				try {
					Thread.sleep(sleepDummy);
				} catch (InterruptedException ie) {
					// An interrupt ends the loop early; the return value is still the full planned
					// duration.
					break;
				}
				// Integer percent, e.g. step 3 of 8 gives 100*3/8 = 37; multiplying first keeps
				// early steps from truncating to 0.
				progress = 100 * current / lengthOfTask;
				this.getNotif().setPercent(progress);
				this.setPercent((float) progress);
			} else {
				// While paused, check again every second
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}

			}
		}
		// Planned total sleep in milliseconds, not time actually spent.
		return this.sleepDummy * lengthOfTask;
	}

}
