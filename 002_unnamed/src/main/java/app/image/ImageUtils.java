package app.image;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;

import rv3D.Nullable;
import tuples.Points.Point2i;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import unnamed.ImageBytesReader;
import unnamed.ImageFormat;
import unnamed.LevelCalculator;
import unnamed.Log;
import unnamed.NumberUtils;
import unnamed.Task;
import unnamed.Timing;

public class ImageUtils {

	/**
	 * Prevent creation of utility class
	 */
	protected ImageUtils() {}

	/**
	 * Compute a texture size, clamped between min and max.
	 *
	 * @param min minimum texture size
	 * @param max maximum texture size
	 */
	public static Point2i computeTileSize(int lat, int scale,
	                                     int textureSize, int imgHeight,
	                                     double width, double ppm,
	                                     int min, int max) {
		double xstr = Math.cos(Math.PI * (imgHeight / 2.0 - scale) / imgHeight);
		double mpp = Math.PI * 2.0 * (xstr * width);
		double mpphtr = width * Math.PI;
		int imgW = (int) (0.5 * textureSize / (mpp / ppm));
		int imgH = (int) (0.5 * imgHeight   / (mpphtr / ppm));

		if (imgW > max) imgW = max;
		if (imgH > max) imgH = max;
		if (imgW < min) imgW = min;
		if (imgH < min) imgH = min;

		return new Point2i(imgW, imgH);
	}

	/**
	 * Compute the horizontal and vertical scale per pixel.
	 */
	public static Point2d computeScale(int lat, int scale,
	                                  int textureSize, int imgHeight,
	                                  double width) {
		double xstr = Math.cos(Math.PI * (imgHeight / 2.0 - scale) / imgHeight);
		double mpp = Math.PI * 2.0 * (xstr * width);
		double mpphtr = width * Math.PI;
		return new Point2d(mpp / textureSize, mpphtr / imgHeight);
	}

	/**
	 * Compute the level for a given scale.
	 *
	 * Returns 0 when more than one level is available.
	 *
	 * @param scale smallest unit size on image
	 * @param mapFormat format of image
	 * @param filter image filter to filter all points through
	 */
	public static int computeLevel(float scale, PixelFormat mapFormat,
	                               PointFilter filter) {
		LevelCalculator jui = new LevelCalculator(mapFormat, scale);

		if (jui.levelCount() > 1)
			return 0;

		return jui.levelAt(0.5, 0.5, mapFormat, filter);
	}

	/**
	 * Compute level for a given camera position.
	 *
	 * @param x X-coordinate of position.
	 * @param y Y-coordinate of position.
	 * @param z Z-coordinate of position.
	 * @param mapWidth width of map in pixels
	 * @param mapHeight height of map in pixels
	 * @param mapFormat format of the map
	 */
	public static int computeLevelFromVector(float x, float y, float z,
	                                          int mapWidth, int mapHeight,
	                                          PixelFormat mapFormat) {
		double r = Math.sqrt(x * x + y * y + z * z);
		Point2d p = NumberUtils.project(x, y, z, mapWidth, mapHeight);
		return LevelCalculator.levelForVector(mapFormat, r, p.x, p.y, mapWidth, mapHeight);
	}

	/**
	 * Draw a list of points into an image and write it as a PNG file,
	 * followed by the resized copies written by {@link #writeImage}.
	 *
	 * @param points points to draw
	 * @param outputFile output file to write image to
	 * @param mapMax max image pixel width
	 * @param mapFormat map format for projection used for pixel
	 *        transformation
	 * @param filter filter applied to every point
	 */
	public static void renderAndWrite(Task loader, float value,
	                                  List<Point3d> points,
	                                  String outputFile,
	                                  String sldName, int mapMax, boolean clip,
	                                  PixelFormat mapFormat,
	                                  PointFilter filter) {
		// Draw points to image buffer
		Frame2 buf = null;
		BufferedImage im;

		long before = Calendar.getInstance().getTimeInMillis();

		if (mapFormat.hasAlpha())
			im = new BufferedImage(mapMax, mapMax / 2, BufferedImage.TYPE_INT_ARGB);
		else
			im = new BufferedImage(mapMax, mapMax / 2, BufferedImage.TYPE_INT_RGB);

		if ((buf = Frame2.wrap(im, mapFormat)) == null) {
			Log.Logger2.error(strings[13]);
			return ;
		}

		for (Point3d p : points) {
			// Transform each incoming point into a pixel
			buf.plot(p.x, p.y, p.z, filter);
		}

		/*
		 * Write map to .png file
		 */
		if (outputFile.endsWith(strings[12]))
			outputFile = outputFile.substring(0, outputFile.length() - strings[2].length());

		String extension = ImageFormat.PNG.extension();
		Path output = Paths.get(outputFile + strings[6] + extension);

		/* Write image buffer as PNG image */
		ImageBytesReader.write(im, output.toFile(), ImageFormat.PNG);

		Timing.logElapsed(strings[4], before);

		writeImage(buf, output);
	}

