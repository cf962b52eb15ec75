package pov.panoramic;

import algo.IRvRegion;
import algo.primitives.RvFrustum;

import app.deitem.RvDEItem;
import app.project.RvProject;
import app.project.RvProjectManager;

import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;

import demolition.RvDemoManager;

import gpu.computing.CLType;
import gpu.computing.RvBuffer;
import gpu.computing.RvGPUManager;
import gpu.computing.RvKernel;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.function.Supplier;

import notifications.IRvNotifProgress;

import octree.IRvNodeScorer;
import octree.RvEyeBasedNodeScorer;
import octree.RvFrustumBasedNodeScorer;
import octree.RvOctreeContext;
import octree.RvOctreeHistogram;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import octree.RvTanBasedNodeScorer;

import pov.RvOCLException;

import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import tag.object.RvSegmentationItem;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;

import lorranix.RegionContainer;

public abstract class RvProjector
{
	private static final int   s_blankPixelsSearchRange             =  3;

	private static final float s_ratioNoInfoNeighborsMaxAllowed     = 0.5f;

	private static final float s_ratioNoInfoNeighborsDelete         = 0.9f;

	/**
	 * Contains the result from the projection calculation.
	 * @param irgb raw bitmap color data from the volume.
	 * @param depth raw bitmap depth data from the volume.
	 * @param mask bitmap of the flags generated from the volume.
	 * @param code status of the conversion
	 */
	public record ProjectionResult(
			@Nullable BufferedImage irgb,
			@Nullable BufferedImage depth,
			@Nullable BufferedImage mask,
			@Nullable BufferedImage irgbZ,
			@Nullable BufferedImage depthZ,
			@Nullable BufferedImage depthZ2,
			@NotNull ErrorCodes code
	) {

		/**
		 * The short form leaves the three small images null.
		 */
		public ProjectionResult(@Nullable BufferedImage irgb, @Nullable BufferedImage depth, @Nullable BufferedImage mask, @NotNull ErrorCodes code) {
			this(irgb, depth, mask, null, null, null, code);
		}

		public ProjectionResult {
			Objects.requireNonNull(code);
		}

		public static ProjectionResult invalid(@NotNull ErrorCodes code) {
			return new ProjectionResult(null, null, null, null, null, null, code);
		}

		public @NotNull ProjectionResult withCode(@NotNull ErrorCodes code) {
			return new ProjectionResult(this.irgb, this.depth, this.mask, this.irgbZ, this.depthZ, this.depthZ2, code);
		}

		public ProjectionResult withMask(@Nullable BufferedImage mask) {
			return new ProjectionResult(this.irgb, this.depth, mask, this.irgbZ, this.depthZ, this.depthZ2, code);
		}

		public ProjectionResult withImage(@Nullable BufferedImage irgb) {
			return new ProjectionResult(irgb, this.depth, this.mask, this.irgbZ, this.depthZ, this.depthZ2, this.code);
		}

		public ProjectionResult withDepth(@Nullable BufferedImage depth) {
			return new ProjectionResult(this.irgb, depth, this.mask, this.irgbZ, this.depthZ, this.depthZ2, this.code);
		}

		public ProjectionResult withSmalls(@Nullable BufferedImage irgbZ, @Nullable BufferedImage depthZ, @Nullable BufferedImage depthZ2) {
			return new ProjectionResult(this.irgb, this.depth, this.mask, irgbZ, depthZ, depthZ2, this.code);
		}


		public boolean isSuccess() {
			return is(ErrorCodes.SUCCESS);
		}

		public boolean is(@Nullable ErrorCodes statusToCheck) {
			// ErrorCodes values are compared by identity. A null argument matches only a null
			// code, which the compact constructor forbids.
			if (this.code == statusToCheck) return true;
			return false;
		}

		public boolean hasData() {
			// Both color and depth are required. The mask is optional.
			if (irgb != null && depth != null) return true;
			return false;
		}

		public @NotNull Dimension getDepthDimensions() {
			// A missing depth image reports 0 x 0 instead of throwing.
			if (depth == null) return new Dimension(0, 0);
			return new Dimension(depth.getWidth(), depth.getHeight());
		}
	} // END ProjectionResult


	/**
	 * Starts at a value other than -1. The drawPixelRecords check treats -1 as meaning virtual.
	 */
	private int	m_stationIndex = -10;
	
	/**
	 * mask of the projected volume, one float flag per depth buffer pixel
	 */
	protected RvBuffer<FloatBuffer> m_rvbDepthFlags;

	/**
	 * Pixel records, one 28-byte record per depth buffer pixel.
	 */
	protected RvBuffer<ByteBuffer>  m_rvbPixelRecords;
	
	/** list of buffered octree points, 20 bytes per point*/
	protected RvBuffer<ByteBuffer>  m_rvbRecordList;

	/**
	 * Frustum to octree matrix buffer.
	 */
	protected RvBuffer<FloatBuffer> m_rvbFrustumToOctree;

	/**
	 * Octree to frustum matrix buffer.
	 */
	protected RvBuffer<FloatBuffer> m_rvbOctreeToFrustum;

	/**
	 * Threads will process the records in chunks of this many to avoid
	 * needing to sync and use gpu memory every single tiny float.
	 */
	protected int m_chunkSize = 16;

	/** number of stations sent to the GPU*/
	private   int m_numStations = 0;

	/** project gpu controller*/
	@NotNull
	private final RvGPUManager m_hGPUManager;

	/** kernel flattening the octree point record list into the pixel records*/
	protected RvKernel m_kernelFlatten;

	/**
	 * serves to get the parameters of the geographic items to render
	 */
	@NotNull
	private final RvDemoManager m_hDemoMan;

	/** number of histogram bins used to estimate the points to send*/
	private static final int    BIN_COUNT  = 50; 

	/**
	 * List of projection operations.
	 */
	protected List < RvProjectionOperation > m_vOpProjections = new ArrayList < RvProjectionOperation > ();

	/**
	 * gpu controller, demolition manager and pixel size accessors.
	 */
	public RvGPUManager  getGPUManager()        {return this.m_hGPUManager; }
	public RvDemoManager getDemoMan  ()         {return this.m_hDemoMan;    }
	public double        getPixelSize1MeterAway() {return this.m_dPixelSize1MeterAway;}
	/** frustum to common space matrix*/
	@Nullable
	private Matrices.Mat4d m_matFrustumToCommon;

	/** @return the frustum to common space matrix */
	@Nullable 
	public Matrices.Mat4d   getMatFrustumToCommon() { return m_matFrustumToCommon; }
	public void           setMatFrustumToCommon(@Nullable Matrices.Mat4d matFrustumToCommon) { this.m_matFrustumToCommon = matFrustumToCommon; }

	/** index of the station passed to the kernels*/
	public int  getStationIndex() { return this.m_stationIndex; }


	public void setStationIndex(int stationIndex) {
		this.m_stationIndex = stationIndex;
	};

	/** projection operations*/
	public  List<RvProjectionOperation>  getOpScorers(){ return m_vOpProjections; }

	/** size of a pixel seen at 1 meter from the eye, divided by the density of the draw params*/
	private   double m_dPixelSize1MeterAway;


	protected RvProjector()
	{
		this.m_hGPUManager = Objects.requireNonNull(RvGPUManager.getInstance());
		this.m_hDemoMan    = Objects.requireNonNull(RvDemoManager.getInstance());
	} // END RvProjector

	protected void clear() {
		this.releaseBuffers();
	} // END clear

	protected void releaseBuffers()
	{
		// releaseBuffer's return value is stored back. Each field then holds whatever release
		// returns, so later null checks see the released state.
		this.m_rvbFrustumToOctree= getGPUManager().releaseBuffer(m_rvbFrustumToOctree);
		this.m_rvbOctreeToFrustum= getGPUManager().releaseBuffer(m_rvbOctreeToFrustum);
		this.releaseRecordListBuffer();
		this.m_rvbPixelRecords   = getGPUManager().releaseBuffer(m_rvbPixelRecords);
		this.m_rvbDepthFlags     = getGPUManager().releaseBuffer(m_rvbDepthFlags);
	}

