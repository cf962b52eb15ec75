package unnamed;

import java.awt.Component;
import java.util.List;

import octree.OctreeTask;
import octree.RvOctreeHistogram;

/**
 * The settings and timings of the point cloud viewer of a 3D view: how nodes are chosen (bounds
 * test, traversal order, point limit, level range), the shared debug switches, and the time
 * spent per frame in traversal and rendering. A change asks for the node set to be rebuilt.
 */
public class Viewer3D {

	private static volatile boolean colorizeNodes;

	private final Component canvas;
	private final PointLimit pointLimit = new PointLimit(10_000_000L);
	private BoundsMode boundsMode = BoundsMode.BOUNDING_BOX_INTERSECTS_FRUSTUM;
	private int rangeStart = 0;
	private int rangeEnd = 50;
	private volatile boolean rebuildNeeded;
	private volatile List<OctreeTask.ScoredNode> lastScores;

	public Viewer3D(Component canvas) {
		this.canvas = canvas;
	}

	public static boolean isColorizeNodes() {
		return colorizeNodes;
	}

	public static void setColorizeNodes(boolean colorize) {
		colorizeNodes = colorize;
	}

	/** Adds the item unless the list already holds the most it may. */
	public static <T> boolean appendBounded(List<T> list, T item, int max) {
		if (list.size() >= max) {
			return false;
		}
		return list.add(item);
	}

	/** The histogram (255 bins) of the node scores of the last traversal; its bins are empty before the first. */
	public RvOctreeHistogram getHistogram() {
		RvOctreeHistogram histogram = new RvOctreeHistogram(255, null);
		histogram.compute(lastScores);
		return histogram;
	}

	public PointLimit getPointLimit() {
		return pointLimit;
	}

	public int getRangeStart() {
		return rangeStart;
	}

	public void setRangeStart(int rangeStart) {
		this.rangeStart = rangeStart;
		rebuild();
	}

	public int getRangeEnd() {
		return rangeEnd;
	}

	public void setRangeEnd(int rangeEnd) {
		this.rangeEnd = rangeEnd;
		rebuild();
	}

	/** Asks for the node set to be chosen again on the next frame. */
	public void rebuild() {
		rebuildNeeded = true;
	}

	public void repaint() {
		if (canvas != null) {
			canvas.repaint();
		}
	}
}
