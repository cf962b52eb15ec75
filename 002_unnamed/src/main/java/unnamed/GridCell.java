package unnamed;

import java.util.ArrayList;
import java.util.List;

import tuples.Points.Point3d;

/** One cell of a {@link PointGrid} (as 001 IRvVoxel): its indices, centre and the points inside. */
public class GridCell {

	public final int i, j, k;

	private final Point3d center;

	private final List<CloudPoint> points = new ArrayList<>();

	public GridCell(int i, int j, int k, double cellSize) {
		this.i = i;
		this.j = j;
		this.k = k;
		this.center = new Point3d((i + 0.5) * cellSize, (j + 0.5) * cellSize, (k + 0.5) * cellSize);
	}

	public Point3d getCenter() {
		return new Point3d(center);
	}

	public List<CloudPoint> getPoints() {
		return points;
	}

	public int size() {
		return points.size();
	}
}
