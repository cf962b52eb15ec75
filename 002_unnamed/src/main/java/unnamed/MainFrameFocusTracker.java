package unnamed;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

class MainFrameFocusTracker implements WindowFocusListener{
	
	final MainFrame owner;
	
	/**
	ENABLE NAVIGATION
	BASED ON WINDOW FOCUS,
	check if new window has focus
	or not*/
	
	MainFrameFocusTracker(MainFrame owner){
		this.owner = owner;
	}
	
	@Override
	public void windowGainedFocus(WindowEvent evt){
		owner.keyNavigationEnabled = true;
	}
	
	@Override
	public void windowLostFocus(WindowEvent evt){
		owner.keyNavigationEnabled = false;
	}
}
