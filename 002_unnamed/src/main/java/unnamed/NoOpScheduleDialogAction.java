/*
 * Action that holds a title and a reference to its schedule dialog; firing it changes nothing.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NoOpScheduleDialogAction extends AbstractAction
{
	final ScheduleDialog owner;

	NoOpScheduleDialogAction(ScheduleDialog owner,String title)
	{
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
	}
}
