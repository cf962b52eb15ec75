/*
 * Holds the co-activities found for a planning, both as a flat list and as one tree-table node per
 * co-activity. instantiate rebuilds both from a fresh result list. toTreeTableUserObjectStructure
 * turns the nodes into a one-level tree for display, and getRelatedCoactivities looks up the
 * co-activities that involve a given activity.
 */
package planning.my4DElement.coactivities;

import app.appstate.RvAppState;

import java.util.ArrayList;
import java.util.List;

import planning.my4DElement.tasks.RvMy4DActivityNode;

import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

public class RvMy4DCoActivityStructure 
{
private RvMetadataSet m_metadataSet = new RvMetadataSet();
  
  public RvMetadataSet getMetadataSet()
  {
    return m_metadataSet;
  }

  /**
   * Null until instantiate runs; then one node per co-activity, in list order.
   */
  protected List<RvMy4DCoActivityStructureNode> m_nodes = null;
  protected RvAppState appState;

  public List<RvMy4DCoActivityStructureNode> nodes()
  {
    return m_nodes;
  }
  
  public RvAppState appState()
  {
    return appState;
  }
  
  protected List<RvMy4DCoActivityElement> m_coactivitiesFlatList = new ArrayList<RvMy4DCoActivityElement>();

  public List<RvMy4DCoActivityElement> getCoactivitiesFlatList()
  {
    return m_coactivitiesFlatList;
  }
  
  public RvMy4DCoActivityStructure(RvAppState appState)
  {
    this.appState = appState;
  }
  
  /**
   * The root carries a null user object and each node becomes a direct child, giving a one-level
   * tree; before instantiate, only the root is returned.
   */
  public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure()
  {
    Rvlog.logger.debug("toTreeTableUserObjectStructure => recalculate tree");
    
    RvTreeTableUserObjectStructure myDataTree = new RvTreeTableUserObjectStructure();
    
    RvTreeTableUserObject rootUserObj = new RvTreeTableUserObject(null);
    myDataTree.setMe(rootUserObj);
    
    if(m_nodes != null)
    {
      for(RvMy4DCoActivityStructureNode node : m_nodes)
      {
        RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();
        myDataTree.addSubTree(subTree);
        RvTreeTableUserObject obj = new RvTreeTableUserObject(node);
        subTree.setMe(obj);
      }
      return myDataTree;
    }
    return myDataTree;
  }
  
  /**
   * The flat list is cleared in place, so references from getCoactivitiesFlatList see the new
   * contents. The node list is cleared and then replaced, so a list obtained earlier from nodes()
   * ends up empty. A null argument leaves both lists empty.
   */
  public void instantiate(List<RvMy4DCoActivityElement> coActivityList)
  {
    if(m_nodes != null)
    {
      m_nodes.clear();
    }
    m_coactivitiesFlatList.clear();
    
    m_nodes = new ArrayList<RvMy4DCoActivityStructureNode>();
    
    if(coActivityList != null)
    {
      for(RvMy4DCoActivityElement elem : coActivityList)
      {
        RvMy4DCoActivityStructureNode node = new RvMy4DCoActivityStructureNode(this, elem);
        m_nodes.add(node);
        m_coactivitiesFlatList.add(elem);
      }
    }
  }
  
  /**
   * Returns null for a null task. Otherwise returns each co-activity whose activity list contains
   * the task, compared by equals, which may be an empty list.
   */
  public List<RvMy4DCoActivityElement> getRelatedCoactivities(RvMy4DActivityNode task)
  {
    if(task == null)
      return null;

    List<RvMy4DCoActivityElement> relatedCoactivities = new ArrayList<RvMy4DCoActivityElement>();

    for(int i = 0; i < m_coactivitiesFlatList.size(); i++)
    {
      RvMy4DCoActivityElement coactivity = m_coactivitiesFlatList.get(i);
      
      if(coactivity.getActivityList().contains(task))
        relatedCoactivities.add(coactivity);
    }
    return relatedCoactivities;
  }
}
