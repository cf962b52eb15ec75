package unnamed;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

/**
 * A filter value of a block reader; saves filtered images.
 */
public class ImageSaver {

	/**
	 * Writes the image to the path in the format.
	 */
	public static boolean save(Path path, BufferedImage image, ImageFormat format) {
		return ImageBytesReader.write(image, path, format);
	}
}
