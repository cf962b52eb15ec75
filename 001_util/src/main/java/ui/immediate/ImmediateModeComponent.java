/*
 * Forms the base node of an immediate-mode component tree. Each node keeps a parent link, its own
 * visibility flag, three paints for the idle, hover and pressed states, and an optional tooltip.
 * Subclasses supply the size, the layout step and the event mask. The default local shape is a
 * rectangle at the origin of that size, which ImmediateModeHelper maps into panel space for
 * drawing and hit tests.
 */
package ui.immediate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Point2D;

import rv3D.NotNull;

import util.graphics.RvUtilJava2D;

/**
 * A hierarchical tree of components used to draw onto a panel.
 */
public abstract class ImmediateModeComponent
{
    protected ImmediateModeComponent m_parent;
    
    private boolean m_visible;
    
    protected Paint m_idle = Color.GREEN;
    
    protected Paint m_hover = Color.BLUE;
    
    protected Paint m_pressed = Color.YELLOW;
    
    protected RvTooltip m_tooltip;
    
    
    @NotNull
    protected Shape getLocalShape(Dimension parent)
    {
        return RvUtilJava2D.rect(0, 0, getWidth(), getHeight());
    }
    
    public boolean setVisible(boolean bVisible)
    {
        // Returns whether the flag actually changed; Drawer uses a true result to restart its
        // animation.
        if(m_visible == bVisible)
        {
            return false;
        }
        m_visible = bVisible;
        return true;
    }
    
    public boolean isVisible()
    {
        if(m_parent != null)
        {
            // Visibility is recursive: one hidden ancestor hides the whole subtree whatever its
            // own flags say.
            return m_parent.isVisible() && m_visible;
        }
        return m_visible;
    }
    
    boolean needsRedraw()
    {
        return false;
    }
    
    protected boolean checkEventPosition(Point2D pointA, Point2D pointB, ImmediateModeHelper im)
    {
        // The helper maps the local shape through its current transform, so the test works in the
        // same space as drawing.
        Shape shp = im.getShape(this);
        return boundsCrossed(pointA, pointB, shp);
    }
    
    static boolean boundsCrossed(Point2D pointA, Point2D pointB, Shape shp)
    {
        boolean after = shp.contains(pointA);
        boolean before = shp.contains(pointB);
        // The XOR is true when exactly one point is inside, meaning the step between them crossed
        // the edge. Example: A inside and B outside gives true; both inside gives false.
        return before ^ after;
    }
    
    /**
     * Implementations report their own layout result; Drawer passes on whatever its wrapped
     * component returns.
     */
    protected abstract boolean layoutMe();
    
    protected abstract int getBlanketEventMask();
    
    public abstract int getHeight();
    
    public abstract int getWidth();
    
    Paint idleFill()
    {
        return m_idle;
    }
    
    Paint hoverFill()
    {
        return m_hover;
    }
    
    Paint pressedFill()
    {
        return m_pressed;
    }
    
    protected void onDraw()
    {
        // noop unless a component type needs persistence functionality
    }
    
    public boolean isActivated()
    {
        // returns true for components with state and that are 'activated as a tool'
        return false;
    }
    
    public RvTooltip tooltip()
    {
        return m_tooltip;
    }
    
    public boolean hasTooltip()
    {
        if(m_tooltip != null)
        {
            return true;
        }
        return false;
    }
}
