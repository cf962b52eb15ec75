package unnamed;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Refreshes the list of its owner whenever the filter text changes. */
class PresenterRefresher implements DocumentListener {
	final Refreshable owner;

	PresenterRefresher(Refreshable owner) {
		this.owner = owner;
	}

	@Override public void insertUpdate(DocumentEvent e) { owner.refresh(); }
	@Override public void removeUpdate(DocumentEvent e) { owner.refresh(); }
	@Override public void changedUpdate(DocumentEvent e) { owner.refresh(); }
}
