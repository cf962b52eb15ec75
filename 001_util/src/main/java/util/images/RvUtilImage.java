package util.images;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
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
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.function.BiFunction;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FilenameUtils;

import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.Texture2D;
import org.jogamp.vecmath.Point3i;

import resource.ImageResource;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvUtilFile;
import util.appearance.RvTexture;
import util.logging.Rvlog;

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
		return new BufferedImage(img.getColorModel(), img.copyData(null), img.isAlphaPremultiplied(), null);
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
