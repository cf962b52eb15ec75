/*
 * Holds the map image of a site level node together with its geo-reference, and converts between
 * map pixels and world coordinates. The constructor derives the image path from the geo-reference
 * and asks the related project for a full-size and a miniature image resource, registering itself
 * as owner of both; without a project, both are error resources. launchLoadingTasks loads the
 * miniature, then the full image, and writes a miniature from the full image when none exists. The
 * m_needsData flag it sets is what stillNeedsData reports to the resources until deallocate clears
 * it.
 */
package app.site;

import app.project.RvProject;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.vecmath.Point3i;

import resource.IOwner;
import resource.ISource;
import resource.ImageResource;
import resource.Resource;
import resource.ResourceManager;
import resource.StreamDescriptor;
import resource.StreamResource;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.georef.RvMapGeoRef;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

public class RvSiteMap implements IOwner<Image> {

	public static final int CANONIC_BLOC_SIZE = 2048;

	private RvMapGeoRef m_mapGeoRef;
	private final Path m_pathMapImage;

	/**
	 * After the constructor both fields are set, either from the project or to error resources.
	 */
	@NotNull
	private final ImageResource m_planeMapBuffer, m_planeMapBufferZ;

	public Path getPathMapImage() {
		return m_pathMapImage;
	}

	private RvSiteStructureNode m_nodeSiteLevel;
	private RvMetadataSet m_metadataSet = new RvMetadataSet();

	private Dimension m_fullImgDimensions;

	public RvMetadataSet getMetadataSet() {
		return m_metadataSet;
	}

	/** Full size map image resource. */
	public ImageResource image() {
		return m_planeMapBuffer;
	}

	/** Reduced size (miniature) map image resource. */
	public ImageResource imageZ() {
		return m_planeMapBufferZ;
	}

	public boolean hasImage() {
		return RvUtil.defaultIfNull(m_planeMapBuffer, ImageResource::exists, false);
	}

	public boolean hasImageReady() {
		// True as soon as either the full image or the miniature is ready.
		return (RvUtil.defaultIfNull(m_planeMapBuffer, ImageResource::isReady, false) || RvUtil.defaultIfNull(m_planeMapBufferZ, ImageResource::isReady, false));
	}

	public int width() {
		// Falls back to 512 when the resource is null; height() does the same.
		return RvUtil.defaultIfNull(m_planeMapBuffer, ImageResource::getWidth, 512);
	}

	public int height() {
		return RvUtil.defaultIfNull(m_planeMapBuffer, ImageResource::getHeight, 512);
	}

	public double getPixelsPerMeter() {
		// Without a geo-reference, one pixel is taken per meter.
		return RvUtil.defaultIfNull(m_mapGeoRef, RvMapGeoRef::mapPixelsPerMeter, 1.);
	}

	public RvSiteMap(RvSiteStructureNode nodeSiteLevel, RvMapGeoRef mapGeo) {
		m_mapGeoRef = mapGeo;
		m_nodeSiteLevel = nodeSiteLevel;
		// Null when mapGeo is null.
		m_pathMapImage = RvSiteMap.computePath(m_mapGeoRef, m_nodeSiteLevel);

		RvProject project = getProject();
		if (project != null) {
			// Kept for the miniature's branch group in getShapeBG.
			m_fullImgDimensions = project.getFullFloorDimensions(m_pathMapImage);
			m_planeMapBuffer = project.computeSiteMapResource(this, false);
			m_planeMapBuffer.addOwner(this);
			m_planeMapBufferZ = project.computeSiteMapResource(this, true);
			m_planeMapBufferZ.addOwner(this);
		} else {
			m_planeMapBuffer = ImageResource.GetError();
			m_planeMapBufferZ = ImageResource.GetError();
		}
	}

	/** Returns the related project, or null if there is none. */
	@Nullable
	private RvProject getProject() {
		return RvUtil.defaultIfNull(m_nodeSiteLevel, l -> l.getRelatedProject(), null);
	}

	public static Path computePath(RvMapGeoRef mapGeoRef, RvSiteStructureNode nodeSiteLevel) {
		return (mapGeoRef != null) ? mapGeoRef.computePath(nodeSiteLevel) : null;
	}

