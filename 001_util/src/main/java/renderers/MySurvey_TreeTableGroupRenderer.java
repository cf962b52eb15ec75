/*
 * Renders a tree-table node as one panel: a row of icon labels on the left and a text label on the
 * right. The first icon slot is a custom label that paints a box in the color of the node's item
 * group, framed in black when the group is active. Each other slot shows the icon that a nested
 * configuration manager maps to the node's value for one field. The constructor builds the panel
 * and labels once, and every render call reuses them and returns the same panel, so each call must
 * first reset what the previous row left behind.
 */
package renderers;

import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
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

/*
 * ToDo refactor with annotation manager
 */
public class MySurvey_TreeTableGroupRenderer  extends DefaultTreeCellRenderer {

    private static final long serialVersionUID = 1L;

    private final static Icon closed = (Icon)UIManager.get("InternalFrame.maximizeIcon");
    private final static Icon open = (Icon)UIManager.get("InternalFrame.minimizeIcon");

    /**
     * The negative top insets shift the text label up 2 pixels and the icon panel up 3 pixels
     * inside their areas.
     */
    private Border label_emptyBorder = BorderFactory.createEmptyBorder (-2, 0, 0, 0);
    private Border icon_emptyBorder = BorderFactory.createEmptyBorder (-3, 0, 0, 0);

    JPanel component;
    /**
     * Used as a two-level lookup: field name to an inner manager, then field value to an
     * ImageIcon.
     */
    RvConfigurationManager iconManagerMtx;
    List<String> iconOrders;
    String labelFieldName;
    int labelPreferredSize;

    /**
     * Given to the colored-box label as its ordinary icon, which is drawn only while box painting
     * is off.
     */
    ImageIcon groupIcon = null;
    JLabel label;
    /**
     * Index 0 holds the colored-box label and index i+1 holds the label for iconOrders.get(i), so
     * this list is one longer than iconOrders.
     */
    List<JLabel> labelIcons = new ArrayList<JLabel>();





    public MySurvey_TreeTableGroupRenderer (RvConfigurationManager iconManagerMtx, List<String> iconOrders,
                                            String labelFieldName, ImageIcon groupIcon, int labelPreferredSize) {
        super();
        this.iconManagerMtx = iconManagerMtx;
        this.iconOrders = iconOrders;
        this.labelFieldName = labelFieldName;
        this.labelPreferredSize = labelPreferredSize;

        this.groupIcon = groupIcon;

        component = new JPanel (new BorderLayout ());

        component.setOpaque (true);

        JPanel theLabelIconsPanel = new JPanel ();
        theLabelIconsPanel.setOpaque (false);

        // handle first the group colored box separately and add it to the panel with the field icons
        JLabelwithColoredBox labelIconWithColoredBox = new JLabelwithColoredBox (this.groupIcon);
        // Added before the field labels so it sits leftmost in the panel's default flow layout and
        // at index 0 of labelIcons.
        this.labelIcons.add(labelIconWithColoredBox);
        theLabelIconsPanel.add (labelIconWithColoredBox);


        // Only the number of keys matters here: one empty label is created per entry, in the same
        // order.
        for(String key : this.iconOrders) {
            JLabel labelIcon = new JLabel (new ImageIcon ());
            this.labelIcons.add(labelIcon);
            theLabelIconsPanel.add (labelIcon);
        }

        component.add (theLabelIconsPanel, BorderLayout.WEST);

        label = new JLabel (" ");
        label.setPreferredSize (new Dimension (labelPreferredSize, 0));
        label.setBorder (this.label_emptyBorder);
        theLabelIconsPanel.setBorder (this.icon_emptyBorder);

        setBorder (this.label_emptyBorder);
        component.add (label, BorderLayout.EAST);
    }




