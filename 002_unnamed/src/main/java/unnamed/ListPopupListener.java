/*
 * On a click over the enabled, non-empty menu list, a right click opens the owner's list menu at
 * the pointer and selects the item under it. Every handled click then calls refreshList.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class ListPopupListener extends MouseAdapter {

    final Constants owner;

    ListPopupListener(Constants owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent evt) {
        if (!owner.menuList.isEnabled() || owner.menuList.getModel().getSize() <= 0) {
            return;
        }

        if (SwingUtilities.isRightMouseButton(evt)) {
            owner.getListMenu().show(evt.getComponent(), evt.getX(), evt.getY());
            owner.menuList.setSelectedIndex(owner.menuList.locationToIndex(evt.getPoint()));
        }

        owner.refreshList();
    }
}
