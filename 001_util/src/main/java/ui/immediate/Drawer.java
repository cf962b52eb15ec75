/*
 * Draws a container that slides in horizontally after its visibility changes, wrapping one child
 * component whose layout it forwards. setVisible records the time whenever the change is accepted,
 * animationValue turns the elapsed time into progress, and getLocalShape uses that progress to
 * offset the inherited shape.
 */
package ui.immediate;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

import util.gen.RvUtil;

import view.gen.IRvMaskEnum;
import view.gen.RvPanel;
import view.gen.RvPanelEvent;

public class Drawer extends RvContainer
{
    
    // Animated toggle-able drawer that can hold another component (!)
    private static final int MASK = IRvMaskEnum.getMask(RvPanelEvent.EventType.EVT_TYPE_MOUSE_ENTER, RvPanelEvent.EventType.EVT_TYPE_MOUSE_LEAVE);
    
    /**
     * Animation length in milliseconds, the same unit System.currentTimeMillis uses for elapsed
     * time.
     */
    private static final double ANIM_TIME = 500.0;
    
    /**
     * Start of the current slide; it is reset on every accepted visibility change, whether showing
     * or hiding.
     */
    private long m_timeShown;
    
    private ImmediateModeComponent m_component;
    
    public Drawer(RvPanel p, ImmediateModeComponent tb)
    {
        super(p);
        m_component = tb;
        addChild(tb);
        m_margin = 0;
    }
    
    private double animationValue()
    {
        double time = System.currentTimeMillis();
        // progress of the animation, clamped to [0, 1]
        return RvUtil.clamp((time - m_timeShown) / ANIM_TIME, 0.0, 1.0);
    }
    
    @Override
    public boolean setVisible(boolean bVisible)
    {
        // The start time is reset only when the inherited setVisible returns true, so a refused
        // call leaves a running slide untouched.
        if(super.setVisible(bVisible))
        {
            m_timeShown = System.currentTimeMillis();
            return true;
        }
        return false;
    }
    
    @Override
    protected Shape getLocalShape(Dimension parent)
    {
        // At 250 ms after the change the progress is 0.5; from 500 ms on it is clamped to 1 and
        // the shape comes back unshifted.
        double animationValue = animationValue();
        Shape localShape = super.getLocalShape(parent);
        if(animationValue != 1)
        {
            // During the animation the shape is shifted right by the remaining progress times width, for example
            // (1 - 0.5) * 200 = 100 pixels.
            return AffineTransform.getTranslateInstance((1 - animationValue) * getWidth(), 0).createTransformedShape(localShape);
        }
        return localShape;
    }
    
    @Override
    protected boolean layoutMe()
    {
        return m_component.layoutMe();
    }
    
    @Override
    protected int getBlanketEventMask()
    {
        return MASK;
    }
}
