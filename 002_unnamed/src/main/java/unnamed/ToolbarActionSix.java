package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** The sixth tool bar button of a {@link DurationFrame}: back to the start, with play and pause released. */
@SuppressWarnings("serial")
class ToolbarActionSix extends AbstractAction {
	DurationFrame owner=null;

	ToolbarActionSix(DurationFrame owner, String title) {
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		this.owner.controller.selectSixthMode();
		this.owner.secondButton.setSelected(false);
		this.owner.firstButton.setSelected(false);
	}
}
