package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Matrix4d;
import org.jogamp.vecmath.Matrix4f;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import util.geom.RvMatrixTransformation;

/** 4x4 matrix helpers: identity, inverse, products, point transforms, text and stream forms. */
public final class MatUtil {

	private MatUtil() {
	}

	public static Mat4f identity() {
		Mat4f m = new Mat4f();
		m.setIdentity();
		return m;
	}

	/** The identity, to be filled row by row (rows not read keep their identity values). */
	public static Mat4f emptyMatrix() {
		return identity();
	}

	public static Mat4d newMatrix() {
		Mat4d m = new Mat4d();
		m.setIdentity();
		return m;
	}

	public static Mat4d defaultMatrix() {
		return newMatrix();
	}

	public static Mat4f invert(Matrix4f m) {
		Mat4f r = new Mat4f();
		r.invert(m);
		return r;
	}

	public static tuples.Matrices.Mat3d invert(Matrix3d m) {
		tuples.Matrices.Mat3d r = new tuples.Matrices.Mat3d();
		r.invert(m);
		return r;
	}

	public static Mat4d inverse(Matrix4d m) {
		Mat4d r = new Mat4d();
		r.invert(m);
		return r;
	}

	/** The product m[0] x m[1] x ... (the last matrix applies first); a missing matrix counts as the identity. */
	public static Mat4d multiply(Matrix4d... m) {
		Mat4d r = newMatrix();
		for (Matrix4d x : m) {
			if (x != null) {
				r.mul(x);
			}
		}
		return r;
	}

	public static Mat4f multiply(Matrix4f... m) {
		Mat4f r = identity();
		for (Matrix4f x : m) {
			if (x != null) {
				r.mul(x);
			}
		}
		return r;
	}

	public static Mat4f multiplyAll(Matrix4f... m) {
		return multiply(m);
	}

	public static Mat4d combine(Matrix4d... m) {
		return multiply(m);
	}

	public static Mat4f combine(Matrix4f... m) {
		return multiply(m);
	}

	/** The x of m x (x, y, z, w). */
	public static double transformX(double x, double y, double z, double w, Matrix4d m) {
		return m.m00 * x + m.m01 * y + m.m02 * z + m.m03 * w;
	}

	public static double transformY(double x, double y, double z, double w, Matrix4d m) {
		return m.m10 * x + m.m11 * y + m.m12 * z + m.m13 * w;
	}

	public static double transformZ(double x, double y, double z, double w, Matrix4d m) {
		return m.m20 * x + m.m21 * y + m.m22 * z + m.m23 * w;
	}

	public static double basisX(double x, double y, double z, double w, Matrix4f m) {
		return transformX(x, y, z, w, new Matrix4d(m));
	}

	public static double basisY(double x, double y, double z, double w, Matrix4f m) {
		return transformY(x, y, z, w, new Matrix4d(m));
	}

	public static double basisZ(double x, double y, double z, double w, Matrix4f m) {
		return transformZ(x, y, z, w, new Matrix4d(m));
	}

	/** The point moved by the matrix. */
	public static Point3d transformPoint(Matrix4d m, Point3d p) {
		return new Point3d(transformX(p.x, p.y, p.z, 1, m), transformY(p.x, p.y, p.z, 1, m), transformZ(p.x, p.y, p.z, 1, m));
	}

	public static Point3d transform(Point3d p, Matrix4d m) {
		return transformPoint(m, p);
	}

	/**
	 * Sets the point to the unit direction of the angles, in radians: theta in the XY plane from the x axis, phi
	 * from the XY plane towards the z axis (as RvDepthPixel.sphericalCoordinatesToCartesianCordinatesOnUnitSphere).
	 */
	public static void setDirection(double theta, double phi, Point3d target) {
		double cp = Math.cos(phi);
		target.set(Math.cos(theta) * cp, Math.sin(theta) * cp, Math.sin(phi));
	}

	/** Sets the point to the unit direction of the angles held as x (theta) and y (phi), as {@link #setDirection}. */
	public static void toCartesian(org.jogamp.vecmath.Tuple2d angles, Point3d target) {
		setDirection(angles.x, angles.y, target);
	}

	/** Sets the point to the unit direction of the two angles of a scanner sample (see {@link #setDirection}); the range scales it after. */
	public static void setPlanar(double theta, double phi, Point3d target) {
		setDirection(theta, phi, target);
	}

	/** The matrix with the axes as columns and the origin as translation. */
	public static Mat4d fromAxes(Vector3d x, Vector3d y, Vector3d z, Point3d origin) {
		Mat4d m = new Mat4d(new double[] { x.x, y.x, z.x, origin.x, x.y, y.y, z.y, origin.y, x.z, y.z, z.z, origin.z, 0, 0, 0, 1 });
		return m;
	}

	/** The rotation taking the rotation part of a to that of b. */
	public static AxisAngle4d rotationBetween(Matrix4f a, Matrix4f b) {
		Matrix3d ra = new Matrix3d();
		Matrix3d rb = new Matrix3d();
		new Matrix4d(a).getRotationScale(ra);
		new Matrix4d(b).getRotationScale(rb);
		ra.invert();
		rb.mul(ra);
		AxisAngle4d r = new AxisAngle4d();
		r.set(rb);
		return r;
	}

