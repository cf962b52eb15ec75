/*
 * Each time the popup opens, copies the dockable's current state into a check-box menu item.
 * Showing maps to selected, removable to enabled, movable to visible, and title, icon and text to
 * label, icon and tooltip.
 */
package unnamed;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class MenuItemSyncListener implements PopupMenuListener {
	final AbstractDockable source;
	private final JCheckBoxMenuItem item;
	
	MenuItemSyncListener(AbstractDockable associated, JCheckBoxMenuItem target) {
		source = associated;
		item = target;
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		item.setSelected(source.isShowing());
		item.setEnabled(source.isRemovable());
		item.setText(source.getTitle());
		item.setIcon(source.getIcon());
		item.setToolTipText(source.getText());
		item.setVisible(source.isMovable());
	}
	/**
	 * Closing or cancelling the menu changes nothing; the item is refreshed only when the menu
	 * opens.
	 */
	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
	}
	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
	}
}