	protected void releaseRecordListBuffer()
	{
		this.m_rvbRecordList  = getGPUManager().releaseBuffer(m_rvbRecordList);
	} // END releaseRecordListBuffer


	/**
	 * Compiles the OpenCL program and allocates the GPU buffers,
	 * before creating any volume iterators OR adding individual points.
	 *
	 * @param matFrustumToCommon = frustum to common space matrix
	 * @param result = images to fill; its depth buffer sets the canvas size
	 * @return the result with a SUCCESS code, or an invalid result
	 */
	@NotNull
	protected ProjectionResult init(@Nullable final Matrices.Mat4d matFrustumToCommon,
								 @NotNull final ProjectionResult result)
	{
		this.setMatFrustumToCommon(matFrustumToCommon);

		//------------------------------------
		//         CREATE GPU MEMORY
		//------------------------------------
		if (RvGPUManager.isRecompileForced()) {
			// Dropping the program here makes compileProgram below rebuild it.
			getGPUManager().releaseProgram();
		}


		Rvlog.logger.error("OCL memory allocated currently: " + RvUtil.readableByteSize(getGPUManager().getAllocatedBytes()));
		CLProgram program = getGPUManager().compileProgram("ClashDemo");

		if (program == null) {
			Rvlog.logger.error("ClashDemo program failed to compile.");
			return ProjectionResult.invalid(ErrorCodes.COMPILE_FAILED);
		}

		// Kernels are looked up after compiling. A missing kernel is reported as a compile
		// failure.
		this.m_kernelFlatten = getGPUManager().getKernel("flattenPixelRecords");

		if (this.m_kernelFlatten == null) {
			Rvlog.logger.error("flattenPixelRecords kernel NOT found!");
			return ProjectionResult.invalid(ErrorCodes.COMPILE_FAILED);
		}

		// CREATE MATRIX BUFFER (Used for volume calcs)
		if (!getDemoMan().createMatrixBuffer()) {
			return ProjectionResult.invalid(ErrorCodes.CREATE_BUFFERS);
		}

		// CREATE EXTRA VOLUME DRAWING PARAMS BUFFER (Used for volume calcs)
		if (!getDemoMan().uploadOCLDrawParams(getDemoMan().getActiveCampProjType())) {
			return ProjectionResult.invalid(ErrorCodes.CREATE_BUFFERS);
		}

		// ASSERT RIGHT SIZE SOURCE DATABUFFER CAPACITY

		final BufferedImage dbDest = result.depth();
		//check if the depth buffer exist
		if ( dbDest == null ) {
			Rvlog.logger.error("Demolition init: Depth buffer doesn't exist.");
			return ProjectionResult.invalid(ErrorCodes.UNPREPARED);
		}
		// Must run before the canvas size checks because it only needs the width. A width of 0
		// would divide by zero inside it and produce a non-finite size, which the checks below
		// then reject.
		setPixelSize1MeterAway(dbDest.getWidth());
		// For example, 8000 x 4000 gives 32,000,000 pixels. The int product overflows past about
		// 2.1 billion pixels, which the <= 0 test below partly catches.
		final int canvasSize = dbDest.getWidth() * dbDest.getHeight();
		if (canvasSize <= 0){
			Rvlog.logger.error("Demolition init: Invalid Depth patch.");
			return ProjectionResult.invalid(ErrorCodes.UNPREPARED);
		}
		// The record list gets at most a quarter of the device's largest single allocation, and is
		// also capped by a fixed byte count. For example, with a 1 GiB max alloc, a quarter is
		// 268435456 bytes, which is above the cap, so the cap is used.
		final int allocBytes = (int) Math.min(
				getGPUManager().getDevice().getMaxMemAllocSize() / 4.0f,
				2.6786182E08F);
		// Twenty bytes per streamed point. For example, 267861820 bytes gives 13393091 records.
		int numRecords = allocBytes / 20;
		// Need a multiple of this thread-friendly chunk because threads process chunkSize records each.
		final int numChunks = getGPUManager().correctGlobalSize(m_kernelFlatten, numRecords / m_chunkSize);
		numRecords = numChunks * m_chunkSize;

		try {
			m_rvbRecordList    = getGPUManager().createStructBuffer(numRecords,  20, CLMemory.Mem.READ_ONLY);
			// One 28-byte pixel record per depth buffer pixel. The canvas size fixed here must
			// match the depth buffer later passed to flattenPixels and drawPixelRecords.
			m_rvbPixelRecords  = getGPUManager().createStructBuffer(canvasSize,  28, CLMemory.Mem.READ_WRITE);

			Rvlog.logger.debug("OCL memory allocated so far: " + RvUtil.readableByteSize(getGPUManager().getAllocatedBytes()));
		} catch(final Exception ex) {
			Rvlog.logger.error("Demolition init() allocation failed. " + ex.getMessage() +
					"\ncanvas: " + canvasSize +
					"\nallocBytes: " + allocBytes +
					"\nnumRecords: " + numRecords +
					"\nnumChunks: " + numChunks);
			Rvlog.logger.error(Rvlog.toString(ex));
			return ProjectionResult.invalid(ErrorCodes.CREATE_BUFFERS);
		}

		// L2G AND G2L MATRICES; PLACEHOLDERS FOR NOW
		try {
			// A null matrix gives placeholder buffers. They are overwritten for each octree by
			// updateLocMatrices before any kernel reads them.
			m_rvbFrustumToOctree = getGPUManager().createMatrixBuffer((Matrices.Mat4f) null);
			m_rvbOctreeToFrustum = getGPUManager().createMatrixBuffer((Matrices.Mat4f) null);
		} catch (final RvGPUManager.RVBuffException e) {
			Rvlog.logger.error("createMatrixBuffer failed: " + e.getMessage() +
						"\nCould not allocate empty IDENTITY placeholders.");
			Rvlog.logger.error(Rvlog.toString(e));
			return ProjectionResult.invalid(ErrorCodes.CREATE_BUFFERS);
		}

		// Allocation can take a while, so an abort requested meanwhile is reported instead of
		// SUCCESS.
		if (getDemoMan().isAborting()) {
			return ProjectionResult.invalid(ErrorCodes.ABORT);
		}

		return result.withCode(ErrorCodes.SUCCESS);
	} // END init

	/**
	 * Update the location matrices for the octree of the given context.
	 *
	 * @param context = octree context
	 * @return SUCCESS, or CREATE_BUFFERS on failure.
	 */
	private ErrorCodes updateLocMatrices(@NotNull RvOctreeContext context) {
		return updateLocMatrices(context.getProject(), context.getMatrixDataToDest());
	}

	/**
	 * Update the location matrices from the data to destination octree matrix of a project.
	 *
	 * @param proj = data project
	 * @param mtxDataToDestOctree = data to destination octree matrix
	 * @return SUCCESS, or CREATE_BUFFERS on failure.
	 */
	private ErrorCodes updateLocMatrices(@NotNull IRvProject proj, @Nullable Matrices.Mat4d mtxDataToDestOctree) {

		// Composes the frustum-to-common, common-to-data and data-to-destination-octree transforms
		// into one float matrix for the kernels. A null data-to-destination matrix is passed
		// through to the product as is.
		final Matrices.Mat4f matFrustumToDestOctree = new Matrices.Mat4f(RvMatrixTransformation.prod(mtxDataToDestOctree,
	 			proj.getMatCommonToData(false),
				getMatFrustumToCommon()));

		return updateLocMatrices(matFrustumToDestOctree);
	}

