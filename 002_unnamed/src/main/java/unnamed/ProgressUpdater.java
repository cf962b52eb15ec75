/*
 * Runnable that sets the owner's history progress bar to the value fixed at construction.
 */
package unnamed;

class ProgressUpdater implements Runnable {
	final FlagUtils owner;
	private final int progress;

	ProgressUpdater(FlagUtils owner, int progress) {
		this.owner = owner;
		this.progress = progress;
	}

	@Override
	public void run() {
		owner.history.getBar().setValue(progress);
	}
}
