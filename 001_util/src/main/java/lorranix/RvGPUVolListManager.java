package lorranix;

import app.deitem.RvDEItem;
import app.project.RvProjectManager;

import com.jogamp.opencl.CLMemory;

import gpu.computing.CLType;
import gpu.computing.RvBuffer;
import gpu.computing.RvGPUManager;

import io.project.IRvProject;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.util.Pair;

import object.obj3d.volumes.RvMeshItem;

import rv3D.Nullable;

import tuples.Matrices;

import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;

/**
 * 
 * Base class for volume list managers that synchronize data structures to GPU
 * for OpenCL.
 * 
 */
public abstract class RvGPUVolListManager extends RvVolListManager {

	// Dirty flag for Matrix buffer and Volume parameters buffer
	protected boolean m_bMatrixDirty = true, m_bVolParamDirty = true;
	
	// Matrices buffer: two 4x4 matrices and a scale per container and project
	protected RvBuffer<FloatBuffer> m_rvbMatrices;
	/**
	 * 16 floats for each of the two 4x4 matrices plus one scale: 16 + 16 + 1 = 33.
	 */
	public static final int MATRIX_CHUNK_SIZE = 33;
	
	// Parameters buffer
	protected RvBuffer<ByteBuffer> m_rvbVolParams;
	/**
	 * Container list the parameters buffer was built from; indices match
	 * m_rvbVolParamsSrcContRetained.
	 */
	protected List<RegionContainer> m_rvbVolParamsSrcContList;
	/**
	 * One flag per source container, true if it was kept in the parameters buffer; the matrix
	 * buffer covers only these.
	 */
	protected boolean[] m_rvbVolParamsSrcContRetained;
	
	public void setMatrixDirtyOCL() { this.m_bMatrixDirty = true; }
	public void setParamsDirtyOCL() { this.m_bVolParamDirty = true; }
	public void setVolsDirtyOCL() { 
		setParamsDirtyOCL();
		setMatrixDirtyOCL(); 
	}

	public RvBuffer<FloatBuffer> getMatrices() { return m_rvbMatrices; }
	public RvBuffer<ByteBuffer> getVolParams() { return m_rvbVolParams; }

	// Computation/task management
	protected AtomicBoolean m_bAbort = new AtomicBoolean(false);
	protected Object m_busyIdentifier = null;
	
	public Object getBusyIdentifier() { return m_busyIdentifier; }
	
	// GPU (OCL) manager handle
	protected RvGPUManager m_hGPUManager;

	/**
	 * A null or empty list leaves the manager with no containers, and buffers are still rebuilt.
	 */
	protected boolean setContList(List<RegionContainer> contList) {
		m_contList.clear(); 
		if (!RvUtil.isNullOrEmpty(contList)) {
			m_contList.addAll(contList);
		}
			
		return createVolumeBuffers();
	}

	// No lock/unlock here.
	// ------------------------------------------------------------------------
	public boolean createMatrixBuffer() {
		if (!m_bMatrixDirty) { 
			return true; 
		}
		return createVolBuffers();
	}

	// No lock/unlock here.
	// ------------------------------------------------------------------------
	public boolean createMatrixBuffer(List<RegionContainer> listParticipating) {
		if (!m_hGPUManager.isReady()) {
			return false;
		}

		// Matrices are serialized one after the other. Refer to serializeMatrices.
		int numVols = (RvUtil.isNullOrEmpty(listParticipating) ? 1 : listParticipating.size());
		int numProjects = RvProjectManager.getCurrent().getProjects().size();
		if (numProjects == 0) {
			Rvlog.logger.debug("createMatrixBuffer has no projects.");
		}
		
		// Re-use buffer if possible, create otherwise.
		int len = Math.max(1, MATRIX_CHUNK_SIZE * (numVols) * (numProjects));
		try {
			// The buffer is reallocated only when the size changes; otherwise it is rewound so
			// writing starts at position 0.
			if (m_rvbMatrices == null || m_rvbMatrices.capacity() != len) {
				m_rvbMatrices = releaseBuffer(m_rvbMatrices);
				m_rvbMatrices = m_hGPUManager.createFloatBuffer(len, 
						CLType.CL_FLOAT, 1, CLMemory.Mem.READ_ONLY);
			}
			else {
				// Re-use
				m_rvbMatrices.getBuffer().rewind();
			}
		} catch (Exception ex) {
			Rvlog.logger.error("createMatrixBuffer() failed. " + ex.getMessage()
					+ "\n" + Rvlog.toString(ex));
			m_rvbMatrices = releaseBuffer(m_rvbMatrices);
			return false;
		}
		
		FloatBuffer buffMtxs = m_rvbMatrices.getBuffer();

		// Fills the host buffer before sending, so the device never receives a partly written
		// buffer; the dirty flag stays set on failure.
		if (serializeProjectMatrices(listParticipating, buffMtxs) == false) {
			return false;
		}

		// Copy host buffers to device buffers (0, length).
		if (m_hGPUManager.sendBuffer(m_rvbMatrices, false) == false) {
			return false;
		}

		m_bMatrixDirty = false;
		return true;
	}

