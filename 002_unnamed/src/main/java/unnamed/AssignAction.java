/*
 * Assigns the session's selected project item to an asynchronous tool action when the action
 * fires: pending work is cancelled first, then an item the tool rejects is passed on as null.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class AssignAction extends AbstractAction
{
	final AsyncToolAction owner;
	
	AssignAction(AsyncToolAction owner, String name)
	{
		super(name);
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		owner.cancelPending();
		SessionContext context = SessionContext.getInstance();
		ProjectItem treatment = context.getSelectedItem();
		
		// A rejected item is not dropped; apply still runs, with null, so the tool is told that
		// nothing valid is selected.
		if (!owner.isAcceptable((Object) treatment))
			treatment = null;
		
		context.apply(owner, treatment);
	}
}
