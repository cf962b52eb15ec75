package unnamed;

/** Opens a schedule dialog over the running main window (ScheduleDialog.main). */
class MainRunnable implements Runnable {

	@Override
	public void run() {
		try {
			new ScheduleDialog("", MainFrame2.getInstance(), null).setVisible(true);
		} catch (Exception e) {
			Log.Logger2.debug(Log.formatException(e));
		}
	}
}