	/**
	 * Writes one chunk per container for each project, projects in the outer loop; kernels must
	 * read in this order. Fails if the written length differs from containers * projects * 33.
	 */
	private boolean serializeProjectMatrices(List<RegionContainer> listContainers, FloatBuffer buffMtxs) {
		
		int posBefore = buffMtxs.position();

		List<IRvProject> projects = RvProjectManager.getCurrent().getProjects();

		// octree is where we are rendering to
		for (IRvProject projectOctree : projects) {

			for (RegionContainer cont : listContainers) {
				// --------------------------------------------------------------
				// INVERSE MATRIX (1st in buffer)
				// --------------------------------------------------------------

				serializeMatrices(cont.getStructureOCL(), cont.getMatOffset(),
						projectOctree, buffMtxs);
			}
		}

		int numProjects = projects.size();
		
		if (buffMtxs.position() - posBefore != (listContainers.size() * numProjects * MATRIX_CHUNK_SIZE)) {
			Rvlog.logger.error("Bad buffMtxInv.position()");
			return false;
		}

		return true;
	}

	/**
	 * Full item transform = item.mtx * cont.mtxOffset * octree.mtx
	 * <p>
	 * Item is already attached to octree, so only experimental (beyond-octree)
	 * information will be added to octree. So buffers
	 * itemToCont (mtxItemInnerToData * matOffset) 
	 * contToItem (mtxDataToItemInner * matOffset^-1).
	 * <p>
	 * Here we deal with DE Item only (Position, orientation and scaling).
	 * 
	 *  @param item item whose inner transformations will be returned
	 *  @param matOffset container (volume) offset
	 *  @param mtxItemInnerToData inner item transformation (item to volume) 
	 *  @param mtxDataToItemInner inverse inner item transformation (volume to item) 
	 */
	private void populateItemMatrices(RvDEItem item, @Nullable Matrices.Mat4f matOffset,
			Matrices.Mat4f mtxItemInnerToData, Matrices.Mat4f mtxDataToItemInner) {

		if (item instanceof RvMeshItem) {
			RvMeshItem mesh = (RvMeshItem) item;
			Matrices.Mat4f matCollInv = mesh.getClonedCollInvMatrix();
			if (matCollInv != null) {
				mtxDataToItemInner.set(mesh.getClonedCollInvMatrix());
			}
			else {
				mtxDataToItemInner.setIdentity();
			}
			mtxDataToItemInner.mul(mesh.getTransformationMatrixInverse());
			mtxItemInnerToData.invert(mtxDataToItemInner);
		}
		else if (item instanceof RvDEItem) {
			mtxItemInnerToData.set(item.getTransformationMatrix());
			mtxDataToItemInner.set(item.getTransformationMatrixInverse());
		}
		else {
			Rvlog.logger.error("Cannot generate matrix for item " + item);
			mtxItemInnerToData.setIdentity();
			mtxDataToItemInner.setIdentity();
		}

		if (matOffset != null) {
			mtxItemInnerToData.mul(matOffset, mtxItemInnerToData);
			mtxDataToItemInner.invert(mtxItemInnerToData);
		}
	}

