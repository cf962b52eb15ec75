package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jogamp.vecmath.Tuple2d;
import org.jogamp.vecmath.Tuple2i;

import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;

/**
 * A grid of square cells over a plane area, from a corner (min x, min y) with a number of columns
 * and rows: points fall into the cells ({@link Sample2}), and the touching occupied cells form
 * regions (clusters), numbered from 0.
 */
public class Raster {

	private final double minX;
	private final double minY;
	private final int width;
	private final int height;
	private final double cellSize;
	/** Whether points outside the grid are kept in the nearest border cell (else they are left out). */
	private final boolean clamp;
	private final Map<Integer, Sample2> cells = new TreeMap<>();
	private final Map<Integer, List<Sample2>> groups = new LinkedHashMap<>();

	public Raster(Tuple2d corner, int width, int height, double cellSize, boolean clamp) {
		this.minX = corner.x;
		this.minY = corner.y;
		this.width = Math.max(1, width);
		this.height = Math.max(1, height);
		this.cellSize = cellSize;
		this.clamp = clamp;
	}

	public Raster(Tuple2i corner, int width, int height, double cellSize, boolean clamp) {
		this(new Point2d(corner.x, corner.y), width, height, cellSize, clamp);
	}

	public double getMinX() {
		return minX;
	}

	public double getMinY() {
		return minY;
	}

	/** The number of columns. */
	public int getWidth() {
		return width;
	}

	/** The number of rows. */
	public int getHeight() {
		return height;
	}

	public int getColumns() {
		return width;
	}

	public int getRows() {
		return height;
	}

	/** The side of a cell. */
	public double getDepth() {
		return cellSize;
	}

	/**
	 * Puts the points into their cells: {@link Item2}s, or plane points (vecmath tuples) taken at
	 * height 0. A point the filter (given x, y, z) refuses is left out.
	 *
	 * @param stride every stride-th point is taken (1: all)
	 * @param unused, keepOrder switches the callers pass; the points are always kept in their order
	 */
	public void fill(List<?> points, int stride, Predicate<double[]> filter, boolean unused, boolean keepOrder) {
		if (points == null) return;
		int step = Math.max(1, stride);
		for (int i = 0; i < points.size(); i += step) {
			Item2 item = toItem(points.get(i));
			if (item == null) continue;
			if (filter != null && !filter.test(new double[] {item.getPosX(), item.getPosY(), item.getPosZ()})) continue;
			Sample2 cell = cellFor(item.getPosX(), item.getPosY(), true);
			if (cell != null) cell.add(item, i);
		}
	}

	public void addPoints(List<?> points, int stride, Predicate<double[]> filter, boolean unused, boolean keepOrder) {
		fill(points, stride, filter, unused, keepOrder);
	}

	public void populate(List<?> points, int stride, Predicate<double[]> filter, boolean unused, boolean keepOrder) {
		fill(points, stride, filter, unused, keepOrder);
	}

	public void populate(List<?> points, int stride, Predicate<double[]> filter, Object unusedRange, boolean unused, boolean keepOrder) {
		fill(points, stride, filter, unused, keepOrder);
	}

	private static Item2 toItem(Object o) {
		if (o instanceof Item2) return (Item2) o;
		if (o instanceof Tuple2d) return new PointItem(new Point3d(((Tuple2d) o).x, ((Tuple2d) o).y, 0));
		if (o instanceof org.jogamp.vecmath.Tuple3d) {
			org.jogamp.vecmath.Tuple3d t = (org.jogamp.vecmath.Tuple3d) o;
			return new PointItem(new Point3d(t.x, t.y, t.z));
		}
		return null;
	}

