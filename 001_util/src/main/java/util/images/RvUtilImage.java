package util.images;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FilenameUtils;

import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.Texture2D;
import org.jogamp.vecmath.Point3i;

import cache.CacheManager;
import cache.DataSource;
import cache.SourceUtil;

import pov.panoramic.RvUtilPano;

import resource.ImageResource;
import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;

import util.RvUtilFile;
import util.appearance.RvTexture;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;

/**
 * Image helpers: packed ARGB pixels, loading and saving (with the crypted formats of
 * {@link ImageFileExt}), resizing and conversions.
 */
public class RvUtilImage {

	private RvUtilImage() {
	}

	/** Small images always available: a transparent, a white and an error (red) pixel */
	public enum StaticImages {
		TRANSP(0x00000000), WHITE(0xFFFFFFFF), ERROR(0xFFFF0000);

		public final BufferedImage image;
		public final RvTexture texture;

		StaticImages(int argb) {
			image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			image.setRGB(0, 0, argb);
			texture = new RvTexture(image);
		}
	}

	/** @return the extension, with its dot, of the jpeg images */
	public static String extJPG() {
		return ImageFileExt.JPG.getDotExt();
	}

	/** Header of every jpeg file (start of image marker) */
	public static final byte[] beginJPG = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF };

	/** Signature of every png file */
	public static final byte[] beginPNG = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };

	/** Channels of a packed ARGB pixel, with their bit shift */
	public enum CHANNEL {
		ALPHA(24), RED(16), GREEN(8), BLUE(0);

		private final int m_shift;

		CHANNEL(int shift) {
			m_shift = shift;
		}
	}

	/** @return the channel value of the pixel, 0..255 */
	public static int getChannel(int argb, @NotNull CHANNEL c) {
		return (argb >>> c.m_shift) & 0xFF;
	}

	/** @return the pixel with the channel replaced by the low byte of value */
	public static int setChannel(int argb, @NotNull CHANNEL c, int value) {
		return (argb & ~(0xFF << c.m_shift)) | ((value & 0xFF) << c.m_shift);
	}

	/** @return the pixel with the channel replaced by value, already in 0..255 and not checked */
	public static int setChannelFast(int argb, @NotNull CHANNEL c, int value) {
		return (argb & ~(0xFF << c.m_shift)) | (value << c.m_shift);
	}

	/** @return the colour of the rainbow scale for t: blue at 0, through green, to red at 1 */
	public static Color getRainbowColor(float t) {
		float clamped = Math.max(0f, Math.min(1f, t));
		return Color.getHSBColor((1f - clamped) * 2f / 3f, 1f, 1f);
	}

	/** Packs channels already in 0..255, without any check */
	public static int toARGBFast(int a, int r, int g, int b) {
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	/** Packs unsigned bytes */
	public static int toARGBFast(byte a, byte r, byte g, byte b) {
		return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
	}

	/** Packs channels keeping only their low byte, so signed bytes give 0..255 */
	public static int toARGB(int a, int r, int g, int b) {
		return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
	}

	/** @return the grey level (luma) of the channels, 0..255 */
	public static int rgbToGrey(int r, int g, int b) {
		return (int) (0.299 * r + 0.587 * g + 0.114 * b + 0.5);
	}

	/** @return the grey level (luma) of the packed pixel, 0..255 */
	public static int rgbToGrey(int rgb) {
		return rgbToGrey(getChannel(rgb, CHANNEL.RED), getChannel(rgb, CHANNEL.GREEN), getChannel(rgb, CHANNEL.BLUE));
	}

	/** Stream whose first bytes are replaced by a header (reading of the crypted formats) */
	public static class ReplacedInputStream extends FilterInputStream {

		private final byte[] m_header;
		private int m_pos;

		public ReplacedInputStream(InputStream in, byte[] header) {
			super(in);
			m_header = header;
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b != -1 && m_pos < m_header.length) {
				b = m_header[m_pos++] & 0xFF;
			}
			return b;
		}

		@Override
		public int read(byte[] bytes, int off, int len) throws IOException {
			int n = super.read(bytes, off, len);
			for (int i = 0; i < n && m_pos < m_header.length; i++, m_pos++) {
				bytes[off + i] = m_header[m_pos];
			}
			return n;
		}

		@Override
		public long skip(long n) throws IOException {
			long skipped = super.skip(n);
			m_pos = (int) Math.min(m_pos + skipped, m_header.length);
			return skipped;
		}

		@Override
		public boolean markSupported() {
			return false;
		}
	}

	// ---------------------------------------------------------------------------------------
	// loading

	/** @return the image of the file, null if it can't be read */
	@Nullable
	public static BufferedImage load(@NotNull File file) {
		try (InputStream in = ImageFileExt.find(file).wrap(new FileInputStream(file))) {
			return ImageIO.read(in);
		} catch (IOException e) {
			Rvlog.logError("Cannot load image " + file, e);
			return null;
		}
	}

	/**
	 * Reads an image stream of the format, converted to a type that the mode accepts.
	 *
	 * @param bCheckLarge true to refuse, before decoding, an image too large for the free memory
	 * @return the image, null if no reader knows the stream
	 */
	@Nullable
	public static BufferedImage load(@NotNull InputStream in, @NotNull ImageFileExt ext, @NotNull ImageResource.AcceptedMode mode, boolean bCheckLarge) throws IOException {
		try (ImageInputStream iis = ImageIO.createImageInputStream(ext.wrap(in))) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			if (!readers.hasNext()) {
				return null;
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(iis);
				if (bCheckLarge) {
					long bytes = 4L * reader.getWidth(0) * reader.getHeight(0);
					Runtime rt = Runtime.getRuntime();
					long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
					if (bytes > free) {
						throw new IOException("Image too large for the free memory: " + reader.getWidth(0) + "x" + reader.getHeight(0));
					}
				}
				return mode.convert(reader.read(0));
			} finally {
				reader.dispose();
			}
		}
	}

	/** @see #load(File) */
	@Nullable
	public static BufferedImage load(@NotNull Path path) {
		return load(path.toFile());
	}

	/** @see #load(File) */
	@Nullable
	public static BufferedImage load(@NotNull String filename) {
		return load(new File(filename));
	}

	/** @return the image of the resource, null if it can't be read */
	@Nullable
	public static BufferedImage load(@Nullable URL url) {
		if (url == null) {
			return null;
		}
		try (InputStream in = ImageFileExt.find(url.getPath()).wrap(url.openStream())) {
			return ImageIO.read(in);
		} catch (IOException e) {
			Rvlog.logError("Cannot load image " + url, e);
			return null;
		}
	}

	/** @return the size of the image read from its header only, null if it can't be read */
	@Nullable
	public static Dimension getImageSize(@NotNull File file) {
		try (InputStream in = new FileInputStream(file)) {
			return getImageSize(in, ImageFileExt.find(file));
		} catch (IOException e) {
			Rvlog.logError("Cannot read image size of " + file, e);
			return null;
		}
	}

	/** @return the width, height and bits per pixel of the image file, read from its header only; null if it can't be read */
	@Nullable
	public static Point3i getImageSizeDepth(@NotNull File file) {
		try (InputStream in = ImageFileExt.find(file).wrap(new FileInputStream(file));
				ImageInputStream iis = ImageIO.createImageInputStream(in)) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			if (!readers.hasNext()) {
				return null;
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(iis);
				return new Point3i(reader.getWidth(0), reader.getHeight(0), reader.getRawImageType(0).getColorModel().getPixelSize());
			} finally {
				reader.dispose();
			}
		} catch (IOException | NullPointerException e) {
			Rvlog.logError("Cannot read image size of " + file, e);
			return null;
		}
	}

	/** @return the size of the image of the stream, in the format, read from its header only */
	@Nullable
	public static Dimension getImageSize(@NotNull InputStream raw, @NotNull ImageFileExt ext) throws IOException {
		try (InputStream in = ext.wrap(raw);
				ImageInputStream iis = ImageIO.createImageInputStream(in)) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			if (!readers.hasNext()) {
				return null;
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(iis);
				return new Dimension(reader.getWidth(0), reader.getHeight(0));
			} finally {
				reader.dispose();
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// saving

	/**
	 * Saves the image in the format; a crypted format is the base format whose header is
	 * blanked. Jpeg images are saved without alpha.
	 *
	 * @return true if the file was written
	 */
	public static boolean saveImage(@NotNull BufferedImage img, @NotNull File file, @NotNull ImageFileExt format) {
		ImageFileExt base = format.base();
		if (base == ImageFileExt.UNKNOWN) {
			Rvlog.logger.error("Cannot save image " + file + ": unknown format");
			return false;
		}
		BufferedImage toWrite = base == ImageFileExt.JPG && img.getColorModel().hasAlpha() ? convertToRGB(img) : img;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (!ImageIO.write(toWrite, base.getExt(), bytes)) {
				Rvlog.logger.error("Cannot save image " + file + ": no writer for " + base);
				return false;
			}
			byte[] data = bytes.toByteArray();
			if (format.isCrypted()) {
				int n = Math.min(data.length, (base == ImageFileExt.JPG ? beginJPG : beginPNG).length);
				for (int i = 0; i < n; i++) {
					data[i] = 0;
				}
			}
			try (OutputStream out = Files.newOutputStream(file.toPath())) {
				out.write(data);
			}
			return true;
		} catch (IOException e) {
			Rvlog.logError("Cannot save image " + file, e);
			return false;
		}
	}

	/** @see #saveImage(BufferedImage, File, ImageFileExt) */
	public static boolean saveImage(@NotNull BufferedImage img, @NotNull Path path, @NotNull ImageFileExt format) {
		return saveImage(img, path.toFile(), format);
	}

	/** @see #saveImage(BufferedImage, File, ImageFileExt) */
	public static boolean saveImage(@NotNull BufferedImage img, @NotNull String filename, @NotNull ImageFileExt format) {
		return saveImage(img, new File(filename), format);
	}

	/** Saves in the format of the file extension */
	public static boolean saveImage(@NotNull BufferedImage img, @NotNull File file) {
		return saveImage(img, file, ImageFileExt.find(file));
	}

	/** Saves in the format of the file extension */
	public static boolean saveImage(@NotNull BufferedImage img, @NotNull Path path) {
		return saveImage(img, path.toFile());
	}

	// ---------------------------------------------------------------------------------------
	// copies and conversions

	/** @return the pixel array of the image raster (int[] or byte[]), shared with the image */
	public static Object getBuffer(@NotNull BufferedImage img) {
		if (img.getRaster().getDataBuffer() instanceof DataBufferInt dbi) {
			return dbi.getData();
		}
		if (img.getRaster().getDataBuffer() instanceof DataBufferByte dbb) {
			return dbb.getData();
		}
		throw new UnsupportedOperationException("Unhandled image buffer: " + getImageTypeName(img.getType()));
	}

	/** @return a new image of the type with the pixels of the source */
	public static BufferedImage convertTo(@NotNull BufferedImage img, int type) {
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), type);
		Graphics2D g = result.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return result;
	}

	/**
	 * @param bClone when the image already has the type: true for a copy, false for the image itself
	 * @return the image with the type
	 */
	public static BufferedImage convertTo(@NotNull BufferedImage img, int type, boolean bClone) {
		if (img.getType() == type) {
			return bClone ? clone(img) : img;
		}
		return convertTo(img, type);
	}

	/** @return true if OpenCL kernels can read the image: packed int ARGB pixels */
	public static boolean isOpenCLFormat(@Nullable BufferedImage img) {
		return img != null && img.getType() == BufferedImage.TYPE_INT_ARGB;
	}

	/**
	 * @param bBlank true for an empty image, false for a copy of the pixels
	 * @return an image of the size of the source, with the type
	 */
	public static BufferedImage getSameSizedImage(@NotNull BufferedImage img, boolean bBlank, int type) {
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), type);
		if (!bBlank) {
			Graphics2D g = result.createGraphics();
			g.drawImage(img, 0, 0, null);
			g.dispose();
		}
		return result;
	}

	/** @see #getSameSizedImage(BufferedImage, boolean, int) with the type of the source */
	public static BufferedImage getSameSizeAndTypeImage(@NotNull BufferedImage img, boolean bBlank) {
		int type = img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType();
		return getSameSizedImage(img, bBlank, type);
	}

	/** @return the size of the image */
	public static Dimension getImageDimensions(@NotNull BufferedImage img) {
		return new Dimension(img.getWidth(), img.getHeight());
	}

	/** @return the number of bytes of the pixels of the image */
	public static long computeSizeBytes(@NotNull BufferedImage img) {
		DataBuffer db = img.getRaster().getDataBuffer();
		return (long) db.getSize() * db.getNumBanks() * DataBuffer.getDataTypeSize(db.getDataType()) / 8;
	}

	/** @return the pixel with its red, green and blue corrected by the table, alpha unchanged */
	public static int getColorGammaCorrected(int argb, int[] lut) {
		return toARGB(getChannel(argb, CHANNEL.ALPHA), lut[getChannel(argb, CHANNEL.RED)],
				lut[getChannel(argb, CHANNEL.GREEN)], lut[getChannel(argb, CHANNEL.BLUE)]);
	}

	/**
	 * @return the panorama turned around its vertical axis: its columns shifted to the right by
	 *         the fraction of its width, those past the right edge coming back on the left
	 */
	public static BufferedImage createRotatedImageAtPosition(@NotNull BufferedImage img, double rotationPercentBetween0and1) {
		int w = img.getWidth();
		int shift = ((int) Math.round(rotationPercentBetween0and1 * w) % w + w) % w;
		BufferedImage result = getSameSizeAndTypeImage(img, true);
		result.getRaster().setRect(shift, 0, img.getRaster().createChild(0, 0, w - shift, img.getHeight(), 0, 0, null));
		if (shift > 0) {
			result.getRaster().setRect(0, 0, img.getRaster().createChild(w - shift, 0, shift, img.getHeight(), 0, 0, null));
		}
		return result;
	}

	/** @return true if the image file is an equirectangular panorama: twice as wide as high */
	public static boolean isImageEquirect(@NotNull File file) {
		Dimension dims = getImageSize(file);
		return dims != null && dims.width == 2 * dims.height;
	}

	/** @return the file name with the crypted extension of its format (map.jpg -> map.myj), null if null */
	@Nullable
	public static String getObfuscatedImFileName(@Nullable String fileName) {
		if (fileName == null) {
			return null;
		}
		ImageFileExt ext = ImageFileExt.find(fileName);
		if (ext == ImageFileExt.UNKNOWN) {
			return fileName;
		}
		return FilenameUtils.removeExtension(fileName) + ext.crypted().getDotExt();
	}

	/** Saves the image as png in the temporary folder, to look at it while debugging */
	public static void debugImg(@Nullable BufferedImage img, String name) {
		if (img == null) {
			return;
		}
		Path path = RvUtilFile.getTempDir().resolve(name + ImageFileExt.PNG.getDotExt());
		if (saveImage(img, path, ImageFileExt.PNG)) {
			Rvlog.logger.debug("debug image " + name + " saved in " + path);
		}
	}

	/** @return the image as TYPE_INT_RGB, the same image if already so */
	public static BufferedImage convertToRGB(@NotNull BufferedImage img) {
		return img.getType() == BufferedImage.TYPE_INT_RGB ? img : convertTo(img, BufferedImage.TYPE_INT_RGB);
	}

	/** @return the image as TYPE_INT_ARGB, the same image if already so */
	public static BufferedImage convertToARGB(@NotNull BufferedImage img) {
		return img.getType() == BufferedImage.TYPE_INT_ARGB ? img : convertTo(img, BufferedImage.TYPE_INT_ARGB);
	}

	/** @return an independent copy of the image */
	public static BufferedImage clone(@NotNull BufferedImage img) {
		// A raster made at (0, 0), so a sub-image, whose own raster is offset, copies as well
		WritableRaster raster = img.getRaster().createCompatibleWritableRaster(img.getWidth(), img.getHeight());
		img.copyData(raster);
		return new BufferedImage(img.getColorModel(), raster, img.isAlphaPremultiplied(), null);
	}

	/** @return an independent copy of the region of the image */
	public static BufferedImage getSubimage(@NotNull BufferedImage img, int x, int y, int w, int h) {
		return clone(img.getSubimage(x, y, w, h));
	}

	/** @return the image scaled to the size with bilinear interpolation */
	public static BufferedImage getResizedImage(@NotNull BufferedImage img, int w, int h) {
		int type = img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType();
		BufferedImage result = new BufferedImage(w, h, type);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		return result;
	}
	/**
	 * @param angleRadian turn of the panorama around its vertical axis, see {@link #createRotatedImageAtPosition}
	 * @param type the BufferedImage type of the result
	 * @param bClone when nothing changes: true for a copy, false for the image itself
	 * @param orderInterp 0 nearest neighbour, 1 bilinear, 2 or more bicubic
	 * @return the image scaled to the size and turned by the angle
	 */
	public static BufferedImage getResizedImage(@NotNull BufferedImage img, int w, int h, double angleRadian, int type, boolean bClone, int orderInterp) {
		if (type == BufferedImage.TYPE_CUSTOM) {
			type = BufferedImage.TYPE_INT_ARGB;
		}
		if (img.getWidth() == w && img.getHeight() == h && angleRadian == 0) {
			return convertTo(img, type, bClone);
		}
		BufferedImage result = new BufferedImage(w, h, type);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, orderInterp <= 0 ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
				: orderInterp == 1 ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		return angleRadian == 0 ? result : createRotatedImageAtPosition(result, angleRadian / (2 * Math.PI));
	}

	/** @see #getResizedImage(BufferedImage, int, int, double, int, boolean, int) with bilinear interpolation */
	public static BufferedImage getResizedImage(@NotNull BufferedImage img, int w, int h, double angleRadian, int type, boolean bClone) {
		return getResizedImage(img, w, h, angleRadian, type, bClone, 1);
	}


	/**
	 * @param hints scaling algorithm, one of the Image.SCALE_ constants
	 * @return the image scaled to the size, with the type of the source
	 */
	public static BufferedImage getResizedImage_FB(@NotNull BufferedImage img, int w, int h, int hints) {
		int type = img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType();
		BufferedImage result = new BufferedImage(w, h, type);
		Graphics2D g = result.createGraphics();
		g.drawImage(img.getScaledInstance(w, h, hints), 0, 0, null);
		g.dispose();
		return result;
	}

	/** @see #getResizedImage_FB(BufferedImage, int, int, int) with the default algorithm */
	public static BufferedImage getResizedImage_FB(@NotNull BufferedImage img, int w, int h) {
		return getResizedImage_FB(img, w, h, Image.SCALE_DEFAULT);
	}

	/** @return the image scaled to the size by area averaging, best to shrink */
	public static BufferedImage getResizedImageSmooth(@NotNull BufferedImage img, int w, int h) {
		return getResizedImage_FB(img, w, h, Image.SCALE_SMOOTH);
	}

	/** @return the image scaled down, keeping its ratio, so that no side exceeds maxSize */
	public static BufferedImage getImageConstrainedSize(@NotNull BufferedImage img, int maxSize) {
		int w = img.getWidth();
		int h = img.getHeight();
		if (w <= maxSize && h <= maxSize) {
			return img;
		}
		double scale = (double) maxSize / Math.max(w, h);
		return getResizedImage(img, Math.max(1, (int) Math.round(w * scale)), Math.max(1, (int) Math.round(h * scale)));
	}

	/** @return the image scaled down, keeping its ratio, to fit in the size; the image itself if it fits */
	public static BufferedImage getImageConstrainedSize(@NotNull BufferedImage img, @NotNull Dimension max) {
		double scale = Math.min((double) max.width / img.getWidth(), (double) max.height / img.getHeight());
		if (scale >= 1) {
			return img;
		}
		return getResizedImage(img, Math.max(1, (int) Math.round(img.getWidth() * scale)), Math.max(1, (int) Math.round(img.getHeight() * scale)));
	}

	/** @return the value stretched so that range[0] gives 0 and range[1] gives 255, clamped */
	private static int stretch(int value, int[] range) {
		int span = Math.max(1, range[1] - range[0]);
		return Math.max(0, Math.min(255, (value - range[0]) * 255 / span));
	}

	/** Stretches the grey levels in place so that the range [min, max] covers 0..255 */
	public static void adjustIntensityBW(@NotNull byte[] greyLevels, @NotNull int[] range) {
		for (int i = 0; i < greyLevels.length; i++) {
			greyLevels[i] = (byte) stretch(greyLevels[i] & 0xFF, range);
		}
	}

	/** Stretches the channels of the pixels in place so that the range [min, max] covers 0..255 */
	public static void adjustIntensityBW(@NotNull BufferedImage img, @NotNull int[] range) {
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int argb = img.getRGB(x, y);
				img.setRGB(x, y, toARGBFast(getChannel(argb, CHANNEL.ALPHA), stretch(getChannel(argb, CHANNEL.RED), range),
						stretch(getChannel(argb, CHANNEL.GREEN), range), stretch(getChannel(argb, CHANNEL.BLUE), range)));
			}
		}
	}

	/** @return a grey image (TYPE_BYTE_GRAY) whose level is the weighted sum of the channels, clamped */
	public static BufferedImage convertARGBToGray(@NotNull BufferedImage img, double wAlpha, double wRed, double wGreen, double wBlue) {
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		byte[] grey = (byte[]) getBuffer(result);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int argb = img.getRGB(x, y);
				double level = wAlpha * getChannel(argb, CHANNEL.ALPHA) + wRed * getChannel(argb, CHANNEL.RED)
						+ wGreen * getChannel(argb, CHANNEL.GREEN) + wBlue * getChannel(argb, CHANNEL.BLUE);
				grey[y * img.getWidth() + x] = (byte) Math.max(0, Math.min(255, (int) Math.round(level)));
			}
		}
		return result;
	}
	/**
	 * @param bLuminosity true for the weighted luma of the channels, false for the lightness (max + min) / 2
	 * @return a grey image (TYPE_BYTE_GRAY) of the colours
	 */
	public static BufferedImage convertARGBToGray(@NotNull BufferedImage img, boolean bLuminosity) {
		if (bLuminosity) {
			return convertARGBToGray(img, 0, 0.299, 0.587, 0.114);
		}
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		byte[] grey = (byte[]) getBuffer(result);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int argb = img.getRGB(x, y);
				int r = getChannel(argb, CHANNEL.RED);
				int g = getChannel(argb, CHANNEL.GREEN);
				int b = getChannel(argb, CHANNEL.BLUE);
				grey[y * img.getWidth() + x] = (byte) ((Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b)) + 1) / 2);
			}
		}
		return result;
	}


	/** @return the name of a BufferedImage type */
	public static String getImageTypeName(int type) {
		switch (type) {
			case BufferedImage.TYPE_INT_RGB: return "TYPE_INT_RGB";
			case BufferedImage.TYPE_INT_ARGB: return "TYPE_INT_ARGB";
			case BufferedImage.TYPE_INT_ARGB_PRE: return "TYPE_INT_ARGB_PRE";
			case BufferedImage.TYPE_INT_BGR: return "TYPE_INT_BGR";
			case BufferedImage.TYPE_3BYTE_BGR: return "TYPE_3BYTE_BGR";
			case BufferedImage.TYPE_4BYTE_ABGR: return "TYPE_4BYTE_ABGR";
			case BufferedImage.TYPE_4BYTE_ABGR_PRE: return "TYPE_4BYTE_ABGR_PRE";
			case BufferedImage.TYPE_USHORT_565_RGB: return "TYPE_USHORT_565_RGB";
			case BufferedImage.TYPE_USHORT_555_RGB: return "TYPE_USHORT_555_RGB";
			case BufferedImage.TYPE_BYTE_GRAY: return "TYPE_BYTE_GRAY";
			case BufferedImage.TYPE_USHORT_GRAY: return "TYPE_USHORT_GRAY";
			case BufferedImage.TYPE_BYTE_BINARY: return "TYPE_BYTE_BINARY";
			case BufferedImage.TYPE_BYTE_INDEXED: return "TYPE_BYTE_INDEXED";
			default: return "TYPE_CUSTOM";
		}
	}

	// ---------------------------------------------------------------------------------------
	// panoramic images (equirectangular, columns wrapping around)

	/**
	 * @param buffer int[] or byte[] pixels, row by row
	 * @param type the BufferedImage type the pixels are in (TYPE_INT_RGB, TYPE_BYTE_GRAY ...)
	 * @return an image holding a copy of the pixels
	 */
	public static BufferedImage createImageFromBuffer(@NotNull Object buffer, int type, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, type);
		Object data = getBuffer(img);
		System.arraycopy(buffer, 0, data, 0, Math.min(java.lang.reflect.Array.getLength(buffer), java.lang.reflect.Array.getLength(data)));
		return img;
	}

	/**
	 * Stretches the grey levels (or the channels) in place so that the darkest and the brightest
	 * 0.5 % of the pixels are left out of 0..255.
	 */
	public static void adjustHistogram(@NotNull BufferedImage img) {
		int[] histo = new int[256];
		if (img.getType() == BufferedImage.TYPE_BYTE_GRAY) {
			for (byte b : (byte[]) getBuffer(img)) {
				histo[b & 0xFF]++;
			}
		} else {
			for (int y = 0; y < img.getHeight(); y++) {
				for (int x = 0; x < img.getWidth(); x++) {
					histo[rgbToGrey(img.getRGB(x, y))]++;
				}
			}
		}
		long clip = (long) img.getWidth() * img.getHeight() / 200;
		int[] range = { 0, 255 };
		for (long n = 0; range[0] < 255 && (n += histo[range[0]]) <= clip; range[0]++) {
		}
		for (long n = 0; range[1] > 0 && (n += histo[range[1]]) <= clip; range[1]--) {
		}
		if (range[1] <= range[0]) {
			return;
		}
		if (img.getType() == BufferedImage.TYPE_BYTE_GRAY) {
			adjustIntensityBW((byte[]) getBuffer(img), range);
		} else {
			adjustIntensityBW(img, range);
		}
	}

	/**
	 * Saves pixels as an image file named name + extension of the format in the folder.
	 *
	 * @param type the BufferedImage type the pixels are in
	 * @param bAdjustHistogram true to stretch the levels first, see {@link #adjustHistogram}
	 */
	public static boolean saveImageBuffer(@NotNull Object buffer, int type, int w, int h, @NotNull Path directory, @NotNull String name, @NotNull ImageFileExt format,
			boolean bAdjustHistogram) {
		BufferedImage img = createImageFromBuffer(buffer, type, w, h);
		if (bAdjustHistogram) {
			adjustHistogram(img);
		}
		return saveImage(img, directory.resolve(name + format.getDotExt()), format);
	}

	/** @see #saveImageBuffer(Object, int, int, int, Path, String, ImageFileExt, boolean) as jpeg */
	public static boolean saveImageBuffer(@NotNull Object buffer, int type, int w, int h, @NotNull Path directory, @NotNull String name, boolean bAdjustHistogram) {
		return saveImageBuffer(buffer, type, w, h, directory, name, ImageFileExt.JPG, bAdjustHistogram);
	}

	/**
	 * @param imageMargin columns added on each side: the left one repeats the last columns of the
	 *        panorama, the right one its first columns
	 * @return the panorama scaled to w x h, widened by its margins
	 */
	public static BufferedImage getPanoramicBuffer_fullResoToMipmapping(@NotNull BufferedImage img, int w, int h, int imageMargin) {
		BufferedImage scaled = img.getWidth() == w && img.getHeight() == h ? img : getResizedImage(img, w, h);
		if (imageMargin <= 0) {
			return scaled;
		}
		int type = scaled.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : scaled.getType();
		BufferedImage result = new BufferedImage(w + 2 * imageMargin, h, type);
		Graphics2D g = result.createGraphics();
		g.drawImage(scaled, imageMargin, 0, null);
		g.drawImage(scaled, imageMargin - w, 0, null);
		g.drawImage(scaled, imageMargin + w, 0, null);
		g.dispose();
		return result;
	}

	/**
	 * Saves the medium size ({@link CanvasDimensions#Z}) of the panorama as prefix_Z.jpg.
	 *
	 * @param img the panorama, without margin
	 */
	public static boolean createPanoramicImage_Z(@NotNull BufferedImage img, @NotNull Path directory, @NotNull String prefix, int imageMargin) {
		BufferedImage imgZ = getPanoramicBuffer_fullResoToMipmapping(getResizedImageSmooth(img, CanvasDimensions.Z.getWidthImage(), CanvasDimensions.Z.getHeightImage()),
				CanvasDimensions.Z.getWidthImage(), CanvasDimensions.Z.getHeightImage(), imageMargin);
		return saveImage(imgZ, directory.resolve(prefix + CanvasDimensions.Z.getSuffix() + extJPG()), ImageFileExt.JPG);
	}

	/**
	 * Writes the images of a panorama in the folder, all as jpeg: prefix.jpg at full resolution
	 * with its margins and, on request, the medium size prefix_Z.jpg, the vignette prefix_TB.jpg
	 * and the square slices prefix_iLong_iLat.jpg.
	 *
	 * @param buffer the pixels, int[] of TYPE_INT_RGB or byte[] of TYPE_BYTE_GRAY
	 * @param pixelType the BufferedImage type of the pixels
	 * @param subdivLong number of slices around; there are half as many from top to bottom
	 * @param limitLatitude latitude (radian) below which the scan has no data: rows of slices
	 *        lying wholly below it are not written
	 * @param bCreateReducedImages true to write the medium size and the vignette
	 * @param bCreateImageSlices true to write the slices
	 * @param widthVignette width of the vignette, half as high
	 * @param imageMargin columns added on each side of the full and medium images and of the slices
	 * @param bAdjustHistogram true to stretch the levels first, see {@link #adjustHistogram}
	 * @return true if every file was written
	 */
	public static boolean createPanoramicImageData(@NotNull Object buffer, int pixelType, int width, int height, int subdivLong, double limitLatitude,
			@NotNull Path directory, @NotNull String prefix, boolean bCreateReducedImages, @Nullable Boolean bCreateImageSlices, int widthVignette, int imageMargin,
			boolean bAdjustHistogram) {
		BufferedImage img = createImageFromBuffer(buffer, pixelType, width, height);
		if (bAdjustHistogram) {
			adjustHistogram(img);
		}
		BufferedImage full = getPanoramicBuffer_fullResoToMipmapping(img, width, height, imageMargin);
		boolean bOk = saveImage(full, directory.resolve(prefix + extJPG()), ImageFileExt.JPG);
		if (bCreateReducedImages) {
			bOk &= createPanoramicImage_Z(img, directory, prefix, imageMargin);
			BufferedImage vignette = getResizedImageSmooth(img, widthVignette, widthVignette / 2);
			bOk &= saveImage(vignette, directory.resolve(prefix + CanvasDimensions.TB.getSuffix() + extJPG()), ImageFileExt.JPG);
		}
		if (Boolean.TRUE.equals(bCreateImageSlices) && subdivLong > 1) {
			int subdivLat = subdivLong / 2;
			int side = width / subdivLong;
			for (int iLat = 0; iLat < subdivLat; iLat++) {
				// slices are counted from the bottom right, as the blocks of the viewer
				int y0 = (subdivLat - 1 - iLat) * side;
				if (y0 + side > height || Math.PI * (0.5 - (double) y0 / height) < limitLatitude) {
					continue;
				}
				for (int iLong = 0; iLong < subdivLong; iLong++) {
					int x0 = (subdivLong - 1 - iLong) * side;
					BufferedImage slice = getSubimage(full, x0, y0, side + 2 * imageMargin, side);
					bOk &= saveImage(slice, directory.resolve(prefix + "_" + iLong + "_" + iLat + extJPG()), ImageFileExt.JPG);
				}
			}
		}
		return bOk;
	}

	/**
	 * Fills the pixels without information from those around them, in place: each gets the mean
	 * of the pixels with information within the range (columns wrapping around), if the share of
	 * pixels without information there is at most the ratio.
	 *
	 * @param bHasInfo per pixel, true if it holds information; left unchanged
	 */
	public static void fillBlankPixelsFromNeighbors(@NotNull byte[] pixels, @NotNull boolean[] bHasInfo, int w, int h, int range, double ratioNoInfoMaxAllowed) {
		fillBlankPixels(bHasInfo, w, h, range, ratioNoInfoMaxAllowed, (ind, neighbors, n) -> {
			int sum = 0;
			for (int i = 0; i < n; i++) {
				sum += pixels[neighbors[i]] & 0xFF;
			}
			pixels[ind] = (byte) Math.round((float) sum / n);
		});
	}

	/** @see #fillBlankPixelsFromNeighbors(byte[], boolean[], int, int, int, double), each channel averaged */
	public static void fillBlankPixelsFromNeighbors(@NotNull int[] pixels, @NotNull boolean[] bHasInfo, int w, int h, int range, double ratioNoInfoMaxAllowed) {
		fillBlankPixels(bHasInfo, w, h, range, ratioNoInfoMaxAllowed, (ind, neighbors, n) -> {
			int[] sums = new int[CHANNEL.values().length];
			for (int i = 0; i < n; i++) {
				for (CHANNEL c : CHANNEL.values()) {
					sums[c.ordinal()] += getChannel(pixels[neighbors[i]], c);
				}
			}
			int argb = 0;
			for (CHANNEL c : CHANNEL.values()) {
				argb = setChannelFast(argb, c, Math.round((float) sums[c.ordinal()] / n));
			}
			pixels[ind] = argb;
		});
	}

	private interface PixelFiller {
		void fill(int ind, int[] neighbors, int nbNeighbors);
	}

	private static void fillBlankPixels(boolean[] bHasInfo, int w, int h, int range, double ratioNoInfoMaxAllowed, PixelFiller filler) {
		int[] neighbors = new int[(2 * range + 1) * (2 * range + 1)];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (bHasInfo[y * w + x]) {
					continue;
				}
				int n = 0;
				int total = 0;
				for (int dy = -range; dy <= range; dy++) {
					int yy = y + dy;
					if (yy < 0 || yy >= h) {
						continue;
					}
					for (int dx = -range; dx <= range; dx++) {
						int ind = yy * w + Math.floorMod(x + dx, w);
						total++;
						if (bHasInfo[ind]) {
							neighbors[n++] = ind;
						}
					}
				}
				if (n > 0 && (double) (total - n) / total <= ratioNoInfoMaxAllowed) {
					filler.fill(y * w + x, neighbors, n);
				}
			}
		}
	}

	/**
	 * Fits an outside colour panorama to the grid of a scan lacking its top rows.
	 *
	 * @param externalImage the whole panorama, from zenith to nadir
	 * @param scanRGBs the colours of the scan (w x h), not changed
	 * @param nbRowsZenith the rows missing at the top of the scan
	 * @param debugDirectory where to save both parts, null for none
	 * @return the part matching the scan (w x h, TYPE_INT_RGB) and the zenith part above it
	 *         (w x nbRowsZenith, null when no row is missing)
	 */
	public static BufferedImage[] removeOverlaps_versionBCH_2(@NotNull BufferedImage externalImage, @NotNull int[] scanRGBs, int nbRowsZenith, int w, int h,
			@Nullable Path debugDirectory) {
		BufferedImage whole = getResizedImage(externalImage, w, h + nbRowsZenith, 0, BufferedImage.TYPE_INT_RGB, false);
		BufferedImage scanPart = getSubimage(whole, 0, nbRowsZenith, w, h);
		BufferedImage zenith = nbRowsZenith > 0 ? getSubimage(whole, 0, 0, w, nbRowsZenith) : null;
		if (debugDirectory != null) {
			saveImage(scanPart, debugDirectory.resolve("externalImage_scanPart" + extJPG()), ImageFileExt.JPG);
			if (zenith != null) {
				saveImage(zenith, debugDirectory.resolve("externalImage_zenith" + extJPG()), ImageFileExt.JPG);
			}
		}
		return new BufferedImage[] { scanPart, zenith };
	}

	/**
	 * Writes the quality into one channel of the depth buffer pixels that the points fall on.
	 * The points are in the frame of the scan (z up), as read from its E57 file.
	 *
	 * @param img a TYPE_INT_ARGB depth buffer, changed in place
	 * @param iChunkSize points read at once from the provider
	 * @param fBrushRadius radius, in pixels, of the disc set around each point
	 * @return false if the image is not a packed ARGB one
	 */
	public static boolean overwriteOneChannelGPU(@NotNull BufferedImage img, @NotNull IRvSpatialIndexingProvider points, int iChunkSize, @NotNull CHANNEL channel,
			@NotNull RvDepthBuffer.DepthBufferPointQuality quality, float fBrushRadius) {
		if (!isOpenCLFormat(img)) {
			return false;
		}
		int[] pixels = (int[]) getBuffer(img);
		int w = img.getWidth();
		int h = img.getHeight();
		int value = quality.getVal(RvDepthBuffer.defaultDepthBufferFormat);
		int r = (int) Math.ceil(fBrushRadius);
		Iterator<IRvSpatialIndexingRecord> it = points.iterator();
		int nbPerChunk = Math.max(1, iChunkSize);
		List<IRvSpatialIndexingRecord> chunk = new ArrayList<>(nbPerChunk);
		while (it.hasNext()) {
			chunk.clear();
			while (it.hasNext() && chunk.size() < nbPerChunk) {
				chunk.add(it.next());
			}
			chunk.parallelStream().forEach(p -> {
				double d = Math.sqrt(p.getXD() * p.getXD() + p.getYD() * p.getYD() + p.getZD() * p.getZD());
				if (d == 0) {
					return;
				}
				// same projection as the E57 import of the depth buffer
				Points.Point2d colRow = RvUtilPano.getPixelCoordinatesDouble(-p.getXD() / d, p.getZD() / d, p.getYD() / d, w, h);
				for (int dy = -r; dy <= r; dy++) {
					int y = (int) colRow.y + dy;
					if (y < 0 || y >= h) {
						continue;
					}
					for (int dx = -r; dx <= r; dx++) {
						if (dx * dx + dy * dy <= fBrushRadius * fBrushRadius) {
							int ind = y * w + Math.floorMod((int) colRow.x + dx, w);
							pixels[ind] = setChannel(pixels[ind], channel, value);
						}
					}
				}
			});
		}
		return true;
	}

	/** @return a source of images read from their files, with no cache limit of its own */
	public static DataSource<Path, BufferedImage> imageSourceFromFiles() {
		Function<InputStream, BufferedImage> reader = in -> {
			try {
				return ImageIO.read(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		};
		return new SourceUtil.FileSource().toDataSource(reader, CacheManager.DEFAULT, BufferedImage.class);
	}

	// ---------------------------------------------------------------------------------------
	// OpenCV

	/** null until the first {@link #initOCV()} */
	private static Boolean s_ocvLoaded;

	/** Loads the OpenCV native library once; @return true if OpenCV can be used */
	public static synchronized boolean initOCV() {
		if (s_ocvLoaded == null) {
			try {
				nu.pattern.OpenCV.loadLocally();
				s_ocvLoaded = Boolean.TRUE;
			} catch (Throwable e) {
				Rvlog.logError("OpenCV could not be loaded", e);
				s_ocvLoaded = Boolean.FALSE;
			}
		}
		return s_ocvLoaded.booleanValue();
	}

	/** @return true if the image type can be copied into an OpenCV Mat, and OpenCV is loaded */
	public static boolean canSaveOCV(@NotNull BufferedImage img) {
		switch (img.getType()) {
			case BufferedImage.TYPE_INT_RGB:
			case BufferedImage.TYPE_INT_ARGB:
			case BufferedImage.TYPE_INT_ARGB_PRE:
			case BufferedImage.TYPE_INT_BGR:
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_BYTE_GRAY:
			case BufferedImage.TYPE_4BYTE_ABGR:
			case BufferedImage.TYPE_4BYTE_ABGR_PRE:
				return initOCV();
			default:
				return false;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Java3D

	/** @return a Java3D image component holding a copy of the image */
	public static ImageComponent2D imageToCmp(@NotNull BufferedImage img) {
		int format = img.getColorModel().hasAlpha() ? ImageComponent.FORMAT_RGBA : ImageComponent.FORMAT_RGB;
		return new ImageComponent2D(format, img);
	}

	/** @return the conversion of loaded images into textures, for a data source */
	public static <K> BiFunction<K, BufferedImage, RvTexture> imgToTextureWrapper() {
		return (key, img) -> img == null ? null : new RvTexture(img);
	}

	/** @return a Java3D texture of the image */
	public static Texture imageToTexture(@NotNull BufferedImage img) {
		int format = img.getColorModel().hasAlpha() ? Texture.RGBA : Texture.RGB;
		Texture2D texture = new Texture2D(Texture.BASE_LEVEL, format, img.getWidth(), img.getHeight());
		texture.setImage(0, imageToCmp(img));
		return texture;
	}
}