    /*
     * Dynamic renderer: To get this renderer rid of some initialization related issues, the icons are derived
     *                   dynamically
     */
    @Override
    public Component getTreeCellRendererComponent (JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {


        super.getTreeCellRendererComponent (tree, value, leaf, expanded, leaf, row, hasFocus);

        MutableTreeTableNode node	 		= (MutableTreeTableNode)value;
        RvTreeTableUserObject userObj 		= (RvTreeTableUserObject)node.getUserObject();

        // Every slot is hidden first because the labels are shared by all rows; only the slots
        // with data for this node are shown again below, so icons from the previous row never
        // carry over.
        for(JLabel labelIcon : this.labelIcons) {
            labelIcon.setVisible (false);
        }

        Object val 	    = null;
        boolean bOk		= true;

        JLabelwithColoredBox labelIconWithColoredBox = (JLabelwithColoredBox)this.labelIcons.get(0);
        labelIconWithColoredBox.setVisible (false);

        // Any other node type, or a group node without an item group, leaves the box slot hidden.
        if (userObj.getTreeTableComponent() instanceof RvGroupStructureNode) {
            RvGroupStructureNode groupnode = (RvGroupStructureNode)userObj.getTreeTableComponent();
            RvDEItemGroup itemgroup = groupnode.getItemGroup();
            if (itemgroup != null) {
                labelIconWithColoredBox.setBoxColor (itemgroup.color());
                if (groupnode.isActive()) {
                    labelIconWithColoredBox.setactive (true);
                }
                else {
                    labelIconWithColoredBox.setactive (false);
                }
                labelIconWithColoredBox.setpaintbox (true);
                labelIconWithColoredBox.setVisible (true);
            }
        }

        // starting with index 1, first JLabel has the group color
        int ctr = 1;
        // A field whose read throws or returns null leaves its slot hidden. Example: with
        // iconOrders ["a","b"], if reading "a" throws, slot 1 stays hidden; if "b" yields v, the
        // inner manager for "b" is asked for v, and slot 2 shows the icon if one comes back.
        for(String key : this.iconOrders) {
            // get the JLabel subcomponent from the next array element
            JLabel labelIco = this.labelIcons.get(ctr);
            val 	    	= null;
            bOk				= true;
            try {
                val 	= userObj.getFieldValue (key);
                bOk		= true;
            } catch (Exception e) {
                bOk = false;
            }
            if ((val != null) && bOk)  {
                // this annotation field has icons
                RvConfigurationManager mgr = (RvConfigurationManager)this.iconManagerMtx.getConfigurationItem (key);
                // Every key in iconOrders needs an inner manager in iconManagerMtx for this lookup
                // to succeed; a null icon for the value keeps the slot hidden.
                ImageIcon icon  = (ImageIcon)mgr.getConfigurationItem (val);
                if (icon != null) {
                    labelIco.setIcon (icon);
                    labelIco.setVisible (true);
                }
            }
            ctr += 1;
        }



        setOpenIcon 		(open);
        setClosedIcon 		(closed);
        // A non-opaque panel paints no background of its own, so the table's row background shows
        // through.
        component.setOpaque (false);


        // set the label
        Object fieldVal	= null;
        // A failing read is logged at debug level and handled like a null value.
        try {
            fieldVal = userObj.getFieldValue (labelFieldName);
        }
        catch (Exception e) {
            Rvlog.logger.debug (Rvlog.toString(e));
        }
        if (fieldVal != null) {
            this.label.setText (fieldVal.toString());
            // by default font is plain, if node is act. group 'bold'
            Font font = this.label.getFont();
            // The font is reset to plain before the check because the label is shared; without it,
            // bold from an active group's row would carry over to the next row. Deriving from the
            // current font keeps its family and size.
            this.label.setFont (font.deriveFont (Font.PLAIN));
            if (userObj.getTreeTableComponent () instanceof RvGroupStructureNode) {
                RvGroupStructureNode groupnode = (RvGroupStructureNode)userObj.getTreeTableComponent ();
                if (groupnode.isActive()) {
                    this.label.setFont (font.deriveFont (Font.BOLD));
                }
            }
        }
        else {
            this.label.setText (" ");
            // Same reset for the empty case, so a blank row never keeps a bold font.
            this.label.setFont (this.label.getFont().deriveFont (Font.PLAIN));
        }

        return component;
    }

    /*
     * Special JLabel with colored box
     */
    public  class JLabelwithColoredBox extends JLabel {

        private static final long serialVersionUID = 1L;

        /**
         * Defaults give a 14x14 box at offset 0,0; only the five-argument constructor changes
         * color, size and X offset, and nothing changes the Y offset.
         */
        private Color m_color 	= Color.GRAY;
        private int m_rectWidth = 14;
        private int m_rectHeight = 14;
        private int m_offsetX	= 0;
        private int m_offsetY	= 0;
        private boolean m_paintbox = false;
        private boolean m_activebox = false;


        public JLabelwithColoredBox() {
            super();
        }


        public JLabelwithColoredBox(ImageIcon icon) {
            super(icon);
        }


        public JLabelwithColoredBox(String text, Color color, int offsetX, int rectWidth, int rectHeight) {
            super(text);
            this.m_color 		= color;
            this.m_rectWidth	= rectWidth;
            this.m_rectHeight 	= rectHeight;
            this.m_offsetX  	= offsetX;
            // Example: offsetX 2, rectWidth 14, rectHeight 14 gives a preferred and minimum size
            // of 16x14, since m_offsetY is still 0.
            setPreferredSize (new Dimension (rectWidth+offsetX, rectHeight-this.m_offsetY));
            setMinimumSize (getPreferredSize());


        }


        /**
         * With the default values, the active case fills black at (0,0) 15x15 and then the color
         * at (2,2) 11x11, leaving a black frame 2 pixels wide. The inactive case fills light gray
         * at (1,0) 13x14 and then the color at (2,1) 11x12, leaving a gray frame 1 pixel wide.
         */
        @Override
        public void paint (Graphics g) {

            if (this.m_paintbox)  {
                if (this.m_activebox) {
                    g.setColor (Color.BLACK);
                    g.fillRect (this.m_offsetX, this.m_offsetY, this.m_rectWidth+this.m_offsetX+1, this.m_rectHeight+1);
                    g.setColor (m_color);
                    g.fillRect (this.m_offsetX+2, this.m_offsetY+2, this.m_rectWidth+this.m_offsetX-3, this.m_rectHeight-3);
                }
                else {
                    g.setColor (Color.LIGHT_GRAY);
                    g.fillRect (this.m_offsetX+1, this.m_offsetY, this.m_rectWidth+this.m_offsetX-1, this.m_rectHeight);
                    g.setColor (m_color);
                    g.fillRect (this.m_offsetX+2, this.m_offsetY+1, this.m_rectWidth+this.m_offsetX-3, this.m_rectHeight-2);
                }
            }
            else {
                // With box painting off, the label paints as a normal JLabel, showing the icon
                // passed to its constructor.
                super.paint(g);
            }

        }
        public void setactive (boolean b) {
            this.m_activebox = b;
        }

        public void setpaintbox (boolean b) {
            this.m_paintbox = b;
        }

        public void setBoxColor (Color c) {
            this.m_color = c;
        }


    }

}
