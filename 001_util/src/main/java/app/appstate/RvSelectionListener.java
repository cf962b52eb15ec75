/*
 * Declares the single callback that receives each RvSelectionEvent.
 */
package app.appstate;

import java.util.EventListener;

public interface RvSelectionListener extends EventListener
{
	public void onEventSelection(final RvSelectionEvent event);
}
