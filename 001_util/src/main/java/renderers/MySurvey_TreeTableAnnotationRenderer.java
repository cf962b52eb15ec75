package renderers;

import app.annotation.RvAnnotationStructureNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.jdesktop.swingx.treetable.MutableTreeTableNode;

import util.components.treeTable.RvTreeTableUserObject;
import util.logging.Rvlog;

/*
 * ToDo refactor with annotation manager
 */
public class MySurvey_TreeTableAnnotationRenderer  extends DefaultTreeCellRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * The tree's open and closed handle icons reuse the look-and-feel's internal-frame maximize
     * and minimize icons. They are read once, when the class loads.
     */
    private final static Icon closed = (Icon)UIManager.get("InternalFrame.maximizeIcon");
    private final static Icon open = (Icon)UIManager.get("InternalFrame.minimizeIcon");

    JPanel component;
    List<String> iconOrders;
    String labelFieldName;
    int labelPreferredSize;
    int m_rowHeight = 16;

    JLabel label;

    List<JLabel> labelIcons = new ArrayList<JLabel>();



    /**
     * One shared panel is returned for every row. It holds a row of icon labels on the west, one
     * per entry of iconOrders and in that order, and a text label on the east. Labels are matched
     * to fields by position, so iconOrders must keep its size after construction.
     */
    public MySurvey_TreeTableAnnotationRenderer(List<String> iconOrders, String labelFieldName, int labelPreferredSize, int rowHeight) {
        super();
        this.iconOrders = iconOrders;
        this.labelFieldName = labelFieldName;
        this.labelPreferredSize = labelPreferredSize;
        this.m_rowHeight = rowHeight;

        component = new JPanel (new BorderLayout ());

        component.setOpaque (true);

        JPanel theLabelIconsPanel = new JPanel ();
        theLabelIconsPanel.setOpaque (false);

        // Create an empty label for every field in the icon order, to be filled with
        // the node icon. These labels build up a panel in this renderer,
        // the label panel is later connected to the panel component.
        for(String key : this.iconOrders) {
            JLabel labelIcon = new JLabel (new ImageIcon ());
            this.labelIcons.add(labelIcon);
            theLabelIconsPanel.add (labelIcon);
        }

        component.add (theLabelIconsPanel, BorderLayout.WEST);

        label = new JLabel (" ");
        // Only the width is fixed. BorderLayout stretches an east component to the panel's height.
        label.setPreferredSize(new Dimension (labelPreferredSize, 0));
        component.add (label, BorderLayout.EAST);
    }


    @Override
    public Component getTreeCellRendererComponent (JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {


        super.getTreeCellRendererComponent (tree, value, leaf, expanded, leaf, row, hasFocus);

        // value must be a MutableTreeTableNode whose user object is an RvTreeTableUserObject, or
        // the cast throws ClassCastException.
        RvTreeTableUserObject userObj 	= (RvTreeTableUserObject)((MutableTreeTableNode)value).getUserObject();

        // init the label panel icons
        int ctr = 0;
        for(String key : this.iconOrders) {
            // get the JLabel subcomponent from the next array element
            JLabel labelIcon = this.labelIcons.get(ctr);
            Object val 	    = null;
            boolean bOk		= true;
            // A field that cannot be read is treated like a null value, and its label is cleared.
            try {
                val = userObj.getFieldValue(key);
            } catch (Exception e) {
                bOk = false;
            }
            if ((val != null) && bOk)  {
                // The icon comes from the node and is sized to m_rowHeight, not looked up per
                // field. Every field that has a value shows the same icon.
                RvAnnotationStructureNode node 	= (RvAnnotationStructureNode)userObj.getTreeTableComponent();
                Icon icon  = node.icon(this.m_rowHeight);
                labelIcon.setVisible(icon != null);
                if (icon != null) {
                    labelIcon.setIcon(icon);
                }
            } else {
                labelIcon.setIcon(null);
            }
            ctr += 1;
        }

        setOpenIcon 		(open);
        setClosedIcon 		(closed);
        component.setOpaque (false);


        // set the label text
        Object fieldVal	= null;
        // A failing label field is only logged at debug level. In that case, or on null, the label
        // is blanked.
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
     * Read only while rendering, so it takes effect on the next repaint.
     */
    public void setrowHeight (int h) {
        this.m_rowHeight = h;
    }


}
