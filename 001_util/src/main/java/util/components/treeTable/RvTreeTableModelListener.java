/*
 * Writes each change of a tree model to the debug log: the four listener callbacks each pass a
 * label and their event to one helper, which logs the event's tree path.
 */
package util.components.treeTable;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import util.logging.Rvlog;

/**
 * Tree model listener of the browsers' models: traces the changes of the model in the debug log.
 */
public class RvTreeTableModelListener implements TreeModelListener
{
   @Override
   public void treeNodesChanged(TreeModelEvent e)
   {
      trace("nodes changed", e);
   }

   @Override
   public void treeNodesInserted(TreeModelEvent e)
   {
      trace("nodes inserted", e);
   }

   @Override
   public void treeNodesRemoved(TreeModelEvent e)
   {
      trace("nodes removed", e);
   }

   @Override
   public void treeStructureChanged(TreeModelEvent e)
   {
      trace("structure changed", e);
   }

   private static void trace(String what, TreeModelEvent e)
   {
      // The check comes first so that the message, with its path turned into text, is built only
      // when debug logging is on.
      if (Rvlog.logger.isDebugEnabled())
         Rvlog.logger.debug("RvTreeTableModel " + what + " under " + e.getTreePath());
   }
}
