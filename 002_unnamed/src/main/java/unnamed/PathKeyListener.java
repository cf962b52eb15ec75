package unnamed;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/** Brings the owner of a path field up to date after each key typed in the field. */
class PathKeyListener extends KeyAdapter {
	private final Runnable update;

	PathKeyListener(PathSelectorPanel owner) {
		this.update = owner::refreshPath;
	}

	PathKeyListener(Runnable update) {
		this.update = update;
	}

	@Override
	public void keyReleased(KeyEvent e) {
		update.run();
	}
}
