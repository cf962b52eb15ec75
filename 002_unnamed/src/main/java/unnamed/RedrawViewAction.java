/*
 * Re-runs its owning view panel's execute method whenever the action fires.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RedrawViewAction extends AbstractAction
{
	final BaseViewPanel owner;
	
	RedrawViewAction(BaseViewPanel owner, String name)
	{
		super(name);
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		owner.execute();
	}
	
}