	/**
	 * @param bMiniature
	 *            true => return miniature<br>
	 *            false => return full size
	 */
	public StreamDescriptor<?> describe(boolean bMiniature) {
		Path pathMapImage;
		// The miniature is looked for in the node folder, then in the DE directory; a null or
		// empty path yields a null-source descriptor carrying the error text, an absolute one a
		// generic source, and a relative one is resolved by the related project.
		if (bMiniature) {
			pathMapImage = getMapZinDataOrDE();
		} else {
			pathMapImage = getPathMapImage();
		}

		if (RvUtil.isNullOrEmpty(pathMapImage)) {
			String s = "Could not determine path of RvSiteMap image Z="+bMiniature;
			Rvlog.logger.error(s);
			return new StreamDescriptor<>(ISource.NULL_SOURCE, s);
		} else {
			if (pathMapImage.isAbsolute()) {
				return new StreamDescriptor<>(StreamResource.Source.GENERIC, pathMapImage);
			} else {
				return new StreamDescriptor<>(getRelatedProject(), pathMapImage);
			}
		}
	}

	public RvSiteStructureNode getNodeSiteLevel() {
		return m_nodeSiteLevel;
	}

	public RvProject getRelatedProject() {
		return (getNodeSiteLevel() == null) ? null : getNodeSiteLevel().getRelatedProject();
	}

	/**
	 * Set by launchLoadingTasks, cleared by deallocate, read by stillNeedsData.
	 */
	private boolean m_needsData;

	public CompletableFuture<Boolean> launchLoadingTasks(@Nullable Function<BufferedImage, Boolean> doAfterLoading) {
		m_needsData = true;
		final Function<BufferedImage, Boolean> afterLoading = (doAfterLoading != null) ? doAfterLoading : i -> true;
		// Starts completed with false, so the result stays false when neither image exists.
		CompletableFuture<Boolean> cf = CompletableFuture.completedFuture(false);
		boolean bExistsZ = m_planeMapBufferZ.exists();
		if (bExistsZ)
			cf = m_planeMapBufferZ.loadAsync()
					.thenApplyAsync(afterLoading);
		// The full image is loaded even if the miniature failed; the returned future waits for it
		// and reports its failures.
		if (m_planeMapBuffer.exists())
			cf = cf.handle((r, t) -> {
				if (t != null)
					Rvlog.logger.error(Rvlog.toString(t));
				return r;
			}).thenApply(b -> {
				// The full image is loaded synchronously on the thread completing the previous
				// stage.
				BufferedImage img = m_planeMapBuffer.tryToLoadNow();
				afterLoading.apply(img);
				// A miniature is generated only when none existed before loading.
				if (!bExistsZ) {
					createZfromOrig(img, afterLoading);
				}
				return true;
			});
		// Any failure in the full-image stage is logged and turns the result into false.
		return cf.exceptionally(t->{
			Rvlog.logger.error(Rvlog.toString(t));
			return false;	
		});
	}

	private void createZfromOrig(BufferedImage imageOrig, @Nullable Function<BufferedImage, Boolean> doAfterLoading) {
		Path filePath = m_planeMapBuffer.getFilePath();
		// When the full image has no file path, the miniature is written as crypted.
		boolean bCrypted = (filePath != null) ? ImageFileExt.find(filePath).isCrypted() : true;
		createImageZ(imageOrig, null, bCrypted);
		// The flush makes the resource reload the newly written file; that reload is not awaited.
		m_planeMapBufferZ.flush();
		m_planeMapBufferZ.loadAsync().thenApply(doAfterLoading);
	}

	
	@Nullable
	public File createImageZ(Path pathImage) {
		Point3i dims = RvUtilImage.getImageSizeDepth(pathImage.toFile());
		// Images up to 1024 pixels on both sides need no miniature, so null is returned.
		if ((dims.x <= IMAGE_MAX_SIZE_FOR_IMMEDIATE_USE) && (dims.y <= IMAGE_MAX_SIZE_FOR_IMMEDIATE_USE)) {
			return null;
		}
		BufferedImage img = ResourceManager.DEFAULT.getImage(pathImage).tryToLoadNow();		
		boolean bCrypted = ImageFileExt.find(pathImage).isCrypted();
		return createImageZ(img, pathImage.getParent(), bCrypted);
	}
	
