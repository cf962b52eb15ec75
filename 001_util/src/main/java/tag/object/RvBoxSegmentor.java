/*
 * Fits a box around the dense region of the point cloud that surrounds a pivot point, running each
 * request as a job on one scheduled background thread. The thread polls every 200 ms. Each poll
 * promotes the single pending job to current, runs it and fires a RESULT_UPDATED event to the
 * listeners. A job collects points inside a search sphere from octree nodes into a voxel grid. It
 * then grows a connected form from the pivot's cell and wraps that form's points in a box, either
 * auto-oriented or aligned with a destination coordinate system. RvBoxSegmentorEventManager turns
 * events into progress and result callbacks, and runBoxDetection wires everything together and
 * kills the segmentor once its single result arrives.
 */
package tag.object;

import algo.IRvAlgoEventProvider;
import algo.IRvAlgoListener;
import algo.RvAlgoEvent;
import algo.gen.RvAlgo;
import algo.segmentation.IRvVoxel;
import algo.segmentation.RvVoxelGrid;

import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.project.RvProject;

import demolition.RvClippingManager;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvSphereItem;

import octree.RvOctreeContext;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.components.RvProgressBar;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.RvLogger;
import util.logging.Rvlog;

import lorranix.RegionContainer;

/**
 * detect dense regions starting from an initial point, 
 * then fit an oriented bounding box around the points of these regions       <br>
 */
public class RvBoxSegmentor implements IRvAlgoEventProvider {

	/**
	 * Holds every parameter of one fitting request plus a cancellation flag; performAction runs on
	 * the segmentor's event thread, while kill may come from any thread, which is why the flag is
	 * an AtomicBoolean.
	 */
	public static class RvBoxSegmentorJob {

		public static enum Type {
			FIT_ACTION
		}

		public Type eventType;

		final RvBoxSegmentor m_segmentor;
		// box detection related parameters
		private double m_voxelSize;
		private Points.Point3d m_pivotInDataSys;

		// volume detection related parameters
		private RvProject m_project;
		private double m_searchRadius;
		private double m_minFillPercent;

		// box fit related parameters
		private IRvCoordinateSystem m_inThisCS;
		/**
		 * The number of true flags chooses the fit mode in performAction, and with exactly one
		 * flag set, indices 0, 1 and 2 select X, Y or Z as the imposed vertical axis.
		 */
		private final boolean[] m_imposedPlaneAxis;

		// temporarily loaded nodes : avoid loading again already loaded nodes
		private Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> m_temporarilyLoadedNodes;

		// request thread interruption
		private final AtomicBoolean m_requestCancellation;


		/**
		 * References are stored as given; nothing is copied or validated here except the fill
		 * ratio.
		 */
		public RvBoxSegmentorJob(@NotNull RvBoxSegmentor segmentor, double voxelSize, @NotNull Points.Point3d pivotInDataSys,
							  RvProject project, double searchRadius, double minFillPercent,
							  @NotNull IRvCoordinateSystem inThisCS, @NotNull boolean[] imposedPlaneAxis,
							  Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes) {

			m_segmentor = segmentor;

			// general
			m_pivotInDataSys = pivotInDataSys;
			m_project = project;
			m_searchRadius = searchRadius;
			m_inThisCS = inThisCS;
			m_imposedPlaneAxis = imposedPlaneAxis;
			m_temporarilyLoadedNodes = temporarilyLoadedNodes;
			m_voxelSize = voxelSize;
			// Ratios below 1E-3 become 0, which later disables the neighbourhood weight test;
			// values above 1 are capped, so 0.0005 gives 0 and 1.5 gives 1.
			m_minFillPercent = (minFillPercent < 1E-3 ? 0. : Math.min(minFillPercent, 1.));

			m_requestCancellation = new AtomicBoolean(false);
		}

