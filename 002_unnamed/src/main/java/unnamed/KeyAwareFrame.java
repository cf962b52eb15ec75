package unnamed;

import javax.swing.JFrame;

/**
 * The frame of the main window: shown, it takes a new toolbar and the keyboard events before the other views;
 * hidden, it keeps its size for the next opening and gives the keyboard back.
 */
public class KeyAwareFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	private final MainWindow owner;

	public KeyAwareFrame(MainWindow owner) {
		this.owner = owner;
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			owner.refreshToolBar();
			ApplicationState.getInstance().register(owner);
			toFront();
		} else {
			MainWindow.windowSize = getSize();
			ApplicationState.getInstance().unregister(owner);
		}
	}
}
