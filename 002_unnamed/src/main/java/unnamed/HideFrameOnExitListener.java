package unnamed;

import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Hides a borderless window once the mouse leaves it.
 */
class HideFrameOnExitListener extends MouseAdapter {
	private final Window window;

	HideFrameOnExitListener(Window window) {
		this.window = window;
	}

	@Override
	public void mouseExited(MouseEvent event) {
		// leaving the panel for one of its children keeps the window shown
		if (!window.getBounds().contains(event.getLocationOnScreen())) {
			window.setVisible(false);
		}
	}
}
