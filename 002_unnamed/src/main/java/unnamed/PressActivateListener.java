package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse listener showing the popup window of its host when the watched component is pressed.
 */
class PressActivateListener extends MouseAdapter {
    final HoverPopupHost host;

    PressActivateListener(HoverPopupHost host) {
        this.host = host;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        host.showPopup();
    }
}
