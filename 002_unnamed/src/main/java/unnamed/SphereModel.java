package unnamed;

import java.util.ArrayList;
import java.util.List;

import algo.detection.RvAlgoSphere;
import util.indexation.IRvSpatialIndexingRecord;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/** A sphere fitted to points: its parameters are the centre x, y, z and the radius. */
public class SphereModel extends AbstractModel {
	public static final int TYPE_CODE = 100003;
	public static final int PARAMETER_COUNT = 4;
	public static final int INDEX_X = 0;
	public static final int INDEX_Y = 1;
	public static final int INDEX_Z = 2;
	public static final int INDEX_RADIUS = 3;

	public SphereModel() {
		allocate(PARAMETER_COUNT);
	}

	@Override
	public int getType() {
		return TYPE_CODE;
	}

	@Override
	public int getParameterCount() {
		return PARAMETER_COUNT;
	}

	@Override
	public double distanceTo(double x, double y, double z, double[] parameters, double[] partials) {
		double dx = x - parameters[INDEX_X];
		double dy = y - parameters[INDEX_Y];
		double dz = z - parameters[INDEX_Z];
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	@Override
	public double radialError(double x, double y, double z, double[] parameters, double[] partials, double distance) {
		return distance - parameters[INDEX_RADIUS];
	}

	@Override
	public double partialDerivative(int index, double x, double y, double z, double[] parameters,
			double[] targetPoint, double distance) {
		switch (index) {
		case INDEX_X:
			return (parameters[INDEX_X] - x) / distance;
		case INDEX_Y:
			return (parameters[INDEX_Y] - y) / distance;
		case INDEX_Z:
			return (parameters[INDEX_Z] - z) / distance;
		case INDEX_RADIUS:
			return -1;
		}
		return 0;
	}

	/** The area of the fitted sphere. */
	@Override
	public double getLength() {
		double[] p = getParameters();
		return p == null ? 0 : 4 * Math.PI * p[INDEX_RADIUS] * p[INDEX_RADIUS];
	}

	/** Fits a sphere to the points (at least four) as 001 RvAlgoSphere.fitToPoints; false when none was found. */
	public boolean fit(List<CloudPoint> items) {
		List<IRvSpatialIndexingRecord> points = new ArrayList<>();
		for (CloudPoint item : items) {
			points.add(new IRvSpatialIndexingRecord.SimpleCoord3D(item.getX(), item.getY(), item.getZ()));
		}
		RvAlgoSphere sphere = new RvAlgoSphere();
		if (!sphere.fitToPoints(points)) {
			return false;
		}
		setTargets(sphere.getParameters());
		return true;
	}

	/**
	 * The sphere fitted again to the points by Levenberg-Marquardt from the centre and radius given (as 001
	 * RvAlgoSphere.doLevenbergMarquardt); only the points marked 1 in active count (all when null). Null without points.
	 */
	public static Model refit(Point3d center, double radius, List<CloudPoint> items, short[] active) {
		if (center == null || items == null || items.isEmpty()) {
			return null;
		}
		List<IRvSpatialIndexingRecord> points = new ArrayList<>();
		for (CloudPoint item : items) {
			points.add(new IRvSpatialIndexingRecord.SimpleCoord3D(item.getX(), item.getY(), item.getZ()));
		}
		SphereModel model = new SphereModel();
		model.setTargets(RvAlgoSphere.doLevenbergMarquardt(center, radius, points, active).getParameters());
		return model;
	}

	/** The parameters of the sphere, the start of a fit. */
	public static double[] bounds(double x, double y, double z, double r) {
		return new double[] { x, y, z, r };
	}

	/** The voxel size for a fit of a sphere of the radius (as 001 RvAlgoSphere.getAdaptiveVoxelSize: radius / 16). */
	public static double resolution(double r) {
		return RvAlgoSphere.getAdaptiveVoxelSize(r);
	}

	public static boolean contains(double cx, double cy, double cz, double r, double x, double y, double z) {
		double dx = x - cx, dy = y - cy, dz = z - cz;
		return dx * dx + dy * dy + dz * dz <= r * r;
	}

	/** The first point where the ray (of unit direction) meets the sphere, with its normal, as a record; null when it misses it. */
	public static RecordFormat intersect(Point3d origin, Vector3d direction, Point3d center, double r) {
		IRvSpatialIndexingRecord rec = RvAlgoSphere.getRayCastedSurfaceElement_raw(origin, direction, center, r);
		if (rec == null) {
			return null;
		}
		RecordFormat hit = new RecordFormat();
		hit.set(rec.getX(), rec.getY(), rec.getZ(), rec.getColor());
		hit.setNormal(rec.getNormalPacked());
		return hit;
	}

	/** Whether the sphere meets the box (as 001 RvAlgoSphere.intersects_raw). */
	public static boolean intersects(SceneBox bounds, double cx, double cy, double cz, double r) {
		return RvAlgoSphere.intersects_raw(bounds, cx, cy, cz, r);
	}

	/** Where the box stands relative to the sphere (as 001 RvAlgoSphere.contains3_raw): INCLUDED when the box lies inside it. */
	public static Containment containment(double cx, double cy, double cz, double r, SceneBox bounds) {
		return Containment.valueOf(RvAlgoSphere.contains3_raw(cx, cy, cz, r, bounds).name());
	}
}
