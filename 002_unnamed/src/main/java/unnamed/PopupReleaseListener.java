/*
 * On a popup trigger, the first binding that gets a plain MouseEvent consumes it, wraps it in a
 * PopupEvent and records itself in the event's sources. It then dispatches the event to its
 * component's parent, where a PopupEvent gets the owner added before it is passed further up. Only
 * that first binding calls handlePopup, and only when EventGuard is not guarded.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PopupReleaseListener extends MouseAdapter {

    final ComponentBinding owner;

    PopupReleaseListener(ComponentBinding owner) {
        this.owner = owner;
    }

    @Override
    public void mousePressed(MouseEvent src) {
        // some platforms report the popup trigger on press rather than release
        mouseReleased(src);
    }

    @Override
    public void mouseReleased(MouseEvent src) {
        boolean guard = EventGuard.isGuarded();

        if (!src.isPopupTrigger()) {
            return;
        } else if (src instanceof PopupEvent) {
            if (guard) {
                ((PopupEvent) src).sources.add(owner);
                owner.getComponent().getParent().dispatchEvent((PopupEvent) src);
                return;
            }
        } else {
            src.consume();
            src = new PopupEvent(src);
            // Inverting guard means handlePopup below runs only for a freshly wrapped event, and
            // only when EventGuard was not guarded.
            guard = !guard;
        }

        ((PopupEvent) src).sources.add(owner);
        owner.getComponent().getParent().dispatchEvent((PopupEvent) src);
        if (guard) {
            owner.handlePopup((PopupEvent) src);
        }
    }
}