	/** Moves the matrix by (x, y, z). */
	public static void translate(Matrix4f m, float x, float y, float z) {
		m.m03 += x;
		m.m13 += y;
		m.m23 += z;
	}

	/** The translation of the matrix. */
	public static Point3f toPoint(Matrix4f m) {
		return new Point3f(m.m03, m.m13, m.m23);
	}

	public static String describe(Mat4f m) {
		return RvMatrixTransformation.getMatrixDescription(m);
	}

	/** The matrix with the axes u, v, w as columns and o as translation. */
	public static Mat4f fromFrame(Point3f o, Vector3f u, Vector3f v, Vector3f w) {
		return new Mat4f(new float[] { u.x, v.x, w.x, o.x, u.y, v.y, w.y, o.y, u.z, v.z, w.z, o.z, 0, 0, 0, 1 });
	}

	/** The rotation by the angle (radians) about the axis through the centre. */
	public static Mat4d rotationAround(Vector3d axis, double angle, Point3d center) {
		Mat4d toOrigin = newMatrix();
		toOrigin.setTranslation(new Vector3d(-center.x, -center.y, -center.z));
		Mat4d rot = newMatrix();
		rot.set(new AxisAngle4d(axis.x, axis.y, axis.z, angle));
		Mat4d back = newMatrix();
		back.setTranslation(new Vector3d(center.x, center.y, center.z));
		return multiply(back, rot, toOrigin);
	}

	public static Mat4d rotation(Vector3f axis, double angle, Point3f center) {
		return rotationAround(new Vector3d(axis.x, axis.y, axis.z), angle, new Point3d(center.x, center.y, center.z));
	}

	/** The angles (x, y, z, radians) of the rotation part, null when undefined (001 RvMatrixTransformation.getAngles). */
	public static double[] toAngles(Mat4d m) {
		return RvMatrixTransformation.getAngles(m);
	}

	/** The TRANSLATION and AXIS lines of the matrix (001 RvMatrixTransformation.getMatrixDescriptionAsList). */
	public static List<String> toLines(Mat4f m) {
		return RvMatrixTransformation.getMatrixDescriptionAsList(m);
	}

	/** The lines of {@link #toLines} joined by line breaks. */
	public static String format(Mat4f m) {
		return String.join("\n", toLines(m));
	}

	/** Sets the part of the matrix named by the tag of a line split into tag and values (001 RvMatrixTransformation.feedMatrix). */
	public static void parseRow(String[] values, Mat4f m) {
		RvMatrixTransformation.feedMatrix(values, m);
	}

	/** Sets the rotation part of the matrix; a missing rotation leaves it as it is. */
	public static void applyTransform(Matrix4d m, org.jogamp.vecmath.Matrix3f rotation) {
		if (rotation != null) {
			m.setRotationScale(new org.jogamp.vecmath.Matrix3d(rotation.m00, rotation.m01, rotation.m02, rotation.m10,
					rotation.m11, rotation.m12, rotation.m20, rotation.m21, rotation.m22));
		}
	}

	/** Sets the translation of the matrix; a missing one leaves it as it is. */
	public static void applyTranslation(Matrix4d m, tuples.Tuple3 translation) {
		if (translation != null) {
			m.setTranslation(new org.jogamp.vecmath.Vector3d(translation.xd(), translation.yd(), translation.zd()));
		}
	}

	public static String toText(Matrix4d m) {
		return m.toString();
	}

	/** Reads the 12 floats writeMatrix writes; with skip set, skips them and gives null (001 RvMatrixTransformation.readBinary). */
	public static Mat4f readMatrix(DataInputStream in, boolean skip) throws IOException {
		return RvMatrixTransformation.readBinary(in, skip);
	}

	/** Writes translation and axes as 12 floats (001 RvMatrixTransformation.writeBinary). */
	public static void writeMatrix(Mat4d m, java.io.DataOutputStream out) throws IOException {
		RvMatrixTransformation.writeBinary(m, out);
	}

	/** The product of matrices given as Matrix4d or Matrix4f, in double precision (the last applies first). */
	public static Mat4d compose(Object... m) {
		Mat4d r = newMatrix();
		for (Object x : m) {
			if (x instanceof Matrix4d) {
				r.mul((Matrix4d) x);
			} else if (x instanceof Matrix4f) {
				r.mul(new Matrix4d((Matrix4f) x));
			}
		}
		return r;
	}

	/** The product a x b of a float and a double matrix; a missing one is left out, null when both are. */
	public static Mat4d multiply(Matrix4f a, Matrix4d b) {
		if (a == null && b == null) return null;
		Mat4d r = newMatrix();
		if (a != null) r.mul(new Matrix4d(a));
		if (b != null) r.mul(b);
		return r;
	}

	/** The inverse of the matrix; null for none. */
	public static Mat4d invert(Matrix4d m) {
		return m == null ? null : inverse(m);
	}
}
