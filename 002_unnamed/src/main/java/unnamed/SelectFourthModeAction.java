/*
 * Switches the duration frame's controller to the fourth mode, then selects the fourth button and
 * clears the fifth, so only one of that pair stays selected.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
class SelectFourthModeAction extends AbstractAction {
	DurationFrame owner=null;

	SelectFourthModeAction(DurationFrame owner, String title) {
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		this.owner.controller.selectFourthMode();
		this.owner.fourthButton.setSelected(true);
		this.owner.fifthButton.setSelected(false);
	}
}
