/*
 * Swing action holding a SaveTask; each trigger calls the task's stop method and ignores the event
 * itself.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ExecuteAction extends AbstractAction
{
	final SaveTask target;

	ExecuteAction(final SaveTask t, final String name)
	{
		super(name);
		target=t;
	}
	public void actionPerformed(final ActionEvent event)
	{
		target.stop();
	}
}
