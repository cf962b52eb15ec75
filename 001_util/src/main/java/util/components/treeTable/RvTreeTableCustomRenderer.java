/*
 * Draws each tree-table node as a row of icons followed by a text label, or by a progress bar
 * while the node is loading. For every key in the icon order list, the node's field value is
 * looked up in a per-key configuration manager to find an ImageIcon; the label text comes from one
 * named field. getTreeCellRendererComponent builds the row with create and then appends a label or
 * progress bar described by CustomFields, which subclasses fill by overriding setCustomFields and
 * may reshape by overriding create.
 */
package util.components.treeTable;

import app.site.RvSiteStructureNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.jdesktop.swingx.treetable.MutableTreeTableNode;

import settings.RvGraphicalSettings;

import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;

/**
 * Subclass such class in order to build your own view.
 * Allows to change drawing in the tree table.
 * In the subclass, you can give your own element layout
 * (alignement, size ...).
 * 
 */
public class RvTreeTableCustomRenderer extends DefaultTreeCellRenderer
{
   /**
    * Default font and colours are read once from a throwaway JLabel, so labels follow the look and
    * feel active when the class loads.
    */
   static final Font s_defaultFont = new JLabel(" ").getFont();
   static final Color s_labelDefaultBackground = new JLabel(" ").getBackground();
   static final Color s_labelDefaultForeground = new JLabel(" ").getForeground();
   /**
    * Expand and collapse handles reuse the look and feel's internal-frame maximize and minimize
    * icons.
    */
   private static final Icon closed = (Icon) UIManager.get("InternalFrame.maximizeIcon");
   private static final Icon open = (Icon) UIManager.get("InternalFrame.minimizeIcon");
   RvConfigurationManager m_iconManagerMtx;
   List<String> m_iconOrders;
   RvTreeTable m_parentTreeTable;
   String m_labelFieldName;
   int m_labelPreferredSize;

   /**
    * Empty borders with a negative top inset of one pixel, which nudge label and icon content
    * upward.
    */
   protected Border m_labelEmptyBorder = BorderFactory.createEmptyBorder(-1, 0, 0, 0);
   protected Border m_iconEmptyBorder = BorderFactory.createEmptyBorder(-1, 0, 0, 0);

   /**
    * Constructor for RvTreeTableCustomRenderer.
    * @param iconManagerMtx the manager containing icons mtx.
    */
   public RvTreeTableCustomRenderer(
      RvTreeTable table,
      RvConfigurationManager iconManagerMtx,
      List<String> iconOrders,
      String labelFieldName,
      int labelPreferredSize)
   {
      m_iconManagerMtx = iconManagerMtx;
      m_iconOrders = iconOrders;
      m_labelFieldName = labelFieldName;
      m_labelPreferredSize = labelPreferredSize;
      m_parentTreeTable = table;

      // Set the default icons
      setOpenIcon(open);
      setClosedIcon(closed);
   }
   /**
    * Builds the default row: one icon for each key in m_iconOrders whose value maps to an icon,
    * separated by 5-pixel struts, then the label field text sized to m_labelPreferredSize. A key
    * whose lookup throws is skipped silently.
    */
   protected JComponent create(RvTreeTableUserObject userObj)
   {
      Box ret = Box.createHorizontalBox();
      ret.setOpaque(false);
      for (int i = 0; i < m_iconOrders.size(); i++)
      {
         String key = m_iconOrders.get(i);
         Object val = null;
         try
         {
            val = userObj.getFieldValue(key);
            if (val != null)
            {
               RvConfigurationManager mgr = m_iconManagerMtx.get(key, RvConfigurationManager.class);
               ImageIcon icon = mgr.get(val, ImageIcon.class);
               if (icon != null)
               {
                  JLabel jLabel = new JLabel(icon);
                  // The gap depends on the key index, not on icons already added, so if the first
                  // key yields no icon the second icon still gets a leading strut.
                  if (i > 0)
                     ret.add(Box.createHorizontalStrut(5));
                  ret.add(jLabel);
               }
            }
         }
         catch (Exception e)
         {
         }
      }

      // Before the renderer has been laid out its height is 0, so 25 pixels is used as the label
      // height.
      int h = getHeight();
      if (h == 0)
         h = 25;

      try
      {
         Object fieldVal = userObj.getFieldValue(m_labelFieldName);
         if (fieldVal != null)
         {
            JLabel jLabel = new JLabel(fieldVal.toString());
            jLabel.setPreferredSize(new Dimension(m_labelPreferredSize, h));
            if (ret.getComponentCount() > 0)
               ret.add(Box.createHorizontalStrut(5));
            ret.add(jLabel);
         }
      }
      catch (Exception e)
      {
         String fmt = "getTreeCellRendererComponent : unable to process userObj.getFieldValue({0}) on current object of type {1}";
         String string = MessageFormat.format(fmt, m_labelFieldName, userObj.getClass().getName());
         Rvlog.logger.error(string);
      }
      return ret;
   }
   
