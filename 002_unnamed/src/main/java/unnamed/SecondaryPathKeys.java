package unnamed;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/** Checks the inputs of the preferences again after each key typed in the secondary path field. */
class SecondaryPathKeys extends KeyAdapter {
	final PreferencesDialog owner;

	SecondaryPathKeys(PreferencesDialog owner) {
		this.owner = owner;
	}

	@Override
	public void keyReleased(KeyEvent e) {
		owner.validateInputs();
	}
}
