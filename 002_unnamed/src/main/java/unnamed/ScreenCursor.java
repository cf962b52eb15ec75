package unnamed;

import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/**
 * The ray of the view through a pixel (moved by an offset): its near point, the eye, and a far point along
 * its direction, in the project's data.
 */
public class ScreenCursor {

	private final Point3d near = new Point3d();
	private final Point3d far = new Point3d();
	private final String label;

	public ScreenCursor(EmbeddedPanel panel, Point2d pixel, Point2d offset, String label) {
		this.label = label;
		Point3d point = new Point3d();
		Vector3d direction = new Vector3d();
		Vector3d along = new Vector3d();
		int dx = offset == null ? 0 : (int) offset.x;
		int dy = offset == null ? 0 : (int) offset.y;
		panel.unproject((int) pixel.x, (int) pixel.y, dx, dy, null, near, point, direction, along);
		far.scaleAdd(1.0, direction, near);
	}

	public Point3d getNear() {
		return near;
	}

	public Point3d getFar() {
		return far;
	}

	public String getLabel() {
		return label;
	}
}
