/*
 * Re-places the target's popup at the target's anchor whenever the watched component moves or is
 * resized, but only while the popup exists and is visible.
 */
package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Keeps the target's popup placed when the component is moved or resized.
 */
class ViewportListener extends ComponentAdapter {
	
	private final WindowController target;
	final ManagedFrame owner;
	ViewportListener(ManagedFrame owner, WindowController target) {
		this.owner = owner;
		this.target = target;
    }

    @Override
    public void componentMoved(ComponentEvent e) {
        // Both handlers share this check, so an absent or hidden popup is left untouched.
        if (target.getPopup() != null && target.getPopup().isVisible()) {
            target.getPopup().placeAt(target.getAnchor());
        }
    }

    @Override
    public void componentResized(ComponentEvent e) {
        if (target.getPopup() != null && target.getPopup().isVisible()) {
            target.getPopup().placeAt(target.getAnchor());
        }
    }
}
