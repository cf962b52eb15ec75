package unnamed;

import tuples.Points.Point3d;

/** The edge of an outline found nearest to a point: index of its first vertex and the nearest point on it. */
public class NearestEdge {

	private final int index;
	private final Point3d point;
	private final double distance;

	public NearestEdge(int index, Point3d point, double distance) {
		this.index = index;
		this.point = point;
		this.distance = distance;
	}

	public int getIndex() {
		return index;
	}

	public Point3d getPoint() {
		return point;
	}

	public double getDistance() {
		return distance;
	}
}
