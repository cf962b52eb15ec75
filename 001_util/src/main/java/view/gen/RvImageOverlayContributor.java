package view.gen;

import app.appstate.RvAppState;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;

/**
 * Transparent overlay drawn with Graphics2D using an image
 * @see RvPanel
 * @see IRvCanvasOverlayContributor
 * 
 * 
 *
 */
public abstract class RvImageOverlayContributor implements IRvCanvasOverlayContributor
{

	/**
	 * Image to be displayed
	 */
	private Image m_Image = null;

	/**
	 * This needs to be set for the overlay to work
	 */
	protected boolean m_isActive;

	/**
	 * Set the active state of the overlay
	 * ( To be used when the item is selected )
	 * 
	 * @param val
	 *
	 */
	public void setActive(boolean val)
	{
		m_isActive = val;
	}

	/**
	 * Constructor
	 * 
	 * @param bi
	 *
	 */
	public RvImageOverlayContributor(Image bi)
	{
		m_Image = bi;
		// always active = true
		m_isActive = true;
	}

	/**
	 * The overlay of the image at the draw position given
	 * for the RvPanel in use.
	 *<p>
	 * This method uses Graphics2D.drawImage
	 *<p>
	 *
	 */
	public boolean drawOverlay(Graphics2D graphics, RvAppState.FrameType type, RvPanel panel)
	{
		// Info needed :
		// > window orientation : large / small
		// > window position -- relative or fixed
		Point drawPosition = getDrawPosition(panel);

		// Subclasses return null to skip drawing, e.g. when the position cannot be computed for
		// this panel.
		if (drawPosition == null)
		{
			// No info
			return false;
		}

		// get image
		Image bufferImage = getImage();
		// get dimensions
		Dimension dims = getDimension(bufferImage);

		int dstx1, dsty1, dstx2, dsty2;
		int srcx1, srcy1, srcx2, srcy2;

		dstx1 = drawPosition.x;
		dsty1 = drawPosition.y;

		// The destination rectangle has the same size as the source, so the image is drawn
		// unscaled at drawPosition.
		dstx2 = dstx1 + dims.width;
		dsty2 = dsty1 + dims.height;

		srcx1 = 0;
		srcy1 = 0;

		srcx2 = dims.width;
		srcy2 = dims.height;

		// Paint onto graphics2D
		graphics.drawImage(bufferImage, dstx1, dsty1, dstx2, dsty2, srcx1, srcy1, srcx2, srcy2, null);

		// This always returns false, both when drawing and when skipping.
		return false;
	}

	/**
	 * Static accessor for the image dimension
	 * @param image
	 * @return Dimension
	 *
	 */
	protected static Dimension getDimension(Image image)
	{
		if (image != null)
		{
			// getWidth(null) and getHeight(null) return -1 while an image is still loading, giving
			// a negative size and an empty draw.
			return new Dimension(image.getWidth(null), image.getHeight(null));
		}
		else
		{
			// A null image gives a 0x0 size, so nothing is drawn.
			return new Dimension(0, 0);
		}
	}

	/**
	 * The following method is used to decide whether or not the overlay must be called.
	 * In this implementation, the method just returns the active state
	 *
	 */
	public boolean isActive(RvPanel panel)
	{
		return m_isActive;
	}

	/**
	 * The position where the image will be drawn
	 * @param panel
	 * @return Position
	 *
	 */
	protected abstract Point getDrawPosition(RvPanel panel);

	/**
	 *
	 * @return Image
	 *<=> m_Image
	 */
	protected Image getImage()
	{
		return m_Image;
	}

	/**
	 * set the image
	 * @param bufferImage
	 *
	 */
	protected void setBufferImage(Image bufferImage)
	{
		m_Image = bufferImage;
	}

}
