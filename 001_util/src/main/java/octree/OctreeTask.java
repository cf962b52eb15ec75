/*
 * Chooses which point-cloud octree nodes to show in one 3D canvas, across several octree contexts,
 * while keeping the total number of displayed points within a budget. Each update request takes a
 * new job id and submits a job to a single-thread executor, cancelling the previously submitted
 * future. A show job builds a node scorer from the canvas (or reuses the last one while frozen),
 * gathers scored nodes from every context, compares them with the nodes already displayed, then
 * undisplays and loads nodes until the budget is met. Running jobs poll the thread interrupt flag
 * and the current job id, and abort by exception once a newer job exists. Contexts are observed so
 * that any change queues a new show job; other methods walk displayed nodes to change point size,
 * normals or clash blinking.
 */
package octree;

import algo.IRvRegion;
import algo.octree.RvModel3DOctreeTask;

import clash.RvClashManager;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.util.Pair;

import org.jogamp.java3d.BranchGroup;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Col3f;
import tuples.Points;

import util.RvMutable;
import util.gen.DoubleRange;
import util.gen.IntRange;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.pointcloud.RvPointCloudBranchGroup;
import util.profiling.RvProfiler;

import view.IRvDisplayable;
import view.gen.RvCanvas3D;

public class OctreeTask
{
	public static final int DISPLAYED_NODE_NB_POINTS_MIN = 10;
	/**
	 * A scored node represents a potential octree node that could be displayed,
	 * depending on the available space and desired point cloud quality.
	 */
	public static class ScoredNode implements Comparable<ScoredNode>
	{
		/**
		 * The octree node this entry proposes for display.
		 */
		final RvPointCloudOctreeNode node;
		public RvPointCloudOctreeNode getNode()
		{
			return node;
		}
		/**
		 * Fixed at construction and clamped to [0, maxScore]; higher means more worth displaying.
		 */
		final double score;
	    /**
	     * Set to 1 by getActionsOnNodes when the node is retained and already displayed in the
	     * canvas; both display methods read 1 as "already shown, keep it" and treat such nodes as
	     * reserve to unload.
	     */
	    private int flags;
		
		public ScoredNode(RvPointCloudOctreeNode _node, double _score)
		{
			this(_node, _score, 1.0d);
		}
		/**
		 * Clamps the raw score, e.g. 1.7 with the default max 1.0 becomes 1.0 and -0.2 becomes
		 * 0.0. The context stays null until setContext is called.
		 */
		public ScoredNode(RvPointCloudOctreeNode _node, double _score, double maxScore)
		{
			node = _node;
			score = RvUtil.clamp(_score, 0.0, maxScore);
		}

		public void setFlags(int val)
		{
			flags = val;
		}
		
		public int getFlags()
		{
			return flags;
		}

		/**
		 * Orders entries by descending score, and equal scores by ascending global node id: scores
		 * 0.9 and 0.4 sort as 0.9 first, and two 0.5 entries with ids 7 and 3 sort as id 3 first.
		 * It returns 0 only for the same score and the same id.
		 */
		@Override
		public int compareTo(ScoredNode o)
		{
			if (o.score == this.score)
			{
				return Long.compare(node.getNodeIntegerGlobalId(), o.node.getNodeIntegerGlobalId());
			}
			else
			{
				return Double.compare(o.score, this.score); // NOTE: higher score == better
			}
		}
		
		/**
		 * Combines the node hash and the context hash, matching equals, which compares both.
		 */
		@Override
		public int hashCode()
		{
			return this.node.hashCode() ^ this.octreeContext.hashCode();
		}
		
		/**
		 * Two entries are equal when both their context and their node are equal; an entry also
		 * equals a bare RvPointCloudOctreeNode equal to its node, so the score is ignored in both
		 * cases.
		 */
		@Override
		public boolean equals(Object _other)
		{
			if (_other instanceof ScoredNode)
			{
				final boolean bSameContext         = this.getOctreeContext().equals(((ScoredNode) _other).getOctreeContext());
				final boolean bSameOctreeNodeValue = ((ScoredNode) _other).node != null ? ((ScoredNode) _other).node.equals(this.node) : this.node == null;
			    
				if (bSameOctreeNodeValue && bSameContext)
				{
					return true;
				}
				else
				{
					return false;
				}
			} else if (_other instanceof RvPointCloudOctreeNode)
			{
				return ((RvPointCloudOctreeNode) _other).equals(node);
			} else
				return false;
		}
		
		// used for clipping

		private IRvRegion.IntersectState    m_stateClipping = IRvRegion.IntersectState.INCLUDED;        // Position relative to any potential clip plane.
		
		/**
		 * Context whose octree owns the node; the display and undisplay calls use it to address
		 * the node's representation in the canvas.
		 */
		private RvOctreeContext             octreeContext;

		public RvOctreeContext getOctreeContext()
		{
			return this.octreeContext;
		}

		public IRvRegion.IntersectState getStateClipping() {return m_stateClipping;}
		public void setStateClipping(IRvRegion.IntersectState stateClipping) { m_stateClipping = stateClipping; }
		
		public void setContext(RvOctreeContext ctx) { this.octreeContext = ctx; }
	}

	private static final IRvNodeScorer.ScoringMethod DEFAULT_METHOD = IRvNodeScorer.ScoringMethod.PROJECT_BB_BERNARD;

	/**
	 * Static, so it applies to every task; runJob reads it on each job to create, update or remove
	 * the scorer's frustum shape.
	 */
	private static boolean s_displayFrustum = false;
	public static boolean isDisplayFrustum()
	{
		return s_displayFrustum;
	}
	public static void setDisplayFrustum(boolean v) 
	{
		s_displayFrustum = v;
	}
	
	// Properties 
	private static boolean COLORIZE_NODES = false; 
	public static boolean isColorizeNodes()
	{
		return COLORIZE_NODES;
	}
	public static void setColorizeNodes(boolean v)
	{
		COLORIZE_NODES = v;
	}

	/**
	 * Passed to the scoring profiler when it is created in setScoringMethod.
	 */
	private static boolean TIME_SORT_NODES = true;
	/**
	 * Passed to the display profiler when it is created in setScoringMethod.
	 */
	private static boolean TIME_DISP_NODES = true;
	/**
	 * Floor for the point budget in getMaxDisplayPoints, whatever the point info asks for.
	 */
	private static final int MIN_DISPLAY_POINTS = 8000000;
	/**
	 * Per-context cap on scored nodes; maxDisplayNodes multiplies it by the context count.
	 */
	private static final int MAX_DISPLAY_NODES = 4096;
	
	/**
	 * Divisor applied to the point budget when quality is not applied.
	 */
	private static final int NUM_POINTS_DEGRADATION = 3;

	public static final int DEFAULT_DEPTH_LIMIT = 50;

	// some default values 	
	protected static double s_tanQualityFactor = 0.5;

	/**
	 * Passed to each context's node scoring; getListSortedScores falls back to breadth-first when
	 * this is null.
	 */
	private RvOctreeNode.WalkingMethod m_walkMethod = RvOctreeNode.WalkingMethod.BREADTH_FIRST;

	/**
	 * Pixel inflation given to the canvas scorer when quality is applied; the medium value 2 is
	 * used otherwise.
	 */
	private static final double INFLATE_PIXEL_DIM_AT_1_METER_BEST_QUALITY = 1.;
	private static final double INFLATE_PIXEL_DIM_AT_1_METER_MEDIUM_QUALITY = 2.;