	/**
	 * Writes 33 floats: octree-to-item matrix, item-to-octree matrix, then the scale. On a null
	 * item nothing is written, which makes the length check in serializeProjectMatrices fail.
	 */
	private void serializeMatrices(RvDEItem item, @Nullable Matrices.Mat4f matOffset,
			IRvProject projectOctree, FloatBuffer buffMtxs) {

		Matrices.Mat4f mtxItemInnerToData = new Matrices.Mat4f();
		Matrices.Mat4f mtxDataToItemInner = new Matrices.Mat4f();
		populateItemMatrices(item, matOffset, mtxItemInnerToData,
				mtxDataToItemInner);

		// -------------------------------------------------------------------
		// Full item transform = item.mtx * cont.mtxOffset * octree.mtx.
		// item is already attached to octree, so only experimental (beyond-
		// octree) information should be added to octree. Therefore here
		// separate buffers contains matrices itemToCont and contToItem.
		// -------------------------------------------------------------------

		if (item == null) {
			Rvlog.logger.error("serializeMatrices : item is null and should not be");
			return;
		}
		IRvProject projectItem = item.getRelatedProject();

		// -------------------------------------------------------------------
		// TRANSITION MATRIX (project item to project octree)
		// -------------------------------------------------------------------
		Matrices.Mat4f mtxItemToOctree = mtxItemInnerToData;
		Matrices.Mat4f mtxOctreeToItem = mtxDataToItemInner;
		
		Matrices.Mat4d mtxItemProjToOctreeDest = RvProjectManager.getCurrent()
				.getTransitionMatrixFast(projectItem, projectOctree);
		// With no transition matrix between the two projects, the item's own matrices are used as
		// they are.
		if (mtxItemProjToOctreeDest != null) {
			// -------------------------------------------------------------------
			// Item project TO base octree project
			// -------------------------------------------------------------------

			mtxItemToOctree = RvMatrixTransformation
					.prod(new Matrices.Mat4f[]{new Matrices.Mat4f(mtxItemProjToOctreeDest), mtxItemInnerToData});

			// -------------------------------------------------------------------
			// BASE octree project TO item project
			// -------------------------------------------------------------------

			Matrices.Mat4d mtxOctreeDestToItemProj = RvProjectManager.getCurrent()
					.getTransitionMatrixFast(projectOctree, projectItem);

			mtxOctreeToItem = RvMatrixTransformation.prod(new Matrices.Mat4f[]{mtxDataToItemInner,
					new Matrices.Mat4f(mtxOctreeDestToItemProj)});
		}

		RvGPUManager.serializeMatrix(buffMtxs, mtxOctreeToItem);
		RvGPUManager.serializeMatrix(buffMtxs, mtxItemToOctree);

		buffMtxs.put(mtxItemToOctree.getScale());

	}

	/**
	 * Simple constructor.
	 */
	protected RvGPUVolListManager() {
	}

	/**
	 * Lock and activate object.
	 * <p>
	 * @return true if activation was successful.
	 */
	@Override
	public synchronized boolean activate() {
		
		// The GPU manager handle is set here, so buffer methods that dereference it need
		// activate() to have run first.
		m_hGPUManager = RvGPUManager.getInstance();

		return super.activate();
	}

	/**
	 * Start listening to all events to update internal data structure of 
	 * demolition objects to be used when calling any openCL kernel.
	 */
	@Override
	public void startListening() {
		super.startListening();
		if (m_appState == null)  {
			return;
		}
		
		// Buffers from the destroyed context are invalid, so they are released and rebuilt for the
		// new device.
		m_appState.addGPUManListener(new RvGPUManListener() {
			@Override
			public void onNewDeviceSelected() {
				// Context has ben destroyed, recreate buffers.
				release();
				createDeviceBuffers();
			}
			
		});
	}
	
	protected boolean createDeviceBuffers() {
		
		return createVolumeBuffers();
	}

	/**
	 * Flags parameters and matrices as dirty, then recreates the buffers
	 * with {@link #createVolBuffers()}.
	 * 
	 * @return true if operation succeeded, false otherwise.
	 */
	protected boolean createVolumeBuffers() {

		// Both flags are set first so createVolBuffers rebuilds both buffers instead of returning
		// early.
		setVolsDirtyOCL();
		return createVolBuffers();
	}
	
	@Override
	public void flagVolsDirty(List<RegionContainer> items, boolean bDirty) {
		super.flagVolsDirty(items, bDirty);
		if (bDirty) {
			setMatrixDirtyOCL();
		}
	}

	public <T extends Buffer> RvBuffer<T> releaseBuffer(RvBuffer<T> rvb) {
		// Before activation there is no GPU manager, and null is returned without releasing
		// anything.
		if (m_hGPUManager == null)  {
			return null;
		}
		return m_hGPUManager.releaseBuffer(rvb);
	}

	/**
	 * Creates the parameters buffer for all containers, then the matrix
	 * buffer for the retained containers only.
	 * 
	 * @return true if operation succeeded, false otherwise.
	 */
	public boolean createVolBuffers() {
	
		if (!createVolParams()) {
			return false;
		}

		// The matrix buffer is built only for containers the parameters buffer retained, so both
		// buffers share one container indexing.
		List<RegionContainer> contsRetained = new ArrayList<>();
		// Only retained containers
		if (m_rvbVolParamsSrcContRetained != null) {
			for (int i = 0; i < m_rvbVolParamsSrcContRetained.length; i++) {
				if (m_rvbVolParamsSrcContRetained[i]) {
					contsRetained.add(m_rvbVolParamsSrcContList.get(i));
				}
			}
		}

		return createMatrixBuffer(contsRetained);
	}

	/**
	 * Flag parameters AND matrices as dirty, then update the list.
	 */
	@Override
	public boolean updateList(RegionContainer cont, RvVolListManager.CONTAINER_OP iOperation) {
		setVolsDirtyOCL();
		return super.updateList(cont, iOperation);
	}

