package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JOptionPane;

/**
 * Resets the option pane of an OptionDialogBase each time the dialog is shown, so that choosing the same
 * option again still closes it.
 */
class DialogComponentListener2 extends ComponentAdapter {
	final OptionDialogBase owner;

	DialogComponentListener2(OptionDialogBase owner) {
		this.owner = owner;
	}

	@Override
	public void componentShown(ComponentEvent e) {
		owner.getOptionPane().setValue(JOptionPane.UNINITIALIZED_VALUE);
	}
}
