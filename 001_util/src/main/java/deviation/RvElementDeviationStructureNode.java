/*
 * Wraps one RvDEItem as a leaf row of an RvElementDeviationStructure tree table, and answers
 * column lookups, metadata queries and context menus from that item. Attribute reads go either
 * through RvMethodHandler on the item or through invoke's switch, which formats deviation ratios
 * as percentages and hands other names back to the item. As a task listener, the node ignores a
 * task event unless the task's user data "OBJECT" entry is this exact item, and then tells the
 * owning structure that the item's deviation changed. A null item makes most methods return an
 * empty or null result.
 */
package deviation;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;

import decision.IRvFilterable;

import event.RvContextMenuEvent;

import java.util.ArrayList;
import java.util.List;

import pov.BestVisibleLocatorHelper;

import rv3D.Reflect;

import settings.RvGraphicalSettings;

import tag.object.RvSegmentationItem;
import tag.object.RvSegmentationItemHelper;

import tasks.RvTask;
import tasks.RvTaskEvent;
import tasks.RvTaskListener;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.components.popup.Separator;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;

import view.pov.IRvMenuProvider;
import view.threed.RvPanel3D;

@Reflect
public class RvElementDeviationStructureNode implements RvTaskListener, IRvMenuProvider, IRvTableDisplayable,IRvFilterable, IRvTreeTableComponent
{
  /**
   * Returned by getStringMetadata when there is no item or no metadata set, so callers get an
   * empty string instead of null.
   */
  private static final String NULLMETA="";
  private RvElementDeviationStructure m_structure;
  private RvDEItem m_item;

  public RvElementDeviationStructure structure() {
    return m_structure;
  }

  public RvDEItem item() {
    return m_item;
  }

  /**
   * Always true, since each node stands for a single item and has no children.
   */
  public boolean isLeafNode() {
    return true;
  }

