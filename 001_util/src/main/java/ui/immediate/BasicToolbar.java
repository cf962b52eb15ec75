/*
 * Defines a toolbar container for the left edge of a panel. It is offset past its parent's width
 * and placed vertically by an alignment factor. create builds a sample tree: a root bar with three
 * buttons and a hidden nested bar. The second button toggles the nested bar and forces a redraw.
 * The bar subscribes to mouse press and release as its blanket event mask, limits its height to
 * two thirds of the panel, and reports false from layoutMe.
 */
package ui.immediate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.nio.file.Paths;

import util.gen.RvUtil;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;

import view.gen.RvPanel;
import view.gen.RvPanelEvent;

public class BasicToolbar extends RvContainer
{
    
    private float m_verticalAlign = 0;
    
    private static final boolean ANIMATE = false;
    
    /**
     * Bitwise union of the press and release event types, returned by getBlanketEventMask.
     */
    public static final int MASK = RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED.or(RvPanelEvent.EventType.EVT_TYPE_MOUSE_RELEASED);
    
    BasicToolbar(RvPanel p)
    {
        super(p);
        
        m_hover = Color.DARK_GRAY;
        m_pressed = Color.DARK_GRAY;
        m_idle = new Color(0, 0, 0, 150);
    }
    
    // Like a static constructor
    public static ImmediateModeComponent create(RvPanel p)
    {
        BasicToolbar tb = new BasicToolbar(p);
        // Only the root gets 0.5. The nested bar keeps 0, so its top margin works out to 0.
        tb.m_verticalAlign = .5f;
        
        BasicToolbar child = new BasicToolbar(p);
        // Because isVisible also requires a visible parent, the hidden bar's button is hidden with
        // it.
        child.setVisible(false);
        
        PaintHelpers.setHoverPaint(child, Color.PINK);
        
        tb.addChild(child);
        
        RvButton btn = new RvButton(15);
        btn.setClickAction(e ->
        {
            Rvlog.logger.debug("one!");
        }); // Testing callback
        tb.addChild(btn);
        
        btn = new RvButton(50);
        btn.setClickAction(e ->
        {
            child.setVisible(!child.isVisible());
            // The redraw is forced so the toggle appears without waiting for another panel event.
            p.forcePanelToRedraw();
        });
        tb.addChild(btn);
        
        PaintHelpers.ImgPaint imageUp = PaintHelpers.image(Paths.get("symboles/appPhoto_B.png"), 40, tb);
        PaintHelpers.ImgPaint imageHover = PaintHelpers.image(Paths.get("symboles/appPhoto_O.png"), 40, tb);
        btn = new RvButton(imageUp, imageHover, Color.YELLOW, null);
        btn.setClickAction(e ->
        {
            Rvlog.logger.debug("three!!");
        }); // Testing callback
        tb.addChild(btn);
        
        btn = new RvButton(50);
        btn.setClickAction(e ->
        {
            Rvlog.logger.debug("two!!");
        }); // Testing callback
        child.addChild(btn);
        
        return tb;
    }
    

    
    @Override
    protected int getBlanketEventMask()
    {
        return MASK;
    }
    
    @Override
    public Rectangle2D getLocalShape(Dimension bounds)
    {
        int barHeight = getHeight();
        int barWidth = getWidth();
        
        // left tool bar
        
        int marginL = getParentWidth() + 5;
        // Example: alignment 0.5, bounds height 600 and bar height 200 give 0.5 × 400 / 2 = 100.
        int marginT = (int)(m_verticalAlign * (bounds.height - barHeight) / 2);
        return RvUtilJava2D.rect(marginL, marginT, barWidth, barHeight);
    }
    
    
    private Integer getParentWidth()
    {
        // With no parent this gives 0, so a root bar starts at x = 5.
        return RvUtil.defaultIfNull(m_parent, ImmediateModeComponent::getWidth, 0);
    }
    
    @Override
    public int getHeight()
    {
        // Example: a panel 600 high caps the bar at 400, even if the container reports more.
        return Math.min((m_panel.getHeight() * 2) / 3, super.getHeight());
    }
    
    @Override
    protected boolean layoutMe()
    {
        return false;
    }

    
}