	private ErrorCodes updateLocMatrices(@NotNull Matrices.Mat4f matFrustumToDestOctree) {

		Matrices.Mat4f matOctreeToFrustum = null;

		try {
			// The inverse is computed before either upload. A failing inversion therefore leaves
			// both GPU matrices untouched and returns CREATE_BUFFERS.
			matOctreeToFrustum = RvMatrixTransformation.invert(matFrustumToDestOctree);
			
			getGPUManager().overwriteMatrixBuffer(m_rvbFrustumToOctree, matFrustumToDestOctree);
			getGPUManager().overwriteMatrixBuffer(m_rvbOctreeToFrustum, matOctreeToFrustum);

			// copy the whole buffer from Java to OpenCL
			if (!getGPUManager().sendBuffer(m_rvbFrustumToOctree, false)) {
				throw new RvOCLException("sendBuffer F2C failed.", ErrorCodes.EXCEPTION);
			}

			if (!getGPUManager().sendBuffer(m_rvbOctreeToFrustum, false)) {
				throw new RvOCLException("sendBuffer C2F failed.", ErrorCodes.EXCEPTION);
			}
		} catch (final Exception ex) {
			Rvlog.logger.error("rvbMtx/rvbMtxInv failed. " + ex.getMessage() +
					"\nF2C matrix: " + getMatFrustumToCommon() +
					"\nC2F matrix: " + matOctreeToFrustum +
					"\nF2C buffer: " + m_rvbFrustumToOctree +
					"\nC2F buffer: " + m_rvbOctreeToFrustum);
			Rvlog.logger.error(Rvlog.toString(ex));
			return ErrorCodes.CREATE_BUFFERS;
		}

		return ErrorCodes.SUCCESS;
	} // END updateLocMatrices

	/**
	 * Size of a single pixel seen at a distance of 1 meter from the eye,
	 * for a panorama of the given width covering a full circle.
	 *
	 * @param iDepthW pixels
	 * @return meters
	 */
	public static float computePixelSize1MeterAway(final int iDepthW){
		// Angle covered by one pixel of a full 360 degree panorama. For example, a width of 3600
		// gives 0.1 degree, about 0.001745 rad.
		final double angleFormedByOnePixel = (2.0 * Math.PI / iDepthW);
		//Pixel size is a diameter, not a radius, hence the division by 2
		return (float) (2.0f * Math.tan(angleFormedByOnePixel / 2.0f));
	}
	
	/**
	 * Computes the pixel size at 1 meter, divided by the density of the active projection type.
	 *
	 * @param iDepthW pixels
	 * @return meters
	 */
	public double setPixelSize1MeterAway(int  iDepthW)
	{
		this.m_dPixelSize1MeterAway = computePixelSize1MeterAway(iDepthW);
		final RvDemoManager.OctreeProjectionType projType = getDemoMan().getActiveCampProjType();
		if (projType != null) {
			// A higher draw density makes the effective pixel smaller, so more points are needed
			// per meter. Without an active projection type, the raw value is kept.
			this.m_dPixelSize1MeterAway = this.getPixelSize1MeterAway() /  getDemoMan().getDrawParams(projType).getDensity();
		}


		return this.getPixelSize1MeterAway();
	} // END setPixelSize1MeterAway()

	/**
	 * Builds a node scorer for the region. For a demolition item, a frustum spanning
	 * its bounding box is used, unless the eye is inside the box or the box spans too wide
	 * an angle, in which case an eye-based scorer is used.
	 *
	 * @param region - a region High-level geometry region
	 * @param eyeCommon the eye we will compute the frustum from
	 * @param pixelDimensionAt1meterDistance pixel size at 1 meter from the eye
	 *
	 * @return the scorer, or null if the bounding box is invalid or the region is not supported
	 */
	protected static RvTanBasedNodeScorer getScorerForRegion(final IRvRegion region, final Points.Point3d eyeCommon,
															 final double pixelDimensionAt1meterDistance)
	{

		if (region instanceof RvDEItem demolitionItem) {
			RvBoundingBox bb = demolitionItem.getBoundingBox();

			// An invalid box yields null rather than a scorer. Callers must handle that.
			if (!RvBoundingBox.isValid(bb)) return null;

			final Points.Point3d centerItem = bb.center();
			// Box is in item space, transform it into common space
			final Matrices.Mat4d matItemToCommon = demolitionItem.getRelatedProject().getMatDataToCommon(false);

			final Points.Point3d centerItemCommon = new Points.Point3d(centerItem);
			if (matItemToCommon != null) {
				matItemToCommon.transform(centerItemCommon);
			}



			// Generate view-dependent direction vector
			final Vectors.Vector3d dir = RvUtilGeom.vecteurUnitaire(eyeCommon, centerItemCommon);
			// The view matrix looks from the eye toward the box center. Corners in front of the
			// eye end up with negative z.
			final Matrices.Mat4d mat = RvUtilGeom.createViewMatrix(eyeCommon, RvUtilGeom.axisY(), dir);

			/* Two angles : horizontal and vertical spans */
			final Points.Point2d maxAngles = new Points.Point2d();
			// The corners are transformed in place, so the array returned by getCorners must not
			// be reused as item-space corners afterwards.
			final Points.Point3f P[] = bb.getCorners();

			for (Points.Point3f P2 : P) {
				//Move to common space
				if (matItemToCommon != null) {
					matItemToCommon.transform(P2);
				}
				//In eye coordinate space
				mat.transform(P2);

				Vectors.Vector3d vP=new Vectors.Vector3d(P2);
				vP.normalize();
				
				// A corner at or behind the eye plane makes the angular span undefined. This
				// happens when the eye is inside or beside the box.
				if (P2.z >= 0.0f) {
					/* The eye is probably contained within the volume, use an eye-based scorer */
					Rvlog.logger.error("getDemoBoundingFrustum"
									+ " Error determing angle spans."
									+ " The eye is probably contained within the volume,"
									+ " will use an eye-based scorer.");
					return new  RvEyeBasedNodeScorer(eyeCommon, null,  pixelDimensionAt1meterDistance);
					
				}

				// Horizontal and vertical angles of the corner measured from the viewing axis -z.
				// Each lies in (-pi/2, pi/2) because z < 0 here.
				Points.Point2d    sphP = new Points.Point2d(Math.atan2( vP.x, -vP.z ),Math.atan2( vP.y, -vP.z ));
              

				// Doubled because the frustum is symmetric around the axis, so it must cover twice
				// the largest offset on either side.
				maxAngles.x = Math.max(maxAngles.x, 2.0 * Math.abs(sphP.x)); // horizontal
				maxAngles.y = Math.max(maxAngles.y, Math.min( Math.PI, 2 * Math.abs(sphP.y))); // vertical, limited to PI
				
				
			}

			/* This checks if the extents of the box span too wide an angle for a frustum */
			final double thresholdRatioToIgnoreUItem = 0.9;
			// 0.9 * pi is 162 degrees. Wider spans fall back to the eye-based scorer instead of a
			// near-degenerate frustum.
			if (maxAngles.x > thresholdRatioToIgnoreUItem * Math.PI ||
					maxAngles.y > thresholdRatioToIgnoreUItem * Math.PI ){
				return new  RvEyeBasedNodeScorer(eyeCommon, null,  pixelDimensionAt1meterDistance);
			}

			 Rvlog.logger.debug(String.format("GPU frustum sector: Dtheta=%.1f°, DPhi=%.1f°", 
                    (maxAngles.x * 180 / Math.PI),
                    (maxAngles.y * 180 / Math.PI)));

			 // Half angles are passed because the spans above are full widths. Near and far depths
			 // are 0.1 and 600.
			 RvFrustum frustum = new RvFrustum(eyeCommon, dir, RvUtilGeom.axisY(),
			    maxAngles.x /2.0, maxAngles.y/2.0,
			    0.1, 600.0);  /* near and far depth*/

			// The predicate returning false never excludes a node by itself. Selection is left to
			// the frustum projection scoring.
			return new  RvFrustumBasedNodeScorer(frustum, null, pixelDimensionAt1meterDistance, 0.0D
			,node -> false ,
										IRvNodeScorer.ScoringMethod.PROJECT_BB_BERNARD);


		}
		else
		if (region  instanceof IRvRegion) {
			return new  RvEyeBasedNodeScorer(eyeCommon, null,  pixelDimensionAt1meterDistance);
		}
		

		return null;
	} // END getScorerForRegion


