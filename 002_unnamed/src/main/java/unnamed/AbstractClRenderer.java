package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import demolition.RvDemoManager;
import demolition.RvDemoManager.OctreeProjectionType;
import resource.RvDepthBufferPano;

import gpu.computing.RvGPUManager.RVBuffException;
import gpu.computing.RvGPUManager;
import gpu.computing.RvKernel;
import gpu.computing.CLType;
import gpu.computing.RvBuffer;
import pov.RvOCLException;
import pov.panoramic.ErrorCodes;
import notifications.IRvNotifProgress;
import octree.IRvNodeScorer;
import octree.RvOctreeContext;
import octree.RvOctreeHistogram;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import io.project.IRvProject;
import lorranix.RegionContainer;
import tag.object.RvSegmentationItem;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;

import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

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

/**
 * An abstract class for rendering scenes using the OpenCL framework.
 *
 */
public abstract class AbstractClRenderer {

	/** The channel count passed to the mask conversion kernel. */
	private static final int channelCount = 3;

	/** The lower threshold passed to the mask conversion kernel. */
	private static final float lowerThreshold = 0.5f;

	/** The upper threshold passed to the mask conversion kernel. */
	private static final float upperThreshold = 0.9f;

	/** The number of samples a sample set is created with. */
	private static final int defaultSampleCount = 50;

	/** The rasterization surface itself */
	@NotNull
	private final RvGPUManager context;

	/** The rendered scene */
	@NotNull
	private final RvDemoManager scene;

	/** A transformation applied to stored points */
	@Nullable
	private Mat4d viewTransform;

	private double viewScale;

	/** An index identifying the LOD to be used */
	private int qualityLevel = -10;

	/**
	 * The resulting mask buffer, used for discerning foreground from background.
	 * Stores a scalar factor for each pixel.
	 */
	protected RvBuffer<FloatBuffer> maskBuffer;

	/** Storage for the mapping between pixels and the point cloud */
	protected RvBuffer<ByteBuffer> labelBuffer;

	/** An OpenCL input buffer used for transmitting data to the rendering kernel */
	protected RvBuffer<ByteBuffer> inputBuffer;

	/**
	 * Contains unfiltered depth map samples of the scene according to the
	 * current reference camera.
	 */
	protected RvBuffer<FloatBuffer> distanceBuffer;

	/** Contains masked depth map samples of the scene according to the current reference camera. */
	protected RvBuffer<FloatBuffer> auxBuffer;

	/** The number of OpenCL threads used per workgroup */
	protected int groupSize = 16;

	/** An index of the last opened Scene layer */
	private int layerIndex = 0;

	/** The processed point clouds */
	protected List<RenderInput> items = new ArrayList<>();

	/** The active rasterization kernel */
	protected RvKernel kernel;

	/** Strings decoded once at class initialization */
	private static final String[] strings;