		/**
		 * perform action that will be launched in another thread
		 * @return the fitted box, or null if none could be found or the job was cancelled
		 */
		private RvGenericBoxItem performAction() {
			RvLogger.theBernard.printLn("m_requestCancellation when start = " + m_requestCancellation);

			// Node parsing drives progress from 0 to 0.3; the remaining 0.7 range is handed to the
			// grid's progress listener for form detection.
			double progessRangeNodeParsing = 0.3;	// proportion of the whole process that will be dedicated to node point cloud parsing
			double progessRangeFormFitting = 1. - progessRangeNodeParsing;

			if (LOG_DEBUG) {
				RvLogger.theBernard.printLn("getPointCloudFormBoundingBox : start");
			}
			// get octree
			RvPointCloudOctree octree = (m_project != null ? m_project.getMainCampaignOctree() : null);
			RvOctreeContext octreeContext = (octree != null ? octree.defaultContext() : null);
			if (octreeContext == null) {
				return null;
			}

			/// 0) setup iterables ///////////////////////////////////////////////////////////////////////////
			// search volume : a sphere around the pivot point
			RvSphereItem insideThat = new RvSphereItem(null, m_project);
			insideThat.setCenter_raw(m_pivotInDataSys, false);
			insideThat.setRadius(m_searchRadius, false);
			insideThat.doneCreating_DUM();
			RvBoundingBox itemBB = insideThat.getBoundingBox();
			if (!RvBoundingBox.isValid(itemBB)) {
				return null;
			}

			// create selection predicate along coordinates of points, as well as nodes
			Predicate<IRvSpatialIndexingRecord> conditionOnCoordsForTheSearchVolume = (rec -> {
				return insideThat.contains_raw(rec.getCoordsD());
			});

			List<RegionContainer> listConts = octreeContext.getIsolationAndExclusionVolumeList();
			Predicate<IRvSpatialIndexingRecord> layerPredicate = octreeContext.getLayerPredicate();

			// Only collected nodes whose depth equals this value are read for points; nodes at
			// other depths returned by the traversal are ignored.
			int voxelDepth = octreeContext.getStartNode().getDepth(m_voxelSize);
			// Only the node's box is tested against the sphere's box, so nodes in the box corners
			// outside the sphere still pass; their points are dropped later by the sphere
			// predicate.
			Predicate<RvOctreeNode> conditionOnNode = (octreenode -> {
				// check geometric intersection of node with the selection volume
				RvBoundingBox nodebb = octreenode.getBoundingBox(true);
				if (!(nodebb.intersects_raw(insideThat.getBoundingBox()))) {
					return false;
				}
				return true;
			});

			// find all nodes that contribute to the selection volume
			Set<RvOctreeNode> nodeLists = new HashSet<>();
			if (m_requestCancellation.get()) {
				Rvlog.logger.error("m_requestCancellation is true");
				return null;
			}

			// PASS 1 : get all concerned nodes
			octree.getConcernedNodes(conditionOnNode, nodeLists);

			List<RvOctreeNode> concernedNodes = new ArrayList<>();
			for (RvOctreeNode node : nodeLists) {
				if (node.getDepth() == voxelDepth) {
					concernedNodes.add(node);
				}
			}
			if (LOG_DEBUG) {
				RvLogger.theBernard.printLn("nb nodes to process thoroughly = " + concernedNodes.size());
			}

			/// 1) fill grid
			double progess = 0.;

			final RvVoxelGrid grid = new RvVoxelGrid(100, m_voxelSize, m_project);
			final IRvAlgoListener algoListener = new FormFittingProgressListener(this, progessRangeNodeParsing,
					progessRangeFormFitting);
			grid.addListener(algoListener);

			// add the pivot point
			final IRvVoxel pivotCell = grid.addPoint(new IRvSpatialIndexingRecord.SimpleCoord3D(m_pivotInDataSys));

			// add each filtered point to the grid and count it
			final AtomicInteger nbPoint = new AtomicInteger(0);
			// Uses the synchronized grid insert and an atomic counter, so counting stays correct
			// even if records arrive from more than one thread.
			Consumer<IRvSpatialIndexingRecord> whatToDoWithAFilteredPoint = (rec -> {
				grid.addPointSynchronized(rec);
				nbPoint.getAndIncrement();
			});

			// Each node adds an equal share of the 0.3 range, e.g. 10 nodes add 0.03 each; with no
			// nodes the share is 0, avoiding a division by zero.
			double progessRangeSingleNode = (concernedNodes.size() != 0 ? progessRangeNodeParsing/concernedNodes.size(): 0);
			int i = 0;

			m_segmentor.fireEvent(new RvBoxSegmentorEvent(RvAlgoEvent.Type.ON_GOING).
					setProgress(progess));
			for (RvOctreeNode aNode : concernedNodes) {

				// CHECK AND HANDLE THREAD INTERRUPTION ////////////////////////////////////////
				if (m_requestCancellation.get()) {
					grid.clearListeners();
					return null;
				}

				i++;
				if (LOG_DEBUG) {
					RvLogger.theBernard.printLn("processing node " + aNode.getNodeIntegerGlobalId()
							+ " ("+i+"/"+concernedNodes.size());
				}

				try {
					// create selection predicate along coordinates of points of the octree node
					Predicate<IRvSpatialIndexingRecord> conditionOnCoordsForThisNode =
							RvClippingManager.getPointPredicate(listConts, octreeContext.getIntersectionMode(), layerPredicate, aNode.getBoundingBox(true), m_project);

					// predicateAlwaysFalse means the node is entirely clipped away and its points
					// are skipped, though its progress share is still added; a null predicate
					// means only the sphere test applies.
					if (conditionOnCoordsForThisNode != RvClippingManager.predicateAlwaysFalse) {
						Predicate<IRvSpatialIndexingRecord> pointPredicate = conditionOnCoordsForTheSearchVolume;
						if (conditionOnCoordsForThisNode != null) {
							pointPredicate = pointPredicate.and(conditionOnCoordsForThisNode);
						}

						((RvPointCloudOctreeNode)aNode).forEachRecord(whatToDoWithAFilteredPoint, null, pointPredicate, 1, false, false,
								null, m_temporarilyLoadedNodes, true);
					}

					progess += progessRangeSingleNode;
					m_segmentor.fireEvent(new RvBoxSegmentorEvent(RvAlgoEvent.Type.ON_GOING).
							setProgress(progess));

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			/// 2) set cell weights and fill form
			boolean bUseWeightAnalysis = (m_minFillPercent > 0.);
			List<IRvVoxel> formCells = null;
			// form fill from the pivot point
			try {

				if (LOG_DEBUG) {
					RvLogger.theBernard.printLn("detectFormCells => begin");
				}
				if (bUseWeightAnalysis) {
					int halfNeighborSize = 1;
					int neighborSize = (2 * halfNeighborSize + 1);
					// With a half size of 1 the neighbourhood is 3 voxels per side, so the full
					// capacity is 27.
					final int neighborFullCapacity = neighborSize * neighborSize * neighborSize;
					double fillRatioThreshold = m_minFillPercent;
					// init cell weight data => calculation speedup
					grid.compileCellWeights(halfNeighborSize);

					// The pivot's weight record is overwritten with the full capacity in every
					// field, so the fill test treats the pivot as fully surrounded.
					RvVoxelGrid.CellWeight pivotWeightInfo = new RvVoxelGrid.CellWeight(neighborFullCapacity,
							neighborFullCapacity, neighborFullCapacity);
					pivotCell.setUserData(pivotWeightInfo);

					// A voxel is accepted when its neighbour count exceeds threshold * 27; with a
					// threshold of 0.4 that is 10.8, so 11 neighbours are needed, and voxels
					// without a CellWeight are rejected.
					Predicate<IRvVoxel> conditionOnVoxel = (voxel -> {
						Object userData;
						if ((userData = voxel.getUserData()) instanceof RvVoxelGrid.CellWeight) {
							RvVoxelGrid.CellWeight weightInfo = (RvVoxelGrid.CellWeight) userData;
							if (weightInfo.nbNeighborVoxels() > fillRatioThreshold * neighborFullCapacity) {
								return true;
							}
							else {
								return false;
							}
						}
						return false;
					});

					// The cancellation flag is passed in so that form growth itself can stop
					// early.
					formCells = grid.detectFormCells(pivotCell, conditionOnVoxel, m_requestCancellation);
				}
				else {
					formCells = grid.detectFormCells(pivotCell, null, m_requestCancellation);
				}

				grid.clearListeners();
				if (LOG_DEBUG) {
					RvLogger.theBernard.printLn("detectFormCells => end");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			m_segmentor.fireEvent(new RvBoxSegmentorEvent(RvAlgoEvent.Type.ON_GOING).
					setProgress(1.));
			// The same null outcome covers both an empty form and a job cancelled during growth.
			if (RvUtil.isNullOrEmpty(formCells) || m_requestCancellation.get()) {
				return null;
			}

			if (LOG_DEBUG) {
				RvLogger.theBernard.printLn("formCells size = " + formCells.size() + ", nbPoints = " + nbPoint.get());
			}

			/// cell fit ///
			// capture B.O. point in bounding box inside the destination coordinate system
			Matrices.Mat4d matDataToDest = IRvProject.getMatDataToSystem(m_project, m_inThisCS, false);

			boolean bAutofit = true;
			int nbImposedAxes = 0;
			for (int k = 0; k < m_imposedPlaneAxis.length; k++) {
				nbImposedAxes += (m_imposedPlaneAxis[k] ? 1 : 0);
			}

			// Two imposed flags keep the destination axes with no auto-orientation. One flag first
			// re-bases the destination through a system whose vertical axis is the chosen one.
			// Zero or three flags leave auto-orientation on.
			if (nbImposedAxes == 2) {
				// the box keeps the axes of the destination coordinate system
				bAutofit = false;
			}
			else if (nbImposedAxes == 1) {
				// the box will have two axes parallel to the imposed plane
				final Vectors.Vector3f axisZ = (m_imposedPlaneAxis[0] ? RvUtilGeom.axisXf() :
					(m_imposedPlaneAxis[1] ? RvUtilGeom.axisYf() : RvUtilGeom.axisZf()));

				RvCartesianSystem cartImposed = new RvCartesianSystem();
				cartImposed.setVerticalAxis(axisZ, true);

				matDataToDest = RvMatrixTransformation.prod(cartImposed.getTransformationMatrix(), matDataToDest);
			}

			// Inverting data-to-destination yields a system whose globalToLocal maps data points
			// into destination coordinates.
			Matrices.Mat4d matDestToData = new Matrices.Mat4d(matDataToDest);
			matDestToData.invert();

			RvCartesianSystem cartesianDataToDest = new RvCartesianSystem(matDestToData);

			RvBoundingBox bbInDest = new RvBoundingBox();

			List<Points.Point3d> pointsInData = new ArrayList<>();
			// Both a destination-frame box and the raw data points are collected in one pass;
			// voxels without points are skipped.
			for (IRvVoxel cell : formCells) {
				if (RvUtil.isNullOrEmpty(cell.getPoints())) {
					continue;
				}
				for (IRvSpatialIndexingRecord recInData : cell.getPoints()) {
					bbInDest.add(cartesianDataToDest.globalToLocal(recInData.getCoordsD()));
					pointsInData.add(recInData.getCoordsD());
				}
			}

			// An invalid box here means the form held no points at all.
			if (!RvBoundingBox.isValid(bbInDest)) {
				return null;
			}
			if (LOG_DEBUG) {
				RvLogger.theBernard.printLn("getPointCloudFormBoundingBox : end");
			}

			RvGenericBoxItem resultBox = null;

			RvBoundingBox bbInBoxInner = null;
			RvCartesianSystem cartesianDataToBox = null;
			if (bAutofit) {

				// complete B.O. point CS as new Box cartesian coordinate system,
				// in case of both vertical faces are inclined
				Vectors.Vector3f remarkableAxis = (nbImposedAxes > 0 ? RvUtilGeom.axisYf() : null);
				cartesianDataToBox = RvAlgo.getInnerCentricSystem(pointsInData, remarkableAxis);

				if (cartesianDataToBox != null) {
					// capture B.O. point in bounding box inside the Box CS
					bbInBoxInner = new RvBoundingBox();
					for (Points.Point3d pointInData : pointsInData) {
						bbInBoxInner.add(cartesianDataToBox.globalToLocal(pointInData));
					}
				}
			}

			// Falls back to the destination-aligned box when auto-orientation is off, returns no
			// system or yields an invalid box.
			if (!RvBoundingBox.isValid(bbInBoxInner) || cartesianDataToBox == null) {
				bbInBoxInner = bbInDest;
				cartesianDataToBox = cartesianDataToDest;
			}

			if (RvBoundingBox.isValid(bbInBoxInner)) {
				// The box is widened by half a voxel per axis through enhance, e.g. 0.05 with a
				// 0.1 voxel.
				bbInBoxInner.enhance(0.5 * m_voxelSize, 0.5 * m_voxelSize, 0.5 * m_voxelSize);

				double umin, umax;
				double vmin, vmax;
				double nmin, nmax;

				umin = bbInBoxInner.min().x;
				vmin = bbInBoxInner.min().y;
				nmin = bbInBoxInner.min().z;

				umax = bbInBoxInner.max().x;
				vmax = bbInBoxInner.max().y;
				nmax = bbInBoxInner.max().z;

				// The limits are local to cartesianDataToBox, so the returned box takes that
				// system's orientation.
				resultBox = RvGenericBoxItem.createBox(cartesianDataToBox, m_project, umin, vmin, nmin, umax, vmax, nmax);

			}
			return resultBox;
		}

		/**
		 * Only raises the flag; performAction notices it at its next check and returns null.
		 */
		private void kill() {
			m_requestCancellation.set(true);
			RvLogger.theBernard.printLn("m_requestCancellation when cancel = " + m_requestCancellation);
		}

	}


	public static boolean LOG_DEBUG = false;	// does the box fitter display debug messages in logs

	private static long periodMillisec = 200;	// interval between two event treatment check

	/**
	 * Naming the thread makes the segmentor's worker identifiable in thread dumps.
	 */
	private static final ThreadFactory factory = r -> {
			Thread ret = new Thread(r);
			ret.setName("RvBoxSegmentor event thread");
			return ret;
		};

	private final ScheduledExecutorService m_eventManager;
	private final ScheduledFuture<?> m_schedule;	// scheduled event manager
	private RvBoxSegmentorJob m_currentJob;	// the current job being treated
	/**
	 * A single slot: a newer push replaces a pending job, which then never runs.
	 */
	private RvBoxSegmentorJob m_nextJob;	// next planned event

	/**
	 * True only while manageEvents is running a job.
	 */
	private final AtomicBoolean m_isBusy;

	/** Support for Event return by this Algo                                             */
	private final List<IRvAlgoListener> m_listeners = new CopyOnWriteArrayList<>();

	/**
	 * Synchronised on this, like the hand-off in manageEvents, so the slot is read consistently.
	 */
	public synchronized boolean hasPlannedFutureJob() {
		if (m_nextJob != null) {
			return true;
		}
		return false;
	}

	public boolean isBusy() {
		return m_isBusy.get();
	}
	
	@Override
	public @NotNull List<IRvAlgoListener> getListeners() {
		return m_listeners;
	}	
	
	/**
	 * create the helper
	 */
	public RvBoxSegmentor() {

		m_eventManager = Executors.newSingleThreadScheduledExecutor(factory);

		m_isBusy = new AtomicBoolean(false);

		m_schedule = m_eventManager.scheduleAtFixedRate(() -> {
			manageEvents();
		}, 0, periodMillisec, TimeUnit.MILLISECONDS);
	}

	/**
	 * Listeners are removed before jobs are killed, so a cancelled job's null return produces no
	 * further events; pushJob refuses work once the schedule is cancelled.
	 */
	public void kill() {
		// stop event manager
		m_schedule.cancel(true);

		clearListeners();

		if (m_currentJob != null) {
			m_currentJob.kill();
		}
		m_currentJob = null;

		if (m_nextJob != null) {
			m_nextJob.kill();
		}
		m_nextJob = null;

		try {
			m_eventManager.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Handle event if any
	 */
	private void manageEvents() {
		boolean bResultFired = false;
		try {
			// Job promotion happens under the lock so that hasPlannedFutureJob sees a consistent
			// slot.
			synchronized (this) {
				if (m_nextJob != null) {
					m_currentJob = m_nextJob;
					m_nextJob = null;
				}
			}

			if (m_currentJob != null) {
				// perform event
				m_isBusy.set(true);
				RvGenericBoxItem currentFittedBox = m_currentJob.performAction();

				if (currentFittedBox != null) {
					RvBoxSegmentorEvent event = new RvBoxSegmentorEvent(RvAlgoEvent.Type.RESULT_UPDATED)
							.setResultItem(currentFittedBox);
					bResultFired = true;
					fireEvent(event);
				}
			}
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		} finally {
			// Cleared even on failure, so a job that throws is never retried.
			// A job that ends without a box, with no other job pending, still reports an empty result.
			boolean bFireEmptyResult = (m_currentJob != null && !bResultFired && !hasPlannedFutureJob());
			m_isBusy.set(false);
			m_currentJob = null;
			if (bFireEmptyResult) {
				try {
					fireEvent(new RvBoxSegmentorEvent(RvAlgoEvent.Type.RESULT_UPDATED).setResultItem((RvGenericBoxItem) null));
				} catch (Exception e) {
					Rvlog.logger.error(Rvlog.toString(e));
				}
			}
		}

	}

	/**
	 * Manage event : 
	 * - queue up the current job
	 * - kill any previous job
	 * 
	 * @param bCancelCurrentJob : if true, kill any previous job
	 */
	public void pushJob(RvBoxSegmentorJob me, boolean bCancelCurrentJob) {

		synchronized (m_schedule) {
			if (m_schedule.isCancelled() || m_schedule.isDone()) {
				Rvlog.logger.error("CAN'T PUSH TO A CANCELLED SCHEDULER");
				return;
			}
		}

		m_nextJob = me;

		// cancel any current jobs?
		RvBoxSegmentorJob currJob = m_currentJob;
		if (bCancelCurrentJob && currJob != null) {
			currJob.kill();
		}
	}

	/**
	 * get voxel size for the box segmentor
	 * according to search radius
	 */
	public static double getAdaptiveVoxelSize(double searchRadius) {
		double voxelSize;

		if (searchRadius > RvAlgoSettings.radiusThresholdSizeMax) {
			voxelSize = RvAlgoSettings.boxSegmentorVoxelSizeMax;
		}
		else if (searchRadius < RvAlgoSettings.radiusThresholdSizeMin) {
			voxelSize = RvAlgoSettings.boxSegmentorVoxelSizeMin;
		}
		else {
			double ratio = ((searchRadius - RvAlgoSettings.radiusThresholdSizeMin)
					/(RvAlgoSettings.radiusThresholdSizeMax - RvAlgoSettings.radiusThresholdSizeMin));
			voxelSize = Math.max(RvAlgoSettings.boxSegmentorVoxelSizeMin,
					ratio * (RvAlgoSettings.boxSegmentorVoxelSizeMax - RvAlgoSettings.boxSegmentorVoxelSizeMin));
		}

		RvLogger.theBernard.printLn("getAdaptiveVoxelSize = " + voxelSize);
		return voxelSize;
	}

	/**
	 * The debug line prints the voxel size truncated to centimetres, e.g. 0.057 shows as 5.
	 */
	public void addJob(Points.Point3d center, double searchRadius, double voxelSize, double minFillPercent,
			RvProject project,
			IRvCoordinateSystem csDest,
			boolean[] imposedPlaneAxis,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes,
			boolean bCancelCurrentJob) {

		if (LOG_DEBUG) {
			Rvlog.logger.error("addJob : VOXEL SIZE = " + (int)(100*voxelSize) + " cm, center = "
					+ RvUtil.getStringCoordinatesNoUnit(center, " ") + ", R = " + searchRadius);
		}

		RvBoxSegmentorJob job = new RvBoxSegmentorJob(this,
				voxelSize, center,	// box fit from pivot point
				project, searchRadius, minFillPercent,	// volume detection
				csDest, imposedPlaneAxis,
				temporarilyLoadedNodes	// temporarily loaded nodes
				);

		this.pushJob(job, bCancelCurrentJob);
	}

	/**
	 * While another job is pending, progress is mapped into 0.5 to 1, e.g. 0.6 becomes 0.8.
	 */
	public double getGlobalProgress(double currJobProgress) {
		return (hasPlannedFutureJob() ? (currJobProgress + 1.)/2. : currJobProgress);
	}

	/**
	 * Adapts segmentor events into two callbacks: throttled progress values and the final box,
	 * which may be null.
	 */
	public static class RvBoxSegmentorEventManager implements IRvAlgoListener {

		private double m_onGoingProgress;
		private double m_onGoingPreviousProgress;

		private Consumer<Double> m_onGoingConsumer;
		private Consumer<RvGenericBoxItem> m_resultConsumer;

		public double getOnGoingProgress() {
			return m_onGoingProgress;
		}

		public RvBoxSegmentorEventManager(@NotNull Consumer<Double> onGoingConsumer,
										  @NotNull Consumer<RvGenericBoxItem> resultConsumer) {
			super();
			m_onGoingConsumer = onGoingConsumer;
			m_resultConsumer = resultConsumer;
		}
		/**
		 * handle event
		 */
		@Override
		public void onEvent(@NotNull RvAlgoEvent event) {

			if (event instanceof RvBoxSegmentorEvent) {
				RvBoxSegmentorEvent boxSegEvent = (RvBoxSegmentorEvent)event;
				switch (boxSegEvent.type()) {
				case RESULT_UPDATED :
					m_resultConsumer.accept(boxSegEvent.getFittedBox());
					// Resetting after a result lets the next job's progress be reported from zero.
					this.m_onGoingPreviousProgress = 0;
					this.m_onGoingProgress = 0;
					break;
				case ON_GOING :

					m_onGoingProgress = event.getProgress();

					int onGoingPrevProgInt = (int)(20.*m_onGoingPreviousProgress);
					int onGoingProgInt = (int)(20.*m_onGoingProgress);
					// Progress is forwarded only when it crosses a 5% step, e.g. 0.12 to 0.14
					// stays at step 2, while 0.14 to 0.16 moves from step 2 to 3.
					if (onGoingProgInt != onGoingPrevProgInt) {
						m_onGoingConsumer.accept(m_onGoingProgress);
					}
					m_onGoingPreviousProgress = m_onGoingProgress;
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Uses the octree's largest extent as the search radius, so the sphere can reach the whole
	 * cloud and growth from the pivot alone bounds the result. The segmentor is single-use and is
	 * killed inside the result callback.
	 */
	public static void runBoxDetection(@NotNull Points.Point3d pivot, @NotNull RvProject project, double voxelSize, RvProgressBar progressBar) {

		RvDE relatedDE = project.getDE();
		if (relatedDE == null) {
			return;
		}

		RvPointCloudOctree octree = project.getMainCampaignOctree();
		if (octree == null) {
			return;
		}

		RvBoundingBox octreeBB = octree.getOctreeBoundingBox(true);
		if (!RvBoundingBox.isValid(octreeBB)) {
			return;
		}

		// eventual node loading strategy
		Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes = new HashMap<>();

		double searchRadius = octreeBB.lengthMax();

		// get selection and edit contexts
		IRvCoordinateSystem csDest = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
		boolean[] imposedPlaneAxis = RvEditContextManager.getCurrent().getSuperConstraintOnAxis();

		// create segmentor helper
		RvBoxSegmentor segmentor = new RvBoxSegmentor();

		final Consumer<Double> onGoingConsumer = (onGoingProgress -> {
			double globalProgress = segmentor.getGlobalProgress(onGoingProgress);
			RvProgressBar.setProgress(progressBar, 100. * globalProgress);
		});

		final Consumer<RvGenericBoxItem> resultConsumer = (box -> {

			// A null or invalid box still releases the loaded nodes, hides the progress bar and
			// stops the segmentor, so no thread is left polling.
			if (box == null || !box.isValid()) {
				RvPointCloudOctreeNode.unloadNodes(temporarilyLoadedNodes);
				RvProgressBar.undisplay(progressBar);
				segmentor.kill();
				return;
			}

			// get scaled box transfo
			RvCartesianSystem cartesianUHV = box.getUnitScaledInnerCartesianSystem();

			// get box dimensions
			double lengthU = box.getDimensionU(false);
			double lengthV = box.getDimensionV(false);
			double lengthH = box.getHeight(false);

			// create cartesian system with the box origin where axis Y -> -Z
			RvCartesianSystem cartesian = new RvCartesianSystem();

			cartesian.setOrigin(cartesianUHV.origin());
			Vectors.Vector3f axisX = cartesianUHV.axisX();
			Vectors.Vector3f axisY = cartesianUHV.axisZ();
			axisY.negate();
			cartesian.setAxis(axisX, axisY, false, false);

			// create a new box with half dimensions on the center (for each axes)
			RvGenericBoxItem fittedBox = RvGenericBoxItem.createBox(cartesian, project,
					lengthU/2.,
					lengthV/2.,
					lengthH/2.,
					"", 0.0F, true, true, true, true, false);

			fittedBox.doneCreating_DUM();
			fittedBox.calculateInnerFields();
			fittedBox.makeShapeObsolete();

			// select box
			RvSelectionManager.getCurrent().selectElement(fittedBox);

			// Nodes loaded during the search are released once the detection ends, with or without
			// a box.
			RvPointCloudOctreeNode.unloadNodes(temporarilyLoadedNodes);
			RvProgressBar.undisplay(progressBar);
			segmentor.kill();
		});


		// The bar is prepared before the job is queued because the polling thread may start the
		// job right away.
		RvProgressBar.prepareAndDisplay(progressBar, "Detection de boite", 0.);
		if (progressBar != null) {
			progressBar.setIndeterminate(false);
		}

		RvBoxSegmentor.RvBoxSegmentorEventManager segmentorManager = new RvBoxSegmentor.RvBoxSegmentorEventManager(onGoingConsumer, resultConsumer);
		// The listener is registered before addJob, so no early progress or result event is
		// missed.
		segmentor.addListener(segmentorManager);

		segmentor.addJob(pivot, searchRadius, voxelSize, RvAlgoSettings.boxSegmentorMinFillRatio, project, csDest,
				imposedPlaneAxis, temporarilyLoadedNodes, true);
	}

}
