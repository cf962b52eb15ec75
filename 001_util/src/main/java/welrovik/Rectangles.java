package welrovik;

import app.appstate.RvAppState;

import inout.ScreenshotManager;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import tuples.Points;

import util.Rv_DefaultColors;
import util.graphics.RvParamDraw2D;
import util.graphics.RvUtilJava2D;

/**
 * Allow to draw filled rectangle
 */

public class Rectangles extends AnnotationWith2Clicks
{
	/**
	 * Owner that supplies the chosen colors, thickness and the mouse selection area. It may be
	 * null, in which case property syncing is skipped, but amIConcernedByClick dereferences it
	 * without a check.
	 */
	private ScreenshotManager m_parent;
	/** Color filling the rectangle */
	private Color m_myFillColor = new Color(0,0,0,3);
	/** color of each edge drawing */
	private Color m_myEdgeColor = Rv_DefaultColors.Orange;
		
	/** height of an arrow head */
	double m_arrowHeight = 5;
	/** thickness of the edges */
	int m_thickness = 1;
	
	/** arrow flags for each end */
	boolean m_bArrow1 = false, m_bArrow2 = true;
	
	/** current mouse position, used while the rectangle is not finished */
	private Point2D m_mousePos = null;
	
	/** calculated value */
	private Point2D[] m_calculatedPoints = new Point2D[2];	

	
	
	/**
	 * Start and end points are inherited fields set elsewhere; until m_i_start is set nothing is
	 * drawn.
	 */
	public Rectangles(ScreenshotManager parent)
	{
		m_parent = parent;
	}
	
	
	
