/*
 * Forwards focus gained and lost events of the owning TransformFrame window to the registry's
 * focus tracker, passing the frame itself.
 */
package unnamed;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

class ThirdFocusListener implements WindowFocusListener {

	final TransformFrame owner;
	private final ControllerBase registry;
	
	ThirdFocusListener(TransformFrame e, ControllerBase r) {
		owner = e;
		registry = r;
	}
	
	@Override
	public void windowGainedFocus(WindowEvent e) {
		registry.getFocusTracker().onFocusGained(owner);
	};

	@Override
	public void windowLostFocus(WindowEvent e) {
		registry.getFocusTracker().onFocusLost(owner);
	}

}
