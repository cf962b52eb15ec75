/*
 * Keeps the tree-table model's record of expanded nodes in step with the view. On expansion the
 * node's component is added, and on collapse it is removed. Whether the filtered record or the
 * reference record is changed depends on whether the model is filtered at that moment.
 */
package util.components.treeTable;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreePath;

/**
 * Expansion listener for RvTreeTable
 * registers the expanded object in the model when expanded
 * removes it from the model when collapsed
 * 
 */
public class RvTreeTableExpansionListener implements TreeExpansionListener
{

   @Override
   public void treeExpanded(TreeExpansionEvent evt)
   {
      // The event source must be an RvTreeTable, and the path must end in an RvTreeTableNode with
      // a user object, or the casts and calls throw.
      RvTreeTable treeTable = (RvTreeTable) evt.getSource();
      RvTreeTableModel model = treeTable.getRvTreeTableModel();
      TreePath path = evt.getPath();
      RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();
      RvTreeTableUserObject ttuo = node.getTreeTableUserObject();
      IRvTreeTableComponent obj = ttuo.getTreeTableComponent();
      
      if(model.isFiltered()){
         model.addExpandedObject(obj);
      }
      else
         model.addReferenceExpandedObject(obj);
   }

   @Override
   public void treeCollapsed(TreeExpansionEvent evt)
   {
      RvTreeTable treeTable = (RvTreeTable) evt.getSource();
      RvTreeTableModel model = treeTable.getRvTreeTableModel();
      TreePath path = evt.getPath();
      RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();
      RvTreeTableUserObject ttuo = node.getTreeTableUserObject();
      IRvTreeTableComponent obj = ttuo.getTreeTableComponent();
      if(model.isFiltered())
         model.removeExpandedObject(obj);
      else
         model.removeReferenceExpandedObject(obj);
   }

}
