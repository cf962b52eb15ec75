package unnamed;

import java.util.ArrayList;
import java.util.List;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3f;

/** Small helpers of the renderers and shapes: naming an object in logs, clamping, moving point lists. */
public final class Utils {

	private Utils() {
	}

	/** The fixed switch of the shape methods (read and not acted on). */
	public static int getMode() {
		return 0;
	}

	/** The fixed switch of the paint methods (read and not acted on). */
	public static int getModeFlag() {
		return 0;
	}

	/** The object named for a log line: its class and identity, or "null". */
	public static String describe(Object o) {
		if (o == null) {
			return "null";
		}
		return o.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(o));
	}

	public static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	/** Copies of the points moved by the transform (plain copies without one); null for no list. */
	public static List<Point3f> convertList(List<Point3f> points, Mat4d transform) {
		if (points == null) {
			return null;
		}
		List<Point3f> result = new ArrayList<>(points.size());
		for (Point3f p : points) {
			Point3f q = new Point3f(p.x, p.y, p.z);
			if (transform != null) {
				org.jogamp.vecmath.Point3d d = new org.jogamp.vecmath.Point3d(p.x, p.y, p.z);
				transform.transform(d);
				q.set((float) d.x, (float) d.y, (float) d.z);
			}
			result.add(q);
		}
		return result;
	}

	/**
	 * Adds the shape of a plate to the scene group: its expected rectangle (placed frame and sizes) and its
	 * fitted one, drawn as told (see part 001's plate helper). False when there is nothing to draw.
	 */
	public static boolean drawBody(org.jogamp.java3d.BranchGroup group, AxisFrame expectedFrame, AxisFrame fittedFrame,
			double expectedX, double expectedY, double expectedZ, double fittedX, double fittedY, double fittedZ,
			EmbeddedPanel panel, boolean expected, boolean arrow, boolean vertices, boolean outlines, boolean pickable,
			String style, boolean semiTransparent, boolean selected, boolean hovered, int compliant,
			java.awt.Color color, int selectedVertex, String kind, int side) {
		return orys.object.RvElementGCItemHelper.addRectangleShapeToBranchGroup(group, expectedFrame, fittedFrame,
				expectedX, expectedY, expectedZ, fittedX, fittedY, fittedZ, panel, expected, arrow, vertices, outlines,
				pickable, style, semiTransparent, selected, hovered, compliant, color, selectedVertex, kind, side);
	}

	/**
	 * The checked values of a pair of plates (their placed and fitted frames and expected sizes), in project
	 * units; null when they cannot be compared.
	 */
	public static PropertyMap mergeProperties(AxisFrame expectedA, AxisFrame expectedB, AxisFrame fittedA,
			AxisFrame fittedB, double sizeXA, double sizeYA, double sizeXB, double sizeYB, Project2 project) {
		util.orga.RvConfigurationManager values = orys.object.RvElementGCItemHelper.getCoupleComplianceManagerRail(
				expectedA, expectedB, fittedA, fittedB, sizeXA, sizeYA, sizeXB, sizeYB, project);
		if (values == null) {
			return null;
		}
		PropertyMap map = new PropertyMap();
		for (Object key : values.getKeys()) {
			map.put(key, values.getConfigurationItem(key));
		}
		return map;
	}

	/**
	 * Moves the corners of a rectangle along the projection normal onto the plane of the new normal through
	 * the centre (see part 001's plate helper).
	 */
	public static void transformPoints(tuples.Vectors.Vector3d normal, tuples.Points.Point3d center,
			tuples.Vectors.Vector3d projectionNormal, List<Point3f> corners, double lengthU, double lengthV, int offsetV) {
		orys.object.RvElementGCItemHelper.affineFrame(normal, center, projectionNormal, corners, lengthU, lengthV, offsetV);
	}

	/**
	 * Fits the frame and corners of a rectangle to the points of the image around it (pixel size given), keeping
	 * the points between the two centred ranges; false when no plane fits.
	 */
	public static boolean fitImage(java.awt.image.BufferedImage image, double pixelSize, AxisFrame imageFrame,
			double maxGap, AxisFrame frame, List<Point3f> corners, double lengthU, double lengthV, double offsetV,
			tuples.Points.Point2d inside, tuples.Points.Point2d outside) {
		return orys.object.RvElementGCItemHelper.fitFrameToPointCloud(image, pixelSize, imageFrame, maxGap, frame,
				corners, lengthU, lengthV, offsetV, inside, outside);
	}
}
