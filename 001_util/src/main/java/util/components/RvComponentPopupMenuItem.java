package util.components;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;

import rv3D.Nullable;

import util.gen.RvUtil;

/**
 * Implementation of a single menu item
 */
class RvComponentPopupMenuItem extends JMenuItem implements ActionListener, Runnable {


    /**
     * The action to perform, may be <code>null</code> when disabled.
     **/
    private Runnable m_actionToPerform;

    /**
     * The default font for components.
     */
    static final Font PREFERRED_FONT = new Font("Arial", Font.PLAIN, 10);

    /**
     * Constructs a menu item
     *
     * @param theText   its text
     * @param icon      its optional icon
     * @param theAction the action to perform
     * @param type      the type
     */

    private RvComponentPopupMenuItem(
                                     @Nullable String theText,
                                     @Nullable Icon icon,
                                     @Nullable Runnable theAction,
                                     BubbleEntry.BubbleEntryType type) {
        // Items are built only through createItem.
        super(theText, icon);
        m_actionToPerform = theAction;
        setFont(PREFERRED_FONT);
        // IMAGE entries put the text to the left of the icon.
        if (type == BubbleEntry.BubbleEntryType.IMAGE) {
            setHorizontalTextPosition(SwingConstants.LEFT);
            setHorizontalAlignment(SwingConstants.LEFT);
        }
        addActionListener(this);
    }

    public void paint(Graphics g) {
        // The state is set on every paint: items without an action are never drawn armed, and
        // items with one use the hyperlink color.
        setOpaque(false);
        if (!hasAction()) {
            setArmed(false);
        } else {
            setForeground(RvUtilComponent.hyperLinkColor());
        }
        super.paint(g);
    }

    private boolean hasAction() {
        // RvUtil.DO_NOTHING counts as no action for drawing, but run still invokes it.
        if (m_actionToPerform == null || m_actionToPerform == RvUtil.DO_NOTHING) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The Action performed when pressed.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        run();
    }

    /**
     * Actual Runnable run
     */
    @Override
    public void run() {
        // A null action makes a click do nothing.
        if (m_actionToPerform != null) {
            m_actionToPerform.run();
        }
    }

    /**
     * @param sText        supply the menu item text (label)
     * @param icon         supply an Icon for the menu item (otherwise <code>null</code>)
     * @param rAction      supply a Runnable as an action to perform (may be <code>null</code>, causing the menu item to be disabled:
     *                     can be convenient for titles)
     * @param m_bubbleEntryType the type of the entry
     * @return a JComponent containing the requested Menu Item
     */
    public static JComponent createItem(@Nullable String sText,
                                        @Nullable Icon icon,
                                        @Nullable Runnable rAction,
                                        BubbleEntry.BubbleEntryType m_bubbleEntryType) {
        return new RvComponentPopupMenuItem(sText, icon, rAction, m_bubbleEntryType);
    }


}
