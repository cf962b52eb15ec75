/*
 * Each time the popup opens, makes the trigger item visible and gives the dependent item the
 * opposite visibility.
 */
package unnamed;

import javax.swing.JMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupPairSyncListener implements PopupMenuListener {
	final Constants owner;
	private final JMenuItem trigger;
	private final JMenuItem dependent;
	
	PopupPairSyncListener(Constants control, JMenuItem mainItem, JMenuItem otherItem) {
		owner = control;
		trigger = mainItem;
		dependent = otherItem;
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		trigger.setVisible(true);
		// The trigger was just made visible, so this always hides the dependent item.
		dependent.setVisible(!trigger.isVisible());
	}
	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
	}
	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
	}
}
