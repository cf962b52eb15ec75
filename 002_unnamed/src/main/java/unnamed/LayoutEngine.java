package unnamed;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import algo.detection.RvAlgoCircleSearchParameters;
import algo.detection.RvAlgoCylinderDetectionGPU;
import algo.detection.RvAlgoCylinderDetectionParameters;
import algo.detection.RvCylinderSearchResult;
import app.filter.SelectionFilter;
import rv3D.NotNull;
import settings.RvAlgoSettings;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import util.gen.RvTriplet;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;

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
	public static boolean trySplit(int side, @NotNull LineSegment seg, List<Constraint> outside, @NotNull AbstractStore store,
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
			List<CloudPoint> pts = store.queryNear(sliceCenter, root, searchRadius, outside, null,
					SelectionFilter.conditionalPredicate(filtered, mask), p -> p, 0, null, 1);
			int inliers = 0;
			if (pts != null) {
				for (CloudPoint p : pts) {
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

	/**
	 * Seeks the next section of a tube beyond its end (as RvAlgoCylinderDetection.findExistingTubeExtension and
	 * RvAlgoCylinderDetectionGPU.seekExtension_UsingGPU): from the pivot (the end centre), away from interior (the
	 * centre before it), the best circle of the store's points around the pivot within 45 degrees; the section runs
	 * the minimum cylinder length from where its axis crosses the current one.
	 *
	 * @return the section, null if none was found
	 */
	public static LineSegment createArc(@NotNull Point3d pivot, @NotNull Point3d interior, double radius, Project2 destProject,
			Cache parent, @NotNull DualElement helper, List<Constraint> outside, boolean filtered, int mask,
			Map<TileNode, TileNode> loaded, int side, Path resultPath, @NotNull String prefix) {
		Vector3d towards = new Vector3d(pivot.x - interior.x, pivot.y - interior.y, pivot.z - interior.z);
		if (towards.length() == 0) {
			return null;
		}
		towards.normalize();
		double searchRadius = 5 * radius;
		List<CloudPoint> pts = helper.getChannel().queryNear(pivot, destProject, searchRadius, null, outside,
				SelectionFilter.conditionalPredicate(filtered, mask), p -> p, loaded,
				RvAlgoCylinderDetectionParameters.getAdaptiveVoxelSize(radius), 1, 1);
		if (pts == null || pts.isEmpty()) {
			return null;
		}
		Function<RvTriplet<Point3d, Vector3d, Double>, Double> score = circle -> {
			if (RvUtilGeom.distanceEntreDeuxDroites(pivot, towards, circle.getFirst(), circle.getSecond()) > 0.5 * radius) {
				return Double.POSITIVE_INFINITY;
			}
			Point3d inter = RvUtilGeom.intersectionDroiteDroite(pivot, towards, circle.getFirst(), circle.getSecond(), false);
			double pos = RvUtilGeom.produitScalaire(RvUtilGeom.vecteur(pivot, inter), towards);
			// positions behind the pivot are rejected: the tube grows forward only
			return pos < 0 ? Double.POSITIVE_INFINITY : pos;
		};
		Vector3f towards3f = new Vector3f(towards);
		RvCylinderSearchResult result = RvAlgoCylinderDetectionGPU.getBestDetectedCircle_UsingGPU(
				pts.stream().map(p -> (IRvSpatialIndexingRecord) new IRvSpatialIndexingRecord.Coord3D(p.getPosition())).collect(Collectors.toList()),
				destProject, new RvAlgoCircleSearchParameters(helper.range.isEnabled(), helper.range.getTolerance(), helper.range.getLimit()),
				pivot, radius, searchRadius, 0, false, towards3f, Math.toRadians(45), true, RvAlgoSettings.cylinderLengthAllowedMin,
				score, false, resultPath, "extent", null, prefix);
		if (result == null || result.itemProposition == null) {
			return null;
		}
		Vector3d axis = result.itemProposition.getAxis_double(false);
		Point3d inter = RvUtilGeom.intersectionDroiteDroite(pivot, towards3f, result.itemProposition.getCenter_double(false), axis, false);
		LineSegment arc = new LineSegment(null, destProject);
		arc.setLine(RvUtilGeom.additionne(inter, axis, RvAlgoSettings.cylinderLengthAllowedMin), inter, radius);
		arc.rebuild();
		return arc;
	}
}
