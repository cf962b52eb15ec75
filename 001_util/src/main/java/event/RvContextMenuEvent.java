package event;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.RvPopupContent;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenuHelper;

import view.gen.Popups;
import view.pov.IRvMenuProvider;

/**
 * <b>This event is used to request that a context menu (pop-up menu) is shown.</b>
 * <p>
 * Such a menu is shown through any {@link IRvMenuProvider}, using the <code>getContextualMenuItems(RvContextMenuEvent event)</code> method.
 * <p>
 * The data used is:
 * <ul>
 * <li>The {@link IRvMenuProvider}</li>
 * <li>The X and Y position of the caller</li>
 * <li>The component that called the event (should be the same as the component that called the {@link IRvMenuProvider})</li>
 * <li>If the menu should show advanced options.</li>
 * </ul>
 * These data are passed by the {@link RvContextMenuEvent} to the {@link IRvMenuProvider} in order to construct the menu.
 */
public record RvContextMenuEvent(@Nullable Component component, @NotNull IRvMenuProvider prov, @NotNull Point mousePos, boolean isAdvanced) {
    
	/**
	 * Component may be null; provider and position must not be, or construction throws.
	 */
	public RvContextMenuEvent {
		Objects.requireNonNull(prov);
		Objects.requireNonNull(mousePos);
	}

    /**
     * <b>This is one way to resolve this event: read the items of this event.</b>
     * <p>
     * The items can also be shown in a menu, using the convenience methods on this object.
     * @return The items of this menu / provider.
     */
    public Collection<IRvMenuItem> getItems() {
        return prov().getContextualMenuItems(this);
    }
	
	
	/**
	 * No component and no advanced options.
	 */
	public RvContextMenuEvent(@NotNull IRvMenuProvider p, Point mousePos)
	{
		this(null, p, mousePos, false);
	}
	
	public RvContextMenuEvent(@Nullable Component fromThisComponent, @NotNull IRvMenuProvider prov, int mouseX, int mouseY)
	{
		this(fromThisComponent, prov, new Point(mouseX, mouseY), false);
	}
	
	public RvContextMenuEvent(@Nullable Component fromThisComponent, @NotNull IRvMenuProvider prov, Point mousePos)
	{
		// The point is copied so later changes to the caller's Point do not alter this event.
		this(fromThisComponent, prov, new Point(mousePos), false);
	}
	
	public RvContextMenuEvent(@Nullable Component fromThisComponent, @NotNull IRvMenuProvider prov)
	{
		// Position defaults to the origin (0, 0).
		this(fromThisComponent, prov, new Point(), false);
	}
	
	public RvContextMenuEvent(@NotNull IRvMenuProvider provider, @NotNull MouseEvent e, @Nullable Component comp)
	{
		// Holding Shift during the mouse event requests the advanced options.
		this(comp, provider, e.getPoint(), e.isShiftDown());
	}
	
	public RvContextMenuEvent(@NotNull IRvMenuProvider provider, @NotNull MouseEvent e)
	{
		this(e.getComponent(), provider, e.getPoint(), e.isShiftDown());
	}

    public RvContextMenuEvent advanced(boolean val)
    {
		// Returns a new event; this record is left unchanged.
		return new RvContextMenuEvent(component, prov, new Point(mousePos), val);
    }

    public RvContextMenuEvent advanced()
    {
		return advanced(true);
    }

    public void showPopupMenu(boolean advanced) {
    	advanced(advanced).showPopupMenu();
    }

	public void showPopupMenu()
    {
        RvPopupContent popup = RvPopupMenuHelper.createMenuPopup(this)
    			.setTooltip(false);

    	// Position is relative to the component, which may be null.
    	Popups.show(popup, component(), mousePos().x, mousePos().y);
    }

    public RvContextMenuEvent with(Component comp) {
    	// Places the menu just below the given component: y 10 with height 25 becomes 35. Throws
    	// if comp is null.
    	return new RvContextMenuEvent(comp, prov, new Point(mousePos().x, mousePos().y + comp.getHeight()), isAdvanced);
    }

    public RvContextMenuEvent with(IRvMenuProvider prov) {
    	return new RvContextMenuEvent(component, prov, new Point(mousePos), isAdvanced);
    }

    public RvContextMenuEvent with(Point mousePos) {
    	return new RvContextMenuEvent(component, prov, new Point(mousePos), isAdvanced);
    }
}
