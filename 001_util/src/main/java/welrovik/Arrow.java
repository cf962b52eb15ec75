package welrovik;

import inout.ScreenshotManager;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import tuples.Points;

import util.Rv_DefaultColors;
import util.graphics.RvParamDraw2D;
import util.graphics.RvUtilJava2D;

/**
 * Arrow from the first click to the second, or to the mouse position while the second is not yet
 * placed.
 */
public class Arrow extends AnnotationWith2Clicks
{
	/**
	 * Might come really handy
	 */
	@Deprecated
	private ScreenshotManager 	m_parent;
	
	private Color 	m_backgroundColor 	= Rv_DefaultColors.Orange;
	private Color 	m_edgeColor 		= Rv_DefaultColors.Orange;	// Colors, dah!
	
	
	/**
	 * Only the end-side arrowhead is drawn by default.
	 */
	boolean m_bArrow1 = false, m_bArrow2 = true;
	
	private Point2D	m_mousePos 		= null;

	private int 		m_thickness;
	private Stroke 		m_fillStroke;
	private Composite	m_fillComposite;
	private Composite	m_hedgeComposite;
	
	/**
	 * Cached by draw so that selection drawing and hit tests use the same screen coordinates as
	 * the last paint.
	 */
	private AffineTransform m_transform = new AffineTransform();
	private Point2D m_transformedStart	= new Point2D.Double();
	private Point2D m_transformedEnd 	= new Point2D.Double();
	/**
	 * @param parent is kept for later usages. Pretty useless imo.
	 */
	public Arrow(ScreenshotManager parent)
	{
		super();
		m_parent = parent;
	}

	
	
	@Override
	public void setCurrentMousePosition(Point2D currentPosition) 
	{ 
		m_mousePos = currentPosition;
	}
	
	@Override
	public void updateProperties() 
	{ 
		if(m_parent != null) 
		{
			m_backgroundColor = m_parent.getChosenColor();
			m_edgeColor = m_parent.getChosenColor();
			m_thickness = m_parent.getThickness();
		}
	}
	
	@Override
	public void updateParentWithProperties() 
	{ 
		m_parent.setChosenBackgroundColor(m_backgroundColor);
		m_parent.setChosenColor(m_edgeColor);
		m_parent.setLineThickness(m_thickness);
	}

	@Override
	public void draw(Graphics g, AffineTransform affineTransform, boolean isSelected) 
	{
		// m_mousePos must already be set here, because its distance is read before the end point
		// is checked.
		if(m_i_start == null) return;
		// Avoid creating an arrow that is too small (make apparent the arrow when it's drawn)
		if(m_mousePos.distance(m_i_start) < 5) return;
		
		// Saving transform and transformed points, they are reused for selection checks
		m_transform = affineTransform;
		// The start point is converted again on every draw, so the cached screen positions always
		// follow the current transform.
		m_transformedStart = getTransformedPoint(m_i_start);
		
		if(m_i_end != null)
		{
			m_transformedEnd = getTransformedPoint(m_i_end);
		}
		else
		{
			m_transformedEnd = getTransformedPoint(m_mousePos);
		}
		
		// New stroke for drawing arrow lines
		Stroke s = new BasicStroke((float) (m_thickness * affineTransform.getScaleX()));
		
		// FIXME change the way arrow is calculated, relying on thickness to calculate arrowSize
		// 	becomes really weird when thickness is super small (1) and the arrow coordinates are very different from each other.
		double arrowSize1 = m_thickness * 4 * affineTransform.getScaleX();
		// The head width uses the Y scale while the length uses the X scale; for thickness 3 at
		// scale 1 this gives 12 long by 6 wide.
		double arrowSize2 = m_thickness * 2 * affineTransform.getScaleY();
		
		// Drawing arrow lines
		RvUtilJava2D.drawArrowLine(
			(Graphics2D) g,
			ScreenshotManager.convertFromPoint2DToPoint2d(m_transformedStart),
			ScreenshotManager.convertFromPoint2DToPoint2d(m_transformedEnd),
			arrowSize2,
			arrowSize1,
			m_bArrow1,
			m_bArrow2, 
        	m_backgroundColor, //fillColor
        	m_edgeColor, //hedgeColor
			m_fillStroke,
			s, // hedgeStroke
			m_fillComposite,
			m_hedgeComposite
		);
		
		// If the annotation has been selected
		if(isSelected)
		{
			drawSelectionCircles((Graphics2D) g, affineTransform, false);
		}
	}
	/**
	 * Reads the transformed points cached by the last draw, so it must be called after draw has
	 * run at least once.
	 */
	@Override
	public boolean drawSelectionCircles(Graphics2D g, AffineTransform affineTransform, boolean isChekingForSelection) 
	{
		if(g == null) return false;
		m_transform = affineTransform;
		// Defining draw parameters for selectBoxes
		Composite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
        float pointSize = 15;
        RvParamDraw2D param = new RvParamDraw2D(	Color.GREEN,
												Color.BLACK, 
												null,
												new BasicStroke(1.0f),
												composite, null, null);
        
        // Start and end points of the arrow
        Points.Point2f a = new Points.Point2f((float) m_transformedStart.getX(), (float) m_transformedStart.getY());
        Points.Point2f b = new Points.Point2f((float) m_transformedEnd.getX(), (float) m_transformedEnd.getY());
        
        // If in the function was called from ToolSelect to check which AreaCircles is being hovered by the mouse
        if(isChekingForSelection)
        {
        	// Only hit-testing: true when the mouse hovers either endpoint handle.
        	if(
        		RvUtilJava2D.drawSelectPoint(true, null, g, a, param, pointSize, affineTransform)
        		|| RvUtilJava2D.drawSelectPoint(true, null, g, b, param, pointSize, affineTransform)
        	)
        		
        	{
        		return true;
        	}
        	else return false;
        }
        else // If the functions is only called to draw the selectCircles
        {
	        RvUtilJava2D.drawSelectPoint(true, null, g, a, param, pointSize, affineTransform);
	        RvUtilJava2D.drawSelectPoint(true, null, g, b, param, pointSize, affineTransform);
        }
        
        // Plain drawing always reports no hover.
        return false;
        
	}
	
	/** Arrow-Specifics. <br />
	 * Applies <em>m_transform</em> on the point.
	 * @param point the point to transform
	 * @return the point which has previously been transformed
	 */
	private Point2D getTransformedPoint(Point2D point)
	{
		// Simple check to prevent any unwanted error with AffineTransform
		if(point != null)
			return m_transform.transform(point, null);
		else
			return point;
	}

	@Override
	public boolean isFinished() { if(m_i_end != null) return true; else return false; }


	@Override
	public ToolProperties getType() { return ToolProperties.ARROWS; }

	/**
	 * Only a finished arrow can be selected, and only after a draw has filled the cached
	 * transformed points.
	 */
	@Override
	public boolean amIConcernedByClick() 
	{
		if(!isFinished()) return false;
		
		Rectangle2D mouseSelectionArea = m_parent.getMouseSelectionArea();
		// Returning false when rect is null because ToolSelect doesn't have acces to the parent
		if(mouseSelectionArea == null) return false;
		
		// Checking the arrow line against the selection area
		for(double compt = -m_thickness; compt < m_thickness ; compt++)
		{
			// Every pass builds the same line, so the thickness range does not widen the hit area.
			Line2D l = new Line2D.Double(m_transformedStart, m_transformedEnd);
			
			if(l.intersects(mouseSelectionArea))
			{
				return true;
			}
		}
		return false;
		
	}
	
	
}
