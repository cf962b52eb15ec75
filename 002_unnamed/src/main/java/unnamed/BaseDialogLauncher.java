package unnamed;

/** The launcher of BaseDialog's main: the dialog needs the main frame of a running session, so it opens none. */
class BaseDialogLauncher implements Runnable {

	@Override
	public void run() {
	}
}
