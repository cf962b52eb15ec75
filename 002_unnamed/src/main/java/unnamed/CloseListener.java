package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing the record dialog's window stops the recording under way and hides the dialog. */
class CloseListener extends WindowAdapter {

	final RecordDialog owner;

	CloseListener(RecordDialog owner) {
		this.owner = owner;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		owner.reset();
		owner.setVisible(false);
	}
}
