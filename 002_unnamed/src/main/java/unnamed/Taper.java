/*
 * Collects ScanPoints in insertion order, skipping duplicates, and turns them into one stroke.
 * buildStroke first computes endpoints by truncating the point polyline, then builds a LineSegment
 * whose width is the average point radius. It can optionally split that segment, and then stores
 * the segment's final endpoints for getEndpoints.
 */
package unnamed;

import rv3D.NotNull;

import tuples.Points.Point3d;

import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

public class Taper {
	private final List<ScanPoint> points = new ArrayList<>();
	private Pair<Point3d, Point3d> endpoints;
	public double width;
	public double initialWidth;

	/**
	 * Duplicates are detected with contains, so a point equal to one already held is skipped.
	 */
	public void addPoint(@NotNull ScanPoint point) {
		if (!this.points.contains(point))
			this.points.add(point);
	}

	public Taper(@NotNull ScanPoint start, double initialWidth) {
		this.initialWidth = initialWidth;
		this.width = this.initialWidth;
		this.points.add(start);
	}

	public double getWidth() {
		return this.width;
	}

	/**
	 * The constructor adds a start point, so the list is never empty here.
	 */
	public double startX() {
		return this.points.get(0).posX;
	}

	public double startY() {
		return this.points.get(0).posY;
	}

	public double endX() {
		return this.points.get(this.points.size() - 1).posX;
	}

	public double endY() {
		return this.points.get(this.points.size() - 1).posY;
	}

	public int pointCount() {
		return this.points.size();
	}

	/**
	 * Averages each point's radius, not the width field; an empty list gives 0.
	 */
	public double averageWidth() {
		if (Lists.isEmpty(this.points))
			return 0.0D;
		double total = 0.0D;
		for (ScanPoint point : this.points)
			total += point.radius;
		return total / this.points.size();
	}

	public void buildStroke(AbstractStore layer, double extensionFactor, boolean split) {
		this.endpoints = computeEndpoints(extensionFactor);
		// With fewer than two points the endpoints stay null and no segment is built.
		if (this.endpoints == null)
			return;
		if (layer == null)
			return;

		LineSegment seg = new LineSegment(null, layer.getRoot());
		seg.setEndpoints(this.endpoints.getKey(), this.endpoints.getValue(), averageWidth());
		seg.update();
		if (split){
			for (int i=0 ;i<2;i++){
				LayoutEngine.trySplit(i, seg, null, layer, false, 0, false, null, null, "\t");
			}
		}
		// The points are read back from the segment so getEndpoints reports them after any
		// splitting.
		this.endpoints = new Pair(seg.getPoint3(0, false), seg.getPoint3(1, false));

	}

	public Pair<Point3d, Point3d> getEndpoints() {
		return this.endpoints;
	}

	public Pair<Point3d, Point3d> computeEndpoints(double extensionFactor) {
		if (this.points.size() <= 1)
			return null;
		List<Point3d> coords = new ArrayList<>();
		for (ScanPoint point : this.points) {
			coords.add(new Point3d(point.getX(), point.getY(), point.getZ()));
		}

		// For example, extensionFactor 2 with an average radius of 0.5 passes 1.0 to truncate.
		Polylines.truncate(coords, (float) (extensionFactor * averageWidth()));
		return new Pair(coords.get(0), coords.get(coords.size() - 1));
	}
}
