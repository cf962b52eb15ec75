/*
 * Forwards focus gained and lost events of the owning EntryFrame window to the registry's focus
 * tracker, passing the frame itself.
 */
package unnamed;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

class TopFocusListener implements WindowFocusListener {

	final EntryFrame owner;
	private final ControllerBase registry;
	
	TopFocusListener(EntryFrame f, ControllerBase r) {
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