	private synchronized ErrorCodes flattenPixels(final int numPoints,
												  final Dimension dbSrc,
												  final IRvNotifProgress notif)
	{
		// No points means nothing to flatten. The kernel is not run and this is not an error.
		if (numPoints <= 0) return ErrorCodes.SUCCESS;
		
		String strError;
		ErrorCodes exitCode = ErrorCodes.UNPREPARED;
		strError = "";

		     if (getDemoMan()                == null) strError = "flattenPixels: DemoMan was null";
		else if (getDemoMan().isAborting()         ) { strError = "User aborted"; exitCode = ErrorCodes.ABORT; }
		else if (dbSrc                          == null) strError = "flattenPixels: No source DB."               ;
		else if (m_numStations                   < 0) strError = "flattenPixels: No stations in site?"             ;
		else if (this.m_kernelFlatten          == null) strError = "flattenPixels: kernelFlatten was NULL."       ;
		else if (this.m_rvbRecordList      == null) strError = "flattenPixels: RecordList was null"          ;
		else if (this.m_rvbDepthFlags       == null) strError = "flattenPixels: DepthFlags was null"         ;
		else if (this.m_rvbOctreeToFrustum               == null) strError = "flattenPixels: G2L was null"                 ;
		else if (this.m_rvbPixelRecords    == null) strError = "flattenPixels: PixelRecords was null"        ;
		else if (getDemoMan().getStationList()  == null) strError = "flattenPixels: StationList was null"         ;
		else if (getDemoMan().getMatrices()     == null) strError = "flattenPixels: Matrices are null"            ;
		else if (getDemoMan().getDrawParamBuff()== null) strError = "flattenPixels: DrawParam Buffer was null"    ;
		else if (getDemoMan().getDBQuality()    == null) strError = "flattenPixels: DB Quality was null"          ;
		else                                       exitCode = ErrorCodes.SUCCESS                  ;

		if (exitCode != ErrorCodes.SUCCESS) {
			notif.addError(strError);
			return exitCode;
		}

		final RvBuffer<FloatBuffer> stationList = getDemoMan().getStationList();

		// AVOID ARGUMENT OR EXECUTION ERROR IF A PREVIOUS KERNEL IS ALREADY RUNNING
		RvOCLException exFinal;

		exFinal = null;

		try {
			// Wait for the previous flatten to end before rewinding and re-setting its arguments.
			// Otherwise the record list could be overwritten while the GPU still reads it.
			this.m_kernelFlatten.finish();
		} catch (final Exception ex) {
			exFinal = new RvOCLException("kernelFlatten finish failed: ",
					ErrorCodes.OCL_KERNEL_ERROR, ex);
		}

		if (exFinal == null) {
			try {
				this.m_kernelFlatten.rewind();

				final int width = (int) dbSrc.getWidth();
				final int height = (int) dbSrc.getHeight();

				// The argument order must match the flatten kernel's parameter list exactly.
				this.m_kernelFlatten.putArg(this.m_rvbRecordList)
						.putArg(numPoints)
						.putArg(this.m_chunkSize)
						.putArg(width)
						.putArg(height)
						.putArg(this.m_rvbDepthFlags)
						.putArg(stationList)
						.putArg(this.m_numStations)
						.putArg(getStationIndex())
						.putArg(this.m_rvbOctreeToFrustum)
						.putArg(getDemoMan().getMatrices())

						.putArg(this.m_rvbPixelRecords)
						.putArg(getDemoMan().getDrawParamBuff())
						.putArg(getDemoMan().getDBQuality())
						.putArg(getDemoMan().getVolParams());
			} catch (final Exception ex) {
				exFinal = new RvOCLException("kernelFlatten putArg's failed: ",
					ErrorCodes.OCL_KERNEL_ERROR, ex);
			}
		}

		// The work size is rounded to what the kernel accepts. It can exceed numPoints, which is
		// also passed so extra work items can be told apart.
		final int globalWorkSize = getGPUManager().correctGlobalSize(this.m_kernelFlatten, numPoints);

		if (exFinal == null) {
			try {
				if (getDemoMan().isAborting()) {
					return ErrorCodes.SKIPPED;
				}

				if (!getGPUManager().sendBuffer(this.m_rvbRecordList)) {
					throw new Exception("sendBuffer RecordList failed.");
				}

				// Not blocking. Completion is awaited by finish() at the next call.
				this.m_kernelFlatten.runKernel(0, globalWorkSize, 0, false);
				
			} catch (final Exception ex) {
				exFinal = new RvOCLException("flattenPixels() failed: ",
						ErrorCodes.OCL_KERNEL_ERROR, ex);
			}
		}

		if (exFinal != null) {
			strError = exFinal.getMessage() +
					"\nrecords: " + this.m_rvbRecordList.getSize() +
					"\nnumPoints: " + numPoints +
					"\nchunkSize: " + this.m_chunkSize +
					"\nW: " + dbSrc.getWidth() +
					"\nH: " + dbSrc.getHeight() +
					"\nDepthFlags: " + this.m_rvbDepthFlags.getSize() +
					"\nStationList: " + getDemoMan().getStationList().getSize() +
					"\nnumStations: " + this.m_numStations +
					"\nstationIndex: " + getStationIndex() +
					"\nG2L (16*4): " + this.m_rvbOctreeToFrustum.getSize() +
					"\nMatrices (132 per vol): " + getDemoMan().getMatrices().getSize() +
					"\nPixelRecords: " + this.m_rvbPixelRecords.getSize() +
					"\nDrawParam(): " + getDemoMan().getDrawParamBuff().getSize() +
					"\nDBQuality(): " + getDemoMan().getDBQuality().getSize() +
					"\nVolParams(): " + getDemoMan().getVolParams().getSize();

			notif.addException(strError, exFinal);
			exitCode = exFinal.getErrorCode();
		} else {
			exitCode = ErrorCodes.SUCCESS;
		}

		return exitCode;
	} // END flattenPixels


