/*
 * Represents the points another region lacks by inverting each answer of the wrapped inner region:
 * contains is negated, value is negated, and box classification swaps INCLUDED with EXCLUDED.
 * distance is derived from the negated inner value, so it depends on inner.value rather than
 * inner.distance. Mesh, bounds and point-query methods throw UnsupportedOperationException, and
 * the part accessors report a region with no parts.
 */
package unnamed;

import rv3D.NotNull;
import tuples.Points.Point3f;
import tuples.Matrices.Mat4f;
import tuples.Matrices.Mat4d;

/** The generalized negation of other regions. That is, the ComplementRegion contains
 * those points which other regions do not contain. */
public class ComplementRegion implements Region {
	private Region inner;
	public Region getInner() { return inner; }
	
	public ComplementRegion(Region inner) {
		this.inner = inner;
	}

	@Override
	public boolean contains(double x, double y, double z) {
		return !inner.contains(x,y,z);
	}
	
	@Override
	public double value(double x, double y, double z) {
		return -inner.value(x,y,z);
	}
	
	@Override
	public double clampedValue(double x, double y, double z) {
		// Negates the inner value before clamping with bounds 0 and positive infinity: an inner
		// value of -3 gives 3, while 2 gives 0.
		return CollectionUtil.clamp(-inner.value(x,y,z), 0.0, Double.POSITIVE_INFINITY);
	}
	
	@Override
	public double distance(double x, double y, double z) {
		return clampedValue(x,y,z);
	}
	
	@Override
	public Containment classify(BoundingBox box) {
		Containment other = inner.classify(box);
		
		if(other == Containment.INCLUDED) return Containment.EXCLUDED;
		if(other == Containment.EXCLUDED) return Containment.INCLUDED;
		// A box partly inside the inner region is also partly inside its complement, so PARTIALLY,
		// like any result other than the two handled above, maps to PARTIALLY.
		return Containment.PARTIALLY;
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
		throw new UnsupportedOperationException();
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
	public void setPart(int index, @NotNull Part part) {}

	private static final String tag = "".intern();
	@Override
	public boolean intersects(BoundingBox item) {
		Log.logger.debug(tag);
		// Logs at debug level, then answers with overlaps.
		return overlaps(item);
	}
}
