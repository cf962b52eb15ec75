package clash;

import algo.IRvRegion;
import algo.IRvState;
import algo.IRvUpdatable;

import app.appstate.RvFunctionPOC;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import campaign.RvAcquisitionCampaign;

import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;

import gpu.computing.CLType;
import gpu.computing.RvBuffer;
import gpu.computing.RvKernel;

import io.project.IRvProject;

import java.awt.Color;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvPartition;

import octree.IRvOctree;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import pov.panoramic.ErrorCodes;

import resource.IOwner;
import resource.Resource;
import resource.ResourceManager;
import resource.RvOctreeNodeCLBuffers;
import resource.RvOctreeNodeCLResource;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;

import util.RvDepthLevelRange;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.pov.RvPanelPointOfView;

import lorranix.RegionContainer;
import lorranix.RvGPUVolListManager;
import lorranix.RvRegionStructure;
import lorranix.RvVolListManager;

public class RvClashManager extends RvGPUVolListManager implements IRvUpdatable, IOwner<RvOctreeNodeCLBuffers> {

	/**
	 * Created eagerly when the class loads; getInstance activates it on first request unless the
	 * project manager is in site mode.
	 */
	private static RvClashManager s_instance = new RvClashManager();

	/*
	 * Partition buffers
	 */
	private RvBuffer<ByteBuffer> m_rvbCellInd = null; // 1-D byte array
	private RvBuffer<ByteBuffer> m_rvbPolyInd = null; // 1-D byte array

	/**
	 * Passed to the kernel as its tolerance argument; activate sets it to 0.00001.
	 */
	private float m_fTolerance;

	/**
	 * Two clash states whose toString gives a key string instead of the constant name, e.g. CLASH
	 * prints as "clash".
	 */
	public enum CLASH_STATUS {
		NONE("clashNone"), CLASH("clash");

		private String m_sName = null;

		private CLASH_STATUS(String sKey) {
			m_sName = sKey;
		}

		@Override
		public String toString() {
			return m_sName;
		}
	}

	/**
	 * Selects the collision path: only JAVA3D runs kernels in updateOctreeCollisions and clears
	 * node flags in clearCollHistory, OCTREEFILE makes updateItemsNow return false at once, and
	 * OCTREE makes itemUpdated clear the history first.
	 */
	private MODE m_iMode = MODE.JAVA3D;

	public enum MODE { JAVA3D, OCTREEFILE, OCTREE }


	/**
	 * Game-play time in milliseconds of the last accepted update; set to -1 by activate and init.
	 */
	private long m_lastMilliSec;

	/**
	 * A single thread, so flag computations for different nodes run one after another and never
	 * use the shared partition and volume buffers at the same time.
	 */
	final static ExecutorService s_clashThread = Executors.newSingleThreadExecutor((Runnable r) -> new Thread(r, "Clash thread"));
	final static ExecutorService s_finalizeClahesThreads;
	static {
		AtomicInteger ai = new AtomicInteger();
		// Half the processors rounded up, e.g. 8 processors give 4 threads and 5 give ceil(2.5) =
		// 3; the counter only numbers the thread names.
		int parallelism = (int) Math.ceil(((double) Runtime.getRuntime().availableProcessors()) / 2.0);
		ThreadFactory factory = (Runnable r) -> new Thread(r, "clash accepting thread #" + ai.incrementAndGet());
		s_finalizeClahesThreads = Executors.newFixedThreadPool(parallelism, factory);
	}

	/**
	 * When true, new kernel results are merged into existing flags by maximum through
	 * blendCollision instead of replacing them, and doCollisions does not clear the history first.
	 */
	private boolean m_bKeepHistory = true;
	/**
	 * Set true on PLAY and false on STOP or PAUSE by stateChanged, or set directly by
	 * setAnimationMode.
	 */
	private boolean m_bWaitForDirtyUpdate = false;
	/**
	 * Number of points each kernel work item handles, kept in [1, 32] by setWorkerChunkSize;
	 * createPartitionBuffers resets it to 1 whenever a mesh partition exists.
	 */
	private int m_iWorkerChunk = 1;
	/**
	 * Minimum interval between accepted updates; 100000000 ns is 100 ms, i.e. 10 frames per
	 * second.
	 */
	private long m_timeDelay = 100000000L; // nanoseconds
	/**
	 * Registered clash elements; every lookup below compares their elements by identity.
	 */
	private final List<ClashDEElement> m_clashDEELements = new ArrayList<>();
	private final List<IRvClashListener> m_clashElementListeners = new ArrayList<>();
	/**
	 * Turned off between startToggleInListAction and finishToggleInListAction, so
	 * onUpdateCanvasses does nothing while containers are added or removed in a batch.
	 */
	private boolean m_allowUpdateCollision = true;

	/**
	 * Threshold of the current config field; it is the last kernel argument and is also used for
	 * mesh partitions and for the octree intersection query.
	 */
	public float getThreshold() {
		return m_currentConfig.threshold();
	}

	public float getTolerance() {
		return m_fTolerance;
	}

// mutators.
	public void setTolerance(float fTolerance) {
		m_fTolerance = fTolerance;
	}

	public MODE getMode() {
		return m_iMode;
	}

	public void setMode(MODE iMode) {
		m_iMode = iMode;
	}

	public void setWorkerChunkSize(int iWorkerChunk) {
		// Clamps to [1, 32]: 0 gives 1 and 50 gives 32.
		m_iWorkerChunk = Math.min(32, Math.max(iWorkerChunk, 1));

	}

	public void setAnimationMode(boolean bWait) {
		m_bWaitForDirtyUpdate = bWait;
	}

	public void setAllowUpdateCollision(boolean val) {
		m_allowUpdateCollision = val;
	}

	public void setFrameRate(float fps) {
		// Clamps to [0.1, 60] fps and stores the period in nanoseconds: 10 fps gives 1e8 ns, 60
		// fps about 16.7 ms, and 0 is raised to 0.1, giving 10 s.
		fps = RvUtil.clamp(fps, 0.1f, 60f);
		m_timeDelay = (long) (1 / fps * 1e9f);
	}

	/**
	 * Resets the throttle, sets the default tolerance and a 10 fps period, clears node flags down
	 * to the granularity depth (which also runs a full update), creates device buffers, and
	 * reports whether the GPU manager is ready.
	 */
	@Override
	public synchronized boolean activate() {
	    super.activate();
		m_lastMilliSec = -1;
		setGranularity(0.02f, Float.MAX_VALUE, false);
		setTolerance(0.00001f);
		setFrameRate(10f);
		clearCollHistory(false);
		createDeviceBuffers();
		return m_hGPUManager.isReady();
	}


	/**
	 * Drops the flag arrays of nodes in each project's main octree, but only in JAVA3D mode; it
	 * then marks all volumes dirty and runs a full update so the flags are recomputed.
	 */
	public void clearCollHistory(boolean bAllDepths) {
		RvProjectManager projectManager = RvProjectManager.getCurrent();
		List<RvProject> allProjects = projectManager.getProjects(RvProject.class);
		if (!RvUtil.isNullOrEmpty(allProjects)) {
			for (RvProject project : allProjects) {
				RvPointCloudOctree octree = project.getMainCampaignOctree();
				RvDepthLevelRange depthLevelRange = getGranularity(project);
				switch (getMode()) {
				case JAVA3D:
					if (octree != null && octree.hasRoot()) {
						// reset the flags of the nodes; unless bAllDepths, the walk is stopped below the granularity range
						octree.getRoot().walkDescendants(n -> {
							RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n;
							node.setFlagArray(null);
							// The node is cleared before its depth is tested, so with a range
							// maximum of 5 the nodes down to depth 6 are cleared and deeper ones
							// keep their flags.
							if (!bAllDepths && (node.getDepth() > depthLevelRange.getIRange().max())) {
								return false;
							}
							return true;
						});
					}
					break;
				case OCTREE:
					break;
				case OCTREEFILE:
					break;
				default:
					break;
				}
			}
		}
		flagAllVolsDirty(true);
		updateAllItemsNow();
	}

