/*
 * Combines child regions so a point or box belongs only where every child agrees: contains
 * requires all children, classify reports EXCLUDED as soon as any child excludes the box, and
 * distance takes the smallest child distance. value returns the child value nearest zero with its
 * sign kept. With no children, contains returns true and classify INCLUDED. Mesh and bounds
 * methods throw, and the part accessors report none.
 */
package unnamed;

import rv3D.NotNull;
import tuples.Points.Point3f;
import tuples.Matrices.Mat4f;
import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;

public class IntersectionRegion implements Region {
	private Region[] children;
	public Region[] getChildren() { return children; }
	
	public IntersectionRegion(Region... children) {
		this.children = children;
	}

	@Override
	public boolean contains(double x, double y, double z) {
		for(Region c : children)
			if(!c.contains(x,y,z)) return false;
		return true;
	}

	private static final String tag = "".intern();
	@Override
	public boolean intersects(BoundingBox item) {
		Log.logger.debug(tag);
		return overlaps(item);
	}
	
	@Override
	public Containment classify(BoundingBox box) {
		Containment total = Containment.INCLUDED;
		for(Region c : children) {
			Containment nc = c.classify(box);
			// One excluding child excludes the whole intersection, so the loop stops early;
			// otherwise any PARTIALLY result downgrades INCLUDED.
			if(nc == Containment.EXCLUDED) return Containment.EXCLUDED;
			if(nc == Containment.PARTIALLY) total = nc;
		}
		return total;
	}
	
	@Override
	public double value(double x, double y, double z) {
		double value = Double.POSITIVE_INFINITY;
		int sign = 0;
		for(Region c : children) {
			double v = c.value(x,y,z);
			// Strict comparison keeps the first child on ties and skips NaN values; child values
			// 3, -1 and 2 give -1.
			if(Math.abs(v) < value) {
				value = Math.abs(v);
				sign = v < 0 ? -1 : 1;
			}
		}
		// If no child beat infinity, sign stays 0 and 0 times infinity is NaN, as happens with no
		// children or when every child value is NaN or infinite.
		return sign * value;
	}
	
	@Override
	public double distance(double x, double y, double z) {
		double value = Double.POSITIVE_INFINITY;
		for(Region c : children) {
			double v = c.distance(x,y,z);
			if(v < value) value = v;
		}
		// Returns positive infinity when there are no children; NaN child distances fail the
		// comparison and are skipped.
		return value;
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

	public static Point3d  ANCHOR = new Point3d( -518.7475 ,  -0.59360000000000001 ,  82.967500000000001 );

}
