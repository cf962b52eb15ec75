package unnamed;

import app.image.PixelFormat;
import app.image.PointFilter;
import util.picking.RvDepthPixel;

/** Encodes a distance as the pixel value of a depth image (over 001 util.picking.RvDepthPixel). */
public class LevelCalculator {

	private final RvDepthPixel pixel;

	public LevelCalculator(PixelFormat format, float distance) {
		pixel = new RvDepthPixel(format.version(), distance);
	}

	/** The high part of the distance (millimetres / 65536); above 1 the distance cannot be encoded. */
	public int levelCount() {
		return pixel.getR100();
	}

	/** The ARGB value of the distance at the given sub-pixel position, with the given quality. */
	public int levelAt(double u, double v, PixelFormat format, PointFilter filter) {
		return pixel.calcARGB(u, v, format.version(), filter.quality());
	}

	/** The ARGB value of a point at distance r seen at pixel (x, y) of a width x height depth image. */
	public static int levelForVector(PixelFormat format, double r, double x, double y, int width, int height) {
		return RvDepthPixel.createDepthPixel(format.version(), r, x, y, width, height);
	}
}
