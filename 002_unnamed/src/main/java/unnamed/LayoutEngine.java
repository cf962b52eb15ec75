package unnamed;

import java.nio.file.Path;
import java.util.List;

import algo.detection.RvAlgoCylinderDetectionParameters;
import app.filter.SelectionFilter;
import rv3D.NotNull;
import settings.RvAlgoSettings;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/**
 * Detection steps on straight segments, after 001 algo.detection.RvAlgoCylinderDetection; only what its users call.
 */
public final class LayoutEngine {

	/** How far, relative to the radius, a point may lie off the segment's surface and still count. */
	private static final double SURFACE_TOLERANCE_RATIO = 0.2;

	/** The most steps one side is stretched by. */
	private static final int MAX_STEPS = 200;

	private LayoutEngine() {
	}

	/**
	 * Stretches the segment on one side (0: end point 0, 1: end point 1), step by step, while the next slice of its
	 * surface holds enough points of the store (as RvAlgoCylinderDetection.doStretchIncremental_NEW); the segment's
	 * width is taken as its radius.
	 *
	 * @return true if the segment was stretched
	 */
	public static boolean trySplit(int side, @NotNull Segment2 seg, List<Constraint> outside, @NotNull AbstractStore store,
			boolean filtered, int mask, boolean verbose, Path resultPath, Object helper, @NotNull String prefix) {
		double radius = seg.getWidth(false);
		if (!(radius > 0)) {
			return false;
		}
		Point3d cSide = seg.getPoint3(side, false);
		Point3d cOther = seg.getPoint3(1 - side, false);
		Vector3d u = new Vector3d(cSide.x - cOther.x, cSide.y - cOther.y, cSide.z - cOther.z);
		if (u.length() == 0) {
			return false;
		}
		u.normalize();

		double step = Math.max(radius, RvAlgoSettings.cylinderLengthAllowedMin / 2);
		double minInliers = RvAlgoCylinderDetectionParameters.getAdaptiveSliceNbInliers(radius, step);
		double searchRadius = Math.sqrt(0.25 * step * step + Math.pow((1 + SURFACE_TOLERANCE_RATIO) * radius, 2));
		Project2 root = store.getRoot();

		Point3d end = new Point3d(cSide);
		int steps = 0;
		while (steps < MAX_STEPS) {
			Point3d sliceCenter = new Point3d(end.x + 0.5 * step * u.x, end.y + 0.5 * step * u.y, end.z + 0.5 * step * u.z);
			List<Item2> pts = store.queryNear(sliceCenter, root, searchRadius, outside, null,
					SelectionFilter.conditionalPredicate(filtered, mask), p -> p, 0, null, 1);
			int inliers = 0;
			if (pts != null) {
				for (Item2 p : pts) {
					double vx = p.getPosX() - end.x, vy = p.getPosY() - end.y, vz = p.getPosZ() - end.z;
					double along = vx * u.x + vy * u.y + vz * u.z;
					if (along < 0 || along > step) {
						continue;
					}
					double toAxis = Math.sqrt(Math.max(vx * vx + vy * vy + vz * vz - along * along, 0));
					if (Math.abs(toAxis - radius) <= SURFACE_TOLERANCE_RATIO * radius) {
						inliers++;
					}
				}
			}
			if (inliers < minInliers) {
				break;
			}
			end = new Point3d(end.x + step * u.x, end.y + step * u.y, end.z + step * u.z);
			steps++;
		}
		if (steps == 0) {
			return false;
		}
		if (side == 0) {
			seg.setEndpoints(end, cOther, radius);
		} else {
			seg.setEndpoints(cOther, end, radius);
		}
		seg.update();
		if (verbose) {
			Log.Logger2.debug(prefix + side + " " + (steps * step));
		}
		return true;
	}
}
