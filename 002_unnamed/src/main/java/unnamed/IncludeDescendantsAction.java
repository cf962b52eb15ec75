package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Switches whether the descendants of the selected item are in the focus of the window's view. */
class IncludeDescendantsAction extends AbstractAction
{
	final FlagUtils model;
	IncludeDescendantsAction(final FlagUtils flags, final String n)
	{
		super(n);
		model=flags;
	}

	public void actionPerformed(final ActionEvent event)
	{
		model.setIncludeDescendants(!model.getIncludeDescendants());
		model.updateTree(false);
	}
}