	static {
		String[] decoded = new String[144];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int partLength = 25;
		int index = -1;
		int key = 66;
		boolean lastBlock = false;
		while (true) {
			index++;
			char[] chars = data.substring(index, index + partLength).toCharArray();
			int pos = 0;
			do {
				int mask;
				switch (pos % 7) {
					case 0:
						mask = 9;
						break;
					case 1:
						mask = 118;
						break;
					case 2:
						mask = 10;
						break;
					case 3:
						mask = 50;
						break;
					case 4:
						mask = 7;
						break;
					case 5:
						mask = 119;
						break;
					default:
						mask = 12;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
				pos++;
			} while (pos < chars.length);
			decoded[count++] = new String(chars).intern();
			index += partLength;
			if (index < dataLength) {
				// the next part length is stored in front of each part
				partLength = data.charAt(index);
			} else if (lastBlock) {
				break;
			} else {
				data = "";
				dataLength = data.length();
				partLength = 4;
				index = -1;
				key = 48;
				lastBlock = true;
			}
		}
		strings = decoded;
	}

	public RvGPUManager getContext() {
		return context;
	}

	public RvDemoManager getScene() {
		return scene;
	}

	public double getViewScale() {
		return viewScale;
	}

	@Nullable
	public Mat4d getViewTransform() {
		return viewTransform;
	}

	public void setViewTransform(@Nullable Mat4d viewTransform) {
		this.viewTransform = viewTransform;
	}

	public int getQualityLevel() {
		return qualityLevel;
	}

	public void setQualityLevel(int qualityLevel) {
		this.qualityLevel = qualityLevel;
	}

	public List<RenderInput> getItems() {
		return items;
	}

	/**
	 * Creates the renderer for the current context and scene.
	 */
	protected AbstractClRenderer() {
		this.context = Objects.requireNonNull(RvGPUManager.getInstance());
		this.scene = Objects.requireNonNull(RvDemoManager.getInstance());
	}

	/**
	 * Clears up any stored scene data and rendering information.
	 */
	protected void reset() {
		releaseBuffers();
	}

	/**
	 * Clears up any scene data kept in memory
	 */
	protected void releaseBuffers() {
		distanceBuffer = getContext().releaseBuffer(distanceBuffer);
		auxBuffer = getContext().releaseBuffer(auxBuffer);
		releaseInputBuffer();
		labelBuffer = getContext().releaseBuffer(labelBuffer);
		maskBuffer = getContext().releaseBuffer(maskBuffer);
	}

	/**
	 * Clears up any input data kept in memory
	 */
	protected void releaseInputBuffer() {
		inputBuffer = getContext().releaseBuffer(inputBuffer);
	}

	/**
	 * Prepares the kernel and buffers for rendering with the provided transform.
	 *
	 * @param depthImage the render result providing the depth image
	 * @param transform  a transformation applied to stored point coordinates
	 * @return the outcome status
	 */
	@NotNull
	protected RenderResult prepare(@Nullable final Mat4d transform, @NotNull RenderResult depthImage) {
		setViewTransform(transform);
		if (RvGPUManager.isRecompileForced()) {
			getContext().releaseProgram();
		}
		Log.Logger2.error(strings[11] + RvUtil.readableByteSize(getContext().getAllocatedBytes()));
		CLProgram prog = getContext().compileProgram(strings[84]);
		if (prog == null) {
			Log.Logger2.error(strings[27]);
			return RenderResult.empty(ErrorCodes.COMPILE_FAILED);
		}

		kernel = getContext().getKernel(strings[50]);
		if (kernel == null) {
			Log.Logger2.error(strings[138]);
			return RenderResult.empty(ErrorCodes.COMPILE_FAILED);
		}

		if (!getScene().createMatrixBuffer()) {
			return RenderResult.empty(ErrorCodes.CREATE_BUFFERS);
		}
		if (!getScene().uploadOCLDrawParams(getScene().getActiveCampProjType())) {
			return RenderResult.empty(ErrorCodes.CREATE_BUFFERS);
		}
		final BufferedImage depthBuffer = depthImage.depth();
		if (depthBuffer == null) {
			Log.Logger2.error(strings[25]);
			return RenderResult.empty(ErrorCodes.UNPREPARED);
		}
		updateViewScale(depthBuffer.getWidth());

		int length = depthBuffer.getWidth() * depthBuffer.getHeight();
		if (length <= 0) {
			Log.Logger2.error(strings[3]);
			return RenderResult.empty(ErrorCodes.UNPREPARED);
		}

		// the byte size of a single allocation, capped
		int bufferSize = (int) Math.min(getContext().getDevice().getMaxMemAllocSize() / 4.0f, 2.6786182E08f);
		// the number of points processed concurrently
		int batchLimit = (bufferSize / (3 * Float.BYTES + 2 * Integer.BYTES)) / this.groupSize;
		int batchCount = getContext().correctGlobalSize(kernel, batchLimit);
		int batchSize = batchCount * this.groupSize;
		try {
			this.inputBuffer = getContext().createStructBuffer(batchSize, 3 * Float.BYTES + 2 * Integer.BYTES,
					new CLMemory.Mem[]{CLMemory.Mem.READ_ONLY});
			this.labelBuffer = getContext().createStructBuffer(length, 28, new CLMemory.Mem[]{CLMemory.Mem.READ_WRITE});

			Log.Logger2.debug(strings[36] + RvUtil.readableByteSize(getContext().getAllocatedBytes()));
		} catch (Exception ex) {
			Log.Logger2.error(strings[99] + (ex.getMessage()) + strings[28] + length + strings[130] + (bufferSize)
					+ strings[135] + batchSize + strings[89] + batchCount);
			Log.Logger2.error(Log.stackTrace(ex));
			return RenderResult.empty(ErrorCodes.CREATE_BUFFERS);
		}
		try {
			this.distanceBuffer = getContext().createMatrixBuffer((Mat4f) null);
			this.auxBuffer = getContext().createMatrixBuffer((Mat4f) null);
		} catch (RVBuffException ex) {
			Log.Logger2.error(strings[61] + (ex.getMessage()) + strings[96]);
			Log.Logger2.error(Log.stackTrace(ex));
			return RenderResult.empty(ErrorCodes.CREATE_BUFFERS);
		}

		return getScene().isAborting() ? RenderResult.empty(ErrorCodes.ABORT) :
			depthImage.withCode(ErrorCodes.SUCCESS);
	}

	/** Uploads the matrices of the supplied point cache */
	private ErrorCodes runPass(final RvOctreeContext pass) {
		return runPassWith(pass.getProject(), pass.getMatrixDataToDest());
	}

	private ErrorCodes runPassWith(IRvProject structure, final Mat4d transform) {
		Mat4f matrices = new Mat4f(RvMatrixTransformation.prod(new Mat4d[]{transform, structure.getMatCommonToData(false), getViewTransform()}));
		return runMatrices(matrices);
	}

	/**
	 * Uploads the supplied transformation matrices and their inverse to the distance and aux buffers
	 *
	 * @param matrices the transformation and projection matrices applied to all points
	 * @return the outcome status
	 */
	private ErrorCodes runMatrices(Mat4f matrices) {
		Mat4f inverse = null;
		try {
			inverse = RvMatrixTransformation.invert(matrices);
			getContext().overwriteMatrixBuffer(distanceBuffer, matrices);
			getContext().overwriteMatrixBuffer(auxBuffer, inverse);
			if (!getContext().sendBuffer(distanceBuffer, false)) {
				throw new RvOCLException(strings[133], ErrorCodes.EXCEPTION);
			}
			if (!getContext().sendBuffer(auxBuffer, false)) {
				throw new RvOCLException(strings[5], ErrorCodes.EXCEPTION);
			}
		} catch (Exception ex) {
			Log.Logger2.error(strings[62] + (ex.getMessage()) + strings[114] + getViewTransform() + strings[55] + (inverse)
					+ strings[125] + distanceBuffer + strings[29] + (auxBuffer));
			Log.Logger2.error(Log.stackTrace(ex));
			return ErrorCodes.CREATE_BUFFERS;
		}
		return ErrorCodes.SUCCESS;
	}

	/**
	 * Returns the horizontal tangent angle of a full circle segmented into a supplied number of equal steps
	 */
	public static float tanHalfAngle(int viewSegmentCount) {
		return (float) (2 * Math.tan((2 * Math.PI) / viewSegmentCount / 2));
	}

	/**
	 * Updates the image plane scale to correspond to the chosen projection type and image width.
	 */
	public double updateViewScale(int width) {
		viewScale = tanHalfAngle(width);
		final OctreeProjectionType mode = getScene().getActiveCampProjType();
		// unity factor is assumed if renderer mode is unset
		if (mode != null) {
			viewScale = getViewScale() / getScene().getDrawParams(mode).getDensity();
		}
		return getViewScale();
	}

	/** Creates a region filter used to determine which points are within the render area, if any. */
	protected static AbstractThresholdFilter createBounds(Region bounds, Point3d eyePoint, double viewScale) {
		if (bounds instanceof ProjectItem region) {
			SceneBox aabb = region.getBounds();

			if (!SceneBox.isValid(aabb)) {
				return null;
			}

			Point3d bbCenter = new Point3d(aabb.getCenter());
			Mat4d pointMatrix = region.getProject().getTransform(false);
			if (pointMatrix != null) {
				pointMatrix.transform(bbCenter);
			}

			Vector3d viewVec = ViewUtils.direction(eyePoint, bbCenter);
			Mat4d view = ViewUtils.lookAt(eyePoint, ViewUtils.up(), viewVec);
			Point2d spread = new Point2d();
			Point3f[] corners = aabb.getCorners();
			for (Point3f corner : corners) {
				if (pointMatrix != null) {
					pointMatrix.transform(corner);
				}
				view.transform(corner);
				Vector3d pointVec = new Vector3d(corner);
				pointVec.normalize();
				if (corner.z >= 0.0f) {
					Log.Logger2.error(strings[108]);
					return new EyeThresholdFilter(eyePoint, null, viewScale);
				}
				Point2d angle = new Point2d(Math.atan2(pointVec.x, -pointVec.z), Math.atan2(pointVec.y, -pointVec.z));
				// from -PI to PI
				spread.x = Math.max(spread.x, 2.0d * Math.abs(angle.x));
				spread.y = Math.max(spread.y, Math.min(Math.PI, 2.0d * Math.abs(angle.y)));
			}
			final double fovThreshold = 0.90d;
			if (spread.x > fovThreshold * Math.PI || spread.y > fovThreshold * Math.PI) {
				return new EyeThresholdFilter(eyePoint, null, viewScale);
			}
			Log.Logger2.debug(String.format(strings[38], spread.x * 180.0d / Math.PI, spread.y * 180.0d / Math.PI));
			FrustumShape proj = new FrustumShape(eyePoint, viewVec, ViewUtils.up(), spread.x / 2.0d, spread.y / 2.0d, 0.1d, 600.0d);
			return new DualBoundBehavior(proj, null, viewScale, 0d, (final TileNode node) -> false,
					BoundsMode.PROJECT_BB_BERNARD);
		}

		if (bounds instanceof Region) {
			return new EyeThresholdFilter(eyePoint, null, viewScale);
		}
		return null;
	}

	/**
	 * Runs the render kernel on the items collected in the input buffer.
	 *
	 * @param itemCount the number of elements to process
	 * @param viewportSize the size of the rendered view
	 * @param log the status consumer
	 * @return the outcome status
	 */
	private synchronized ErrorCodes runBatch(int itemCount, Dimension viewportSize, IRvNotifProgress log) {
		if (itemCount <= 0) {
			return ErrorCodes.SUCCESS;
		}
		ErrorCodes status = ErrorCodes.UNPREPARED;
		String msg = "";
		if (getScene() == null) {
			msg = strings[22];
		} else if (getScene().isAborting()) {
			msg = strings[35];
			status = ErrorCodes.ABORT;
		} else if (viewportSize == null) {
			msg = strings[23];
		} else if (layerIndex < 0) {
			msg = strings[69];
		} else if (kernel == null) {
			msg = strings[85];
		} else if (inputBuffer == null) {
			msg = strings[51];
		} else if (maskBuffer == null) {
			msg = strings[121];
		} else if (auxBuffer == null) {
			msg = strings[58];
		} else if (labelBuffer == null) {
			msg = strings[37];
		} else if (getScene().getStationList() == null) {
			msg = strings[136];
		} else if (getScene().getMatrices() == null) {
			msg = strings[98];
		} else if (getScene().getDrawParamBuff() == null) {
			msg = strings[82];
		} else if (getScene().getDBQuality() == null) {
			msg = strings[66];
		} else {
			status = ErrorCodes.SUCCESS;
		}
		if (status != ErrorCodes.SUCCESS) {
			log.addError(msg);
			return status;
		}
		RvBuffer coordBuffer = getScene().getStationList();

		RvOCLException pass = null;

		try {
			// prepare the OpenCL kernel
			kernel.finish();
		} catch (Exception ex) {
			pass = new RvOCLException(strings[132], ErrorCodes.OCL_KERNEL_ERROR, ex);
		}

		if (pass == null) {
			try {
				// the following must be passed in the kernel's argument order
				kernel.rewind();
				int width = (int) viewportSize.getWidth();
				int height = (int) viewportSize.getHeight();
				kernel.putArg(inputBuffer).putArg(itemCount).putArg(groupSize).putArg(width).putArg(height)
				.putArg(maskBuffer).putArg(coordBuffer).putArg(layerIndex).putArg(getQualityLevel()).
						putArg(auxBuffer).putArg(getScene().getMatrices()).
						putArg(labelBuffer).putArg(getScene().getDrawParamBuff()).putArg(getScene().getDBQuality()).
						putArg(getScene().getVolParams());
			} catch (Exception ex) {
				pass = new RvOCLException(strings[117], ErrorCodes.OCL_KERNEL_ERROR, ex);
			}
		}

		int projectionGlobalSize = getContext().correctGlobalSize(kernel, itemCount);
		if (pass == null) {
			try {
				// enqueueNDRange kernel for ItemCount elements of the point cloud
				if (getScene().isAborting()) {
					return ErrorCodes.SKIPPED;
				}
				if (!getContext().sendBuffer(inputBuffer)) {
					throw new Exception(strings[16]);
				}
				kernel.runKernel(0, projectionGlobalSize, 0, false);
			} catch (Exception ex) {
				pass = new RvOCLException(strings[48], ErrorCodes.OCL_KERNEL_ERROR, ex);
			}
		}

		if (pass != null) {
			status = pass.getErrorCode();
			log.addException(pass.getMessage() + strings[120] + inputBuffer.getSize() + strings[75] + (itemCount)
					+ strings[47] + groupSize + strings[78] + (viewportSize.getWidth()) + strings[142] + (viewportSize.getHeight())
					+ strings[53] + maskBuffer.getSize() + strings[139] + (getScene().getStationList().getSize()) + strings[141]
					+ layerIndex + strings[2] + getQualityLevel() + strings[34] + auxBuffer.getSize() + strings[39]
					+ (getScene().getMatrices().getSize()) + strings[67] + labelBuffer.getSize()
					+ strings[17] + (getScene().getDrawParamBuff().getSize()) + strings[77]
					+ (getScene().getDBQuality().getSize()) + strings[63] + getScene().getVolParams().getSize(), pass);
		}

		return status;
	}

	/**
	 * Computes the mask buffer for the supplied photo using the two mask kernels.
	 *
	 * @param photo the photo providing the mask pixels and dimensions
	 * @param log   the status consumer
	 * @return the outcome status
	 */
	protected synchronized ErrorCodes computeMask(final RvDepthBufferPano photo,
													@NotNull IRvNotifProgress log) {
		RvKernel maskKernel = getContext().getKernel(strings[72]);
		RvKernel maskKernel2 = getContext().getKernel(strings[65]);
		ErrorCodes status = ErrorCodes.MASK;
		String msg = "";
		if (getScene() == null) {
			msg = strings[14];
		} else if (getScene().isAborting()) {
			msg = strings[105];
			status = ErrorCodes.ABORT;
		} else if (maskKernel == null) {
			msg = strings[81];
		} else if (maskKernel2 == null) {
			msg = strings[112];
		} else if (distanceBuffer == null) {
			msg = strings[60];
		} else if (getScene().getVolParams() == null) {
			msg = strings[73];
		} else {
			status = ErrorCodes.SUCCESS;
		}
		if (status != ErrorCodes.SUCCESS) {
			Log.Logger2.error(strings[10] + msg);
			return status;
		}

		RvOCLException pass = null;

		if (photo == null) {
			log.addError(strings[134]);
			return ErrorCodes.UNPREPARED;
		} else if (!photo.isOpenCL()) {
			log.addError(strings[95]);
			return ErrorCodes.UNPREPARED;
		}
		int width = photo.getWidth();
		int height = photo.getHeight();
		int length = width * height;
		if (length <= 0) {
			log.addError(strings[41]);
			return ErrorCodes.UNPREPARED;
		}

		int maskGlobalSize = getContext().correctGlobalSize(maskKernel, length / 2);
		int getAuxGlobalSize = getContext().correctGlobalSize(maskKernel2, length);

		maskBuffer = getContext().releaseBuffer(maskBuffer);
		int regionCount = RvProjectManager.getCurrent().getProjects().size();
		if (regionCount == 0) {
			Log.Logger2.error(strings[110]);
		}

		if (getScene().getMatrices().getBuffer().capacity() != regionCount * getScene().itemListUnique().size() * 33) {
			log.addError(strings[7]);
			return ErrorCodes.MASK;
		}

		runPassWith(getRenderTarget(), null);

		RvBuffer inBuffer = null;
		try {
			BufferedImage photoBuffer = photo.getData();
			inBuffer = getContext().createImageBuffer(photoBuffer, CLMemory.Mem.READ_ONLY);

			maskBuffer = getContext().createFloatBuffer(length, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_WRITE);
		} catch (Exception ex) {
			pass = new RvOCLException(strings[102], ErrorCodes.CREATE_BUFFERS, ex);
		}

		if (pass == null) {
			if (inBuffer == null) {
				pass = new RvOCLException(strings[9], ErrorCodes.MASK);
			} else if (maskBuffer == null) {
				pass = new RvOCLException(strings[8], ErrorCodes.MASK);
			}
		}

		if (pass == null) {
			try {
				maskKernel.rewind();
				maskKernel.putArg(maskBuffer).putArg(labelBuffer).
						putArg(inBuffer).putArg(getScene().getVolParams()).
						putArg(distanceBuffer).putArg(getScene().getMatrices()).
						putArg(width).putArg(height);

				maskKernel2.rewind();
				maskKernel2.putArg(maskBuffer).putArg(width).putArg(height);
			} catch (Exception ex) {
				pass = new RvOCLException(strings[4], ErrorCodes.MASK, ex);
			}
		}

		if (pass == null) {
			try {
				maskKernel.finish();
				if (!getContext().sendBuffer(getScene().getVolParams())) {
					pass = new RvOCLException(strings[118], ErrorCodes.OCL_KERNEL_ERROR);
				} else {
					maskKernel.runKernel(0, maskGlobalSize, 0);
				}
			} catch (Exception ex) {
				pass = new RvOCLException(strings[24], ErrorCodes.OCL_KERNEL_ERROR, ex);
			}
		}
		if (pass == null) {
			try {
				maskKernel2.finish();
				maskKernel2.runKernel(0, getAuxGlobalSize, 0);
			} catch (Exception ex) {
				pass = new RvOCLException(strings[116], ErrorCodes.OCL_KERNEL_ERROR, ex);
			}
		}

		if (pass != null) {
			status = pass.getErrorCode();
			log.addError(strings[127] + pass.getMessage()
					+ strings[64] + getAuxGlobalSize
					+ strings[100] + maskGlobalSize
					+ strings[56] + (maskBuffer == null ? strings[90] : maskBuffer.getSize())
					+ strings[43] + (labelBuffer == null ? strings[87] : labelBuffer.getSize())
					+ strings[107] + (distanceBuffer == null ? strings[87] : distanceBuffer.getSize())
					+ strings[68] + (getScene().getVolParams() == null ? strings[87] : getScene().getVolParams().getSize())
					+ strings[83] + (inBuffer == null ? strings[87] : inBuffer.getSize())
					+ strings[113] + (getScene().getMatrices().getSize())
					+ strings[104] + width
					+ strings[45] + height
					+ strings[52] + Log.stackTrace(pass.getCause()));
			maskBuffer = getContext().releaseBuffer(maskBuffer);
		}

		Log.Logger2.debug(strings[46]);
		getContext().releaseBuffer(inBuffer);
		return status;
	}

	/** Returns the render target of this renderer */
	@NotNull
	protected abstract RvProject getRenderTarget();

	public void fillImageFromBuffer(final RvBuffer<FloatBuffer> srcBuffer, final RvDepthBufferPano photo) {
		RvUtilImage.debugImg(photo.getData(), strings[137]);
		if (!getContext().receiveBuffer(srcBuffer, true)) {
			return;
		}
		final int width = photo.getWidth();
		final int height = photo.getHeight();
		final BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		FloatBuffer bufferData = srcBuffer.getBuffer();
		for (int k = 0; k < width * height; ++k) {
			final float value = bufferData.get(k);
			int col = k / width;
			int row = k % width;
			if (value == 0.0f) {
				img.setRGB(row, col, Color.BLACK.getRGB());
			} else if (value == Float.POSITIVE_INFINITY) {
				img.setRGB(row, col, Color.CYAN.getRGB());
			} else if (value == Float.NEGATIVE_INFINITY) {
				img.setRGB(row, col, Color.RED.getRGB());
			} else if (value > 0.0f) {
				img.setRGB(row, col, Color.GREEN.getRGB());
			} else if (value < 0.0f) {
				img.setRGB(row, col, Color.YELLOW.getRGB());
			} else if (Float.isNaN(value)) {
				img.setRGB(row, col, Color.GRAY.getRGB());
			} else {
				img.setRGB(row, col, Color.PINK.getRGB());
			}
		}
		RvUtilImage.debugImg(img, strings[94]);
	}

	/**
	 * Renders the point cloud(s) using the same matrix as prepare.
	 *
	 * @return the render result carrying the outcome status
	 */
	protected final synchronized RenderResult renderPass(final RenderInput input,
														 @NotNull IRvNotifProgress log, long maxItemCount, RenderResult depthImage) {
		if (!depthImage.hasImages()) {
			return RenderResult.empty(ErrorCodes.UNPREPARED);
		}
		if (kernel == null) {
			getContext().releaseBuffers();
			log.addError(strings[74]);
			return RenderResult.empty(ErrorCodes.COMPILE_FAILED);
		}

		final RvOctreeHistogram targets = collectSamples(input, maxItemCount);
		if (targets.getNumPointsFiltered() == 0) {
			log.accept(-1.0f, LocalizedMessage.format(strings[21], new Object[0]));
		}

		final ByteBuffer bufferData = inputBuffer.getBuffer();
		bufferData.rewind();

		AtomicLong itemsProcessed = new AtomicLong(0);

		Supplier<ErrorCodes> filterTask = createBatchTask(depthImage.depth(), log, targets, bufferData, itemsProcessed);

		ErrorCodes renderStatus = runSteps(input, filterTask);
		if (renderStatus != ErrorCodes.SUCCESS) {
			return RenderResult.empty(renderStatus);
		}
		if (itemsProcessed.get() > targets.getNumPointsFiltered()) {
			log.addWarning(strings[93] + itemsProcessed.get() + "" + targets.getNumPointsFiltered());
		}
		final ErrorCodes updateStatus = getScene().isAborting() ?
				ErrorCodes.ABORT : ErrorCodes.SUCCESS;

		return depthImage.withCode(updateStatus);
	}

	/** Creates the task that renders the points collected in the buffer so far */
	private Supplier<ErrorCodes> createBatchTask(@NotNull final BufferedImage dest, @NotNull final IRvNotifProgress log, RvOctreeHistogram targets, ByteBuffer bufferData, AtomicLong itemsProcessed) {
		return () -> {
			if (getScene().isAborting()) {
				return ErrorCodes.ABORT;
			}
			int dataLimit = bufferData.position();
			if (dataLimit == 0) {
				return ErrorCodes.SUCCESS;
			}
			int count = dataLimit / (3 * Float.BYTES + 2 * Integer.BYTES);
			bufferData.rewind();
			final long renderedSoFar = itemsProcessed.addAndGet(count);
			Log.Logger2.debug(strings[20] + count);
			log.accept(Utils.clamp(100.0f * renderedSoFar / ((float) targets.getNumPointsFiltered()), 0.0f, 100.0f),
					renderedSoFar + LocalizedMessage.format(strings[123], new Object[0]));
			return runBatch(count, new Dimension(dest.getWidth(), dest.getHeight()), log);
		};
	}

	/** Creates a render task that for each container only renders points consistent with the configuration */
	private Predicate<RvOctreeNode> createFilter(ByteBuffer buffer, final Supplier<ErrorCodes> task, Predicate<IRvSpatialIndexingRecord> threshold) {
		return container -> {
			RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) container;
			if (threshold == null) {
				// select all possible data
				for (IRvSpatialIndexingRecord item : node) {
					appendRecord(buffer, task, item);
				}
			} else {
				for (IRvSpatialIndexingRecord item : node) {
					if (threshold.test(item)) {
						appendRecord(buffer, task, item);
					}
				}
			}
			node.unloadNodeEigenPointCloud();
			return !getScene().isAborting();
		};
	}

