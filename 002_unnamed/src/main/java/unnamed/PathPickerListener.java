/*
 * Action that unlocks the path field for typing and hides the browse button; PathClearListener
 * restores both.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PathPickerListener implements ActionListener {

	final FilterPanel2 owner;
	
	PathPickerListener(FilterPanel2 p) {
		owner = p;
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		owner.pathField.setEditable(true);
		owner.browseButton.setVisible(false);
	}
	
}
