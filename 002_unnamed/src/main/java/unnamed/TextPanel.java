package unnamed;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.SwingUtilities;

import panels.LabeledTextField;

/**
 * Focus listener of a labelled text field, as on the licence-code field of 001 Panel_AdminModuleLicence:
 * once the field has the focus its whole text is selected, so that typing replaces it.
 */
class TextPanel extends FocusAdapter {

	final LabeledTextField editor;

	TextPanel(LabeledTextField editor) {
		this.editor = editor;
	}

	/** The listener holding the field. */
	static TextPanel getOwner(TextPanel panel) {
		return panel;
	}

	@Override
	public void focusGained(FocusEvent e) {
		// Deferred so the selection happens after Swing finishes its own focus handling.
		SwingUtilities.invokeLater(new SelectAllRunnable(this));
	}
}