	@Override
	public void setCurrentMousePosition(Point2D currentPosition)
	{
		// Only used as the moving corner while m_i_end is still null, so the preview follows the
		// mouse.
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
			m_parent.setChosenBackgroundColor(m_myFillColor);
			m_parent.setChosenColor(m_myEdgeColor);
			m_parent.setLineThickness(m_thickness);
		}
	}



	@Override
	public void draw(Graphics g, AffineTransform affineTransform, boolean isSelected)
	{
		if(g instanceof Graphics2D)
		{
			Graphics2D g2 = (Graphics2D)g;
			if(m_i_start == null)
				return;
			Point2D localEnd = m_mousePos;
			
			RvAppState.DrawingStyle ds = RvAppState.DrawingStyle.FILLED_AND_HEDGE;
			Stroke fillStroke = null;
			// Stroke width follows the horizontal zoom only, e.g. thickness 2 at scale 1.5 gives a
			// 3 pixel edge.
			Stroke edgeStroke = new BasicStroke((float)(m_thickness * affineTransform.getScaleX()));
	    	Composite fillComposite = null;
	    	Composite hedgeComposite = null;
						
			// Fills m_calculatedPoints in screen coordinates; both corners are then ordered so
			// width and height are never negative.
			if(this.calculateOrInvertPoints(localEnd, affineTransform))
			{
				// Cast truncates toward zero, so a 10.8 pixel span draws as 10.
				int width = (int) (m_calculatedPoints[1].getX() - m_calculatedPoints[0].getX());
				int height = (int) (m_calculatedPoints[1].getY() - m_calculatedPoints[0].getY());
								
				RvUtilJava2D.drawRectangle(g2, ScreenshotManager.convertFromPoint2DToPoint2d(m_calculatedPoints[0]), width,height, ds, m_myFillColor, m_myEdgeColor, fillStroke, edgeStroke, fillComposite, hedgeComposite);
				
				// Corner handles only appear once the second click fixed the end point.
				if(isSelected && this.isFinished())
				{
					this.drawSelectionCircles(g2, affineTransform, false);
				}
			}	
		}
	}




	@Override
	public boolean drawSelectionCircles(Graphics2D g, AffineTransform affineTransform,boolean isChekingForSelection) 
	{
    	if(g == null)
    		return false;
    	
    	// Handles are half transparent green with a black one pixel outline, 15 units wide.
    	Composite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f);
    	RvParamDraw2D param = new RvParamDraw2D(Color.GREEN,Color.BLACK,null,new BasicStroke(1),composite , null, null);
    	float pointSize = 15;
    	
		Points.Point2f topLeft = new Points.Point2f((float)m_calculatedPoints[0].getX(), (float)m_calculatedPoints[0].getY());
		Points.Point2f topRight = new Points.Point2f((float)m_calculatedPoints[1].getX(), (float)m_calculatedPoints[0].getY());
		Points.Point2f bottomRight = new Points.Point2f((float)m_calculatedPoints[1].getX(), (float)m_calculatedPoints[1].getY());
		Points.Point2f bottomLeft = new Points.Point2f((float)m_calculatedPoints[0].getX(), (float)m_calculatedPoints[1].getY());
		

		
		// In checking mode the corners are tested in order top-left, top-right, bottom-right,
		// bottom-left and the first hit wins.
		if(isChekingForSelection)
		{
			//If selected return immediately, don't check the next (=don't draw circle)
			if(RvUtilJava2D.drawSelectPoint(true, null, g, topLeft, param, pointSize, affineTransform))
				return true;
			else if(RvUtilJava2D.drawSelectPoint(true, null, g, topRight, param, pointSize, affineTransform))
				return true;
			else if(RvUtilJava2D.drawSelectPoint(true, null, g, bottomRight, param, pointSize, affineTransform))
				return true;
			else if(RvUtilJava2D.drawSelectPoint(true, null, g, bottomLeft, param, pointSize, affineTransform))
				return true;
			else
				return false;
		}
		else
		{//Just draw all points
			RvUtilJava2D.drawSelectPoint(true, null, g, topLeft, param, pointSize, affineTransform);
			RvUtilJava2D.drawSelectPoint(true, null, g, topRight, param, pointSize, affineTransform);
			RvUtilJava2D.drawSelectPoint(true, null, g, bottomRight, param, pointSize, affineTransform);
			RvUtilJava2D.drawSelectPoint(true, null, g, bottomLeft, param, pointSize, affineTransform);
			return false;
		}
	}


	/**
	 * Calculates the topLeft position of the rectangle into m_calculatedPoints[0]
	 * and the bottomRight position into m_calculatedPoints[1]
	 * this is based on the current end and begining points, given the affine transform
	 * If the end point is null, it is assumed that we are in real time update
	 * @param localEnd
	 * @param transform
	 * @return false if the calculation could not be done.
	 */
	private boolean calculateOrInvertPoints(Point2D localEnd, AffineTransform transform)
	{
		// Returns false before the first click, leaving any previous corners untouched.
		if(m_i_start != null)
		{
			Point2D m_transformedStart = transform.transform(m_i_start, null);
			Point2D m_transformedEnd;
			// With no end fixed yet, the live mouse position closes the rectangle; if it is also
			// null the transform call receives null.
			if(m_i_end == null)
			{
				m_transformedEnd = transform.transform(localEnd, null);
			}
			else
			{
				m_transformedEnd = transform.transform(m_i_end, null);
			}
							
			// Min and max per axis make dragging in any direction give the same box, e.g. start
			// (50,80) and end (10,20) give (10,20) to (50,80).
			m_calculatedPoints[0] = new Point2D.Double(Math.min(m_transformedStart.getX(), m_transformedEnd.getX()), Math.min(m_transformedStart.getY(),m_transformedEnd.getY()));
			m_calculatedPoints[1] = new Point2D.Double(Math.max(m_transformedStart.getX(), m_transformedEnd.getX()), Math.max(m_transformedStart.getY(),m_transformedEnd.getY()));
				
			return true;
		}
		return false;
	}

	
	
	@Override
	public boolean isFinished() 
	{
		if(m_i_end != null)
			return true;
		return false;
	}

	@Override
	public ToolProperties getType()
	{
		return ToolProperties.RECTANGLES;
	}

	@Override
	public boolean amIConcernedByClick() 
	{
		// Corners exist only after at least one draw, so an undrawn rectangle is never picked.
		if(m_calculatedPoints[0] == null || m_calculatedPoints[1] == null)
			return false;
		
		//This rectangle is drawn relative to the screen, I do not use into account the scale
		//Thus mouseBox will also be relative to the screen
		Rectangle2D mouseSelectionArea = m_parent.getMouseSelectionArea();
		if(mouseSelectionArea == null)
			return false;
		
		
		// Same truncation as in draw so the hit box matches the drawn box.
		double width = (int) (m_calculatedPoints[1].getX() - m_calculatedPoints[0].getX());
		double height = (int) (m_calculatedPoints[1].getY() - m_calculatedPoints[0].getY());
		Rectangle2D rect = new Rectangle2D.Double(m_calculatedPoints[0].getX(), m_calculatedPoints[0].getY(), width, height);

		//We consider that we don't get the object is the whole selection box is inside
		//In this case, the interface will pick the selectionRectangle instead.
		if(rect.intersects(mouseSelectionArea) && ! rect.contains(mouseSelectionArea))
			return true;
		
		return false;
	}
}
