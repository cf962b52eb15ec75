package unnamed;

import tuples.Points.Point2d;
import tuples.Points.Point2i;

/** Number conversions: angles for display and directions onto a panoramic map. */
public final class NumberUtils {

	private NumberUtils() {
	}

	/**
	 * The pixel of an equirectangular map of the given size where the direction (x, y, z) points:
	 * longitude from -pi (left) to pi (right), latitude from pi/2 (top) to -pi/2 (bottom).
	 */
	public static Point2d project(double x, double y, double z, int mapWidth, int mapHeight) {
		double r = Math.sqrt(x * x + y * y + z * z);
		double lon = Math.atan2(y, x);
		double lat = r == 0 ? 0 : Math.asin(z / r);
		return new Point2d((lon + Math.PI) / (2 * Math.PI) * mapWidth, (Math.PI / 2 - lat) / Math.PI * mapHeight);
	}

	/**
	 * The pixel of a panoramic image of width {@code dstWidth}, whose columns start at {@code dstOffset}, matching
	 * pixel (x, y) of a panoramic buffer of width {@code srcWidth} whose columns start at {@code srcOffset}: both
	 * cover the same directions, so both axes scale by the ratio of the widths and columns wrap around.
	 */
	public static Point2i toPoint(int x, int y, int srcOffset, int srcWidth, int dstOffset, int dstWidth) {
		double scale = (double) dstWidth / srcWidth;
		int col = (int) ((x - srcOffset) * scale) + dstOffset;
		return new Point2i(Math.floorMod(col, dstWidth), (int) (y * scale));
	}
}
