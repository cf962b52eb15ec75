package unnamed;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/** Checks the inputs of the preferences again after each key typed in the sharing path field. */
class SharingPathKeys extends KeyAdapter {
	final PreferencesDialog owner;

	SharingPathKeys(PreferencesDialog owner) {
		this.owner = owner;
	}

	@Override
	public void keyReleased(KeyEvent e) {
		owner.validateInputs();
	}
}
