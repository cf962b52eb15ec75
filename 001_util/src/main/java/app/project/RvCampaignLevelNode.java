/*
 * Shows a named level of a site structure node as a row in a tree table. Under that row it places
 * the subtrees of the node's POVs, and it offers the project's context menu when shown in the site
 * browser. Most editing and metadata methods do nothing, returning false or null, so the node's
 * name is fixed when it is built.
 */
package app.project;

import app.RvNode;
import app.de.RvDEBase;
import app.site.RvSiteBrowser;
import app.site.RvSiteStructureNode;

import event.RvContextMenuEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import rv3D.NotNull;

import util.HyperPath;
import util.components.popup.IRvMenuItem;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvMetadataSet;

public class RvCampaignLevelNode extends RvDEBase implements IRvTreeTableComponent
{
    /**
     * The wrapped site structure node, which supplies the POV children and the related project.
     */
    private RvSiteStructureNode m_ssnode;
    private String m_name;
    
    public RvSiteStructureNode getSiteStructureNode() {return m_ssnode;}
    
    
    
    
    public RvCampaignLevelNode(String name, @NotNull RvSiteStructureNode ssnode)
    {
        m_ssnode = ssnode;
        m_name = name;
    }

    @Override
    public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
    {    
        // This object is wrapped in an RvNode to build its own row, and the POV subtrees are added
        // beneath it.
        RvNode node = new RvNode(null, this);
        RvTreeTableUserObjectStructure treeTableNode = node.toTreeTableUserObjectStructure(false);

        //add the subtree of each POV node (if any)
        m_ssnode.forAllPOVNodes(pov ->
        {
            RvTreeTableUserObjectStructure subTree = pov.toTreeTableUserObjectStructure(false);
            treeTableNode.addSubTree(subTree);
            return true;
        });
        
        //recalculate the size of the resultant tree
        if (bCalculateSize)
        {
            treeTableNode.calculateSize();
        }

        return treeTableNode;
    }
    
    
    
    @Override
    public Object invoke(String name, String... params)
    {
        // All three name keys give name(), and contextDependentType has its own answer. Every
        // other key, known or not, gives an empty string, so invoke never returns null.
        switch (name)
        {
        case "type":
            return "";
        case "name":
        case "userName":
        case "getName":
            return name();
        case "contextDependentType":
            return contextDependentType();
        case "getTranslatedName":
            return "";
        case "getAttributeString":
            return "";
        case "getAttribute":
            return "";
        }
        return "";
    }

    
    @Override
    public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
    {
        List<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();

        // Items are added only inside the site browser and only when the node has a related
        // project; otherwise an empty list is returned.
        if (e.component() instanceof RvSiteBrowser)
        {
            if (m_ssnode != null && m_ssnode.getRelatedProject() != null)
            {
                List<IRvMenuItem> items = m_ssnode.getRelatedProject().getProjectContextualMenu(false, m_ssnode);
                contextualMenuItems.addAll(items);
            }
        }

        return contextualMenuItems;
    }

    
    @Override
    public String printType()
    {
        return null;
    }

    
    @Override
    public String type()
    {
        // Reports the KEYPLAN type of the site structure, not a type of its own.
        return RvSiteStructureNode.TypeNodeSS.KEYPLAN.name();
    }

    
    @Override
    public String name()
    {
        return m_name;
    }

    @Override
    public long id()
    {
        // Every instance reports id 0.
        return 0;
    }

    /**
     * Renaming is refused, so the name given to the constructor is kept.
     */
    @Override
    protected boolean setName(String sNameNew, boolean bInformWorld)
    {
        return false;
    }

    @Override
    public boolean isLocked()
    {
        return false;
    }

    @Override
    public String getComments()
    {
        return null;
    }

    @Override
    public boolean setComments(String sComments, boolean bInformWorld)
    {
        return false;
    }

    @Override
    public boolean isCommentShown()
    {
        return false;
    }

    @Override
    public boolean setShowComment(boolean bShow, boolean bInformWorld)
    {
        return false;
    }

    @Override
    public String getCreatorName()
    {
        return null;
    }

    @Override
    protected boolean setDateModified(Date date, boolean bInformWorld)
    {
        return false;
    }

    @Override
    protected RvMetadataSet getMetadataSet()
    {
        return null;
    }

    @Override
    public void addMetadata(String sKey, Object value, boolean bFireEvent)
    {
    }

    @Override
    public void removeMetadata(String key, boolean bFireEvent)
    {
    }

    @Override
    protected HyperPath getHyperlink()
    {
        return null;
    }

	@Override
	public void setDrawnAll(boolean val, boolean bFireEvent)
	{
	}

}
