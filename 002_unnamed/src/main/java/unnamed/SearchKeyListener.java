package unnamed;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Searches when Enter is released in the search field; a pasted text is trimmed first.
 */
class SearchKeyListener extends KeyAdapter {

	final SearchFilterPanel owner;

	SearchKeyListener(SearchFilterPanel owner) {
		this.owner = owner;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (owner.searchField.getText().equals(owner.placeholder)) {
			owner.searchField.setText("");
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_V) {
			owner.searchField.setText(owner.searchField.getText().trim());
		}
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			owner.search();
		}
	}
}
