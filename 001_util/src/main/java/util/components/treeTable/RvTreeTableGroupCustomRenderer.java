/*
 * Renders each row of the group tree table as a panel holding a colored box for item groups, an
 * optional check-mark for the active project's group structure, and one hidden-by-default label
 * per configured icon field. create builds that panel, then fills it through manageGenericIcon,
 * manageActiveProjectIcon and manageOtherIcons, in that order. updateIcon turns a field value into
 * an icon through a per-field configuration manager; for DE items it looks the icon up again under
 * a key extended with status tags, building and caching a composite icon on a miss.
 * setCustomFields picks font, color and load progress from project-root, active and loading state.
 */
package util.components.treeTable;

import app.IPayload;
import app.RvNode;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import util.components.RvIconHelper;
import util.orga.RvConfigurationManager;

/**
 * A specific custom renderer for the project tree table
 * It adds icons and selection status
 *
 */
public class RvTreeTableGroupCustomRenderer extends RvTreeTableCustomRenderer
{
  /**
   * Given to the colored-box label, but it is only drawn while box painting is off, because paint
   * draws the box instead of the label once m_paintbox is set.
   */
  ImageIcon                   m_groupIcon = null;

  public RvTreeTableGroupCustomRenderer(RvTreeTable table, RvConfigurationManager iconManagerMtx, List<String> iconOrders,String labelFieldName, ImageIcon groupIcon,int labelPreferredSize)
  {
    super(table, iconManagerMtx, iconOrders, labelFieldName,labelPreferredSize);
    m_groupIcon = groupIcon;
  }

  /**
   * Creates all components
   * @param userObj The user object for the current row
   * @return The JComponent value that must be displayed for this value
   */
  @Override
  protected JComponent create(RvTreeTableUserObject userObj) 
  {
    JComponent component = new JPanel(new BorderLayout());
    component.setOpaque(true);
    
    // creates icon panel
    final JPanel theLabelIconsPanel = new JPanel();
    theLabelIconsPanel.setOpaque(false);
    
    // label icons: 0 for group item, others for icon fields
    List<JLabel> labelIcons = new ArrayList<>();
    // Must stay at index 0 of labelIcons: manageOtherIcons reads the field label for
    // m_iconOrders.get(i) at index i + 1.
    JLabelwithColoredBox labelIconWithColoredBox = new JLabelwithColoredBox(m_groupIcon);

    labelIcons.add(labelIconWithColoredBox);
    theLabelIconsPanel.add(labelIconWithColoredBox);

    // Adds one hidden label per icon field, in m_iconOrders order, which keeps the i + 1 pairing
    // used by manageOtherIcons.
    m_iconOrders.iterator().forEachRemaining(iconOrder ->
    {
      JLabel labelIco = new JLabel(new ImageIcon());
      labelIco.setVisible(false);
      labelIco.setBorder(new EmptyBorder(2, 0, 0, 0));

      labelIcons.add(labelIco);
      theLabelIconsPanel.add(labelIco);
    });
    // ads icons panel
    component.add(theLabelIconsPanel, BorderLayout.WEST);
    theLabelIconsPanel.setBorder(new EmptyBorder(-3, 0, 0, 0));

    this.setBorder(m_labelEmptyBorder);
    // check user object
    manageGenericIcon(userObj, labelIconWithColoredBox);
    manageActiveProjectIcon(userObj, component);
    manageOtherIcons(userObj, labelIcons);
    // Ends non-opaque, overriding the earlier setOpaque(true), so the panel paints no background
    // of its own.
    component.setOpaque(false);
    return component;
  }

  private void manageActiveProjectIcon(RvTreeTableUserObject userObj, JComponent component)
  {
    IRvTreeTableComponent treeTableComponent = null;
    // The assignment inside the condition fetches the component once; a null user object or a
    // component that is not an RvNode leaves the panel unchanged.
    if(userObj != null && (treeTableComponent = userObj.getTreeTableComponent()) instanceof RvNode)
    {
      RvNode node = (RvNode) treeTableComponent;
      IPayload payload = node.getPayload();
      if(payload instanceof RvGroupStructure)
      {
        RvGroupStructure groupStructure = (RvGroupStructure) payload;
        // check if is active project
        RvProject proj = groupStructure.getRelatedProject();
        // Reference comparison; when no project is active and the structure has no related
        // project, both are null and the check-mark is still added.
        if(RvSelectionManager.getActiveProject() == proj)
        {
          JLabel jLabelIcon= new JLabel(RvIconHelper.setImageIcon("APPICONS", "ok.png",12));
          component.add(jLabelIcon, BorderLayout.WEST);

          jLabelIcon.setVisible(true);
          jLabelIcon.setBorder(new EmptyBorder(0, 5, 0, 5));
        }
      }
    }
  }

  private void manageOtherIcons(RvTreeTableUserObject userObj, List<JLabel> labelIcons)
  {
    // Iterates over m_iconOrders, not labelIcons, so labelIcons must hold at least
    // m_iconOrders.size() + 1 entries, as create provides.
    for (int i = 0; i < m_iconOrders.size(); i++)
    {
      final String key   = m_iconOrders.get(i); // ICON FIELD
      final JLabel labelIco = labelIcons.get(i + 1);

      updateIcon(userObj, labelIco, key);
    }
  }