	/** Puts a single point component into the render data buffer */
	private void appendRecord(ByteBuffer buffer, Supplier<ErrorCodes> task, IRvSpatialIndexingRecord item) {
		int limit = buffer.position();
		if (buffer.capacity() - limit < (3 * Float.BYTES + 2 * Integer.BYTES)) {
			ErrorCodes subtaskStatus = task.get();
			if (subtaskStatus != ErrorCodes.SUCCESS) {
				getScene().abort();
				throw new RvOCLException(subtaskStatus == ErrorCodes.ABORT
						? strings[88] : strings[32] + subtaskStatus, subtaskStatus);
			}
		}
		try {
			buffer.putFloat(item.getX()).putFloat(item.getY()).putFloat(item.getZ()).putInt(item.getColor()).putInt(item.getId());
		} catch (Exception ex) {
			throw new RvOCLException(strings[92], ErrorCodes.CREATE_BUFFERS, ex);
		}
	}

	/** Returns the AND conjunction of two predicates */
	private Predicate<RvOctreeNode> combineFilters(IRvNodeScorer region, Predicate<RvOctreeNode> filter) {
		return container -> region.test(container) && filter.test(container);
	}

	/** Renders the supplied point cloud data */
	private ErrorCodes runSteps(RenderInput input, Supplier<ErrorCodes> task) {
		for (final RvOctreeContext cache : input.getEntries()) {
			IRvNodeScorer filter = cache.relativize(input.getTexture());
			final ErrorCodes samplingStatus = runPass(cache);
			if (samplingStatus != ErrorCodes.SUCCESS) {
				return samplingStatus;
			}
			final ErrorCodes maskStatus = setupLayer(cache.getOctree(), input.getCode());
			if (maskStatus != ErrorCodes.SUCCESS) {
				return maskStatus;
			}

			ByteBuffer bufferData = inputBuffer.getBuffer();
			Predicate<RvOctreeNode> filterPredicate = createFilter(bufferData, task, cache.getPointPredicate(null));
			Predicate<RvOctreeNode> finalFilter = null;
			if (filterPredicate != null) {
				finalFilter = combineFilters(filter, filterPredicate);
			}

			ErrorCodes renderStatus = ErrorCodes.PROJECTION;
			if (filterPredicate != null && finalFilter != null) {
				// then the filter will retrieve a new buffer
				renderStatus = cache.iterateOverNodes(finalFilter);
			}
			if (renderStatus == ErrorCodes.SUCCESS && getScene().isAborting()) {
				renderStatus = ErrorCodes.ABORT;
			}

			if (renderStatus != ErrorCodes.SUCCESS) {
				Log.Logger2.error(strings[71]);
				releaseBuffers();
				return renderStatus;
			}
			renderStatus = task.get();
			if (renderStatus != ErrorCodes.SUCCESS) {
				Log.Logger2.error(strings[97]);
				return renderStatus;
			}
		}
		return ErrorCodes.SUCCESS;
	}

