package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Shows the current selection again in the frame's views each time the frame is activated, so that
 * changes made while it was inactive appear when it comes back.
 */
class ActivateListener extends WindowAdapter {

	final MainFrame owner;

	ActivateListener(MainFrame owner) {
		this.owner = owner;
	}

	@Override
	public void windowActivated(WindowEvent e) {
		owner.refreshViews();
	}
}
