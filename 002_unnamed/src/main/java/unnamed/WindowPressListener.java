package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Keeps where the undecorated window was grabbed, so that dragging moves it by that point; the
 * grab ends when the button is released.
 */
class WindowPressListener extends MouseAdapter {

	final SplashFrame window;

	WindowPressListener(SplashFrame window) {
		this.window = window;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		SplashFrame.dragOffset = e.getPoint();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		SplashFrame.dragOffset = null;
	}
}
