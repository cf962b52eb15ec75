package unnamed;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Selects the whole text of a field when it gains the focus, so that typing replaces it (see FormPanels). */
class FocusSelectListener extends FocusAdapter {
	final JTextComponent field;
	final ApplicationState settings;

	FocusSelectListener(JTextComponent field, ApplicationState settings) {
		this.field = field;
		this.settings = settings;
	}

	@Override
	public void focusGained(FocusEvent e) {
		SwingUtilities.invokeLater(field::selectAll);
	}
}