	@Nullable
	private File createImageZ(BufferedImage image, Path pathParent, boolean bCrypted) {			
		if (image == null)
			return null;
		int w = image.getWidth(), h = image.getHeight();
		if ((w <= IMAGE_MAX_SIZE_FOR_IMMEDIATE_USE) && (h <= IMAGE_MAX_SIZE_FOR_IMMEDIATE_USE))
			return null;

		// The longer side becomes 1024 and the ratio is kept: for 4096x2048, unitW=1 and
		// unitH=0.5, giving 1024x512.
		int maxSize = Math.max(w, h);
		float unitW = (float) w / (float) maxSize;
		float unitH = (float) h / (float) maxSize;
		int wZ = (int) (unitW * IMAGE_MAX_SIZE_FOR_IMMEDIATE_USE);
		int hZ = (int) (unitH * IMAGE_MAX_SIZE_FOR_IMMEDIATE_USE);
		BufferedImage imgZ = RvUtilImage.getResizedImage(image, wZ, hZ);
		// With no parent given, the miniature goes to SITE_LEVELS in the project's DE directory,
		// the same place getMapZinDataOrDE falls back to.
		if (pathParent == null) {
			IRvProject project = RvProjectManager.getRelatedProject(m_nodeSiteLevel);
			pathParent = Paths.get(project.getDEDirectory(), "SITE_LEVELS");
			RvUtilFile.ensureFolderExists(pathParent);
		}
		String mapFileNameZ = m_mapGeoRef.mapFileNameZ();
		// Crypted images get a transformed file name, but the save format is still chosen from the
		// plain name's extension.
		if (bCrypted)
			mapFileNameZ = RvUtilImage.getObfuscatedImFileName(m_mapGeoRef.mapFileNameZ());
		Path imagePath = pathParent.resolve(mapFileNameZ);
		File fileZ = imagePath.toFile();
		RvUtilImage.saveImage(imgZ, fileZ, ImageFileExt.find(mapFileNameZ));
		return fileZ;
	}

	/**
	 * Both the size limit below which the image is used directly and the length of the miniature's
	 * longer side.
	 */
	private static final int IMAGE_MAX_SIZE_FOR_IMMEDIATE_USE = 1024;

	/** Returns the path of the reduced resolution map image, in the node folder or else in the DE directory */
	@Nullable
	public Path getMapZinDataOrDE() {
		String mapFilenameZ = (m_mapGeoRef != null) ? m_mapGeoRef.mapFileNameZ() : null;
		Path path = null;

		if (mapFilenameZ == null)
			return null;
		// The node folder is checked first, so m_nodeSiteLevel must be non-null here.
		Path planeMapPath = m_nodeSiteLevel.path();
		path = planeMapPath.resolve(mapFilenameZ);

		if (path.toFile().exists())
			return path;
		String deDirectory = RvProjectManager.getRelatedProject(m_nodeSiteLevel).getDEDirectory();
		if (deDirectory == null)
			return null;
		// Returned without checking that the file exists.
		return Paths.get(deDirectory, "SITE_LEVELS", m_mapGeoRef.mapFileNameZ());
	}

	public void deallocate() {
		this.m_needsData = false;
	}

	public Points.Point3d getCoordinates(double pixelX, double pixelY, double altitude) {
		return getCoordinates(pixelX, pixelY, altitude, m_mapGeoRef);
	}

	@NotNull
	public static Points.Point3d getCoordinates(double pixelX, double pixelY, double altitude, @NotNull RvMapGeoRef mapGeoRef) {
		Points.Point3d pt = mapGeoRef.getCoordinates(pixelX, pixelY);
		// The altitude replaces y, so y is the vertical axis of the returned point.
		pt.y = altitude;
		return pt;
	}

	/**
	 * Converts motor coordinates to the corresponding pixel coordinates on the map.
	 * 
	 * @param pMotor
	 *            the motor coordinates
	 * @return the corresponding pixel coordinates.
	 */

	@NotNull
	public Points.Point2d getPixelCoordinates(Points.Point3d pMotor, RvMapGeoRef mapGeoRef) {
		// The transforms are recomputed on each call, on the passed geo-reference rather than the
		// field.
		mapGeoRef.computeMotorPixelTransforms(false);
		Points.Point2d ptPixelMap = mapGeoRef.motorToPixel(pMotor);
		return ptPixelMap;
	}

	public void getShapeBG(BranchGroupMap theGroup, double planeImageAltitude, Canvas3D canvas) {
		try {
			// The miniature sits 0.1 below the full image and alone receives the full-image
			// dimensions; any exception from either call is logged, not rethrown.
			theGroup.createAndAddBranchGroup(true, m_planeMapBufferZ, canvas, planeImageAltitude - 0.1, m_mapGeoRef, m_fullImgDimensions);
			theGroup.createAndAddBranchGroup(false, m_planeMapBuffer, canvas, planeImageAltitude, m_mapGeoRef, null);
		} catch (Exception e1) {
			Rvlog.logger.error("error in getShapeBG");
			Rvlog.logger.error(Rvlog.toString(e1));
		}
	}

	public String getDocID() {
		return m_mapGeoRef.getDocId();
	}

	@Override
	public boolean stillNeedsData(Resource<? extends Image> resource) {
		// Both resources see the same flag, so they keep their data until deallocate is called.
		return m_needsData;
	}
}
