package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing the settings dialog's window cancels the dialog (asking first when settings changed). */
class CloseInvokeListener extends WindowAdapter {

	final LanguageDialog owner;

	CloseInvokeListener(LanguageDialog owner) {
		this.owner = owner;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		owner.cancel();
	}
}
