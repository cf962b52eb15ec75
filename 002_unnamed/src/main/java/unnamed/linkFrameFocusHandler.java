package unnamed;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

/** While the link window has the focus, its keys go to it first: it is one of the application's key handlers then. */
class linkFrameFocusHandler implements WindowFocusListener {

	final LinkDialog owner;

	linkFrameFocusHandler(LinkDialog owner) {
		this.owner = owner;
	}

	@Override
	public void windowGainedFocus(WindowEvent e) {
		ApplicationState settings = ApplicationState.getInstance();
		if (settings != null) {
			settings.register(this.owner);
		}
	}

	@Override
	public void windowLostFocus(WindowEvent e) {
		ApplicationState settings = ApplicationState.getInstance();
		if (settings != null) {
			settings.unregister(this.owner);
		}
	}
}
