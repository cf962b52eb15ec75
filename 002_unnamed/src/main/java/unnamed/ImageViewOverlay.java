/*
 * Abstract overlay that draws a single image at its natural size, at a position the subclass
 * supplies through locate. paintOverlay skips drawing when locate returns null and returns false
 * in both cases. isTarget reports the visible flag, which starts true, so a hidden overlay is not
 * treated as a target.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;

public abstract class ImageViewOverlay implements Listener {

	protected boolean visible;
	public void setVisible(boolean value) {
		visible = value;
	}
	public ImageViewOverlay(Image image) {
		this.image = image;
		visible = true;
	}
	@Override
	public boolean paintOverlay(Graphics2D graphics, ViewType view, BaseViewPanel mainView) {
		Point location = locate(mainView);
		if(location == null){
			return false;
		}
		Image image = getImage();
		Dimension size = sizeOf(image);
		int left = location.x;
		int right = left + size.width;
		int top = location.y;
		int bottom = top + size.height;
		// The source rectangle is the whole image, so it is drawn unscaled; a 32x16 image at
		// (10,20) fills (10,20) to (42,36).
		graphics.drawImage(image, left, top, right, bottom, 0, 0, size.width, size.height, null);
		return false;
	}
	
	/**
	 * A null image measures 0x0; AWT getWidth and getHeight return -1 while the size is not yet
	 * known.
	 */
	protected static Dimension sizeOf(Image image){
		return image != null ? new Dimension(image.getWidth(null), image.getHeight(null)) : new Dimension(0,0);
	}

	@Override
	public boolean isTarget(BaseViewPanel view) {
		return visible;
	}
	
	/**
	 * Returning null from locate suppresses drawing for that paint.
	 */
	protected abstract Point locate(BaseViewPanel view);
	
	protected Image getImage() {
		return image;
	}
	
	protected void setImage( Image value ) {
		this.image = value;
	}

	private Image image = null;
}