	/** Returns the point caches of the registry, or those of the scene's point cloud nodes if requested */
	protected final List<RvOctreeContext> getMasks(boolean fromScene) {
		if (!fromScene) {
			return RvProjectManager.getCurrent().getOctreesContexts();
		}
		List<RvOctreeContext> desiredList = new ArrayList<>();
		for (RegionContainer entry : getScene().getContList()) {
			RegionContainer clearProps = entry;
			if (clearProps.getRegion() instanceof RvSegmentationItem) {
				desiredList.add(((RvSegmentationItem) clearProps.getRegion()).getOrCreateContext());
			}
		}
		return desiredList;
	}

	/** Loads the layer of the supplied model into the scene and records the resulting layer index */
	private ErrorCodes setupLayer(RvPointCloudOctree model, int layer) {
		RvProject modelTarget = model.getProject().getSiteStructure().getProject();
		RvProject target = getRenderTarget();
		if (layer >= 0) {
			if (target == modelTarget) {
				layer = getDefaultLayer();
			} else {
				layer = 0;
			}
			setQualityLevel(layer);
		}
		if (!getScene().createStationPositions(model, null, layer)) {
			layerIndex = 0;
			releaseBuffers();
			return ErrorCodes.CREATE_BUFFERS;
		}
		layerIndex = getScene().getNumStations();
		if (layerIndex < 0) {
			Log.Logger2.error(strings[109] + layerIndex);
			return ErrorCodes.CREATE_BUFFERS;
		}
		return ErrorCodes.SUCCESS;
	}

