package unnamed;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Enables the OK button of a ServerKeyDialog while its key field holds a key (see KeyType.detect). */
class KeyFieldListener implements DocumentListener {

	final ServerKeyDialog dialog;

	KeyFieldListener(ServerKeyDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		update();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		update();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		update();
	}

	private void update() {
		// the field is filled before the button is made
		if (this.dialog.okButton != null) {
			this.dialog.okButton.setEnabled(KeyType.detect(this.dialog.keyField.getText()) != KeyType.UNDEFINED);
		}
	}
}
