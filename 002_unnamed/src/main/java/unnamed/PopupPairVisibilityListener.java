/*
 * Each time the popup opens, shows the trigger item and sets the dependent item to the opposite
 * visibility.
 */
package unnamed;

import javax.swing.JMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupPairVisibilityListener implements PopupMenuListener {
	final Constants owner;
	private final JMenuItem trigger;
	private final JMenuItem dependent;
	
	PopupPairVisibilityListener(Constants base, JMenuItem target, JMenuItem explicit) {
		owner = base;
		trigger = target;
		dependent = explicit;
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		trigger.setVisible(true);
		// The trigger's visibility is read back right after being set to true, so the dependent
		// item always ends up hidden.
		dependent.setVisible(!trigger.isVisible());
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
	}
	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
	}
}