	/**
	 * Returns the layer used when a model shares this renderer's target
	 */
	protected abstract int getDefaultLayer();

	/**
	 * Obtains a number of samples from a given point cloud index, restricted normally by the max item count
	 */
	private static RvOctreeHistogram collectSamples(RenderInput buffer, long attempts) {
		final long start = System.currentTimeMillis();
		IRvNodeScorer tools = buffer.getTexture();
		int precision = tools.getScoringMethod() == IRvNodeScorer.ScoringMethod.EYE_BASED ? 4 : 50;
		attempts *= precision;
		final List<RvOctreeContext> dataSegment = buffer.getEntries();

		RvOctreeHistogram sampleSet = new RvOctreeHistogram(defaultSampleCount, dataSegment);
		sampleSet.compute(tools);

		final long end = System.currentTimeMillis();
		if (sampleSet.getNumPointsAccepted() == 0) {
			Log.Logger2.error(strings[143]);
			return sampleSet;
		}
		sampleSet.computeBinFromTop(attempts);
		double size = 1.0; // avoids the zero division

		for (RvOctreeContext item : dataSegment) {
			size += (double) ((RvPointCloudOctreeNode) item.getStartNode()).getNbEigenAndDescendantPoints();
		}
		final double surveyRate = 100.0f * sampleSet.getNumPointsFiltered() / size;
		Log.Logger2.info(String.format(strings[44],
				tools.getScoringMethod(), sampleSet.getNumPointsFiltered() / 1e6, size / 1e6, surveyRate, sampleSet.getBinF(),
				sampleSet.getNumPointsAccepted() / 1e6, end - start));
		return sampleSet;
	}

