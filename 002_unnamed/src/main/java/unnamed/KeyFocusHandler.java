package unnamed;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

/**
 * Lets a window or view handle the keys while it has the focus: it is registered as a key handler when it
 * gains the focus and unregistered when it loses it.
 */
class KeyFocusHandler implements FocusListener, WindowFocusListener {
	final KeyHandler owner;

	KeyFocusHandler(KeyHandler owner) {
		this.owner = owner;
	}

	private void setActive(boolean active) {
		ApplicationState registry = ApplicationState.getKeyHandlerRegistry();
		if (registry == null) {
			return;
		}
		if (active) {
			registry.register(owner);
		} else {
			registry.unregister(owner);
		}
	}

	@Override
	public void focusGained(FocusEvent e) {
		setActive(true);
	}

	@Override
	public void focusLost(FocusEvent e) {
		setActive(false);
	}

	@Override
	public void windowGainedFocus(WindowEvent e) {
		setActive(true);
	}

	@Override
	public void windowLostFocus(WindowEvent e) {
		setActive(false);
	}
}
