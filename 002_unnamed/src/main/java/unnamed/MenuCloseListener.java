package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing the transform window cancels the transform: the document goes back to its state before. */
class MenuCloseListener extends WindowAdapter {

	final TransformDialog owner;

	MenuCloseListener(TransformDialog owner) {
		this.owner = owner;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		this.owner.cancel();
	}
}
