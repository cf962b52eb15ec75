/*
 * A text annotation tool keeps a string typed key by key, an anchor point fixed by the first
 * click, and colours and size that it pulls from and pushes back to its ScreenshotManager parent.
 * draw maps the anchor through the view transform, or maps the current mouse position if there is
 * no anchor yet. It scales the font by the transform's x scale and draws the text on several
 * lines, wrapped at the parent's width. draw also stores the transform and the mapped anchor,
 * which drawSelectionCircles and amIConcernedByClick then read, so draw must run before either of
 * them.
 */
package welrovik;

import inout.ScreenshotManager;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

import tuples.Points;

import util.graphics.RvParamDraw2D;
import util.graphics.RvUtilJava2D;

public class Texts implements WelroVik.MouseWelroVik
{
	/**
	 * Starts empty, so confirm returns false until at least one character has been added.
	 */
	String m_text = "";
	
	private Point2D m_mousePos;
	/**
	 * Stays null until acceptClick or set is called; while it is non-null, isFinished returns
	 * true.
	 */
	public Point2D m_clickedPosition;

	private Hashtable<TextAttribute, Object> m_textAttributes = new Hashtable<TextAttribute, Object>();


	private ScreenshotManager  m_parent;
	private int m_textSize = 15;
	private Color m_chosenColor = Color.WHITE;
	private Color m_chosenBackgroundColor = Color.BLACK;
	/**
	 * Only draw writes this; getTransformedPoint dereferences it for any non-null point, so it
	 * needs a prior draw.
	 */
	private AffineTransform m_transform;
	/**
	 * Null after a draw that had no clicked position, in which case amIConcernedByClick returns
	 * false.
	 */
	private Point2D m_transformedPosition;
	

	
	public Texts(ScreenshotManager parent) 
	{
		m_parent = parent;
	}
	
	public boolean confirm()
	{
		return !m_text.equals("");
	}


	@Override
	public void setCurrentMousePosition(Point2D currentPosition)	{
		m_mousePos = currentPosition;
	}




	@Override
	public void updateProperties() 
	{
		if(m_parent != null)
		{
			m_chosenColor = m_parent.getChosenColor();
			m_chosenBackgroundColor = m_parent.getChosenBackgroundColor();
			m_textSize = m_parent.getTextSize();
		}
	}

	public void set(String labelName, Point2D position, Color frontColor, Color bgColor) 
	{
		m_text = labelName;
		// Cloned so that later changes to the caller's point do not move the label.
		m_clickedPosition = (Point2D)position.clone();
		m_chosenColor = frontColor;
		m_chosenBackgroundColor = bgColor;
	}	

	
	@Override
	public int getPreferredCursor() {
		return Cursor.TEXT_CURSOR;
	}


	@Override
	public void updateParentWithProperties() 
	{
		if(m_parent != null)
		{
			m_parent.setChosenColor(m_chosenColor);
			m_parent.setChosenBackgroundColor(m_chosenBackgroundColor);
			m_parent.setTextSize(m_textSize);
		}
	}

	@Override
	public void draw(Graphics g, AffineTransform affineTransform, boolean isSelected) 
	{
		if(m_clickedPosition == null && m_mousePos == null)
			return;
		
		// Wrap width is the parent's width in screen pixels, so the zoom does not change it.
		float breakWidth = m_parent.getWidth();
		m_transform = affineTransform;
		m_transformedPosition = getTransformedPoint(m_clickedPosition);
		
		//Scale the text size, with a minimum of 10
		double thickness = m_textSize * affineTransform.getScaleX();
		// For example, size 15 at scale 0.5 gives 7.5, which is raised to 10, while scale 2 gives
		// 30.
		if(thickness < 10)
			thickness = 10;
		
		String m_police = "Sans Serif";
		
		//Set attributes of the text
		m_textAttributes.put(TextAttribute.FAMILY, m_police);
		m_textAttributes.put(TextAttribute.FOREGROUND, m_chosenColor);
		m_textAttributes.put(TextAttribute.BACKGROUND, m_chosenBackgroundColor);
		m_textAttributes.put(TextAttribute.SIZE, thickness);
		
		// Before the first click, the text is drawn at the mouse position so it follows the
		// cursor.
		if(m_transformedPosition == null)
			RvUtilJava2D.drawTextMultiline((Graphics2D)g,m_text,ScreenshotManager.convertFromPoint2DToPoint2d(getTransformedPoint(m_mousePos)),breakWidth, m_textAttributes );
		else
			RvUtilJava2D.drawTextMultiline((Graphics2D)g,m_text,ScreenshotManager.convertFromPoint2DToPoint2d(m_transformedPosition),breakWidth, m_textAttributes );
		
		if(isSelected)
		{
			this.drawSelectionCircles((Graphics2D)g, affineTransform, false);
		}
	}

