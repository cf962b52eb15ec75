package util.components.treeTable;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Creates a JLabel with a picture as icon
 * The picture is chosen from configuration
 * according to the value that has to be rendered.
 * 
 */
public class RvSingleIconCellRenderer extends DefaultTableCellRenderer
{
   //
   // Attributes
   //

   /**
    * The icon manager main used
    */
   private RvConfigurationManager m_iconManager;

   //
   // Constructor
   //

   /**
    * Constructor
    * @param iconManager The manager containing all icon mtx.
    */
   public RvSingleIconCellRenderer(RvConfigurationManager iconManager)
   {
      m_iconManager = iconManager;
   }

   /**
    * Implement the getTableCellRendererComponent() method
    * 
    */
   @Override
   public Component getTableCellRendererComponent(
      JTable table,
      Object avalue,
      boolean isSelected,
      boolean hasFocus,
      int row,
      int column)
   {
      try
      {

         String valStr = null;
         if (avalue != null)
            valStr = avalue.toString();

         // A null value renders as a plain default cell.
         if (valStr != null)
         {
            // Add the image
            JLabel labelIcon = new JLabel(new ImageIcon());
            labelIcon.setOpaque(true);
            // Opaque with null background lets the label take its parent's background unless the
            // row is selected.
            labelIcon.setBackground(null);

            // Get the icon manager
            ImageIcon icon = (ImageIcon) m_iconManager.getConfigurationItem(valStr);
            labelIcon.setIcon(icon);

            if (isSelected)
               labelIcon.setBackground(table.getSelectionBackground());

            return labelIcon;
         }
      }
      catch (Exception e)
      {
         Rvlog.logger.error("Error in getTableCellRendererComponent: " + e.toString());
      }

      super.getTableCellRendererComponent(table, avalue, isSelected, hasFocus, row, column);
      return this;
   }
}
