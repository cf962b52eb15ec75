/*
 * Sets the main frame's always-on-top state to match its toggle button, reading the button's
 * selection at the moment the action fires.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class MainFrameAlwaysOnTopAction extends AbstractAction
{
	final MainFrame owner;

	MainFrameAlwaysOnTopAction(MainFrame owner,String title)
	{
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.owner.setAlwaysOnTop(this.owner.alwaysOnTopButton.isSelected());
	}
}
