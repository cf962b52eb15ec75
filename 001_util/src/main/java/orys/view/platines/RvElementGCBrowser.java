/*
 * Shows the element structure as a tree table and keeps it in step with structure events: changes
 * to the tree's shape rebuild it, and changes to data only repaint it. A single selected node is
 * pushed to the current selection manager, with m_isActionInitiator raised around that call so the
 * events it echoes back are ignored by the light-change and tree-selection handlers. The
 * constructor finds the task-progress column by field name and gives it a progress renderer. A
 * left click in the planeity column advances the selected item's status.
 */
package orys.view.platines;

import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.group.RvGroupBrowser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.table.TableColumn;

import orys.object.RvElementGCItem;

import util.RvTranslation;
import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvProgressCellRenderer;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class RvElementGCBrowser extends RvTreeTable
    implements RvElementGCStructureListener, RvStructureFilterListener, ActionListener, RvSelectionListener
{
  /**
   * Compared with each model field name to find the column that gets the progress renderer.
   */
  private static final String                 taskProgressMethodName     = "getTaskProgress";
  private RvElementGCStructure                m_elementGCStructure       = null;
  private boolean                             m_isActionInitiator        = false;
  /**
   * Stays -1 when no field name matches, which also skips the renderer setup in the constructor.
   */
  private int                                 m_taskProgressColumnId     = -1;
  
  @Override
  public void setActionInitiator(boolean val)
  {
    m_isActionInitiator = val;
  }
  
  @Override
  public boolean isActionInitiator()
  {
    return m_isActionInitiator;
  }
  
  public int taskProgressColumnIndex()
  {
    return m_taskProgressColumnId;
  }
  
  public RvElementGCBrowser(RvElementGCStructure structure,
      RvTreeTableModel aModel, 
      RvConfigurationManager resourceManager,
      boolean bSortable, 
      int tableRowHeight, 
      RvConfigurationManager columnRendererLinkManager,
      RvConfigurationManager columnWidthManager,
      List<RvConfigurationManager> tableTitleRenderer, 
      RvConfigurationManager rendererManager
      )
  {
    super(aModel, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);
    String [] fieldNames = aModel.getFieldNames();
    if(fieldNames!=null)
    {
      // The loop does not stop at a match, so if several fields share the name, the last index is
      // kept.
      for(int i=0;i<fieldNames.length;i++)
      {
        if(fieldNames[i].equals(taskProgressMethodName))
        {
          m_taskProgressColumnId = i;
        }
      }
    }
    
    m_elementGCStructure = structure;
    
    int taskProgressColInd = taskProgressColumnIndex();
    if(taskProgressColInd!=-1)
    {
      RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(this);
      // If the column lookup or renderer assignment throws, the error is only logged at debug
      // level and the column keeps its default renderer.
      try
      {
        getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
      }
      catch (Exception e)
      {
        Rvlog.logger.debug(Rvlog.toString(e));
      }
    }
  }
  
  @Override
  public void structureModified(RvElementGCStructureEvent e)
  {
    // Added, removed or restructured elements change the tree's shape, so the tree is rebuilt
    // instead of just repainted.
    synchronizeHard();
  }
  
  @Override
  public void structureModifiedLight(RvElementGCStructureEvent e)
  {
    // Returns early while this browser is pushing its own selection, so the change it started does
    // not come back to it.
    if (isActionInitiator())
      return;
    repaint();
  }
  
  @Override
  public void elementGCAdded(RvElementGCStructureEvent e)
  {
    synchronizeHard();
  }
  
  @Override
  public void elementGCRemoved(RvElementGCStructureEvent e)
  {
    synchronizeHard();
  }
  
  @Override
  public void elementGCModified(RvElementGCStructureEvent e)
  {
    if (isActionInitiator())
      return;
    repaint();
  }
  
  @Override
  public void valueChanged(TreeSelectionEvent e)
  {
    if (isActionInitiator())
      return;
    IRvTreeTableComponent data = getSingleSelectionTreeTableComponent();
    if (data instanceof RvElementGCStructureNode)
    {
      RvElementGCStructureNode node = (RvElementGCStructureNode) data;
      RvElementGCItem item = node.item();
      // The flag is raised before selectElement so that listeners called back during that call see
      // this browser as the initiator, then it is cleared.
      setActionInitiator(true);
      RvSelectionManager.getCurrent().selectElement(item);
      setActionInitiator(false);
    }
  }
  
  @Override
  public void keyPressed(KeyEvent e)
  {}
  
  
  
  @Override
  public void keyReleased(KeyEvent e)
  {}
  
  @Override
  public void keyTyped(KeyEvent e)
  {}
  
  @Override
  protected RvTreeTableUserObjectStructure getTTUOS()
  {
    // The tree contents come from the structure passed to the constructor.
    return m_elementGCStructure.toTreeTableUserObjectStructure();
  }
  
  @Override
  public void actionPerformed(ActionEvent e)
  {}

    @Override
    public void mousePressed(MouseEvent e)
    {
      super.mousePressed(e);

      if (SwingUtilities.isLeftMouseButton(e))
      {
        int column = getSelectedColumn();
        // Columns are accepted from index 0 up to two less than the column count, so with 5
        // columns a click in columns 0 to 3 is handled and the last column is never handled.
        if (column > -1 && column < getColumnCount() - 1)
        {
          TableColumn selectedCol = this.getColumnModel().getColumn(column);
          String headerVal = (String) selectedCol.getHeaderValue();
          // The header is compared with the translated label, so the match follows the current
          // translation.
          if (headerVal.equals(RvTranslation.getString("RvTreeTable.header.Planeitesurf")))
          {
            IRvTreeTableComponent data = getSingleSelectionTreeTableComponent();
            if (data instanceof RvElementGCStructureNode)
            {
              RvElementGCStructureNode concernedStructureNode = (RvElementGCStructureNode) data;
              RvElementGCItem elem = concernedStructureNode.item();
              if (elem != null)
              {
                {
                  // Raises the status index by one; any wrap-around is left to the setter.
                  elem.setSurfacePlaneityStatusIndex_DUM(elem.surfacePlaneityStatusIndex() + 1);
                  // The modification date is set before the change event fires, and the repaint
                  // comes last so the new status is shown.
                  elem.setDateModified(new Date(), false);
                  elem.fireEventSpecificDataModified(false);
                  repaint();
                }
              }
            }
          }
        }
      }
    }

  @Override
  public void onEventSelection(RvSelectionEvent event)
  {
    RvSelectionEvent.SelectionEventType type = event.type();
    switch (type)
    {
    // Only single and multi selection changes are passed on to the group browser; other event
    // types are ignored.
    case SELECTION_CHANGED:
    case MULTI_SELECTION:
      RvGroupBrowser.acknowledgeSelectionModification(event, this, null, null);
      break;
    }
  }
}
