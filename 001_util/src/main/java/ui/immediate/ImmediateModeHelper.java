/*
 * Paints interactive shapes onto a Graphics2D in immediate mode, picking an idle, hover or pressed
 * paint from the mouse state an InteractionContext reports. connect saves the graphics' paint and
 * transform, and releaseGraphics, reached through a later connect or close, writes them back. A
 * stack of translations maps component-local shapes into panel coordinates: each pushTranslation
 * needs a matching popTransform, and an empty stack acts as identity. draw copies a component's
 * fills and tooltip into the helper, then drawSelectShape fills the shape, outlines it, shows the
 * tooltip and reports whether the mouse is over it.
 */
package ui.immediate;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import org.apache.logging.log4j.Level;

import rv3D.NotNull;

import util.gen.RvUtil;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;

import view.gen.RvPanel;

public class ImmediateModeHelper implements AutoCloseable
{
    
    /**
     * Null until a non-null graphics is connected, and null again after release; isReady reports
     * this.
     */
    private Graphics2D m_graphics;
    
    private Paint m_savedPaint;
    
    private AffineTransform m_savedTransform;
    
    @NotNull
    private InteractionContext m_context;
    
    /**
     * The top entry is the current local-to-panel translation, and each pushed entry already
     * includes the one below it.
     */
    private final Deque<AffineTransform> m_transforms = new ArrayDeque<>();
    
    /**
     * getPaint picks idle when the mouse is not over the shape, down when it is over it with a
     * button pressed, and hover otherwise; a null paint skips the fill.
     */
    private Paint m_hover;
    private Paint m_down;
    private Paint m_idle;
    
    private RvTooltip m_tooltip;
    
    
    AffineTransform peekTransform()
    {
        if(RvUtil.isNullOrEmpty(m_transforms))
        {
            return identity();
        }
        else
        {
            return m_transforms.peek();
        }
    }
    
    AffineTransform peekInvTransform()
    {
        AffineTransform current = peekTransform();
        try
        {
            return current.createInverse();
        }
        catch(NoninvertibleTransformException e)
        {
            // For a singular transform the uninverted transform is returned instead of failing.
            Rvlog.logger.printf(Level.WARN, "immediate mode transform isn't invertable");
            return current;
        }
    }
    
    public ImmediateModeHelper(Graphics2D graphics, @NotNull InteractionContext context)
    {
        connect(graphics);
        connect(context);
    }
    
    public final void connect(@NotNull InteractionContext context)
    {
        Objects.requireNonNull(context, "this helper needs a context to operate.");
        this.m_context = context;
    }
    
    public final void connect(Graphics2D graphics)
    {
        // Any graphics connected earlier gets its saved paint and transform back first; passing
        // null only detaches it.
        releaseGraphics();
        if(graphics != null)
        {
            m_graphics = graphics;
            // Saves the paint and transform so releaseGraphics can put them back.
            m_savedPaint = graphics.getPaint();
            m_savedTransform = graphics.getTransform();
        }
    }
    
    public boolean isReady()
    {
        return m_graphics != null;
    }
    
    public boolean drawSelectRectLocal(int x, int y, int width, int height)
    {
        Rectangle2D rect = RvUtilJava2D.rect(x, y, width, height);
        return drawSelectShape(rect, true);
    }
    