	protected synchronized ErrorCodes getFlagMaskOCL(final RvDepthBufferPano dbSrc,
												   @NotNull final IRvNotifProgress notif)
	{
		ErrorCodes code;
		RvKernel kernelSelect;
		RvKernel kernelSmudge;
		int      numPixels;
		int      globalWorkSize;
		int      globalHalfWorkSize;
		int      depthW;
		int      depthH, numProjects;
		String   strError;
		RvBuffer<IntBuffer>  rvbSrcDepth;
		RvOCLException exFinal;
		kernelSelect = getGPUManager().getKernel("selectPixelsIntersectingVolList2");
		kernelSmudge = getGPUManager().getKernel("smudgeMask");
		code = ErrorCodes.MASK;
		strError    = "";
       	 	     if ( getDemoMan()          == null )         strError     = "DemoMan was NULL."             ;
        	else if ( getDemoMan().isAborting()                                                 ) { strError = "User aborted."; code     = ErrorCodes.ABORT; }
		else if ( kernelSelect             == null )         strError     = "kernelSelect was NULL."        ;
		else if ( kernelSmudge             == null )         strError     = "kernelSmudge was NULL."        ;
		else if ( this.m_rvbFrustumToOctree == null )                strError = "L2G was NULL."               ;
		else if ( getDemoMan().getVolParams() == null )                strError = "VolParams was NULL."         ;
		else                                               code         = ErrorCodes.SUCCESS                   ;
			
		if ( code != ErrorCodes.SUCCESS )
		{
			Rvlog.logger.error("getFlagMaskOCL failed: " + strError);
			return code;
		}

		exFinal = null;

		// CHECK SRC DEPTHBUFFER
		if ( dbSrc == null ) {
			notif.addError("getFlagMaskOCL has no depth buffer.");
			return ErrorCodes.UNPREPARED;
		}
		if ( ! dbSrc.isOpenCL()) {
			notif.addError("getFlagMaskOCL: invalid depth buffer format.");
			return ErrorCodes.UNPREPARED;
		}

		depthW = dbSrc.getWidth();
		depthH = dbSrc.getHeight();

		numPixels = depthW * depthH;

		if ( numPixels <= 0 )
		{
			notif.addError("getFlagMaskOCL has empty depth buffer.");
			return ErrorCodes.UNPREPARED;
		}

		// The select kernel runs over half the pixel count, for example 1,000,000 pixels gives
		// 500,000 work items before rounding. The smudge kernel covers every pixel.
		globalHalfWorkSize = getGPUManager().correctGlobalSize(kernelSelect, numPixels / 2);
		globalWorkSize     = getGPUManager().correctGlobalSize(kernelSmudge, numPixels);

		// Any previous mask is dropped before a new one sized for this depth buffer is allocated.
		m_rvbDepthFlags = getGPUManager().releaseBuffer(m_rvbDepthFlags);

		/* number of projects, used to check the size of the matrix buffer */
		numProjects = RvProjectManager.getCurrent().getProjects().size();
		if (numProjects == 0) {
			Rvlog.logger.error("getFlagMaskOCL has no projects.");
		}

		/* Ensure that the matrix buffer matches the volume list, 33 floats per project and volume */
		if ( getDemoMan().getMatrices().getBuffer().capacity() !=
			  numProjects * getDemoMan().itemListUnique().size() * 33 ) {
			notif.addError("Matrix buffer incorrect size! Has it been recreated since last change in volume list?");
			return ErrorCodes.MASK;
		}

		// A null destination matrix composes only the frustum-to-common and common-to-data
		// transforms for the related project. The return code is not checked here.
		updateLocMatrices(this.getRelatedProject(), null);

		rvbSrcDepth = null;
		try {
			final BufferedImage imgDB = dbSrc.getData();

			rvbSrcDepth = getGPUManager().createImageBuffer(imgDB, CLMemory.Mem.READ_ONLY);

			m_rvbDepthFlags =  getGPUManager().createFloatBuffer(numPixels,
											   CLType.CL_FLOAT,
											   1,
											   CLMemory.Mem.READ_WRITE);
		} catch(final Exception ex) {
			exFinal = new RvOCLException("getFlagMaskOCL() allocation failed: ",
				ErrorCodes.CREATE_BUFFERS,
				ex);
		}
		
		if ( exFinal == null )
		{
				 if ( rvbSrcDepth    == null )      exFinal = new RvOCLException("getFlagMaskOCL() SrcDepth is null: "           ,ErrorCodes.MASK)   ;
			else if ( m_rvbDepthFlags == null )      exFinal = new RvOCLException("getFlagMaskOCL() DepthFlags is null: "         ,ErrorCodes.MASK)   ;
		}

		if ( exFinal == null )
		{
			try {
				// "selectPixelsIntersectingVolList2"
				kernelSelect.rewind();
				kernelSelect.putArg(this.m_rvbDepthFlags)
						.putArg(this.m_rvbPixelRecords)
						.putArg(rvbSrcDepth)
						.putArg(getDemoMan().getVolParams())
						.putArg(this.m_rvbFrustumToOctree)
						.putArg(getDemoMan().getMatrices())
						.putArg(depthW)
						.putArg(depthH);

				// "smudgeMask"
				kernelSmudge.rewind();
				kernelSmudge.putArg(this.m_rvbDepthFlags)
						.putArg(depthW)  // Different args! (no margins)
						.putArg(depthH);
			} catch(final Exception ex) {
				exFinal = new RvOCLException("getFlagMaskOCL() set args failed: ",
					ErrorCodes.MASK,
					ex);
			}
		}

		if ( exFinal == null )
		{
			try {
				// Each kernel is finished before it is rerun. The mask must be fully written by
				// select before smudge reads it.
				kernelSelect.finish();
				if (!getGPUManager().sendBuffer(getDemoMan().getVolParams())) {
					exFinal = new RvOCLException("sendBuffer of VolParams failed.", ErrorCodes.OCL_KERNEL_ERROR);
				} else {
					kernelSelect.runKernel(0, globalHalfWorkSize, 0);
				}
			} catch(final Exception ex) {
				exFinal = new RvOCLException("kernelSelect failed: ",
					ErrorCodes.OCL_KERNEL_ERROR,
					ex);
			}
		}

		if ( exFinal == null )
		{
			try {
				kernelSmudge.finish();
				kernelSmudge.runKernel(0, globalWorkSize, 0);
			} catch(final Exception ex) {
				exFinal = new RvOCLException("kernelSmudge failed: ",
					ErrorCodes.OCL_KERNEL_ERROR,
					ex);
			}
		}

		// =============================================================================
		//                  EXCEPTION HANDLER
		// =============================================================================
		
		if ( exFinal != null )
		{
			code = exFinal.getErrorCode();
			strError =  "-----------------------------------\n" + exFinal.getMessage()
					+    "\nGlobalWorkSize: " + globalWorkSize
					+    "\nHalfSize: " + globalHalfWorkSize
					+    "\nDepthFlags: " + ((m_rvbDepthFlags  != null) ? m_rvbDepthFlags.getSize() : "null")
					+    "\nPixelRecords: " + ((m_rvbPixelRecords != null) ? m_rvbPixelRecords.getSize() : "null")
					+    "\nL2G: " + ((m_rvbFrustumToOctree != null) ? m_rvbFrustumToOctree.getSize() : "null")
					+    "\nVolParams: " + ((getDemoMan().getVolParams()     != null) ? getDemoMan().getVolParams().getSize() : "null")
					+    "\nSrcDepth: " + ((rvbSrcDepth      != null) ? rvbSrcDepth.getSize()      : "null")
					+    "\nMatrices: " + getDemoMan().getMatrices().getSize()
					+    "\nW: " + depthW
					+    "\nH: " + depthH
					+    "-----------------------------------" + Rvlog.toString(exFinal.getCause());

			notif.addError(strError);

			// On failure the mask buffer is released.
			m_rvbDepthFlags = getGPUManager().releaseBuffer(m_rvbDepthFlags);
		}

     	Rvlog.logger.debug("OCL flag mask completed.");
		// =============================================================================
		//                      CLEANUP
		// =============================================================================

		getGPUManager().releaseBuffer(rvbSrcDepth);

		return code;
	} // END getFlagMaskOCL


	protected  abstract RvProject     getRelatedProject();

	/**
	 * Debug display of a flag buffer: shows the source depth buffer and a color coded mask.
	 * Made especially for flag buffers, not great at receiving other RGB types of images.
	 *
	 * @param rvbDest flag buffer to display
	 * @param srcDepthBuffer source depth buffer giving the mask dimensions
	 */
	public void drawColorsDebug(final RvBuffer<FloatBuffer> rvbDest,
			final RvDepthBufferPano srcDepthBuffer )
	{

		RvUtilImage.debugImg(srcDepthBuffer.getData(), "SourceDB");

		if ( ! getGPUManager().receiveBuffer(rvbDest, true) )
		{
			return;
		}

		final int depthW = srcDepthBuffer.getWidth();
		final int depthH = srcDepthBuffer.getHeight();
		final BufferedImage  depthMask = new BufferedImage(depthW, depthH, BufferedImage.TYPE_INT_ARGB);

		final FloatBuffer  buffFloat = rvbDest.getBuffer();
		int i;
		float fV;
		int iRow;
		int iCol;

		for ( i = 0 ; i < depthW * depthH ; ++ i )
		{
			fV = buffFloat.get(i);
			iRow = i / depthW;
			iCol = i % depthW;
			// Colors by flag value: 0 is black, +inf is cyan, -inf is red, other positives are
			// green, other negatives are yellow. NaN fails every comparison above and lands on
			// gray, so pink is not reached by these tests.
			if ( fV == 0.0f )
			{
				depthMask.setRGB(iCol, iRow, Color.BLACK.getRGB());
			} else if ( fV == Float.POSITIVE_INFINITY )
			{
				depthMask.setRGB(iCol, iRow, Color.CYAN.getRGB());
			} else if ( fV == Float.NEGATIVE_INFINITY )
			{
				depthMask.setRGB(iCol, iRow, Color.RED.getRGB());
			} else if ( fV > 0.0f )
			{
				depthMask.setRGB(iCol, iRow, Color.GREEN.getRGB());
			} else if ( fV < 0.0f )
			{
				depthMask.setRGB(iCol, iRow, Color.YELLOW.getRGB());
			} else if ( Float.isNaN(fV) )
			{
				depthMask.setRGB(iCol, iRow, Color.GRAY.getRGB());
			} else
			{
				depthMask.setRGB(iCol, iRow, Color.PINK.getRGB());
			}
		}

		RvUtilImage.debugImg(depthMask, "DEMO_MASK");
	} // END drawColorsDebug