	/** Numbers the regions of touching occupied cells (the eight neighbours count). */
	public void finish() {
		groups.clear();
		for (Sample2 c : cells.values()) c.setId(-1);
		int next = 0;
		for (Sample2 start : cells.values()) {
			if (start.getCount() == 0 || start.getId() != -1) continue;
			List<Sample2> group = new ArrayList<>();
			Deque<Sample2> todo = new ArrayDeque<>();
			start.setId(next);
			todo.add(start);
			while (!todo.isEmpty()) {
				Sample2 c = todo.poll();
				group.add(c);
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						Sample2 n = getCell(c.getX() + dx, c.getY() + dy);
						if (n != null && n.getCount() > 0 && n.getId() == -1) {
							n.setId(next);
							todo.add(n);
						}
					}
				}
			}
			groups.put(next++, group);
		}
	}

	public void build() {
		finish();
	}

	public void computeClusters() {
		finish();
	}

	/** The regions found by {@link #finish()}, by number. */
	public Map<Integer, List<Sample2>> getBuckets() {
		return groups;
	}

	public Map<Integer, List<Sample2>> getClusters() {
		return groups;
	}

	public Map<Integer, List<Sample2>> getGroups() {
		return groups;
	}

	/** The cell of the column and row, null when nothing fell into it or it is off the grid. */
	public Sample2 getCell(int column, int row) {
		if (column < 0 || row < 0 || column >= width || row >= height) return null;
		return cells.get(row * width + column);
	}

	public Sample2 cellAtIndex(int column, int row) {
		return getCell(column, row);
	}

	/** The cell holding the plane point, null when none is there. */
	public Sample2 cellAt(double x, double y) {
		return cellFor(x, y, false);
	}

	public Sample2 sampleAt(double x, double y) {
		return cellFor(x, y, false);
	}

	public Sample2 getCellAt(double x, double y) {
		return cellFor(x, y, false);
	}

	private Sample2 cellFor(double x, double y, boolean create) {
		int column = (int) Math.floor((x - minX) / cellSize);
		int row = (int) Math.floor((y - minY) / cellSize);
		if (clamp) {
			column = Math.max(0, Math.min(width - 1, column));
			row = Math.max(0, Math.min(height - 1, row));
		}
		if (column < 0 || row < 0 || column >= width || row >= height) return null;
		int index = row * width + column;
		Sample2 cell = cells.get(index);
		if (cell == null && create) {
			cell = new Sample2(column, row, index);
			cells.put(index, cell);
		}
		return cell;
	}

	/** The column and row of the plane point (possibly off the grid). */
	public Point2i toCell(double x, double y) {
		return new Point2i((int) Math.floor((x - minX) / cellSize), (int) Math.floor((y - minY) / cellSize));
	}

	public Point2i rangeAt(double x, double y) {
		return toCell(x, y);
	}

	/** The centre of the cell of the column and row. */
	public Point2d toPoint(int column, int row) {
		return new Point2d(minX + (column + 0.5) * cellSize, minY + (row + 0.5) * cellSize);
	}

	public Point2d toPoint(Sample2 cell) {
		return toPoint(cell.getX(), cell.getY());
	}

	/** The centre of the cell of the given index (row by row). */
	public Point2d cellCenter(int index) {
		return toPoint(index % width, index / width);
	}

	public Point2d cellCenter(Sample2 cell) {
		return toPoint(cell);
	}

	/** The centre of the cell of the column and row, at height 0. */
	public Point3d pointAt(int column, int row) {
		Point2d p = toPoint(column, row);
		return new Point3d(p.x, p.y, 0);
	}

	public Point3d getPoint(int column, int row) {
		return pointAt(column, row);
	}

	/** The region numbers of the occupied cells within dx columns and dy rows of the cell. */
	public List<Integer> neighborKeys(int column, int row, int dx, int dy) {
		List<Integer> keys = new ArrayList<>();
		for (int j = row - dy; j <= row + dy; j++) {
			for (int i = column - dx; i <= column + dx; i++) {
				Sample2 c = getCell(i, j);
				if (c != null && c.getId() >= 0 && !keys.contains(c.getId())) keys.add(c.getId());
			}
		}
		return keys;
	}

	/** Visits the cells points fell into, row by row. */
	public void forEachCell(Consumer<Sample2> visitor) {
		for (Sample2 c : cells.values()) visitor.accept(c);
	}

	public void forEachSample(Consumer<Sample2> visitor) {
		forEachCell(visitor);
	}

	/** Visits the regions found by {@link #finish()}. */
	public void eachGroup(Consumer<List<Sample2>> visitor) {
		for (List<Sample2> g : groups.values()) visitor.accept(Collections.unmodifiableList(g));
	}

	/**
	 * An image of the regions, one pixel per cell (row 0 at the bottom), each region in a colour
	 * of its own over black.
	 *
	 * @param opacity the opacity of the region colours, in percent
	 */
	public java.awt.image.BufferedImage renderImage(Map<Integer, List<Sample2>> regions, int imageWidth, int imageHeight, int opacity) {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(Math.max(1, imageWidth), Math.max(1, imageHeight),
				java.awt.image.BufferedImage.TYPE_INT_ARGB);
		int alpha = Math.max(0, Math.min(255, opacity * 255 / 100));
		if (regions != null) {
			for (Map.Entry<Integer, List<Sample2>> e : regions.entrySet()) {
				if (e.getValue() == null) continue;
				int rgb = java.awt.Color.HSBtoRGB((e.getKey() * 0.618034f) % 1f, 0.8f, 1f) & 0xFFFFFF;
				for (Sample2 c : e.getValue()) {
					int px = c.getX();
					int py = imageHeight - 1 - c.getY();
					if (px >= 0 && py >= 0 && px < imageWidth && py < imageHeight) {
						image.setRGB(px, py, (alpha << 24) | rgb);
					}
				}
			}
		}
		return image;
	}
}
