package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing the model editor's window disposes of the dialog (the window does nothing on close itself). */
class CloseDisposeListener extends WindowAdapter {

	final ModelEditorDialog owner;

	CloseDisposeListener(ModelEditorDialog owner) {
		this.owner = owner;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		owner.dispose();
	}
}
