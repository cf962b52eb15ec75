/*
 * Switches the duration frame's controller to the first mode, then selects the first button and
 * clears the second, so only one of that pair stays selected.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
class SelectFirstModeAction extends AbstractAction {
	DurationFrame owner=null;

	SelectFirstModeAction(DurationFrame owner, String title) {
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		this.owner.controller.selectFirstMode();
		this.owner.firstButton.setSelected(true);
		this.owner.secondButton.setSelected(false);
	}
}
