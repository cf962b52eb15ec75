package unnamed;

import java.util.List;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

/**
 * The vertex table of an edited shape: its named point lists and directions, and the points set while
 * a handle is dragged.
 */
public interface VertexTable {

	/** The named points, moved by the transform when one is given. */
	List<Point3f> getPoints(String key, Mat4f transform);

	/** The direction of the named list at the index (from that point to the next). */
	Vector3f getDirection(String key, int index, Mat4f transform);

	void setPoint(int index, Point3d point);

	/** Sets (or with a null point clears) the named value of vertex index. */
	void setValue(int index, String key, Point3f point, Mat4f transform, String text);

}
