package unnamed;

import algo.primitives.RvAlgoPolygonParameters;

import java.util.List;

import tuples.Points.Point3d;

/** A face given by its vertices in perimeter order; compress keeps its outline data packed in bytes. */
public class PolygonShape extends RvAlgoPolygonParameters implements PolygonSource {

	public PolygonShape(List<Point3d> points, boolean compress) {
		super(points, compress);
	}
}
