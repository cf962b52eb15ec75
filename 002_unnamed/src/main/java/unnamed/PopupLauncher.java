package unnamed;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPopupMenu;

/** Shows a menu model as a popup menu at a point of a component; at most one such popup is open. */
public class PopupLauncher {

    private static JPopupMenu current;

    /** Whether a popup shown here is still open. */
    public static boolean isActive() {
        return current != null && current.isVisible();
    }

    /** Shows the visible entries of the model, then its lines of text, at (x, y) relative to invoker. */
    public static void show(MenuModel model, Component invoker, int x, int y) {
        if (current != null) {
            current.setVisible(false);
        }
        JPopupMenu popup = new JPopupMenu();
        popup.setEnabled(model.isEnabled());
        for (MenuItem item : model.getItems()) {
            if (item.isVisible()) {
                popup.add(item.createComponent());
            }
        }
        for (MessagePlus message : model.getMessages()) {
            popup.add(new JLabel(message.toString()));
        }
        current = popup;
        popup.show(invoker, x, y);
    }

    /** Whether the open popup covers the point (x, y) of the screen. */
    public static boolean contains(int x, int y) {
        if (!isActive() || !current.isShowing()) {
            return false;
        }
        java.awt.Point origin = current.getLocationOnScreen();
        return current.contains(x - origin.x, y - origin.y);
    }
}
