package components;

import java.awt.Point;

import javax.swing.AbstractButton;
import javax.swing.JWindow;

import app.appstate.RvAppState;
import components.spinner.IncrementSpinner;
import ui.edition.RvEditMode;

/**
 * Small window floating under a toolbar button, holding the IncrementSpinner that translates or
 * rotates the selection step by step (according to the action type given).
 */
public class FloatingCoordinateSpinner extends JWindow {

	private static final long serialVersionUID = 1L;

	private final IncrementSpinner m_spinner;

	public FloatingCoordinateSpinner(RvAppState appState, RvEditMode.ActionType actionType) {
		super();
		m_spinner = new IncrementSpinner(appState, actionType.name(), 0, 0, actionType);
		getContentPane().add(m_spinner);
		pack();
		setFocusableWindowState(true);
	}

	/**
	 * Places the window just below the button, left edges aligned; nothing is done while the
	 * button is not on screen.
	 */
	public void computeandSetRelativePositiontoButton(AbstractButton button) {
		if (button == null || !button.isShowing())
			return;
		Point location = button.getLocationOnScreen();
		setLocation(location.x, location.y + button.getHeight());
	}
}
