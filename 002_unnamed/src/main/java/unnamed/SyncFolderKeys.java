package unnamed;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/** Checks the inputs of the preferences again after each key typed in the sync folder field. */
class SyncFolderKeys extends KeyAdapter {
	final PreferencesDialog owner;

	SyncFolderKeys(PreferencesDialog owner) {
		this.owner = owner;
	}

	@Override
	public void keyReleased(KeyEvent e) {
		owner.validateInputs();
	}
}
