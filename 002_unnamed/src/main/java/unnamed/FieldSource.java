package unnamed;

import rv3D.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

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

	Bounds2 getBounds();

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
}
