package unnamed;

/** The launcher of PointTablePanel's main: the panel needs a dialog of a running session, so it opens none. */
class PointTablePanelLauncher implements Runnable {
	@Override
	public void run() {
	}
}