	private IRvNodeScorer.ScoringMethod m_scoringMethod;

	private RvProfiler.Averager m_displayProfiler;
	
	private RvProfiler.Averager m_scoringProfiler;

	public RvOctreeNode.WalkingMethod getWalkMethod()
	{
		return m_walkMethod;
	}

	public void setWalkMethod(RvOctreeNode.WalkingMethod walkMethod)
	{
		m_walkMethod = walkMethod;
	}

	public IRvNodeScorer.ScoringMethod getScoringMethod()
	{
		return m_scoringMethod;
	}

	/**
	 * When update is true the job is queued before the profilers are replaced. Both profilers are
	 * recreated on every call, so earlier statistics are dropped. The constructor calls this with
	 * false, which is what creates the profilers before any job or stats call can need them.
	 */
	public void setScoringMethod(IRvNodeScorer.ScoringMethod scoringMethod, boolean update)
	{
		this.m_scoringMethod = scoringMethod;
		if (update)
		{
			updateOctreeNodesDisplayed(m_isShown);
		}
		m_scoringProfiler = RvProfiler.Averager.make("scoring", 100, TIME_SORT_NODES);
		m_displayProfiler   = RvProfiler.Averager.make("display",    100, TIME_DISP_NODES);
	}

	/**
	 * Statistics of the scoring and display timings collected since the profilers were last
	 * created or cleared.
	 */
	public DoubleSummaryStatistics scoreStats() { return this.m_scoringProfiler.stats(); }
	public DoubleSummaryStatistics displayStats() { return this.m_displayProfiler.stats(); }
	public void resetStats() { this.m_scoringProfiler.clear(); this.m_displayProfiler.clear(); }

	// at which level to we start rendering? 
	private int m_minDepth = 0;
	public int getMinDepth() { return this.m_minDepth; }
	public void setMinDepth(int minDepth) { m_minDepth = minDepth; }

	// at which level do we "stop" in the scores?
	private int m_limitDepth = DEFAULT_DEPTH_LIMIT;
	public int getLimitDepth() 
	{
		return this.m_limitDepth;
	}

	public void setLimitDepth(int val) { m_limitDepth = val; }

	/**
	 * Copy-on-write, so the updater thread and callers can iterate it while contexts are added or
	 * removed; iteration sees a snapshot. contains and add are paired under this list's lock to
	 * keep entries unique.
	 */
	private final Collection<RvOctreeContext> m_octreeContexts = new CopyOnWriteArrayList<>();

	/**
	 * The one observer this task registers on its contexts, kept so that kill can remove it.
	 */
	private final Observer m_contextObserver = this::onContextChanged;

	/**
	 * Returns true only when the context was not already present, and registers the observer only
	 * then. The update runs while the list lock is held; it then also takes this task's monitor,
	 * so the lock order is list first, task second.
	 */
	public boolean addOctreeContext(RvOctreeContext octreeContext, boolean bUpdate)
	{
		boolean bSomethingWasDone = false;
		synchronized (m_octreeContexts)
		{
			if (!m_octreeContexts.contains(octreeContext))
			{
				bSomethingWasDone = m_octreeContexts.add(octreeContext);
				octreeContext.addObserver(m_contextObserver);
			}
			if (bUpdate && bSomethingWasDone)
				updateOctreeNodesDisplayed(true);
		}
		return bSomethingWasDone;
	}
	
	/**
	 * Debug listing of the contexts and their projects.
	 */
	private void printOctreeContextList()
	{
		Rvlog.logger.debug(m_canvas.panel().customName() +  ": CONTENT OF LIST m_octreeContexts");
		for (RvOctreeContext oc : m_octreeContexts)
		{
			Rvlog.logger.debug("   " + oc.getName() + ", project " + oc.getProject());
		}
	}
	
	/**
	 * Adds each context without updating, then queues a single show job if at least one was new.
	 * Null or empty input returns false.
	 */
	public boolean addOctreeContexts(List<RvOctreeContext> octreeContexts, boolean bUpdate)
	{
		if (RvUtil.isNullOrEmpty(octreeContexts)) 
		{
			return false;
		}
		boolean bSomethingWasDone = false;
			
		for (RvOctreeContext octreeContext : octreeContexts)
		{
			boolean res = addOctreeContext(octreeContext, false);
			if (res)
			{
				bSomethingWasDone = res;
			}
		}
		if (bUpdate && bSomethingWasDone)
		{
			updateOctreeNodesDisplayed(true);
		}
		return bSomethingWasDone;
	}

	// An octree context has changed. We need to update the displayed points.
	// add new points and/ or remove points from deleted octree
private void onContextChanged(Object octreeContext, Object genericMessage)
	{
		Rvlog.logger.debug(RvUtil.sprintf("context %s has changed. updating", octreeContext));
		updateOctreeNodesDisplayed(true);
	}


	/**
	 * Undisplays each removed context's nodes right away on the caller's thread, using job id -1
	 * so the walk never stops for a newer job.
	 */
	public void removeOctreeContexts(List<RvOctreeContext> octreeContexts, boolean bUpdate)
	{
		if (RvUtil.isNullOrEmpty(octreeContexts)) return;
		for (RvOctreeContext octreeContext : octreeContexts)
		{
			m_octreeContexts.remove(octreeContext);
			empty(-1, octreeContext);
		}
		if (bUpdate)
		{
			updateOctreeNodesDisplayed(true);	
		}
	}
	
	/**
	 * Snapshot copy, so callers iterate a fixed list while contexts change.
	 */
	private List<RvOctreeContext> listOctreeContexts()
	{
		return new ArrayList<>(m_octreeContexts);
	}

	// ok, there's a LOT of stuff in here that has to do with scoring, partitioning, and rendering.
	public OctreeTask(Collection<RvOctreeContext> octreeContexts,
			@NotNull final RvCanvas3D canvas3d,
			RvPointCloudOctree.OctreePointInfo pointInfo
	)
	{
		if (null != octreeContexts)
		{
			for (RvOctreeContext octreeContext : octreeContexts)
			{
				if (!m_octreeContexts.contains(octreeContext))
				{
					m_octreeContexts.add(octreeContext);
					octreeContext.addObserver(m_contextObserver);
				}
			}
		}

		m_canvas = canvas3d;
		m_pointInfo = pointInfo;

		this.setScoringMethod(DEFAULT_METHOD, false);
	}

	//region PRIVATE MEMBERS and settings
	@NotNull
	private final RvCanvas3D m_canvas;

	/**
	 * Shared counter giving each task an id starting at 1, used in the updater thread's name.
	 */
	private static final AtomicInteger s_iDProvider = new AtomicInteger(0);

	/**
	 * Global switch. While true, runJob reuses the last scorer with the current depth range
	 * instead of building one from the canvas, so nodes are chosen for the old view; if no job has
	 * produced a scorer yet, show jobs do nothing.
	 */
	public static final AtomicBoolean FROZEN = new AtomicBoolean(false);

	//settings
	private static final boolean LOG_PERF = false;
	private static final boolean DEBUG_DISPLAY = false;
	private static final boolean DEBUG_LOG_JOBS = false;

	// a unique Id for this particular octree task
	private int m_id   = OctreeTask.s_iDProvider.incrementAndGet();

	/**
	 * One worker thread, so queued jobs run one after the other in submission order.
	 */
	final       ExecutorService m_updater = Executors.newFixedThreadPool(1,r -> new Thread(r, "Octree#" + m_id + " updater thread"));

