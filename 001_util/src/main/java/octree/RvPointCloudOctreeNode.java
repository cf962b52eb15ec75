package octree;

import algo.IRvRegion;

import clash.ClashConfig;
import clash.Clashes;

import demolition.RvClippingManager;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.DoubleSummaryStatistics;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import pov.RvLocator;

import resource.IOwner;
import resource.Resource;
import resource.RvOctreeNodeCLBuffers;
import resource.StreamResource;
import resource.SubSourceDescriptor;
import resource.TimedOwner;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.LongRange;
import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.graphics.RvGeometryManager;
import util.images.IRvFileExt;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingFormat;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointSearchParameters;
import util.logging.Rvlog;
import util.picking.RvUtilPicking;
import util.pointcloud.RvPointCloudBranchGroup;
import util.pointcloud.RvPointCloudGeometry;
import util.profiling.RvProfiler;

import view.gen.RvCanvas3D;
import view.gen.RvPickRayParam;

import lorranix.RegionContainer;

/**
 * Node of a point cloud octree: its own ("eigen") points are read from a byte range of a file,
 * kept in RAM while needed, and displayed per canvas and octree context.
 */
public class RvPointCloudOctreeNode extends RvOctreeNode
		implements IRvSpatialIndexingProvider, IOwner<RvOctreeNodeCLBuffers>, Comparable<RvPointCloudOctreeNode> {

	public static final byte[] BYTES_EMPTY = new byte[0];
	public static final float[] FLOATS_EMPTY = new float[0];

	/**
	 * User data of the point geometries, so that picking can tell them from items.
	 */
	public static String geometryKey = RvPointCloudGeometry.defaultGeometryKey();

	/**
	 * Lifetime of the OCL buffers owner, in milliseconds
	 */
	static protected int s_lifetimeMilliOCL = 5000;

	private static double s_heuristiquePixelRatioHD = 2.0;
	private static RvProfiler.Averager s_loaderStats = RvProfiler.Averager.make("point bytes loading", 1000, true);
	private static RvProfiler.Averager s_geomStats = RvProfiler.Averager.make("point geom creation", 1000, true);

	public static enum ChecksumStatus {
		/** No checksum was defined. Always ok. */
		NONE,
		/** The checksum has not been tested on bytes. */
		UNTESTED, PASSED, FAILED
	}

	private byte[] m_bytes;
	// set while the bytes are read from file
	private final AtomicBoolean m_isBusyLoading = new AtomicBoolean(false);
	private boolean m_loadingIsLockedInRam = false;
	private double m_nodeGranularity;
	// bounding box of the points of this node, known once they were read
	private RvBoundingBox m_nodeEigenPointCloudBoundingBox;

	protected int m_nbEigenPoints = 0;
	private int m_dataByteLength = 0;
	protected long m_nbEigenAndDescendantPoints = 0;
	private Path m_file;
	private long m_dataIndex = -1;
	private IRvSpatialIndexingFormat m_format;
	private boolean m_isSmallNode = false;
	private int m_iCheckSum;
	private ChecksumStatus m_status = ChecksumStatus.NONE;

	// point flags, non empty when there are clashes
	private float[] m_vFlags = FLOATS_EMPTY;
	private ClashConfig m_clashConfig;

	private final List<NodeRepresentation> m_displays = Collections.synchronizedList(new LinkedList<>());
	private TimedOwner<RvOctreeNodeCLBuffers> m_ownerOCL;

	public RvPointCloudOctreeNode(RvBoundingBox bb) {
		super(bb);
	}

	public RvPointCloudOctreeNode(RvPointCloudOctreeNode nodeSource) {
		super(nodeSource);
		m_file = nodeSource.m_file;
		m_dataIndex = nodeSource.m_dataIndex;
		m_dataByteLength = nodeSource.m_dataByteLength;
		m_nbEigenPoints = nodeSource.m_nbEigenPoints;
		m_format = nodeSource.m_format;
		m_nodeGranularity = nodeSource.m_nodeGranularity;
		m_isSmallNode = nodeSource.m_isSmallNode;
	}

	public static Function<RvBoundingBox, RvPointCloudOctreeNode> getFactory() {
		return RvPointCloudOctreeNode::new;
	}

	@Override
	public RvBoundingBox getBoundingBox(boolean bCrop) {
		if (bCrop && RvBoundingBox.isValid(m_nodeEigenPointCloudBoundingBox))
			return m_nodeEigenPointCloudBoundingBox;
		return super.getBoundingBox();
	}

	@Override
	public RvPointCloudOctreeNode getParent() {
		return (RvPointCloudOctreeNode) super.getParent();
	}

	/**
	 * Also sets the granularity: the node width divided by the grid size of the octree.
	 */
	@Override
	public void propagateTheRootToAllNodes(IRvOctree octreeStructure) {
		super.propagateTheRootToAllNodes(octreeStructure);
		m_nodeGranularity = getBoundingBox().lengthX() / getGridSize();
	}

	/**
	 * Distance between two points of the node grid
	 */
	@Override
	public double getNodeGranularity() {
		return m_nodeGranularity;
	}

	/**
	 * Grid size of the octree, 200 if the structure is not a point cloud octree
	 */
	public int getGridSize() {
		return getStructure() instanceof RvPointCloudOctree ? ((RvPointCloudOctree) getStructure()).getGridSize() : 200;
	}

	@Override
	public int compareTo(RvPointCloudOctreeNode node) {
		return Long.compare(node.getNodeIntegerGlobalId(), getNodeIntegerGlobalId());
	}

	// ////////////////////////////////////////////////////////////////////
	// Data description

	/**
	 * Requires the format to be set first.
	 */
	public void setNbEigenPoints(int nbpoints) {
		m_nbEigenPoints = nbpoints;
		m_dataByteLength = nbpoints * recordByteSize();
	}

	public int getNbEigenPoints() {
		return m_nbEigenPoints;
	}

	@Override
	public long size() {
		return m_nbEigenPoints;
	}

	public void setDataByteLength(int dataLength) {
		m_dataByteLength = dataLength;
		m_nbEigenPoints = dataLength / recordByteSize();
	}

	public int getDataByteLength() {
		return m_dataByteLength;
	}

	public long getNbEigenAndDescendantPoints() {
		return m_nbEigenAndDescendantPoints;
	}

	public void setFile(Path file) {
		m_file = file;
	}

	public Path getFile() {
		return m_file;
	}

	/**
	 * A negative index is stored as -1 and rejected.
	 */
	public boolean setDataIndex(long dataIndex) {
		if (dataIndex < 0) {
			m_dataIndex = -1;
			Rvlog.logger.error("Negative byte index specified for node " + getNodeStringGlobalId() + ". Is the octree header corrupt?");
			return false;
		}
		m_dataIndex = dataIndex;
		return true;
	}

	public long getDataIndex() {
		return m_dataIndex;
	}

	public void setFormat(IRvSpatialIndexingFormat format) {
		m_format = format;
	}

	public IRvSpatialIndexingFormat getFormat() {
		return m_format;
	}

	public int recordByteSize() {
		return m_format.recordByteSize();
	}

	/**
	 * Name of the (concatenation) file holding the node, see RvPointCloudPayload
	 */
	public static String findConcatenateFileName(int depth, String nodeStringGlobalId,
			RvPointCloudPayload.ConcatenationMethodType concatenationMethodType, int endDepthOfTopConcat, int concatanationStep,
			boolean isSmallNode) {
		return RvPointCloudPayload.findConcatenateFileName(depth, nodeStringGlobalId, concatenationMethodType,
				endDepthOfTopConcat, concatanationStep, isSmallNode);
	}

	public int getEndDepthOfTopConcat() {
		return ((RvPointCloudOctree) getStructure()).getEndDepthOfTopConcat();
	}

	/**
	 * Defines if the node is stored with other small nodes
	 */
	public void setIsSmallNode(boolean b) {
		m_isSmallNode = b;
	}

	public void setCheckSum(int iCheckSum) {
		m_status = ChecksumStatus.UNTESTED;
		m_iCheckSum = iCheckSum;
	}

	public int getCheckSum() {
		return m_iCheckSum;
	}

	/**
	 * Tests the bytes once against the checksum; without bytes the stored status is returned.
	 */
	public ChecksumStatus testCheckSum() {
		if (m_bytes == null || m_status != ChecksumStatus.UNTESTED)
			return m_status;
		int iCheckSum = RvPointCloudPayload.calcChecksum(m_bytes);
		m_status = iCheckSum == getCheckSum() ? ChecksumStatus.PASSED : ChecksumStatus.FAILED;
		if (m_status == ChecksumStatus.FAILED)
			Rvlog.logger.error("Octree node " + getNodeStringGlobalId() + " failed checksum: " + iCheckSum + "/" + getCheckSum());
		return m_status;
	}

	/**
	 * Places this node in the octree (as child localID of parent) and on its bytes in the file.
	 */
	public void set(Path path, long posBytes, long iNumBytes, RvOctreeNode parent, byte localID,
			IRvSpatialIndexingFormat rootFormat, boolean isSmallNode) {
		if (parent != null)
			parent.setChild(localID, this);
		else
			setNodeLocalId(localID);
		computeNodeID();
		setFile(path);
		setFormat(rootFormat);
		setIsSmallNode(isSmallNode);
		if (setDataIndex(posBytes))
			setDataByteLength((int) iNumBytes);
	}

	/**
	 * Computes and stores the number of points of this node and all its descendants
	 */
	public long calcTotalPoints() {
		long pts = m_nbEigenPoints;
		for (RvOctreeNode c : getChildren())
			if (c != null)
				pts += ((RvPointCloudOctreeNode) c).calcTotalPoints();
		m_nbEigenAndDescendantPoints = pts;
		return pts;
	}

	public boolean hasClashes() {
		return m_vFlags != null && m_vFlags.length > 0;
	}

	public synchronized float[] getFlagArray() {
		return m_vFlags;
	}

	public void setFlagArray(float[] vFlags) {
		setFlagArray(vFlags, m_clashConfig);
	}

	/**
	 * Stores the clash flags (one per point) and shows them on the displayed points.
	 */
	public synchronized void setFlagArray(float[] vFlags, ClashConfig conf) {
		m_vFlags = vFlags != null ? vFlags : FLOATS_EMPTY;
		m_clashConfig = conf;
		boolean bFlags = hasClashes() && conf != null;
		Clashes clashes = new Clashes(this, bFlags ? m_vFlags : null, conf);
		synchronized (m_displays) {
			for (NodeRepresentation rep : m_displays) {
				if (rep.geometry != null && rep.geometry.nbPointsInShape > 0)
					rep.geometry.updateVisualFlags(clashes);
				if (rep.pointsRep != null)
					rep.pointsRep.setHasFlags(bFlags, conf);
			}
		}
	}

	public static void setNodeSelectionCriteriaCoeff(float value) {
		s_heuristiquePixelRatioHD = value;
	}

	public static DoubleSummaryStatistics getLoadingStats() {
		return s_loaderStats.stats();
	}

	public static DoubleSummaryStatistics getGeomStats() {
		return s_geomStats.stats();
	}

	// ////////////////////////////////////////////////////////////////////
	// Loading

	public void setDataBytes(byte[] bytes) {
		m_bytes = bytes;
	}

	public void lockInRam(boolean bLock) {
		m_loadingIsLockedInRam = bLock;
	}

	public boolean isBusyLoading() {
		return m_isBusyLoading.get();
	}

	@Override
	public boolean isLoaded() {
		return m_bytes != null;
	}

	@Override
	public boolean canLoad() {
		return getFile() != null && getFile().toFile().exists();
	}

	@Override
	public CompletableFuture<Boolean> loadData() {
		if (isLoaded() || !canLoad())
			return CompletableFuture.completedFuture(isLoaded());
		return CompletableFuture.runAsync(this::loadNodeEigenPointCloud).thenApply(noData -> isLoaded());
	}

	/**
	 * Reads the bytes of this node, which stay in RAM; nodes of the top concatenation stay locked
	 * in RAM.
	 */
	public synchronized void loadNodeEigenPointCloud() {
		m_bytes = getDataBytes();
		if (m_bytes != null && m_format != null && !RvBoundingBox.isValid(m_nodeEigenPointCloudBoundingBox)) {
			RvBoundingBox bb = new RvBoundingBox();
			m_format.createIterator(1, ByteBuffer.wrap(m_bytes)).forEachRemaining(bb::add);
			m_nodeEigenPointCloudBoundingBox = bb;
		}
		if (getStructure() instanceof RvPointCloudOctree && getDepth() <= getEndDepthOfTopConcat())
			m_loadingIsLockedInRam = true;
	}

	/**
	 * Loads this node if it is not deeper than the requested depth, and so for its descendants
	 */
	public void loadNodeAndDescendantPointCloudAccordingToDepth(int depth) {
		if (getDepth() <= depth)
			loadNodeEigenPointCloud();
		forAllChildren(c -> ((RvPointCloudOctreeNode) c).loadNodeAndDescendantPointCloudAccordingToDepth(depth));
	}

	/**
	 * The bytes of the node, read from file if needed; waits (5 s at most) for a reading in
	 * progress in another thread.
	 */
	public byte[] getDataBytes() {
		int millisecWaiting = 0;
		while (isBusyLoading() && millisecWaiting <= 5000) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			millisecWaiting += 10;
		}
		if (m_bytes != null || m_status == ChecksumStatus.FAILED)
			return m_bytes;
		if (getFile() == null) {
			Rvlog.logger.error("Node has no associated file!");
			return null;
		}
		m_isBusyLoading.set(true);
		try (RvProfiler.Sample sample = s_loaderStats.startAsync(m_nbEigenPoints)) {
			m_bytes = ((RvPointCloudOctree) getStructure()).readNodeBytes(getFile(), getDataByteLength(), m_dataIndex);
			if (m_status != ChecksumStatus.NONE && testCheckSum() == ChecksumStatus.FAILED)
				m_bytes = null;
		} finally {
			m_isBusyLoading.set(false);
		}
		return m_bytes;
	}

	public synchronized boolean unloadNodeEigenPointCloud() {
		return unloadNodeEigenPointCloud(false);
	}

	/**
	 * A non-forced unload is refused for nodes locked in RAM.
	 */
	public synchronized boolean unloadNodeEigenPointCloud(boolean bForce) {
		if (!bForce && m_loadingIsLockedInRam)
			return false;
		unloadHard();
		return true;
	}

	/**
	 * Frees the points, even if the node is locked in RAM
	 */
	public synchronized void unloadHard() {
		m_bytes = null;
	}

	/**
	 * Frees the points of this node and of all its descendants
	 */
	public void clearNodeAndAllChildren() {
		forAllNodesRecursiveIncludingMe(n -> ((RvPointCloudOctreeNode) n).unloadNodeEigenPointCloud(true));
	}

	/**
	 * Unloads the points of the temporarily loaded nodes
	 */
	public static void unloadNodes(Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes) {
		if (temporarilyLoadedNodes == null)
			return;
		for (RvPointCloudOctreeNode node : temporarilyLoadedNodes.values())
			if (node != null)
				node.unloadNodeEigenPointCloud();
		temporarilyLoadedNodes.clear();
	}

	// ////////////////////////////////////////////////////////////////////
	// Points

	@Override
	public String name() {
		return "node " + getNodeStringGlobalId();
	}

	/**
	 * Loads the bytes on first use when there is a file; no bytes give no points.
	 */
	@Override
	public Iterator<IRvSpatialIndexingRecord> iterator(int granularity) {
		return getFormat().createIterator(granularity, loadedBytes());
	}

	/** Splits on the record boundaries of the bytes, each part with its own record */
	@Override
	public Spliterator<IRvSpatialIndexingRecord> spliterator() {
		return getFormat().createSpliterator(loadedBytes());
	}

	private ByteBuffer loadedBytes() {
		if (!isLoaded() && canLoad())
			loadNodeEigenPointCloud();
		return ByteBuffer.wrap(m_bytes == null ? BYTES_EMPTY : m_bytes);
	}

	/**
	 * Runs whatToDo on the points of this node; bytes loaded for this only are unloaded after.
	 */
	public void forAllPoints(Consumer<IRvSpatialIndexingRecord> whatToDo, int granularity, boolean bParallel) {
		boolean bLoadedForThisPurpose = !isLoaded();
		stream(granularity, bParallel).forEach(whatToDo);
		if (bLoadedForThisPurpose)
			unloadNodeEigenPointCloud();
	}

	/**
	 * Runs whatToDo on the points of this node that pass the mask condition and the point
	 * predicate (both may be null).
	 * 
	 * @param temporarilyLoadedNodes
	 *            : receives this node when it was loaded for this; if null, it is unloaded at once
	 */
	public void forEachRecord(Consumer<IRvSpatialIndexingRecord> whatToDo, Predicate<IRvSpatialIndexingRecord> conditionOnMask,
			Predicate<IRvSpatialIndexingRecord> pointPredicate, int granularity, boolean bOnlyIfLoaded,
			boolean bOnlyIfDisplayed, RvCanvas3D inThisCanvas,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes, boolean bParallel) {
		if ((bOnlyIfLoaded || bOnlyIfDisplayed) && !isLoaded())
			return;
		if (bOnlyIfDisplayed && !isDisplayed(inThisCanvas))
			return;
		if (pointPredicate == RvClippingManager.predicateAlwaysFalse || conditionOnMask == RvClippingManager.predicateAlwaysFalse)
			return;
		boolean bLoadedForThisPurpose = !isLoaded();
		IRvSpatialIndexingProvider records = this;
		if (conditionOnMask != null)
			records = records.filtered(conditionOnMask);
		if (pointPredicate != null)
			records = records.filtered(pointPredicate);
		records.stream(granularity, bParallel).forEach(whatToDo);
		releaseIfLoadedFor(bLoadedForThisPurpose, temporarilyLoadedNodes);
	}

	/**
	 * Runs whatToDo on the points of the given nodes that pass the volumes and the mask of the
	 * search parameters, mapped by their mapper.
	 */
	public static void forEachRecord(Consumer<IRvSpatialIndexingRecord> whatToDo, Set<RvOctreeNode> nodes,
			@NotNull RvPointSearchParameters params, boolean bOnlyIfLoaded, boolean bOnlyIfDisplayed, RvCanvas3D inThisCanvas,
			boolean bParallel) {
		if (nodes == null)
			return;
		Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper = params.getMapper();
		Consumer<IRvSpatialIndexingRecord> action = mapper == null ? whatToDo : rec -> whatToDo.accept(mapper.apply(rec));
		int progressAtStart = params.getTask() != null ? params.getTask().getTaskProgress() : 0;
		int i = 0;
		for (RvOctreeNode n : nodes) {
			RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n;
			Predicate<IRvSpatialIndexingRecord> pointPredicate = RvClippingManager.getPointPredicate(params.getIsolationVolumes(),
					params.getExclusionVolumes(), IRvRegion.IntersectMode.UNION, null, node.getBoundingBox(true), node.getProject());
			node.forEachRecord(action, params.getConditionOnMask(), pointPredicate, Math.max(1, params.getGranularity()), bOnlyIfLoaded,
					bOnlyIfDisplayed, inThisCanvas, params.getLoadNodeMap(), bParallel);
			i++;
			if (params.getTask() != null)
				params.getTask().setPercent((float) (progressAtStart + (params.getProgressWhenDone() - progressAtStart) * i / nodes.size()));
		}
	}

	/**
	 * All the points of this node, mapped
	 */
	public List<IRvSpatialIndexingRecord> getPoints(Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper) {
		return getPoints(1, false, mapper, false, false, null, null, null, null, null, null, null);
	}

	/**
	 * Points of this node that pass the volumes, the mask and the layers, mapped.
	 * 
	 * @return null if the node is skipped (not loaded or displayed as asked, or fully clipped)
	 */
	public List<IRvSpatialIndexingRecord> getPoints(int granularity, boolean bParallel,
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper, boolean bOnlyIfLoaded,
			boolean bOnlyIfDisplayed, RvCanvas3D inThisCanvas,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes, List<RegionContainer> insideTheseVolumes,
			IRvRegion.IntersectMode intersectMode, List<RegionContainer> outsideTheseVolumes,
			Predicate<IRvSpatialIndexingRecord> conditionOnMask, Predicate<IRvSpatialIndexingRecord> layerPredicate) {
		if ((bOnlyIfLoaded || bOnlyIfDisplayed) && !isLoaded())
			return null;
		if (bOnlyIfDisplayed && !isDisplayed(inThisCanvas))
			return null;
		Predicate<IRvSpatialIndexingRecord> pointPredicate = RvClippingManager.getPointPredicate(insideTheseVolumes,
				outsideTheseVolumes, intersectMode, layerPredicate, getBoundingBox(true), getProject());
		if (pointPredicate == RvClippingManager.predicateAlwaysFalse)
			return null;
		boolean bLoadedForThisPurpose = !isLoaded();
		IRvSpatialIndexingProvider records = this;
		if (pointPredicate != null)
			records = records.filtered(pointPredicate);
		if (conditionOnMask != null)
			records = records.filtered(conditionOnMask);
		List<IRvSpatialIndexingRecord> result = records.stream(Math.max(1, granularity), bParallel).map(mapper)
				.collect(Collectors.toList());
		releaseIfLoadedFor(bLoadedForThisPurpose, temporarilyLoadedNodes);
		return result;
	}

	private void releaseIfLoadedFor(boolean bLoadedForThisPurpose,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes) {
		if (!bLoadedForThisPurpose)
			return;
		if (temporarilyLoadedNodes == null)
			unloadNodeEigenPointCloud();
		else
			temporarilyLoadedNodes.put(this, this);
	}

	// ////////////////////////////////////////////////////////////////////
	// Volumes

	/**
	 * Walks this node and its children down to maxDepth: the nodes possibly touching the volumes
	 * (from minDepth) go to the touching list, the others to the excluded list, without their
	 * descendants.
	 */
	public void updateNodeListIntersectingFast(List<RegionContainer> containers,
			RvPointCloudOctree.OctreeLoadNodeLists octreeLoadNodeLists, float fThreshold, int maxDepth, int minDepth) {
		if (getDepth() > maxDepth)
			return;
		if (!isNodePossiblyIntersecting(containers, fThreshold, true)) {
			octreeLoadNodeLists.getFullyExcludedNodes().add(this);
			return;
		}
		if (getDepth() >= minDepth)
			octreeLoadNodeLists.getNodesTouching().add(this);
		forAllChildren(c -> ((RvPointCloudOctreeNode) c).updateNodeListIntersectingFast(containers, octreeLoadNodeLists,
				fThreshold, maxDepth, minDepth));
	}

	/**
	 * Tests if the node box, grown by fThreshold, possibly intersects any of the regions
	 */
	public boolean isNodePossiblyIntersecting(List<RegionContainer> regions, float fThreshold, boolean bFast) {
		RvBoundingBox boundingBoxEnhanced = getBoundingBox(true).getEnhanced(fThreshold);
		for (RegionContainer region : regions)
			if (region.intersectsPossibly(boundingBoxEnhanced, getProject()))
				return true;
		return false;
	}

	// ////////////////////////////////////////////////////////////////////
	// Display

	public boolean isDisplayed(RvCanvas3D forThisCanvas) {
		synchronized (m_displays) {
			return m_displays.stream().anyMatch(rep -> rep.canvas == forThisCanvas);
		}
	}

	@Nullable
	public NodeRepresentation getRepresentation(RvOctreeContext forThisContext, RvCanvas3D forThisCanvas) {
		synchronized (m_displays) {
			return m_displays.stream().filter(rep -> rep.canvas == forThisCanvas && rep.octreeContext == forThisContext)
					.findFirst().orElse(null);
		}
	}

	@Nullable
	public RvPointCloudBranchGroup getCurrentBranchGroupInCanvas(RvOctreeContext forThisContext, RvCanvas3D forThisCanvas) {
		NodeRepresentation rep = getRepresentation(forThisContext, forThisCanvas);
		return rep != null ? rep.pointsRep : null;
	}

	public long numDisplayedPoints(RvOctreeContext forThisContext, RvCanvas3D forThisCanvas) {
		RvPointCloudBranchGroup bg = getCurrentBranchGroupInCanvas(forThisContext, forThisCanvas);
		return bg != null ? bg.nbPointsInShape() : 0;
	}

	/**
	 * Removes the display of this node from the canvas, for the given context or for every context
	 * if it is null.
	 * 
	 * @return the number of points removed from display
	 */
	public long undisplayPointCloud(@Nullable RvOctreeContext forThisContext, @NotNull RvCanvas3D canvas) {
		long nbPoints = 0;
		synchronized (m_displays) {
			for (Iterator<NodeRepresentation> it = m_displays.iterator(); it.hasNext();) {
				NodeRepresentation rep = it.next();
				if (rep.canvas != canvas || (forThisContext != null && rep.octreeContext != forThisContext))
					continue;
				it.remove();
				nbPoints += removeDisplay(rep);
			}
		}
		return nbPoints;
	}

	private static long removeDisplay(NodeRepresentation rep) {
		if (rep.boxRep != null)
			rep.boxRep.detach();
		if (rep.pointsRep == null)
			return 0;
		long nbPoints = rep.pointsRep.nbPointsInShape();
		rep.pointsRep.detach();
		rep.pointsRep.release();
		return nbPoints;
	}

	/**
	 * Displays the points of this node in the canvas for the context, unless a display built for
	 * a compatible clipping state is already there; a PARTIALLY clipped node only shows the points
	 * that pass the context's clipping and layers.
	 * 
	 * @return true if a new display was created
	 */
	public synchronized boolean updateBranchGroup(RvOctreeContext octreeContext, RvCanvas3D canvas,
			final RvPointCloudOctree.OctreePointInfo pi, short stateIncrementClipping, IRvRegion.IntersectState stateNew,
			boolean showNormals, int nbPointsMinForCreation) {
		NodeRepresentation repOld = getRepresentation(octreeContext, canvas);
		if (repOld != null) {
			if (!repOld.isOutOfDate(stateNew, stateIncrementClipping)) {
				repOld.setStateClipping(stateNew);
				repOld.m_stateIncrementClipping = stateIncrementClipping;
				return false;
			}
		}
		RvOctreeContextGroup group = canvas.getOctreeContextGroup(octreeContext, getProject());
		if (group == null || getDataBytes() == null)
			return false;

		IRvSpatialIndexingProvider records = this;
		Predicate<IRvSpatialIndexingRecord> predicate = stateNew == IRvRegion.IntersectState.PARTIALLY
				? octreeContext.getPointPredicate(this) : null;
		if (predicate == RvClippingManager.predicateAlwaysFalse)
			return false;
		if (predicate != null)
			records = records.filtered(predicate);
		boolean bNormals = showNormals && getFormat().hasNormals();
		// flags are one per point: they only fit a display of all the points
		float[] vFlags = hasClashes() && predicate == null ? m_vFlags : null;
		RvPointCloudGeometry geom;
		try (RvProfiler.Sample sample = s_geomStats.startAsync(m_nbEigenPoints)) {
			geom = new RvPointCloudGeometry(records.stream(1, false), m_nbEigenPoints, vFlags, bNormals, bNormals,
					nbPointsMinForCreation, null);
		}
		if (!geom.hasGeometry())
			return false;
		geom.setUserData(geometryKey);
		RvPointCloudBranchGroup pointsRep = new RvPointCloudBranchGroup(geom, false);
		pointsRep.setPointSizeRatio(pi.getPointSizeRatio());
		pointsRep.setHasNormals(bNormals);
		pointsRep.setHasSegmentation(bNormals);
		if (vFlags != null && m_clashConfig != null)
			pointsRep.setHasFlags(true, m_clashConfig);
		BranchGroup boxRep = pi.isDisplayBB() ? createNodeEigenBoundingBoxBranchGroup() : null;

		if (repOld != null) {
			m_displays.remove(repOld);
			removeDisplay(repOld);
		}
		NodeRepresentation rep = new NodeRepresentation(this, canvas, octreeContext, geom, pointsRep, boxRep, stateNew,
				stateIncrementClipping);
		m_displays.add(rep);
		rep.display(group);
		return true;
	}

	/**
	 * Wired box around the points of the node, colored by depth
	 */
	private BranchGroup createNodeEigenBoundingBoxBranchGroup() {
		Appearance appBB = new Appearance();
		LineAttributes la = new LineAttributes();
		la.setLineAntialiasingEnable(true);
		appBB.setLineAttributes(la);
		Shape3D shpBB = new Shape3D();
		RvGeometryManager.assignGeometryToShape(shpBB,
				RvGeometryManager.createWiredBoxGeometry(1.0, RvPointCloudPayload.getColorBoundingBoxEdge(getDepth())));
		shpBB.setAppearance(appBB);

		// the unit box is scaled on the node box
		RvBoundingBox boundingBox = getBoundingBox(true);
		Transform3D transfBB = new Transform3D();
		transfBB.setTranslation(new Vectors.Vector3d(boundingBox.center()));
		transfBB.setScale(new Vectors.Vector3d(boundingBox.lengthX(), boundingBox.lengthY(), boundingBox.lengthZ()));
		TransformGroup tg = new TransformGroup();
		tg.setTransform(transfBB);
		tg.addChild(shpBB);

		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(tg);
		return bg;
	}

	// ////////////////////////////////////////////////////////////////////
	// Picking

	/**
	 * The point closest to the pick ray among the nodes crossed by the ray: the loaded ones if the
	 * picking is only on loaded nodes, otherwise the leaves, fine enough for picking; nodePredicate
	 * (may be null) further selects the nodes.
	 */
	public IRvSpatialIndexingRecord getPickedPoint(PickPointCloudParameters paramPicking, @Nullable Predicate<RvOctreeNode> nodePredicate,
			RvLocator locator, List<RegionContainer> insideTheseVolumes, IRvRegion.IntersectMode intersectMode,
			List<RegionContainer> outsideTheseVolumes, Predicate<IRvSpatialIndexingRecord> layerPredicate) {
		RvPickRayParam ray = paramPicking.pickRayParam;
		if (ray == null || ray.eye == null || ray.clickedDirection == null)
			return null;
		Predicate<IRvSpatialIndexingRecord> conditionOnLayersAndMasks = RvClippingManager.getLayerAndMaskPredicate(layerPredicate,
				locator, paramPicking.conditionOnMask);
		if (conditionOnLayersAndMasks == RvClippingManager.predicateAlwaysFalse)
			return null;
		boolean bConic = paramPicking.pickingShape == RvUtilPicking.pointCloudPickingShapeCone;
		Points.Point3d eye = new Points.Point3d(ray.eye);
		Vectors.Vector3d dir = new Vectors.Vector3d(ray.clickedDirection);
		dir.normalize();

		List<RvPointCloudOctreeNode> candidates = new ArrayList<>();
		Vectors.Vector3d dirInv = new Vectors.Vector3d(1.0 / dir.x, 1.0 / dir.y, 1.0 / dir.z);
		walkDescendants(n -> {
			RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n;
			RvBoundingBox bb = node.getBoundingBox(false);
			if (!RvBoundingBox.isValid(bb) || !bb.intersects(eye, dir, dirInv))
				return false;
			boolean bCandidate = paramPicking.bOnlyLoadedNodes ? node.isLoaded() : node.isLeaf();
			// nodes too coarse for picking a point are not considered
			bCandidate &= node.getNodeGranularity() <= RvUtilPicking.pointCloudPickingVoxelSizeThreshold;
			if (bCandidate && (nodePredicate == null || nodePredicate.test(node)))
				candidates.add(node);
			return true;
		});

		HoveredRecordCandidate best = null;
		for (RvPointCloudOctreeNode node : candidates) {
			Predicate<IRvSpatialIndexingRecord> conditionOnCoordinates = RvClippingManager.getPointPredicate(insideTheseVolumes,
					outsideTheseVolumes, intersectMode, null, node.getBoundingBox(true), node.getProject());
			if (conditionOnCoordinates == RvClippingManager.predicateAlwaysFalse)
				continue;
			boolean bLoadedForThisPurpose = !node.isLoaded();
			IRvSpatialIndexingRecord rec = node.getHoveredRecord(eye, dir, paramPicking.pickRayDistanceToPivotMin,
					paramPicking.pickRayDistanceToPivotMax, RvUtilPicking.pointCloudPickingPlanarDistanceThresholdAtOneMeter, bConic,
					conditionOnLayersAndMasks, conditionOnCoordinates);
			node.releaseIfLoadedFor(bLoadedForThisPurpose, null);
			if (rec == null)
				continue;
			double offset = planarOffsetAt1meter(rec, eye, dir, bConic);
			if (best == null || offset < best.planarOffsetAt1meterMin())
				best = new HoveredRecordCandidate(rec, node, offset);
		}
		return best != null ? best.rec() : null;
	}

	/**
	 * Distance of the record to the ray (unit direction), at 1 meter if conic
	 */
	private static double planarOffsetAt1meter(IRvSpatialIndexingRecord rec, Points.Point3d eye, Vectors.Vector3d dir, boolean bConic) {
		double vx = rec.getXD() - eye.x, vy = rec.getYD() - eye.y, vz = rec.getZD() - eye.z;
		double alongAxis = vx * dir.x + vy * dir.y + vz * dir.z;
		double offset = Math.sqrt(Math.max(vx * vx + vy * vy + vz * vz - alongAxis * alongAxis, 0));
		return bConic ? offset / alongAxis : offset;
	}

	/**
	 * The pick ray (common system) is converted to the data system and moved by mtxDestCSToData;
	 * the picked point is moved back with mtxDataToDestCS.
	 */
	public IRvSpatialIndexingRecord getHoveredPointOfTheCloud(PickPointCloudParameters paramPicking,
			@Nullable Predicate<RvOctreeNode> nodePredicate, Matrices.Mat4d mtxDataToDestCS, Matrices.Mat4d mtxDestCSToData,
			List<RegionContainer> insideTheseVolumes, IRvRegion.IntersectMode intersectMode,
			List<RegionContainer> outsideTheseVolumes, Predicate<IRvSpatialIndexingRecord> layerPredicate) {
		RvPickRayParam pickRayParamCommon = paramPicking.pickRayParam;
		RvPickRayParam pickRayParamData = pickRayParamCommon.commonToData(getProject());
		pickRayParamData.applyMatrix(mtxDestCSToData);
		paramPicking.pickRayParam = pickRayParamData;
		IRvSpatialIndexingRecord picked;
		try {
			picked = getPickedPoint(paramPicking, nodePredicate, null, insideTheseVolumes, intersectMode, outsideTheseVolumes,
					layerPredicate);
		} finally {
			paramPicking.pickRayParam = pickRayParamCommon;
		}
		if (picked == null || mtxDataToDestCS == null)
			return picked;
		IRvMutableSpatialIndexingRecord pickedInDest = new IRvMutableSpatialIndexingRecord.Enrich(picked);
		double x = picked.getXD(), y = picked.getYD(), z = picked.getZD();
		pickedInDest.setCoord((float) RvMatrixTransformation.getTransformedX(x, y, z, 1d, mtxDataToDestCS),
				(float) RvMatrixTransformation.getTransformedY(x, y, z, 1d, mtxDataToDestCS),
				(float) RvMatrixTransformation.getTransformedZ(x, y, z, 1d, mtxDataToDestCS));
		return pickedInDest;
	}

	// ////////////////////////////////////////////////////////////////////
	// OpenCL resources

	public SubSourceDescriptor<Path> getDescriptor() {
		return new SubSourceDescriptor<Path>(StreamResource.Source.GENERIC, getFile(),
				new LongRange(getDataIndex(), getDataIndex() + getDataByteLength()), IRvFileExt.NONE);
	}

	@Override
	public boolean stillNeedsData(Resource<? extends RvOctreeNodeCLBuffers> resource) {
		return m_ownerOCL != null && m_ownerOCL.stillNeedsData(resource);
	}

	/**
	 * Creates the owner of the OCL buffers on first use, otherwise extends its lifetime.
	 */
	public TimedOwner<RvOctreeNodeCLBuffers> touchOwner() {
		if (m_ownerOCL == null)
			m_ownerOCL = new TimedOwner<RvOctreeNodeCLBuffers>(s_lifetimeMilliOCL);
		else
			m_ownerOCL.refresh(s_lifetimeMilliOCL);
		return m_ownerOCL;
	}
}