	protected boolean createVolParams() {
	
		if (!m_bVolParamDirty) {
			return true;
		}

		if (!m_hGPUManager.isReady()) {

			return false;
		}

		// The old buffer is released and its field cleared before it is replaced below.
		m_rvbVolParams = releaseBuffer(m_rvbVolParams);
	
		m_rvbVolParamsSrcContList = getContList();
		Pair<RvBuffer<ByteBuffer>, boolean[]> rvbVolParamsAndContIndices = RvGPUManager
				.createVolParams(m_rvbVolParamsSrcContList);
		
		if (rvbVolParamsAndContIndices == null) {
			return false;
		}
	
		m_rvbVolParams = rvbVolParamsAndContIndices.getKey();
		m_rvbVolParamsSrcContRetained = rvbVolParamsAndContIndices.getValue();
	
		if (m_rvbVolParams == null) {
	
			return false;
		}
	
		// On a failed send the buffer is released and the dirty flag stays set, so the next call
		// retries.
		if (!m_hGPUManager.sendBuffer(m_rvbVolParams, false)) {
			m_rvbVolParams = releaseBuffer(m_rvbVolParams);
			return false;
		}
	
		m_bVolParamDirty = false;
	
		return true;
	}
	
	/**
	 * Release all buffers.
	 */
	@Override
	public void release() {
		m_rvbMatrices = releaseBuffer(m_rvbMatrices);
		m_rvbVolParams = releaseBuffer(m_rvbVolParams);
		
		super.release();
	}
	
	/**
	 * Flag buffers as dirty and clear the list.
	 */
	@Override
	public void clearList() {
		setVolsDirtyOCL();
		super.clearList();
	}

	// -----------------------------------------------------------------------
	// TRACKING BUSY OBJECTS AND ABORT STATE
	// -----------------------------------------------------------------------

	/**
	 * Launch a demolition task with a unique identifier type Objet. Task should
	 * implement onTaskCompleted().
	 * 
	 * @param bAbort
	 *            call abort() if task is busy.
	 * @param bWait
	 *            wait until task is finished if busy.
	 * @param uniqueIdentifier
	 *            identifier for the current task.
	 * @return true if task can be launched.
	 */
	public boolean setBusyIfNot(boolean bAbort, boolean bWait,
			Object uniqueIdentifier) {
		if (uniqueIdentifier == null) {
			Rvlog.logger
					.error("setBusyIfNot: Unique identifier cannot be NULL.");
			return false;
		}
		boolean bLaunch = m_busyIdentifier == null;
		if (bWait && !bLaunch) {

			Rvlog.logger.info("Demolition in progres...");
			if (bAbort) {
				abort();
			}

			long startTime = System.currentTimeMillis();
			do {
				if (m_busyIdentifier == null) {
					Rvlog.logger
							.info("Previous demolition task has finished/aborted. Attempting to start the new task that was waiting.");
					bLaunch = true;
					break;
				}
				try {
					Thread.sleep(500);
					Rvlog.logger.info("waiting...");
				} catch (InterruptedException ex) {
					Rvlog.logger.error("setBusyIfNot failed: "
							+ Rvlog.toString(ex));
				}

				if (System.currentTimeMillis() - startTime > 20000) {
					Rvlog.logger
							.info("Timed-out while waiting to abort previous demolition task, skipping.");
					return bLaunch;
				}

			} while (true);
		}

		if (bLaunch) {
			// Clear abort and completion flags.
			freeBusy();
			m_busyIdentifier = uniqueIdentifier;
		}
		return bLaunch;
	}

	/**
	 * Abort computation.
	 * <p>
	 * Call abortCompleted() when operation has finished.
	 */
	public void abort() {
		// The abort flag is raised only while a task is busy, so a stale abort cannot cancel the
		// next task.
		if (isBusy())
			m_bAbort.set(true);
		else
			m_bAbort.set(false);
	}

	public boolean isAborting() {
		return m_bAbort.get();
	}

	/**
	 * Abort or task was completed.
	 */
	public void abortCompleted() {
		// Clears the identifier too, so the next setBusyIfNot call can launch.
		m_bAbort.set(false);
		m_busyIdentifier = null;
	}

	/**
	 * Tell whether a task is busy.
	 * 
	 * @return true if a task is busy, false otherwise.
	 */
	public boolean isBusy() {
		if (m_busyIdentifier != null)
			return true;
		return false;
	}

	/**
	 * Same as abortCompleted().
	 */
	public void freeBusy() {
		abortCompleted();
	}

	/**
	 * Called when task has finished or has been aborted.
	 */
	public void onTaskCompleted() {
	}

}
