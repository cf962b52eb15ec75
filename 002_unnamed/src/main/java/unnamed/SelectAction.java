/*
 * Applies the tool's current selection to the session when the action fires, first cancelling
 * pending work and turning a selection the tool rejects into null.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SelectAction extends AbstractAction
{
	final AsyncToolAction owner;
	
	SelectAction(AsyncToolAction owner, String name)
	{
		super(name);
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The selection is read before cancelPending runs, so it is the one that was current when
		// the action fired.
		Tagged selection = owner.currentSelection();
		owner.cancelPending();
		
		if (!owner.isAcceptable((Object) selection))
		{
			selection = null;
		}
		
		SessionContext context = SessionContext.getInstance();
		context.apply(owner, selection);
	}
}
