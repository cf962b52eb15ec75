/*
 * Forwards focus gained and lost events of the owning PlanEditor window to the registry's focus
 * tracker, passing the editor itself.
 */
package unnamed;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

class SecondFocusListener implements WindowFocusListener {
	
	final PlanEditor owner;
	/**
	 * Supplies the focus tracker; it is looked up again on every event.
	 */
	private final ControllerBase registry;
	
	SecondFocusListener(PlanEditor f, ControllerBase r) {
		owner = f;
		registry = r;
	}

	@Override
	public void windowGainedFocus(WindowEvent e) {
		registry.getFocusTracker().onFocusGained(owner);
	}

	@Override
	public void windowLostFocus(WindowEvent e) {
		registry.getFocusTracker().onFocusLost(owner);
	}

}
