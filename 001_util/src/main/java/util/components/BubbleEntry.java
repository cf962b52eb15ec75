/*
 * A popup menu entry that carries a property provider and a collapsed flag, and draws itself as a
 * see-through item built from its translated title, icon, action and entry type.
 */
package util.components;

import javax.swing.JComponent;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.components.popup.RvPopupMenuItems;

public class BubbleEntry extends RvPopupMenuItems.Active {

    @Override
    public boolean isCollapsed() {
        return m_bCollapsed;
    }

    public BubbleEntry setCollapsed(boolean bCollapsed) {
        m_bCollapsed = bCollapsed;
        return this;
    }

    public boolean m_bCollapsed;
    @Nullable
    public IRvPropertyProvider m_provider;

    @Override
    public IRvPropertyProvider getProvider() {
        return m_provider;
    }


    @Override
    public BubbleEntry setProvider(@Nullable IRvPropertyProvider prov) {
        m_provider = prov;
        return this;
    }

    public enum BubbleEntryType{NORMAL, IMAGE};


    /**
     * Defaults to NORMAL; render passes this value to createItem, so setting IMAGE before
     * rendering changes how the item is built.
     */
    public BubbleEntryType m_bubbleEntryType = BubbleEntryType.NORMAL;
    public BubbleEntry(@NotNull IRvPropertyProvider prov, @Nullable RvTranslation sText, @Nullable Runnable rAction, boolean bCollapsed)
    {
        super(sText, false, null,rAction);
        m_bCollapsed = bCollapsed;
        m_provider = prov;
    }

    @Override
    public JComponent render(RvComponentPopupMenu parent)
    {
        JComponent comp = RvComponentPopupMenuItem.createItem(getTitleTranslated(), m_icon, getAction(), m_bubbleEntryType);
        // Non-opaque so the popup's own background shows through the item.
        comp.setOpaque(false);
        return comp;

    }


}
