package unnamed;

import algo.primitives.IRvPolygonCalculator;

import java.util.List;
import java.util.function.Consumer;

import rv3D.NotNull;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * A {@link FieldSource} given by a polygon calculator of util: the face's frame, its outline in the
 * frame's (u, v) plane and the distances and surface points the calculator works out.
 */
public interface PolygonSource extends FieldSource, IRvPolygonCalculator {

	@Override
	default AxisFrame getFrame() {
		RvCartesianSystem cartesian = getCartesian();
		return cartesian == null ? null : new AxisFrame(cartesian);
	}

	@Override
	default SceneBox getBounds() {
		RvBoundingBox box = getBoundingBox();
		return box == null ? null : new SceneBox(box);
	}

	/** Whether the point lies on the side of the face its normal points to. */
	@Override
	default boolean contains(double x, double y, double z) {
		return isInPositiveHalfSpace(x, y, z);
	}

	@Override
	default boolean containsProjected(double x, double y) {
		return containsUV(x, y);
	}

	@Override
	default double distanceProjected(double x, double y) {
		return distanceToUV(x, y);
	}

	@Override
	default boolean isPlanar() {
		return isConvex();
	}

	@Override
	default double exactDistance(double x, double y, double z) {
		return IRvPolygonCalculator.super.distanceTo(x, y, z);
	}

	@Override
	default double distanceTo(double x, double y, double z) {
		return exactDistance(x, y, z);
	}

	/** The point of the face nearest to the given point (its projection on the face's plane inside the outline, else the nearest point of the outline); null for an invalid face. */
	@Override
	default Cell createCell(Point3d point) {
		return PointCell.from(getClosestSurfaceElement(point));
	}

	@Override
	default Cell intersectRay(Point3d origin, Vector3d direction, boolean bothSides, double radius) {
		return PointCell.from(getRayCastedSurfaceElement_raw(origin, direction, bothSides, radius));
	}

	@Override
	default void forEachPoint(@NotNull Consumer<Point3d> consumer, float spacing) {
		forAllSurfaceElement(consumer, spacing);
	}

	@Override
	default int getVertexCount() {
		return nbVertices();
	}

	@Override
	default float getVertexX(int i) {
		return getVertexU(i);
	}

	@Override
	default float getVertexY(int i) {
		return getVertexV(i);
	}

	/** The u component of the unit direction of side i (from vertex i to the next). */
	@Override
	default float getVertexZ(int i) {
		return getEdgeU(i);
	}

	/** The v component of the unit direction of side i (from vertex i to the next). */
	@Override
	default float getTexU(int i) {
		return getEdgeV(i);
	}

	/** The length of side i. */
	@Override
	default float getTexV(int i) {
		return getLength(i);
	}

	@Override
	default float getMinX() {
		return getMinU();
	}

	@Override
	default float getMinY() {
		return getMinV();
	}

	@Override
	default float getMaxX() {
		return getMaxU();
	}

	@Override
	default float getMaxY() {
		return getMaxV();
	}

	@Override
	default List<Integer> getIndices() {
		return getSourceVertexIndices();
	}
}