	/**
	 * Checks whether there is any point cloud data that needs to be rendered with {@link #renderPass(RenderInput, IRvNotifProgress, long, RenderResult)}.
	 *
	 * @return true if the data exists, otherwise false
	 */
	@Deprecated
	public abstract boolean isReady();

	/** Updates the chosen images pixel using the point data values */
	protected final synchronized ErrorCodes processImages(final BufferedImage dest, final BufferedImage cacheBuffer,
															@NotNull IRvNotifProgress log) {
		ErrorCodes status = ErrorCodes.UNPREPARED;
		String msg = "";
		if (getScene() == null) {
			msg = strings[31];
		} else if (getScene().isAborting()) {
			msg = strings[91];
			status = ErrorCodes.ABORT;
		} else if (dest == null) {
			msg = strings[6];
		} else if (cacheBuffer == null) {
			msg = strings[12];
		} else if (labelBuffer == null) {
			msg = strings[79];
		} else if (maskBuffer == null) {
			msg = strings[86];
		} else if (distanceBuffer == null) {
			msg = strings[140];
		} else if (getScene().getDrawParamBuff() == null) {
			msg = strings[119];
		} else if (getScene().getDBQuality() == null) {
			msg = strings[115];
		} else if (isReady() != (getQualityLevel() == -1)) {
			msg = strings[57] + getQualityLevel();
		} else {
			status = ErrorCodes.SUCCESS;
		}
		if (status != ErrorCodes.SUCCESS) {
			log.addError(strings[30] + msg);
			return status;
		}

		RvBuffer outputBuffer = null;
		RvBuffer outputBuffer2 = null;
		int pixelCount = dest.getWidth() * dest.getHeight();
		final RvKernel updateKernel = context.getKernel(strings[13]);
		if (updateKernel == null) {
			log.addError(strings[128]);
			status = ErrorCodes.COMPILE_FAILED;
		}
		int globalSize = context.correctGlobalSize(updateKernel, pixelCount);
		try {
			outputBuffer = context.createIntBuffer(pixelCount, CLType.CL_UCHAR, 4, new CLMemory.Mem[]{CLMemory.Mem.WRITE_ONLY});
			outputBuffer2 = context.createIntBuffer(pixelCount, CLType.CL_UCHAR, 4, new CLMemory.Mem[]{CLMemory.Mem.WRITE_ONLY});
		} catch (Exception ex) {
			msg = ex.getMessage();
			String stackTrace = Log.stackTrace(ex);
			log.addError(strings[76] + msg + "\n" + stackTrace);
			status = ErrorCodes.CREATE_BUFFERS;
		}

		if (status == ErrorCodes.SUCCESS) {
			try {
				log.addInfo(strings[15]);
				// configure the kernel using the buffers and ordered args
				updateKernel.rewind();
				updateKernel.putArg(outputBuffer).putArg(outputBuffer2).putArg(labelBuffer).putArg(maskBuffer).putArg(distanceBuffer)
						.putArg(dest.getWidth()).putArg(dest.getHeight()).putArg(getScene().getDrawParamBuff())
						.putArg(getScene().getDBQuality()).putArg(getQualityLevel());
				updateKernel.runKernel(0, globalSize, 0);
			} catch (Exception ex) {
				msg = ex.getMessage();
				String stackTrace = Log.stackTrace(ex);
				// on error print all args individually
				String details = strings[1] + msg + "\n" + stackTrace
						+ strings[129] + globalSize
						+ strings[70] + outputBuffer.getSize()
						+ strings[126] + outputBuffer2.getSize()
						+ strings[122] + labelBuffer.getSize()
						+ strings[131] + maskBuffer.getSize()
						+ strings[54] + distanceBuffer.getSize()
						+ strings[124] + dest.getWidth()
						+ strings[101] + dest.getHeight()
						+ strings[40] + getScene().getDrawParamBuff().getSize()
						+ strings[26] + getScene().getDBQuality().getSize()
						+ strings[42] + getQualityLevel();
				log.addError(details + strings[59]);
				log.addException(ex);
				status = ErrorCodes.OCL_KERNEL_ERROR;
			}
		}

		if (status == ErrorCodes.SUCCESS) {
			Log.Logger2.debug(strings[111]);
			try {
				if (dest == null) {
					Log.Logger2.error(strings[80]);
				}
				log.addInfo(strings[19]);
				context.downloadImageBuffer(dest, outputBuffer);
				context.downloadImageBuffer(cacheBuffer, outputBuffer2);
			} catch (Exception ex) {
				msg = ex.getMessage();
				String stackTrace = Log.stackTrace(ex);
				log.addError(strings[103] + msg + "\n" + stackTrace);
				status = ErrorCodes.DL_BUFFERS;
			}
		}

		getContext().releaseBuffer(outputBuffer);
		getContext().releaseBuffer(outputBuffer2);

		return status;
	}

