package unnamed;

import java.awt.image.BufferedImage;

/**
 * The bounding image of an item on one side: the image of the points around the item and its size
 * along the U axis of the item's frame (so size / width is the size of a pixel).
 */
public class ImageProps {

	public double size;
	private final BufferedImage image;

	public ImageProps(BufferedImage image, double size) {
		this.image = image;
		this.size = size;
	}

	public BufferedImage getImage() {
		return image;
	}
}
