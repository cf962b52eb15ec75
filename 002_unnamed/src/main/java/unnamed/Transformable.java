package unnamed;

import rv3D.NotNull;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;

/**
 * A node placed by its transform matrix (its shape): it can be moved, has numbered options and builds
 * its geometry from a matrix.
 */
public interface Transformable {

	Mat4f getShape();

	void setShape(Mat4f shape);

	/** Moves the node by (x, y, z), in the world frame or in its own; true when it moved. */
	boolean translate(float x, float y, float z, boolean inWorldOrAsLocal);

	/** Moves the node by (x, y, z), taken in single precision. */
	default boolean translate(double x, double y, double z, boolean inWorldOrAsLocal) {
		return translate((float) x, (float) y, (float) z, inWorldOrAsLocal);
	}

	/** The origin of the shape. */
	Point3f getPosition();

	ModuleOption getOption(int index);

	ModuleOption findOption(int ordinal);

	void setOption(int i, @NotNull ModuleOption opt);

	boolean isSet(int index);

	int getColumnCount();

	int getRowCount();

	boolean isClosed();

	int getLength();

	Mat4f build(Mat4d matrix, PropertyMap objectList, boolean writePolygon, boolean writeTextures, boolean writeNormals);

	Mat4f build(Mat4d matrix, PropertyMap objectList, boolean closeLoop, boolean nullTilesAreKnots);
}