	/**
	 * Shared point info: its maximum gives the budget, and the display methods publish the running
	 * displayed count to it.
	 */
	private RvPointCloudOctree.OctreePointInfo m_pointInfo;         // valable dans tous les octrees


	private boolean m_useOldSort = false;

	public RvPointCloudOctree.OctreePointInfo getPointInfo()
	{
		return m_pointInfo;
	}

	public boolean isUseOldSort()
	{
		return m_useOldSort;
	}

	public void setUseOldSort(boolean useOldSort)
	{
		m_useOldSort = useOldSort;
	}

	//endregion


	private boolean m_isRunning;

	/**
	 * Last requested display state, reused by the no-argument update and by setScoringMethod.
	 */
	private boolean m_isShown;

	/**
	 * Full scored list of the last completed scoring, read by latestScores; null until a show job
	 * has scored nodes.
	 */
	private List<ScoredNode> m_lastScores;

	/**
	 * Set after each show job that completes; reused while FROZEN is set.
	 */
	private IRvNodeScorer m_lastScorer;

	/**
	 * This and the next two fields record the colorize flag, the raw maximum point count and the
	 * overlap of the last completed show job, for paramsSame.
	 */
	private boolean m_lastColorize;

	private long m_lastMAX;

	private double m_lastOverlap;


	/**
	 * Updates the displayed octree nodes, keeping the current shown state.
	 */
	public synchronized void updateOctreeNodesDisplayed()
	{
		updateOctreeNodesDisplayed(m_isShown);
	}

	private BranchGroup m_frustumShape;
	
	/**
	 * Incrementing the job id first makes a running job fail its next checkForInterruptions;
	 * cancel(true) then interrupts it, or drops the job if it is still queued. The new job is
	 * submitted before the old one is cancelled. Example: job 5 running, call gives id 6, job 6 is
	 * queued, job 5 is interrupted, exits through runJob's catch, then job 6 runs. The method is
	 * synchronized so the id and m_currentJob change together. m_pointInfo is read when the job
	 * runs.
	 */
	public synchronized void updateOctreeNodesDisplayed(boolean doShow)
	{
		long nextJobId = m_currentJobID.incrementAndGet();
		final Future<?> previousJob = m_currentJob;

		Runnable job;
		if (!doShow)
			job = () -> empty(nextJobId);
		else
			job = () -> runJob(nextJobId, m_pointInfo);
		m_currentJob = m_updater.submit(job);
		if (null != previousJob)
		{
			previousJob.cancel(true); // interrupt any thread
		}

		m_isShown = doShow;
	}


	public static double getTanQualityFactor()
	{
		return s_tanQualityFactor;
	}

	/**
	 * Builds a new histogram from the scores kept by the last completed scoring.
	 */
	public RvOctreeHistogram latestScores()
	{
		RvOctreeHistogram hist = new RvOctreeHistogram(255, null);
		hist.compute(this.m_lastScores);
		return hist;
	}

	private boolean m_doApplyQuality = true;

	public boolean isApplyQuality() {
		return m_doApplyQuality;
	}

	/**
	 * Only stores the flag; it affects the budget and the scorer's pixel inflation from the next
	 * job, and queues none itself.
	 */
	public void setApplyQuality(boolean doApplyQuality)
	{
		if (doApplyQuality == this.m_doApplyQuality)
		{
			return;
		}
		this.m_doApplyQuality = doApplyQuality;
	}

	/**
	 * Undisplays the octree nodes of all the octree contexts in this canvas.
	 * 
	 * @param nJobId id of the job, or -1 to never halt
	 * @return the number of nodes undisplayed
	 */
	private int empty(long nJobId)
	{
		// Clearing the running flag here marks the task idle while the hide job runs.
		m_isRunning = false;
		int finalValue = 0;
		// Iterates a snapshot so contexts removed meanwhile do not disturb the loop.
		for (RvOctreeContext octreeContext : listOctreeContexts())
		{
			finalValue += empty(nJobId, octreeContext);
		}
		return finalValue;
	}
	
