package algo;

import java.util.List;

import tuples.Matrices.Mat4d;
import tuples.Point3;
import tuples.Points.Point3d;

import util.gen.RvBoundingBox;

import static util.geom.RvMatrixTransformation.getTransformedX;
import static util.geom.RvMatrixTransformation.getTransformedY;
import static util.geom.RvMatrixTransformation.getTransformedZ;

/**
 * A region with a bounding box: in the data system (getBoundingBox) and in its own inner system
 * (getLocalBoundingBox).
 */
public interface IRvVolume extends IRvRegion
{
	RvBoundingBox getBoundingBox();

	RvBoundingBox getLocalBoundingBox();

	/**
	 * Points of the surface useful to the given eye.
	 */
	List<Point3d> getUtilSurface(Point3d eye);

	/**
	 * Test on the bounding box: touching boxes intersect.
	 */
	@Override
	default boolean intersects_raw(RvBoundingBox bb) {
		RvBoundingBox myBB = getBoundingBox();
		return RvBoundingBox.isValid(myBB) && myBB.intersects_raw(bb);
	}

	/**
	 * Distance to the bounding box, +infinity if it is invalid.
	 */
	@Override
	default double distanceToApprox_raw(double x, double y, double z) {
		RvBoundingBox bb = getBoundingBox();
		return RvBoundingBox.isValid(bb) ? bb.distanceTo_raw(x, y, z) : Double.POSITIVE_INFINITY;
	}

	/**
	 * Radius of the bounding box, 0 if it is invalid.
	 */
	default double getBoundingRadius() {
		RvBoundingBox bb = getBoundingBox();
		return RvBoundingBox.isValid(bb) ? bb.getBoundingRadius() : 0;
	}

	/**
	 * Volume of the bounding box, 0 if it is invalid.
	 */
	default double volume_raw() {
		RvBoundingBox bb = getBoundingBox();
		return RvBoundingBox.isValid(bb) ? bb.volume_raw() : 0;
	}

	/**
	 * Distance in the horizontal plane (y ignored) to the bounding box, +infinity if it is invalid.
	 */
	default double planarDistanceToItemCoord_raw(double x, double y, double z) {
		RvBoundingBox bb = getBoundingBox();
		return RvBoundingBox.isValid(bb) ? bb.planarDistanceToItemCoord_raw(x, y, z) : Double.POSITIVE_INFINITY;
	}

	default double planarDistanceToItem(Point3 p, Mat4d matrixToDataSystem) {
		if (p == null)
			return Double.POSITIVE_INFINITY;
		double x = p.xd(), y = p.yd(), z = p.zd();
		if (matrixToDataSystem == null)
			return planarDistanceToItemCoord_raw(x, y, z);
		return planarDistanceToItemCoord_raw(getTransformedX(x, y, z, 1, matrixToDataSystem),
				getTransformedY(x, y, z, 1, matrixToDataSystem), getTransformedZ(x, y, z, 1, matrixToDataSystem));
	}
}
