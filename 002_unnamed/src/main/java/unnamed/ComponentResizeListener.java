package unnamed;

import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/** Lays a window out again when it is resized, so that its content follows the new size. */
class ComponentResizeListener extends ComponentAdapter {

	private final Window owner;

	ComponentResizeListener(Window owner) {
		this.owner = owner;
	}

	@Override
	public void componentResized(ComponentEvent e) {
		this.owner.validate();
		this.owner.repaint();
	}
}
