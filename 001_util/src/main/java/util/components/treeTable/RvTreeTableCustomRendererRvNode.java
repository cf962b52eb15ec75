/*
 * Renderer for nodes whose tree component is an RvNode. It places the icons in a panel on the west
 * side of a BorderLayout and shows a progress bar while the node's root item group is still
 * loading.
 */
package util.components.treeTable;

import app.RvNode;
import app.de.RvTransientData;
import app.deitem.RvDEItemGroup;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import util.orga.RvConfigurationManager;

public class RvTreeTableCustomRendererRvNode extends RvTreeTableCustomRenderer
{
   /**
    * Constructor for RvTreeTableCustomRendererRvNode.
    * @param iconManagerMtx the manager containing icons mtx.
    */
   public RvTreeTableCustomRendererRvNode(
      RvTreeTable table,
      RvConfigurationManager iconManagerMtx,
      List<String> iconOrders,
      String labelFieldName,
      int labelPreferredSize)
   {
      super(table, iconManagerMtx, iconOrders, labelFieldName, labelPreferredSize);
   }

   @Override
   protected JComponent create(RvTreeTableUserObject userObj)
   {
      JComponent component = new JPanel(new BorderLayout());
      component.setOpaque(true);

      JPanel theLabelIconsPanel = new JPanel();
      theLabelIconsPanel.setOpaque(false);

      List<JLabel> labelIcons = new ArrayList<JLabel>();
      // One hidden label is created for each icon key first, and updateIcon then shows or keeps
      // hiding each one, so label i always matches key i of m_iconOrders.
      for (String key: m_iconOrders)
      {
         JLabel labelIco = new JLabel(new ImageIcon());
         labelIco.setVisible(false);
         labelIcons.add(labelIco);
         theLabelIconsPanel.add(labelIco);
      }
      
      component.add(theLabelIconsPanel, BorderLayout.WEST);
      theLabelIconsPanel.setBorder(m_iconEmptyBorder);
      this.setBorder(m_labelEmptyBorder);
      
      for (int i =0; i<m_iconOrders.size(); i++)
      {
         String key = m_iconOrders.get(i);
         JLabel labelIco = labelIcons.get(i);
         updateIcon(userObj, labelIco, key);
      }
      
      // Opacity is reset to false after building, so the panel background is not painted.
      component.setOpaque(false);
      
      return component;
   }

   @Override
   protected void setCustomFields(CustomFields customFields, RvTreeTableUserObject userObj)
   {
      if (userObj == null)
         return;

      IRvTreeTableComponent ttcomp = userObj.getTreeTableComponent();
      // Only RvNode components carrying RvTransientData with a root group change the fields;
      // anything else keeps the base defaults.
      if (ttcomp instanceof RvNode)
      {
         RvNode node = (RvNode) ttcomp;
         Object userData = node.getUserData();
         if (userData instanceof RvTransientData)
         {
            RvTransientData transientData = (RvTransientData) userData;
            RvDEItemGroup group = (transientData != null ? transientData.getRootGroup() : null);
            if (group != null)
            {
               customFields.progressVal = group.loadProgress();
               // The node counts as loading until the group reports it is loaded; for example, a
               // group at 40 percent that is not yet loaded draws a bar at 40.
               customFields.isLoading = !group.isLoaded();
            }
         }
      }
   }
}
