/*
 * Plain holder linking a frame and segment to two points.
 */
package unnamed;

import tuples.Points.Point3d;

public class Junction {

	public AbstractModel frame;
	public LineSegment segment;
	public Point3d startPoint, endPoint;
}