  /**
   * The name is resolved by RvMethodHandler against the wrapped item. With no item the result is
   * null.
   */
  @Reflect
  public Object getAttribute(String methodNameWithPossibleStringArgument) {
    if (m_item == null) {
      return null;
    }
    return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, m_item);
  }

  /**
   * Maps a null attribute to an empty string and anything else to its toString, so the value is
   * always a String despite the Object return type.
   */
  public Object getAttributeString(String methodNameWithPossibleStringArgument) {
    Object obj=getAttribute(methodNameWithPossibleStringArgument);
    if (obj == null) {
      return new String("");
    }
    return(obj.toString());
  }
  
  /**
   * Null when either the item or its metadata set is missing. getStringMetadata below returns
   * NULLMETA in the same cases.
   */
  public Object getMetadata(String key) {
    if (m_item == null) {
      return null;
    }
    if (m_item.getMetadataSet() == null) {
      return null;
    }
    return(m_item.getMetadataSet().getMetadata(key));
  }
  public String getStringMetadata(String key) {
    if (m_item == null) {
      return NULLMETA;
    }
    if (m_item.getMetadataSet() == null) {
      return NULLMETA;
    }
    return(m_item.getMetadataSet().getStringMetadata(key));
  }
  
  public RvElementDeviationStructureNode(RvElementDeviationStructure structure, RvDEItem anItem) {
    m_structure = structure;
    m_item = anItem;
  }

  @Override
  public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
    // With no item this empty list is returned, so the menu shows no entries from this node.
    List<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();
    if (m_item == null) {
      return contextualMenuItems;
    }
    RvAppState appState = m_item.appState();
    RvPanel3D mainPanel3D = appState.getMainPanel3D();

    String itemText = "ContextualMenuManager.ttc.localize";
    String iconPath = "icons/contextmenu/localize.png";
    RvConfigurationManager params = new RvConfigurationManager();
    params.setConfigurationItem("ITEM", m_item);
    // The action runs only when the entry is chosen. It captures appState and m_item as they are
    // at menu build time.
    Runnable r = () -> {
      appState.showElementInPov(m_item, null, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
    };
    RvTranslation translation=new RvTranslation(itemText);
    IRvMenuItem menuItem = new RvMenuItem(translation, iconPath, r);
    contextualMenuItems.add(menuItem);

    // The list is passed in so the helper can append its own layout entries after the localize
    // entry.
    BestVisibleLocatorHelper.addLocateOnLayout(m_item, false, contextualMenuItems); 

    // The 3D entry and its trailing separator are added only when the app can display a 3D panel
    // and a main panel exists. That panel was read before the lambda was built, so the action uses
    // it.
    if (appState.canDisplay3DPanel() && mainPanel3D != null) {
      itemText = "ContextualMenuManager.ttc.localizeIn3D";
      iconPath = "icons/contextmenu/locate_3D.png";
      r = () -> {
        appState.locateItemOn3DView(m_item, mainPanel3D, null);
      };
      translation=new RvTranslation(itemText);
      RvMenuItem menuItem1 = new RvMenuItem(translation, iconPath, r);
      contextualMenuItems.add(menuItem1);
      contextualMenuItems.add(new Separator());
    }
   
    // The export entry appears only for items with a deviation analysis. On click, the point cloud
    // is exported only if a segmentation item could be created.
    if (m_item.hasDeviationAnalysis()) {
      itemText = "Exporter";
      iconPath = null;
      r = () -> {
        RvSegmentationItem segItem = RvSegmentationItemHelper.createEmbeddingSegmentationItem(m_item, 0.5);
        if (segItem != null) {
          segItem.exportReferencePointCloud();
        }
      };
      translation=new RvTranslation(itemText);
      RvMenuItem menuItem1 = new RvMenuItem(translation, iconPath, r);
      contextualMenuItems.add(menuItem1);
    }
    
    return contextualMenuItems;
  }

  @Override
  public void progressModified(RvTaskEvent e) {
    // Changes from tasks whose user data lacks this exact item (compared by identity) are dropped,
    // so only this node's own item is acknowledged.
    RvTask task = (RvTask) e.dataManager().getConfigurationItem("TASK");
    if (task == null) {
      return;
    }
    RvConfigurationManager userDataMgr = task.userDataManager();
    if (userDataMgr == null) {
      return;
    }
    RvDEItem elem = (RvDEItem) userDataMgr.getConfigurationItem("OBJECT");
    if (elem != m_item) {
      return;
    }
    m_structure.acknowledgeElementDeviationModified(m_item);
  }

  /**
   * Same filter as progressModified.
   */
  @Override
  public void statusModified(RvTaskEvent e) {
    RvTask task = (RvTask) e.dataManager().getConfigurationItem("TASK");
    if (task == null) {
      return;
    }
    RvConfigurationManager userDataMgr = task.userDataManager();
    if (userDataMgr == null) {
      return;
    }
    RvDEItem elem = (RvDEItem) userDataMgr.getConfigurationItem("OBJECT");
    if (elem != m_item) {
      return;
    }
    m_structure.acknowledgeElementDeviationModified(m_item);
  }

  /**
   * Same filter as progressModified.
   */
  @Override
  public void innerDataModified(RvTaskEvent e) {
    RvTask task = (RvTask) e.dataManager().getConfigurationItem("TASK");
    if (task == null) {
      return;
    }
    RvConfigurationManager userDataMgr = task.userDataManager();
    if (userDataMgr == null) {
      return;
    }
    RvDEItem elem = (RvDEItem) userDataMgr.getConfigurationItem("OBJECT");
    if (elem != m_item) {
      return;
    }
    m_structure.acknowledgeElementDeviationModified(m_item);
  }

  /**
   * Completion, cancel, pause and resume are ignored. Only progress, status and inner data changes
   * reach the structure.
   */
  @Override
  public void taskCompleted(RvTaskEvent e) {
  }

  @Override
  public void taskCancelled(RvTaskEvent e) {
  }

  @Override
  public void taskPaused(RvTaskEvent e) {
  }

  @Override
  public void taskResumed(RvTaskEvent e) {
  }

  @Override
  public Object invoke(String name, String... params) {
    if (m_item == null) {
      return("");
    }    
    switch(name) {
      case "name":
        return(m_item.name());
      case "hasDeviationAnalysisStr":
        // Returns the Integer 1 or 0, not a string.
        return(m_item.hasDeviationAnalysis() ? 1 : 0);       
      case "getDeviationAnalysisRatioUnderToleranceStr":
        {
          double val = m_item.getDeviationAnalysisRatioUnderTolerance();
          // Both -1.0 and 0.0 show as a blank cell. Otherwise, for example, 0.1234 becomes "12.3%"
          // with the default locale's decimal sign.
          if ((val == -1.0) || (val == 0.0)) {
            return("");
          }
          return(String.format("%.1f", 100.0 * val) + "%");
        }
      case "getDeviationAnalysisRatioDeviantsStr":
        {
          double val = m_item.getDeviationAnalysisRatioDeviants();
          if ((val == -1.0) || (val == 0.0)) {
            return("");
          }
          return(String.format("%.1f", 100.0 * val) + "%");
        }  
      case "getDeviationAnalysisRatioOuterLimitStr":
        {
          double val = m_item.getDeviationAnalysisRatioOuterLimit();
          if ((val == -1.0) || (val == 0.0)) {
            return("");
          }
          return(String.format("%.1f", 100.0 * val) + "%");
        } 
      case "path":
        return(m_item.getPath(false));
    }
    // Names not matched above are delegated to the item's own invoke.
    return(m_item.invoke(name, params));
  }
  
  /**
   * Against an RvDEItem, true only for the exact wrapped instance. Anything else falls back to
   * Object identity.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof RvDEItem) {
      if (m_item==(RvDEItem) obj) {
        return true;
      }
      return false;
    }
    return super.equals(obj);
  }  
 
}
