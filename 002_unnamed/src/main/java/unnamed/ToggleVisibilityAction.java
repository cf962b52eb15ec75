/*
 * Swing action that inverts its FlagUtils model's include-self setting, then calls
 * updateTree(false) so the update runs after the flag has changed.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ToggleVisibilityAction extends AbstractAction
{

	final FlagUtils model;

	ToggleVisibilityAction(final FlagUtils flags, final String name)
	{
		super(name);
		model=flags;
	}
	public void actionPerformed(final ActionEvent event)
	{
		model.setIncludeSelf(!model.getIncludeSelf());

		model.updateTree(false);
	}
}
