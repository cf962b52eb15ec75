package unnamed;

import rv3D.Nullable;
import tuples.Point3;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import util.gen.RvBoundingBox;

/**
 * An axis-aligned box of the scene, empty until a point is included; the box of util.gen.RvBoundingBox
 * under the names the views use.
 */
public class SceneBox extends RvBoundingBox {

	public SceneBox() {
	}

	public SceneBox(double x1, double y1, double z1, double x2, double y2, double z2) {
		super(x1, y1, z1, x2, y2, z2);
	}

	public SceneBox(RvBoundingBox other) {
		super(other);
	}

	public static boolean isUsable(@Nullable RvBoundingBox b) {
		return isValid(b);
	}

	public static boolean isSet(@Nullable RvBoundingBox b) {
		return isValid(b);
	}

	public Point3d getMin() {
		return min();
	}

	public Point3d getMax() {
		return max();
	}

	public double getRadius() {
		return getBoundingRadius();
	}

	/** Length of the diagonal from min to max, 0 for an empty box. */
	public double getDiagonal() {
		return isValid() ? min().distance(max()) : 0;
	}

	public double getDiameter() {
		return lengthMax();
	}

	public Vector3d getSize() {
		return getDims();
	}

	public double getSizeX() {
		return lengthX();
	}

	public double getSizeY() {
		return lengthY();
	}

	public double getSizeZ() {
		return lengthZ();
	}

	public double getWidth() {
		return lengthX();
	}

	public double getHeight() {
		return lengthY();
	}

	public double getDepth() {
		return lengthZ();
	}

	public boolean hasArea() {
		return isValid();
	}

	public void include(Point3 p) {
		add(p);
	}

	public void include(double x, double y, double z) {
		add(x, y, z);
	}

	public void include(RvBoundingBox other) {
		if (isValid(other)) {
			add(other.min());
			add(other.max());
		}
	}

	/** Widens the box by {@code margin} on every side. */
	public void grow(double margin) {
		if (isValid()) {
			m_BBmin.sub(new Point3d(margin, margin, margin));
			m_BBmax.add(new Point3d(margin, margin, margin));
		}
	}

	/** Takes the extents of the given box. */
	public void setSource(RvBoundingBox source) {
		set(source);
	}

	/** Widens the box to hold the point. */
	public void grow(CloudPoint point) {
		include(point.getPosX(), point.getPosY(), point.getPosZ());
	}

	/** Widens the box to hold the points. */
	public void extend(java.util.List<? extends CloudPoint> points) {
		for (CloudPoint p : points) {
			grow(p);
		}
	}

	public void expand(float margin) {
		grow(margin);
	}

	/** A copy widened by {@code margin} on every side. */
	public SceneBox withMargin(float margin) {
		SceneBox b = new SceneBox(this);
		b.grow(margin);
		return b;
	}

	/** Scales the box about its centre. */
	public void scale(double factor) {
		if (isValid()) {
			Point3d c = center();
			Point3d half = new Point3d(max());
			half.sub(c);
			half.scale(factor);
			m_BBmin.sub(c, half);
			m_BBmax.add(c, half);
		}
	}

	/** The box holding this box's corners moved by the matrix (null: the identity). */
	public SceneBox transformedBy(tuples.Matrices.Mat4d matrix) {
		return new SceneBox(getTransformedBoundingBox(matrix));
	}

	/** Widens the box to hold the point. */
	public void expandTo(org.jogamp.vecmath.Tuple3f p) {
		add(p.x, p.y, p.z);
	}

	/** The margin a point may lie off the centre within the box: its bounding radius. */
	public double getPadding() {
		return getRadius();
	}

	/** Widens the box to hold the point. */
	public void addPoint(CloudPoint p) {
		add(p.getX(), p.getY(), p.getZ());
	}

	/** A copy moved by the vector. */
	public SceneBox offset(Vector3d v) {
		return new SceneBox(getTranslatedBoundingBox(v.x, v.y, v.z));
	}

	/** Widens the box to hold the other box. */
	public void union(SceneBox other) {
		include(other);
	}

	/** The box of the rectangle of the given sides centred on the first frame, in the coordinates of the second. */
	public static SceneBox of(AxisFrame rectangleFrame, AxisFrame frame, double lengthU, double lengthV) {
		RvBoundingBox box = RvBoundingBox.getRectangleBoundingBox(rectangleFrame, frame, lengthU, lengthV);
		return box != null ? new SceneBox(box) : null;
	}

	public void extend(Point3 p) {
		include(p);
	}

	/**
	 * Where the flat surface (of part 001's polygon kind, with its triangles when given) stands relative to this
	 * box (placed by the matrix when given); UNKNOWN for other surfaces.
	 */
	public Containment classifyWith(FieldSource surface, java.util.List<Integer> triangles,
			tuples.Matrices.Mat4f toBox) {
		if (!(surface instanceof algo.primitives.IRvPolygonCalculator polygon)) {
			return Containment.UNKNOWN;
		}
		return Containment.valueOf(contains3(polygon, triangles, toBox).name());
	}
}
