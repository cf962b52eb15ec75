package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JOptionPane;

/**
 * Resets the option pane of an OptionDialogBase each time the dialog is shown, so that choosing the same
 * option again still closes it.
 */
class OptionDialogComponentListener extends ComponentAdapter {
	final OptionDialogBase owner;

	OptionDialogComponentListener(OptionDialogBase owner) {
		this.owner = owner;
	}

	@Override
	public void componentShown(ComponentEvent e) {
		owner.getOptionPane().setValue(JOptionPane.UNINITIALIZED_VALUE);
	}
}
