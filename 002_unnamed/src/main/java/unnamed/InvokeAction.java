/*
 * Swing action holding a Batch; each trigger calls the batch's process method and ignores the
 * event itself.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class InvokeAction extends AbstractAction
{
	final Batch target;

	InvokeAction(final Batch batch, final String name)
	{
		super(name);
		target=batch;
	}
	public void actionPerformed(final ActionEvent event)
	{
		target.process();
	}
}
