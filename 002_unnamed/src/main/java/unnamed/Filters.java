package unnamed;

import java.util.Locale;

import org.jogamp.vecmath.Matrix4d;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

/**
 * Coordinate filters between the program's Y-up scene axes and the Z-up axes of files and reports,
 * and the small point/matrix conversions used around them.
 */
public final class Filters {
	/** Turns Z-up file coordinates into the Y-up scene: (x, y, z) becomes (x, z, -y). */
	public static final Mat4d CORRECTION = new Mat4d(new double[] {
			1, 0, 0, 0,
			0, 0, 1, 0,
			0, -1, 0, 0,
			0, 0, 0, 1 });
	private static final Mat4d INVERSE_CORRECTION;
	/** Components smaller than this are taken as zero. */
	private static final double TOLERANCE = 1.0E-9;

	static {
		INVERSE_CORRECTION = new Mat4d(CORRECTION);
		INVERSE_CORRECTION.transpose();
	}

	private Filters() {
	}

	/** The transform of absolute layers: the identity (layers already hold scene coordinates). */
	public static Mat4d getTransform() {
		Mat4d m = new Mat4d();
		m.setIdentity();
		return m;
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

	/** The matrix as text, row by row; optionally only its translation. */
	public static String describeMatrix(Matrix4f m, boolean rows, boolean translationOnly) {
		if (translationOnly) {
			return format(m.m03) + ' ' + format(m.m13) + ' ' + format(m.m23);
		}
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				if (c > 0) {
					sb.append(' ');
				}
				sb.append(format(m.getElement(r, c)));
			}
			if (r < 3) {
				sb.append(rows ? '\n' : ' ');
			}
		}
		return sb.toString();
	}

	/** Drops the components of a direction too small to count, so rounding noise gives no tilt. */
	public static void applyFilter(Tuple3d direction) {
		direction.x = Math.abs(direction.x) < TOLERANCE ? 0.0 : direction.x;
		direction.y = Math.abs(direction.y) < TOLERANCE ? 0.0 : direction.y;
		direction.z = Math.abs(direction.z) < TOLERANCE ? 0.0 : direction.z;
	}

	/** A point read from text with non-finite coordinates and negative zeros set to zero. */
	public static Point3d normalize(Tuple3d point) {
		return new Point3d(clean(point.x), clean(point.y), clean(point.z));
	}

	public static Point3f normalizePoint(Tuple3f point) {
		return new Point3f((float) clean(point.x), (float) clean(point.y), (float) clean(point.z));
	}

	/** A ground point (x, z) of the scene as the homogeneous image point (x, z, 1). */
	public static Point3d toHomogeneous(Tuple3d world) {
		return new Point3d(world.x, world.z, 1.0);
	}

	/** The inverse of toHomogeneous: (x / w, 0, y / w). */
	public static Point3d fromHomogeneous(Tuple3d p) {
		double w = p.z == 0.0 ? 1.0 : p.z;
		return new Point3d(p.x / w, 0.0, p.y / w);
	}

	public static Vector3d toVector(double x, double y, double z) {
		return new Vector3d(x, y, z);
	}

	/** The point as text "x y z", as parsed back by splitting at spaces. */
	public static String toText(Tuple3d point) {
		return format(point.x) + ' ' + format(point.y) + ' ' + format(point.z);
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

	private static double clean(double v) {
		return Double.isFinite(v) && v != 0.0 ? v : 0.0;
	}

	private static String format(double v) {
		return String.format(Locale.ROOT, "%.6f", v);
	}
}
