/*
 * Holds the drawing settings used separately for filling and for outlining: a paint, a stroke and
 * a composite for each, plus a table of text attributes. The getters and setters pass references
 * straight through without copying them.
 */
package unnamed;

import java.awt.Composite;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.util.Hashtable;

public class RenderState
{
    /**
     * Starts out empty rather than null, so callers can add attributes to a state built with the
     * no-argument constructor.
     */
    private Hashtable<TextAttribute, Object> textAttributes = new Hashtable<>();

    private Paint fillPaint = null;
    private Paint outlinePaint = null;
    private Stroke fillStroke = null;
    private Stroke outlineStroke = null;
    private Composite fillComposite = null;
    private Composite outlineComposite = null;

    public Paint getFillPaint()
    {
      return fillPaint;
    }

    public Paint getOutlinePaint()
    {
      return outlinePaint;
    }

    public Stroke getFillStroke()
    {
      return fillStroke;
    }

    public Stroke getOutlineStroke()
    {
      return outlineStroke;
    }

    public Composite getFillComposite()
    {
      return fillComposite;
    }

    public Composite getOutlineComposite()
    {
      return outlineComposite;
    }

    /**
     * Returns the live table, so any changes the caller makes show up in this state.
     */
    public Hashtable<TextAttribute, Object> getTextAttributes()
    {
      return textAttributes;
    }

    public void setFillPaint(Paint value)
    {
      fillPaint = value;
    }

    public void setOutlinePaint(Paint value)
    {
      outlinePaint = value;
    }

    public void setFillStroke(Stroke value)
    {
      fillStroke = value;
    }

    public void setOutlineStroke(Stroke value)
    {
      outlineStroke = value;
    }

    public void setFillComposite(Composite value)
    {
      fillComposite = value;
    }

    public void setOutlineComposite(Composite value)
    {
      outlineComposite = value;
    }

    public void setTextAttributes(Hashtable<TextAttribute, Object> value)
    {
      textAttributes = value;
    }

    /**
     * Leaves every paint, stroke and composite null and keeps the empty attribute table.
     */
    public RenderState()
    {
    }

    /**
     * Stores each argument through its setter. Passing null for the attribute table replaces the
     * default empty table with null.
     */
    public RenderState(Paint fillPaintArg, Paint outlinePaintArg, Stroke fillStrokeArg, Stroke outlineStrokeArg, Composite fillCompositeArg, Composite outlineCompositeArg, Hashtable<TextAttribute, Object> textAttributesArg)
    {
      setFillPaint(fillPaintArg);
      setOutlinePaint(outlinePaintArg);
      setFillStroke(fillStrokeArg);
      setOutlineStroke(outlineStrokeArg);
      setFillComposite(fillCompositeArg);
      setOutlineComposite(outlineCompositeArg);
      setTextAttributes(textAttributesArg);
    }
}