    public boolean drawSelectShape(Shape shp, boolean isLocal)
    {
        if(isLocal)
        {
            // Local shapes are moved by the stack top: a rectangle at (5,5) under a translation of
            // (10,20) ends up at (15,25).
            shp = peekTransform().createTransformedShape(shp);
        }
        // The hover test uses the transformed shape, so the mouse position is compared in panel
        // coordinates.
        boolean contained = isHovered(shp);
        fill(shp, contained);
        drawBorder(shp, contained);
        
        if(contained)
        {
            drawTooltip(shp);
            
            // simple cursor
            if(m_context instanceof RvPanel)
            {
                ((RvPanel)m_context).setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        }
        return contained;
    }
    
    private void drawTooltip(Shape shp)
    {
        // if there's a tooltip to be drawn
        if(m_tooltip == null) return; 
        
        // The font is set before drawTooltipBackground reads the font metrics, so the box is sized
        // for the font the text is drawn in.
        m_graphics.setFont(m_tooltip.getTheme().textFont());
        
        Rectangle bounds = shp.getBounds();    // get boundaries of shape
        
        drawTooltipBackground(bounds);
        
        // TODO: need to write heuristic for adding this position rather than assuming that there
        // is enough room.
        
        m_graphics.setColor(m_tooltip.getThemeColor(RvComponentTheme.TooltipColors.TEXT));
        // The text baseline sits at the bottom-right corner of the shape's bounds.
        m_graphics.drawString(m_tooltip.getText(), bounds.x + bounds.width, bounds.height + bounds.y);   
    }

    private void drawTooltipBackground(Rectangle bounds)
    {
        // draw tooltip background, and then border.
        FontMetrics metrics = m_graphics.getFontMetrics(); 
        
        // TODO:
        // still needs heuristic for adding in background box--- if the mouse coordinate is farther
        // to the right than the screen allows, or the heigh, than the x,y needs to be moved
        
        int rectX = (bounds.x + bounds.width) -1;       // get background rect X coord
        // With bounds y=10, height=20 and a font height of 12, the box starts at y=18, and its
        // height is 12*1.4=16.8, truncated to 16.
        int rectY = bounds.y + bounds.height - metrics.getHeight();  // get background rect Y coord
        int rectW = metrics.stringWidth(m_tooltip.getText()) + 2;      // get background rect Width coord
        int rectH = (int) (metrics.getHeight() * 1.4);  // get background rect Height coord
        int rectArc = 10;

        m_graphics.setColor(m_tooltip.getThemeColor(RvComponentTheme.TooltipColors.BACKGROUND));
        m_graphics.fillRoundRect(rectX, rectY, rectW, rectH, rectArc, rectArc);

        // Now draw border around box
        m_graphics.setColor(m_tooltip.getThemeColor(RvComponentTheme.TooltipColors.FOREGROUND));
        m_graphics.setStroke(new BasicStroke(1));
        int gap = 1;
        // The border is offset one pixel up and left and grows one pixel, so it wraps around the
        // filled box.
        m_graphics.drawRoundRect(rectX - gap, rectY -gap, rectW + gap, rectH + gap, rectArc, rectArc);
    }
    
    private void drawBorder(Shape shp, boolean contained)
    {
        Stroke stroke = getStroke(contained);
        if(stroke != null)
        {
            // The outline is drawn only when getStroke returns a stroke.
            m_graphics.setColor(Color.black);
            m_graphics.setStroke(stroke);
            
            m_graphics.draw(shp);
        }
    }
    
    private Stroke getStroke(boolean contained)
    {
        if(!contained)
            return null;
        
        else if(m_context.isMouseDown())
            // TODO identify which button is being held.
            return null;
        else
            return null;
    }
    
    private void fill(Shape shp, boolean contained)
    {
        Paint paint = getPaint(contained);
        if(paint != null)
        {
            m_graphics.setPaint(paint);
            
            // Image paints are drawn as an image at the top-left corner of the bounds instead of
            // filling the shape.
            PaintHelpers.ImgPaint imgPaint = getDrawingImage(paint);
            
            if(imgPaint != null)
            {
                Rectangle bounds = shp.getBounds();
                TexturePaint texturePaint = new TexturePaint(imgPaint.getImage(), bounds);
                
                m_graphics.drawImage(texturePaint.getImage(), bounds.x, bounds.y, null);
            }
            else
            {
                m_graphics.fill(shp);
            }
        }
    }
    
    /**
     * Condition paints are unwrapped through getCurrent, recursively, until an image paint or some
     * other paint is reached.
     */
    private PaintHelpers.ImgPaint getDrawingImage(@NotNull Paint paint)
    {
        if(paint instanceof PaintHelpers.ImgPaint)
        {
            return (PaintHelpers.ImgPaint)paint;
        }
        else if(paint instanceof PaintHelpers.PaintCondition)
        {
            PaintHelpers.PaintCondition paintCondition = (PaintHelpers.PaintCondition)paint;
            return getDrawingImage(paintCondition.getCurrent());
        }
        else
        {
            return null;
        }
        
        
    }
    
    public boolean isHovered(Shape shp)
    {
        Point2D mousePosition = m_context.mousePosition();
        // With no mouse position nothing counts as hovered.
        if(mousePosition != null)
        {
            if(shp.contains(mousePosition))
                return true;
        }
        return false;
    }
    
    private Paint getPaint(boolean contained)
    {
        if(!contained)
        {
            return m_idle;
        }
        
        if(m_context.isMouseDown())
        {
            return m_down;
        }
        
        return m_hover;
    }
    
    
    
    @Override
    public void close()
    {
        releaseGraphics();
        // After close, connect must be given a new context before the helper is used again.
        m_context = null;
    }
    
    private void releaseGraphics()
    {
        if(m_graphics == null) { return; }
        m_graphics.setPaint(m_savedPaint);
        // The graphics is left with the transform it had before connect.
        m_graphics.setTransform(m_savedTransform);
        m_graphics = null;
    }
    
    private AffineTransform identity()
    {
        AffineTransform identity = new AffineTransform();
        identity.setToIdentity();
        return identity;
    }
    
    public void setPaints(Paint idle, Paint hover, Paint down)
    {
        m_hover = hover;
        m_down = down;
        m_idle = idle;
    }
    
    private void setTooltip(RvTooltip tooltip)
    {
        this.m_tooltip = tooltip;
    }
    
    /**
     * One color is used for the idle, hover and pressed states.
     */
    public void setPaint(Color color)
    {
        // for now leave all three hooks available
        setPaints(color, color, color);
    }
    
    public AffineTransform pushTranslation(Shape shape)
    {
        AffineTransform current = peekTransform();
        Rectangle bounds = shape.getBounds();
        // The new translation adds the shape's bounds origin to the current translation only: a
        // current offset of (10,20) and bounds at (5,5) give (15,25). Any rotation or scale in the
        // current transform is not carried over.
        AffineTransform transform = AffineTransform.getTranslateInstance(current.getTranslateX() + bounds.getX(), current.getTranslateY() + bounds.getY());
        m_transforms.push(transform);
        return transform;
    }
    
    public void popTransform()
    {
        // ArrayDeque.pop throws NoSuchElementException when the stack is empty, so every pop needs
        // an earlier push.
        m_transforms.pop();
    }
    
    protected void draw(ImmediateModeComponent component, Dimension bounds)
    {
        if(component.isVisible())
        {
            // The parent size is handed to getLocalShape, and the resulting shape is treated as
            // local, so it passes through the current translation.
            draw(component, component.getLocalShape(bounds), true);
        }
    }
    
    void draw(ImmediateModeComponent component, Shape shape, boolean isLocal)
    {
        if(component.isVisible())
        {
            // Paints and tooltip are overwritten for each component, so one component's settings
            // do not carry into the next; a null tooltip turns the tooltip off.
            setPaints(component.idleFill(), component.hoverFill(), component.pressedFill());
            setTooltip(component.tooltip());
            drawSelectShape(shape, isLocal);
        }
    }
    
    public Dimension getSize()
    {
        return m_context.getSize();
    }
    
    public Shape getShape(ImmediateModeComponent c)
    {
        // The same local-to-panel mapping that drawSelectShape applies to local shapes, so callers
        // can hit-test what was drawn.
        return peekTransform().createTransformedShape(c.getLocalShape(getSize()));
    }
    
}
