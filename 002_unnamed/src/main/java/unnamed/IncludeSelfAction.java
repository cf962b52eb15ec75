package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Switches whether the selected item itself is in the focus of the window's view. */
class IncludeSelfAction extends AbstractAction
{
	final FlagUtils model;
	IncludeSelfAction(final FlagUtils flags, final String n)
	{
		super(n);
		model=flags;
	}

	public void actionPerformed(final ActionEvent event)
	{
		model.setIncludeSelf(!model.getIncludeSelf());
		model.updateTree(false);
	}
}
