/*
 * A fixed-size clickable button that takes its size from a square side or from its idle image,
 * runs a click callback on MOUSE_CLICKED, and shows the pressed paint for one frame after a click.
 * consumeDown sets a clicked flag and hoverFill reads it while drawing. onDraw then moves the flag
 * into an unclicked flag, so needsRedraw asks for one more frame to restore the normal look.
 */
package ui.immediate;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;

import util.RvTranslation;

import view.gen.IEventConsumer;
import view.gen.IRvMaskEnum;
import view.gen.RvPanelActionHelper;
import view.gen.RvPanelEvent;

/**
 * An Rv specific button.
 */
public class RvButton extends ImmediateModeComponent implements IEventConsumer
{

    /**
     * One theme shared by every button tooltip: light grey background, black foreground and text,
     * 15-point Arial.
     */
    private static final RvComponentTheme TOOLTIP_THEME = new RvComponentTheme(
            Color.LIGHT_GRAY,
            Color.BLACK,
            Color.BLACK,
            new Font("Arial",Font.PLAIN,15));

    /**
     * Bit mask built from the event types given to the constructor and reported as the blanket
     * event mask.
     */
    private int m_events;
    private int m_width;
    private int m_height;
    private Consumer<Boolean> m_hoverAction;
    protected Consumer<RvPanelActionHelper.RvPanelMouseEvent> m_clickAction;
    private boolean m_visible;
    /**
     * m_clicked is set by a handled click, and m_unclicked keeps its value from the previous draw;
     * together they drive the two-frame redraw.
     */
    private boolean m_clicked;
    private boolean m_unclicked;

    public RvButton(int squareSide)
    {
        this(squareSide, null);
    }


    public RvButton(int squareSide, RvTranslation tooltipTxt)
    {
        this(squareSide, tooltipTxt, RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED, RvPanelEvent.EventType.EVT_TYPE_MOUSE_RELEASED);
    }
    
    public RvButton(int squareSide, RvTranslation tooltipTranslation, RvPanelEvent.EventType... eventTypes)
    {

        m_events = IRvMaskEnum.getMask(eventTypes);
        m_width = squareSide;
        m_height = squareSide;
        
        if(tooltipTranslation!=null) {
        	m_tooltip = new RvTooltip(tooltipTranslation, TOOLTIP_THEME);
        }
    }


    /**
     * imageIdle must be non-null, because its width and height become the button's fixed size.
     */
    public RvButton(PaintHelpers.ImgPaint imageIdle, PaintHelpers.ImgPaint imageHover, Paint pressed, RvTranslation tooltipTranslation, RvPanelEvent.EventType... eventTypes)
    {
        m_events = IRvMaskEnum.getMask(eventTypes);
        m_idle = imageIdle;
        m_width = imageIdle.getWidth();
        m_height = imageIdle.getHeight();
        m_hover = imageHover;
        m_pressed = pressed;
        if(tooltipTranslation != null) {
        	m_tooltip = new RvTooltip(tooltipTranslation, TOOLTIP_THEME);
        }
    }
    
    /**
     * @deprecated the hover action is stored but never invoked.
     */
    @Deprecated
    public void setHoverAction(Consumer<Boolean> onInOnOut)
    {
        m_hoverAction = onInOnOut;
    }
    
    public void setClickAction(Consumer<RvPanelActionHelper.RvPanelMouseEvent> onClick)
    {
        m_clickAction = onClick;
    }

    @Override
    protected boolean layoutMe()
    {
        return true;
    }

    
    @Override
    Paint hoverFill()
    {
        // While a click is pending, this shows the pressed paint even though the pointer is only
        // hovering.
        return m_clicked ? super.pressedFill() : super.hoverFill();
    }


    @Override
    protected void onDraw()
    {
        // Trace after a click: the first draw shows pressed, then clicked becomes false and
        // unclicked true, so needsRedraw is true; the second draw shows hover and clears
        // unclicked, so redrawing stops.
        m_unclicked = m_clicked;
        m_clicked = false;
    }

    @Override
    protected int getBlanketEventMask()
    {
        return m_events;
    }

    @Override
    public int getHeight()
    {
        return m_height;
    }

    @Override
    public int getWidth()
    {
        return m_width;
    }

    @Override
    public boolean setVisible(boolean bVisible)
    {
        // Visibility is fixed: the request is ignored and false is returned, and isVisible below
        // always reports true.
        return false;
    }

    @Override
    public boolean isVisible()
    {
        return true;
    }

    @Override
    public boolean consumeKeyEvent(KeyEvent e)
    {
        return false;
    }

    @Override
    boolean needsRedraw()
    {
        if (!m_clicked && !m_unclicked)
        {
            return false;
        }
        return true;
    }

    @Override
    public void acknowledgeUp(RvPanelActionHelper.RvPanelMouseEvent e) { }

    @Override
    public boolean consumeDown(RvPanelActionHelper.RvPanelMouseEvent e)
    {
        if(e.eventType == RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_CLICKED)
        {
            if(m_clickAction != null)
            {
                m_clickAction.accept(e);
                // The flag is set only when a click action exists, so a button without one never
                // flashes the pressed paint.
                m_clicked = true;
            }
        }
        // Every mouse event that reaches the button counts as consumed, click or not.
        return true;
    }

    public void setTooltipText(RvTranslation newTooltipTranslation)
    {
    	// Reuses an existing tooltip so that its theme is kept; otherwise it creates one with the
    	// shared button theme.
    	if(m_tooltip != null)
    	{
    		m_tooltip.setText(newTooltipTranslation);
    	}
    	else
    	{
    		m_tooltip = new RvTooltip(newTooltipTranslation, TOOLTIP_THEME);
    	}
    }
}
