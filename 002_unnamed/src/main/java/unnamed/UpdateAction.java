/*
 * Swing action holding a RenderTask; each trigger calls the task's stop method and ignores the
 * event itself.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class UpdateAction extends AbstractAction
{

	final RenderTask target;

	UpdateAction(final RenderTask task, final String s)
	{
		super(s);
		target=task;
	}
	public void actionPerformed(final ActionEvent event)
	{
		target.stop();
	}
}
