/*
 * Action that writes the path field's text to the selected node through targetName, if a node is
 * selected, then locks the field and shows the browse button again.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PathClearListener implements ActionListener {

	final FilterPanel2 owner;
	
	PathClearListener(FilterPanel2 p) {
		owner = p;
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		if (owner.selectedNode != null) {
			owner.selectedNode.targetName(owner.pathField.getText());
		}
		// Runs even with no node selected, so the field is always returned to its read-only state.
		owner.pathField.setEditable(false);
		owner.browseButton.setVisible(true);
	}
	
}
