package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing the preferences with the window cross asks whether to save the changes, as Escape does. */
class WriteOnCloseListener extends WindowAdapter {
	final PreferencesDialog owner;

	WriteOnCloseListener(PreferencesDialog owner) {
		this.owner = owner;
	}

	@Override
	public void windowClosing(WindowEvent event) {
		owner.onCloseRequested();
	}
}
