package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Cancels the edit of the node's path: the field keeps its text until another node is selected. */
class PathOpenListener implements ActionListener {

	final FilterPanel2 owner;

	PathOpenListener(FilterPanel2 p) {
		owner = p;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		owner.pathField.setEditable(false);
		owner.browseButton.setVisible(true);
	}

}
