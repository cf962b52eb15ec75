/*
 * Switches the duration frame's controller to the second mode, then selects the second button and
 * clears the first, so only one of that pair stays selected.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
class SelectSecondModeAction extends AbstractAction {
	DurationFrame owner=null;

	SelectSecondModeAction(DurationFrame owner, String title) {
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		this.owner.controller.selectSecondMode();
		this.owner.secondButton.setSelected(true);
		this.owner.firstButton.setSelected(false);
	}
}
