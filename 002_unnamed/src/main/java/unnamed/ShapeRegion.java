package unnamed;

import algo.IRvRegion;
import rv3D.NotNull;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import util.gen.RvBoundingBox;

/** The region of space a shape (an item) holds: negative values inside, the distance to its surface. */
public class ShapeRegion implements Region {
	private final Shape shape;

	public ShapeRegion(@NotNull Shape shape) {
		this.shape = shape;
	}

	/** The region of an axis-aligned box. */
	public ShapeRegion(@NotNull RvBoundingBox box) {
		this(new Shape() {
			@Override
			public boolean contains(double x, double y, double z) {
				return box.contains_raw(x, y, z);
			}

			@Override
			public double exactDistance(double x, double y, double z) {
				return Math.abs(box.distanceToSigned_raw(x, y, z));
			}
		});
	}

	/** The region of a 001 region (a half-space …). */
	public ShapeRegion(@NotNull IRvRegion region) {
		this(new Shape() {
			@Override
			public boolean contains(double x, double y, double z) {
				return region.contains_raw(x, y, z);
			}

			@Override
			public double exactDistance(double x, double y, double z) {
				return Math.abs(region.distanceToSigned_raw(x, y, z));
			}
		});
	}

	public Shape getShape() {
		return shape;
	}

	@Override
	public Containment classify(BoundingBox box) {
		Point3d lo = box.getMin(), hi = box.getMax();
		int inside = 0;
		for (int i = 0; i < 8; i++) {
			if (shape.contains((i & 1) == 0 ? lo.x : hi.x, (i & 2) == 0 ? lo.y : hi.y, (i & 4) == 0 ? lo.z : hi.z)) {
				inside++;
			}
		}
		if (inside == 8) {
			return Containment.INCLUDED;
		}
		if (inside > 0 || !(shape instanceof ProjectItem) || ((ProjectItem) shape).intersects(box)) {
			return Containment.PARTIALLY;
		}
		return Containment.EXCLUDED;
	}

	@Override
	public boolean contains(double x, double y, double z) {
		return shape.contains(x, y, z);
	}

	@Override
	public double value(double x, double y, double z) {
		double d = shape.exactDistance(x, y, z);
		return shape.contains(x, y, z) ? -d : d;
	}

	@Override
	public double distance(double x, double y, double z) {
		return shape.exactDistance(x, y, z);
	}

	@Override
	public boolean test(CloudPoint item) {
		if (item == null) {
			return false;
		}
		Point3d p = item.getPosition();
		return shape.contains(p.x, p.y, p.z);
	}

	@Override
	public Mat4f getMesh() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setMesh(Mat4f mesh) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Mat4f createMesh(Mat4d source, MeshOptions options, boolean flag1, boolean flag2, boolean flag3) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Mat4f createMesh(Mat4d source, MeshOptions options, boolean flag1, boolean flag2) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsPoint(float x, float y, float z, boolean flag) {
		return shape.contains(x, y, z);
	}

	@Override
	public Point3f getBounds() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Part getPart(int index) {
		return null;
	}

	@Override
	public Part getSlot(int index) {
		return null;
	}

	@Override
	public int getPartCount() {
		return 0;
	}

	@Override
	public int getSlotCount() {
		return 0;
	}

	@Override
	public boolean hasParts() {
		return false;
	}

	@Override
	public boolean hasPart(int index) {
		return false;
	}

	@Override
	public int getPartIndex() {
		return 0;
	}

	@Override
	public void setPart(int index, @NotNull Part part) {
	}

	@Override
	public boolean intersects(BoundingBox item) {
		return overlaps(item);
	}
}
