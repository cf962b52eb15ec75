package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Shows a popup menu at the mouse location when a popup trigger event occurs.
 */
class PopupMenuMouseListener extends MouseAdapter {

    private final JPopupMenu menu;

    PopupMenuMouseListener(JPopupMenu menu) {
        this.menu = menu;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopup(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopup(e);
        }
    }

    private void showPopup(MouseEvent e) {
        menu.show(e.getComponent(), e.getX(), e.getY());
    }
}
