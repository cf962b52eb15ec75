package unnamed;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/**
 * Camera helpers of the 3D views (the up axis, view direction and view matrix) and the view that
 * a background export reports to.
 */
public class ViewUtils {

	private final Workspace view;

	public ViewUtils(Workspace view) {
		this.view = view;
	}

	/** The workspace whose window shows the export's messages. */
	public Workspace getView() {
		return view;
	}

	/** The switch of the export loop: zero, so an export goes on after each result shown. */
	public static int flag() {
		return 0;
	}

	/** The up axis of the scene (Z). */
	public static Vector3d up() {
		return new Vector3d(0, 0, 1);
	}

	/** The unit vector from the eye towards the target. */
	public static Vector3d direction(Point3d eye, Point3d target) {
		Vector3d d = new Vector3d(target.x - eye.x, target.y - eye.y, target.z - eye.z);
		if (d.lengthSquared() > 0) {
			d.normalize();
		}
		return d;
	}

	/** The view matrix (world to eye) of an eye looking along the direction, the up axis kept upward. */
	public static Mat4d lookAt(Point3d eye, Vector3d up, Vector3d direction) {
		Vector3d f = new Vector3d(direction.x, direction.y, direction.z);
		f.normalize();
		Vector3d s = new Vector3d();
		s.cross(f, up);
		s.normalize();
		Vector3d u = new Vector3d();
		u.cross(s, f);
		Mat4d m = new Mat4d();
		m.setRow(0, s.x, s.y, s.z, -(s.x * eye.x + s.y * eye.y + s.z * eye.z));
		m.setRow(1, u.x, u.y, u.z, -(u.x * eye.x + u.y * eye.y + u.z * eye.z));
		m.setRow(2, -f.x, -f.y, -f.z, f.x * eye.x + f.y * eye.y + f.z * eye.z);
		m.setRow(3, 0, 0, 0, 1);
		return m;
	}
}
