/*
 * Swing action that flips the shared TransformPanel.defaultSelected flag and then passes its new
 * value to Editor.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ToggleAction extends AbstractAction
{
	ToggleAction(final String name)
	{
		super(name);
	}
	public void actionPerformed(final ActionEvent event)
	{
		TransformPanel.defaultSelected = !TransformPanel.defaultSelected;
		Editor.setDefaultSelected(TransformPanel.defaultSelected);
	}
}
