/*
 * Carries the drawing settings passed to a draw method: a paint, stroke and composite for the fill
 * and another set for the hedge, plus a map of text attributes. Each value sits in a plain mutable
 * field with its own getter and setter. No value is copied or checked, so the caller and this
 * holder share the same objects.
 */
package util.graphics;

import java.awt.Composite;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.util.Hashtable;

/**
 *
 * Helper use to as a parameter for draw method
 *
 */
public class RvParamDraw2D {

    /**
     * The getter hands out this same table, so entries a caller adds or removes change what later
     * draws see.
     */
    private Hashtable<TextAttribute, Object> m_textAttributeMap;
    public Hashtable<TextAttribute, Object> textAttributeMap() {
        return m_textAttributeMap;
    }

    public void setTextAttributeMap(Hashtable<TextAttribute, Object> map) {
        // Stores the reference as given, null included, with no copy.
        m_textAttributeMap = map;
    }
    //
    // Fill params
    //
    private Paint m_fillPaint = null;
    public Paint fillPaint() {
        return m_fillPaint;
    }

    public void setFillPaint(Paint val) {
        m_fillPaint = val;
    }
    private Paint m_hedgePaint = null;

    public Paint hedgePaint() {
        return m_hedgePaint;
    }

    public void setHedgePaint(Paint val) {
        m_hedgePaint = val;
    }
    private Stroke m_fillStroke = null;

    public Stroke fillStroke() {
        return m_fillStroke;
    }

    public void setFillStroke(Stroke val) {
        m_fillStroke = val;
    }
    private Stroke m_hedgeStroke = null;

    public Stroke hedgeStroke() {
        return m_hedgeStroke;
    }

    public void setHedgeStroke(Stroke val) {
        m_hedgeStroke = val;
    }
    private Composite m_fillComposite = null;

    public Composite fillComposite() {
        return m_fillComposite;
    }

    public void setFillComposite(Composite val) {
        m_fillComposite = val;
    }
    private Composite m_hedgeComposite = null;

    public Composite hedgeComposite() {
        return m_hedgeComposite;
    }

    public void setHedgeComposite(Composite val) {
        m_hedgeComposite = val;
    }

    /**
     * Constructor
     *
     * @param fillPaint
     * @param hedgePaint
     * @param fillStroke
     * @param hedgeStroke
     * @param fillComposite
     * @param hedgeComposite
     * @param textAttributeMap
     *
     */
    public RvParamDraw2D(Paint fillPaint, Paint hedgePaint, Stroke fillStroke, Stroke hedgeStroke, Composite fillComposite, Composite hedgeComposite, Hashtable<TextAttribute, Object> textAttributeMap) {
        // Every argument may be null, the map too.
        setFillPaint(fillPaint);
        setHedgePaint(hedgePaint);
        setFillStroke(fillStroke);
        setHedgeStroke(hedgeStroke);
        setFillComposite(fillComposite);
        setHedgeComposite(hedgeComposite);
        setTextAttributeMap(textAttributeMap);
    }

    /**
     * Constructor.
     */
    public RvParamDraw2D() {
        // Only this constructor creates a map, so here textAttributeMap() starts empty rather than
        // null.
        m_textAttributeMap = new Hashtable<TextAttribute, Object>();
    }

};
