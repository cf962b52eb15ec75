package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Refreshes the owner's filter panel when the component is shown while that panel is visible.
 */
class BrowserShownListener extends ComponentAdapter
{
	// Variables
	//

	final BrowserDialog owner;

	// Constructors
	//

	/**
	 * Constructs an instance for the specified dialog.
	 * @param owner The parent browser dialog
	 */
	BrowserShownListener(final BrowserDialog owner)
	{
		this.owner = owner;
	}

	// Methods
	//

	@Override
	public void componentHidden(final ComponentEvent event)
	{
	}

	@Override
	public void componentShown(final ComponentEvent event)
	{
		if ((owner.filterPanel == null) || !owner.filterPanel.isVisible())
			return;
		owner.loading = true;
		owner.refreshFilter();
		owner.checkPathChange();
		owner.loading = false;
	}

}