	/**
	 * Streams the points of all octrees of the operation to the GPU and flattens them into the pixel records.
	 *
	 * @param opProjection = setup information : what is the location, what to fill and what octrees to use
	 * @param notif = messaging & progress
	 * @param nPixelsToFill = number of pixels to fill
	 * @param imagesToModify = destination images
	 * @return the images with the resulting code, or an invalid result
	 */
	protected final synchronized ProjectionResult projectOctreesToCanvasOCL(final RvProjectionOperation opProjection,
			@NotNull final IRvNotifProgress notif,
			 long nPixelsToFill, ProjectionResult imagesToModify)
	{
		if (!imagesToModify.hasData()) return ProjectionResult.invalid(ErrorCodes.UNPREPARED);
		
	   if (this.m_kernelFlatten == null) {
			getGPUManager().releaseBuffers();
			notif.addError("Project Octree Kernel missing");
        	return ProjectionResult.invalid(ErrorCodes.COMPILE_FAILED);
		}
		
		// estimate the binning of the points to send
		RvOctreeHistogram hist = estimateFractionOfPointsInFrustum(opProjection, nPixelsToFill);
		// Zero estimated points only produces a message. Streaming still runs and may send
		// nothing.
		if( hist.getNumPointsFiltered() == 0) {
			notif.accept(-1f, RvTranslation.getString("RvLocatorDemolitionInfo.noPointsAbove"));
		}

		ByteBuffer buffRecords = m_rvbRecordList.getBuffer();
		// Streaming writes from the start of the record list, and the flusher relies on position 0
		// meaning an empty buffer.
		buffRecords.rewind();

		final AtomicLong numPointsSent = new AtomicLong(0);
		 Supplier<ErrorCodes> cbStreamFlusher = getStreamFlusher(imagesToModify.depth(), notif, hist, buffRecords, numPointsSent);
		/* walk the octrees, streaming their points into the gpu buffer */
		ErrorCodes exitCode = walkAllOctrees(opProjection, cbStreamFlusher);
		if( exitCode != ErrorCodes.SUCCESS)  return ProjectionResult.invalid(exitCode);

	   // ------------------------------------------------------
	   //     CHECK GPU POINT COUNT VS ESTIMATE
	   // ------------------------------------------------------
		if (numPointsSent.get() > hist.getNumPointsFiltered()) {
			notif.addWarning("GPU points sent/estimated mismatch: " + numPointsSent.get() + "/" + hist.getNumPointsFiltered());
		}
		ErrorCodes result =  getDemoMan().isAborting()? ErrorCodes.ABORT: ErrorCodes.SUCCESS;
		return imagesToModify.withCode(result);
	} // END projectOctreesToCanvasOCL

	// ------------------------------------------------------------------------------------------------
  	// 			 POINT STREAMING CALLBACKS
  	// ------------------------------------------------------------------------------------------------
	private final Supplier<ErrorCodes> getStreamFlusher( @NotNull final BufferedImage dbSrc, @NotNull final IRvNotifProgress notif
  									 ,RvOctreeHistogram hist, ByteBuffer buffRecords, AtomicLong numPointsSent)
  	{
	  		return () -> {
	  			if (getDemoMan().isAborting()) return ErrorCodes.ABORT;
	  			
	  			// ====================================================
	  			//     SEND TO GPU
	  			// ====================================================
	  			int pos = buffRecords.position();
	  			// An empty buffer is not sent. This makes the final flush in walkAllOctrees
	  			// harmless when the last node filled the buffer exactly.
	  			if (pos == 0) return ErrorCodes.SUCCESS; // nothing to send
	  			// Each record is 20 bytes, so the write position gives the point count. For
	  			// example, position 6400 means 320 points.
	  			final int numPointsI = pos / 20;
	  			// Rewind before flattening so the next points overwrite from the start. The count
	  			// has already been taken from the position.
	  			buffRecords.rewind();

	  			long iPointsSent = numPointsSent.addAndGet(numPointsI);
	  			// flattenPixels
	  			Rvlog.logger.debug("   GPU flatten " + numPointsI);

	  			// Clamped because the number of points actually sent can exceed the histogram
	  			// estimate, and the estimate can be 0.
	  			float fProg = RvUtil.clamp( 100.0f * iPointsSent / hist.getNumPointsFiltered(), 0.0f, 100.0f);
	  			notif.accept(fProg, iPointsSent + RvTranslation.getString("RvLocatorDemolitionInfo.points"));

	  			Dimension src = new Dimension(dbSrc.getWidth(), dbSrc.getHeight());

	  			// Points from every flush accumulate into the same pixel records. Nothing here
	  			// resets them between flushes or octrees.
	  			return flattenPixels(numPointsI, src, notif);
	  		};
  	} // END getStreamFlusher
  	
  	/** Builds the node callback streaming the points of each visited node into the record buffer.
  	 * @param buffRecords record buffer
  	 * @param cbSendToOCL flushes the record buffer to the GPU
  	 * @param predPoint optional point filter, null streams every point
  	 */ 
  	private final Predicate<RvOctreeNode> getNodeStreamer(ByteBuffer buffRecords, Supplier<ErrorCodes> cbSendToOCL,
  			Predicate<IRvSpatialIndexingRecord> predPoint)   {
  		
		// The cast assumes every visited node is a point cloud octree node.
		return n -> {
			RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n;
				if (predPoint == null) {
					for (IRvSpatialIndexingRecord recPt : node) {
						streamPoint(buffRecords, cbSendToOCL, recPt);
					}
				} else {		
					for (IRvSpatialIndexingRecord  recPt: node) {
						if (predPoint.test( recPt)) {
							streamPoint(buffRecords, cbSendToOCL, recPt);
						}
					}
				}

				// drop cached eigen point cloud, if any
				node.unloadNodeEigenPointCloud();

				// stop iteration if aborting
				return !getDemoMan().isAborting();
			};
  	} // END getNodeStreamer

  /**
   * Writes one point record into the buffer, flushing the buffer to the GPU first when it is full.
   *
   * @param buffRecords record buffer
   * @param cbSendToOCL flushes the record buffer to the GPU
   * @param recPt point to write
   */	
  	private final void streamPoint(ByteBuffer buffRecords, Supplier<ErrorCodes> cbSendToOCL,
  			final IRvSpatialIndexingRecord recPt) {
		int pos = buffRecords.position();
		// Flush when fewer than 20 bytes remain, the size of one record. The buffer capacity is
		// numRecords * 20, so it always fills exactly before a flush and never holds a partial
		// record.
		if (buffRecords.capacity() - pos < 20) {
			// synchronous send
			ErrorCodes code = cbSendToOCL.get();
			if (code != ErrorCodes.SUCCESS) {
				// Abort first so every other isAborting() check stops too. The exception then
				// unwinds out of the octree iteration, which a boolean return alone cannot do from
				// inside the per-point loop.
				getDemoMan().abort();
				String mess = (code ==ErrorCodes.ABORT)? "User aborted during sendToOCL." : "sendToOCL failed/aborted while walking octree: " + code;
				throw new RvOCLException(mess, code);
			}
		}

		try {
			// It is written through the buffer so buffer position increases
			buffRecords
					.putFloat(recPt.getX())
					.putFloat(recPt.getY())
					.putFloat(recPt.getZ())
					.putInt(recPt.getColor())
					.putInt(recPt.getId());
			return;
		} catch (Exception ex) {
			throw new RvOCLException(
					"calculateIndirectionsUsingGPU failed",
					ErrorCodes.CREATE_BUFFERS, ex);
		}
	} // END streamPoint
  	/**
  	 * Builds the node callback that streams only the nodes accepted by the scorer.
  	 * @param scorerOctree node scorer
  	 * @param cbNodeStreamer node streamer
  	 * @return false to stop descending into a node
  	 */ private final Predicate<RvOctreeNode> getPartaker(IRvNodeScorer scorerOctree, Predicate<RvOctreeNode> cbNodeStreamer) {
  		return node -> {
			if (!scorerOctree.test(node)) {
				// Rejected nodes are not streamed, and their subtree is not descended.
				return false; // not a candidate for continuing tree search
			}
			return cbNodeStreamer.test(node) ; // streams the node, false when aborting
		};
	} // END getPartaker
	
   
	private final ErrorCodes walkAllOctrees(RvProjectionOperation opProjection,
											Supplier<ErrorCodes> cbStreamFlusher) {
		ErrorCodes exitCode;
		for (RvOctreeContext octree : opProjection.getOctrees()) {
			// The operation's scorer is expressed in this octree's space, while the GPU matrices
			// below are updated to the same octree.
			IRvNodeScorer scorerOctree = octree.relativize(opProjection.getScorer());
			// Matrices and stations must be current for this octree before any of its points are
			// flushed. Points left from the previous octree were already flushed at the end of its
			// loop pass.
			exitCode = updateLocMatrices(octree);
			if (exitCode != ErrorCodes.SUCCESS) return exitCode;

			exitCode = this.updateLocEyeList(octree.getOctree(), opProjection.getStationID());
			if (exitCode != ErrorCodes.SUCCESS) return exitCode;

			Predicate<RvOctreeNode> cbNodeStreamer  = getNodeStreamer(m_rvbRecordList.getBuffer(),
																	  cbStreamFlusher,
																	  octree.getPointPredicate(null));
			Predicate<RvOctreeNode> cbPartake = null;
			if ( cbNodeStreamer != null) cbPartake = getPartaker(scorerOctree, cbNodeStreamer);  

			if (cbNodeStreamer == null || cbPartake == null) {
				exitCode = ErrorCodes.PROJECTION;
			}  else {
				exitCode = octree.iterateOverNodes(cbPartake); // walks the octree, streaming the accepted nodes
			}
			
			// The walk can end with SUCCESS after an abort, because the node callback only returns
			// false. The abort is turned into an ABORT result here.
			if (exitCode == ErrorCodes.SUCCESS && getDemoMan().isAborting()) {
				exitCode = ErrorCodes.ABORT;
			}
			
			if (exitCode != ErrorCodes.SUCCESS) {
				Rvlog.logger.error("iterateOverNodes failed/aborted.");
				// GPU buffers are released on failure or abort. init must run again before another
				// projection.
				this.releaseBuffers();
				return exitCode;
			}

			// flush any remaining buffered points
			exitCode = cbStreamFlusher.get();
			if (exitCode != ErrorCodes.SUCCESS) {
				Rvlog.logger.error("sendToGPU failed/aborted.");
				return exitCode;
			}
		}
		return ErrorCodes.SUCCESS;
	} // END walkAllOctrees
	
