/*
 * A panel that, when created, registers itself as a keyboard consumer with the current app state;
 * it claims key events only while the given name field has focus.
 */
package app.appstate;

import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.JTextField;

import view.gen.IEventConsumer;

class MSPanel extends JPanel implements IEventConsumer.KeyboardOnly{

	private static final long serialVersionUID = 1L;
	JTextField nameTxt;

	MSPanel(JTextField nameTextField) {
		nameTxt = nameTextField;
		RvAppState.getCurrent().pushConsumer(this);
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		return nameTxt.hasFocus();
	}
}
