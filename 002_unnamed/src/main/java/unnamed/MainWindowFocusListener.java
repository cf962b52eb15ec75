package unnamed;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

/** Records whether the main window has the focus, which decides the keys it takes (see MainWindow.handleKey). */
public class MainWindowFocusListener implements WindowFocusListener {

	private final MainWindow window;

	public MainWindowFocusListener(MainWindow window) {
		this.window = window;
	}

	@Override
	public void windowGainedFocus(WindowEvent e) {
		window.navigating = true;
	}

	@Override
	public void windowLostFocus(WindowEvent e) {
		window.navigating = false;
	}
}
