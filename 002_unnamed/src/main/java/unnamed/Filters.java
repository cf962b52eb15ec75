package unnamed;

import org.jogamp.vecmath.Matrix4d;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import app.site.RvTransformations;
import util.gen.RvUtil;

/**
 * Coordinate filters between the program's Y-up scene axes and the Z-up axes of files and reports,
 * and the small point/matrix conversions used around them.
 */
public final class Filters {
	/** Turns Z-up file coordinates into the Y-up scene: (x, y, z) becomes (-x, z, y). */
	public static final Mat4d CORRECTION = RvTransformations.getMatReal2Motor();
	private static final Mat4d INVERSE_CORRECTION;

	static {
		INVERSE_CORRECTION = new Mat4d(CORRECTION);
		INVERSE_CORRECTION.transpose();
	}

	private Filters() {
	}

	/** The transform of absolute layers: from the Y-up scene to Z-up axes. */
	public static Mat4d getTransform() {
		return RvTransformations.getMatMotor2Real();
	}

	public static Mat4d defaultTransform() {
		return getTransform();
	}

	/** A rotation in scene axes as written to a file. */
	public static Mat4f exportRotation(Matrix4f rotation) {
		Mat4d m = new Mat4d();
		m.set(rotation);
		Mat4d result = new Mat4d(INVERSE_CORRECTION);
		result.mul(m);
		result.mul(CORRECTION);
		return new Mat4f(result);
	}

	/** A rotation read from a file, in scene axes. */
	public static Mat4f importRotation(Matrix4f rotation) {
		Mat4d m = new Mat4d();
		m.set(rotation);
		Mat4d result = new Mat4d(CORRECTION);
		result.mul(m);
		result.mul(INVERSE_CORRECTION);
		return new Mat4f(result);
	}

	public static Point3f exportPosition(Tuple3f position) {
		Point3f p = new Point3f(position);
		INVERSE_CORRECTION.transform(p);
		return p;
	}

	public static Point3f importPosition(Tuple3f position) {
		Point3f p = new Point3f(position);
		CORRECTION.transform(p);
		return p;
	}

	/** The point moved by the transform, as a new point. */
	public static Point3d applyTransform(Tuple3d point, Matrix4d transform) {
		Point3d p = new Point3d(point);
		if (transform != null) {
			transform.transform(p);
		}
		return p;
	}

	public static Point3d transform(Tuple3f point, Matrix4d transform) {
		return applyTransform(new Point3d(point), transform);
	}

	public static Point3f transformPoint(Tuple3f point, Matrix4d transform) {
		Point3d p = applyTransform(new Point3d(point), transform);
		return new Point3f(p);
	}

	public static Mat4d toMatrix(Matrix4f matrix) {
		Mat4d m = new Mat4d();
		m.set(matrix);
		return m;
	}

	/** The rotation as "X is ... and Y is ..." text, optionally in Z-up axes and with Z. */
	public static String describeMatrix(Mat4f m, boolean toReal, boolean allThreeAxes) {
		return RvTransformations.getRotationAsString(m, toReal, allThreeAxes);
	}

	/** Turns a direction of the Y-up scene into Z-up axes, in place. */
	public static void applyFilter(Vector3d direction) {
		RvTransformations.motorToReal(direction);
	}

	/** A point read from text in Z-up axes, in the Y-up scene. */
	public static Point3d normalize(Tuple3d point) {
		return RvTransformations.realToMotor(new Point3d(point));
	}

	public static Point3f normalizePoint(Tuple3f point) {
		return RvTransformations.realToMotor(new Point3f(point));
	}

	/** A ground point (x, z) of the scene as the homogeneous image point (x, z, 1). */
	public static Point3d toHomogeneous(Tuple3d world) {
		return new Point3d(world.x, world.z, 1.0);
	}

	/** The inverse of toHomogeneous: (x, 0, y). */
	public static Point3d fromHomogeneous(Tuple3d p) {
		return RvTransformations.convertXYtoXZ(new Point3d(p));
	}

	/** A vector of the Y-up scene in Z-up axes. */
	public static Vector3d toVector(double x, double y, double z) {
		return RvTransformations.motorToRealVector(x, y, z);
	}

	/** The scene point in Z-up axes as text "x y z", as parsed back by splitting at spaces. */
	public static String toText(Tuple3d point) {
		return RvUtil.getStringCoords(RvTransformations.motorToReal(new Point3d(point)));
	}

	/**
	 * The transform of the transform dialog: moved by position and offset, scaled about the given point.
	 * The direct way gives it as is, the other way its inverse. The frames and the project are those the
	 * values were entered in; the values are already given in the target frame.
	 */
	public static Mat4d compose(boolean direct, Tuple3d position, Tuple3d offset, Tuple3d point, Tuple3d scale,
			Project2 project, Element2 targetFrame, Element2 originFrame) {
		Mat4d result = new Mat4d();
		result.setIdentity();
		Mat4d step = new Mat4d();
		step.setIdentity();
		step.setTranslation(new Vector3d(
				position.x + offset.x + point.x, position.y + offset.y + point.y, position.z + offset.z + point.z));
		result.mul(step);
		step.setIdentity();
		step.m00 = scale.x;
		step.m11 = scale.y;
		step.m22 = scale.z;
		result.mul(step);
		step.setIdentity();
		step.setTranslation(new Vector3d(-point.x, -point.y, -point.z));
		result.mul(step);
		if (!direct) {
			result.invert();
		}
		return result;
	}
}
