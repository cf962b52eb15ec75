/*
 * Builds a tree whose root children are the demolition manager's campaigns, and keeps it current
 * by listening to the manager. Added campaigns are inserted after the existing children unless
 * already present, and removals go to removeFromStructure. Modified campaigns or volumes and a
 * change of active campaign only trigger a repaint. Node creation accepts campaign data, or null
 * for a node without a campaign.
 */
package lorranix;

import app.RvEvent;
import app.RvGenericEvent;

import demolition.IRvDemoCampaignListener;
import demolition.RvDemoCampaign;
import demolition.RvDemoManager;

import java.util.Arrays;
import java.util.List;

import util.RvTranslation;
import util.browser.IRvStructureListener;
import util.logging.Rvlog;

public class RvDemoCampaignStructure extends RvStructure implements IRvDemoCampaignListener
{

    public RvDemoCampaignStructure()
    {
        super();
        List<RvDemoCampaign> camps = RvDemoManager.getInstance().getCampaigns();
        // The root must exist before addCampaignsToStructure, which reads m_root.children().
        m_root = this.createNode();
        addCampaignsToStructure(camps, -1);
        startListening();
    }

    @Override
    protected void startListening()
    {
        RvDemoManager.getInstance().addListener(RvDemoCampaignStructure.class, this);
    }

    @Override
    public IRvStructureListener[] getListeners()
    {
        // Returns only listeners registered under the RvDemoCampaignBrowser class key.
        return Arrays.asList(m_listeners.getListeners(RvDemoCampaignBrowser.class)).toArray(new IRvStructureListener[0]);
    }

    private void addCampaignsToStructure(List<RvDemoCampaign> newCamps, int iStartIndex)
    {

        if (newCamps == null)
        {
            return;
        }
        List<RvStructureNode> children = m_root.children();
        // A negative start index means append. For example, with 3 children and -1 the first
        // insert goes at index 3, and a null child list counts as 0.
        int i = iStartIndex >= 0
                ? iStartIndex
                : (children == null) ? 0 : children.size();
        for (RvDemoCampaign camp : newCamps)
        {

            // Campaigns already present are skipped without advancing i, so the new ones stay
            // contiguous.
            if (contains(camp))
            {
                continue;
            }
            m_root.addChild(i, camp);
            i++;
        }
        // The notification carries the whole input list, skipped duplicates included.
        this.entriesModified(newCamps, RvVolListManager.CONTAINER_OP.ADD);
    }

    @Override
    public String getBrowserType()
    {
        return null;
    }

    @Override
    public String getBrowserName()
    {
        return RvTranslation.getString("RvDemoCampaignStructure.0");
    }

    @Override
    public String getBrowserTip()
    {
        return RvTranslation.getString("RvDemoCampaignStructure.1");
    }

    @Override
    public void dataImported(RvEvent e)
    {
    }

    @Override
    public void dataExported(RvEvent e)
    {
    }

    @Override
    public void campaignsPublished(RvEvent e)
    {
    }

    @Override
    public void volumesAdded(RvGenericEvent e)
    {
    }

    @Override
    public void volumesModified(RvGenericEvent e)
    {
        repaintStructure(e);
    }

    @Override
    public void volumesRemoved(RvGenericEvent e)
    {
        repaintStructure(e);
    }

    @Override
    public void campaignsModified(RvGenericEvent e)
    {
        repaintStructure(e);
    }

    @Override
    public void campaignsRemoved(RvGenericEvent e)
    {
        List<RvDemoCampaign> camps = (List<RvDemoCampaign>) e.getEventData("LIST");
        removeFromStructure(camps);
    }

    @Override
    public void campaignsAdded(RvGenericEvent e)
    {
        // The event's "LIST" entry is cast without a check, and a null list is ignored by
        // addCampaignsToStructure.
        List<RvDemoCampaign> camps = (List<RvDemoCampaign>) e.getEventData("LIST");
        addCampaignsToStructure(camps, -1);
    }

    @Override
    public void changedActiveCampaign(RvGenericEvent e)
    {
        repaintStructure(e);
    }

    @Override
    protected RvDemoCampaignStructureNode createNode(Object data)
    {
        // Null data is allowed and yields a node with no campaign. Any other non-campaign data is
        // logged and null is returned.
        if (data != null && !(data instanceof RvDemoCampaign))
        {
            Rvlog.logger.error(RvTranslation.getString("RvDemoCampaignStructure.4"));
            return null;
        }
        return new RvDemoCampaignStructureNode(this, (RvDemoCampaign) data);
    }

}
