package pov.panoramic;

import static java.awt.image.BufferedImage.TYPE_INT_ARGB;
import static java.awt.image.BufferedImage.TYPE_USHORT_GRAY;
import static java.lang.Float.NEGATIVE_INFINITY;
import static java.lang.Float.POSITIVE_INFINITY;
import static java.lang.Math.atan;
import static java.lang.Math.max;
import static java.lang.String.format;
import static util.RvTranslation.getString;

import app.deitem.RvDEItem;
import app.project.RvProject;

import cache.CacheManager;
import cache.DataHandle;
import cache.DataSource;
import cache.SyncSource;

import demolition.RvDemoCampaign;
import demolition.RvDemoManager;
import demolition.RvDemoManager.OctreeProjectionType;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import notifications.IRvNotifProgress;

import octree.RvOctreeContext;
import octree.RvTanBasedNodeScorer;

import pov.LocImageType;
import pov.RvLocator;

import resource.IOwner;
import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import tag.object.RvSegmentationItem;

import tuples.Matrices;
import tuples.Points;

import util.RvTranslation;
import util.RvUtilFile;
import util.appearance.RvTexture;
import util.gen.RvUtil;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;
import util.picking.RvPatchableDepthBufferPano;

/** A crane that can use a single flashlight to demolish volumes (including sites) from a panorama, and produce patch images */
public class RvDemolisher
    extends RvProjector
{
	/** The locator being demolished */
	@NotNull
	private final RvLocator m_locator;

	/** The campaign that this demolisher belongs to */
	@NotNull
	private final RvDemoCampaign m_campaign;

/*============================================================================================================*/
// region STATIC FIELDS

	/** Subfolder for where patched panos are copied */
	public static final Path PATCH_SUBDIR = Paths.get("PATCHED_STATIONS");

// endregion STATIC FIELDS

/*============================================================================================================*/
// region FIELDS

	/** Resources describing the patch images that are generated for this demolition */
	@Deprecated
	@NotNull
	protected final RvPanoResourcePack m_packDest;
	
	@NotNull
	private final DataSource<LocImageType, BufferedImage> m_imageSource;
	
	@NotNull
	private final DataSource<LocImageType, RvTexture> m_textureSource;

// endregion FIELDS

/*============================================================================================================*/
// region INIT & FACTORY

	public @Nullable RvPanoResourcePack getPackSrc() {
		return m_locator.getPack();
	}

	/** Construct */
	public RvDemolisher(@NotNull RvLocator locator, @NotNull RvDemoCampaign campaign) {
		m_locator = Objects.requireNonNull(locator);

		m_campaign = Objects.requireNonNull(campaign);
		
		// Generate the patch destination, which must be writable
		m_packDest = new RvPanoResourcePack(locator, locator.getPatchDir(), false);
		if (m_packDest.isReadOnly())
			throw new IllegalArgumentException("Destination pack must NOT be read-only!");
		
		m_imageSource = new DataSourceExtension(CacheManager.DEFAULT);
		m_textureSource = m_imageSource.wrapData(RvTexture.class, RvUtilImage.imgToTextureWrapper());
	}

	/**	@return 'false' */
	@Override
	public boolean isVirtual() {
		return false;
	}

// endregion INIT & FACTORY

/*============================================================================================================*/
// region GETTERS & SETTERS

	/** @return a new gray mask image, no larger than the Z2 depth-buffer size */
	@NotNull
	protected BufferedImage createMaskZ() {
		Dimension dimZ = new Dimension();
		Dimension dims = getDimSource();
		// Each dimension is capped at the Z2 depth-buffer size, and it is 0 when there is no depth
		// source.
		dimZ.width = Math.min(dims.width, CanvasDimensions.Z2.getWidthDB());
		dimZ.height = Math.min(dims.height, CanvasDimensions.Z2.getHeightDB());
		return new BufferedImage(dimZ.width, dimZ.height, TYPE_USHORT_GRAY);
	}

	public RvPanoResourcePack getPackDest() {
		return m_packDest;
	}

	/** @return the {@link RvLocator} handled by this {@link RvDemolisher} */
	@NotNull
	public RvLocator getLocator() { return m_locator; }

	/**
	 *	@return the high-res depth buffer of the source pack, or null if unavailable */
	@Nullable
	private RvDepthBufferPano getDepthSource() {
		return getPackSrc().getDepthBuffer(LocImageType.HIGH_RES_DEPTH, null, true, true);
	}

	/**
	 *	Get the depth-buffer which can be used for demolition purposes, after having been patched
	 *	@param dim the type of depth image to get
	 *	@return a new or retrieved depth buffer */
	public RvDepthBufferPano getDepthBuffer(CanvasDimensions dim) {
		LocImageType type = LocImageType.HIGH_RES_DEPTH.setDim(dim);
		// The patch is used only if it is already cached, and nothing is loaded here.
		@Nullable BufferedImage patch = image(type.flipPatch()).getDataIfCached();

		if (m_campaign.isProjType(OctreeProjectionType.DEMO_HQ_FLATTEN)) {
			// In flatten mode the cached patch is the whole depth buffer, and it may be null.
			return RvDepthBufferPano.create(patch);
		} else {
			RvDepthBufferPano src = getPackSrc().getDepthBuffer(type, null, false, false);
			if (patch != null)
				return RvPatchableDepthBufferPano.create(src, patch);
			else
				return src;
		}
	}

	/** @return the size of the depth source, or 0x0 if there is none */
	@NotNull
	protected Dimension getDimSource() {
		RvDepthBufferPano db = getDepthSource();
		return new Dimension(db == null ? 0 : db.getWidth(), db == null ? 0 : db.getHeight());
	}

// endregion GETTERS & SETTERS

/*============================================================================================================*/
// region WORKFLOW

	/**
	 * For the source image and the set of touching volumes, generate demolitions for patching the source image, by
	 * running a GPU kernel.
	 *
	 * @param notif A way to report progress, in case there are errors or progress updates
	 * @return an {@link RvProjector.ProjectionResult} composed of:
	 *    <ol>
	 *       <li>the RGB channels, holding all the values as {@code integer} bits</li>
	 *       <li>the depth channel</li>
	 *       <li>the result code</li>
	 *    </ol>
	 */
	public ProjectionResult demoFromOctree(@NotNull IRvNotifProgress notif) {

		Rvlog.logger.debug("Starting an OCL demolition...");

		// Station index 0 is fixed here because this demolisher handles exactly one locator.
		setStationIndex(0); //we control the station ourselves

		long timeStart = System.currentTimeMillis();

		// The owner registered below is tied by garbage linkage to this object, and the object
		// stays strongly reachable until freeFrom runs after stage 3.
		Object keepAlive = new Object();

		// The handles are kept so that the state of every view can be logged once the demolition
		// ends.
		List<DataHandle<BufferedImage>> handles = LocImageType.streamViews().map(this::image).toList();

		IOwner<RvDepthBufferPano> owner = IOwner.garbageLinked(keepAlive);
		getLocator().addOwner(owner);


		// The stages run in order and each one receives the previous result. A failed code passes
		// through stage 2 untouched, and stage 3 still runs so that it can release the GPU buffers
		// and report the failure.
		ProjectionResult result = stage1(notif);
		result = stage2(notif, result);
		result = stage3(notif, timeStart, result);

		// The owner is released only after stage 3, so the locator's depth buffers stay held for
		// the whole run.
		getLocator().freeFrom(owner);

		Rvlog.logger.debug("End of demolition");

		for (DataHandle<BufferedImage> handle : handles)
			Rvlog.logger.debug("{0} : exists {1}, cached : {2}", handle, handle.exists(), handle.isDataCached());

		return result;
	}

	private ProjectionResult stage1(@NotNull IRvNotifProgress notif) {
		//1.) initialize buffers and buffer locations
		clear();

		// If the volume buffers cannot be created, the run ends before any GPU resource is
		// initialized.
		if (!getDemoMan().createVolBuffers()) {
			notif.accept(-1f, RvTranslation.getString("RvLocatorDemolitionInfo.volumeParamError"));
			return ProjectionResult.invalid(ErrorCodes.VOLUME_PARAMS);
		}

		String info = RvTranslation.getString("RvLocatorDemolitionInfo.initOCL");
		notif.accept(1f, info);
		notif.addInfo(info);
		ProjectionResult result = initResources(); //create buffer/kernel references
		info = RvTranslation.getString("RvLocatorDemolitionInfo.selectingPoints");
		notif.accept(2f, info); notif.addInfo(info);

		// region Get the mask for flattening
		if (result.isSuccess()) {
			ErrorCodes code = getMask(result, notif);
			result = result.withCode(code);
		}
		// endregion Get the mask for flattening

		//create projection operations only for the volumes touching this locator, taking into account the touch radius.
		if (result.isSuccess()) {
			createScorers();
			if (m_vOpProjections.isEmpty())
				notif.accept(101f, RvTranslation.getString("RvLocatorDemolitionInfo.alreadyDone"));
		} else {
			notif.accept(20f, null);
		}

		return result;
	}

	@NotNull protected ProjectionResult initResources() {

		if (!getGPUManager().isReady())
			return ProjectionResult.invalid(ErrorCodes.OCL_NOT_READY);

		RvDepthBufferPano dbSource = getDepthSource();
		if (dbSource == null) {
			Rvlog.logger.error("initDemo: dbSource didn't exist");
			return ProjectionResult.invalid(ErrorCodes.UNPREPARED);
		}

		// The depth patch copies the size and type of the source depth buffer so the two can be
		// overlaid pixel for pixel.
		BufferedImage dbPatch = RvUtilImage.getSameSizeAndTypeImage(dbSource.getData(), true);
		BufferedImage imgPatch = new BufferedImage(dbSource.getWidth(), dbSource.getHeight(), TYPE_INT_ARGB);

		// The code stays UNKNOWN until init sets the real outcome.
		ProjectionResult result = new ProjectionResult(imgPatch, dbPatch, createMaskZ(), ErrorCodes.UNKNOWN);
		return init(getLocator().getMatImageToCommon(), result);
	}

	/** Generate patched images using GPU resources */
	private ProjectionResult stage2(@NotNull IRvNotifProgress notif, ProjectionResult previousStage) {
		if (previousStage.isSuccess() && !m_vOpProjections.isEmpty()) {

			ErrorCodes errorCode = ErrorCodes.SUCCESS;
			notif.accept(10f, String.format(getString("RvLocatorDemolitionInfo.volumeNSurN"), 1, m_vOpProjections.size()));
			//for each frustum in the set
			int f = 0, numFrustums = m_vOpProjections.size();
			for (RvProjectionOperation opScorer : m_vOpProjections) {
				//calculate how many pixels should be used
				Points.Point2d fov = opScorer.getScorer().getFOV();
				if (fov == null) {
					notif.addError("Unhandled FOV scorer: "+opScorer.getScorer());
					// A scorer without a FOV is skipped and f is not incremented, so later
					// frustums reuse this one's progress slot and label number.
					continue;
				}
				double thetaPixel = 2. * atan(getPixelSize1MeterAway()/2.);
				// Each pixel spans 2*atan(s/2) radians when one meter away subtends s, so the
				// pixel count is the frustum's angular area in pixels, never fewer than 100000.
				// For example, with s = 0.001 and a 1 x 0.5 rad FOV, that gives roughly 1000 * 500
				// = 500000 pixels.
				long nPixelsPerFrustum = max((long)((fov.x / thetaPixel) * (fov.y / thetaPixel)), 100000L);
				if (m_campaign.isProjType(OctreeProjectionType.DEMO_PATCH))
					nPixelsPerFrustum *= 2; //twice the pixels when patching

				notif.addDebug(String.format("GPU frustum %d:", f+1));

				try {
					float fFrustStart = 70.f*f/numFrustums;
					// The lambda below needs an effectively final copy of f, because f changes on
					// each pass.
					final int numFrust = f; //effectively final for use in lambda

					final IRvNotifProgress notifSub = notif.createSub((fProg, s) -> {
						//scale the float into the range of the progress bar allotted to volumes, and show additional info
						Float fProgNew = fProg==null ? null : 10.f + fFrustStart + 0.7f/numFrustums*fProg;
						String sNew = s==null ? null : String.format(getString("RvLocatorDemolitionInfo.VolumeNsurNS"), numFrust+1, numFrustums, s);
						notif.accept(fProgNew, sNew);
						notif.addDebug(sNew);
					});

					ProjectionResult res = projectOctreesToCanvasOCL(opScorer, notifSub, nPixelsPerFrustum, previousStage);
					// The first failing frustum stops the loop and its code becomes the stage's
					// code. A thrown exception only records PROJECTION and moves on to the next
					// frustum, so a later success does not clear it.
					if (!res.isSuccess()) {
						errorCode = res.code();
						break;
					}
				} catch (Exception e) {
					notif.addError("calculateIndirectionsUsingGPU failed. "+ Rvlog.toString(e));
					errorCode = ErrorCodes.PROJECTION;
				}
				f++;
			}
			return previousStage.withCode(errorCode);
		}
		return previousStage;
	}

	/**
	 *  Draw from GPU values to the CPU
	 */
	private ProjectionResult stage3(@NotNull IRvNotifProgress notif, long timeStart, ProjectionResult result) {
		BufferedImage imgPatch = null;
		BufferedImage dbPatch = null;

		if (result.isSuccess())	{
			notif.accept(82f, getString("RvLocatorDemolitionInfo.flattening"));

			imgPatch = result.irgb();
			dbPatch = result.depth();
			if (imgPatch == null || dbPatch == null) {
				notif.addError("The source image/DB were not ready to project with OCL: "+imgPatch+", "+dbPatch);
				result = result.withCode(ErrorCodes.UNPREPARED);
			}
		}

		// The record-list buffer is released before the CPU drawing step, whatever the outcome so
		// far.
		releaseRecordListBuffer();

		// Checking for SUCCESS exactly matters here, because an UNPREPARED code set above must
		// skip the drawing.
		if (result.code() == ErrorCodes.SUCCESS) {
			ErrorCodes code_drawCPU = drawPixelRecords(dbPatch, imgPatch, notif);
			result = result.withCode(code_drawCPU);
			notif.accept(88f, getString("RvLocatorDemolitionInfo.shrinking"));
		}

		// The GPU buffers are always released at this point, even on failure, before the resizing
		// and writing steps.
		releaseBuffers();

		//step 6.) create the smaller resolutions and cache them
		if (result.code() == ErrorCodes.SUCCESS)
			result = setPatchResources(result, notif);

		if (result.code() != ErrorCodes.SUCCESS) {
			notif.accept(-1f, null);
			if (result.code() != ErrorCodes.SKIPPED) //a skipped demolition is not reported as a failure
				notif.addError("demoFromOctree failed!");

			// Any failure, including a skip, clears the projector state.
			clear();
		}
		// step 7.) onFinishedProjection:
		result = onFinishedProjection(result, notif);

		// An abort requested late overrides a success, so the work is not reported as completed.
		if (getDemoMan().isAborting() && result.code() == ErrorCodes.SUCCESS)
			result = result.withCode(ErrorCodes.ABORT);

		long t1 = System.currentTimeMillis();
		Rvlog.logger.debug(format("GPU computation & drawing done in %.1fs.", (t1 - timeStart)/1000.f));
		if (result.code() == ErrorCodes.SUCCESS)
			notif.accept(100f, getString("RvLocatorDemolitionInfo.done"));

		// Skipped runs also reset the shader patches, just as successful ones do.
		if (result.code() == ErrorCodes.SUCCESS || result.code() == ErrorCodes.SKIPPED)
			onFinishedWriting();

		return result;
	}

	public ProjectionResult onFinishedProjection (@NotNull ProjectionResult result,
		@NotNull IRvNotifProgress notif)
	{
		if (result.code() != ErrorCodes.SUCCESS)
			return result;

		// The projection type is taken from the manager's active campaign rather than m_campaign,
		// so the two have to agree.
		OctreeProjectionType projType = RvDemoManager.getInstance().getActiveCampProjType();
		switch (projType) {
			case DEMO_PATCH:
				try {
					//		If <folder> doesn't exist,
					Path path = getPathPatches();
					// Patch images are only written once their folder exists. A folder that cannot
					// be created ends as WRITE_FAILED.
					if (RvUtilFile.ensureFolderExists(path)) {
						//       then write out all patch images to that folder
						if (!savePatchResources(result)) {
							notif.addError("Could not write patch images to folder: "+path);
							return result.withCode(ErrorCodes.WRITE_FAILED);
						}
					} else {
						notif.addError("Could not create folder: "+path);
						return result.withCode(ErrorCodes.WRITE_FAILED);
					}
				} catch (Exception e) {
					notif.addException(e);
					return result.withCode(ErrorCodes.WRITE_FAILED);
				}
				break;

			case DEMO_HQ_FLATTEN:
				//	flatten the patches into the depth buffers and images
				if (!flattenPatchedImages(result, notif))
					return result.withCode(RvDemoManager.getInstance().isAborting() ? ErrorCodes.ABORT : ErrorCodes.FLATTEN);
				break;

			default:
				break;
		}

		return result;
	}

	/** @return the path to the folder where all patched images for this locator are stored */
	public @Nullable Path getPathPatches() {
		RvProject projRelated = getRelatedProject();
		return projRelated == null ? null :
			projRelated.generateProjectDirForLoc(RvLocator.PublicationStatus.PATCH).resolve(m_locator.name());
	}

	/** Flattens the patches into the depth-buffers and images
	 * @param result to be written to the stations */
	public boolean flattenPatchedImages(ProjectionResult result, @NotNull IRvNotifProgress notif) {
		getPackSrc();
		// Flattening is refused unless the project's patch folder can be ensured.
		if (!RvUtilFile.ensureFolderExists(getPathPatches()))
			return false;

		try {
			boolean depthBuffers = flattenDepthBuffers(result, notif);
			// Both flatten steps always run, even if the depth step fails, and success needs both
			// of them.
			boolean images = flattenImages(result, notif);

			if (depthBuffers && images)
				return true;
		} catch (Exception e) {
			Rvlog.logger.error("Error in flattenPatchedDBs: " +Rvlog.toString(e));
		}
		return false;
	}

	public void onFinishedWriting() {
		//8.)	Reset the station's shader patches
		getLocator().updateShaderPatches(null, true);
	}

	private ProjectionResult setPatchResources(
		@NotNull ProjectionResult result,
		@NotNull IRvNotifProgress notif)
	{
		RvPanoResourcePack packSrc = getPackSrc();
		LocImageType typeImageZ = packSrc.getFirstType(LocImageType.Z_RES_COLOR, LocImageType.Z_RES_BW);
		LocImageType typeImage = packSrc.getFirstType(LocImageType.HIGH_RES_COLOR, LocImageType.HIGH_RES_BW);
		// The abort flag is checked between each costly resize, so an abort returns early with
		// ABORT.
		if (getDemoMan().isAborting()) return result.withCode(ErrorCodes.ABORT);
		BufferedImage imgPatchZ = packSrc.resizeToType(result.irgb(), typeImageZ, 0);
		if (getDemoMan().isAborting()) return result.withCode(ErrorCodes.ABORT);
		result = result.withImage(packSrc.resizeToType(result.irgb(), typeImage, 0));
		if (getDemoMan().isAborting()) return result.withCode(ErrorCodes.ABORT);

		notif.setText("Shrinking to DBZ...");
		BufferedImage dbPatchZ = packSrc.resizeToType(result.depth(), LocImageType.Z_RES_DEPTH);
		if (getDemoMan().isAborting()) return result.withCode(ErrorCodes.ABORT);

		notif.setText("Shrinking to DBZ2...");
		// DBZ2 is shrunk from DBZ rather than from the full-resolution depth.
		BufferedImage dbPatchZ2 = packSrc.resizeToType(dbPatchZ, LocImageType.Z2_RES_DEPTH);

		result = result.withSmalls(imgPatchZ, dbPatchZ, dbPatchZ2).withCode(ErrorCodes.SUCCESS);

		switch(getDemoMan().getActiveCampProjType()) {
			case DEMO_PATCH : case DEMO_HQ_FLATTEN:
				// The cached images are keyed by the patch types so that getDepthBuffer and later
				// readers can find them.
				image(LocImageType.HIGH_RES_DEPTH_PATCH).cacheData(result.depth());
				image(LocImageType.Z_RES_DEPTH_PATCH).cacheData(result.depthZ());
				image(LocImageType.Z2_RES_DEPTH_PATCH).cacheData(result.depthZ2());
				image(LocImageType.HIGH_RES_COLOR_PATCH).cacheData(result.irgb());
				image(LocImageType.Z_RES_COLOR_PATCH).cacheData(result.irgbZ());
				break;
			default:
				notif.addError("setPatchResources not possible for "+ getDemoMan().getActiveCampProjType());
				break;
		}

		return result;
	}

	/**
	 * Flatten the depth buffers of a station into the depth buffers which will represent the new station,
	 * saving them to the destination pack and caching them.
	 */
	public boolean flattenDepthBuffers(ProjectionResult result, @NotNull IRvNotifProgress notif) {
		RvPanoResourcePack packSrc = getPackSrc();
		RvPatchableDepthBufferPano pdbZ = RvPatchableDepthBufferPano.create(packSrc.getDepthBufferNow(LocImageType.Z_RES_DEPTH), result.depthZ());
		RvPatchableDepthBufferPano pdb = RvPatchableDepthBufferPano.create(packSrc.getDepthBufferNow(LocImageType.HIGH_RES_DEPTH), result.depth());

		RvDepthBufferPano flattened;
		BufferedImage data;
		// Both patchable buffers are required, and no output is written if either one is missing.
		if (pdbZ == null) {
			Rvlog.logger.error("flattenPatchedImages null PDBZ.");
			return false;
		} else if (pdb == null) {
			Rvlog.logger.error("flattenPatchedImages null PDB.");
			return false;
		}

		RvDemoManager hDemoMan = RvDemoManager.getInstance();

		if (hDemoMan.isAborting()) return false;

		RvPanoResourcePack dest = getPackDest();
		ImageFileExt extDepth = ImageFileExt.PNG;

		notif.setText("Flattening patch Z...");
		flattened = pdbZ.flatten();
		data = flattened.getData();
		dest.saveResource(LocImageType.Z_RES_DEPTH, data, extDepth);
		image(LocImageType.Z_RES_DEPTH_PATCH).cacheData(data);

		// NOTE: the DBZ2 is resized from the flattened DBZ
		int wZ2 = LocImageType.Z2_RES_DEPTH.getCanvasDim().getWidthDB();
		flattened = RvDepthBufferPano.getResizedDepthBuffer(flattened, wZ2, false);
		data = flattened.getData();
		dest.saveResource(LocImageType.Z2_RES_DEPTH, data, extDepth);
		image(LocImageType.Z2_RES_DEPTH_PATCH).cacheData(data);

		if (hDemoMan.isAborting()) return false;

		notif.setText("Flattening patch ORIG...");
		flattened = pdb.flatten();
		data = flattened.getData();
		dest.saveResource(LocImageType.HIGH_RES_DEPTH, data, extDepth);
		image(LocImageType.HIGH_RES_DEPTH_PATCH).cacheData(data);

		if (hDemoMan.isAborting()) return false;

		return true;
	}

	private boolean flattenImages(ProjectionResult result, @NotNull IRvNotifProgress notif) {
		RvDemoManager hDemoMan = RvDemoManager.getInstance();

		flattenTypeAndMask(LocImageType.HIGH_RES_COLOR, result.irgb());
		if (hDemoMan.isAborting()) return false;
		// The color and grayscale variants of each resolution are flattened with the same RGB
		// patch.
		flattenTypeAndMask(LocImageType.HIGH_RES_BW, result.irgb());
		if (hDemoMan.isAborting()) return false;
		flattenTypeAndMask(LocImageType.Z_RES_COLOR, result.irgbZ());
		if (hDemoMan.isAborting()) return false;
		flattenTypeAndMask(LocImageType.Z_RES_BW, result.irgbZ());
		if (hDemoMan.isAborting()) return false;

		return true;
	}

	private void flattenTypeAndMask(LocImageType type, BufferedImage patch) {
		BufferedImage imgColor;
		BufferedImage img;

		RvPanoResourcePack src = getPackSrc();

		//step 5.A.) Flatten the patch into the source image of this type
		img = src.getResource(type).tryToLoadNow();

		// The patch is flattened onto the freshly loaded source image of this type, and the result
		// is both cached and saved.
		imgColor = RvDepthBufferPano.flattenImage(type.getMode(), img, patch, null);
		image(type).cacheData(imgColor);

		saveImage(type, imgColor);

		//step 5.B.) Flatten the masking
		BufferedImage mask = RvPanoResourcePack.createImageMask(imgColor, getDepthBuffer(CanvasDimensions.ORIG));
		LocImageType flipMask = type.flipMask();
		image(flipMask).cacheData(mask);
		saveImage(flipMask, mask);
	}

	/** Write the patch images to the patch folder, using names as {@link LocImageType} */
	public boolean savePatchResources(@NotNull ProjectionResult result) {

		boolean res = true;
		// Patch images that are missing are skipped and do not count as failures. The result is
		// false if any write fails.
		if (result.depthZ2() != null)
			res &= saveImage(LocImageType.Z2_RES_DEPTH_PATCH, result.depthZ2());

		if (result.depthZ() != null)
			res &= saveImage(LocImageType.Z_RES_DEPTH_PATCH, result.depthZ());

		if (result.depth() != null)
			res &= saveImage(LocImageType.HIGH_RES_DEPTH_PATCH, result.depth());

		if (result.irgbZ() != null)
			res &= saveImage(LocImageType.Z_RES_COLOR_PATCH, result.irgbZ());

		if (result.irgb() != null)
			res &= saveImage(LocImageType.HIGH_RES_COLOR_PATCH, result.irgb());

		return res;
	}

	/** Write the target image to the path generated for its {@link LocImageType}
	 * @throws NullPointerException if {@code locImageType} or {@code img} are null */
	protected boolean saveImage(@NotNull final LocImageType locImageType, @NotNull BufferedImage img) {
		// Null arguments are rejected here instead of failing later inside the save call.
		Objects.requireNonNull(locImageType, "saveResource requires a locImageType");
		Objects.requireNonNull(img, "saveResource requires an image");

		Path pathImg = generateImagePath(locImageType);

		return RvUtilImage.saveImage(img, pathImg);
	}

	/** @return true if the {@link RvLocator} to be demolished is affected by any volumes */
	public boolean touchesAnyVols() {
		float fRadius = getDemoMan().getTouchRadius();
		RvLocator loc = getLocator();
		for (RvDEItem volume : getDemoMan().itemListUnique())
			if (loc.isTouching(volume, fRadius))
				return true;

		return false;
	}

	/**
	 * For the current station, create the list of projection operations,
	 * one for each touching volume that has a {@link RvTanBasedNodeScorer}
	 * @post {@link #m_vOpProjections} is non-null
	 */
	public void createScorers() {
		// The list is rebuilt on every call, so calling this again replaces the earlier
		// operations.
		m_vOpProjections = new ArrayList<>();

		Matrices.Mat4d mtxLocToCommon = getLocator().getMatImageToCommon();

		//the eye position of the locator in the common frame
		Points.Point3d eyeCommon = new Points.Point3d();
		// Without a transform, the eye stays at the origin of the common frame.
		if (mtxLocToCommon != null)
			mtxLocToCommon.transform(eyeCommon);

		float fRadius = getDemoMan().getTouchRadius();
		RvLocator loc = getLocator();
		List<RvOctreeContext> vOctreeSites = getOctreeContexts(false);
		List<RvOctreeContext> vOctreeConstructions = getOctreeContexts(true);

		for (RvDEItem item : getDemoMan().itemListUnique()) {
			// Only volumes within the touch radius of the locator get a projection.
			if (!loc.isTouching(item, fRadius))
				continue;

			RvTanBasedNodeScorer scorerCommon = getScorerForRegion(item, eyeCommon, getPixelSize1MeterAway());
			if (scorerCommon != null) {
				// Segmentation items project the construction octrees under the fixed id -2, and
				// all other items use the site octrees with this locator's id.
				boolean bConstruct = item instanceof RvSegmentationItem;
				List<RvOctreeContext> vOctrees = bConstruct ? vOctreeConstructions : vOctreeSites;
				RvProjectionOperation opProjection = new RvProjectionOperation(scorerCommon, vOctrees, bConstruct ? -2 : loc.id());
				m_vOpProjections.add(opProjection);
			}
		}
		Rvlog.logger.debug(m_vOpProjections.size()+" volume(s) affect locator "+getLocator());
	}

	/**
	 * Create an image mask of a station from the depth flags computed on the GPU
	 * @return {@link ErrorCodes#UNPREPARED} if there is no mask image
	 */
	private ErrorCodes getMask(@NotNull ProjectionResult currentStageData, @NotNull IRvNotifProgress notif) {
		final ErrorCodes code = getFlagMaskOCL(getDepthSource(), notif);
		if (code != ErrorCodes.SUCCESS)
			return code;

		//5.) use the mask buffer:
		notif.accept(10f, getString("RvLocatorDemolitionInfo.creatingMask"));
		// The depth flags must be copied back from the GPU before they can be read on the CPU
		// side.
		if (!getGPUManager().receiveBuffer(m_rvbDepthFlags, true))
			return ErrorCodes.DL_BUFFERS;

		//	Each mask pixel samples the corresponding pixel of the depth flags buffer.
		BufferedImage imgMask = currentStageData.mask();
		if (imgMask == null)
			return ErrorCodes.UNPREPARED;
		Dimension dims = getDimSource();
		// The mask can be smaller than the depth source, because it is capped at the Z2 size. The
		// single width-based scale is applied to both axes, which assumes the two images share an
		// aspect ratio. For example, a 10000-wide source with a 2500-wide mask gives a scale of 4,
		// so mask pixel (i, j) samples source pixel (4i, 4j).
		final float scale = (float)dims.width / imgMask.getWidth();
		for (int j = 0; j < imgMask.getHeight(); j++)
			for (int i = 0; i < imgMask.getWidth(); i++) {
				//Scale the index for depth buffer, (corresponding)
				int index = (int)(scale*j) * dims.width + (int)(i*scale);
				float maskFlag = m_rvbDepthFlags.getBuffer().get(index);
				//default black unless valid
				int val = (maskFlag == 0 || maskFlag == POSITIVE_INFINITY || maskFlag == NEGATIVE_INFINITY) ? 0 : 65000;
				imgMask.setRGB(i, j, val);
			}

		// The mask is shown in the shader right away, without marking it final.
		getLocator().updateShaderPatches(imgMask, false);
		return ErrorCodes.SUCCESS;
	}

	/** Ensure the folder in which patches are written exists */
	public Path ensurePatchFolderExists() {
		return m_packDest.ensureFolderExists();
	}

	/**@return false */
	public boolean doCollisions() { return false; }

	/** @return the unique identifier of the station this demolisher is related to */
	@Override protected int getMyLocatorID() { return m_locator.id(); }

	@Override protected RvProject getRelatedProject() {
		return m_locator.getRelatedProject();
	}

	public void freeAllDestinationResources() {
		m_packDest.freeAllResources();
	}

	/** Start the demolition of this locator asynchronously */
	public CompletableFuture<ErrorCodes> startDemolition(String sTitle) {
		RvLocator loc = m_locator;
		// If preparation fails, the method returns a future that has already completed, without
		// starting any async work.
		ErrorCodes codePrep = loc.prepareDemo();
		if (codePrep != ErrorCodes.SUCCESS)
			return CompletableFuture.completedFuture(codePrep);

		RvLocator uniqueIdentifier = loc;

		return CompletableFuture.supplyAsync(() -> loc.doDemolitionNow(uniqueIdentifier, sTitle))
				.exceptionally(t -> {
					RvDemoManager hDemoMan = RvDemoManager.getInstance();
					IRvNotifProgress notif = hDemoMan.getProgressBarNotif();
					notif.addException(t);
					RvDemoManager.getInstance().freeBusy();
					return ErrorCodes.EXCEPTION;
				}).thenApplyAsync(codeRun -> {
					RvDemoManager.getInstance().freeBusy();

					//notify the manager when completed successfully
					if (codeRun == ErrorCodes.SUCCESS)
						RvDemoManager.getInstance().onTaskCompleted();

					return codeRun;
				});
	}

	public Path generateImagePath(LocImageType type) {
		return m_packDest.generateImagePath(type);
	}

	/** @return 'true' if this {@link RvDemolisher} is for projecting patches */
	public boolean isPatchMode() {
		return m_campaign.isProjType(OctreeProjectionType.DEMO_PATCH);
	}
	
	
	
	public DataHandle<BufferedImage> image(LocImageType imgType) {
		return m_imageSource.createHandle(imgType);
	}
	
	public DataHandle<RvTexture> texture(LocImageType imgType) {
		return m_textureSource.createHandle(imgType); 
	}
	
	public boolean hasData(LocImageType typePhoto) {
		return m_imageSource.exists(typePhoto);
	}
	
	private final class DataSourceExtension extends SyncSource<LocImageType, BufferedImage> {

		private final DataSource<LocImageType, BufferedImage> m_backing;
		
		private DataSourceExtension(@NotNull CacheManager cacheMan) {
			super(cacheMan, LocImageType.class, BufferedImage.class);
			
			DataSource<Path, BufferedImage> fileSource = RvUtilImage.imageSourceFromFiles();
			m_backing = fileSource.wrapKey(LocImageType.class, RvDemolisher.this::generateImagePath);
		}


		@Override
		public boolean exists(LocImageType key) {
			// A key exists if its image is cached or if its file exists at the generated patch
			// path.
			if (!isDataCached(key) && !m_backing.exists(key))
				return false;
			
			return true;
		}

		@Override
		protected BufferedImage loadDataNow_Impl(LocImageType key) throws InterruptedException, IOException, ExecutionException {
			try {
				return m_backing.getOrLoadDataNow(key);
			} catch (DataSource.MissingDataException e) {
				return null;
			}
		}

		@Override
		protected String toString(LocImageType key) {
			return RvUtil.sprintf("demolition for %s at %s", m_locator, key);
		}
		
	}

// endregion WORKFLOW

}
