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
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import tuples.Points;

import util.Rv_DefaultColors;
import util.graphics.RvParamDraw2D;
import util.graphics.RvUtilJava2D;

/**
 * Ellipse fitted inside the box spanned by the two clicks, or by the first click and the mouse
 * while it is unfinished.
 */
public class Circles extends AnnotationWith2Clicks
{
	/**
	 * Might come really handy
	 */
	private ScreenshotManager 	m_parent;
	
	/**
	 * The initial fill is black with an alpha of 3 out of 255, so it is almost transparent.
	 */
	private Color 	m_myFillColor = new Color(0, 0, 0, 3);
	private Color 	m_myEdgeColor = Rv_DefaultColors.Orange;
	
	// TODO select arrow type before drawing.
	double m_arrowHeight = 5, m_arrowWidth = 5;
	boolean m_bArrow1 = false, m_bArrow2 = true;
	
	private Point2D	m_mousePos 		= null;

	private int 		m_thickness;
	private Point2D[] m_calculatedPoints 	= new Point2D[2];
	
	/**
	 * @param parent is kept for later usages. Pretty useless imo.
	 */
	public Circles(ScreenshotManager parent)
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
			m_myFillColor = m_parent.getChosenBackgroundColor(); 
			m_myEdgeColor = m_parent.getChosenColor();
			m_thickness = m_parent.getThickness();
		}
	}
	
	@Override
	public void updateParentWithProperties() 
	{ 
		if(m_parent != null)
		{
			m_parent.setChosenColor(m_myEdgeColor);
			m_parent.setChosenBackgroundColor(m_myFillColor);
			m_parent.setLineThickness(m_thickness);
		}
	}

	@Override
	public void draw(Graphics g, AffineTransform affineTransform, boolean isSelected) 
	{
		// Until the first click there is nothing to draw.
		if(m_i_start == null) return;
		
		Point2D localEnd = m_mousePos;
		
		
		Stroke hedgeStroke = new BasicStroke((float)(m_thickness * affineTransform.getScaleX()));
		
		// Also refreshes m_calculatedPoints, which the selection handles and hit test read later.
		if(calculateOrInvertPoints(localEnd, affineTransform))
		{
			// Computing ellipse width and height
			int width = (int)(m_calculatedPoints[1].getX() - m_calculatedPoints[0].getX());
			int height = (int)(m_calculatedPoints[1].getY() - m_calculatedPoints[0].getY());
			
			// Defining the ellipse
			Ellipse2D ellipse = new Ellipse2D.Double(
				m_calculatedPoints[0].getX(),
				m_calculatedPoints[0].getY(),
				width,
				height
			);
			
			// Drawing the ellipse
			RvUtilJava2D.drawEllipse(
				(Graphics2D)g,
				ellipse,
				m_myEdgeColor,
				hedgeStroke,
	        	m_myFillColor,
				true,
				true,
				null
			);
			
			// If the annotation has been selected
			if(isSelected && isFinished())
			{
				drawSelectionCircles((Graphics2D) g, affineTransform, false);
			}
		}
		
	}
	/**
	 * Draws or hit-tests the four corners of the ellipse's bounding box, as last computed by draw.
	 */
	@Override
	public boolean drawSelectionCircles(Graphics2D g, AffineTransform affineTransform, boolean isChekingForSelection) 
	{
		if(g == null) return false;
		
		// Defining draw parameters for selectBoxes
		Composite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
        float pointSize = 15;
        RvParamDraw2D param = new RvParamDraw2D(	Color.GREEN,
												Color.BLACK, 
												null,
												new BasicStroke(1.0f),
												composite, null, null);
        
        // Corners of the bounding box of the ellipse
        Points.Point2f topLeft 	= new Points.Point2f((float) m_calculatedPoints[0].getX(), (float) m_calculatedPoints[0].getY());
        Points.Point2f topRight 	= new Points.Point2f((float) m_calculatedPoints[1].getX(), (float) m_calculatedPoints[0].getY());
        Points.Point2f bottomRight = new Points.Point2f((float) m_calculatedPoints[1].getX(), (float) m_calculatedPoints[1].getY());
        Points.Point2f bottomLeft 	= new Points.Point2f((float) m_calculatedPoints[0].getX(), (float) m_calculatedPoints[1].getY());
        
        // If in the function was called from ToolSelect to check which AreaCircles is being hovered by the mouse
        if(isChekingForSelection)
        {
        	if(
        		RvUtilJava2D.drawSelectPoint(true, null, g, topLeft, param, pointSize, affineTransform)
        		|| RvUtilJava2D.drawSelectPoint(true, null, g, topRight, param, pointSize, affineTransform)
        		|| RvUtilJava2D.drawSelectPoint(true, null, g, bottomRight, param, pointSize, affineTransform)
        		|| RvUtilJava2D.drawSelectPoint(true, null, g, bottomLeft, param, pointSize, affineTransform)
        	)
        		
        	{
        		return true;
        	}
        	else return false;
        }
        else // If the functions is only called to draw the selectCircles
        {
	        RvUtilJava2D.drawSelectPoint(true, null, g, topLeft, param, pointSize, affineTransform);
	        RvUtilJava2D.drawSelectPoint(true, null, g, topRight, param, pointSize, affineTransform);
	        RvUtilJava2D.drawSelectPoint(true, null, g, bottomRight, param, pointSize, affineTransform);
	        RvUtilJava2D.drawSelectPoint(true, null, g, bottomLeft, param, pointSize, affineTransform);
        }
        
        return false;
        
	}
	
	/** Circles-Specifics. <br />
	 * Transforms <em>m_i_start</em> and <em>m_i_end</em> (or <em>localEnd</em> while <em>m_i_end</em> is null)
	 * with 'transform' and stores the min and max corners in <em>m_calculatedPoints</em>.
	 * @param localEnd
	 * @param transform
	 * @return true if the <code>start point is not null</code>
	 */
	private boolean calculateOrInvertPoints(Point2D localEnd, AffineTransform transform)
	{
		// With no start point the previous corners are left untouched.
		if(m_i_start != null)
		{
			Point2D m_transformedStart 	= transform.transform(m_i_start, null);
			// m_mousePos is used as the end while the second click is missing; it must be non-null
			// at that point.
			Point2D m_transformedEnd = (m_i_end == null) ? transform.transform(localEnd, null) : transform.transform(m_i_end, null);
			
			
			// Normalizing to min and max corners lets the user drag in any direction and still get
			// a positive width and height.
			m_calculatedPoints[0] = new Point2D.Double(
					Math.min(m_transformedStart.getX(), m_transformedEnd.getX()),
					Math.min(m_transformedStart.getY(), m_transformedEnd.getY()));
			m_calculatedPoints[1] = new Point2D.Double(
					Math.max(m_transformedStart.getX(), m_transformedEnd.getX()),
					Math.max(m_transformedStart.getY(), m_transformedEnd.getY()));
			
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isFinished() { if(m_i_end != null) return true; else return false; }


	@Override
	public ToolProperties getType() { return ToolProperties.CIRCLES; }

	/**
	 * Selection hits only when the selection area straddles the outline; an area lying fully
	 * inside the ellipse does not count.
	 */
	@Override
	public boolean amIConcernedByClick() 
	{
		// Both corners are null until the first draw with a start point.
		if(m_calculatedPoints[0] == null || m_calculatedPoints[1] == null ) return false;
		
		Rectangle2D mouseSelectionArea = m_parent.getMouseSelectionArea();
		// Returning false when rect is null because ToolSelect doesn't have acces to the parent
		if(mouseSelectionArea == null) return false;
		
		double width = 			(int)(m_calculatedPoints[1].getX() - m_calculatedPoints[0].getX());
		double height = 			(int)(m_calculatedPoints[1].getY() - m_calculatedPoints[0].getY());
					
		
		// An ellipse which defines the area we're looking to check
		Ellipse2D e = new Ellipse2D.Double(
			m_calculatedPoints[0].getX(),
			m_calculatedPoints[0].getY(),
				width, height
		);
		// Checking if the ellipse outline crosses the selection area (intersects it without containing it)
		if(e.intersects(mouseSelectionArea)
			&& !e.contains(mouseSelectionArea))
		{
			return true;
		}
		else
		{
			return false;
		}
		
	}

	
}
