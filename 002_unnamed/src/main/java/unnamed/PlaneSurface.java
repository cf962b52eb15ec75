package unnamed;

import tuples.Points.Point3d;
import tuples.Points.Point3f;

/** The rectangle (parallelogram) of three of its corners in turn: a, b and c, the fourth completing it. */
public class PlaneSurface extends QuadShape {

	public PlaneSurface(Point3f a, Point3f b, Point3f c) {
		super(new Point3d(a), new Point3d(b), new Point3d(c), new Point3d(a.x + c.x - b.x, a.y + c.y - b.y, a.z + c.z - b.z));
	}
}
