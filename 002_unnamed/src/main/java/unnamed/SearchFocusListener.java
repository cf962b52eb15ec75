package unnamed;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Clears the placeholder of the search field when it gets the focus, and puts it back when the
 * field is left empty.
 */
class SearchFocusListener extends FocusAdapter {

	final SearchFilterPanel owner;

	SearchFocusListener(SearchFilterPanel owner) {
		this.owner = owner;
	}

	@Override
	public void focusGained(FocusEvent e) {
		if (owner.searchField.getText().equals(owner.placeholder)) {
			owner.searchField.setText("");
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
		if (owner.searchField.getText().isEmpty()) {
			owner.searchField.setText(owner.placeholder);
		}
	}
}
