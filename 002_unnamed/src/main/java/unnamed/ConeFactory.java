package unnamed;

import java.awt.Color;
import java.util.List;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.LineStripArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;
import util.geom.RvCartesianSystem;

/**
 * Builds outlines: points on circles and coloured line shapes through points.
 */
public class ConeFactory {

	/** {@code segments} points on the circle of {@code radius} around the origin of the frame, in its U-V plane. */
	public static Point3f[] buildCone(RvCartesianSystem frame, double radius, int segments) {
		Point3f[] points = new Point3f[segments];
		for (int i = 0; i < segments; i++) {
			double a = 2 * Math.PI * i / segments;
			points[i] = frame.localToGlobal((float) (radius * Math.cos(a)), (float) (radius * Math.sin(a)), 0f);
		}
		return points;
	}

	/** A line through the points moved by (dx, dy, dz), closed back to the first point if asked. */
	public static Shape3D buildShape(List<? extends Tuple3f> points, double dx, double dy, double dz, boolean closed,
			Color color, float transparency, Appearance appearance, boolean pickable) {
		if (points == null || points.size() < 2) {
			return null;
		}
		int n = points.size() + (closed ? 1 : 0);
		LineStripArray line = new LineStripArray(n, LineStripArray.COORDINATES | LineStripArray.COLOR_3, new int[] { n });
		Color3f c = new Color3f(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f);
		for (int i = 0; i < n; i++) {
			Tuple3f p = points.get(i % points.size());
			line.setCoordinate(i, new org.jogamp.vecmath.Point3f((float) (p.x + dx), (float) (p.y + dy), (float) (p.z + dz)));
			line.setColor(i, c);
		}
		if (appearance != null && transparency > 0f) {
			appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, transparency));
		}
		Shape3D shape = new Shape3D(line, appearance);
		shape.setPickable(pickable);
		return shape;
	}

	/** A line of the colour through the points, closed back to the first point if asked. */
	public static Shape3D createLine(List<? extends Tuple3d> points, boolean closed, Color3f color, float width,
			Appearance appearance, boolean pickable) {
		if (points == null || points.size() < 2) {
			return null;
		}
		if (appearance != null && appearance.getLineAttributes() == null) {
			appearance.setLineAttributes(new LineAttributes(width, LineAttributes.PATTERN_SOLID, true));
		}
		int n = points.size() + (closed ? 1 : 0);
		LineStripArray line = new LineStripArray(n, LineStripArray.COORDINATES | LineStripArray.COLOR_3, new int[] { n });
		for (int i = 0; i < n; i++) {
			Tuple3d p = points.get(i % points.size());
			line.setCoordinate(i, new org.jogamp.vecmath.Point3d(p.x, p.y, p.z));
			line.setColor(i, color);
		}
		Shape3D shape = new Shape3D(line, appearance);
		shape.setPickable(pickable);
		return shape;
	}

	/** The points of the circle of the radius around the frame's origin, in its U-V plane (see buildCone). */
	public static Point3f[] buildGeometry(RvCartesianSystem frame, double radius, int segments) {
		return buildCone(frame, radius, segments);
	}

	/** A line of the colour through the points (see buildShape). */
	public static Shape3D toShape(Point3f[] points, boolean closed, Color3f color, float transparency,
			Appearance appearance, boolean pickable) {
		return buildShape(java.util.Arrays.asList(points), 0, 0, 0, closed, new Color(color.x, color.y, color.z), transparency, appearance, pickable);
	}

	/**
	 * The outline of a cone seen from the side: {@code segments} points at {@code length} from the apex,
	 * from {@code -halfAngle} to {@code halfAngle} around the direction, turning towards up; with closed,
	 * the apex comes first so that the points bound the whole sector.
	 */
	public static Point3f[] createCone(Point3f apex, boolean closed, Vector3f direction, Vector3f up, float halfAngle,
			float length, int segments) {
		Vector3f d = new Vector3f(direction);
		d.normalize();
		Vector3f u = new Vector3f(up);
		u.scaleAdd(-u.dot(d), d, u);
		if (u.length() == 0f) {
			return null;
		}
		u.normalize();
		int n = Math.max(2, segments);
		Point3f[] points = new Point3f[closed ? n + 1 : n];
		int k = 0;
		if (closed) {
			points[k++] = new Point3f(apex);
		}
		for (int i = 0; i < n; i++) {
			double a = -halfAngle + 2.0 * halfAngle * i / (n - 1);
			float c = (float) (length * Math.cos(a)), sn = (float) (length * Math.sin(a));
			points[k++] = new Point3f(apex.x + c * d.x + sn * u.x, apex.y + c * d.y + sn * u.y, apex.z + c * d.z + sn * u.z);
		}
		return points;
	}

	/** A line of the colour through the points, closed back to the first point if asked; the width is that of the appearance. */
	public static LineStripArray createOutline(Point3f[] points, boolean closed, Color3f color, float width) {
		int n = points.length + (closed ? 1 : 0);
		LineStripArray line = new LineStripArray(n, LineStripArray.COORDINATES | LineStripArray.COLOR_3, new int[] { n });
		for (int i = 0; i < n; i++) {
			line.setCoordinate(i, points[i % points.length]);
			line.setColor(i, color);
		}
		return line;
	}
}
