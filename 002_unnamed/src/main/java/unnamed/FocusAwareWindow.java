package unnamed;

import javax.swing.JFrame;

/**
 * A frame that records whether it has the focus.
 */
public class FocusAwareWindow extends JFrame {

	private static final long serialVersionUID = 1L;

	volatile boolean focused;

	public FocusAwareWindow(String title) {
		super(title);
		addWindowFocusListener(new FocusTracker(this));
	}
}
