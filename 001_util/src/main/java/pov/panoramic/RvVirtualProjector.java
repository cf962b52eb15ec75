package pov.panoramic;

import app.project.RvProject;

import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;

import gpu.computing.CLType;
import gpu.computing.RvGPUManager;
import gpu.computing.RvKernel;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Objects;

import notifications.IRvNotifProgress;

import octree.RvEyeBasedNodeScorer;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;

import util.RvTranslation;
import util.gen.RvUtil;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/**
 * Inserts one or more Virtual Rendered images (RV item) into the demolition, using their
 * FrustumToCommon matrix.
 *
 */
public class RvVirtualProjector
      extends RvProjector
{
	/**
	 * Default name and image type for virtual renders; no use of them appears inside this class.
	 */
	public static final String DEF_VIRTUAL_NAME        = "VIRTUAL";
	public static final ImageFileExt DEF_VIRTUAL_TYPE  = ImageFileExt.PNG;

	/**
	 * Project being demolished is tied to my project.
	 */
	@NotNull
	private RvProject m_project;


	/**
	 * The frustum matrix may be null here; the project must not be, and a null one throws at once
	 * with the message given.
	 */
	public RvVirtualProjector(@Nullable Matrices.Mat4d matFrustumToCommon,
	                          @NotNull RvProject project) {
		m_project = Objects.requireNonNull(project,"Null project for virtual station builder");
		setMatFrustumToCommon(matFrustumToCommon);
	}


	@Override
	public boolean isVirtual() { return true; }



	/**
	 * Prepare an empty IRGB and DepthBuffer Patch pair that can be used for demolition.
	 *
	 * @param res    Size of the image and depth buffer to generate, default size if null.
	 * @return New pair.
	 */
	@NotNull
	public ProjectionResult createVirtualCanvasses(RvDepthBuffer.ImageSize res) {
		// A null resolution falls back to the default size, so callers can pass null without
		// checking.
		if ( res == null ) { res = RvDepthBuffer.ImageSize.defaultDim; }
		BufferedImage imgIRGB = new BufferedImage(res.getWidth(),res.getHeight(),BufferedImage.TYPE_INT_ARGB);
		// The depth image copies the size and pixel type of the colour image, so both canvasses
		// always share dimensions.
		BufferedImage depth = RvUtilImage.getSameSizedImage(imgIRGB,true,imgIRGB.getType());
		return new ProjectionResult(imgIRGB, depth, null, ErrorCodes.SUCCESS);
	}


	/**
	 * Needs Common Frustum matrix to work, using that, will extract the geometries for it from the surveys and generate an image matching
	 * the virtual camera specified.
	 *
	 * @param matFrustumToCommon Common Matrix of the viewpoint to create the image.
	 * @param res                expected Resolution of the Virtual RV camera.
	 * @param notif Notification callbacks.
	 * @return New pair.
	 */
	public @NotNull synchronized
	ProjectionResult
	virtualFromOctree(Matrices.Mat4d matFrustumToCommon, RvDepthBuffer.ImageSize res, @NotNull IRvNotifProgress notif) {
		// Start time for the debug log of total duration, written only on success.
		long timeStart = System.currentTimeMillis();
		// A null matrix becomes identity, so the eye sits at the common origin.
		if ( matFrustumToCommon == null ) {
			matFrustumToCommon = new Matrices.Mat4d();
			matFrustumToCommon.setIdentity();
		}
		//General Objects:
		ProjectionResult workingData = createVirtualCanvasses(res);
		notif.accept(0f, RvTranslation.getString("RvLocatorDemolitionInfo.preparingKernel"));
		// init() allocates the record buffers and compiles the kernels; it must run before the
		// canvas size and global work size are read below.
		workingData = init(matFrustumToCommon, workingData);
		Dimension dims = workingData.getDepthDimensions();
		int iCanvasSize   = dims.width * dims.height;
		// The global size is rounded by the GPU manager for the flatten kernel, so it can be
		// larger than the number of pixels; the kernel receives iCanvasSize to know the real
		// count.
		int globalWorkSize = getGPUManager().correctGlobalSize(m_kernelFlatten, iCanvasSize);

		// This check comes after getDepthDimensions() and correctGlobalSize(), so those two calls
		// run even when init failed.
		if ( !workingData.isSuccess() ) {
			releaseBuffers();
			return ProjectionResult.invalid( workingData.code() );
		}

		try {
			//Create 1-float flags used to track if there's any overwrite by a thread.
			m_rvbDepthFlags = getGPUManager().createFloatBuffer(
					1, CLType.CL_FLOAT,
					1, CLMemory.Mem.READ_WRITE);

			//Initialize all records to MAXFLOAT and set count to zero:
			RvKernel kernelInitRecordCanvas = getGPUManager().getKernel("initRecordCanvas");
			// Arguments are set again from index zero on each run, because the kernel object is
			// shared and may still hold arguments from an earlier call.
			kernelInitRecordCanvas.rewind();
			kernelInitRecordCanvas.putArg(m_rvbPixelRecords)
		                      .putArg(iCanvasSize);
			kernelInitRecordCanvas.runKernel(0,globalWorkSize,0);

			//Early loss of GPU/OpenCL abort (in case RAM is required for other purpose):
			if ( m_rvbDepthFlags == null ) {
				releaseBuffers();
				return ProjectionResult.invalid( ErrorCodes.ABORT );
			}

			//Eye position of the viewpoint in common coordinates:
			Points.Point3d eyeCommon = new Points.Point3d(
					matFrustumToCommon.m03,
					matFrustumToCommon.m13,
					matFrustumToCommon.m23);
			// -1 is passed through to RvProjectionOperation as the run type.
			int iOctreeRunType = -1;//eOctree_Chamber
			//Create Node scorer like in OcclusionOctreeNavigator:
			RvEyeBasedNodeScorer scorerCommon = new RvEyeBasedNodeScorer(
					eyeCommon,  //eyepoint value.
					null,
					getPixelSize1MeterAway());

			//Now we can extract the Operation Object, or use it directly:
			notif.accept(10f, RvTranslation.getString("RvLocatorDemolitionInfo.flattening"));

			//try to get the same amount of items in chamber as does a depth screen:
			Points.Point2d fov = scorerCommon.getFOV();
			// Angular size of one pixel, taken from its size one meter away. For example, 0.001 m
			// gives about 0.001 rad.
			double thetaPixel = Math.atan(getPixelSize1MeterAway());
			// Point budget as pixel count of the field of view. For example, a FOV of 1.0 x 0.5
			// rad at 0.001 rad per pixel gives 1000 x 500 = 500000 points.
			long numPoints = (long)(fov.x / thetaPixel * fov.y / thetaPixel);

			RvProjectionOperation opProjection = new RvProjectionOperation(
					scorerCommon,
					getOctreeContexts(false),
					iOctreeRunType);

			//Run it directly, all in one go:
			IRvNotifProgress notifSub = notif.createSub(
					(fProg,s) -> {
						// Maps sub-progress 0..100 into 10..80 of the overall bar (0.7*100+10 =
						// 80). A null progress is passed on as null so only the text updates.
						Float fProgNew = fProg == null ? null : 0.7f * fProg + 10f;
						notif.accept(fProgNew,s);
					});
			workingData = projectOctreesToCanvasOCL(opProjection,notifSub,numPoints,workingData);
		} catch ( Exception ex ) {
			// Any failure while initialising, projecting or running kernels ends up here and is
			// reported as a kernel error. The buffers are still released below.
			Rvlog.logger.error("kernelInitRecordCanvas failed. "+ex.getMessage()+"\n"+Rvlog.toString(ex));
			workingData = ProjectionResult.invalid( ErrorCodes.OCL_KERNEL_ERROR );
		}



		// This progress step is sent even when an earlier step failed.
		notif.accept(80f, RvTranslation.getString("RvLocatorDemolitionInfo.tournament"));
		//Flatten pixelrecords to depth patch-image:
		if ( workingData.isSuccess() ) {
			BufferedImage dbPatch = workingData.depth();
			BufferedImage irgb = workingData.irgb();
			// Resolves the per-pixel records into the depth and colour images; its code replaces
			// the success code.
			ErrorCodes result = drawPixelRecords(dbPatch, irgb, notif);
			workingData = workingData.withCode(result);
		}



		//Clean up all on OCL as well:
		releaseBuffers();



		if ( workingData.isSuccess() ) {
			long timeEnd = System.currentTimeMillis();
			Rvlog.logger.debug(String.format("Virtual station completed in %.1fs.",
			                                 (timeEnd - timeStart) / 1000f));
			notif.accept(100f, RvTranslation.getString("RvLocatorDemolitionInfo.done"));
		} else {
			// Failure is reported only through the notifier and the returned code; no exception
			// leaves this method.
			notif.addError("virtualFromOctree failed.");
		}

		return workingData;
	}


	@Override
	@NotNull
	protected ProjectionResult

	init(@Nullable Matrices.Mat4d matFrustumToCommon,
	     @NotNull ProjectionResult workingData) {
		setMatFrustumToCommon(matFrustumToCommon);
		// A forced recompile drops the cached program, so compileProgram below builds it again.
		if ( RvGPUManager.isRecompileForced() )
			getGPUManager().releaseProgram();

		// Logged at error level, so the allocation total shows even when debug logging is off.
		Rvlog.logger.error("OCL memory allocated currently: "+
		                   RvUtil.readableByteSize(getGPUManager().getAllocatedBytes()));

		CLProgram program = getGPUManager().compileProgram("ClashDemo");
		if ( program==null ) {
			Rvlog.logger.error("ClashDemo program failed to compile.");
			return workingData.withCode(ErrorCodes.COMPILE_FAILED);
		}

		m_kernelFlatten = this.getGPUManager().getKernel("flattenPixelRecords");
		if ( m_kernelFlatten ==null ) {
			Rvlog.logger.error("flattenPixelRecords kernel NOT found!");
			return workingData.withCode(ErrorCodes.COMPILE_FAILED);
		}

		//Create matrix for frustum/camera:
		if ( !getDemoMan().createMatrixBuffer() )
			return workingData.withCode(ErrorCodes.CREATE_BUFFERS);

		//Upload draw params, and set up source buffer:
		if ( !getDemoMan().uploadOCLDrawParams(getDemoMan().getActiveCampProjType()) )
			return workingData.withCode(ErrorCodes.CREATE_BUFFERS);

		BufferedImage dbDest = workingData.depth();
		if ( dbDest == null ) {
			Rvlog.logger.error("Demolition init: Depth buffer doesn't exist.");
			return workingData.withCode(ErrorCodes.UNPREPARED);
		}
		//TODO this is to be sure it's squarish, but the aspect ratio of the scan is the atancon() ratio (2x1 for equidistant) !!!
		setPixelSize1MeterAway(dbDest.getWidth());
		int canvasSize = dbDest.getWidth()*dbDest.getHeight();
		if ( canvasSize <= 0 ) {
			Rvlog.logger.error("Demolition init: Invalid Depth patch.");
			return workingData.withCode(ErrorCodes.UNPREPARED);
		}

		//Figure out how many records fit in one GPU memory buffer (20 bytes per record):
		int allocBytes = (int) Math.min(getGPUManager().getDevice().getMaxMemAllocSize()/4f, 2.6786182E08f);
		int numRecords = allocBytes / 20;
		//round up to chunk size multiples (chunk size=kernel global size):
		int numChunks = getGPUManager().correctGlobalSize(m_kernelFlatten, numRecords/m_chunkSize);
		numRecords = numChunks * m_chunkSize;
		try {
			m_rvbRecordList   = getGPUManager().createStructBuffer(numRecords, 20, CLMemory.Mem.READ_ONLY);
			//This one is just big enough so we can keep the end average color of the pixel record:
			m_rvbPixelRecords = getGPUManager().createStructBuffer(canvasSize, 28, CLMemory.Mem.READ_WRITE);

			Rvlog.logger.debug("OCL memory allocated so far: "+
			                   RvUtil.readableByteSize(getGPUManager().getAllocatedBytes()));
		} catch ( Exception ex ) {
			Rvlog.logger.error("Demolition init() allocation failed. "+ex.getMessage()+
			                   "\ncanvas: "+canvasSize+
			                   "\nallocBytes: "+allocBytes+
			                   "\nnumRecords: "+numRecords+
			                   "\nnumChunks: "+numChunks);
			Rvlog.logger.error(Rvlog.toString(ex));
			return workingData.withCode(ErrorCodes.CREATE_BUFFERS);
		}

		//Matrices not used, but useful to create fake empty ones sometimes, or switching them off:
		try {
			// A null matrix makes an empty placeholder buffer, so kernels always receive a valid
			// buffer argument.
			m_rvbFrustumToOctree = getGPUManager().createMatrixBuffer((Matrices.Mat4f) null);//Placeholding an empty value is better than NULL
			m_rvbOctreeToFrustum = getGPUManager().createMatrixBuffer((Matrices.Mat4f) null);//Placeholding an empty value is better than NULL
		} catch (RvGPUManager.RVBuffException e) {
			Rvlog.logger.error("createMatrixBuffer failed: "+e.getMessage()+"\nCould not allocate empty IDENTITY placeholders.");
			Rvlog.logger.error(Rvlog.toString(e));
			return workingData.withCode(ErrorCodes.CREATE_BUFFERS);
		}
		// A requested abort is checked only after all allocations, so the buffers exist and the
		// caller still releases them.
		if ( getDemoMan().isAborting() ) { return workingData.withCode(ErrorCodes.ABORT); }
		return workingData.withCode(ErrorCodes.SUCCESS);
	}



	@NotNull
	@Override
	public RvProject getRelatedProject() {
		return m_project;
	}


	/*
	 This Locator isn't registered in any RvProject container, so it doesn't have any ID index.
	 Using 0 as index for it (first one if have list).
	 * @return myLocatorID used the describe the set locator Surveys used.
	 */
	@Override
	protected int getMyLocatorID() {
		// Fixed index 0, because this projector has no place in any project's locator list.
		return 0;
	}

}
