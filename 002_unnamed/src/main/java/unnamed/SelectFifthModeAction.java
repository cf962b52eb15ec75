/*
 * Switches the duration frame's controller to the fifth mode, then selects the fifth button and
 * clears the fourth, so only one of that pair stays selected.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
class SelectFifthModeAction extends AbstractAction {
	DurationFrame owner=null;

	SelectFifthModeAction(DurationFrame owner, String title) {
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		this.owner.controller.selectFifthMode();
		this.owner.fifthButton.setSelected(true);
		this.owner.fourthButton.setSelected(false);
	}
}
