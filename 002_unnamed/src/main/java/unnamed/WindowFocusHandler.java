package unnamed;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

class WindowFocusHandler implements WindowFocusListener{
	final SettingsDialog2 owner;
	
	WindowFocusHandler(SettingsDialog2 owner){
		this.owner = owner;
	}

	@Override
	public void windowGainedFocus(WindowEvent e) {
		if(owner.app != null)
		    owner.app.getContext().refresh();
		owner.selectCurrentLocale();
	}

	@Override
	public void windowLostFocus(WindowEvent e) {
		
	}

}
