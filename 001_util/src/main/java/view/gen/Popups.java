package view.gen;

import app.deitem.RvDEItem;

import java.awt.Component;
import java.util.List;

import javax.swing.SwingUtilities;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.RvComponentPopupMenu;
import util.components.RvPopupContent;
import util.components.popup.RvContextMenu;
import util.components.popup.RvExploitationTooltip;
import util.logging.Rvlog;

public class Popups {
    @NotNull final static RvComponentPopupMenu Context = new RvContextMenu();
    final static RvComponentPopupMenu Tooltip = new RvExploitationTooltip();
    /**
     * @param popup
     * the displayed selector is selected depend in this popup
     * @return
     * It supposes that you don't want to reconfigure the popup it self.
     * you have to do it before
     */
    public static RvComponentPopupMenu getFor(RvPopupContent popup ){
        return get(popup.isTooltip());
    }
    private static RvComponentPopupMenu get(boolean isTip) {
        return isTip ? Tooltip:Context;
    }
    /**
     * Affiche le popup aux coordonnées mouseX,mouseY <br>
     * et désactive l'autre
     */
    public static void show(RvPopupContent p, Component panel,int mouseX,int mouseY ){
        try {
            // Calls from other threads are re-posted to the Swing event thread and return at once,
            // so the popup is shown later, not during this call.
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(()-> show(p, panel, mouseX, mouseY));
                return;
            }
            // A hover tooltip is not shown while a button is down in its view: shown after the press,
            // it would take the rest of the drag and the release from the view.
            if (p!=null && p.isTooltip() && panel instanceof RvCanvas3D c && c.panel()!=null && c.panel().isMouseButtonDown()) {
                return;
            }
            // A null content hides both popups.
            if (p==null) {
                Context.setVisible(false);
                Tooltip.setVisible(false);
                return;
            }

            // The popup is chosen, filled and shown before the other kind is hidden, so at most
            // one stays visible.
            RvComponentPopupMenu popup = get(p.isTooltip());
            popup.init(p);
            popup.show(panel, mouseX, mouseY);
            get(!p.isTooltip()).setVisible(false);
        }catch(Throwable e ) {
            Rvlog.errors(e,"error in popup");
        }

    }
    /**
     * Unlike show, this only refills the matching popup; it does not show it or change its
     * position.
     */
    public static void update(RvPopupContent p){
        try {
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(()-> update(p));
                return;
            }
            if (p==null) {
                Context.setVisible(false);
                Tooltip.setVisible(false);
                return;
            }
            get(p.isTooltip()).init(p);
            get(!p.isTooltip()).setVisible(false);

        }catch(Throwable e ) {
            Rvlog.errors(e,"error in popup");
        }
    }
    /**
     * The tooltip is checked first, so its content wins when both popups are visible.
     */
    public static RvPopupContent currentContent() {
        if(Tooltip.isVisible()) return Tooltip.currentContent();
        if(Context.isVisible()) return Context.currentContent();
        
        return null;
    }
    public static boolean canReplaceTipPopUp() {
    	RvPopupContent ctxPop = currentContent();
    	return canReplaceTipPopUp(ctxPop, null);
    }
    /**
     * A tooltip may not replace a visible context menu's content while another tooltip is visible;
     * otherwise replacement is blocked only when the current content is the source of the accepted
     * items.
     */
    static boolean canReplaceTipPopUp(RvPopupContent popupContent, @Nullable List<RvDEItem> acceptedItems) {
    	if (popupContent == null) return true;
    	if (!popupContent.isTooltip() && Tooltip.isVisible()) {
    		return false;
    	}
    	return !popupContent.isSource(acceptedItems);
    }
}
