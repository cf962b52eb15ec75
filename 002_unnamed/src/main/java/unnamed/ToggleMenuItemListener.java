/*
 * On a mouse press, hides the first menu item and shows the second. The first is hidden just
 * before the test, so the second always becomes visible.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;

class ToggleMenuItemListener extends MouseAdapter {

    final Constants owner;
    private final JMenuItem firstItem;
    private final JMenuItem secondItem;

    ToggleMenuItemListener(Constants owner, JMenuItem panelMenuItem, JMenuItem menuItem) {
        this.owner = owner;
        this.firstItem = panelMenuItem;
        this.secondItem = menuItem;
    }

    @Override
    public void mousePressed(MouseEvent src) {
        firstItem.setVisible(false);
        secondItem.setVisible(!firstItem.isVisible());
    }
}
