package unnamed;

import java.util.ArrayList;
import java.util.List;

import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

/**
 * A tile of the grid a plane is cut into (see TileRegion): its tile coordinates and the points found in
 * it, kept in the plane's frame. A grid holds its tiles under the key x + "" + y of their coordinates.
 */
public class GridTile {

	private final short x;
	private final short y;
	private final List<Point3f> points = new ArrayList<>();
	private final Point3f center = new Point3f();

	public GridTile(short x, short y) {
		this.x = x;
		this.y = y;
	}

	public short tileX() {
		return this.x;
	}

	public short tileY() {
		return this.y;
	}

	/** The tile coordinates of a world point in the grid of the plane with tiles of the size given. */
	public static short[] toTileCoords(double x, double y, double z, AxisFrame plane, double tileSize) {
		Point3d local = plane.toLocal(new Point3d(x, y, z));
		return new short[] { (short) Math.floor(local.x / tileSize), (short) Math.floor(local.y / tileSize) };
	}

	/** The cell of a world point in the grid of the plane with cells of the step given. */
	public static short[] gridIndex(double x, double y, double z, AxisFrame plane, double step) {
		return toTileCoords(x, y, z, plane, step);
	}

	/**
	 * Puts a world point into its tile of the grid (making the tile when it is the first there), when the tile
	 * lies within [minX, maxX] x [minY, maxY]; the bounds take in the tile. The point in the plane's frame is
	 * left in out and its tile in pick. Returns the tile, null when out of range.
	 */
	public static GridTile fillTile(double x, double y, double z, AxisFrame plane, float tileSize, PropertyMap grid,
			BoundingCircle bounds, Point3d out, short[] pick, short minX, short maxX, short minY, short maxY) {
		out.set(plane.toLocal(new Point3d(x, y, z)));
		pick[0] = (short) Math.floor(out.x / tileSize);
		pick[1] = (short) Math.floor(out.y / tileSize);
		if (pick[0] < minX || pick[0] > maxX || pick[1] < minY || pick[1] > maxY) {
			return null;
		}
		String key = pick[0] + "" + pick[1];
		GridTile node = (GridTile) grid.get(key);
		if (node == null) {
			node = new GridTile(pick[0], pick[1]);
			grid.put(key, node);
		}
		node.points.add(new Point3f((float) out.x, (float) out.y, (float) out.z));
		bounds.include(new Point2d(pick[0], pick[1]));
		return node;
	}

	/** Works out the centre of the tile's points again (in the plane's frame). */
	public void refresh() {
		this.center.set(0f, 0f, 0f);
		for (Point3f p : this.points) {
			this.center.add(p);
		}
		if (!this.points.isEmpty()) {
			this.center.scale(1f / this.points.size());
		}
	}

	/** The centre of the tile's points in the plane's frame, as of the last refresh. */
	public Point3f getCenter() {
		return new Point3f(this.center);
	}

	/** The tile's points back in the world, from the plane given. */
	public List<Point3f> cellsFor(AxisFrame plane) {
		List<Point3f> cells = new ArrayList<>(this.points.size());
		for (Point3f p : this.points) {
			cells.add(plane.transform(new Point3f(p)));
		}
		return cells;
	}
}
