/*
 * Reacts when a LanguageDialog gains focus by refreshing the app context, if there is one, and
 * then re-selecting the current locale; other owners and focus loss do nothing.
 */
package unnamed;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

class WindowFocusHandler implements WindowFocusListener{
	final Window owner;
	
	WindowFocusHandler(Window owner){
		this.owner = owner;
	}

	@Override
	public void windowGainedFocus(WindowEvent e) {
		if(owner instanceof LanguageDialog){
			LanguageDialog dialog = (LanguageDialog) owner;
			if(dialog.app != null)
			    dialog.app.getContext().refresh();
			dialog.selectCurrentLocale();
		}
	}

	@Override
	public void windowLostFocus(WindowEvent e) {
		
	}

}
