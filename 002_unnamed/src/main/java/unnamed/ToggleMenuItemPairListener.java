/*
 * On a mouse press, hides the first menu item and shows the second. The first is hidden just
 * before the test, so the second always becomes visible.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;

class ToggleMenuItemPairListener extends MouseAdapter {

    final Constants owner;
    private final JMenuItem firstItem;
    private final JMenuItem secondItem;

    ToggleMenuItemPairListener(Constants owner, JMenuItem firstItem, JMenuItem secondItem) {
        this.owner = owner;
        this.firstItem = firstItem;
        this.secondItem = secondItem;
    }

    @Override
    public void mousePressed(MouseEvent src) {
        firstItem.setVisible(false);
        secondItem.setVisible(!firstItem.isVisible());
    }
}
