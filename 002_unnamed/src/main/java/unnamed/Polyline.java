/*
 * Keeps points in the order they are added; getPoints returns the live list itself, so editing
 * that list edits the polyline.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import tuples.Points.Point3f;

/** An open line through points, in order. */
public class Polyline {
	private final List<Point3f> points = new ArrayList<>();

	public void add(Point3f p) { points.add(p); }
	public Point3f pointAt(int index) { return points.get(index); }
	public int size() { return points.size(); }
	public List<Point3f> getPoints() { return points; }
}