	/**
	 * Never returns null: until a config is set, each call builds a fresh default without storing
	 * it.
	 */
	@NotNull
	public ClashConfig getCurrentConfig() {
		if (m_currentConfig != null) {
			return m_currentConfig;
		} else {
			return defaultConfig();
		}
	}

	private ClashConfig m_currentConfig = null;

	/**
	 * Does nothing when the new config equals the current one; null installs the defaults.
	 * Otherwise it pushes the granularity, rebuilds partition and volume parameters, marks all
	 * volumes dirty and recomputes at once only when bUpdate is set.
	 */
	public void setCurrentConfig(@Nullable ClashConfig newColors, boolean bUpdate) {
		if (RvUtil.equalityCheck(m_currentConfig, newColors)) {
			return;
		}

		if (newColors == null) {
			m_currentConfig = defaultConfig();
		} else {
			m_currentConfig = newColors;
		}
		setGranularity(m_currentConfig.granularity(), null, false);

		createVolParams();
		flagAllVolsDirty(true);
		if (bUpdate) {
			updateAllItemsNow();
		}
	}

	/**
	 * Five colours and five distances of 0.3 / 5 = 0.06 each, which sum to DEFAULT_THRESHOLD, with
	 * granularity 0.015.
	 */
	public static ClashConfig defaultConfig() {
		return new ClashConfig(DEFAULT_DISTANCES, DEFAULT_COLORS, true, DEFAULT_GRANULARITY);
	}



	/**
	 * Throttles by m_timeDelay: at 10 fps the delay is 100 ms, so a call 60 ms after the last
	 * accepted one returns true without work, while a call 120 ms after runs updateAllItemsNow and
	 * becomes the new reference time.
	 */
	@Override
	public boolean update(long startgamePlayDateMilliSec, long currentgamePlayDateMilliSec) {
		long dt = currentgamePlayDateMilliSec - m_lastMilliSec;
		if (dt < m_timeDelay / 1000000) {
			return true;
		}
		m_lastMilliSec = currentgamePlayDateMilliSec;
		return updateAllItemsNow();

	}

	/**
	 * Resets the throttle reference and reports false.
	 */
	@Override
	public boolean init() {
		m_lastMilliSec = -1;
		return false;
	}

	@Override
	public void onMediaPlayerClosed(IRvUpdatable scenario) {
	}

	/**
	 * Only PLAY, STOP and PAUSE change the flag; any other state leaves it as it is.
	 */
	@Override
	public void stateChanged(IRvState oldState, IRvState newState) {
		if (newState == IRvState.MediaPlayerAction.STOP || newState == IRvState.MediaPlayerAction.PAUSE) {
			m_bWaitForDirtyUpdate = false;
		} else if (newState == IRvState.MediaPlayerAction.PLAY) {
			m_bWaitForDirtyUpdate = true;
		}
	}

	/**
	 * Activates the shared instance on demand only while its status is UNACTIVATED and site mode
	 * is off; in site mode an unactivated instance is returned.
	 */
	public static RvClashManager getInstance() {
		if (s_instance.getStatus() == RvVolListManager.STATUS.UNACTIVATED && !RvProjectManager.isSiteMode()) {
			s_instance.activate();
		}
		return s_instance;
	}

	/**
	 * The partition buffers belong to this class and are released before the inherited buffers.
	 */
	@Override
	public void release() {
		m_rvbCellInd = releaseBuffer(m_rvbCellInd);
		m_rvbPolyInd = releaseBuffer(m_rvbPolyInd);
		super.release();
	}

	@Override
	public void clearList() {
		super.clearList();
	}

	@Override
	public void reset() {
		super.reset();
	}

	/**
	 * Passes the range to the parent without updating, then copies the minimum into the config
	 * (0.015 when null), so the requested update happens once, after the config is in place. There
	 * is one config for the whole manager, even though the range is given per project.
	 */
	@Override
	public void setGranularity(RvProject forThisProject, Float fGranularityMin, Float fGranularityMax, boolean bUpdate) {
		super.setGranularity(forThisProject, fGranularityMin, fGranularityMax, false);
		float floatValue = RvUtil.defaultIfNull(fGranularityMin, DEFAULT_GRANULARITY);
		setCurrentConfig(getCurrentConfig().withGranularity(floatValue), bUpdate);
	}

	/**
	 * Fails without OpenCL. In OCTREE mode the history is cleared first, which itself runs a full
	 * update.
	 */
	@Override
	public boolean itemUpdated(RegionContainer cont, List<RegionContainer> listToUpdate) {
		if (!m_hGPUManager.isReady()) {
			failMessage("OpenCL is missing and is required for collision detection.");
			return false;
		}

		if(getMode() == MODE.OCTREE) {
			clearCollHistory(false);
		}
		// Marked dirty so that the dirty filter in updateItemsNow keeps this container when the
		// list is processed.
		cont.setDirty(true);
		if (!createVolBuffers()) {
			return false;
		}

		return updateItemsNow(listToUpdate);
	}

	@Override
	public boolean createVolParams(){
        createPartitionBuffers(); // must be done before createVolParams()
		return super.createVolParams();
	}

	/**
	 * Computes a node's flags on the clash thread and stores them on the node from the finalize
	 * pool; exceptionally turns any failure into a false result, so the returned future always
	 * completes normally. updateCollisions depends on this because it counts its latch down in
	 * thenAccept, which a failed future would skip.
	 */
	private CompletableFuture<Boolean> testInTheFutureOptimized(RvPointCloudOctreeNode node, List<RegionContainer> possiblyCollidingItems) {
		boolean bTest = !possiblyCollidingItems.isEmpty();

		// Read on the calling thread while the task is queued; when called from updateCollisions
		// the list is never empty, because only nodes with a hit enter its map.
		final float[] inFlags = node.getFlagArray();
		Supplier<float[]> supplier;
		if (bTest) {
			supplier = () -> getCollisionFlagsOptimized(node, possiblyCollidingItems, inFlags);
		} else {
			supplier = () -> inFlags;

			// if there are no volumes or none are selected, then clear all flags. Else keep using existing
			if (!m_bKeepHistory) {
				// With nothing to test the node keeps its flags, but without history they are
				// zeroed in place before the task is queued.
				for (int i = 0; i < inFlags.length; i++) {
					inFlags[i] = 0.0f;
				}
			}
		}

		return CompletableFuture.supplyAsync(supplier, s_clashThread).//
				thenApplyAsync(
						(float[] fFlagArray) -> {
							// The current config is read when the flags are stored, not when the
							// task was queued.
							node.setFlagArray(fFlagArray, getCurrentConfig());
							return true; // result will be ignored
						}, s_finalizeClahesThreads).exceptionally((Throwable ex) -> {
							Rvlog.logger.error("There was an error computing clashes.");
							Rvlog.logger.error(Rvlog.toString(ex));
							return false;
						});
	}

