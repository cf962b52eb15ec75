package unnamed;

import geom.Point3;

public class Junction {

	public AbstractModel frame;
	public Segment2 segment;
	public Point3 startPoint, endPoint;
}
