package unnamed;

import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

/**
 * Follows the mouse anywhere in the application while a sphere is edited with constraints: a release
 * ends the edit and the sphere's radius is kept.
 */
public class ToolkitListener implements AWTEventListener {

	private final SphereItem owner;
	private final DefaultItem defaultItem;

	public ToolkitListener(SphereItem owner, DefaultItem defaultItem) {
		this.owner = owner;
		this.defaultItem = defaultItem;
	}

	@Override
	public void eventDispatched(AWTEvent event) {
		if (event.getID() == MouseEvent.MOUSE_RELEASED) {
			owner.updateBounds();
			owner.refresh();
		}
	}

	public DefaultItem getDefaultItem() {
		return defaultItem;
	}
}