   /**
    * Implement the getTreeCellRendererComponent() method
    */
   @Override
   public Component getTreeCellRendererComponent(
      JTree tree,
      Object value,
      boolean selected,
      boolean expanded,
      boolean leaf,
      int row,
      boolean hasFocus)
   {
      super.getTreeCellRendererComponent(tree, value, leaf, expanded, leaf, row, hasFocus);

      // The userobj is needed

      MutableTreeTableNode node = (MutableTreeTableNode) value;
      // The value must be a MutableTreeTableNode whose user object is an RvTreeTableUserObject;
      // anything else throws ClassCastException.
      RvTreeTableUserObject userObj = (RvTreeTableUserObject) node.getUserObject();
      JComponent comp = create(userObj);
      finalizeCreation(userObj, comp);
      return comp;
   }

   private void finalizeCreation(RvTreeTableUserObject userObj, JComponent comp)
   {
      addLabelAndProgress(userObj, comp);
   }

   /**
    * Update the icon of label
    */
   protected void updateIcon(RvTreeTableUserObject userObj, JLabel labelIco, String key)
   {
      // The label is hidden when the field value is null, a lookup throws, no manager exists for
      // the key, or the manager has no icon for the value; otherwise it shows the icon found.
      Object val = null;
      boolean bOk = true;
      ImageIcon icon = null;
      RvConfigurationManager mgr = null;
      try
      {
         val = userObj.getFieldValue(key);
         bOk = true;
         mgr = (RvConfigurationManager) m_iconManagerMtx.getConfigurationItem(key);
         icon = (mgr != null ? mgr.get(val, ImageIcon.class) : null);
      }
      catch (Exception e)
      {
         bOk = false;
      }
      if (val == null || !bOk || icon == null)
      {
         labelIco.setVisible(false);
         return;
      }

      labelIco.setIcon(icon);
      labelIco.setVisible(true);
   }

   /**
    * Add JLabel label and JProgrssBar on specified JComponent component
    */
   protected void addLabelAndProgress(CustomFields customFields, JComponent component)
   {
      // A loading node gets a 0 to 100 progress bar at progressVal with labelText painted on it;
      // otherwise a plain label takes its font, colour and text from CustomFields. Either is added
      // with the BorderLayout.CENTER constraint.
      if (customFields.isLoading)
      {
         JProgressBar progress = new JProgressBar(0, 100);
         progress.setValue(customFields.progressVal);
         progress.setString(customFields.labelText);
         progress.setStringPainted(true);
         progress.setForeground(Color.GREEN);
         component.add(progress, BorderLayout.CENTER);
      }
      else
      {
         JLabel label = new JLabel(" ");
         label.setPreferredSize(new Dimension(m_labelPreferredSize, 0));
         label.setBorder(m_labelEmptyBorder);
         label.setFont(customFields.fontToApply);
         label.setBackground(s_labelDefaultBackground);
         label.setForeground(customFields.foregroundColor);
         label.setText(customFields.labelText);
         component.add(label, BorderLayout.CENTER);
      }
   }

   private void addLabelAndProgress(RvTreeTableUserObject userObj, JComponent component)
   {
      // Starts from the defaults: plain default font, default foreground, empty text, not loading.
      // Failures while filling it are logged and whatever was set so far is drawn.
      CustomFields customFields = new CustomFields();

      try
      {
         // With the touch-screen feature available, site structure nodes get a font derived with
         // the touch-panel setting.
         if (Feature.TOUCH_SCREEN.isAvailable())
         {
            if (userObj.getTreeTableComponent() instanceof RvSiteStructureNode)
               customFields.fontToApply = customFields.fontToApply.deriveFont(RvGraphicalSettings.TOUCH_PANEL_FONT_INCREASE);
         }

         Object fieldVal = (userObj != null ? userObj.getFieldValue(m_labelFieldName) : null);
         if (fieldVal != null)
            customFields.labelText = fieldVal.toString();
         
         // The subclass hook runs last, so it can override the text and font chosen above.
         setCustomFields(customFields, userObj);
      }
      catch (Exception e)
      {
         Rvlog.logger.error(e);
      }

      addLabelAndProgress(customFields, component);
   }

   /**
    * Does nothing here, so base rows never show a progress bar.
    */
   protected void setCustomFields(CustomFields customFields, RvTreeTableUserObject userObj)
   {

   }

   /**
    * Mutable set of display choices passed from setCustomFields to addLabelAndProgress. Its fields
    * are package-private, so only code in this package can set them.
    */
   public static class CustomFields
   {
      boolean isLoading = false;
      int progressVal = 0;
      String labelText = "";
      Font fontToApply = s_defaultFont.deriveFont(Font.PLAIN);
      Color foregroundColor = s_labelDefaultForeground;
   }
}
