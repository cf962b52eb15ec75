package unnamed;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

class FocusTracker3 implements WindowFocusListener {
	final FlagUtils owner;

	FocusTracker3(FlagUtils owner) {
		this.owner = owner;
	}

	@Override
	public void windowGainedFocus(WindowEvent e) {
		owner.keyNavEnabled = true;
	}

	@Override
	public void windowLostFocus(WindowEvent e) {
		owner.keyNavEnabled = false;
	}
}
