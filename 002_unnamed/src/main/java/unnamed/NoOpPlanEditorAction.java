/*
 * Action that holds a title and a reference to its plan editor; firing it changes nothing.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NoOpPlanEditorAction extends AbstractAction
{
	final PlanEditor owner;

	NoOpPlanEditorAction(PlanEditor owner,String title)
	{
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
	}
}
