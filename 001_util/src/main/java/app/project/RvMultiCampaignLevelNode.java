/*
 * Merges, under one level name, the site structure nodes that share that name across several
 * campaigns. The constructor walks each campaign's site structure from its root and records every
 * node with a matching name in two places: a map keeping one node per campaign, ordered by
 * campaign position, and a list keeping all of them. The map drives the campaign count, the
 * campaign list and the first-node lookup. The list drives the tree table children and the locator
 * test.
 */
package app.project;

import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;

import pov.RvLocator;

import properties.IProperty;

import rv3D.NotNull;

import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;

public class RvMultiCampaignLevelNode extends RvMultiCampaignNode{

    /**
     * Keyed by campaign and sorted by its index in m_campaigns. A later match for the same
     * campaign replaces the earlier one, so this holds the last node found per campaign.
     */
    private final SortedMap<RvProject, RvSiteStructureNode> m_siteStructureNodes;

    /**
     * Every matching site structure node, in the order found, including several per campaign.
     */
    private final List<RvSiteStructureNode> m_allSiteStructureNodes = new ArrayList<>();

    /**
     * Returns the node of the earliest campaign in list order, and throws NoSuchElementException
     * when no campaign matched the name.
     */
    public RvSiteStructureNode getFirstSiteStructureNode() {
      return m_siteStructureNodes.values().stream()
          .findFirst().orElseThrow(() -> new NoSuchElementException(
              "No suitable siteStructureNode found inside the m_siteStructureNodes : "
              + m_siteStructureNodes.values()));
    }
    /**
     * Constructor
     *
     * @param name same name for site structure nodes merged in this node
     */
    public RvMultiCampaignLevelNode(String name, List<RvProject> campaigns) {
        super(name, TypeData.LEVEL, campaigns);
        // The comparator looks up positions in the live list. addSiteStructureNode appends a
        // campaign before putting it as a key, so indexOf never yields -1 for a stored key.
        Comparator<RvProject> comparator = Comparator.comparingInt(m_campaigns::indexOf);
        m_siteStructureNodes = new TreeMap<>(comparator);
        if(!RvUtil.isNullOrEmpty(m_campaigns)) {
            for (IRvProject campaign: m_campaigns) {
                RvSiteStructure siteStructure = campaign.getSiteStructure();
                if(siteStructure != null && siteStructure.getRoot()!=null) {
                    siteStructure.getRoot().forAllNodesRecursiveIncludingMe(node -> {
                        if(m_name.equals(node.name())) {
                            addSiteStructureNode(node);
                            return false;
                        }
                        return true;
                    });
                }
            }
        }
    }

    private void addSiteStructureNode(@NotNull RvSiteStructureNode ssnode) {
        RvProject campaign = ssnode.getRelatedProject();
        if(!m_campaigns.contains(campaign)) {
            m_campaigns.add(campaign);
        }
        m_siteStructureNodes.put(campaign, ssnode);
        m_allSiteStructureNodes.add(ssnode);
    }

    @Override
    public RvTreeTableUserObjectStructure
    toTreeTableUserObjectStructure(boolean bCalculateSize) {
        // Children are grouped by campaign order, then by discovery order. For example, if
        // campaign A gives two matches and B gives one, the rows are A, A, B, each labelled with
        // its campaign's display name.
        RvTreeTableUserObjectStructure treeTableNode = new RvTreeTableUserObjectStructure();
        RvTreeTableUserObject obj = new RvTreeTableUserObject(this) ;
        treeTableNode.setMe(obj); 
        for(RvProject campaign : m_campaigns) {
            for(RvSiteStructureNode ssnode : m_allSiteStructureNodes) {
                if(!campaign.equals(ssnode.getRelatedProject())) {
                    continue;
                }
                RvCampaignLevelNode levelCampNode = new RvCampaignLevelNode(campaign.getDisplayName(), ssnode);
                treeTableNode.addSubTree(levelCampNode.toTreeTableUserObjectStructure(false));
            }
        }
        // Only this node's size is computed; the subtrees are built with size calculation off.
        if(bCalculateSize) {
            treeTableNode.calculateSize();
        }
        return treeTableNode;
    }

    @Override
    public Object getValue(IProperty prop) {

        RvMultiCampaign.MultiCampaignProperty propProj = prop.as(RvMultiCampaign.MultiCampaignProperty.class);
        if (propProj == null) {
          return super.getValue(prop);
        }

        switch (propProj) {
          case NUM_CAMPAIGNS:
            // Counts campaigns that have at least one match, not every node. In the A, A, B
            // example this gives 2, while three rows are shown.
            return m_siteStructureNodes.size();
          case CAMPAIGN_LIST: {
            if(m_siteStructureNodes.size() > 0) {
                // The keys come out in campaign order. The result is null rather than an empty
                // list when nothing matched.
                return m_siteStructureNodes.keySet().stream().toList();
            }
            return null;
          }
          default:
            Rvlog.logger.error("Unhandled {}.getValue({})", this.getClass().getSimpleName(), prop);
        }
        return null;
    }

  /**
   *
   * @param loc : locator   to get if its inside any slot SiteStructureNode in
   *            SiteStructure's multicampaign
   * @return : true if the locator is inside any slot Site structure node in SiteStructure's multicampaign
   */
  public boolean containsLocatorAtAnyLevel(RvLocator loc) {

    if (loc != null && !m_siteStructureNodes.isEmpty()) {

      // The map guards against an empty node set, but the test runs over every recorded node,
      // including a campaign's replaced duplicates.
      return m_allSiteStructureNodes
                                 .stream()
                                 .anyMatch(ssNode -> ssNode.containsLocatorAtThisLevel(loc));
    }
    return false;
  }


}