	/**
	 * Walks every descendant of the root and counts the nodes whose undisplay removed at least one
	 * point. A null context, an absent octree or a missing root gives 0.
	 */
	private int empty(long nJobId, @Nullable RvOctreeContext octreeContext)
	{
		RvPointCloudOctree octree = octreeContext != null ? octreeContext.getOctree() : null;
		if (octree != null && octree.hasRoot())
		{
			RvPointCloudOctreeNode root = octree.getRoot();
			RvMutable.Int ret = new RvMutable.Int(0);
			root.walkDescendants(n2 -> {
				RvPointCloudOctreeNode n = ((RvPointCloudOctreeNode) n2);
				// Returning false stops the walk as soon as a newer job id exists; -1 disables
				// this check.
				if (nJobId != -1 && m_currentJobID.get() != nJobId)
				{
					return false; // halt traverse
				}
				if (n.undisplayPointCloud(octreeContext, m_canvas) > 0)
				{
					ret.increment();
				}
				return true;
			});
			return ret.get();
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Example: a maximum of 30,000,000 with quality off gives 10,000,000. 12,000,000 with quality
	 * off gives 4,000,000, raised to the 8,000,000 floor. 5,000,000 with quality on is also raised
	 * to 8,000,000.
	 */
	private long getMaxDisplayPoints(@NotNull RvPointCloudOctree.OctreePointInfo octreePointInfo)
	{
		long maxDisplayPoints = octreePointInfo.getMaxDisplayPoints();
		if (!isApplyQuality())
		{
			maxDisplayPoints /= NUM_POINTS_DEGRADATION;
		}
		if (maxDisplayPoints < MIN_DISPLAY_POINTS)
		{
			maxDisplayPoints = MIN_DISPLAY_POINTS;
		}
		return maxDisplayPoints;
	}

	// Runs on the single updater thread, one job at a time.
	private void runJob(long nJobId, RvPointCloudOctree.OctreePointInfo octreePointInfo)
	{
		m_isRunning = true;
		long startTime = System.nanoTime();
		try
		{
			// Read once so a concurrent setScoringMethod cannot change the method part way through
			// the job.
			IRvNodeScorer.ScoringMethod scoringMethod = m_scoringMethod;

			IRvNodeScorer baseScorer;
			if (FROZEN.get())
			{
				// Frozen with no earlier scorer: the job ends and nothing changes.
				if (null == m_lastScorer) { return; }
				baseScorer = m_lastScorer.withParams(this.getCurrentDepthRange(), scoringMethod);
			} else
			{
				// A best-quality scorer uses the smaller inflation, 1, instead of 2.
				double inflatePixelDimensionAt1m = m_doApplyQuality ? INFLATE_PIXEL_DIM_AT_1_METER_BEST_QUALITY : INFLATE_PIXEL_DIM_AT_1_METER_MEDIUM_QUALITY;
				baseScorer = IRvNodeScorer.fromCanvas(null, m_canvas, this.getCurrentDepthRange(), inflatePixelDimensionAt1m, scoringMethod);
			}

			if (null == baseScorer) { return; }

			long maxDisplayPoints = getMaxDisplayPoints(octreePointInfo);

			// display (or remove) the frustum shape of the scorer
			if (s_displayFrustum && baseScorer instanceof IRvDisplayable && IRvDisplayable.classCorrect((IRvDisplayable) baseScorer, BranchGroup.class))
			{
				@SuppressWarnings("unchecked")
				IRvDisplayable<BranchGroup> displayable = (IRvDisplayable<BranchGroup>) baseScorer;
				if (m_frustumShape != null)
				{
					displayable.updateShape(m_frustumShape);
				}
				else
				{
					m_frustumShape = displayable.createShape();
					m_canvas.miscGroupTG().addChild(m_frustumShape);
				}
			}
			else if (m_frustumShape != null)
			{
				m_canvas.miscGroupTG().removeChild(m_frustumShape);
				m_frustumShape = null;
			}

			sortAndDisplayScoredNodes(nJobId, octreePointInfo, startTime, baseScorer, maxDisplayPoints);
			// The last-job values are stored only after display finished without an exception.
			// m_lastMAX holds the raw maximum, not the degraded budget.
			m_lastScorer = baseScorer;
			m_lastColorize = COLORIZE_NODES;
			m_lastMAX = octreePointInfo.getMaxDisplayPoints();
			m_lastOverlap = RvFrustumBasedNodeScorer.getOverlap();
		} catch (CancellationException | InterruptedException _e) //  NOTE: this is what finally terminates the "last submitted job to get in the queue"
		{
			// thread is INTERRUPTED
		} catch (Exception _e)
		{
			Rvlog.logger.error(Rvlog.toString(_e));
		}
	}

	/**
	 * True only when the colorize flag, the maximum point count and the scorer overlap all match
	 * the values stored by the last completed job.
	 */
	@Deprecated
	private boolean paramsSame(boolean color, long maxDisplayPoints)
	{
		boolean colorsAreTheSame  = color     == m_lastColorize;
		boolean budgetIsTheSame   = (maxDisplayPoints == m_lastMAX);
		boolean sameOverlap       = (m_lastOverlap == RvFrustumBasedNodeScorer.getOverlap());
		if (colorsAreTheSame && budgetIsTheSame && sameOverlap)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * The depth range is clamped at 0, e.g. minDepth -2 with limit 50 gives [0, 50]. Skipped
	 * contexts: null ones, those without an octree, and the default context when the panel
	 * disables octree display; with no canvas or panel the default context is allowed. Every
	 * context's doNodeScoring appends into the same list, with the node cap and the node id to
	 * check.
	 */
	private static List<ScoredNode> getListSortedScores(Collection<RvOctreeContext> octreeContexts, @NotNull IRvNodeScorer baseScorer, int minDepth, int limitDepth, RvCanvas3D canvas, int maxDisplayNodes, RvOctreeNode.WalkingMethod walkMethod, long nodeIdToCheck)
	{
		List<ScoredNode> listSortedScores = maxDisplayNodes >= 0 ? new ArrayList<>(maxDisplayNodes) : new ArrayList<>();
		final IntRange depthRange = new IntRange(Math.max(0, minDepth), limitDepth);
		final RvOctreeNode.WalkingMethod walkMtd = (null != walkMethod) ? walkMethod : RvOctreeNode.WalkingMethod.BREADTH_FIRST;

		boolean bDisplayDefaultOctreeContext = (canvas != null &&  canvas.panel() != null) ? canvas.panel().enableDisplayPointCloudOctree() : true;

		for (RvOctreeContext octreeContext : octreeContexts)
		{
			if (octreeContext == null || octreeContext.getOctree() == null || (octreeContext.isDefaultContext() && !bDisplayDefaultOctreeContext))
				continue;

			octreeContext.doNodeScoring(canvas, baseScorer, walkMtd, depthRange, listSortedScores, maxDisplayNodes, nodeIdToCheck);
		}
		return listSortedScores;
	}
	
	/**
	 * Two stages. First it keeps the scored nodes in order, dropping repeats of a node within a
	 * context, and tracks the minimum and maximum score. Then it visits every node displayed in
	 * the canvas: a retained node gets flag 1, any other is queued for undisplay. It writes the
	 * displayed point count to nbPointsDisplayedInfo[0] and the queued node points to [1], and
	 * returns (min, max) scores, which stay at ±infinity when nothing is retained.
	 */
	private static Points.Point2d getActionsOnNodes(
			List<ScoredNode> listSortedScores, 
			List<ScoredNode> retainedNodesToDisplay, 
			Map<RvOctreeContext, List<RvPointCloudOctreeNode>> nodesToUndisplayPerContext,
			List<Pair<RvOctreeContext, RvPointCloudOctreeNode>> nodesToUndisplayForSure,
			RvPointCloudOctree.OctreePointInfo octreePointInfo,
			long maxDisplayPoints,
			RvCanvas3D canvas, 
			boolean bDisplayDefaultOctreeContext,
			long[] nbPointsDisplayedInfo)
	{
		Map<RvOctreeContext, Map<RvPointCloudOctreeNode, ScoredNode>> locksPerContext = new HashMap<>(); // the nodes to be held

		// result display range
		long numPointsEstimatesUpper = 0;
		long numPointsEstimatesLower = 0;
		double maxScore = Double.NEGATIVE_INFINITY;
		double minScore = Double.POSITIVE_INFINITY;
		for (ScoredNode sn : listSortedScores)
		{
			RvOctreeContext context = sn.octreeContext;
			Map<RvPointCloudOctreeNode, ScoredNode> locksThisContext = locksPerContext.computeIfAbsent(context, ctx -> new HashMap<>());
			// A node already retained for this context is skipped, so the first, highest-ranked
			// entry for it is the one kept.
			if (locksThisContext != null && locksThisContext.containsKey(sn.node))
			{
				continue;
			}
			// The upper estimate counts every retained node's size; the lower estimate leaves out
			// partially clipped nodes, whose clipped point count is not known here.
			numPointsEstimatesUpper += sn.node.size();
			numPointsEstimatesLower += sn.getStateClipping() == IRvRegion.IntersectState.PARTIALLY ? 0 : sn.node.size();

			retainedNodesToDisplay.add(sn);
			locksThisContext.put(sn.node, sn);

			if (sn.score > maxScore)
				maxScore = sn.score;
			if (sn.score < minScore)
				minScore = sn.score;
			// Stops only when the lower estimate reaches the budget and the node has the top score
			// 1.0. Example: budget 8,000,000 with three fully included 3,000,000-point nodes
			// scored 1.0: the lower estimate reaches 9,000,000 at the third node, so three nodes
			// are retained.
			if (numPointsEstimatesLower >= maxDisplayPoints && sn.score == 1.0d)
			{
				Rvlog.logger.debug("Reached limit in scoreRingDecreasing analysis  with score = " + sn.score);
				break;
			}
		}
		// end locks loop
		

		RvMutable.Long nbPointsCurrentlyDisplayedPtr = new RvMutable.Long(0);
		RvMutable.Long nbPointsUndisplayableForSurePtr = new RvMutable.Long(0);
		Consumer<RvOctreeContext> contextAction = ctx -> 
		{
			Consumer<RvOctreeNode> displayedNodeAction = node -> 
			{
				// SECOND STAGE: UNDISPLAY NON - LOCKED NODES THAT ARE DISPLAYED AND COMPUTE THE CURRENT NUMBER OF POINTS DISPAYED ---------------------------------------------------------------------------------------------
				RvPointCloudOctreeNode pcnode = (RvPointCloudOctreeNode) node;
				// Nodes that are not displayed in this canvas need no action and add no points.
				if (canvas != null && !pcnode.isDisplayed(canvas))
					return;                                                                                                 // display cleansing
				if (canvas != null)
				{
					nbPointsCurrentlyDisplayedPtr.set(nbPointsCurrentlyDisplayedPtr.get() + pcnode.numDisplayedPoints(ctx,canvas));
				}

				Map<RvPointCloudOctreeNode, ScoredNode> locksThisContext = locksPerContext.get(ctx);
				ScoredNode sn = locksThisContext != null ? locksThisContext.get(node) : null;
				// A retained node in an allowed context is already shown, so it is marked as a
				// lock and stays displayed.
				if (sn != null && (!ctx.isDefaultContext() || bDisplayDefaultOctreeContext))
				{
					sn.setFlags(1);
				}
				else
				{
					// need to undisplay this node. only becomes active after.
					List<RvPointCloudOctreeNode> nodesToUndisplayThisContext = nodesToUndisplayPerContext.get(ctx);
					if (nodesToUndisplayThisContext == null)
					{
						nodesToUndisplayThisContext = new ArrayList<>();
						nodesToUndisplayPerContext.put(ctx, nodesToUndisplayThisContext);
					}
					nodesToUndisplayThisContext.add(pcnode);

					// Recorded both per context and as an ordered list; displaySortedNodes unloads
					// in the order of this list.
					nodesToUndisplayForSure.add(new Pair<>(ctx, pcnode));
					nbPointsUndisplayableForSurePtr.set(nbPointsUndisplayableForSurePtr.get() + pcnode.numDisplayedPoints(ctx, canvas));
				}
			};
			ctx.forAllOctreeNode(displayedNodeAction);					
		};
		canvas.forAllOctreeContext(contextAction);	
		nbPointsDisplayedInfo[0] = nbPointsCurrentlyDisplayedPtr.get(); 
		nbPointsDisplayedInfo[1] = nbPointsUndisplayableForSurePtr.get();
		
		Points.Point2d minmaxScores = new Points.Point2d(minScore, maxScore); 
		return minmaxScores;
	}

	/**
	 * Scoring and the display work are timed by separate profilers. The node id to check stays -1
	 * and is handed to each context's scoring. Afterwards the full scored list, not only the
	 * retained subset, becomes m_lastScores.
	 */
	private long sortAndDisplayScoredNodes(long nJobId,
			RvPointCloudOctree.OctreePointInfo octreePointInfo,
			final long startTime,
			@NotNull final IRvNodeScorer baseScorer,
			long maxDisplayPoints) throws InterruptedException
	{
		long nodeIdToCheck = -1;

		// noeuds déjà affichés de tous octrees sont des locks

		long nbPointsDisplayed = 0;
		boolean bShowIntensity = (m_canvas != null && m_canvas.panel() != null) ? m_canvas.panel().getShowPointIntensity() : false;
		boolean bDisplayDefaultOctreeContext = (m_canvas != null && m_canvas.panel() != null) ? m_canvas.panel().enableDisplayPointCloudOctree() : true;
		List<ScoredNode> listSortedScores = new ArrayList<>(maxDisplayNodes());
		try (RvProfiler.Sample innerSample = m_scoringProfiler.start())
		{
			listSortedScores = getListSortedScores(m_octreeContexts, baseScorer, getMinDepth(), m_limitDepth, m_canvas, maxDisplayNodes(), m_walkMethod, nodeIdToCheck);
		}
		try (RvProfiler.Sample innerSampler = m_displayProfiler.start())
		{
			List<ScoredNode> retainedNodesToDisplay  = new ArrayList<>(maxDisplayNodes());  // not to be modified
			Map<RvOctreeContext, List<RvPointCloudOctreeNode>> nodesToUndisplayPerContext = new HashMap<>();   // not to be disturbed -- on trie les trucs à undisplay par octreecontext
			List<Pair<RvOctreeContext, RvPointCloudOctreeNode>> nodesToUndisplayForSure = new ArrayList<>();  // INITIALLY EMPTY // can be disturbed

			long[] nbPointsDisplayedInfo = new long[2];
			Points.Point2d minmaxScores = getActionsOnNodes(listSortedScores, retainedNodesToDisplay, nodesToUndisplayPerContext, nodesToUndisplayForSure, 
					octreePointInfo, maxDisplayPoints, m_canvas, bDisplayDefaultOctreeContext, nbPointsDisplayedInfo);

			DoubleRange scoreRange = null;
			double minScore = minmaxScores.x;
			double maxScore =  minmaxScores.y;
			// With at least one retained node, equal scores are widened by EPSILON so
			// colorizeDebug never divides by zero, e.g. 0.6 and 0.6 become [0.6, 0.6 + EPSILON];
			// with none the range is [0, 1].
			if (maxScore != Double.NEGATIVE_INFINITY && minScore != Double.POSITIVE_INFINITY)
			{
				if (maxScore == minScore)
				{
					maxScore = minScore + RvAlgoSettings.EPSILON;
				}
				scoreRange = new DoubleRange(minScore, maxScore);
			}
			else
			{
				scoreRange = new DoubleRange(0, 1);
			}

			long nbPointsCurrentlyDisplayed = nbPointsDisplayedInfo[0];
			long nbPointsUndisplayableForSure = nbPointsDisplayedInfo[1];

			
			AtomicInteger iNodesUnloaded = new AtomicInteger(0);
			AtomicInteger iNodesLoaded = new AtomicInteger(0);

			boolean bLegacyMethod = false;
			// One branch first undisplays every node queued per context and then loads retained
			// nodes until over budget; the other interleaves unloading and loading against the
			// budget.
			if (bLegacyMethod)
			{
				Consumer<Boolean> runUnloader = createUndisplayRunnable(iNodesUnloaded, nodesToUndisplayPerContext, nJobId);
				runUnloader.accept(true);
				checkForInterruptions(nJobId);
				nbPointsDisplayed = displaySortedNodes_Bernard(octreePointInfo, startTime, 0, maxDisplayPoints, bShowIntensity, iNodesLoaded, iNodesUnloaded, retainedNodesToDisplay, nJobId, scoreRange);
			}
			else
			{
				nbPointsDisplayed = displaySortedNodes(octreePointInfo, startTime, nbPointsCurrentlyDisplayed, maxDisplayPoints, bShowIntensity, iNodesLoaded, iNodesUnloaded, retainedNodesToDisplay, nodesToUndisplayForSure, nbPointsUndisplayableForSure, nJobId, scoreRange);
			}
			m_lastScores = listSortedScores;
		}
		
		return nbPointsDisplayed;
	}

	/**
	 * Debug dump of the locked nodes of each context with their ids and scores.
	 */
	private void printOctreeNodes(Map<RvOctreeContext, Map<RvPointCloudOctreeNode, ScoredNode>> locksPerContext)
	{
		if (locksPerContext == null)
			return;
		for (Map.Entry<RvOctreeContext, Map<RvPointCloudOctreeNode, ScoredNode>> entry : locksPerContext.entrySet())
		{
			RvOctreeContext context = entry.getKey();	
			List<String> strAsList = new ArrayList<>();
			strAsList.add(m_canvas.panel().customName() + " : LOCKS for context " + context.getName() + ", project " + context.getProject().name() + " = ");

			Map<RvPointCloudOctreeNode, ScoredNode> locksThisContext = entry.getValue();
			for (Map.Entry<RvPointCloudOctreeNode, ScoredNode> entry2 : locksThisContext.entrySet())
			{
				ScoredNode scn = entry2.getValue();
				RvPointCloudOctreeNode node = entry2.getKey();
				strAsList.add("(id = " + node.getNodeIntegerGlobalId() + ", s = " + scn.score );
			}
			String str = String.join("\n", strAsList);
			Rvlog.logger.debug(str);
		}
	}

	/**
	 * 4096 scored nodes per context, at least one context's worth: 3 contexts give 12,288, none
	 * gives 4,096.
	 */
	private int maxDisplayNodes() { return MAX_DISPLAY_NODES * Math.max(1, m_octreeContexts.size());}

	private IntRange getCurrentDepthRange() { return new IntRange(this.getMinDepth(), m_limitDepth);     }

	
	/**
	 * Walks the retained nodes in rank order and loads each one, freeing space first when it would
	 * exceed the budget. Space is taken from the ordered undisplay list, then from flagged
	 * retained nodes taken from the tail beyond the current position. If space runs out, it
	 * returns the current count without loading the node. When all retained nodes are done, the
	 * rest of the undisplay list is unloaded. Returns the final displayed point count.
	 */
	private long displaySortedNodes(RvPointCloudOctree.OctreePointInfo octreePointInfo,
			final long startTime,
			long nbPointsDisplayedAtStart,
			long maxDisplayPoints,
			boolean bShowIntensity,
			AtomicInteger iNodesLoaded,
			AtomicInteger iNodesUnloaded,
			List<ScoredNode> retainedNodesToDisplay, 
			List<Pair<RvOctreeContext, RvPointCloudOctreeNode>> nodesToUndisplayForSure, 
			long nbPointsUndisplayableForSure, 
			Long nJobId, 
			DoubleRange scoreRange)
	throws InterruptedException
	{
		long numPoints;
		{
			octreePointInfo.setNbDisplayPoints(0);
			// Render the shown points, until currently available budget of points is met.
			boolean bDone = false;
			
			// Starts from the points already on screen, including locked nodes and nodes still to
			// be unloaded.
			long nbPointsCurrentlyDisplayed = nbPointsDisplayedAtStart;
			
			//  we have a paradigm choice here. 
			//  1) if the budget is exceeded, we undisplay currently displayed by are not to be rendered nodes in order to meet the new budget
			//  2) if the budget is not met (and there remain nodes undisplayed), we add such nodes according to the maximum budget allowed
			
			// undisplay until the budget is okay, then display new what you can.
			int indNodeToDisplay = 0;
			int indNodeUndisplayed = 0;
			int indMediocreNodeUndisplayed = retainedNodesToDisplay.size()-1;
			boolean endOfTheStory = false;
			
			while (!bDone)
			{
				checkForInterruptions(nJobId);
				// CASE 1: we keep adding ingredients to the pot of points
				if (indNodeToDisplay < retainedNodesToDisplay.size())
				{
					ScoredNode currScn = retainedNodesToDisplay.get(indNodeToDisplay);
					long nbMaxPointsToDisplayForThisNode = currScn.node.getNbEigenPoints();
					long neededExtraSpace = 0;
					// if the node is already locked, it's still a lock
					if (currScn.getFlags() == 1)
					{
						nbPointsCurrentlyDisplayed -= currScn.node.numDisplayedPoints(currScn.octreeContext, m_canvas);
					}
					else if (nbPointsCurrentlyDisplayed + nbMaxPointsToDisplayForThisNode > maxDisplayPoints)
					{
						// Overflow to free, e.g. budget 10,000,000, 9,500,000 displayed and
						// 1,000,000 eigen points gives 500,000.
						neededExtraSpace = nbPointsCurrentlyDisplayed + nbMaxPointsToDisplayForThisNode - maxDisplayPoints;
					}

					if (neededExtraSpace != 0)
					{
						boolean bDoneSearchingForExtraSpace = false;
						long numUnloaded = 0;
						
						// try to unload a sufficient quantity. we might unload more
						while (!bDoneSearchingForExtraSpace)
						{
							RvPointCloudOctreeNode nodeToUnloadThisStep = null;
							RvOctreeContext concernedContext = null;
							
							if (indNodeUndisplayed >= nodesToUndisplayForSure.size())
							{
								boolean bDoneSearchingInReserve = false;
								while (!bDoneSearchingInReserve)
								{
									// pull a mediocre node, which must come after the current display position
									if (indMediocreNodeUndisplayed > indNodeToDisplay)
									{
										ScoredNode scn = retainedNodesToDisplay.get(indMediocreNodeUndisplayed);
										indMediocreNodeUndisplayed--;
										if (scn.getFlags() == 1)
										{
											// either undisplays this one or finds one that is can be undisplayed
											nodeToUnloadThisStep = scn.node;
											concernedContext = scn.octreeContext;
											bDoneSearchingInReserve =true;
										}
									}
									else
									{
										bDone = true;
										endOfTheStory = true;
										break; // no more node to unload
									}
								}
								
							}
							else
							{
								// if node has to be undisplayed
								Pair<RvOctreeContext, RvPointCloudOctreeNode> nodeInfo = nodesToUndisplayForSure.get(indNodeUndisplayed);
								indNodeUndisplayed++;
								nodeToUnloadThisStep = nodeInfo.getValue();
								concernedContext = nodeInfo.getKey();
							}
							if (bDone) break;
							// "unload"
							if (nodeToUnloadThisStep != null && concernedContext != null)
							{
								long numUnloadedThisNode = nodeToUnloadThisStep.undisplayPointCloud(concernedContext, m_canvas);
								if (numUnloadedThisNode > 0) { iNodesUnloaded.incrementAndGet();}
								numUnloaded += numUnloadedThisNode;
								nbPointsCurrentlyDisplayed -= numUnloadedThisNode;
								octreePointInfo.setNbDisplayPoints(nbPointsCurrentlyDisplayed);
								octreePointInfo.updated();
							}

							// Stops only once strictly more than needed is freed: with 500,000
							// needed, unloading 300,000 continues and a further 400,000 stops at
							// 700,000.
							if (numUnloaded > neededExtraSpace)
							{
								bDoneSearchingForExtraSpace = true;
								break; // exit, and add
							}
						}
						
						// No node is left to unload, so this node and the ones after it are not
						// loaded.
						if (endOfTheStory) return nbPointsCurrentlyDisplayed;
						
						
					}

					nbPointsCurrentlyDisplayed = displayOctreeContextNode(currScn, octreePointInfo, nbPointsCurrentlyDisplayed, bShowIntensity, iNodesLoaded, scoreRange, 10);
					indNodeToDisplay++;
				}
				else
				// NOTE: displaying nodes ends but remaining "to be undisplayed" nodes are undisplayed now
				{
					bDone = true;
					
					// Necessary in case the total number of available points after traversing all the nodes is less than the budget
					if (indNodeUndisplayed < nodesToUndisplayForSure.size()) 
					{
						for (int i = indNodeUndisplayed; i < nodesToUndisplayForSure.size(); i++)
						{
							checkForInterruptions(nJobId);
							
							RvPointCloudOctreeNode nodeToUnloadThisStep = nodesToUndisplayForSure.get(i).getValue();
							RvOctreeContext concernedContext = nodesToUndisplayForSure.get(i).getKey();
							long numUnloadedThisNode = nodeToUnloadThisStep.undisplayPointCloud(concernedContext, m_canvas);
							if (numUnloadedThisNode > 0) { iNodesUnloaded.incrementAndGet();}
							nbPointsCurrentlyDisplayed -= numUnloadedThisNode;
							octreePointInfo.setNbDisplayPoints(nbPointsCurrentlyDisplayed);
							octreePointInfo.updated();
						}
					}
				}

			}
			numPoints = nbPointsCurrentlyDisplayed;
		}

		return numPoints;
	}

	/**
	 * Loads retained nodes in rank order, adding each node's displayed points. Once the total
	 * passes the budget, it queues every later flagged node under the context of the node that
	 * crossed the budget, force-unloads them and stops. An empty list publishes a count of 0.
	 */
	private long displaySortedNodes_Bernard(RvPointCloudOctree.OctreePointInfo octreePointInfo, 
				final long startTime, 
				long numPoints,
				long maxDisplayPoints, 
				boolean bShowIntensity, 
				AtomicInteger iNodesLoaded,
				AtomicInteger iNodesUnloaded,
				List<ScoredNode> retainedNodesToDisplay,
				Long nJobId, DoubleRange scoreRange) throws InterruptedException
	{
		if (RvUtil.isNullOrEmpty(retainedNodesToDisplay))
		{
			octreePointInfo.setNbDisplayPoints(0);
			octreePointInfo.updated();
			return 0;
		}

		// the nodes are displayed in order until the budget is exceeded
		Map<RvOctreeContext, List<RvPointCloudOctreeNode>> nodesToUndisplayPerContext = new HashMap<>();  
	

		int ind = -1;

		ScoredNode scn;
		for (ScoredNode scn2 : retainedNodesToDisplay)
		{
			scn = scn2;
			ind++;
			checkForInterruptions(nJobId);
			numPoints = displayOctreeContextNode(scn, octreePointInfo, numPoints, bShowIntensity, iNodesLoaded, scoreRange, 10);
			
			RvOctreeContext context = scn.octreeContext;
			if (numPoints > maxDisplayPoints && context != null)
			{
				// undisplay the displayed nodes that come after this one
				for (int k = (ind+1); k < retainedNodesToDisplay.size(); k++)
				{  
					ScoredNode scnNext = retainedNodesToDisplay.get(k);
					if (scnNext.getFlags() == 1)
					{
						List<RvPointCloudOctreeNode> nodesToUndisplayThisContext = nodesToUndisplayPerContext.get(context);
						if (nodesToUndisplayThisContext == null)
						{
							nodesToUndisplayThisContext = new ArrayList<>();
							nodesToUndisplayPerContext.put(context, nodesToUndisplayThisContext);
						}
						nodesToUndisplayThisContext.add(scnNext.node);
					}
				}
				// launch the removal
				
				Consumer<Boolean> runUnloader = createUndisplayRunnable(iNodesUnloaded, nodesToUndisplayPerContext, nJobId);
				// NOTE: we always undisplay, because there are more nodes to display that won't fit the budget
				runUnloader.accept(true);
				checkForInterruptions(nJobId);
				break;
			}	
		}
				
		return numPoints;
	}
	
	
	/**
	 * Returns the count unchanged when the entry, its context, node or structure is missing. When
	 * updateBranchGroup reports a change, the node counts as loaded and gets either the debug
	 * colour or the intensity setting. The node's displayed points are then added and the new
	 * total is published to the point info.
	 */
	private long displayOctreeContextNode(ScoredNode scn, RvPointCloudOctree.OctreePointInfo octreePointInfo, long numPoints, boolean bShowIntensity, AtomicInteger iNodesLoaded, DoubleRange scoreRange, int nbPointsMinForCreation)
	{
		if (scn == null || scn.octreeContext == null || scn.node == null || scn.node.getStructure() == null)
		{
			return numPoints;
		}
		RvOctreeContext context = scn.octreeContext;
		
		long numPointsUpdated = numPoints;
		IRvRegion.IntersectState stateNew = scn.getStateClipping();
		if (scn.node.updateBranchGroup(context, m_canvas, m_pointInfo, context.getStateIncrement(), stateNew, m_showNormals, nbPointsMinForCreation))
		{
			iNodesLoaded.incrementAndGet();
			if (COLORIZE_NODES)
			{
				colorizeDebug(scn, context, scoreRange, true);
			}
			else
			{
				showIntensity(scn, context, bShowIntensity);		
			}
		}
		numPointsUpdated += scn.node.numDisplayedPoints(context, m_canvas);
		octreePointInfo.setNbDisplayPoints(numPointsUpdated);

		octreePointInfo.updated();
		return numPointsUpdated;
	}

	/**
	 * Inserts before the first entry with a strictly lower score, so equal scores keep arrival
	 * order: into [0.9, 0.5, 0.5], 0.5 is appended and 0.7 goes to index 1. It then removes from
	 * the tail while size >= max, leaving max - 1 entries, e.g. max 4 trims [0.9, 0.7, 0.5, 0.5]
	 * to three. It synchronizes on the list so concurrent scorers can share it.
	 */
	public static void addSorted(List<ScoredNode> listSorted, ScoredNode scn, int max)
	{
		synchronized (listSorted)
		{
			try
			{
				int insertionPoint = -1;
				int ctr = 0;
				for (ScoredNode storedScn : listSorted)
				{
					if (scn.score > storedScn.score)
					{
						insertionPoint = ctr;
						break;
					}
					ctr++;
				}
				if (insertionPoint == -1)
				{
					listSorted.add(scn);
				}
				else
				{
					listSorted.add(insertionPoint, scn);
				}
				if (listSorted.size() >= max)
				{
					while (listSorted.size() >=max)
					{
						listSorted.remove(listSorted.size()-1);
					}
				}
			} catch (Exception _e)
			{
				Rvlog.logger.error("error in addSorted");
				Rvlog.logger.error(Rvlog.toString(_e));
			}
		}
	}

	/**
	 * Builds an unloader over the per-context lists. It runs when forced or when more than 100
	 * nodes are queued, and clears each list it finishes so a later call does not unload the same
	 * nodes twice.
	 */
	private Consumer<Boolean> createUndisplayRunnable(AtomicInteger iNodesUnloaded, Map<RvOctreeContext, List<RvPointCloudOctreeNode>> nodesToUndisplayPerContext, Long nJobId)
	{
		final int nbNodesThreshold = 100;
		Consumer<Boolean> runUnloader = bForce -> {
			int nbNodesToUnload = 0;
			
			for (Map.Entry<RvOctreeContext, List<RvPointCloudOctreeNode>> entry : nodesToUndisplayPerContext.entrySet())
			{
				List<RvPointCloudOctreeNode> lst = entry.getValue();
				nbNodesToUnload += lst != null ? lst.size() : 0;
			}
			if (bForce || nbNodesToUnload > nbNodesThreshold)
			{
				
				try
				{
					for (Map.Entry<RvOctreeContext, List<RvPointCloudOctreeNode>> entry : nodesToUndisplayPerContext.entrySet())
					{
						RvOctreeContext octreeContext = entry.getKey();
						List<RvPointCloudOctreeNode> undisplayListThisContext = entry.getValue();
						if (RvUtil.isNullOrEmpty(undisplayListThisContext))
							continue;
						for (RvPointCloudOctreeNode node : undisplayListThisContext)
						{
							checkForInterruptions(nJobId);
							
							long numUnloaded = node.undisplayPointCloud(octreeContext, m_canvas);
							if (numUnloaded > 0) { iNodesUnloaded.incrementAndGet();}
						}
						undisplayListThisContext.clear();
					}
				} catch (InterruptedException _e)
				{
					// we have been interrupted: restore the flag and return quickly
					Thread.currentThread().interrupt();
					return;
		
				} catch (CancellationException _e)
				{
					// A cancelled job returns here; the caller's next check sees the newer job id
					// again and throws.
					return;
				}
			}
		};
		return runUnloader;
	}

	/**
	 * Removes and returns the first entry, or null when the list is empty.
	 */
	private ScoredNode pop(List<ScoredNode> currentQueue)
	{
		for (Iterator<ScoredNode> it = currentQueue.iterator(); it.hasNext();)
		{
			ScoredNode scn = it.next();
			it.remove();
			return scn;
		}
		return null;
	}
	/**
	 * Removes and returns the last entry, or null for a null or empty list.
	 */
	private ScoredNode shift(List<ScoredNode> list)
	{
		if (RvUtil.isNullOrEmpty(list)) return null; 
		return list.remove(list.size()-1);
	}

	/**
	 * Only nodes that have a representation in this canvas are changed.
	 */
	private void showIntensity(ScoredNode scn, RvOctreeContext octreeContext, boolean bShowIntensity)
	{
		RvPointCloudOctreeNode node = scn.node;
		RvPointCloudBranchGroup bg = node.getCurrentBranchGroupInCanvas(octreeContext, m_canvas);
		if (bg != null)
		{
			bg.showIntensity(bShowIntensity);
		}
	}
	
	private void colorizeDebug(ScoredNode scn, RvOctreeContext octreeContext, DoubleRange scoreRange, boolean doColorize)
	{
		RvPointCloudOctreeNode node = scn.node;
		// Score normalized to the range, e.g. range [0.2, 0.6] and score 0.5 give 0.75, so the
		// colour is (0.3, 0.75, 0.3). With doColorize false the colour is null.
		float weightedScore = (float) ((scn.score - scoreRange.min()) / (scoreRange.max() - scoreRange.min())); // 0...1
		Col3f color = doColorize ? new Col3f(0.3f, weightedScore, 0.3f) : null;

		// remonter à la racine
		do
		{
			RvPointCloudBranchGroup branchGroup = node.getCurrentBranchGroupInCanvas(octreeContext, m_canvas);
			if (null != branchGroup && branchGroup.overrideColorOnAllPoints(color))
			{
				node = node.getParent();
			}
			else
			{
				node = null;
			}
		}
		while (node != null);
	}
	
	/**
	 * Turns the job status into the exception that runJob catches: InterruptedException when
	 * interrupted, CancellationException when superseded.
	 */
	private void checkForInterruptions(Long jobId) throws InterruptedException
	{
		RvModel3DOctreeTask.JobStatus status = isInterrupted(jobId);
		if (status == RvModel3DOctreeTask.JobStatus.JOB_INTERRUPTED) throw new InterruptedException();
		if (status == RvModel3DOctreeTask.JobStatus.JOB_CANCELLED) throw new CancellationException();
	}

	/**
	 * Thread.interrupted clears the calling thread's flag, and an interrupt is reported before a
	 * job id mismatch. A boxed null id would fail on unboxing.
	 */
	public RvModel3DOctreeTask.JobStatus isInterrupted(Long nJobId) 
	{
		// Only reset "interrupts" interrupted status here.
		if (Thread.interrupted())
		{
			return RvModel3DOctreeTask.JobStatus.JOB_INTERRUPTED;
		} else if (m_currentJobID.get() != nJobId)
		{
			return RvModel3DOctreeTask.JobStatus.JOB_CANCELLED;
		}
		return RvModel3DOctreeTask.JobStatus.JOB_ALIVE;
	}
	
	/**
	 * Future of the last submitted job, replaced only inside the synchronized update.
	 */
	Future m_currentJob = null;
	/**
	 * The first job gets id 1; empty uses -1 to mean a walk that is never stopped.
	 */
	AtomicLong m_currentJobID = new AtomicLong(0L);

	/**
	 * Queues an empty job, which undisplays everything and cancels any running job. The contexts
	 * are no longer observed, so a later change of one of them does not show its nodes again.
	 */
	public void kill()
	{
		// Iterates the copy-on-write list, so concurrent adds and removes do not disturb the loop.
		for (RvOctreeContext octreeContext : m_octreeContexts)
			octreeContext.deleteObserver(m_contextObserver);
		updateOctreeNodesDisplayed(false);
	}

	/**
	 * The ratio is stored in the shared point info and set on every existing representation of
	 * this canvas. Both branches of the walk return true, so each context's whole subtree from its
	 * start node is visited.
	 */
	public void updatePointSizeRatio(double d)
	{
		RvPointCloudOctree.OctreePointInfo pi = m_pointInfo;
		pi.setPointSizeRatio(d);
		for (RvOctreeContext octreeContext : listOctreeContexts())
		{ 
			if (octreeContext.getOctree() == null) continue;
			octreeContext.getStartNode().walkDescendants(n -> {
				RvPointCloudOctreeNode node = ((RvPointCloudOctreeNode) n);
				RvPointCloudBranchGroup representation = node.getCurrentBranchGroupInCanvas(octreeContext, m_canvas);
				if (representation != null)
				{
					representation.setPointSizeRatio(d);
					return true;
				}
				else
				{
					return true;
				}
			});
		}
	}

	private boolean m_showNormals;

	/**
	 * The flag is also passed to updateBranchGroup for nodes loaded later. Existing
	 * representations get normals and segmentation only when the flag is on and the node format
	 * has normals.
	 */
	public void toggleShowNormals()
	{
		m_showNormals = !m_showNormals;

		for (RvOctreeContext octreeContext : listOctreeContexts())
		{ 
			if (octreeContext.getOctree() == null) continue;

			octreeContext.getOctree().getRoot().walkDescendants(n -> {
				RvPointCloudOctreeNode node = ((RvPointCloudOctreeNode) n);

				boolean doShow = m_showNormals && node.getFormat().hasNormals();

				RvPointCloudBranchGroup representation = node.getCurrentBranchGroupInCanvas(octreeContext, m_canvas);
				if (representation != null)
				{
					representation.setHasNormals(doShow);
					representation.setHasSegmentation(doShow);
					return true;
				}
				else
				{
					return true;
				}
			});
		}
	}

	/**
	 * Returns true if any displayed node with clashes was set to blink. The walk goes below a node
	 * without a representation only while its depth is under the granularity maximum, e.g. with
	 * max 4 it continues below an undisplayed node at depth 3 but not at depth 4. Without a clash
	 * manager it returns false at once, even if earlier contexts already blinked.
	 */
	public boolean makeClashesBlink(float clashAmplitude)
	{
		RvMutable.Boolean blinked = new RvMutable.Boolean();

		for (RvOctreeContext octreeContext : listOctreeContexts())
		{ 
			RvPointCloudOctree octree = octreeContext.getOctree();
			if (octree == null)
				continue;

			IRvProject forThisProject = octree.getProject();

			RvClashManager instance = RvClashManager.getInstance();
			if (instance == null)
				return false;
			int max = instance.getGranularity(forThisProject).getIRange().max();

			octree.getRoot().walkDescendants(n -> {
				RvPointCloudOctreeNode node = ((RvPointCloudOctreeNode) n);

				RvPointCloudBranchGroup representation = node.getCurrentBranchGroupInCanvas(octreeContext, m_canvas);
				if (representation != null)
				{
					if (node.hasClashes())
					{
						representation.setBlinkAmplitude(clashAmplitude);
						blinked.set(true);
					}
					return true;
				}
				else if (n.getDepth() < max)
				{
					return true;
				}
				else
				{
					return false;
				}

			});
		}
		return blinked.get();
	}
}
