package properties;

import java.awt.KeyboardFocusManager;

import javax.swing.JComponent;

/**
 * Run later, gives the focus back to the component when no other component of the application
 * took it (the focus went nowhere); focus taken by another component is left there.
 */
class FocusGrabber implements Runnable {

	private final JComponent m_component;

	FocusGrabber(JComponent component) {
		m_component = component;
	}

	@Override
	public void run() {
		if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == null)
			m_component.requestFocusInWindow();
	}
}
