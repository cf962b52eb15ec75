package unnamed;

import tuples.Points.Point2d;

/** Number conversions: angles for display and directions onto a panoramic map. */
public final class NumberUtils {

	private NumberUtils() {
	}

	/** An angle kept in radians, shown in degrees. */
	public static Double toDisplayAngle(double radians) {
		return Double.valueOf(Math.toDegrees(radians));
	}

	public static Double fromDisplayAngle(double degrees) {
		return Double.valueOf(Math.toRadians(degrees));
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
}
