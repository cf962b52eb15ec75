package unnamed;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3f;
import util.picking.RvNormalTool;

/**
 * A point found by a pick or a ray cast: its position in the frame of the picked item (and, through
 * the item's placement, in the world), its colour and its packed surface normal; also a copy of a
 * cloud point to be moved (see {@link #of}).
 */
public class RecordFormat implements CloudPoint, Cell {

	private long id = -1;
	private int index = -1;
	private float x, y, z;
	private int color;
	private int normalPacked;
	private Mat4d transform;

	/** A copy of the point's id, index, position and colour. */
	public static RecordFormat of(CloudPoint point) {
		RecordFormat record = new RecordFormat();
		record.id = point.getId();
		record.index = point.getIndex();
		record.set(point.getX(), point.getY(), point.getZ(), point.getColor());
		return record;
	}

	public void set(float x, float y, float z, int color) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.color = color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setPoint(Point3d p) {
		x = (float) p.x;
		y = (float) p.y;
		z = (float) p.z;
	}

	/** The position through the placement, when one is set (see {@link #setTransform}). */
	public Point3d getHitPoint() {
		Point3d p = getPosition();
		if (transform != null) {
			transform.transform(p);
		}
		return p;
	}

	/** The placement of the picked item (its frame to the world), null for none. */
	public Mat4d getTransform() {
		return transform;
	}

	public void setTransform(Mat4d transform) {
		this.transform = transform == null ? null : new Mat4d(transform);
	}

	/** Moves the point by the matrix. */
	public void transform(Mat4d matrix) {
		Point3d p = getPosition();
		matrix.transform(p);
		setPoint(p);
	}

	/** The surface normal, unpacked (see {@link RvNormalTool}). */
	public Vector3f getNormal() {
		return RvNormalTool.defaultNormalPacked2normal(normalPacked);
	}

	public void setNormal(int packed) {
		this.normalPacked = packed;
	}

	@Override public long getId() { return id; }
	@Override public int getIndex() { return index; }
	@Override public float getX() { return x; }
	@Override public float getY() { return y; }
	@Override public float getZ() { return z; }
	@Override public int getColor() { return color; }
	@Override public float getAlpha() { return 1f; }
	@Override public long getAttribute(int i) { return 0; }
	@Override public int getLabel() { return 0; }
	@Override public int getPackedBits() { return 0; }
	@Override public int getLevel() { return 0; }
	@Override public int getGroup() { return 0; }
	@Override public double getStart() { return 0; }
	@Override public double getEnd() { return 0; }
	@Override public Object getRaw() { return null; }
	@Override public Object getGeometry() { return null; }
}
