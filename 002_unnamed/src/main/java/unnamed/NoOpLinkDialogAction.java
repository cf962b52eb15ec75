/*
 * Action that holds a title and a reference to its link dialog; firing it changes nothing.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NoOpLinkDialogAction extends AbstractAction
{
	final LinkDialog owner;

	NoOpLinkDialogAction(LinkDialog owner,String title)
	{
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
	}
}
