package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Modifies cursor view when it hovers selected component.
 */
class HoverStateListenerC extends MouseAdapter {
    final MapZoomPanel owner;

    /**
     * Basic constructor.
     *
     * @param owner MapZoomPanel object
     */
    HoverStateListenerC(MapZoomPanel owner) {
        this.owner = owner;
    }

    /**
     * Switches the owner to the hand cursor when the mouse enters.
     *
     * @param event {@link MouseEvent}
     */
    @Override
    public void mouseEntered(MouseEvent event) {
        owner.setHandCursor();
    }

    /**
     * Restores the owner's default view when the mouse leaves.
     *
     * @param event {@link MouseEvent}
     */
    @Override
    public void mouseExited(MouseEvent event) {
        owner.showDefaultView();
    }
}
