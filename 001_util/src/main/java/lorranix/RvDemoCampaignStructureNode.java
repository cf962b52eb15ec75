/*
 * Wraps one demolition campaign as a tree node and exposes reflect-tagged text accessors for its
 * stage, participant count, date, name and a type key derived from its status. The campaign comes
 * from the constructor or setData, and every accessor reads it. All instances share one static
 * context-menu callback, which setCallBack replaces.
 */
package lorranix;

import demolition.RvDemoCampaign;
import demolition.RvDemoManager;

import event.RvContextMenuEvent;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.function.Function;

import rv3D.NotNull;
import rv3D.Reflect;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;

import view.pov.IRvMenuProvider;

public class RvDemoCampaignStructureNode extends RvStructureNode
{

    private RvDemoCampaign m_campaign;
 
    @Override
    public Object getData()
    {
        return getCampaign();
    }

    @Override
    public void setData(Object data)
    {
        m_campaign = (RvDemoCampaign) data;
    }

    public RvDemoCampaign getCampaign()
    {
        return m_campaign;
    }

    public RvDemoCampaignStructureNode(RvDemoCampaignStructure campaignStructure, RvDemoCampaign camp)
    {
        super(campaignStructure);
        m_campaign = camp;
    }

    @NotNull
    protected static Function<RvContextMenuEvent, List<IRvMenuItem>> s_contextCB
            = IRvMenuProvider.defaultCallback();

    public static void setCallBack(@NotNull Function<RvContextMenuEvent, List<IRvMenuItem>> callback)
    {
        s_contextCB = callback;
    }

    @NotNull
    @Override
    public Function<RvContextMenuEvent, List<IRvMenuItem>> getCallBack()
    {
        return s_contextCB;
    }
    
    
    @Reflect
    public String stage(){
        return m_campaign.getStage().title();
    }

    @Reflect
    public String regions() {
        // Gives the participant count followed by a translated suffix; for example, three
        // participants give "3" plus the text for key RvDemoCampaignStructureNode.0.
        return m_campaign.getParticipants().size()
                + RvTranslation.getString("RvDemoCampaignStructureNode.0");
    }
    
    @Reflect
    public String date() {
        // SimpleDateFormat prints the full year for any count of y letters other than two, so
        // "yyy" is not truncated.
        return new SimpleDateFormat("dd-MM-yyy").format(m_campaign.getDate());
    }

    @Reflect
    public String name()
    {
        if(m_campaign == null)
            return "";
        // This is an identity comparison: the suffix is added only when this exact object is the
        // manager's active campaign.
        String sActive = m_campaign == RvDemoManager.getInstance().getActiveCampaign()?
                RvTranslation.getString("RvDemoCampaignStructureNode.1"):"";
        return m_campaign.getName() 
                + sActive;
    }

    @Reflect
    public String getType()
    {
        // Each listed status maps to a key that also appears as an icon name in
        // RvDemoLocatorBrowser's renderer strings; any other status falls through to
        // "demoCampaign".
        switch(m_campaign.getStatus()){
            case NONE:
                return "demoNone";
            case SIMULATED:
                return "demoSimulated";
            case PLANNED:
                return "demoPlanned";
            case AS_IS:
                return "demoAsIs";
            
        }
        return "demoCampaign";
    }

}