	public static void writeImage(@Nullable Frame2 m, Path output) {
		if (m == null) {
			Log.Logger2.error(strings[9]);
			return;
		}

		if (m.width() <= 2048) {
			Log.Logger2.warn(strings[14]
					+ output + strings[1] + m.width());
		}

		int size;

		if (m.width() > 5000)
			size = 4096;
		else
			size = 2048;

		String nameHiDPI = output.toString().replace(strings[8],
				strings[7]);
		Path outputHiDPI = Paths.get(nameHiDPI);

		// Create resized image and write to file
		m = Frame2.resize(m, size, false);

		ImageBytesReader.write(m.toImage(),
				outputHiDPI.toFile(), ImageFormat.PNG);

		// Create image at half that size and write to file
		size /= 2;

		String nameLoDPI = outputHiDPI.toString().replace(strings[3],
				strings[0]);
		Path outputLoDPI = Paths.get(nameLoDPI);

		m = Frame2.resize(m, size, false);

		ImageBytesReader.write(m.toImage(), outputLoDPI.toFile(),
					ImageFormat.PNG);
	}

	public static double compareImages(Frame2 a, Frame2 b) {
		if (a.width() != b.width()) {
			Log.Logger2.warn(strings[5]);

			if (a.width() > b.width())
				a = Frame2.resize(a, b.width(), true);
			if (b.width() > a.width())
				b = Frame2.resize(b, a.width(), true);
		}

		float difference = 0.0f;
		float dmax = 0.0000000001f;
		int n = 0;
		float[][] dmatrix = new float[a.width()][a.height()];

		Log.Logger2.debug(String.format(strings[15],
		         a.width(), a.height()));

		for (int x = 0; x < a.width(); x++) {
			for (int y = 0; y < a.height(); y++) {
				double pa = a.valueAt(x, y);
				double pb = b.valueAt(x, y);

				if (pa == 0.0 || pb == 0.0)
					continue;

				float value = (float) (Math.abs(pa - pb) / pa);

				difference += value;
				dmax = Math.max(dmax, value);
				dmatrix[x][y] = value;

				n++;
			}
		}

		if (n == 0) {
			Log.Logger2.error(strings[10]);
			return 0.0;
		}

		difference /= n;

		Log.Logger2.debug(String.format(strings[11],
		         100.0 * difference, 100.0f * n / a.width() / a.height()));

		BufferedImage dImg = new BufferedImage(a.width(), a.height(),
		                                       BufferedImage.TYPE_3BYTE_BGR);

		for (int x = 0; x < a.width(); x++) {
			for (int y = 0; y < a.height(); y++) {
				dImg.setRGB(x, y, ImageBytesReader.colorFor(dmatrix[x][y] / difference).getRGB());
			}
		}

		return difference;
	}

	private static final String[] strings;
	// Decode the encrypted string table (two blobs, each with its own key)
	static {
		String[] decoded = new String[16];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		char chunkLength = '\u0007';
		int key = 50;
		boolean lastBlob = false;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
			int j = 0;
			do {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 121;
						break;
					case 1:
						mask = 121;
						break;
					case 2:
						mask = 87;
						break;
					case 3:
						mask = 82;
						break;
					case 4:
						mask = 102;
						break;
					case 5:
						mask = 19;
						break;
					default:
						mask = 37;
						break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
				j++;
			} while (j < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < blobLength) {
				chunkLength = blob.charAt(pos);
				continue;
			}
			if (lastBlob)
				break;
			blob = "";
			blobLength = "".length();
			chunkLength = '\u0004';
			key = 33;
			pos = -1;
			lastBlob = true;
		}
		strings = decoded;
	}

}
