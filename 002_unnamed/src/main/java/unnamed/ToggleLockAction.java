/*
 * Swing action that inverts the include-parent setting of its FlagUtils model and then calls
 * updateTree(false) on that model.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ToggleLockAction extends AbstractAction
{
	final FlagUtils model;
	ToggleLockAction(final FlagUtils flags, final String n)
	{
		super(n);
		model=flags;
	}

	public void actionPerformed(final ActionEvent event)
	{
		model.setIncludeParent(!model.getIncludeParent());
		model.updateTree(false);
	}
}
