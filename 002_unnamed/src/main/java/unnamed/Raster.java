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
 * and rows: points fall into the cells ({@link RasterCell}), and the touching occupied cells form
 * regions (clusters), numbered from 0.
 */
public class Raster {

	private double minX;
	private double minY;
	private int width;
	private int height;
	private double cellSize;
	/** Whether points outside the grid are kept in the nearest border cell (else they are left out). */
	private final boolean clamp;
	private final Map<Integer, RasterCell> cells = new TreeMap<>();
	private final Map<Integer, List<RasterCell>> groups = new LinkedHashMap<>();

	public Raster(Tuple2d corner, int width, int height, double cellSize, boolean clamp) {
		this.minX = corner.x;
		this.minY = corner.y;
		this.width = Math.max(1, width);
		this.height = Math.max(1, height);
		this.cellSize = cellSize;
		this.clamp = clamp;
	}

	/** A grid of the cell size with no area yet: {@link #setPath} or {@link #setItems} give it one. */
	public Raster(double cellSize) {
		this.cellSize = cellSize;
		this.clamp = false;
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
	 * Puts the points into their cells: {@link CloudPoint}s, or plane points (vecmath tuples) taken at
	 * height 0. A point the filter (given x, y, z) refuses is left out.
	 *
	 * @param stride every stride-th point is taken (1: all)
	 * @param unused, keepOrder switches the callers pass; the points are always kept in their order
	 */
	public void fill(List<?> points, int stride, Predicate<double[]> filter, boolean unused, boolean keepOrder) {
		if (points == null) return;
		int step = Math.max(1, stride);
		for (int i = 0; i < points.size(); i += step) {
			CloudPoint item = toItem(points.get(i));
			if (item == null) continue;
			if (filter != null && !filter.test(new double[] {item.getPosX(), item.getPosY(), item.getPosZ()})) continue;
			RasterCell cell = cellFor(item.getPosX(), item.getPosY(), true);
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

	private static CloudPoint toItem(Object o) {
		if (o instanceof CloudPoint) return (CloudPoint) o;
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
		for (RasterCell c : cells.values()) c.setId(-1);
		int next = 0;
		for (RasterCell start : cells.values()) {
			if (start.getCount() == 0 || start.getId() != -1) continue;
			List<RasterCell> group = new ArrayList<>();
			Deque<RasterCell> todo = new ArrayDeque<>();
			start.setId(next);
			todo.add(start);
			while (!todo.isEmpty()) {
				RasterCell c = todo.poll();
				group.add(c);
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						RasterCell n = getCell(c.getX() + dx, c.getY() + dy);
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
	public Map<Integer, List<RasterCell>> getBuckets() {
		return groups;
	}

	public Map<Integer, List<RasterCell>> getClusters() {
		return groups;
	}

	public Map<Integer, List<RasterCell>> getGroups() {
		return groups;
	}

	/** The cell of the column and row, null when nothing fell into it or it is off the grid. */
	public RasterCell getCell(int column, int row) {
		if (column < 0 || row < 0 || column >= width || row >= height) return null;
		return cells.get(row * width + column);
	}

	public RasterCell cellAtIndex(int column, int row) {
		return getCell(column, row);
	}

	/** The cell holding the plane point, null when none is there. */
	public RasterCell cellAt(double x, double y) {
		return cellFor(x, y, false);
	}

	public RasterCell sampleAt(double x, double y) {
		return cellFor(x, y, false);
	}

	public RasterCell getCellAt(double x, double y) {
		return cellFor(x, y, false);
	}

	private RasterCell cellFor(double x, double y, boolean create) {
		int column = (int) Math.floor((x - minX) / cellSize);
		int row = (int) Math.floor((y - minY) / cellSize);
		if (clamp) {
			column = Math.max(0, Math.min(width - 1, column));
			row = Math.max(0, Math.min(height - 1, row));
		}
		if (column < 0 || row < 0 || column >= width || row >= height || cellSize <= 0) return null;
		int index = row * width + column;
		RasterCell cell = cells.get(index);
		if (cell == null && create) {
			cell = new RasterCell(column, row, index);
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

	public Point2d toPoint(RasterCell cell) {
		return toPoint(cell.getX(), cell.getY());
	}

	/** The centre of the cell of the given index (row by row). */
	public Point2d cellCenter(int index) {
		return toPoint(index % width, index / width);
	}

	public Point2d cellCenter(RasterCell cell) {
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
				RasterCell c = getCell(i, j);
				if (c != null && c.getId() >= 0 && !keys.contains(c.getId())) keys.add(c.getId());
			}
		}
		return keys;
	}

	/** Visits the cells points fell into, row by row. */
	public void forEachCell(Consumer<RasterCell> visitor) {
		for (RasterCell c : cells.values()) visitor.accept(c);
	}

	public void forEachSample(Consumer<RasterCell> visitor) {
		forEachCell(visitor);
	}

	/** Visits the regions found by {@link #finish()}. */
	public void eachGroup(Consumer<List<RasterCell>> visitor) {
		for (List<RasterCell> g : groups.values()) visitor.accept(Collections.unmodifiableList(g));
	}

	/**
	 * An image of the regions, one pixel per cell (row 0 at the bottom), each region in a colour
	 * of its own over black.
	 *
	 * @param opacity the opacity of the region colours, in percent
	 */
	public java.awt.image.BufferedImage renderImage(Map<Integer, List<RasterCell>> regions, int imageWidth, int imageHeight, int opacity) {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(Math.max(1, imageWidth), Math.max(1, imageHeight),
				java.awt.image.BufferedImage.TYPE_INT_ARGB);
		int alpha = Math.max(0, Math.min(255, opacity * 255 / 100));
		if (regions != null) {
			for (Map.Entry<Integer, List<RasterCell>> e : regions.entrySet()) {
				if (e.getValue() == null) continue;
				int rgb = java.awt.Color.HSBtoRGB((e.getKey() * 0.618034f) % 1f, 0.8f, 1f) & 0xFFFFFF;
				for (RasterCell c : e.getValue()) {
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

	/**
	 * Saves the image of the regions ({@link #renderImage} at the grid size, rows upwards; downwards when
	 * invertY) to path, as a PNG unless it ends in jpg; after, when given, draws on the image first.
	 */
	public void exportImage(java.nio.file.Path path, int opacity, boolean invertY, Consumer<java.awt.image.BufferedImage> after) {
		java.awt.image.BufferedImage image = renderImage(groups, width, height, opacity);
		if (invertY) {
			java.awt.image.BufferedImage flipped = new java.awt.image.BufferedImage(width, height, image.getType());
			java.awt.Graphics2D g = flipped.createGraphics();
			g.drawImage(image, 0, height, width, 0, 0, 0, width, height, null);
			g.dispose();
			image = flipped;
		}
		if (after != null) after.accept(image);
		ImageFormat format = ImageFormat.forFile(path.toFile());
		ImageBytesReader.writeImage(image, path.resolveSibling(format.toFileName(path.getFileName().toString(), false)), format);
	}

	/** The cells a filter ({@link #filterCells}) hides, by index. */
	private final java.util.Set<Integer> hidden = new java.util.HashSet<>();
	/** The file the grid was read from or is saved to. */
	private java.nio.file.Path path;

	/** The area of the grid, null while it has none. */
	public java.awt.geom.Rectangle2D getBounds() {
		if (width <= 0 || height <= 0 || cellSize <= 0) return null;
		return new java.awt.geom.Rectangle2D.Double(minX, minY, width * cellSize, height * cellSize);
	}

	public java.nio.file.Path getPath() {
		return path;
	}

	/** Sets the file of the grid and takes its corner, size and cell size from it when it exists (see {@link #save}). */
	public void setPath(java.nio.file.Path path) {
		this.path = path;
		if (path == null || !java.nio.file.Files.isRegularFile(path)) return;
		try {
			String[] v = new String(java.nio.file.Files.readAllBytes(path), java.nio.charset.StandardCharsets.UTF_8).trim().split("\\s+");
			if (v.length < 5) return;
			minX = Double.parseDouble(v[0]);
			minY = Double.parseDouble(v[1]);
			width = Integer.parseInt(v[2]);
			height = Integer.parseInt(v[3]);
			cellSize = Double.parseDouble(v[4]);
			cells.clear();
			groups.clear();
			hidden.clear();
		} catch (java.io.IOException | NumberFormatException e) {
			Log.logger.warn("grid file " + path + " not read: " + e.getMessage());
		}
	}

	/** Writes the corner, the number of columns and rows and the cell size of the grid to the file. */
	public void save(String file) {
		path = java.nio.file.Paths.get(file);
		String text = minX + " " + minY + " " + width + " " + height + " " + cellSize + System.lineSeparator();
		try {
			java.nio.file.Files.write(path, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		} catch (java.io.IOException e) {
			Log.logger.warn("grid file " + path + " not written: " + e.getMessage());
		}
	}

	/**
	 * Puts the items into their cells anew. A grid with no area yet first takes the area of the items, with
	 * a cell of margin on each side.
	 */
	public void setItems(List<CloudPoint> items) {
		if (items == null || items.isEmpty() || cellSize <= 0) return;
		if (getBounds() == null) {
			double x0 = Double.POSITIVE_INFINITY, y0 = Double.POSITIVE_INFINITY;
			double x1 = Double.NEGATIVE_INFINITY, y1 = Double.NEGATIVE_INFINITY;
			for (CloudPoint item : items) {
				x0 = Math.min(x0, item.getPosX());
				y0 = Math.min(y0, item.getPosY());
				x1 = Math.max(x1, item.getPosX());
				y1 = Math.max(y1, item.getPosY());
			}
			minX = x0 - cellSize;
			minY = y0 - cellSize;
			width = (int) Math.ceil((x1 - x0) / cellSize) + 3;
			height = (int) Math.ceil((y1 - y0) / cellSize) + 3;
		}
		cells.clear();
		groups.clear();
		hidden.clear();
		fill(items, 1, null, false, true);
	}

	/** Takes the cells out of the grid: they count as empty from then on. */
	public void removeCells(List<RasterCell> targets) {
		if (targets == null) return;
		for (RasterCell c : targets) {
			cells.remove(keyOf(c));
			hidden.remove(keyOf(c));
		}
	}

	/** The indexes (in the list the grid was filled from) of the points in the cells. */
	public List<Integer> mapCells(List<?> targets) {
		List<Integer> indexes = new ArrayList<>();
		if (targets == null) return indexes;
		for (Object o : targets) {
			if (o instanceof RasterCell) indexes.addAll(((RasterCell) o).getIndices());
		}
		return indexes;
	}

	/** Hides the cells the test holds for (replacing what an earlier filter hid); the other cells stay shown. */
	public void filterCells(Predicate<RasterCell> hide) {
		hidden.clear();
		if (hide == null) return;
		for (RasterCell c : cells.values()) {
			if (hide.test(c)) hidden.add(keyOf(c));
		}
	}

	private int keyOf(RasterCell c) {
		return c.getY() * width + c.getX();
	}

	private boolean isShown(RasterCell c) {
		return c != null && c.getCount() > 0 && !hidden.contains(keyOf(c));
	}

	/** Shows again, steps times, the hidden cells next to a shown one (the eight neighbours count). */
	public void grow(int steps) {
		for (int s = 0; s < steps && !hidden.isEmpty(); s++) {
			List<Integer> back = new ArrayList<>();
			for (int index : hidden) {
				RasterCell c = cells.get(index);
				if (c == null) continue;
				boolean touches = false;
				for (int dy = -1; dy <= 1 && !touches; dy++) {
					for (int dx = -1; dx <= 1 && !touches; dx++) {
						touches = (dx != 0 || dy != 0) && isShown(getCell(c.getX() + dx, c.getY() + dy));
					}
				}
				if (touches) back.add(index);
			}
			if (back.isEmpty()) break;
			hidden.removeAll(back);
		}
	}

	/**
	 * Hands each region of touching shown cells (the eight neighbours count) its border: the cells of it with
	 * a side (four neighbours) on a cell not shown.
	 */
	public void forEachBorder(Consumer<List> visitor) {
		java.util.Set<Integer> seen = new java.util.HashSet<>();
		for (RasterCell start : cells.values()) {
			if (!isShown(start) || !seen.add(keyOf(start))) continue;
			List<RasterCell> border = new ArrayList<>();
			Deque<RasterCell> todo = new ArrayDeque<>();
			todo.add(start);
			while (!todo.isEmpty()) {
				RasterCell c = todo.poll();
				boolean edge = false;
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						RasterCell n = getCell(c.getX() + dx, c.getY() + dy);
						if (!isShown(n)) {
							edge |= dx == 0 || dy == 0;
						} else if (seen.add(keyOf(n))) {
							todo.add(n);
						}
					}
				}
				if (edge) border.add(c);
			}
			if (!border.isEmpty()) visitor.accept(border);
		}
	}

	/** Takes out the regions ({@link #finish()}) holding the cells of the indexes, with their cells. */
	public void markAll(List<Integer> cellIndexes) {
		if (cellIndexes == null) return;
		for (Integer index : cellIndexes) {
			RasterCell c = index == null ? null : cells.get(index);
			if (c == null) continue;
			List<RasterCell> group = groups.remove(c.getId());
			if (group == null) continue;
			for (RasterCell g : group) {
				cells.remove(keyOf(g));
				hidden.remove(keyOf(g));
			}
		}
	}
}