	/**
	 * octree contexts to project: those of the project manager, or, when constructing,
	 * those of the segmentation items currently in the volume manager
	 * @param bConstruct
	 * @return the octree contexts
	 */
	protected final List<RvOctreeContext> getOctreeContexts(boolean bConstruct) {
		if (!bConstruct) {
			RvProjectManager projectManager = RvProjectManager.getCurrent();
			return projectManager.getOctreesContexts();
		}

		List<RvOctreeContext> vContexts = new ArrayList<RvOctreeContext>();
		for (RegionContainer cont : getDemoMan().getContList()) {
			if (cont.getRegion() instanceof RvSegmentationItem item) {
				vContexts.add(item.getOrCreateContext());
			}
		}

		return vContexts;
	} // END getOctreeContexts

	/**
	 * Update the station positions used by the kernels for the given octree.
	 */
	private final ErrorCodes updateLocEyeList(RvPointCloudOctree octree, int iStationID) {
		final RvProject projSource = octree.getProject().getSiteStructure().getProject();
		final RvProject projDest = getRelatedProject();

		// ----------------------------
		// GET LIST OF STATION(S)/GPS
		// ----------------------------
		if (iStationID >= 0) {
			// For an octree from another project, station index 0 is used. For the related
			// project, its own locator id is used. A negative id leaves the stored index
			// unchanged.
			if (projDest != projSource)  {// source is another project
				iStationID = 0;
			} else {
				
				iStationID = getMyLocatorID();

			}
			this.setStationIndex(iStationID);
		}

		if( !getDemoMan().createStationPositions(octree, null, iStationID)) {
			this.m_numStations = 0;
			this.releaseBuffers();
			return ErrorCodes.CREATE_BUFFERS;
		}

		this.m_numStations = getDemoMan().getNumStations();

		// A negative count is rejected. Zero stations passes, and only flattenPixels' own < 0
		// check sees the count.
		if ( this.m_numStations < 0 )
		{
			Rvlog.logger.error("Incomplete station list of size: " + this.m_numStations);
			return ErrorCodes.CREATE_BUFFERS ;
		}

		return ErrorCodes.SUCCESS;
	} // END updateLocEyeList
	
	protected abstract int getMyLocatorID();
	
	/**
	 * @param opProjection = scorer and octrees of the projection
	 * @param nPixelsToFill = number of pixels to fill
	 * @return histogram of the points accepted by the scorer, binned for the requested point count
	 */
	private static  RvOctreeHistogram estimateFractionOfPointsInFrustum(final RvProjectionOperation opProjection, long nPixelsToFill)
	{
		long startTime = System.currentTimeMillis();
		IRvNodeScorer scorer = opProjection.getScorer();
		// Points requested per pixel to fill: 4 for eye-based scoring, 50 otherwise. For example,
		// 1,000,000 pixels with eye-based scoring request 4,000,000 points.
		int iFudgeFactor = (scorer.getScoringMethod() == IRvNodeScorer.ScoringMethod.EYE_BASED) ? 4 : 50; /* points requested per pixel to fill */

		List<RvOctreeContext> vOctrees = opProjection.getOctrees();
		long nPointsRequested = nPixelsToFill * iFudgeFactor;
		RvOctreeHistogram hist = new RvOctreeHistogram(BIN_COUNT, vOctrees);
		hist.compute(scorer);
		long endTime = System.currentTimeMillis();

		// With no accepted points, the histogram is returned without computing a bin. Callers then
		// see zero filtered points.
		if ( hist.getNumPointsAccepted() == 0 ) {
			Rvlog.logger.error( "No points in frustum for histogram." );
			return hist;
		}

		hist.computeBinFromTop(nPointsRequested);
		/* ------------------------------------------------------
		 *     ROOT COUNT (NOT CONSIDERED VISIBLE)
		 * ------------------------------------------------------*/
		double numPointsInRoots = 1;
		
		for (RvOctreeContext octree1 : vOctrees) {
			var startNodePCO = (RvPointCloudOctreeNode) octree1.getStartNode();
			numPointsInRoots += startNodePCO.getNbEigenAndDescendantPoints();
		}
		final double percentOfVisible = 100.0f *  hist.getNumPointsFiltered() / numPointsInRoots;  
		 Rvlog.logger.info( String.format( "%s: (%.1fM / %.1fM) %.1f%% passed threshold>=%.2f, %.1fM are visible... %dms spent guesstimating"
		 									, scorer.getScoringMethod(),
		 									hist.getNumPointsFiltered() / 1e6,
		 									numPointsInRoots / 1e6,
		 									percentOfVisible,
		 									hist.getBinF(),
		 									hist.getNumPointsAccepted() / 1e6,
		 									(endTime - startTime)) );

		return hist;
	} // END estimateFractionOfPointsInFrustum

	@Deprecated
	public abstract boolean isVirtual(); 

