package unnamed;

/** Opens the message window; run on the event thread. */
class AppLauncher implements Runnable {

	@Override
	public void run() {
		try {
			MessageFrame frame = new MessageFrame();
			frame.setVisible(true);
		} catch (Exception e) {
			Log.logger.error(Log.stackTraceOf(e));
		}
	}
}
