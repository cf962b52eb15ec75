package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rv3D.NotNull;

/**
 * A region of a {@link PointGrid} grown from one cell through the non-empty cells sharing a face, nearest
 * cells first (as 001 algo.segmentation.RvVoxelRegionGrowthResult).
 */
public class GridRegion {

	private static final int[][] FACES = { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 },
			{ 0, 0, -1 } };

	private final PointGrid grid;

	private final GridCell start;

	private final List<GridCell> cells = new ArrayList<>();

	public GridRegion(@NotNull PointGrid grid, GridCell start) {
		this.grid = grid;
		this.start = start;
	}

	/** The cells of the region grown by the last {@link #trace}. */
	public List<GridCell> getCells() {
		return cells;
	}

	/**
	 * Grows the region from the start cell, by about {@code increment} points a step, until it holds {@code count}
	 * points or can grow no more (as startGrowingAndGetNeighbors).
	 *
	 * @return all the points of the region, null when there is no start cell
	 */
	public List<CloudPoint> trace(int increment, int count) {
		cells.clear();
		if (start == null) {
			return null;
		}
		Set<GridCell> visited = new HashSet<>();
		cells.add(start);
		visited.add(start);
		int total = start.size();
		int stepPoints = start.size();
		for (int next = 0; next < cells.size(); next++) {
			GridCell c = cells.get(next);
			for (int[] f : FACES) {
				GridCell n = grid.getCell(c.i + f[0], c.j + f[1], c.k + f[2]);
				if (n != null && n.size() > 0 && visited.add(n)) {
					cells.add(n);
					total += n.size();
					stepPoints += n.size();
				}
			}
			if (stepPoints > increment) {
				if (total >= count) {
					break;
				}
				stepPoints = 0;
			}
		}
		List<CloudPoint> result = new ArrayList<>();
		for (GridCell c : cells) {
			result.addAll(c.getPoints());
		}
		return result;
	}
}
