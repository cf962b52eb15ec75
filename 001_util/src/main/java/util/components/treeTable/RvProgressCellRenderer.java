/*
 * Renders a tree-table cell as the assigned task's progress bar set to its progress capped at 100,
 * and otherwise as an empty default label.
 */
package util.components.treeTable;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import tasks.RvTask;

import util.components.RvProgressBar;
import util.logging.Rvlog;

public class RvProgressCellRenderer extends DefaultTableCellRenderer
{
   //
   // Attributes
   //

   /**
    *  The owner RvTreeTable
    */
   private RvTreeTable m_treetable;

   //
   // Constructor
   //

   /**
    *  Constructor for RvProgressCellRenderer
    *  @param treetable The owner RvTreeTable
    */
   public RvProgressCellRenderer(RvTreeTable treetable)
   {
      // The tree table maps each view row to its tree node.
      m_treetable = treetable;
   }


   @Override
   public Component getTableCellRendererComponent(
      JTable table,
      Object avalue,
      boolean isSelected,
      boolean hasFocus,
      int row,
      int column)
   {
      // The row index is a row of the shown tree, expanded children included.
      RvTreeTableNode currttn = (RvTreeTableNode) m_treetable.getPathForRow(row).getLastPathComponent();
      String text = "";
      try
      {
         RvTreeTableUserObject currttuo = currttn.getTreeTableUserObject();
    

         // A node without a user object counts as having no task, so progress stays 0.
         RvTask assignedTask = (currttuo != null ? currttuo.getAssignedTask() : null);
         int progress = 0;
         if(assignedTask!=null)
         {
             progress = assignedTask.getTaskProgress();
         }
         // Zero progress, including no task, leaves the cell empty.
         if ((progress != 0))
         {

            // Clamp to 100
            if (progress > 100)
               progress = 100;

            RvProgressBar progressBar = assignedTask.getProgressBar();

            if (progressBar != null)
            {
               progressBar.progressBar().setValue(progress);
               // The bar's own component replaces this renderer, so default selection and focus
               // styling do not apply to it.
               return progressBar.progressBar();
            }
         }
      }
      catch (Exception e)
      {
         // Failures while reading the user object or task are logged, and the cell falls back to
         // empty.
         Rvlog.logger.error(e);
      }

      // Empty text still gets the default selection and focus colours.
      super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);

      return this;
   }
}
