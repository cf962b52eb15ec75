package unnamed;

/** Opens the export window; run on the event thread. */
class AppStarter implements Runnable {

	@Override
	public void run() {
		try {
			ExportFrame frame = new ExportFrame();
			frame.setVisible(true);
		} catch (Exception e) {
			Log.logger.error(Log.stackTraceOf(e));
		}
	}
}