	/**
	 * Draws the pixel records into the depth buffer and image patch
	 *
	 * @param imgDB   = destination depth buffer
	 * @param imagePatch   = destination image
	 * @param notif   = messaging & progress
	 * @return SUCCESS if fully completed
	 */
	protected final synchronized ErrorCodes drawPixelRecords(BufferedImage imgDB, BufferedImage imagePatch,
			@NotNull IRvNotifProgress notif)
	{

		String strError;
		ErrorCodes exitCode = ErrorCodes.UNPREPARED;

		strError = "";

		if (getDemoMan() == null) {
			strError = "NULL Demolition manager";
		} else if (getDemoMan().isAborting()) {
			strError = "User aborted";
			exitCode = ErrorCodes.ABORT;
		} else if (imgDB == null) {
			strError = "NULL depthBuffer";
		} else if (imagePatch == null) {
			strError = "NULL imagePatch";
		} else if (this.m_rvbPixelRecords == null) {
			strError = "NULL PixelRecords";
		} else if (this.m_rvbDepthFlags == null) {
			strError = "NULL DepthFlags";
		} else if (this.m_rvbFrustumToOctree == null) {
			strError = "NULL LocToGlobal";
		} else if (getDemoMan().getDrawParamBuff() == null) {
			strError = "NULL DrawParams";
		} else if (getDemoMan().getDBQuality() == null) {
			strError = "NULL DB Quality";
		} else if (this.isVirtual() != (this.getStationIndex() == -1)) {
			strError = "Invalid m_stationIndex=" + this.getStationIndex();
		} else {
			exitCode = ErrorCodes.SUCCESS;
		}

		if (exitCode != ErrorCodes.SUCCESS) {
			notif.addError("drawPixelRecords not prepared: " + strError);
			return exitCode;
		}

		RvKernel knlDrawPixelRecords = null;
		RvBuffer<IntBuffer> rvbDepth = null;
		RvBuffer<IntBuffer> rvbImage = null;
		

		// ---------------------------
		// KERNELS AND BUFFERS
		// ---------------------------

		final int destDepthW    = imgDB.getWidth();
		final int destDepthH    = imgDB.getHeight();

		knlDrawPixelRecords = getGPUManager().getKernel("drawPixelRecords");
		if (knlDrawPixelRecords == null) {
			notif.addError("knlDrawPixelRecords is NULL");
			exitCode = ErrorCodes.COMPILE_FAILED;
		}

		// ---------------------------
		// GPU OBJECTS
		// ---------------------------

		final int canvasSize =  destDepthW * destDepthH;
		// Rounded up for the kernel, so the work size may exceed the pixel count.
		final int canvasWorkSize = getGPUManager().correctGlobalSize(knlDrawPixelRecords, canvasSize);

		try
		{
			// memory-heavy!!!
			rvbDepth = getGPUManager().createIntBuffer(canvasSize,
											CLType.CL_UCHAR, // 4 separate bytes: r,g,b,a
											4,
											CLMemory.Mem.WRITE_ONLY);
			rvbImage = getGPUManager().createIntBuffer(canvasSize,
											CLType.CL_UCHAR, // 4 separate bytes: r,g,b,a
											4,
											CLMemory.Mem.WRITE_ONLY);
		} catch(final Exception ex) {
			notif.addError("drawPixelRecords() allocation failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			exitCode = ErrorCodes.CREATE_BUFFERS;
		}

		if ( exitCode == ErrorCodes.SUCCESS )
		{
			try
			{
				notif.addInfo("Drawing pixel records...");
				knlDrawPixelRecords.rewind();
				//**** ARGUMENT ORDER MATTERS! ****
				knlDrawPixelRecords.putArg(rvbDepth)
						.putArg(rvbImage)
						.putArg(m_rvbPixelRecords)
						.putArg(this.m_rvbDepthFlags)
						.putArg(this.m_rvbFrustumToOctree)
						.putArg(destDepthW)
						.putArg(destDepthH)
						.putArg(getDemoMan().getDrawParamBuff())
						.putArg(getDemoMan().getDBQuality())
						.putArg(getStationIndex());

				knlDrawPixelRecords.runKernel(0,
						canvasWorkSize,
						0);

			} catch(final Exception ex) {
				strError = "kernel knlDrawPixelRecords failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex) +
						"\ncanvasWorkSize: " + canvasWorkSize +
						"\nDB: " + rvbDepth.getSize() +
						"\nPhoto: " + rvbImage.getSize() +
						"\nPixelRecrods: " + this.m_rvbPixelRecords.getSize() +
						"\nFlags" + this.m_rvbDepthFlags.getSize() +
						"\nL2G: " + this.m_rvbFrustumToOctree.getSize() +
						"\nW:" + destDepthW +
						"\nH:" + destDepthH +
						"\nDrawParams: " + getDemoMan().getDrawParamBuff().getSize() +
						"\nDB Quality: " + getDemoMan().getDBQuality().getSize() +
						"\nStation Index: " + getStationIndex();

				notif.addError(strError  + "\n\tSee logs for details.");
				notif.addException(ex);
				exitCode = ErrorCodes.OCL_KERNEL_ERROR;
			}
		}

		if (  exitCode == ErrorCodes.SUCCESS )
		{
			Rvlog.logger.debug("Copying result patches from GPU.");
			// Copy the patches back to java
			try {
				if ( imgDB == null ) Rvlog.logger.error("Depth buffer is missing!");
				notif.addInfo("Downloading destination canvases...");
				getGPUManager().downloadImageBuffer(imgDB, rvbDepth);
				getGPUManager().downloadImageBuffer(imagePatch, rvbImage);


			} catch(final Exception ex) {
				notif.addError("downloadImageBuffer failed: " + ex.getMessage() + "\n" + Rvlog.toString(ex));
				exitCode = ErrorCodes.DL_BUFFERS;
			}
		}

		// Released on every path, including kernel or download failure.
		getGPUManager().releaseBuffer(rvbDepth);
		getGPUManager().releaseBuffer(rvbImage);

		return exitCode;
	} // END drawPixelRecords


	/**
	 * Fills the blank pixels of an image from their neighbors using OpenCL.
	 * @param depthBuffer depth buffer of the image
	 * @param imageBuffer image to fill
	 * @param srcImageMargin margin of the source image
	 */
	private final void fillBlankPixelsUsingGPU(BufferedImage depthBuffer, BufferedImage imageBuffer, int srcImageMargin) {
		final RvGPUManager hGPUManager = RvGPUManager.getInstance();
		int destDepthW;
		int destDepthH;
		RvKernel kernelSmudge;
		int globalWorkSize;

		RvBuffer<IntBuffer> rvbDest = null;
		RvBuffer<ByteBuffer> rvbSrcMask = null;

		destDepthW = imageBuffer.getWidth();
		destDepthH = imageBuffer.getHeight();

		kernelSmudge = hGPUManager.getKernel("fillBlankPixelsFromNeighbors");
		globalWorkSize = hGPUManager.correctGlobalSize(kernelSmudge, destDepthW * destDepthH);

		try { // We know it's an integer buffer
			rvbDest = getGPUManager().uploadImageBuffer(imageBuffer, CLMemory.Mem.READ_WRITE);
			// The mask has one byte per work item, which is at least the pixel count. Only the
			// first capacity-of-image entries are filled below.
			rvbSrcMask = hGPUManager.createByteBuffer(
					globalWorkSize,
					CLType.CL_CHAR, // integer array
					1, // 1 number per pixel
					CLMemory.Mem.READ_ONLY);
		} catch (Exception ex) {
			Rvlog.logger.error("fillBlankPixelsUsingGPU allocation failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			getGPUManager().releaseBuffer(rvbDest);
			getGPUManager().releaseBuffer(rvbSrcMask);
			return;
		}

		// Populate source mask: 1 where the pixel has data
		{
			IntBuffer destBuff = rvbDest.getBuffer();
			ByteBuffer srcMaskBuff = rvbSrcMask.getBuffer();
			try {
				// Relies on both buffers starting at position 0. Each get and put advances them by
				// one pixel.
				for (int i = 0; i < destBuff.capacity(); i++) {
					// A pixel value of exactly 0 counts as blank, and any other value counts as
					// having data.
					srcMaskBuff.put( (byte) (destBuff.get() == 0 ? 0 : 1) );
				}

				if (!hGPUManager.sendBuffer(rvbSrcMask, false)) {
					throw new Exception("sendBuffer of SrcMask failed.");
				}
			} catch (Exception ex) {
				Rvlog.logger.error("destCLBuff write failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
				return;
			}
		}

		try {
			kernelSmudge.rewind();
			kernelSmudge.putArg(rvbDest)
				.putArg(rvbSrcMask)
				.putArg(destDepthW)
				.putArg(destDepthH)
				.putArg(s_blankPixelsSearchRange)
				.putArg(s_ratioNoInfoNeighborsMaxAllowed)
				.putArg(s_ratioNoInfoNeighborsDelete);

			kernelSmudge.runKernel(0, globalWorkSize, 0);
			// Writes the filled pixels back into the same image passed in.
			getGPUManager().downloadImageBuffer(imageBuffer, rvbDest);
			
		} catch (Exception ex) {
			Rvlog.logger.error("putArg failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			return;
		}
		
		getGPUManager().releaseBuffer(rvbSrcMask);
		getGPUManager().releaseBuffer(rvbDest);
	} // END fillBlankPixelsUsingGPU


}// END RvProjector