	/**
	 * Runs identifyCollisions over nMax points of one node and reads the flags back into
	 * rvbDestFlags. A missing kernel releases the whole GPU manager. The points are sent before
	 * nMax is checked, so zero points are still uploaded, and the method then returns true without
	 * running a kernel.
	 */
	private boolean runCollisionKernel(RvBuffer<FloatBuffer> rvbPoints, int iProject, RvBuffer<FloatBuffer> rvbDestFlags, int nMax) {
		// Create test kernel
		RvKernel kernel = m_hGPUManager.getKernel("identifyCollisions");
		if (kernel == null) {
			m_hGPUManager.release();
			return false;
		}
		// One work item per chunk of points plus one: 1000 points in chunks of 32 give 31 + 1 = 32
		// items, and 64 in chunks of 32 give 2 + 1 = 3.
		int nChunks = (nMax / m_iWorkerChunk) + 1;
		final int globalWorkSize = m_hGPUManager.correctGlobalSize(kernel, nChunks);
		AtomicInteger numPoints = new AtomicInteger(0);
		AtomicInteger numPointsRec = new AtomicInteger(0);
		// The group size cannot exceed the global size, e.g. a preferred multiple of 64 with 32
		// items gives groups of 32.
		final int iGroupSize = Math.min(kernel.getPreferredWorkGroupSizeMultiple(), globalWorkSize);

		numPoints.set(nMax);
		if (!m_hGPUManager.sendBuffer(rvbPoints, true)) {
			Rvlog.logger.error("runCollisionKernel sendBuffer() failed.");
			return false;
		} else {
			numPointsRec.set(nMax);
		}

		if (nMax <= 0) {
			return true;
		}

		try {
			kernel.rewind();
			// The argument order must match the kernel's parameter list: volume params, cell and
			// polygon indices, points, flags, project index, matrices, chunk size, count,
			// tolerance, threshold.
			kernel.putArg(m_rvbVolParams).putArg(m_rvbCellInd).putArg(m_rvbPolyInd).putArg(rvbPoints).putArg(rvbDestFlags).//
					putArg(iProject).putArg(m_rvbMatrices).putArg(m_iWorkerChunk).putArg(nMax).putArg(m_fTolerance).putArg(getThreshold());
		} catch (Exception ex) {
			Rvlog.logger.error(kernel.getName() + " putArg failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			return false;
		}
		try {
			kernel.runKernel(0, globalWorkSize, iGroupSize);

			if (!m_hGPUManager.receiveBuffer(rvbDestFlags, true)) {
				throw new Exception("runCollisionKernel receiveBuffer DestFlags failed.");
			}
			return true;
		} catch (Exception ex) {
			Rvlog.logger.error(kernel.getName() + " failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));

			return false;
		}
	}

	/**
	 * Like runCollisionKernel, but limited to containers that may touch the node. It returns false
	 * without running a kernel when the list is empty or when the source container list or
	 * retained mask is missing. The per-source mask buffer is released on every exit after it is
	 * created.
	 */
	private boolean runCollisionKernelOptimized(RvBuffer<FloatBuffer> rvbPoints,
			List<RegionContainer> possiblyCollidingItems, int iProject, RvBuffer<FloatBuffer> rvbDestFlags,
			int nMax) {

		if(RvUtil.isNullOrEmpty(possiblyCollidingItems)) {
			// no possibly colliding items --> no collisions
			return false;
		}

		if(RvUtil.isNullOrEmpty(m_rvbVolParamsSrcContList) || m_rvbVolParamsSrcContRetained == null) {
			// run no kernel if there is's no m_rvbVolParamsSrcContList
			return false;
		}

		// Fixed to true, which selects the kernel whose argument list has no container mask; the
		// other branch passes the mask as the second argument.
		final boolean SETTING_LEGACY = true;

		final String kernelName;
		if(SETTING_LEGACY) {
			kernelName = "identifyCollisions_LEGACY";
		} else {
			kernelName = "identifyCollisions";
		}

		// Create test kernel
		final RvKernel kernel = m_hGPUManager.getKernel(kernelName);

		if (kernel == null) {
			m_hGPUManager.release();
			return false;
		}
		final int nChunks = (nMax / m_iWorkerChunk) + 1;
		final int globalWorkSize = m_hGPUManager.correctGlobalSize(kernel, nChunks);
		AtomicInteger numPoints = new AtomicInteger(0);
		AtomicInteger numPointsRec = new AtomicInteger(0);
		final int iGroupSize = Math.min(kernel.getPreferredWorkGroupSizeMultiple(), globalWorkSize);

		numPoints.set(nMax);
		if (!m_hGPUManager.sendBuffer(rvbPoints, true)) {
			Rvlog.logger.error("runCollisionKernel sendBuffer() failed.");
			return false;
		} else {
			numPointsRec.set(nMax);
		}

		if (nMax <= 0) {
			return true;
		}

		// per source container: 1 if it may collide with this node, 0 otherwise
		boolean bFailed = false;
		// The mask holds one int per source container, in m_rvbVolParamsSrcContList order.
		final int numSrcVols = m_rvbVolParamsSrcContList.size();
		RvBuffer<ByteBuffer> containerFlagInd = null;
		try {
			containerFlagInd = m_hGPUManager.createByteBuffer(numSrcVols, CLType.CL_INT, 1, CLMemory.Mem.READ_ONLY);
		} catch (Exception ex) {
			Rvlog.logger.error("Container index creation allocate failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			releaseBuffer(containerFlagInd);
			return false;
		}
		ByteBuffer buffContainerFlagInd = containerFlagInd.getBuffer();

		int nbToProcess = 0;
		for (int i = 0; i < numSrcVols; i++) {
			try {
				boolean isToBeProcessed = false;
				// An entry is 1 only when the container was retained and is in the list: sources
				// [A, B, C] retained [yes, yes, no] with list [B, C] give [0, 1, 0].
				if(m_rvbVolParamsSrcContRetained[i]) {
					RegionContainer cont = m_rvbVolParamsSrcContList.get(i);
					isToBeProcessed = possiblyCollidingItems.contains(cont);
					if(isToBeProcessed) {
						nbToProcess += 1;
					}
				}
				buffContainerFlagInd.putInt( isToBeProcessed ? 1 : 0);
			} catch (Exception ex) {
				bFailed = true;
				Rvlog.logger.error("writing to buffer overflow. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
				break;
			}
		}

		if(!bFailed) {
			bFailed = !m_hGPUManager.sendBuffer(containerFlagInd, false);
			if(bFailed) {
				Rvlog.logger.error("Container index sendBuffer failed!");
			}
		}

		if (bFailed) {
			releaseBuffer(containerFlagInd);
			return false;
		}

		try {
			kernel.rewind();
			if(SETTING_LEGACY) {
				kernel.//
						putArg(m_rvbVolParams).//
						putArg(m_rvbCellInd).putArg(m_rvbPolyInd).putArg(rvbPoints).putArg(rvbDestFlags).//
						putArg(iProject).putArg(m_rvbMatrices).putArg(m_iWorkerChunk).putArg(nMax).putArg(m_fTolerance).putArg(getThreshold());
			} else {
				kernel.//
						putArg(m_rvbVolParams).putArg(containerFlagInd).//
						putArg(m_rvbCellInd).putArg(m_rvbPolyInd).putArg(rvbPoints).putArg(rvbDestFlags).//
						putArg(iProject).putArg(m_rvbMatrices).putArg(m_iWorkerChunk).putArg(nMax).putArg(m_fTolerance).putArg(getThreshold());
			}
		} catch (Exception ex) {
			Rvlog.logger.error(kernel.getName() + " putArg failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			releaseBuffer(containerFlagInd);
			return false;
		}

		try {
			kernel.runKernel(0, globalWorkSize, iGroupSize);

			if (!m_hGPUManager.receiveBuffer(rvbDestFlags, true)) {
				throw new Exception("runCollisionKernel receiveBuffer DestFlags failed.");
			}
			return true;
		} catch (Exception ex) {
			Rvlog.logger.error(kernel.getName() + " failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));

			return false;
		} finally {
			releaseBuffer(containerFlagInd);
		}
	}

	/**
	 * Passes list to identifyCollisions kernel and returns the result.
	 *
	 * @param node
	 *            octree node whose points are tested
	 * @param inFlags
	 *            existing flags, reused when large enough
	 */
	private float[] getCollisionFlags(final RvPointCloudOctreeNode node, float[] inFlags) {
		// Reuses inFlags when it holds at least nMax entries, otherwise allocates zeros. The flags
		// come back unchanged when nothing participates, the program does not compile, the node
		// buffers cannot be loaded or the project is unknown.
		float[] outFlags = null;
		final int nMax = node.getNbEigenPoints();

		if ((inFlags != null) && (inFlags.length >= nMax)) {
			outFlags = inFlags;
		} else {
			outFlags = new float[nMax];
		}

		if(getParticipatingItemList().isEmpty()) {
			// no items --> no collisions
			return outFlags;
		}

		CLProgram program = m_hGPUManager.compileProgram("ClashDemo");
		if (program == null) {
			return outFlags;
		}

		// A temporary owner keeps the node's OpenCL resource claimed while its buffers are used;
		// the node's own owner is added before the temporary one is freed, so the resource has an
		// owner between those two calls.
		RvOctreeNodeCLResource res = ResourceManager.OPENCL.getOctreeNode(node);
		final Integer linked = 1;
		RvOctreeNodeCLBuffers nodeBuffers = res.tryToLoadNow();
		if(nodeBuffers == null) {
			Rvlog.logger.error("Resource manager couldn't get OpenCL buffers for node.");
			return outFlags;
		}
		final IOwner<Object> owner = IOwner.garbageLinked(linked);
		res.addOwner(owner);
		nodeBuffers.copyFromNodeIfNeeded(node);

		RvBuffer<FloatBuffer> rvbPoints = nodeBuffers.getRvbPoints();
		RvBuffer<FloatBuffer> rvbDest = nodeBuffers.getRvbFlags();

		RvProjectManager projectManager = RvProjectManager.getCurrent();

		IRvOctree octree = node.getStructure();
		IRvProject project = octree.getProject();
		int iProject = projectManager.getProjectIndex(project);

		// -1 means the node's project is not registered with the project manager, and the kernel
		// needs the project index as an argument.
		if(iProject == -1) {
			Rvlog.logger.error("Node's octree is not recognized by the ProjectManager.");
			return outFlags;
		}

		if (runCollisionKernel(rvbPoints, iProject, rvbDest, nMax)) {
			FloatBuffer buff = rvbDest.getBuffer();
			// With history, each result goes through blendCollision, which keeps the larger valid
			// value; without history, the first nMax results are copied over.
			if (m_bKeepHistory) {
				final float[] outFlags_final = outFlags;
				for (int i = 0; i < nMax; ++i) {
					final float newVal = buff.get();
					outFlags_final[i] = blendCollision(outFlags_final[i], newVal);
				}
			} else {
				buff.get(outFlags, 0, nMax);
			}
			// Rewinds the node's flag buffer so that the next read starts at index 0.
			buff.rewind();
		}

		res.addOwner(node.touchOwner());
		res.freeFrom(owner);

		return outFlags;
	}

	/**
	 * Passes list to identifyCollisions kernel and returns the result.
	 *
	 * @param node
	 *            octree node whose points are tested
	 * @param possiblyCollidingItems
	 *            containers that may collide with the node
	 * @param inFlags
	 *            existing flags, reused when large enough
	 */
	private float[] getCollisionFlagsOptimized(final RvPointCloudOctreeNode node,
			final List<RegionContainer> possiblyCollidingItems, float[] inFlags) {
		// Same flow as getCollisionFlags, but the kernel only considers possiblyCollidingItems,
		// and a false kernel result, including the early returns of runCollisionKernelOptimized,
		// leaves the flags as they were.
		float[] outFlags = null;
		final int nMax = node.getNbEigenPoints();

		if ((inFlags != null) && (inFlags.length >= nMax)) {
			outFlags = inFlags;
		} else {
			outFlags = new float[nMax];
		}

		if(RvUtil.isNullOrEmpty(possiblyCollidingItems)) {
			// no possibly colliding items --> no collisions
			return outFlags;
		}

		CLProgram program = m_hGPUManager.compileProgram("ClashDemo");
		if(program == null) {
			// program compilation failed
			return outFlags;
		}

		RvOctreeNodeCLResource res = ResourceManager.OPENCL.getOctreeNode(node);
		final Integer linked = 1;
		RvOctreeNodeCLBuffers nodeBuffers = res.tryToLoadNow();
		if(nodeBuffers == null) {
			Rvlog.logger.error("Resource manager couldn't get OpenCL buffers for node.");
			return outFlags;
		}
		final IOwner<Object> owner = IOwner.garbageLinked(linked);
		res.addOwner(owner);
		nodeBuffers.copyFromNodeIfNeeded(node);

		RvBuffer<FloatBuffer> rvbPoints = nodeBuffers.getRvbPoints();
		RvBuffer<FloatBuffer> rvbDest = nodeBuffers.getRvbFlags();

		RvProjectManager projectManager = RvProjectManager.getCurrent();

		IRvOctree octree = node.getStructure();
		IRvProject project = octree.getProject();
		int iProject = projectManager.getProjectIndex(project);

		if(iProject == -1) {
			Rvlog.logger.error("Node's octree is not recognized by the ProjectManager.");
			return outFlags;
		}

		if (runCollisionKernelOptimized(rvbPoints, possiblyCollidingItems, iProject, rvbDest, nMax)) {
			FloatBuffer buff = rvbDest.getBuffer();
			if (m_bKeepHistory) {
				final float[] outFlags_final = outFlags;
				for (int i = 0; i < nMax; ++i) {
					final float newVal = buff.get();
					outFlags_final[i] = blendCollision(outFlags_final[i], newVal);
				}
			} else {
				buff.get(outFlags, 0, nMax);
			}
			buff.rewind();
		}

		res.addOwner(node.touchOwner());
		res.freeFrom(owner);

		return outFlags;
	}

	/**
	 * Keeps the highest of the old and new values; new values outside the range [0,1] are ignored.
	 */
	private float blendCollision(float oldVal, float newVal) {
		// Examples: old 0.4 and new 0.7 give 0.7; new 0.2 keeps 0.4; new -1 or 1.5 is out of range
		// and keeps 0.4.
		if ((newVal >= 0.0f) && (newVal <= 1.0)) {
			return Math.max(oldVal, newVal);
		} else {
			return oldVal;
		}
	}

	private void createPartitionBuffers() {

		// Rebuilds the packed cell and polygon index buffers for every participating mesh
		// container, but only when the GPU is ready and the volume parameters are dirty. Cell data
		// is concatenated as it is, while each polygon block is preceded by one int that gives its
		// length in ints. A container whose partition is null ends the rebuild with both buffers
		// left released.
		if (!m_hGPUManager.isReady()) {
			return;
		}

		if (!m_bVolParamDirty) {
			return;
		} // no changed buffers

		m_rvbCellInd = releaseBuffer(m_rvbCellInd);
		m_rvbPolyInd = releaseBuffer(m_rvbPolyInd);

		RvPartition tempPartition = null;
		List<RegionContainer> listParticipating = getParticipatingItemList();
		int numVols = listParticipating.size();
		// Indexed like the participating list; entries for non-mesh containers stay null and are
		// skipped when copying.
		ByteBuffer[] buffCells = new ByteBuffer[numVols]; // 1-D byte buffer
		ByteBuffer[] buffPolys = new ByteBuffer[numVols]; // 1-D byte buffer
		int lenCells = 0; // total number of 4-byte elements for buffCells
		int lenPolys = 0; // total number of 4-byte elements for buffPolys, with one size entry per volume
		int iMostPolyInCell = 0;
		for (int i = 0; i < listParticipating.size(); ++i) {
			RegionContainer cont = listParticipating.get(i);
			RvDEItem structOCL = cont.getStructureOCL();
			if (!(structOCL instanceof RvMeshItem)) {
				continue;
			}

			RvMeshItem meshItem = (RvMeshItem) structOCL;
			tempPartition = meshItem.getGPUPartition(getThreshold());
			if (tempPartition == null) {
				return;
			}
			buffCells[i] = tempPartition.getBuffCellInd();
			buffPolys[i] = tempPartition.getBuffPolyGroups();

			// Counted in 4-byte elements: cell blocks of 400 and 80 bytes give 120, and polygon
			// blocks of 40 and 12 bytes give (1 + 10) + (1 + 3) = 15 ints, i.e. 60 bytes.
			lenCells += buffCells[i].capacity() / 4;
			lenPolys += (1 + (buffPolys[i].capacity() / 4));
			iMostPolyInCell = Math.max(iMostPolyInCell, tempPartition.getMostPolyInCell());
		}

		boolean bFailed = false;
		// tempPartition is non-null only if at least one mesh container was found.
		if (tempPartition != null) {
			setWorkerChunkSize(1);

			try {
				m_rvbCellInd = m_hGPUManager.createByteBuffer(lenCells, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_ONLY);
				m_rvbPolyInd = m_hGPUManager.createByteBuffer(lenPolys, CLType.CL_INT, 1, CLMemory.Mem.READ_ONLY);
			} catch (Exception ex) {
				Rvlog.logger.error("createPartitionBuffers() allocate failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
				m_rvbCellInd = releaseBuffer(m_rvbCellInd);
				m_rvbPolyInd = releaseBuffer(m_rvbPolyInd);
				return;
			}

			ByteBuffer buffCellInd = m_rvbCellInd.getBuffer();
			ByteBuffer buffPolyGroups = m_rvbPolyInd.getBuffer();
			for (int i = 0; i < numVols; ++i) {
				if (buffCells[i] == null) {
					continue;
				}

				int nBytes = buffCells[i].capacity();

				// Copies each block's full capacity from its backing array.
				buffCellInd.put(buffCells[i].array(), 0, nBytes);

				nBytes = buffPolys[i].capacity();

				try {
					buffPolyGroups.putInt(nBytes / 4);
					buffPolyGroups.put(buffPolys[i].array(), 0, nBytes);
				} catch (Exception ex) {
					Rvlog.logger.error("writing to buffer overflow. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
					bFailed = true;
					break;
				}
			}

			// Both buffers must be filled exactly: any difference between the counted length, the
			// bytes written and the capacity fails the rebuild.
			if ((buffCellInd.position() != buffCellInd.capacity()) || (buffCellInd.position() != (lenCells * 4))
					|| (buffPolyGroups.position() != buffPolyGroups.capacity())
					|| (buffPolyGroups.position() != (lenPolys * 4))) {
				Rvlog.logger.error(String.format("Checksum failed: [%d,%d,%d] [%d,%d,%d]", buffCellInd.position(), buffCellInd.capacity(), lenCells * 4, buffPolyGroups.position(), buffPolyGroups.capacity(), lenPolys * 4));
				bFailed = true;
			}
		} else {
			// If there are no partitions, then send one-element buffers
			try {
				m_rvbCellInd = m_hGPUManager.createByteBuffer(1, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_ONLY);
				m_rvbPolyInd = m_hGPUManager.createByteBuffer(1, CLType.CL_INT, 1, CLMemory.Mem.READ_ONLY);
			} catch (Exception ex) {
				Rvlog.logger.error("createPartitionBuffers() allocate 1 failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
				bFailed = true;
			}
		}


		if (!bFailed) {
			bFailed = !m_hGPUManager.sendBuffer(m_rvbCellInd, false) || !m_hGPUManager.sendBuffer(m_rvbPolyInd, false);
			if (bFailed) {
				Rvlog.logger.error("createPartitionBuffers sendBuffer failed!");
			}
		}

		// On any failure both fields are released before returning.
		if (bFailed) {
			m_rvbCellInd = releaseBuffer(m_rvbCellInd);
			m_rvbPolyInd = releaseBuffer(m_rvbPolyInd);
			return;
		}
	}

	@Override
	public boolean updateItemsNow(List<RegionContainer> contList) {
		// Keeps only dirty containers, except in OCTREE mode without history, where every listed
		// container is processed.
		return updateItemsNow( (getMode() != MODE.OCTREE) || m_bKeepHistory , contList);
	}

	/**
	 * Returns false without work when the GPU is busy, the list is empty or the mode is
	 * OCTREEFILE.
	 */
	private boolean updateItemsNow(boolean bOnlyDirty, List<RegionContainer> listCont) {
		if (m_hGPUManager.isBusy()) {
			Rvlog.logger.error("GPU Busy.");
			return false;
		} else if (listCont.isEmpty()) {
			return false;
		} else if (getMode() == MODE.OCTREEFILE) {
			return false;
		}

		List<RegionContainer> listContDirty;
		if (bOnlyDirty) {
			listContDirty = new ArrayList<>();

			// Taking a container clears its dirty flag: [A dirty, B clean] processes only A and
			// leaves both clean.
			for (RegionContainer cont : listCont) {
				if (cont.isDirty()) {
					listContDirty.add(cont);
					cont.setDirty(false);
				}
			}

			if (listContDirty.isEmpty()) {
				return false;
			}
		} else {
			listContDirty = listCont;
		}

		if(doCollisions(listContDirty) == ErrorCodes.SUCCESS) {
			return true;
		} else {
			return false;
		}
	}

	private ErrorCodes doCollisions(List<RegionContainer> items) {

		// Needs at least one loaded point-cloud octree. It then holds the GPU busy flag across
		// buffer creation and the view update, and frees it on each path after taking it; BUSY
		// means another run already holds the flag.
		if (items == null) {
			Rvlog.logger.error("doCollisions: null volume list provided.");
			return ErrorCodes.UNPREPARED;
		}

		boolean hasOctrees = RvProjectManager.getCurrent().hasPointCloudOctrees(false);
		boolean hasLoadedOctrees = RvProjectManager.getCurrent().hasPointCloudOctrees(true);

		if (!hasLoadedOctrees) {
			if (!hasOctrees) {
				Rvlog.logger.error("doCollisions: No octree.");
			} else {
				Rvlog.logger.error("doCollisions: octree not loaded.");
			}
			return ErrorCodes.UNPREPARED;
		}

		if (!m_hGPUManager.setBusyIfNot()) {
			return ErrorCodes.BUSY;
		}

		if (!createVolBuffers()) {
			m_hGPUManager.freeBusy();
			return ErrorCodes.CREATE_BUFFERS;
		}

		// Without history, node flags are cleared before the views recompute them.
		if (!m_bKeepHistory) {
			clearCollHistory(false);
		}

		updateAllViews(items);

		m_hGPUManager.freeBusy();
		return ErrorCodes.SUCCESS;
	}

	/**
	 * Returns the octree's node lists intersecting the given volumes, within the granularity depth range.
	 */
	private RvPointCloudOctree.OctreeLoadNodeLists getGranularNodeListIntersectingVolumes(List<RegionContainer> containers, @NotNull RvPointCloudOctree octree) {
        // The project's granularity range gives the depth limits, and the current threshold is
        // passed along.
        RvDepthLevelRange depthLevelRange = getGranularity(octree.getProject());
        return octree.getNodeListIntersectingVolumes(containers, depthLevelRange.getIRange(), getThreshold());
    }

	private Map<RvPointCloudOctreeNode, List<RegionContainer>> getGranularNodeListIntersectingVolumes(@NotNull RvPointCloudOctree octree) {
		// Maps each node within the granularity depth range to the participating containers whose
		// OpenCL structure intersects the node's box; returns null when nothing participates.
		List<RegionContainer> listParticipating = getParticipatingItemList();
		if (RvUtil.isNullOrEmpty(listParticipating)) {
			return null;
		}

		Map<RvPointCloudOctreeNode, List<RegionContainer>> mapPossibleCollisions = new HashMap<>();
		// Tests every container instead of stopping at the first hit, so a node's list holds all
		// candidates; returning false for a node without hits stops the walk below it.
		Predicate<RvOctreeNode> predicate = (RvOctreeNode node) -> {
			RvPointCloudOctreeNode pcnode = (RvPointCloudOctreeNode) node;
			boolean bAtLeastOnePossibleCollision = false;

			for(RegionContainer cont : listParticipating) {
				RvDEItem structOCL = cont.getStructureOCL();

				Matrices.Mat4d matOffsetInv = cont.getMatOffsetInv();

				// The node's box is moved into the container's frame by its inverse offset matrix
				// before the raw intersection test.
				if(structOCL.intersects_raw(IRvRegion.getTransformedBB(pcnode.getBoundingBox(true), matOffsetInv))) {
					List<RegionContainer> possibleCollisions = mapPossibleCollisions.get(pcnode);
					if(possibleCollisions == null) {
						possibleCollisions = new ArrayList<>();
						mapPossibleCollisions.put(pcnode, possibleCollisions);
					}
					possibleCollisions.add(cont);
					bAtLeastOnePossibleCollision = true;
				}

			}

			return bAtLeastOnePossibleCollision;
		};

		// walk the nodes within the granularity depth range
		RvDepthLevelRange depthLevelRange = getGranularity(octree.getProject());
		octree.getRoot().walkDescendants(predicate, depthLevelRange.getIRange());

		return mapPossibleCollisions;
	}

	/**
	 * A flag counts as a collision only in (0, 1]: 1 does, while 0, -1 and 1.5 do not, even though
	 * blendCollision accepts 0 as a valid value.
	 */
	public boolean flagCollided(float flag) {
		if ((flag > 0.0f) && (flag <= 1.0)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * High level method that runs OpenCL kernels.<br/>
	 */
	private boolean updateCollisions(RvPointCloudOctree octree) {

		// Queues one task per candidate node and waits on a latch sized to the node count until
		// every future completes. It returns false when there is no candidate node, or when the
		// wait is interrupted, in which case the interrupt flag is restored.
		Map<RvPointCloudOctreeNode, List<RegionContainer>> mapNodesTouching = getGranularNodeListIntersectingVolumes(octree);
		if(RvUtil.isNullOrEmpty(mapNodesTouching)) {
			return false;
		}

		String nodesTouchingStr = "";
		CountDownLatch latch = new CountDownLatch(mapNodesTouching.size());

		for(Map.Entry<RvPointCloudOctreeNode, List<RegionContainer>> entry : mapNodesTouching.entrySet()) {
			RvPointCloudOctreeNode node = entry.getKey();
			List<RegionContainer> possiblyCollidingItems = entry.getValue();

			nodesTouchingStr += "\n" + node.getNodeIntegerGlobalId();
			testInTheFutureOptimized(node, possiblyCollidingItems).thenAccept((Boolean result) -> {
				latch.countDown();
			});

		}
		try {
			latch.await();
		} catch (InterruptedException ex) {
			Rvlog.logger.error("updateCollisions failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			Thread.currentThread().interrupt();
			return false;
		}

		return true;
	}


	/**
	 * Always answers false for any node-buffer resource.
	 */
	@Override
	public boolean stillNeedsData(Resource<? extends RvOctreeNodeCLBuffers> resource) {
		return false;
	}

	@Override
	protected boolean onUpdatePanel(RvPanelPointOfView pov, boolean bLight) {
		return pov.locator().updateCollisionInfo();
	}

	@Override
	protected boolean onUpdateCanvasses(Iterable<RvCanvas3D> canvasses, List<RegionContainer> items) {
		// Skipped during a toggle batch; otherwise it processes each project's main campaign
		// octree and reports whether any was handled in JAVA3D mode.
		if (!m_allowUpdateCollision) {
			return false;
		}

		RvProjectManager projectManager = RvProjectManager.getCurrent();
		boolean bSomethingWasDone = false;

		List<RvProject> allProjects = projectManager.getProjects(RvProject.class);
		if (!RvUtil.isNullOrEmpty(allProjects)) {
			for (RvProject project : allProjects) {
				if(updateOctreeCollisions(canvasses, project.getMainCampaignOctree())) {
					bSomethingWasDone = true;
				}
			}
		}

		return bSomethingWasDone;
	}

	/**
	 * Only JAVA3D computes anything, and it reports true once it has tried, even when
	 * updateCollisions found no candidate node.
	 */
	private boolean updateOctreeCollisions(Iterable<RvCanvas3D> canvasses, RvPointCloudOctree octree) {
		if (octree == null) {
			return false;
		}

		final MODE mode = getMode();
		switch (mode) {
		case JAVA3D:
			{
				updateCollisions(octree);
				return true;
			}
		default:
			Rvlog.logger.debug("Unknown collision mode: " + mode);
		}
		return false;
	}

	/**
	 * Only containers in this manager's list count. A structure or matrix change marks the
	 * container dirty, and the matrices are flagged and a full update runs once per call, however
	 * many items changed.
	 */
	@Override
	protected void onUpdateItems(@NotNull List<? extends RegionContainer> items, RvDEItemEvent.Type type) {
		boolean bSetMatrixDirtyOCL = false;
		boolean bUpdateAllItemsNow = false;
		for (RegionContainer item : items) {
			if(!isInList(item)) {
				continue;
			}
			switch (type) {
			case STRUCTURE_MODIFIED:
			case MATRIX_MODIFIED:
				item.setDirty(true);
				bSetMatrixDirtyOCL = true;
				bUpdateAllItemsNow = true;
				break;
			}
		}

		if(bSetMatrixDirtyOCL) {
			setMatrixDirtyOCL();
		}
		if(bUpdateAllItemsNow) {
			updateAllItemsNow();
		}

	}

	@Override
	public String getMetaKey() {
		return "KEY_VOLUME_CLASH";
	}

	@Override
	public String getBrowserType() {
		return "CLASH";
	}

	@Override
	public String getBrowserName() {
		return "Collisions";
	}

	@Override
	public String getBrowserTip() {
		return "Volumes that are activiely performing collision detection with the point cloud.";
	}

	@Override
	public boolean addFromDE(RvDEItem item) {
		// Adds a container only for an item that is in the database and not yet listed; the item
		// is its own element source and is not an orphan.
		if (isInDatabase(item) && !isInList(item)) {
			ClashContainer cont = createClashContainer(item, item, false);
			return toggleInList(cont, true);
		}
		return false;
	}

	public boolean hasClashVolumes() {
		return !RvUtil.isNullOrEmpty(getParticipatingItemList());
	}

	/**
	 * Builds a fresh list on every call, holding the containers that have an OpenCL structure and
	 * are participating, in list order.
	 */
	public List<RegionContainer> getParticipatingItemList() {
		List<RegionContainer> listParticipating = new ArrayList<>();
		for(RegionContainer cont : m_contList) {
			if(cont.getStructureOCL() != null && cont.isParticipating()) {
				listParticipating.add(cont);
			}
		}
		return listParticipating;
	}

	@Override
	public RvRegionStructure createStructure() {
		// unused
		return null;
	}

	/**
	 * Five entries in each table, used by defaultConfig.
	 */
	private static final Color[] DEFAULT_COLORS = new Color[] { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE };
	public static final float DEFAULT_GRANULARITY = 0.015f;
	public static final float DEFAULT_THRESHOLD = 0.3f;
	private static final float THRESHOLD_OVER5 = DEFAULT_THRESHOLD / 5;
	private static final float[] DEFAULT_DISTANCES = new float[] { THRESHOLD_OVER5, THRESHOLD_OVER5, THRESHOLD_OVER5, THRESHOLD_OVER5, THRESHOLD_OVER5 };

	/**
	 * Paired with finishToggleInListAction: canvas collision updates are skipped until the finish
	 * call turns them back on and refreshes all views once.
	 */
	@Override
	public void startToggleInListAction() {
		m_allowUpdateCollision = false;
	}

	@Override
	public void finishToggleInListAction() {
		m_allowUpdateCollision = true;
		updateAllViews();
	}

	/**
	 * Distinct element sources of the containers in first-seen order; the linear contains check
	 * makes this quadratic in the number of containers.
	 */
	public List<RvDEElement> getAllSourceElements() {
		List<RvDEElement> list = new ArrayList<>();
		getContList(true).forEach(
				elem -> {
					if (!list.contains(elem.getElementSource())) {
						list.add(elem.getElementSource());
					}
				});
		return list;
	}

	/**
	 * Returns the live list itself, so callers see later changes.
	 */
	public List<ClashDEElement> getClashDEElements() {
		return m_clashDEELements;
	}

	/**
	 * A listener already present (by equals) is not added twice.
	 */
	public void addClashListener(@NotNull IRvClashListener listener) {
		if (!m_clashElementListeners.contains(listener)) {
			m_clashElementListeners.add(listener);
		}
	}

	public void removeClashListener(@NotNull IRvClashListener listener) {
		m_clashElementListeners.remove(listener);
	}

	/**
	 * Ignores elements that cannot be used for clash detection and elements already registered (by
	 * identity).
	 */
	public void addClashElement(@NotNull RvDEElement element, boolean fireEvent) {
		if (!element.canBeUsedInClashDetection()) {
			return;
		}

		// check if already in list
		for (ClashDEElement clashElem : m_clashDEELements) {
			if (clashElem.getElement() == element) {
				return;
			}
		}

		// if not, add and fire event
		ClashDEElement relatedClashElem = new ClashDEElement(element);
		addClashElement(relatedClashElem, fireEvent);
	}

	/**
	 * This overload adds without checking for duplicates: it registers the element, rewrites the
	 * JSON file, adds containers once the active project's main campaign is ready if the element
	 * participates, then notifies listeners if asked.
	 */
	public void addClashElement(@NotNull ClashDEElement clashElem, boolean fireEvent) {

		// register
		m_clashDEELements.add(clashElem);

		writeClashObjectToJsonFile();

		// create and add clash containers
		if (clashElem.isbIsParticipating()) {
			// Without a main campaign no containers are created, although the element stays
			// registered.
			RvAcquisitionCampaign mainCampaign = RvSelectionManager.getActiveProject().getMainAcquisitionCampaign();
			if (mainCampaign != null) {
				mainCampaign.whenReady(
						todo -> {
							addRelatedContainers(clashElem.getElement());
						});
			}
		}

		if (fireEvent) {
			RvClashEvent e = new RvClashEvent(false).setConcernedClashElements(Arrays.asList(clashElem));
			m_clashElementListeners.forEach((listener) -> {
				listener.clashElementAdded(e);
			});
		}

	}

	/**
	 * Returns false when the element yields no containers; otherwise adds them inside a toggle
	 * bracket so the views refresh once.
	 */
	public boolean addRelatedContainers(@NotNull RvDEElement element) {
		List<RegionContainer> relatedContainers = createContainers(element);
		if (RvUtil.isNullOrEmpty(relatedContainers)) {
			return false;
		}
		startToggleInListAction();
		addSourceElementContainers(element, relatedContainers);
		finishToggleInListAction();
		return true;
	}

	private List<RegionContainer> createContainers(@NotNull RvDEElement element) {
		// A single item gives at most one container. A group gives one fused mesh of its usable
		// items that need OpenCL optimisation or are meshes (with the group as source and marked
		// orphan), plus one container for each other usable item; e.g. two meshes and one other
		// item give a fusion and one container.
		List<RegionContainer> relatedContainers = new ArrayList<>();
		boolean bCreateFusionIfNeeded = true;

		// create a single container (fusion) for the group
		Predicate<RvDEItem> conditionOnItem = RvDEElement::canBeUsedInClashDetection;
		Consumer<RvDEItem> action = (RvDEItem item) -> {
			if (conditionOnItem.test(item)) {
				ClashContainer cont = createClashContainer(item, item, false);
				relatedContainers.add(cont);
			}
		};

		if (element instanceof RvDEItem) {
			RvDEItem item = (RvDEItem) element;
			action.accept(item);
		} else if (element instanceof RvDEItemGroup) {
			RvDEItemGroup group = (RvDEItemGroup) element;
			if (bCreateFusionIfNeeded) {
				Predicate<RvDEItem> conditionOnFusion =
						(RvDEItem item) -> conditionOnItem.test(item) &&//
						((item.needOptimisationOCL()) || (item instanceof RvMeshItem));
				RvMeshItem fusion = RvFunctionPOC.createFusionMesh(group, conditionOnFusion, false, true);
				if (fusion != null) {
					ClashContainer cont = createClashContainer(fusion, element, true);
					relatedContainers.add(cont);
				}

				// then create spheres for the other items
				group.forAllItemsRecursive(
						item -> {
							// The exact complement of the fusion condition among usable items, so
							// no item is covered twice.
							if (conditionOnItem.test(item) && !item.needOptimisationOCL() && !(item instanceof RvMeshItem)) {
								ClashContainer contSphere = createClashContainer(item, element, false);
								relatedContainers.add(contSphere);
							}
						});
			} else {
				//create a sphere/mesh container for each item
				group.forAllItemsRecursive(action);
			}
		}
		return relatedContainers;
	}

	/**
	 * The structure item and the element source can differ: members of a group point back to the
	 * group.
	 */
	public ClashContainer createClashContainer(final RvDEItem item, final RvDEElement elementSource, boolean isOrphan) {
		ClashContainer cont = new ClashContainer(item, item.getRelatedProject());

		cont.setElementSource(elementSource);
		cont.setOrphan(isOrphan);
		return cont;
	}

	/**
	 * Lookup is by identity; an unregistered element changes nothing and fires nothing.
	 */
	public void removeClashElement(@NotNull RvDEElement element, boolean fireEvent) {
		ClashDEElement relatedClashElem = null;
		for (ClashDEElement clashElem : m_clashDEELements) {
			if (clashElem.getElement() == element) {
				relatedClashElem = clashElem;
				break;
			}
		}

		if (relatedClashElem == null) {
			return;
		}

		// Registration is dropped before the containers are removed inside a toggle bracket; the
		// JSON file is rewritten afterwards.
		m_clashDEELements.remove(relatedClashElem);
		startToggleInListAction();
		removeRelatedContainers(element);
		finishToggleInListAction();

		writeClashObjectToJsonFile();

		if (fireEvent) {
			RvClashEvent e = new RvClashEvent(false).setConcernedClashElements(Arrays.asList(relatedClashElem));
			m_clashElementListeners.forEach((listener) -> {
				listener.clashElementRemoved(e);
			});
		}

	}

	public boolean isElementInList(RvDEElement element) {
		if (getRegisteredClashElement(element) != null) {
			return true;
		}
		return false;
	}

	public ClashDEElement getRegisteredClashElement(@NotNull RvDEElement element) {
		for (ClashDEElement clashElem : m_clashDEELements) {
			if (clashElem.getElement() == element) {
				return clashElem;
			}
		}
		return null;
	}

	/**
	 * An item is tested through its group chain, so an item without a group answers false unless
	 * includingMe already matched it. A group starts from itself, or from its parent when
	 * includingMe is false; a root group then answers false.
	 */
	public boolean belongsToRegisteredClashElement(@NotNull RvDEElement element, boolean includingMe) {
		if (includingMe && isElementInList(element)) {
			return true;
		}
		Predicate<RvDEItemGroup> condition = this::isElementInList;

		if ((element instanceof RvDEItem) && (((RvDEItem) element).getGroup() != null)) {
			return ((RvDEItem) element).getGroup().meOrMyAncestorsSatisfyCondition(condition);
		} else if (element instanceof RvDEItemGroup) {
			RvDEItemGroup group = (RvDEItemGroup) element;
			if (!includingMe) {
				group = group.getParent();
			}
			if (group == null) {
				return false;
			}
			return group.meOrMyAncestorsSatisfyCondition(condition);
		} else {
			return false;
		}

	}

	/**
	 * Collects the registered elements among the group's direct items and, for each descendant
	 * group reached by forAllChildrenRecursive, that group and its direct items.
	 */
	public List<ClashDEElement> getRegisteredChildren(@NotNull RvDEItemGroup group) {
		List<ClashDEElement> registeredChildren = new ArrayList<>();

		Consumer<RvDEElement> whatToDoOnAnElement = (RvDEElement elem) -> {
			ClashDEElement registeredElem = this.getRegisteredClashElement(elem);
			if (registeredElem != null) {
				registeredChildren.add(registeredElem);
			}
		};
		Consumer<RvDEItem> whatToDoOnAnItem = whatToDoOnAnElement::accept;
		group.forAllItems(whatToDoOnAnItem);

		Consumer<RvDEItemGroup> whatToDoOnAGroup = (grp) -> {
			whatToDoOnAnElement.accept(grp);
			grp.forAllItems(whatToDoOnAnItem);
		};
		group.forAllChildrenRecursive(whatToDoOnAGroup);

		return registeredChildren;
	}

	/**
	 * Notifies every listener of a status change for one element.
	 */
	public void fireEventStatusChanged(ClashDEElement clashDEElement) {
		RvClashEvent e = new RvClashEvent(false).setConcernedClashElements(Arrays.asList(clashDEElement));
		m_clashElementListeners.forEach((listener) -> {
			listener.clashElementStatusChanged(e);
		});
	}

	@Override
	public void onEventItem(RvDEItemEvent event) {
		// Deleting an item also removes its registration and fires a removal event.
		super.onEventItem(event);
		switch (event.type()) {
		case ITEM_DELETED:
			// remove from list
			removeClashElement(event.item(), true);
			break;
		default:
			break;
		}

	}

	@Override
	public void onEventGroup(RvGroupStructureEvent event) {
		super.onEventGroup(event);
		// Any exception raised while handling group removals is logged and does not leave this
		// method.
		try {
			switch (event.type()) {
			case GROUP_REMOVED: {
				RvGroupStructureNode gsnode = event.getGroupStructureNode();
				if (gsnode == null) {
					return;
				}
				RvDEItemGroup group = gsnode.getItemGroup();
				if (group == null) {
					return;
				}
				removeClashElement(group, true);
				break;
			}
			case GROUPS_REMOVED: {

				// get concerned elements map
				List<RvDEItemGroup> groups = event.getConcernedGroups();
				List<RvDEItem> items = event.getConcernedItems();
				// Collects the removed groups and items in one set, removes each matching
				// registration without its own event, then sends one event for all of them.
				Set<RvDEElement> allTheseElems = new HashSet<>();
				if (!RvUtil.isNullOrEmpty(groups)) {
					allTheseElems.addAll(groups);
				}
				if (!RvUtil.isNullOrEmpty(items)) {
					allTheseElems.addAll(items);
				}

				// filter list of all clash elements
				List<ClashDEElement> concernedClashElems = new ArrayList<>();
				for (ClashDEElement clashElem : m_clashDEELements) {
					if (allTheseElems.contains(clashElem.getElement())) {
						concernedClashElems.add(clashElem);
					}
				}
				if (RvUtil.isNullOrEmpty(concernedClashElems)) {
					return;
				}

				// remove each element without firing individual events
				for (ClashDEElement clashElem : concernedClashElems) {
					removeClashElement(clashElem.getElement(), false);
				}

				// single event for all removed elements
				RvClashEvent e = new RvClashEvent(false).setConcernedClashElements(concernedClashElems);
				m_clashElementListeners.forEach((listener) -> {
					listener.clashElementRemoved(e);
				});

				// rewrite the JSON file
				getInstance().writeClashObjectToJsonFile();
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {
			Rvlog.logger.error("error in onEventGroup");
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	/**
	 * Writes ClashableElements.json in the active project's DE directory, with pretty printing
	 * requested through the standard JsonGenerator property.
	 */
	public void writeClashObjectToJsonFile() {
		String fileName = String.format("%s\\\\%s", RvSelectionManager.getActiveProject().getDE().DEDirectory(),
							"ClashableElements.json");
		File clashableObjects = Paths.get(fileName).toFile();
		Map<String, Object> properties = new HashMap<>(1);
		properties.put("javax.json.stream.JsonGenerator.prettyPrinting", true);

		RvUtilParsing.writeClashableObjectJsonToFile(properties, clashableObjects);
	}
}
