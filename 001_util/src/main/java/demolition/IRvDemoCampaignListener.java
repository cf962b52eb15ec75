package demolition;

import app.RvEvent;
import app.RvGenericEvent;

import lorranix.IRvLorraNixListener;

/**
 * Listener of the demolition manager: its volumes (IRvLorraNixListener), its campaigns (event
 * data "LIST": the campaigns concerned; "CAMP ID" for the active campaign), imports, exports and
 * publishing.
 */
public interface IRvDemoCampaignListener extends IRvLorraNixListener
{
	void dataImported(RvEvent e);

	void dataExported(RvEvent e);

	void campaignsPublished(RvEvent e);

	void campaignsModified(RvGenericEvent e);

	void campaignsRemoved(RvGenericEvent e);

	void campaignsAdded(RvGenericEvent e);

	void changedActiveCampaign(RvGenericEvent e);
}
