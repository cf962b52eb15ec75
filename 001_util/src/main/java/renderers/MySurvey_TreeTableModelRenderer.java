/*
 * Renders each tree-table node as one panel, with field icons on the left and a text label on the
 * right. For each field name in iconOrders, the node's value for that field is looked up through a
 * nested configuration manager, and the resulting image is scaled to the tree's current row
 * height. The same panel and labels are reused on every call, so all icon slots are hidden first
 * and shown again only where a value maps to an icon.
 */
package renderers;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.jdesktop.swingx.treetable.MutableTreeTableNode;

import util.components.treeTable.RvTreeTableUserObject;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class MySurvey_TreeTableModelRenderer extends DefaultTreeCellRenderer {

    private static final long serialVersionUID = 1L;

    private final static Icon closed = (Icon)UIManager.get("InternalFrame.maximizeIcon");
    private final static Icon open = (Icon)UIManager.get("InternalFrame.minimizeIcon");

    /**
     * The negative top inset shifts each scaled icon up 2 pixels within its label.
     */
    private Border emptyBorder = BorderFactory.createEmptyBorder (-2, 0, 0, 0);

    JPanel component;
    RvConfigurationManager iconManagerMtx;
    List<String> iconOrders;
    String labelFieldName;
    int labelPreferredSize;
    /**
     * Replaced with the tree's row height on every render, so the value from the constructor or
     * setrowHeight only lasts until the next render.
     */
    int m_rowHeight = 16;

    JLabel label;

    /**
     * One label for each entry of iconOrders, in the same order, so slot i belongs to
     * iconOrders.get(i).
     */
    List<JLabel> labelIcons = new ArrayList<JLabel>();




    public MySurvey_TreeTableModelRenderer (RvConfigurationManager iconManagerMtx, List<String> iconOrders,
                                            String labelFieldName, int labelPreferredSize, int rowHeight) {
        super();
        this.iconManagerMtx = iconManagerMtx;
        this.iconOrders = iconOrders;
        this.labelFieldName = labelFieldName;
        this.labelPreferredSize = labelPreferredSize;
        this.m_rowHeight = rowHeight;

        component = new JPanel (new BorderLayout ());

        component.setOpaque (true);

        JPanel theLabelIconsPanel = new JPanel ();
        theLabelIconsPanel.setOpaque (false);

        // Create an empty label for every field in the icon order, to be filled with
        // the icon from config manager. These labels build up a panel in this renderer,
        // the label panel is later connected to the panel component.
        for(String key : this.iconOrders) {
            // The key itself is not used; the loop only sets the number of slots.
            JLabel labelIcon = new JLabel (new ImageIcon ());
            this.labelIcons.add(labelIcon);
            theLabelIconsPanel.add (labelIcon);
        }

        component.add (theLabelIconsPanel, BorderLayout.WEST);

        label = new JLabel (" ");
        label.setPreferredSize(new Dimension (labelPreferredSize, 0));
        component.add (label, BorderLayout.EAST);
    }

    /*
     * Icons are looked up in the config manager per field value and scaled to the tree's row height
     */
    @Override
    public Component getTreeCellRendererComponent (JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {


        super.getTreeCellRendererComponent (tree, value, leaf, expanded, leaf, row, hasFocus);

        MutableTreeTableNode node	 		= (MutableTreeTableNode)value;
        RvTreeTableUserObject userObj 		= (RvTreeTableUserObject)node.getUserObject();

        // Reset because the labels are shared across rows; otherwise icons from the previous row
        // would stay visible.
        for(JLabel labelIcon : this.labelIcons) {
            labelIcon.setVisible (false);
        }

        // Read on each call so that icon scaling follows changes to the tree's row height.
        this.m_rowHeight				= tree.getRowHeight();

        // init the label panel icons
        int ctr = 0;
        for(String key : this.iconOrders) {
            // get the JLabel subcomponent from the next array element
            JLabel labelIcon = this.labelIcons.get(ctr);
            Object val 	    = null;
            boolean bOk		= true;
            try {
                val = userObj.getFieldValue (key);
                bOk = true;
            } catch (Exception e) {
                bOk = false;
            }
            if ((val != null) && bOk)  {
                // this annotation field has icons
                RvConfigurationManager mgr = (RvConfigurationManager)this.iconManagerMtx.getConfigurationItem (key);
                // The outer manager must hold an inner manager for each key; if the inner manager
                // has no icon for this value, the slot stays hidden.
                ImageIcon icon  = (ImageIcon) mgr.getConfigurationItem (val);
                if (icon != null) {
                    Image im = icon.getImage();
                    // Scaled to a square 5 pixels smaller than the row height, for example row
                    // height 20 gives 15x15; a new scaled image is made on every render.
                    Icon scaledicon = new ImageIcon (im.getScaledInstance (this.m_rowHeight-5, this.m_rowHeight-5, Image.SCALE_SMOOTH));
                    labelIcon.setBorder (this.emptyBorder);
                    labelIcon.setIcon (scaledicon);
                    labelIcon.setVisible (true);
                }
            }
            ctr += 1;
        }

        setOpenIcon 		(open);
        setClosedIcon 		(closed);
        // A non-opaque panel paints no background, so the table's row color shows through.
        component.setOpaque (false);


        // set the label
        Object fieldVal	= null;
        // A failing read is logged at debug level and handled like null, which blanks the label.
        try {
            fieldVal = userObj.getFieldValue (labelFieldName);
        }
        catch (Exception e) {
            Rvlog.logger.debug (Rvlog.toString(e));
        }
        if (fieldVal != null) {
            this.label.setText (fieldVal.toString());
        } else {
            this.label.setText (" ");
        }
        return component;
    }

    /**
     * Takes effect only until the next render call, which reads the row height from the tree
     * again.
     */
    public void setrowHeight (int h) {
        m_rowHeight = h;
    }

}
