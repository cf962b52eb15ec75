package unnamed;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/** Checks the typed path again after each key in the path field of a picker. */
class PathFieldKeyListener extends KeyAdapter {
	final PathPicker owner;

	PathFieldKeyListener(PathPicker owner) {
		this.owner = owner;
	}

	@Override
	public void keyReleased(KeyEvent e) {
		owner.refreshState();
	}
}
