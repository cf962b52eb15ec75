/*
 * Switches the duration frame's controller to the third mode, then clears both the first and
 * second buttons without selecting any button itself.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
class SelectThirdModeAction extends AbstractAction {
	DurationFrame owner=null;

	SelectThirdModeAction(DurationFrame owner, String title) {
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		this.owner.controller.selectThirdMode();
		this.owner.secondButton.setSelected(false);
		this.owner.firstButton.setSelected(false);
	}
}
