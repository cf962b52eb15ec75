package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rv3D.NotNull;
import tuples.Points.Point3d;

/**
 * A regular grid of cubic cells over a point set (as 001 algo.segmentation.RvVoxelGrid, without its octree): the
 * cells holding points, found by position.
 */
public class PointGrid {

	private final int kind;

	private final double cellSize;

	private final List<CloudPoint> points;

	private final Project2 project;

	private final Map<Long, GridCell> cells = new HashMap<>();

	/**
	 * @param kind the class id the cells are made for (as RvVoxelGrid's voxelClassId)
	 * @param cellSize the edge length of a cell
	 */
	public PointGrid(int kind, double cellSize, List<CloudPoint> points, Project2 project) {
		this.kind = kind;
		this.cellSize = cellSize;
		this.points = points;
		this.project = project;
	}

	public int getKind() {
		return kind;
	}

	public double getCellSize() {
		return cellSize;
	}

	public Project2 getProject() {
		return project;
	}

	/** Puts every point in its cell (as RvVoxelGrid.compile). */
	public void prepare() {
		cells.clear();
		if (points == null) {
			return;
		}
		for (CloudPoint p : points) {
			int i = index(p.getPosX()), j = index(p.getPosY()), k = index(p.getPosZ());
			cells.computeIfAbsent(key(i, j, k), n -> new GridCell(i, j, k, cellSize)).getPoints().add(p);
		}
	}

	/** The cell of the given indices, null when it holds no point. */
	public GridCell getCell(int i, int j, int k) {
		return cells.get(key(i, j, k));
	}

	/**
	 * The non-empty cell whose centre lies closest to the pivot, searched over the cells within
	 * {@code maxDistance} (at least one cell) of the pivot's cell (as RvVoxelGrid.getClosestNonEmptyCell).
	 */
	public GridCell solve(@NotNull Point3d pivot, double maxDistance) {
		int range = Math.max(1, (int) (maxDistance / cellSize));
		int pi = index(pivot.x), pj = index(pivot.y), pk = index(pivot.z);
		GridCell closest = null;
		double best = Double.POSITIVE_INFINITY;
		for (int i = pi - range; i <= pi + range; i++) {
			for (int j = pj - range; j <= pj + range; j++) {
				for (int k = pk - range; k <= pk + range; k++) {
					GridCell cell = getCell(i, j, k);
					if (cell == null || cell.size() == 0) {
						continue;
					}
					double d = cell.getCenter().distance(pivot);
					if (d < best) {
						best = d;
						closest = cell;
					}
				}
			}
		}
		return closest;
	}

	/**
	 * The points of the region grown from the cell closest to the pivot (within five cells) until it holds
	 * {@code count} points, or null when no cell is near (as RvVoxelGrid.getNeighborsUsingRegionGrowth).
	 */
	public static List<CloudPoint> sample(@NotNull Point3d pivot, Project2 project, int kind, double cellSize,
			List<CloudPoint> points, int count) {
		PointGrid grid = new PointGrid(kind, cellSize, points, project);
		grid.prepare();
		GridCell start = grid.solve(pivot, 5 * cellSize);
		if (start == null) {
			Log.Logger2.error("No pivot cell found");
			return null;
		}
		return new GridRegion(grid, start).trace(count, count);
	}

	private int index(double v) {
		return (int) Math.floor(v / cellSize);
	}

	private static long key(int i, int j, int k) {
		return (((long) i & 0x1FFFFF) << 42) | (((long) j & 0x1FFFFF) << 21) | ((long) k & 0x1FFFFF);
	}
}
