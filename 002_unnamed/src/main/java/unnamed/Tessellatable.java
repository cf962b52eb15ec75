package unnamed;

import java.util.Map;

/**
 * A source split into an octree of cells: its unit size, its root cell, the cells it makes and the
 * project it belongs to (the names most of its implementers use). The helpers give the cubic root cell for the bounds of
 * the data and the depth at which cells reach a wanted size.
 */
public interface Tessellatable {

	/** The unit size of the octree. */
	double getScale();

	/** The root cell, null before one is attached. */
	CloudOctreeNode getRoot();

	/** A new cell of the octree over the box, owned by this source. */
	CloudOctreeNode createNode(SceneBox bounds);

	/** The project the source belongs to. */
	Project2 getContext();

	void setContext(Project2 context);

	/**
	 * The cube holding the bounds, its corner on the grid of the unit and its side the unit times
	 * a power of two; null when the bounds are not set.
	 */
	static SceneBox scaleBounds(SceneBox bounds, double unit) {
		if (!SceneBox.isUsable(bounds) || !(unit > 0)) {
			return null;
		}
		double x = Math.floor(bounds.xmin() / unit) * unit;
		double y = Math.floor(bounds.ymin() / unit) * unit;
		double z = Math.floor(bounds.zmin() / unit) * unit;
		double extent = Math.max(bounds.xmax() - x, Math.max(bounds.ymax() - y, bounds.zmax() - z));
		double side = unit;
		while (side < extent) {
			side *= 2;
		}
		return new SceneBox(x, y, z, x + side, y + side, z + side);
	}

	/** The root cube of an octree of the given unit size holding the bounds (see {@link #scaleBounds}). */
	static SceneBox fit(SceneBox bounds, double unitSize) {
		return scaleBounds(bounds, unitSize);
	}

	/** The cube around the centre of the bounds, its side the largest extent plus the margin on each side. */
	static SceneBox expandBounds(SceneBox bounds, double margin) {
		if (!SceneBox.isUsable(bounds)) {
			return null;
		}
		double half = Math.max(bounds.xmax() - bounds.xmin(), Math.max(bounds.ymax() - bounds.ymin(), bounds.zmax() - bounds.zmin())) / 2 + margin;
		double cx = bounds.cx(), cy = bounds.cy(), cz = bounds.cz();
		return new SceneBox(cx - half, cy - half, cz - half, cx + half, cy + half, cz + half);
	}

	/** The first depth below a root of the given size whose cells are no larger than the cell size. */
	static int levelFor(double cellSize, double rootSize) {
		int level = 0;
		double size = rootSize;
		while (size > cellSize && cellSize > 0) {
			size /= 2;
			level++;
		}
		return level;
	}

	/**
	 * The outcome of a distance extraction over the cells: the samples within the distance, those
	 * without one and those beyond it, and the distance field of each cell by its index.
	 */
	record Result(int exactCount, int invalidCount, int diagonalCount, Map<Integer, DistanceField> fields) {
	}
}
