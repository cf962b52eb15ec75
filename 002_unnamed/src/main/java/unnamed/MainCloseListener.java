package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing the submission dialog by its frame cancels it, as the cancel button does. */
class MainCloseListener<T extends FileSubmissionDialog> extends WindowAdapter {

	private final T dialog;

	MainCloseListener(T dialog) {
		this.dialog = dialog;
	}

	@Override
	public void windowClosing(WindowEvent event) {
		dialog.cancel();
	}
}
