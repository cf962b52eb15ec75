package view.pov;

import event.RvContextMenuEvent;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import rv3D.NotNull;

import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenuHelper;
import util.logging.Rvlog;

/**
 * This interfaces allows objects to provide context menu items without the need to create menu actually.
 */
public interface IRvMenuProvider {

    /**
     * This method needs to be implemented to provide context menu items to the menu manager.
     *
     * @param contextMenuEvent : event that currently requests a context menu to be shown
     * @return list of menu items to insert
     */
    Collection<IRvMenuItem> getContextualMenuItems(@NotNull RvContextMenuEvent contextMenuEvent);

    //--------------------------------------------------------------------------------------------------
    //--------------------Generic display
    //--------------------------------------------------------------------------------------------------

    /**
     * By default, it just checks whether shift is pressed on the trigger event.
     *
     * @return true if the menu has to be displayed in advanced mode
     */
    default boolean isAdvanced(@NotNull MouseEvent e) {
        // Only the shift modifier is checked, so the same event always yields the same mode;
        // override to use another key or a preference.
        return e.isShiftDown();
    }

    /**
     * displays the popup menu of that provider built on the trigger event
     *
     * @param e : mouse event that triggered the menu to be shown
     */
    default void showPopupMenu(MouseEvent e) {
        // The coordinates stay relative to the source component, which is where the popup is
        // placed.
        showPopupMenu(e.getComponent(), e.getX(), e.getY(), isAdvanced(e));
    }

    /**
     * @param bAdvanced : if advanced mode is on
     */
    default void showPopupMenu(Component component, int x, int y, boolean bAdvanced) {
        // The provider passes itself into the event, so the menu built from it calls back into
        // this object's getContextualMenuItems.
        RvContextMenuEvent e = new RvContextMenuEvent(component, this, new Point(x, y), bAdvanced);
        e.showPopupMenu();
    }

    /**
     * This delegates to the shared helper, so an override changes the default action for this
     * provider only.
     */
    default void executeDefaultItem(RvContextMenuEvent e) {
        RvPopupMenuHelper.executeDefaultItem(e);
    }

    //--------------------------------------------------------------------------------------------------
    //--------------------Providers built from fixed item lists
    //--------------------------------------------------------------------------------------------------

    static IRvMenuProvider fromList(IRvMenuItem... items) {
        // The array passed in backs the returned fixed-size list, so a caller who later changes an
        // array slot changes the menu too, and adding or removing items throws.
        return (fromThisComponent) -> Arrays.asList(items);
    }

    /**
     * The collection itself is handed out on every request, so later changes to it show up in
     * menus built afterwards.
     */
    static IRvMenuProvider fromList(Collection<IRvMenuItem> items) {
        return (fromThisComponent) -> items;
    }

    //--------------------------------------------------------------------------------------------------
    //--------------------Utils
    //--------------------------------------------------------------------------------------------------

    @NotNull
    default Function<RvContextMenuEvent, List<IRvMenuItem>> getCallBack() {
        // The default callback only logs an error and yields an empty list; providers used with
        // the contextual menu manager are expected to override this.
        return defaultCallback();
    }

    @NotNull
    static Function<RvContextMenuEvent, List<IRvMenuItem>> defaultCallback() {
        // A fresh mutable list is built on every call, so callers may add to it without sharing
        // state.
        return ev -> {
            Rvlog.logger.error("No context-menu has been linked in ContextualMenuManager? Missing getCallBack() override?");
            return new ArrayList<>();
        };
    }
}
