package unnamed;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vector3;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import util.geom.RvCartesianSystem;

/**
 * A local frame: an origin and three axes U (x, right), V (y, up) and W (z, normal); the frame of
 * util.geom.RvCartesianSystem under the names the views and shapes use.
 */
public class AxisFrame extends RvCartesianSystem {

	public AxisFrame() {
	}

	public AxisFrame(RvCartesianSystem other) {
		super(other);
	}

	public AxisFrame(Mat4d innerToParent) {
		super(innerToParent);
	}

	public AxisFrame(Mat4f innerToParent) {
		super(innerToParent);
	}

	public Vector3f getAxisX() {
		return axisX();
	}

	public Vector3f getAxisY() {
		return axisY();
	}

	public Vector3f getAxisZ() {
		return axisZ();
	}

	public Vector3f getAxisU() {
		return axisX();
	}

	public Vector3f getAxisW() {
		return axisZ();
	}

	public Vector3f getRight() {
		return axisX();
	}

	public Vector3f getUp() {
		return axisY();
	}

	public Vector3f getNormal() {
		return axisZ();
	}

	public Vector3f getForward() {
		return axisZ();
	}

	public Vector3f getDirection() {
		return axisZ();
	}

	/** Sets U and V; W is their cross product. */
	public void setAxes(Vector3 u, Vector3 v, boolean normalize, boolean orthogonalize) {
		setAxis(u, v, normalize, orthogonalize);
	}

	/** Sets W; U and V are chosen in the plane normal to it. */
	public void setAxes(Vector3 w, boolean normalize) {
		setVerticalAxis(w, normalize);
	}

	/** Points the frame: U along {@code eye}, V along {@code up}. */
	public void setCameraPose(Vector3 eye, Vector3 up, boolean normalize, boolean orthogonalize) {
		setAxis(eye, up, normalize, orthogonalize);
	}

	/** Turns the frame half a turn about V: U and W change sign. */
	public void flip() {
		negateXZ();
	}

	public Mat4d getTransform() {
		return getTransformInnerToParent();
	}

	public Mat4d toMatrix() {
		return getTransformInnerToParent();
	}

	/** The world point at local coordinates (u, v, w). */
	public Point3d pointAt(double u, double v, double w) {
		return localToGlobal(u, v, w);
	}

	public Point3d toPoint(double u, double v, double w) {
		return localToGlobal(u, v, w);
	}

	public Point3f transform(Point3f local) {
		return localToGlobal(local);
	}

	public Point3d toLocal(Point3d world) {
		return globalToLocal(world);
	}

	public double toWorldX(double u, double v, double w) {
		return getGlobalX(u, v, w);
	}

	public double toWorldY(double u, double v, double w) {
		return getGlobalY(u, v, w);
	}

	/** Local U coordinate of the world point (x, y, z). */
	public double mapX(double x, double y, double z) {
		return getLocalX(x, y, z);
	}

	/** Local V coordinate of the world point (x, y, z). */
	public double mapY(double x, double y, double z) {
		return getLocalY(x, y, z);
	}

	/** The world direction of the local vector (u, v, w). */
	public Vector3d transformDir(double u, double v, double w) {
		return localToGlobal_Vector(u, v, w);
	}

	/** The local components of the world vector. */
	public Vector3d measure(Vector3d world) {
		return globalToLocal_Vector(world.x, world.y, world.z);
	}
}
