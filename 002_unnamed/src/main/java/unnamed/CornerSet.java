/*
 * Holds the two corners of an overlay as four public, nullable points that callers may read or
 * replace directly. The copy constructor and set(CornerSet) build a new point object from each
 * non-null corner, while the four setters store the given reference as is, so later edits to that
 * point show through here. Equality and hash codes cover all four points, with two null corners
 * counting as equal.
 */
package unnamed;

import java.util.Objects;

import tuples.Points.Point2i;
import tuples.Points.Point3f;

/**
 * The two corners of an image overlay, in the image (2D, pixels) and in the scene (3D).
 */
public class CornerSet {

	public Point3f origin3D;
	public Point3f end3D;
	public Point2i origin2D;
	public Point2i end2D;

	public CornerSet() {
	}

	public CornerSet(CornerSet other) {
		origin3D = other.origin3D == null ? null : new Point3f(other.origin3D);
		end3D = other.end3D == null ? null : new Point3f(other.end3D);
		origin2D = other.origin2D == null ? null : new Point2i(other.origin2D);
		end2D = other.end2D == null ? null : new Point2i(other.end2D);
	}

	public void setOrigin3D(Point3f p) {
		origin3D = p;
	}

	public void setEnd3D(Point3f p) {
		end3D = p;
	}

	public void setOrigin2D(Point2i p) {
		origin2D = p;
	}

	public void setEnd2D(Point2i p) {
		end2D = p;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CornerSet)) {
			return false;
		}
		CornerSet c = (CornerSet) o;
		return Objects.equals(origin3D, c.origin3D) && Objects.equals(end3D, c.end3D)
				&& Objects.equals(origin2D, c.origin2D) && Objects.equals(end2D, c.end2D);
	}

	@Override
	public int hashCode() {
		return Objects.hash(origin3D, end3D, origin2D, end2D);
	}

	/** Forgets the corners. */
	public void reset() {
		origin3D = null;
		end3D = null;
		origin2D = null;
		end2D = null;
	}

	/** Takes copies of the other set's corners. */
	public void set(CornerSet other) {
		// Going through the copy constructor keeps null corners null and leaves this set with new
		// point objects rather than the other set's own.
		CornerSet copy = new CornerSet(other);
		origin3D = copy.origin3D;
		end3D = copy.end3D;
		origin2D = copy.origin2D;
		end2D = copy.end2D;
	}
}
