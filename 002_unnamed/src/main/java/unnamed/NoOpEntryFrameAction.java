/*
 * Action that holds a title and a reference to its entry frame; firing it changes nothing.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NoOpEntryFrameAction extends AbstractAction
{
	final EntryFrame owner;

	NoOpEntryFrameAction(EntryFrame owner,String title)
	{
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
	}
}
