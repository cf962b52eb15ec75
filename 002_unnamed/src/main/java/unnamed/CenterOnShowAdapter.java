/*
 * Re-centres the owning about dialog over its parent window each time the dialog is shown; hiding
 * it does nothing.
 */
package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class CenterOnShowAdapter extends ComponentAdapter
{
	final AboutDialog owner;

	CenterOnShowAdapter(AboutDialog owner)
	{
		super();
		this.owner=owner;
	}

	@Override
	public void componentShown(ComponentEvent e)
	{
		this.owner.setLocationRelativeTo(this.owner.parentWindow);
	}

	@Override
	public void componentHidden(ComponentEvent e)
	{
	}
}
