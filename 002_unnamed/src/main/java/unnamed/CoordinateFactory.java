package unnamed;

import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;

/** Builds the transforms and positions used when items are placed, moved and exported. */
public final class CoordinateFactory {

	private CoordinateFactory() {
	}

	/** The translation part of the transform alone: the offset it places things at. */
	public static Mat4d toOffset(Mat4d m) {
		Mat4d offset = new Mat4d();
		offset.setIdentity();
		if (m != null) {
			Vector3d t = new Vector3d();
			m.get(t);
			offset.setTranslation(t);
		}
		return offset;
	}

	/** The transform of a newly made item: the identity. */
	public static Mat4f defaultTransform() {
		Mat4f m = new Mat4f();
		m.setIdentity();
		return m;
	}

	/** The position of a frame once the change is applied to it: the origin of delta * frame. */
	public static Point3d transform(Mat4d frame, Mat4d delta) {
		Mat4d m = new Mat4d();
		m.mul(delta, frame);
		Point3d p = new Point3d();
		m.transform(p);
		return p;
	}
}
