package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JOptionPane;

/**
 * Resets the option pane of a RadioChoiceDialog each time the dialog is shown, so that choosing the same
 * option again still closes it.
 */
class DialogComponentListener extends ComponentAdapter {
	final RadioChoiceDialog owner;

	DialogComponentListener(RadioChoiceDialog owner) {
		this.owner = owner;
	}

	@Override
	public void componentShown(ComponentEvent e) {
		owner.optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
	}
}