  private void manageGenericIcon(RvTreeTableUserObject userObj, JLabelwithColoredBox labelIconWithColoredBox)
  {
    // Hidden first, so any row that is not a group-structure node with an item group shows no box.
    labelIconWithColoredBox.setVisible(false);
    IRvTreeTableComponent treeTableComponent = null;
    if(userObj != null && (treeTableComponent = userObj.getTreeTableComponent()) instanceof RvGroupStructureNode)
    {
      RvGroupStructureNode groupnode = (RvGroupStructureNode) treeTableComponent;
      RvDEItemGroup itemgroup = groupnode.getItemGroup();
      if(itemgroup != null)
      {
        labelIconWithColoredBox.setBoxColor(itemgroup.color());
        // Identity comparison with the selection manager's active group; a match makes paint draw
        // the black frame.
        labelIconWithColoredBox.setactive(RvSelectionManager.getActiveGroup() == itemgroup);
        labelIconWithColoredBox.setEmptyCenter(itemgroup.isAssembly());
        labelIconWithColoredBox.setpaintbox(true);
        labelIconWithColoredBox.setVisible(true);
      }
    }
  }

  @Override
  protected void updateIcon(RvTreeTableUserObject userObj, JLabel labelIco, String key)
  {
    Object val = null;
    boolean bOk = true;
    ImageIcon icon = null;
    RvConfigurationManager mgr = null;

    try
    {
      // Any exception here, including a null user object or a failed cast of the field's manager,
      // sets bOk to false and hides the label.
      val = userObj.getFieldValue(key);
      bOk = true;

      // m_iconManagerMtx maps each icon field to its own manager, which maps field values to
      // icons; a field with no manager yields no icon.
      mgr = (RvConfigurationManager) m_iconManagerMtx.getConfigurationItem(key);

      icon = (mgr != null) ? mgr.get(val, ImageIcon.class) : null;
    } catch (Exception e)
    {
      bOk = false;
    }

    // The label shows only when the value, the lookup and the icon are all present; otherwise it
    // stays hidden.
    if (val != null && bOk && icon != null) 
    {
      // check if item is demolished, clashed, isolated, excluded or locked
      icon  = getCheckedStatusIcon(userObj, val, icon, mgr);
      
      labelIco.setIcon(icon);
      labelIco.setVisible(true);
    } else
    {
      labelIco.setVisible(false);
    }
  }

  // creates a composite icon
  private ImageIcon getCheckedStatusIcon(RvTreeTableUserObject userObj, Object val, ImageIcon icon, RvConfigurationManager mgr)
  {
    // Only DE items get status tags; every other component returns the icon it was given. Tags are
    // appended in fixed order, so a value of 1 on a demolished item in a restricted project
    // becomes the key "1+DEMOLISHED+LOCKED".
    if (userObj.getTreeTableComponent() instanceof RvDEItem)
    {
      final RvDEItem monItem  = (RvDEItem) userObj.getTreeTableComponent();
      final boolean isDemolished = monItem.isDemolished();
      final boolean isClashed    = monItem.isClashing();
      final boolean isIsolation  = monItem.isIsolated();
      final boolean isExclusion  = monItem.isExcluded();
      final boolean isLocked     = monItem.getRelatedProject().isRestrictedAccess();

      // add tags and get the configiration object
      if(isDemolished)
        val = val +"+DEMOLISHED";
      if(isClashed)
        val = val +"+CLASHED";
      if(isIsolation)
        val = val +"+ISOLATED";
      if(isExclusion)
        val = val +"+EXCLUDED";
      if(isLocked)
        val = val +"+LOCKED";

      
      // Composite icons are cached in the same field manager under the tagged key, so only the
      // first miss builds one. With no tags the key equals the original value and the base icon
      // comes back unchanged.
      ImageIcon newIcon = mgr.get(val, ImageIcon.class);
      if(newIcon == null)
      {
        newIcon = RvIconHelper.createCompositeIcon(icon, val.toString());
        mgr.setConfigurationItem(val, newIcon);
        newIcon = mgr.get(val, ImageIcon.class);
      }
      icon = newIcon;
    }
    return icon;
  }

  /**
   * Cell specific customizations
   * @param customFields The fields (color, bold, etc) that are potentially modified depending on the user object 
   * @param userObj The user object for the current row
   */
  @Override
  protected void setCustomFields(CustomFields customFields,RvTreeTableUserObject userObj)
  {
    // A null user object leaves every custom field as it was.
    if(userObj == null) return;
    
    IRvTreeTableComponent ttcomp = userObj.getTreeTableComponent();
    boolean isBold = false;
    
    RvProject activeProject = RvSelectionManager.getActiveProject();
    // For project root nodes the font and color are already set inside manageObjectGroup, and
    // isBold comes back false, so the plain bold below does not touch them.
    isBold = manageObjectGroup(ttcomp, customFields, isBold, activeProject);

    if (isBold) 
      customFields.fontToApply = s_defaultFont.deriveFont(Font.BOLD);
    
    
    // for active project, use a more bold font
    if(ttcomp instanceof RvNode)
    { 
      RvNode node = (RvNode) ttcomp;
      IPayload payload = node.getPayload();
      if(payload instanceof RvGroupStructure)
      {
        RvGroupStructure groupStructure = (RvGroupStructure) payload;
        // check if is active project
        RvProject proj = groupStructure.getRelatedProject();
        // Checked after the plain bold so that the active project's structure row ends with the
        // larger 15-point bold font.
        if(activeProject == proj)
        {
          customFields.fontToApply = s_defaultFont.deriveFont(Font.BOLD, 15f);
        }  
      }
    }
  }

