package unnamed;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

/**
 * A closed or open outline: its points in order, or the polylines it is traced from. It knows its plane
 * (the best fit through its points), the points of its convex hull in that plane and its length.
 */
public class Contour {

	private final List<Point3f> points;
	private final boolean closed;
	/** The traced pieces of the outline, when it is made of several polylines. */
	public List<Polyline> lines = new ArrayList<>();
	private String label;

	public Contour(List<Point3f> points) {
		this(points, true);
	}

	public Contour(List<Point3f> points, boolean closed) {
		this.points = points != null ? points : new ArrayList<>();
		this.closed = closed;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return this.label;
	}

	/** The points of the outline in order (those of its polylines one after the other), the first repeated at the end when closed, so that their run gives the length. */
	public List<Point3f> length(boolean closeIt) {
		List<Point3f> all = new ArrayList<>(this.points);
		for (Polyline line : this.lines) {
			all.addAll(line.getPoints());
		}
		if ((closeIt || this.closed) && all.size() > 2) {
			all.add(all.get(0));
		}
		return all;
	}

	/** Whether the outline spans a plane: three points at least, not all on a line. */
	public boolean isValid() {
		return this.points.size() >= 3 && normal().length() > 1e-12;
	}

	/** The normal of the outline by Newell's method, its length twice the enclosed area. */
	private Vector3d normal() {
		Vector3d n = new Vector3d();
		int size = this.points.size();
		for (int i = 0; i < size; i++) {
			Point3f a = this.points.get(i);
			Point3f b = this.points.get((i + 1) % size);
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		return n;
	}

	/** The plane of the outline: origin at the centroid, W along the normal; null when not valid. */
	public AxisFrame getPlane() {
		if (!isValid()) {
			return null;
		}
		Vector3d w = normal();
		w.normalize();
		Vector3d c = new Vector3d();
		for (Point3f p : this.points) {
			c.x += p.x;
			c.y += p.y;
			c.z += p.z;
		}
		c.scale(1.0 / this.points.size());
		Vector3d u = new Vector3d(this.points.get(0).x - c.x, this.points.get(0).y - c.y, this.points.get(0).z - c.z);
		u.scaleAdd(-u.dot(w), w, u);
		if (u.length() < 1e-12) {
			u = Math.abs(w.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
			u.scaleAdd(-u.dot(w), w, u);
		}
		u.normalize();
		Vector3d v = new Vector3d();
		v.cross(w, u);
		Mat4d m = new Mat4d();
		m.setIdentity();
		m.setColumn(0, u.x, u.y, u.z, 0);
		m.setColumn(1, v.x, v.y, v.z, 0);
		m.setColumn(2, w.x, w.y, w.z, 0);
		m.setColumn(3, c.x, c.y, c.z, 1);
		return new AxisFrame(m);
	}

	/** The indices of the points on the convex hull in the outline's plane, counter-clockwise. */
	public List<Integer> getHullIndices() {
		AxisFrame plane = getPlane();
		if (plane == null) {
			return Collections.emptyList();
		}
		Mat4d m = plane.getTransform();
		int size = this.points.size();
		double[] u = new double[size];
		double[] v = new double[size];
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			Point3f p = this.points.get(i);
			double dx = p.x - m.m03, dy = p.y - m.m13, dz = p.z - m.m23;
			u[i] = dx * m.m00 + dy * m.m10 + dz * m.m20;
			v[i] = dx * m.m01 + dy * m.m11 + dz * m.m21;
			order.add(i);
		}
		order.sort((a, b) -> u[a] != u[b] ? Double.compare(u[a], u[b]) : Double.compare(v[a], v[b]));
		// Andrew's monotone chain: lower then upper hull
		List<Integer> hull = new ArrayList<>();
		for (int pass = 0; pass < 2; pass++) {
			int start = hull.size();
			for (int k = 0; k < size; k++) {
				int i = order.get(pass == 0 ? k : size - 1 - k);
				while (hull.size() >= start + 2) {
					int a = hull.get(hull.size() - 2), b = hull.get(hull.size() - 1);
					double cross = (u[b] - u[a]) * (v[i] - v[a]) - (v[b] - v[a]) * (u[i] - u[a]);
					if (cross > 0) {
						break;
					}
					hull.remove(hull.size() - 1);
				}
				hull.add(i);
			}
			hull.remove(hull.size() - 1);
		}
		return hull;
	}

	/** Writes the count of the points then their coordinates. */
	public static void write(ByteBuffer buffer, List<Point3f> points) {
		buffer.putInt(points.size());
		for (Point3f p : points) {
			buffer.putFloat(p.x);
			buffer.putFloat(p.y);
			buffer.putFloat(p.z);
		}
	}
}
