package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/** The mouse on the list of an ItemListDialog: the menu of the item under the pointer, a double click opens it. */
class ItemListMouseHandler extends MouseAdapter {

	final ItemListDialog owner;

	ItemListMouseHandler(ItemListDialog owner) {
		this.owner = owner;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		showMenu(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		showMenu(e);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && !this.owner.list.isSelectionEmpty()) {
			this.owner.openItem(this.owner.list.getSelectedValue());
		}
	}

	private void showMenu(MouseEvent e) {
		if (!e.isPopupTrigger()) {
			return;
		}
		int index = this.owner.list.locationToIndex(e.getPoint());
		if (index >= 0) {
			this.owner.list.setSelectedIndex(index);
			this.owner.showContextMenu(e);
		}
	}
}
