/*
 * A right click on the enabled, non-empty list opens the owner's popup menu at the pointer and
 * selects the item under it. The given selection listener is detached during this handling.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

class ListPopupSelectListener extends MouseAdapter {

    final Constants owner;
    private final ListSelectionListener listener;

    ListPopupSelectListener(Constants owner, ListSelectionListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void mouseClicked(MouseEvent evt) {
        if (!owner.list.isEnabled()) {
            return;
        }

        // Detaching first keeps the selection change made here from reaching listener. It is added
        // back at the end on every path that passes the enabled check.
        owner.list.removeListSelectionListener(listener);

        if (owner.list.getModel().getSize() > 0) {
            if (SwingUtilities.isRightMouseButton(evt)) {
                owner.getPopupMenu().show(evt.getComponent(), evt.getX(), evt.getY());
                int index = owner.list.locationToIndex(evt.getPoint());
                // locationToIndex returns -1 when no item is found, and that value is never passed
                // to setSelectedIndex.
                if (index >= 0) {
                    owner.list.setSelectedIndex(index);
                }
            }
        }

        owner.list.addListSelectionListener(listener);
    }
}
