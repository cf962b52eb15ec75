package unnamed;

import tuples.Points.Point3d;

public class Junction {

	public AbstractModel frame;
	public Segment2 segment;
	public Point3d startPoint, endPoint;
}
