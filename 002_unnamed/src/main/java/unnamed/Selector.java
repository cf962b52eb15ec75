package unnamed;

import java.util.List;

/** Decides whether a group of points passes a search (a shape test of a surface sampler). */
public interface Selector {

	/**
	 * Whether the points of the group match, with the given grouping distance; strict asks every point to
	 * match; a cancelled panel stops the test (no match).
	 */
	boolean matches(List<CloudPoint> group, ProjectInfo2 config, double grouping, boolean strict, boolean debug, CellPanel panel);

	/**
	 * The points of the image (a bounding image of the given metres per pixel over the frame) within the depth
	 * gap of its plane and inside the centred window (and outside the inner one), in the destination frame.
	 */
	static List<tuples.Points.Point3f> scan(java.awt.image.BufferedImage image, double resolution, AxisFrame frame,
			double depthGap, AxisFrame destination, tuples.Points.Point2d inside, tuples.Points.Point2d outside) {
		return toFloat(algo.detection.RvAlgoTexture.getRectanglePoints(image, resolution, frame, depthGap, destination, inside, outside));
	}

	/** The points of the image within the depth gap, closer to the centre than inside and farther than outside. */
	static List<tuples.Points.Point3f> scan(java.awt.image.BufferedImage image, double resolution, AxisFrame frame,
			double depthGap, AxisFrame destination, double inside, double outside) {
		return toFloat(algo.detection.RvAlgoTexture.getCirclePoints(image, resolution, frame, depthGap, destination, inside, outside));
	}

	private static List<tuples.Points.Point3f> toFloat(List<tuples.Points.Point3d> points) {
		if (points == null) {
			return null;
		}
		List<tuples.Points.Point3f> result = new java.util.ArrayList<>(points.size());
		for (tuples.Points.Point3d p : points) {
			result.add(new tuples.Points.Point3f(p));
		}
		return result;
	}
}