	/**
	 * Converts the aux image into a binary mask, refines it with the mask conversion kernel and
	 * writes the result back into the aux image.
	 *
	 * @param aux the aux image, updated in place
	 */
	private void convertMask(BufferedImage image, BufferedImage aux, int factor) {
		final RvGPUManager context = RvGPUManager.getInstance();

		int width = aux.getWidth(), height = aux.getHeight();
		final RvKernel maskKernel = context.getKernel(strings[33]);
		int maskGlobalSize = context.correctGlobalSize(maskKernel, width * height);
		RvBuffer auxBuffer = null, outputBuffer = null;
		try {
			auxBuffer = getContext().uploadImageBuffer(aux, CLMemory.Mem.READ_WRITE);

			outputBuffer = context.createByteBuffer(maskGlobalSize, CLType.CL_CHAR, 1, CLMemory.Mem.READ_ONLY);

		} catch (Exception ex) {
			Log.Logger2.error(strings[49] + (ex.getMessage()) + "\n" + (Log.stackTrace(ex)));
			getContext().releaseBuffer(auxBuffer);
			getContext().releaseBuffer(outputBuffer);
			return;
		}
		IntBuffer auxBufferData = (IntBuffer) auxBuffer.getBuffer();
		ByteBuffer outputBufferData = (ByteBuffer) outputBuffer.getBuffer();
		try {
			for (int k = 0; k < auxBufferData.capacity(); ++k) {
				int val = auxBufferData.get();
				// treat all non-zero values as equal 1
				outputBufferData.put((byte) (val == 0 ? 0 : 1));
			}
			if (!context.sendBuffer(outputBuffer, false)) {
				throw new Exception(strings[106]);
			}
		} catch (Exception ex) {
			Log.Logger2.error(strings[0] + (ex.getMessage()) + "\n" + (Log.stackTrace(ex)));
			return;
		}

		try {
			maskKernel.rewind();
			maskKernel.putArg(auxBuffer)
					.putArg(outputBuffer).putArg(width)
					.putArg(height).putArg(channelCount)
					.putArg(lowerThreshold).putArg(upperThreshold);
			maskKernel.runKernel(0, maskGlobalSize, 0);
			getContext().downloadImageBuffer(aux, auxBuffer);

		} catch (Exception ex) {
			Log.Logger2.error(strings[18] + (ex.getMessage()) + "\n" + (Log.stackTrace(ex)));
			return;
		}

		getContext().releaseBuffer(outputBuffer);
		getContext().releaseBuffer(auxBuffer);
	}
}
