package unnamed;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/** Marks the bindings path as changed and checks the inputs of the preferences again after each key typed there. */
class BindingsPathKeys extends KeyAdapter {
	final PreferencesDialog owner;

	BindingsPathKeys(PreferencesDialog owner) {
		this.owner = owner;
	}

	@Override
	public void keyReleased(KeyEvent e) {
		if (!owner.updating) {
			owner.dirty = true;
			owner.bindingsPathChanged = true;
			owner.validateInputs();
		}
	}
}
