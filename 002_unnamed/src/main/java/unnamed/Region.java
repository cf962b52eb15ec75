package unnamed;

import java.util.function.Predicate;

import demolition.RvClippingManager.ClippingState;
import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

/** A region of space: a signed value field (negative inside) with point and box tests. */
public interface Region extends Predicate<CloudPoint> {
	Containment classify(BoundingBox box);
	boolean contains(double x, double y, double z);
	double value(double x, double y, double z);
	double distance(double x, double y, double z);
	default double clampedValue(double x, double y, double z) { return Math.max(value(x, y, z), 0.0); }

	Mat4f getMesh();
	void setMesh(Mat4f mesh);
	Mat4f createMesh(Mat4d source, MeshOptions options, boolean flag1, boolean flag2, boolean flag3);
	Mat4f createMesh(Mat4d source, MeshOptions options, boolean flag1, boolean flag2);
	boolean containsPoint(float x, float y, float z, boolean flag);
	Point3f getBounds();

	Part getPart(int index);
	Part getSlot(int index);
	int getPartCount();
	int getSlotCount();
	boolean hasParts();
	boolean hasPart(int index);
	int getPartIndex();
	void setPart(int index, @NotNull Part part);

	boolean intersects(BoundingBox item);
	default boolean overlaps(BoundingBox item) { return classify(item) != Containment.EXCLUDED; }
	default boolean overlaps(@Nullable SceneBox bounds, @Nullable Mat4d transform) {
		if (bounds == null) return true;
		BoundingBox box = new BoundingBox();
		box.include(transform != null ? transformBounds(bounds, transform) : bounds);
		return overlaps(box);
	}
	default boolean isBounded() { return false; }
	default Mat4d getTransform() { return null; }
	default ClippingState getFilterMode() { return ClippingState.ISOLATE; }
	default boolean containsItem(CloudPoint item, @Nullable Mat4d transform) { return test(item); }
	default boolean containsShape(Object shape, @Nullable Mat4d transform) { return shape instanceof CloudPoint && test((CloudPoint) shape); }
	@Override default boolean test(CloudPoint item) { return item != null; }

	default boolean contains(Point3d p) { return contains(p.x, p.y, p.z); }

	static Region combine(RegionOperation operation, Region[] regions) {
		return operation == RegionOperation.UNION ? new UnionRegion(regions) : new IntersectionRegion(regions);
	}
	static Region invert(Region region) { return new ComplementRegion(region); }
	static SceneBox transformBounds(SceneBox bounds, Mat4d m) {
		SceneBox result = new SceneBox();
		Point3d lo = bounds.getMin(), hi = bounds.getMax();
		for (int i = 0; i < 8; i++) {
			Point3d p = new Point3d((i & 1) == 0 ? lo.x : hi.x, (i & 2) == 0 ? lo.y : hi.y, (i & 4) == 0 ? lo.z : hi.z);
			m.transform(p);
			result.include(p.x, p.y, p.z);
		}
		return result;
	}
}
