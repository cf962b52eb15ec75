package unnamed;

import org.jogamp.java3d.BranchGroup;

import algo.primitives.RvFrustum;
import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

/**
 * A view frustum given by its apex, view axis (U), up axis (V), half angles and near and
 * far distances; it classifies bounds against itself and builds its 3D node.
 */
public class FrustumShape {

	private final RvFrustum frustum;

	public FrustumShape(Point3d center, Vector3d axisU, Vector3d axisV, double halfAngleX, double halfAngleY,
			double nearDist, double farDist) {
		this.frustum = new RvFrustum(center, axisU, axisV, halfAngleX, halfAngleY, nearDist, farDist);
	}

	/**
	 * The frustum moved by the matrix.
	 */
	public FrustumShape(FrustumShape other, Mat4d matrix) {
		this.frustum = new RvFrustum(other.frustum, matrix);
	}

	public Point3d getCenter() {
		return frustum.getEye();
	}

	public Point3d getOrigin() {
		return frustum.getEye();
	}

	public Vector3d getAxisU() {
		return frustum.getDirection();
	}

	public Vector3d getAxisV() {
		return frustum.getUp();
	}

	/**
	 * The full opening angles, across and up.
	 */
	public Point2d getExtents() {
		return frustum.getFOV();
	}

	public double getNearDist() {
		return frustum.zNear();
	}

	public double getFarDist() {
		return frustum.zFar();
	}

	/**
	 * Half the diagonal of the far end.
	 */
	public double getRadius() {
		Point2d fov = frustum.getFOV();
		double tx = Math.tan(fov.x / 2.0);
		double ty = Math.tan(fov.y / 2.0);
		return frustum.zFar() * Math.sqrt(tx * tx + ty * ty);
	}

	public BranchGroup buildNode() {
		return frustum.createShape();
	}

	/**
	 * Moves a node made by {@link #buildNode()} to this frustum.
	 */
	public void attachTo(BranchGroup node) {
		frustum.updateShape(node);
	}

	public boolean containsSphere(Point3d center, double radius) {
		return frustum.intersectsFrustum(center, radius);
	}

	public boolean containsSphere(Point3f center, double radius) {
		return center != null && frustum.intersectsFrustum(center.x, center.y, center.z, radius);
	}

	/**
	 * Whether the bounds reach into the frustum; the footprint gets the bounds' corners as seen on the
	 * frustum's unit image plane.
	 */
	public boolean overlaps(SceneBox bounds, BoundingCircle footprint) {
		if (!SceneBox.isUsable(bounds)) {
			return false;
		}
		Point3d min = bounds.getMin();
		Point3d max = bounds.getMax();
		for (int i = 0; i < 8 && footprint != null; i++) {
			Point2d p = frustum.fromDataToUnitPlane(new Point3d((i & 1) == 0 ? min.x : max.x, (i & 2) == 0 ? min.y : max.y,
					(i & 4) == 0 ? min.z : max.z));
			if (p != null) {
				footprint.include(p);
			}
		}
		return containsSphere(bounds.getCenter(), bounds.getRadius());
	}

	public boolean containsBounds(SceneBox bounds) {
		return frustum.insideFrustum_raw(bounds);
	}

	/**
	 * Whether the bounds lie inside, cross or lie outside the frustum.
	 */
	public Containment classify(SceneBox bounds) {
		if (!SceneBox.isUsable(bounds)) {
			return Containment.UNKNOWN;
		}
		if (frustum.insideFrustum_raw(bounds)) {
			return Containment.INCLUDED;
		}
		return containsSphere(bounds.getCenter(), bounds.getRadius()) ? Containment.PARTIALLY : Containment.EXCLUDED;
	}

	/** The image plate at 1 m from the eye, across and up. */
	public util.gen.RvBoundingBox2D getImagePlate() {
		return frustum.getImagePlateAt1m();
	}
}
