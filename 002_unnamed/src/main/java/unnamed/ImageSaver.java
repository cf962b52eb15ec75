package unnamed;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

/**
 * Saves an image to a path in a given format.
 */
public class ImageSaver {

	/**
	 * Writes the image to the path in the format.
	 */
	public static boolean save(Path path, BufferedImage image, ImageFormat format) {
		return ImageBytesReader.write(image, path, format);
	}
}
