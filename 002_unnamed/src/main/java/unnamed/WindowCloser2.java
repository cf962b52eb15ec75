package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing the password dialog's window cancels it, as the escape key does: the password typed is dropped. */
class WindowCloser2 extends WindowAdapter {

	final PasswordDialog owner;

	WindowCloser2(PasswordDialog owner) {
		this.owner = owner;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		owner.passwordField.setText("");
		owner.closeDialog();
	}
}
