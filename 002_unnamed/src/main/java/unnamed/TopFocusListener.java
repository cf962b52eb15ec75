package unnamed;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

class TopFocusListener implements WindowFocusListener {

	final EntryFrame owner;
	private final Controller2 registry;
	
	TopFocusListener(EntryFrame f, Controller2 r) {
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
