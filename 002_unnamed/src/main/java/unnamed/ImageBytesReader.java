package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.jogamp.java3d.Texture;

/** Reads, writes, scales and crops images, mostly through 001 RvUtilImage. The readers give null and the writers false on failure. */
public final class ImageBytesReader {

	private ImageBytesReader() {
	}

	/** Loads the OpenCV native library, once. */
	public static void init() {
		util.images.RvUtilImage.initOCV();
	}

	public static BufferedImage read(File file) {
		return util.images.RvUtilImage.load(file);
	}

	public static BufferedImage read(Path path) {
		return read(path.toFile());
	}

	public static BufferedImage readFile(String path) {
		return read(new File(path));
	}

	public static BufferedImage readUrl(URL url) {
		return util.images.RvUtilImage.load(url);
	}

	public static byte[] readImageBytes(String path) {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			Log.logger.error(Log.describe(e));
			return null;
		}
	}

	/** The pixels of the whole image in the transfer form of its raster (see Raster.getDataElements). */
	public static Object getDataElements(BufferedImage image) {
		return image.getRaster().getDataElements(0, 0, image.getWidth(), image.getHeight(), null);
	}

	public static BufferedImage toBufferedImage(byte[] bytes) {
		try (InputStream in = new ByteArrayInputStream(bytes)) {
			return ImageIO.read(in);
		} catch (IOException | NullPointerException e) {
			return null;
		}
	}

	/** The size of the image in the file, read from its header only; null when unreadable. */
	public static Dimension readSize(File file) {
		return util.images.RvUtilImage.getImageSize(file);
	}

	public static Dimension readDimension(File file) {
		return readSize(file);
	}

	public static boolean write(BufferedImage image, File file, ImageFormat format) {
		return util.images.RvUtilImage.saveImage(image, file, util.images.ImageFileExt.valueOf(format.name()));
	}

	public static boolean write(BufferedImage image, Path path, ImageFormat format) {
		return write(image, path.toFile(), format);
	}

	public static boolean writeFile(BufferedImage image, File file, ImageFormat format) {
		return write(image, file, format);
	}

	public static boolean writeImage(BufferedImage image, Path path, ImageFormat format) {
		return write(image, path.toFile(), format);
	}

	public static boolean saveImage(BufferedImage image, String path, ImageFormat format) {
		return write(image, new File(path), format);
	}

	/** The image as TYPE_INT_RGB, the image itself if already so. */
	public static BufferedImage convert(BufferedImage image) {
		return util.images.RvUtilImage.convertToRGB(image);
	}

	/** A copy of the image of the given type, drawn over white unless the alpha is kept. */
	public static BufferedImage convert(BufferedImage image, boolean keepAlpha, int type) {
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), type);
		Graphics2D g = out.createGraphics();
		g.drawImage(image, 0, 0, keepAlpha ? null : Color.WHITE, null);
		g.dispose();
		return out;
	}

	public static BufferedImage crop(BufferedImage image, int x, int y, int w, int h) {
		return util.images.RvUtilImage.getSubimage(image, x, y, w, h);
	}

	public static BufferedImage subimage(BufferedImage image, int x, int y, int w, int h) {
		return crop(image, x, y, w, h);
	}

	public static BufferedImage resize(BufferedImage image, int width, int height) {
		return util.images.RvUtilImage.getResizedImage_FB(image, width, height);
	}

	/** The image scaled to the size; quality 0 is fast, above it smooth. */
	public static BufferedImage resizeWithQuality(BufferedImage image, int width, int height, int quality) {
		int type = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();
		BufferedImage out = new BufferedImage(width, height, type);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				quality > 0 ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g.drawImage(image.getScaledInstance(width, height, quality > 0 ? Image.SCALE_SMOOTH : Image.SCALE_FAST), 0, 0, null);
		g.dispose();
		return out;
	}

	/** The size within a square of the given side keeping the proportions. */
	public static Dimension scaleToFit(int width, int height, int size) {
		double f = Math.min((double) size / width, (double) size / height);
		return new Dimension(Math.max(1, (int) Math.round(width * f)), Math.max(1, (int) Math.round(height * f)));
	}

	/** The image scaled down, keeping its proportions, so that no side exceeds the size; the image itself if it fits. */
	public static BufferedImage scale(BufferedImage image, int size) {
		if (image == null) {
			return null;
		}
		return util.images.RvUtilImage.getImageConstrainedSize(image, size);
	}

	/** A Java 3D texture of the image. */
	public static Texture toTexture(BufferedImage image) {
		return util.images.RvUtilImage.imageToTexture(image);
	}

	/** The grey level (luma, 0 to 255) of a colour. */
	public static int toGray(int red, int green, int blue) {
		return (int) Math.round(0.299 * red + 0.587 * green + 0.114 * blue);
	}

	/** A colour from blue (0) through green to red (1) for a value in [0, 1]. */
	public static Color colorFor(double value) {
		float v = (float) Math.max(0, Math.min(1, value));
		return Color.getHSBColor((1 - v) * 2f / 3f, 1f, 1f);
	}

	/** The size within a box keeping the proportions. */
	public static Dimension scaleToFit(int width, int height, Dimension box) {
		double f = Math.min((double) box.width / width, (double) box.height / height);
		return new Dimension(Math.max(1, (int) Math.round(width * f)), Math.max(1, (int) Math.round(height * f)));
	}

	/** The opacity of the colour as a byte value, 0 (clear) to 255 (opaque). */
	public static int toByteCount(Color color) {
		return color.getAlpha();
	}

	/** The grey level (0-255) of a packed RGB colour. */
	public static int toIndex(int rgb) {
		return util.images.RvUtilImage.rgbToGrey(rgb);
	}
}
