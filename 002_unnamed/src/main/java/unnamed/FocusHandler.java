package unnamed;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Selects the whole text of a field when it gains the focus, and tracks whether a window
 * has the focus.
 */
public class FocusHandler implements FocusListener, WindowFocusListener {

	final JTextComponent view;
	final JFrame window;
	final Controller model;
	private boolean windowFocused;

	public FocusHandler(ServerKeyDialog dialog) {
		this.view = dialog.keyField;
		this.window = null;
		this.model = null;
	}

	public FocusHandler(JFrame window, Controller model) {
		this.view = null;
		this.window = window;
		this.model = model;
	}

	static FocusHandler getView(FocusHandler handler) {
		return handler;
	}

	@Override
	public void focusGained(FocusEvent e) {
		if (view != null) {
			SwingUtilities.invokeLater(new SelectAllTask(this));
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
	}

	@Override
	public void windowGainedFocus(WindowEvent e) {
		windowFocused = true;
	}

	@Override
	public void windowLostFocus(WindowEvent e) {
		windowFocused = false;
	}

}