  /**
   * Project roots become bold, red for the active project and orange otherwise. Other group nodes
   * become bold when active or while their item group is still loading, and they pass the load
   * progress and loading flag to the cell. Any other component returns isBold unchanged.
   */
  private boolean manageObjectGroup(IRvTreeTableComponent ttcomp, CustomFields customFields,boolean isBold, RvProject activeProject)
  {
    if(ttcomp instanceof RvGroupStructureNode)
    {
      final RvGroupStructureNode groupnode = (RvGroupStructureNode) ttcomp;

      // sets the fields
      if (groupnode.isProjectRootNode())
      {
        customFields.fontToApply = s_defaultFont.deriveFont(Font.BOLD);
        IRvProject project = groupnode.getRelatedProject();

        if(project == activeProject)
          customFields.foregroundColor = Color.RED;
        else
          customFields.foregroundColor = Color.ORANGE;
      } 
      else
      {
        if (groupnode.isActive())
          isBold = true;
        
        // Without an item group, progressVal and isLoading are left untouched.
        if(groupnode.getItemGroup() != null) // the item group may not exist
        {
          if (!groupnode.getItemGroup().isLoaded())
            isBold = true;
          customFields.progressVal    = groupnode.getItemGroup().loadProgress();
          customFields.isLoading      = !groupnode.getItemGroup().isLoaded();
        }
      }
    }
    return isBold;
  }

//==============================================================================================================
//                                                INNER CLASS
//==============================================================================================================
  private class JLabelwithColoredBox extends JLabel
  {
    /**
     * The box defaults to a gray 14 by 14 square at the label's origin; offsets stay 0 because no
     * setter changes them.
     */
    private Color   m_color = Color.GRAY;
    private int     m_rectWidth = 14;
    private int     m_rectHeight = 14;
    private int     m_offsetX = 0;
    private int     m_offsetY = 0;
    private boolean m_paintbox = false;
    private boolean m_activebox = false;
    private boolean m_emptycenter = false;
    
    public JLabelwithColoredBox(ImageIcon icon)
    {
      super(icon);
    }

    @Override
    public void paint(Graphics g)
    {
      // While the box is on, it replaces the label's own painting entirely, so neither icon nor
      // text is drawn.
      if(m_paintbox)
      {
        // Active box with the defaults: a black 15 by 15 fill at 0,0 as a frame, then the color at
        // 2,2 sized 11 by 11. The inactive branch draws light gray at 1,0 sized 13 by 14, then the
        // color at 2,1 sized 11 by 12.
        if(m_activebox)
        {
          g.setColor(Color.BLACK);
          g.fillRect(m_offsetX, m_offsetY, m_rectWidth + m_offsetX+1, m_rectHeight+1);
          
          g.setColor(m_color);
          g.fillRect(m_offsetX + 2, m_offsetY + 2, m_rectWidth + m_offsetX-3, m_rectHeight-3);
        }
        else
        {
          g.setColor(Color.LIGHT_GRAY);
          g.fillRect(m_offsetX + 1, m_offsetY, m_rectWidth + m_offsetX-1, m_rectHeight);
          
          g.setColor(m_color);
          g.fillRect(m_offsetX + 2, m_offsetY + 1, m_rectWidth + m_offsetX-3, m_rectHeight-2);
        }

        if(m_emptycenter)
        {
          // For the hollow centre with the default 14 size, wspace = 14/4+1 = 4, giving a
          // light-gray 6 by 6 fill at 4,4 and a white 5 by 5 fill at 5,5 inside it.
          int wspace = m_rectWidth/4+1; 
          int hspace = m_rectHeight/4+1;
          
          
          g.setColor(Color.LIGHT_GRAY);
          g.fillRect(m_offsetX + wspace, m_offsetY + hspace, m_rectWidth + m_offsetX-2*wspace, m_rectHeight-2*hspace);

          g.setColor(Color.WHITE);
          g.fillRect(m_offsetX + wspace +1, m_offsetY + hspace+1, m_rectWidth + m_offsetX-(2*wspace+1), m_rectHeight-(2*hspace+1));
        }
      }
      else
        super.paint(g);
    }
    
    public void setactive(boolean b)
    {
      m_activebox = b;
    }
    public void setpaintbox(boolean b)
    {
      m_paintbox = b;
    }
    public void setBoxColor(Color c)
    {
      m_color = c;
    }
    public void setEmptyCenter(boolean b)
    {
      m_emptycenter = b;
    }
    
  }

}
