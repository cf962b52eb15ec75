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
public interface Document6 {

	/** The named points, moved by the transform when one is given. */
	List<Point3f> getPoints(String key, Mat4f transform);

	/** The direction of the named list at the index (from that point to the next). */
	Vector3f getDirection(String key, int index, Mat4f transform);

	void setPoint(int index, Point3d point);

	/** Sets (or with a null point clears) the named value of vertex index. */
	void setValue(int index, String key, Point3f point, Mat4f transform, String text);

	/**
	 * The vertices that move when vertex index of the track is dragged to the target, by index. For a
	 * rectangular track the edge from the vertex to the next one moves as a whole, so the angles stay
	 * (on a solid, closed track the last vertex's next is the first). Null when the index is out of the
	 * track.
	 */
	static PropertyMap previewMove(List<Point3f> track, int index, Point3d target, boolean rectangular, boolean solid,
			Vector3f axis, Object options) {
		if (track == null || index < 0 || index >= track.size()) {
			return null;
		}
		PropertyMap moved = new PropertyMap();
		Point3f from = track.get(index);
		Point3f to = new Point3f(target);
		moved.put(index, to);
		int next = index + 1;
		if (rectangular && (next < track.size() || solid) && track.size() > 1) {
			next %= track.size();
			Point3f n = new Point3f(track.get(next));
			n.x += to.x - from.x;
			n.y += to.y - from.y;
			n.z += to.z - from.z;
			moved.put(next, n);
		}
		return moved;
	}
}
