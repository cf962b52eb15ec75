/*
 * Draws an image next to the mouse in RvPanel overlays, with each instance limited to the panels
 * accepted by a predicate given at construction. The base class places the image at the mouse
 * position, pulled back so it stays inside the canvas, and takes the image from the inherited
 * buffer or, when that is empty, from the subclass's render(). Img shows an image supplied by the
 * caller, while Text draws a string into a buffered image and clears that buffer whenever the
 * text, width or size changes. Activating registers the annotation with the application state
 * captured at construction.
 */
package util.cursor;

import app.appstate.RvAppState;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.function.Predicate;

import util.graphics.RvUtilJava2D;

import view.gen.RvImageOverlayContributor;
import view.gen.RvPanel;

public abstract class RvCursorAnnotation extends RvImageOverlayContributor
{
	private final Predicate<RvPanel>									m_filter;	
	private final RvAppState 												m_appstate;

	/**
	 * The application state is read once here; if it is null, setActive only changes the inherited
	 * flag.
	 */
	protected RvCursorAnnotation(Predicate<RvPanel> filter)
	{
		super(null);
		m_filter = filter;
		m_appstate = RvAppState.getCurrent();
	}

	public RvCursorAnnotation(RvPanel panel)
	{
		// Active only on this exact panel instance, compared by reference.
		this(p -> p == panel);
	}

	public RvCursorAnnotation(RvAppState.FrameType panelType)
	{
		this(p -> p.frameType() == panelType);
	}
	
	public RvCursorAnnotation()
	{
		this(p -> true);
	}

	/**
	 * Drawing position should consider mouse position, canvas size
	 */
	private final Point getDrawPosition(Point mousePosition, Dimension canvasDim)
	{
		if(mousePosition == null)
			return null;

		Dimension myDim = getSize();
		Point ret = new Point();
		// Clamping keeps the image's right and bottom edges inside the canvas: with a canvas 800
		// wide, an image 120 wide and the mouse at x=750, x becomes 680. An image larger than the
		// canvas gives a negative coordinate.
		ret.x = Math.min(mousePosition.x, canvasDim.width - myDim.width);
		ret.y = Math.min(mousePosition.y, canvasDim.height - myDim.height);

		return ret;
	}

	protected Dimension getSize()
	{
		return getDimension(getImage());
	}
	
	@Override
	protected Point getDrawPosition(RvPanel p)
	{
		// Returns null whenever the panel reports no valid mouse position.
		return p.isValidMousePosition() ? getDrawPosition(p.getMousePosition(), p.getSize()) : null;
	}
	
	@Override
	protected Image getImage()
	{
		Image bufferImage = super.getImage();
		if(bufferImage == null)
			return render();
		else
			return bufferImage;
	}
	
	protected abstract Image render();

	@Override
	public boolean isActive(RvPanel panel)
	{
		return m_filter.test(panel);
	}
	
	@Override
	public void setActive(boolean value)
	{
		// Acts only on a real change, so repeated calls do not register twice; deactivating
		// removes all cursor annotations from the application state, not only this one.
		if(value != m_isActive)
		{
			super.setActive(value);
			if(m_appstate != null)
			{
				if(value)
					m_appstate.annotateCursor(this);
				else
					m_appstate.removeCursorAnnotations();
			}
		}
	}
	
	// ===============================================

	public static class Img extends RvCursorAnnotation
	{
		private Image m_img;
		
		public Img(Image img)
		{
			setImage(img);		
		}

		@Override
		protected Image render()
		{
			// getImage is overridden below to return m_img, so this never reaches the base
			// getImage and cannot loop back into render.
			return getImage();
		}
		
		@Override
		public Image getImage()
		{
			return m_img;
		}
		
		public void setImage(Image img)
		{
			m_img = img;
		}
	}
	
	// ===============================================
	
	public static class Text extends RvCursorAnnotation
	{
		private String m_text;
		private int m_maxWidth;
		private int m_textSize;
		
		private Color m_foreColor = Color.BLACK;
		private Color m_shadowColor = Color.RED.brighter();

		public Text(String text, int maxWidth, int textSize)
		{
			setText(text);
			setMaxWidth(maxWidth);
			setTextSize(textSize);
		}

		@Override
		protected Image render()
		{
			BufferedImage i = RvUtilJava2D.text2Image(getText(), getMaxWidth(), getTextSize(), getForeColor(), getShadowColor());
			// Stores the result as the buffer that the base getImage checks first, so later draws
			// reuse it until a setter clears it.
			setBufferImage(i);
			return getImage();
		}

		private Color getShadowColor()
		{
			return m_shadowColor;
		}

		private Color getForeColor()
		{
			return m_foreColor;
		}
		
		public String getText()
		{
			return m_text;
		}
		
		public void setText(String text)
		{
			m_text = text;
			// Clearing the buffer makes the next getImage call render again with the new text.
			setBufferImage(null);
		}
		
		public int getMaxWidth()
		{
			return m_maxWidth;
		}
		
		public void setMaxWidth(int maxWidth)
		{
			m_maxWidth = maxWidth;
			setBufferImage(null);
		}
		
		public int getTextSize()
		{
			return m_textSize;
		}
		
		public void setTextSize(int textSize)
		{
			m_textSize = textSize;
			setBufferImage(null);
		}
		
		public void setForeColor(Color foreColor)
		{
			m_foreColor = foreColor;
		}
		
		public void setShadowColor(Color shadowColor)
		{
			m_shadowColor = shadowColor;
		}
	}
}
