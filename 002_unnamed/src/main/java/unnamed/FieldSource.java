package unnamed;

import javafx.util.Pair;

import rv3D.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/**
 * A surface placed by a frame: its outline vertices and texture coordinates in the
 * frame's plane, its extent there, and the distances and cells it gives for points of
 * space.
 */
public interface FieldSource {

	boolean isValid();

	default boolean isReady() {
		return isValid();
	}

	AxisFrame getFrame();

	default AxisFrame getAxisFrame() {
		return getFrame();
	}

	SceneBox getBounds();

	boolean isPlanar();

	boolean contains(double x, double y, double z);

	boolean containsProjected(double x, double y);

	double distanceProjected(double x, double y);

	/**
	 * Distance of the point of space to the surface.
	 */
	double exactDistance(double x, double y, double z);

	default double distanceTo(double x, double y, double z) {
		return exactDistance(x, y, z);
	}

	/**
	 * Value of the distance field at the point.
	 */
	default float valueAt(double x, double y, double z) {
		return (float) distanceTo(x, y, z);
	}

	Cell createCell(Point3d point);

	Cell intersectRay(Point3d origin, Vector3d direction, boolean bothSides, double radius);

	void forEachPoint(@NotNull Consumer<Point3d> consumer, float spacing);

	int getVertexCount();

	float getVertexX(int i);

	float getVertexY(int i);

	float getVertexZ(int i);

	float getTexU(int i);

	float getTexV(int i);

	float getMinX();

	float getMinY();

	float getMaxX();

	float getMaxY();

	List<Integer> getIndices();

	/**
	 * The vertex indices of the outline; closed repeats the first index at the end.
	 */
	default List<Integer> buildIndices(boolean closed) {
		List<Integer> indices = new ArrayList<>(getIndices());
		if (closed && !indices.isEmpty()) {
			indices.add(indices.get(0));
		}
		return indices;
	}

	default List<Integer> getIds(boolean closed) {
		return buildIndices(closed);
	}

	/**
	 * The point of the surface nearest to (x, y) in the frame's plane, with its squared distance: the
	 * point itself (distance 0) inside the outline, else the nearest point of the outline. Null
	 * without an outline.
	 */
	default Pair<Point2d, Double> lookup(double x, double y) {
		if (containsProjected(x, y)) {
			return new Pair<>(new Point2d(x, y), 0.0);
		}
		List<Integer> ids = buildIndices(true);
		Point2d best = null;
		double bestD2 = Double.POSITIVE_INFINITY;
		for (int k = 0; k + 1 < ids.size(); k++) {
			double ax = getVertexX(ids.get(k)), ay = getVertexY(ids.get(k));
			double bx = getVertexX(ids.get(k + 1)), by = getVertexY(ids.get(k + 1));
			double dx = bx - ax, dy = by - ay;
			double l2 = dx * dx + dy * dy;
			double t = l2 == 0.0 ? 0.0 : Math.max(0.0, Math.min(1.0, ((x - ax) * dx + (y - ay) * dy) / l2));
			double px = ax + t * dx, py = ay + t * dy;
			double d2 = (x - px) * (x - px) + (y - py) * (y - py);
			if (d2 < bestD2) {
				bestD2 = d2;
				best = new Point2d(px, py);
			}
		}
		return best == null ? null : new Pair<>(best, bestD2);
	}
}
