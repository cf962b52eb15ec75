package unnamed;

import java.awt.Component;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import octree.OctreeTask;
import octree.RvOctreeHistogram;

/**
 * The settings and timings of the point cloud viewer of a 3D view: how nodes are chosen (bounds
 * test, traversal order, point limit, level range), the shared debug switches, and the time
 * spent per frame in traversal and rendering. A change asks for the node set to be rebuilt.
 */
public class Viewer3D {

	/** While set, the node set shown is not updated. */
	public static final AtomicBoolean freezeUpdate = new AtomicBoolean(false);
	private static volatile boolean showFrustum;
	private static volatile boolean colorizeNodes;

	private final Component canvas;
	private final PointLimit pointLimit = new PointLimit(10_000_000L);
	private final DoubleSummaryStatistics traversalStats = new DoubleSummaryStatistics();
	private final DoubleSummaryStatistics renderStats = new DoubleSummaryStatistics();
	private BoundsMode boundsMode = BoundsMode.BOUNDING_BOX_INTERSECTS_FRUSTUM;
	private TraversalOrder traversalOrder = TraversalOrder.DEFAULT;
	private boolean oldSort;
	private int rangeStart = 0;
	private int rangeEnd = 50;
	private volatile boolean rebuildNeeded;
	private volatile List<OctreeTask.ScoredNode> lastScores;

	public Viewer3D(Component canvas) {
		this.canvas = canvas;
	}

	public static boolean isShowFrustum() {
		return showFrustum;
	}

	public static void setShowFrustum(boolean show) {
		showFrustum = show;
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

	public BoundsMode getBoundsMode() {
		return boundsMode;
	}

	public void setBoundsMode(BoundsMode boundsMode, boolean rebuild) {
		this.boundsMode = boundsMode;
		if (rebuild) {
			rebuild();
		}
	}

	public boolean isOldSort() {
		return oldSort;
	}

	public void setOldSort(boolean oldSort) {
		this.oldSort = oldSort;
		rebuild();
	}

	public TraversalOrder getTraversalOrder() {
		return traversalOrder;
	}

	public void setTraversalOrder(TraversalOrder traversalOrder) {
		this.traversalOrder = traversalOrder;
		rebuild();
	}

	/** Keeps the scores of the nodes chosen by the last traversal, for the histogram. */
	public void setLastScores(List<OctreeTask.ScoredNode> scores) {
		this.lastScores = scores;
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

	/** Milliseconds per frame spent choosing the nodes. */
	public DoubleSummaryStatistics getTraversalStats() {
		return traversalStats;
	}

	/** Milliseconds per frame spent drawing the nodes. */
	public DoubleSummaryStatistics getRenderStats() {
		return renderStats;
	}

	/** Asks for the node set to be chosen again on the next frame. */
	public void rebuild() {
		rebuildNeeded = true;
	}

	/** True once after {@link #rebuild()} was asked (and the point limit changed counts too). */
	public boolean takeRebuild() {
		boolean needed = rebuildNeeded || pointLimit.isChanged();
		rebuildNeeded = false;
		pointLimit.setChanged(false);
		return needed;
	}

	public void repaint() {
		if (canvas != null) {
			canvas.repaint();
		}
	}
}