	@Override
	public boolean drawSelectionCircles(Graphics2D g, AffineTransform affineTransform, boolean isChekingForSelection) 
	{
    	// Draws the selection marker half transparent over the image.
    	Composite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f);
    	RvParamDraw2D param = new RvParamDraw2D(Color.GREEN,Color.BLACK,null,new BasicStroke(1),composite , null, null);
    	float pointSize = 15;

		// Reads the position stored by the last draw call rather than recomputing it from
		// m_clickedPosition.
		Points.Point2f point = new Points.Point2f((float)m_transformedPosition.getX(), (float)m_transformedPosition.getY());

		
		// Only the checking mode passes on the result of drawSelectPoint; plain drawing always
		// returns false.
		if(isChekingForSelection)
		{
			return RvUtilJava2D.drawSelectPoint(true, null, g, point, param, pointSize, affineTransform);
		}
		else
		{//Just draw the point
				RvUtilJava2D.drawSelectPoint(true, null, g, point, param, pointSize, affineTransform);
			return false;
		}
	}







	private Point2D getTransformedPoint(Point2D point)
	{
		// A null input comes back as null without touching m_transform.
		if(point != null)
			return m_transform.transform(point, null);
		else 
			return point;
	}
	

	@Override
	public boolean isFinished() 
	{
		if(m_clickedPosition != null)
			return true;
		
		return false;
	}

	@Override
	public ToolProperties getType() 
	{
		return ToolProperties.TEXTS;
	}


	public void writeText(char keyChar) 
	{
		m_text = "" + m_text + keyChar;
	}
	
	public void deleteLetter()
	{
		if(m_text.length() > 0)
			m_text = m_text.substring(0,m_text.length()-1);
	}
	
	@Override
	public void acceptClick(Point2D where) 
	{
		// Only the first click anchors the text, but every click still calls initAnnotation on the
		// parent.
		if(m_clickedPosition == null)
			m_clickedPosition = where;
		
		m_parent.initAnnotation(getType());
	}

	@Override
	public boolean amIConcernedByClick() 
	{
		// Stays false until the text has been placed and drawn at least once.
		if(! this.isFinished() || m_transformedPosition == null)
			return false;
	
		
		//This rectangle is drawn relative to the screen, I do not use into account the scale	
	
		Rectangle2D mouseSelectionArea = m_parent.getMouseSelectionArea();
		
		//Create bounding box for the text
		Graphics2D g = (Graphics2D)m_parent.getGraphics();
		// The box size is measured with the parent graphics' current font, so it does not follow
		// m_textSize or the zoom.
		Font font = g.getFont();
		int widthTextLayout = (int)RvUtilJava2D.getWidthTextLayout(g, m_text, font);
		int heightTextLayout = (int)RvUtilJava2D.getHeightTextLayout(g, m_text, font);
		// The box's top-left corner is the mapped anchor.
		Rectangle2D textBB = new Rectangle2D.Double(m_transformedPosition.getX(), m_transformedPosition.getY(), widthTextLayout, heightTextLayout);
		if((mouseSelectionArea != null) && (textBB.intersects(mouseSelectionArea) || textBB.contains(mouseSelectionArea)))
			return true;
		
		return false;
	}




	public boolean consumeEvent(KeyEvent e) 
	{
		char keyChar = e.getKeyChar();
		
		// Backspace, Enter and Space are matched by key code before the character test, and each
		// returns true.
		if(e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
		{
			deleteLetter();
			return true;
		}
		else if(e.getKeyCode() == KeyEvent.VK_ENTER)
		{
			m_text = m_text + "\n";
			return true;
		}
		else if(e.getKeyCode() == KeyEvent.VK_SPACE)
		{
			m_text = m_text + " ";
			return true;
		}
		else if(Character.isDefined(keyChar))
		{
			writeText(keyChar);
			return true;
		}
		return false;
	}

	public void setTextSize(int size) {
		m_textSize = size;
	}
}
