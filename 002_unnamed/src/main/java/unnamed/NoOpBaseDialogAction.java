/*
 * Action that holds a title and a reference to its base dialog; firing it changes nothing.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NoOpBaseDialogAction extends AbstractAction
{
	final BaseDialog owner;

	NoOpBaseDialogAction(BaseDialog owner,String title)
	{
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
	}
}
