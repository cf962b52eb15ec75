package unnamed;

import java.util.ArrayList;
import java.util.List;

import tuples.Points.Point2i;

/**
 * Hands the walk of a tile region on to its four neighbours (see TileRegion.expand): for each walkable tile on a
 * border of the region, the tile across that border, given relative to the neighbour's first tile in sixteenths of a
 * tile (the middle of the tile). Parts 1 to 4 are the neighbours on the left, right, top and bottom, in the order of
 * TileRegion.NEIGHBOR_OFFSETS.
 */
public class TileSplitter {
	/** Positions handed on are given in this many parts of a tile. */
	public static final int SUBDIVISIONS = 16;

	private final List<ArrayList<Point2i>> parts = new ArrayList<>();

	private TileSplitter() {
		for (int i = 0; i < 4; i++) {
			parts.add(new ArrayList<>());
		}
	}

	/**
	 * Splits the walkable tiles the region's walk reached from its seed (its entry points or its target) among the
	 * neighbours of the region of the origin and radius given; null when the walk reached none.
	 */
	public static TileSplitter split(short originX, short originY, short radius, float tileSize, Object seed,
			List<GridTile> nodes, AxisFrame world) {
		if (nodes == null || nodes.isEmpty()) {
			return null;
		}
		int diameter = 2 * radius + 1;
		int minX = originX * diameter - radius;
		int minY = originY * diameter - radius;
		int maxX = minX + diameter - 1;
		int maxY = minY + diameter - 1;
		TileSplitter splitter = new TileSplitter();
		for (GridTile node : nodes) {
			int x = node.tileX(), y = node.tileY();
			if (x == minX) {
				splitter.add(0, diameter - 1, y - minY);
			}
			if (x == maxX) {
				splitter.add(1, 0, y - minY);
			}
			if (y == maxY) {
				splitter.add(2, x - minX, 0);
			}
			if (y == minY) {
				splitter.add(3, x - minX, diameter - 1);
			}
		}
		return splitter;
	}

	private void add(int part, int tileX, int tileY) {
		parts.get(part).add(new Point2i(tileX * SUBDIVISIONS + SUBDIVISIONS / 2, tileY * SUBDIVISIONS + SUBDIVISIONS / 2));
	}

	/** The positions handed to neighbour i (1 to 4), relative to its first tile. */
	public ArrayList<Point2i> part(int i) {
		return parts.get(i - 1);
	}
}
