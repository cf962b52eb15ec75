/*
 * Helpers for panoramic locators. They write a scan's grey, colour and masked image slices from
 * buffers kept in a configuration manager, and render a perspective thumbnail by sampling a
 * panoramic pack's tiles block by block on a background pool. They also turn semicolon-separated
 * CSV rows into editable locators, write locator ID lists and legacy station files, and rename or
 * move locator folders. The static methods are independent apart from two chains. The CSV chain
 * runs parseCSV → extractHeaders → lineToUHDLocator → LocatorCreationData. The vignette chain runs
 * createVignette* → updateVignette → getPool, and its one lazily built pool is shared by every
 * render.
 */
package pov;

import app.site.RvEditableLocator;
import app.site.RvTransformations;

import io.LocSourceType;
import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import pov.panoramic.PanoLocParams;
import pov.panoramic.RvPanoResourcePack;
import pov.panoramic.RvUtilPano;

import resource.IOwner;
import resource.ImageResource;
import resource.ResourceManager;
import resource.RvDepthBuffer.DepthBufferVersion;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.RvMetadataDefinitions;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.picking.CanvasDimensions;

public class RvLocatorHelper
{
	/**
	 * Column labels that a CSV header line must contain; they are also the keys of the
	 * header-to-value map built for each row.
	 */
	private static final String NOM_DU_LOCATOR = "Nom du locator";

	private static final String FICHIER_PHOTO = "Fichier photo";
	private static final String NORTH_PERCENT = "% NORD";
	private static final String LEVEL = "Plancher";

	/**
	 * Reads the destination and original buffers and sizes from rawDataManager by fixed keys, then
	 * writes panoramic image data to imageSliceDirectory. It always writes grey output, adds
	 * colour output when an RGB destination buffer exists, and adds masked grey and colour output
	 * when a point cloud mask exists. The RAW image is written only on request. Any exception,
	 * including a cast or unboxing failure on a missing configuration item, is logged and
	 * swallowed, so callers get no failure signal.
	 */
	public void createImagesOnDiskNEW_NoUpdateProgress( //
			RvTask task, //
			float dedicatedProgressRange, //
			RvConfigurationManager rawDataManager, //
			int subdivLong, //
			double limitLatitude, //
			Path imageSliceDirectory, //
			String imageSlicePrefix, //
			boolean bCreateImageSlices, //
			int imageMarginTarget, //
			boolean bcreateRAWimage, //
			boolean bcreateThumbnails, //
			int thumbnailsWidth, //
			boolean bAdjustHistogram //
	)
	{

		try
		{
			// Target width passed to every createPanoramicImageData call below as the vignette
			// width.
			int widthVignetteTarget = 512;

			int utilHeight = (int) rawDataManager.getConfigurationItem("UTIL HEIGHT");

			int width = (int) rawDataManager.getConfigurationItem("WIDTH DESTINATION");
			int height = (int) rawDataManager.getConfigurationItem("HEIGHT DESTINATION");

			boolean[] pointCloudMask = (boolean[]) rawDataManager.getConfigurationItem("POINT CLOUD MASK");

			byte[] bytes = (byte[]) rawDataManager.getConfigurationItem("BUFFER GREY DESTINATION");
			int[] RGBs = (int[]) rawDataManager.getConfigurationItem("BUFFER RGB DESTINATION");

			// A trailing ".jpg" is stripped so suffixes can be appended, e.g. "scan.jpg" becomes
			// "scan" and the grey output prefix is "scan" + GRAY suffix.
			String imageSlicePrefixSansExtension = imageSlicePrefix;
			if (imageSlicePrefixSansExtension.endsWith(".jpg"))
				imageSlicePrefixSansExtension = imageSlicePrefixSansExtension.substring(0, imageSlicePrefixSansExtension.length() - ".jpg".length());

			byte[] originalBytes = (byte[]) rawDataManager.getConfigurationItem("BUFFER GREY ORIGINAL");
			int[] originalRGBs = (int[]) rawDataManager.getConfigurationItem("BUFFER RGB ORIGINAL");

			Object buffRaw = null;
			int pixelTypeRaw;

			// Pixel type 1 means packed int RGB and 10 means grey bytes, matching getMaskBuffer.
			// The choice is made from the destination RGB buffer, while the data taken is the
			// original buffer of the same kind.
			if (RGBs != null)
			{
				buffRaw = originalRGBs;
				pixelTypeRaw = 1;
			}
			else
			{
				buffRaw = originalBytes;
				pixelTypeRaw = 10;
			}

			int imWidthInPTX = (int) rawDataManager.getConfigurationItem("WIDTH ORIGINAL");
			int imHeightInPTX = (int) rawDataManager.getConfigurationItem("HEIGHT ORIGINAL");

			// manage RAW
			if (bcreateRAWimage)
			{
				// The RAW image uses the original (pre-destination) width and height, not the
				// destination size used for the slices.
				RvUtilImage.saveImageBuffer(buffRaw, pixelTypeRaw, imWidthInPTX, imHeightInPTX, imageSliceDirectory, imageSlicePrefixSansExtension + "_RAW", false);
			}

			// create RGB image slices
			Object buff = null;
			int pixelType;

			if (RGBs != null)
			{
				buff = RGBs;
				pixelType = 1;
			}
			else
			{
				buff = bytes;
				pixelType = 10;
			}

			// create Grey image slices
			RvUtilImage.createPanoramicImageData(bytes, 10, width, height, subdivLong, limitLatitude, imageSliceDirectory,
					imageSlicePrefixSansExtension + RvLocator.ImageFormat.GRAY.getSuffix(), true, // bCreateConfiguration,
					bCreateImageSlices, // bCreateImageSliceFiles,
					widthVignetteTarget, //
					imageMarginTarget, //
					bAdjustHistogram // TODO externalize?
			);

			// Colour slices are produced only when the destination RGB buffer exists; grey slices
			// above are produced in every case from the grey buffer.
			if (pixelType == 1)
			{
				RvUtilImage.createPanoramicImageData(buff, 1, width, height, subdivLong, limitLatitude, imageSliceDirectory,
						imageSlicePrefixSansExtension + RvLocator.ImageFormat.COLOR.getSuffix(), true, // bCreateConfiguration,
						bCreateImageSlices, // bCreateImageSliceFiles,
						widthVignetteTarget, imageMarginTarget, //
						bAdjustHistogram // TODO externalize?
				);
			}

			// create Grey MASK image slices
			if (pointCloudMask == null)
				return;

			// Pixels whose mask entry is false are replaced by 255, so masked areas come out white
			// in the mask slices.
			byte[] buffMaskGrey = (byte[]) getMaskBuffer(bytes, 10, width, height, utilHeight, pointCloudMask,
					255);

			String prefix = imageSlicePrefixSansExtension + RvLocator.ImageFormat.GRAY.getSuffix() + RvLocator.ImageFormat.MASK.getSuffix();

			RvUtilImage.createPanoramicImageData(buffMaskGrey, 10, width, height, subdivLong, limitLatitude, imageSliceDirectory, prefix, true, // bCreateConfiguration,
					bCreateImageSlices, // bCreateImageSliceFiles,
					widthVignetteTarget, // TODO: MUTUALISER vignette file !
					imageMarginTarget, // TODO: MUTUALISER vignette file !
					bAdjustHistogram // TODO: MUTUALISER vignette file !
			);

			// Dropping the grey mask reference lets it be collected before the RGB mask array of
			// the same pixel count is allocated.
			buffMaskGrey = null;

			// create RGB MASK image slices
			if (RGBs != null)
			{
				// The RGB mask call is the only one that passes false for histogram adjustment,
				// whatever bAdjustHistogram says.
				int[] buffMaskRGB = (int[]) getMaskBuffer(RGBs, 1, width, height, utilHeight, pointCloudMask,
						255);

				prefix = imageSlicePrefixSansExtension + RvLocator.ImageFormat.COLOR.getSuffix() + RvLocator.ImageFormat.MASK.getSuffix();

				RvUtilImage.createPanoramicImageData(buffMaskRGB, 1, width, height, subdivLong, limitLatitude, imageSliceDirectory, prefix,
						true, // TODO: MUTUALISER vignette file !
						bCreateImageSlices, // TODO: MUTUALISER vignette file !
						widthVignetteTarget, // TODO: MUTUALISER vignette file !
						imageMarginTarget, // TODO: MUTUALISER vignette file !
						false // TODO: MUTUALISER vignette file !
				);
				buffMaskRGB = null;
			}

		}
		catch (Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			Rvlog.logger.error("erreur dans createImagesOnDiskNEW : " + e.getMessage());
		}
	}

	/**
	 * Adds all unique IDs from within the locator list to the file
	 * 
	 * @param recalculateIds
	 *                              re-init all ids of all locators, beginning at 1
	 *
	 * @return max locator ID
	 */
	public static int writeLocatorIds(@NotNull List<RvLocator> filteredLocators, @Nullable File locatoriDlistFileName, boolean recalculateIds, @Nullable StringBuilder sNotif)
	{
		// Stays 0 for an empty list, so the caller gets 0 when there are no locators.
		int maxLocatorId = 0;
		// An existing list file is removed so the FileWriter below starts from an empty file;
		// otherwise the parent folder is created so the writer can open the path.
		if (locatoriDlistFileName != null)
		{
			if (locatoriDlistFileName.exists())
			{
				locatoriDlistFileName.delete();
			}
			else
			{
				Path parent = locatoriDlistFileName.toPath().getParent();
				RvUtilFile.ensureFolderExists(parent);
			}
		}

		Date dt = new Date();

		// create list of uniqueID's to upper groups
		try (PrintWriter outLocatorList = (locatoriDlistFileName == null) ? null // no file: ids are only updated
				: new PrintWriter(new FileWriter(locatoriDlistFileName));)
		{
			if (outLocatorList != null)
			{
				if (recalculateIds)
				{
					outLocatorList.println("* " + filteredLocators.size() + " Locator unique IDs computed on " + dt.toString());
				}
				else // just updating
				{
					outLocatorList.println("* " + filteredLocators.size() + " Locator IDs saved on " + dt.toString());
				}
			}
			// Ids are given in list order starting at 1, e.g. three locators get 1, 2 and 3 and
			// the method returns 3.
			int newId = 0;

			RvConfigurationManager locatorIds = new RvConfigurationManager();

			for (RvLocator locator : filteredLocators)
			{
				if (recalculateIds)
				{
					newId++;

					// A duplicate name is reported by dialog, notification and log, but the
					// locator still receives its new id and processing continues.
					if (locatorIds.containsConfigurationItem(locator.name()))
					{
						String msg = "Erreur : le nom du locator '" + locator.shortPath() + "\\" + locator.name() + "' id=" + newId + " existe en double dans l'arborescence !";

						JOptionPane.showMessageDialog(null, msg, "ATTENTION: nom de locator en double", JOptionPane.WARNING_MESSAGE);
						if (sNotif != null)
						{
							sNotif.append(msg);
						}
						Rvlog.logger.error(msg);
					}
					// ovewrite the file

					locator.setId(newId);

					Path pathLoc = locator.getPathLocFile();
					// The new id is written into the locator's .loc file as well as set in memory;
					// a failure is only reported and the loop goes on.
					boolean success = LocatorHelper.overwriteLocFileID(pathLoc, newId);
					if (!success)
					{
						String msg = "ERROR: Failed to overwrite ID of file: " + pathLoc;
						if (sNotif != null)
						{
							sNotif.append(msg);
						}
						Rvlog.logger.error(msg);
					}

				}

				// always recompute max ID
				if (locator.id() > maxLocatorId)
				{
					// Computed for both modes, so without recalculation it is the largest id
					// already held by the locators.
					maxLocatorId = locator.id();
				}

				// write file
				if (outLocatorList != null)
				{
					// Each entry is written as "name:: id", after the header line that gives the
					// count and date.
					outLocatorList.println(locator.name() + ":: " + locator.id());
				}

			} // for all Ids of selected locators

		}
		catch (Exception ex)
		{
			// On failure the largest id found so far is still returned.
			String msg = "Erreur lors de l'écriture du fichier de liste de locators Ids\n" + ex.getMessage();
			Rvlog.logger.error(msg);
			if (sNotif != null)
			{
				sNotif.append(msg);
			}
			JOptionPane.showMessageDialog(null, ex.getMessage(), "Erreur lors de l'écriture du fichier de liste de locators Ids", JOptionPane.ERROR_MESSAGE);
		}

		return maxLocatorId;

	}

	/**
	 * Shared render pool, created on first use by getPool and never shut down here.
	 */
	private static ExecutorService s_pool;

	/**
	 * Returns the blank image at once; updateVignette fills it in the background with no progress
	 * callback, so pixels appear while the caller already holds the image.
	 */
	public static BufferedImage createVignetteAsync( //
			RvPanoResourcePack pack, //
			Vector3d directionInComonSystem, //
			Vector3d up, //
			double horizontalFovInRadian, //
			Point2i imageDimensions //
	)
	{
		int destWidth = imageDimensions.x;
		int destHeight = imageDimensions.y;

		BufferedImage ret = new BufferedImage(destWidth, destHeight, BufferedImage.TYPE_INT_RGB);
		updateVignette(ret, pack, directionInComonSystem, up, horizontalFovInRadian, null);
		return ret;
	}

	/**
	 * Same rendering as createVignetteAsync, but it blocks on a latch until the progress callback
	 * reports completion or failure.
	 */
	public static BufferedImage createVignetteSync( //
			RvPanoResourcePack pack, //
			Vector3d directionInComonSystem, //
			Vector3d up, //
			double horizontalFovInRadian, //
			Point2i imageDimensions //
	) throws InterruptedException
	{
		int destWidth = imageDimensions.x;
		int destHeight = imageDimensions.y;

		BufferedImage ret = new BufferedImage(destWidth, destHeight, BufferedImage.TYPE_INT_RGB);
		CountDownLatch l = new CountDownLatch(1);

		updateVignette(ret, pack, directionInComonSystem, up, horizontalFovInRadian, d -> {
			if (d >= 1)
				l.countDown();
		});

		// The latch is released only when the progress fraction reaches 1, i.e. after every block
		// has been copied into the image or rendering has failed. If the pack is null nothing is
		// rendered and the blank image is returned at once.
		if (pack != null)
			l.await();
		return ret;
	}

	/**
	 * Renders a perspective view of the pack's panorama into ret, seen from the locator centre
	 * along the given direction. It splits ret into 128-pixel blocks, orders them centre-first,
	 * and submits one task to the shared pool that processes the blocks through a parallel stream.
	 * Each finished block is copied into ret and counted toward progressReport, which reaches 1.0
	 * after the last block or as soon as a runtime error stops rendering.
	 */
	public static void updateVignette(BufferedImage ret, @Nullable RvPanoResourcePack pack, //
			Vector3d directionInComonSystem, //
			Vector3d up, //
			double horizontalFovInRadian, //
			Consumer<Double> progressReport //
	)
	{
		Point2i destDim = new Point2i(ret.getWidth(), ret.getHeight());
		if (pack == null)
		{
			Rvlog.logger.error("Only supports pano!");
			return;
		}
		final LocImageType highResColor;
		// UHD packs use the multi-level mipmap dimension for their high-resolution colour tiles;
		// other packs use the plain type.
		if (pack.isUHD())
		{
			highResColor = LocImageType.HIGH_RES_COLOR.setDim(CanvasDimensions.MIPMAP_MULTI);
		}
		else
		{
			highResColor = LocImageType.HIGH_RES_COLOR;
		}

		final int blockSize = 128;
		final int totalBlocksW, totalBlocksH;

		// The block count is rounded up so a partial edge block is included, e.g. a 300-pixel
		// width gives 300/128 = 2 plus 1 = 3 block columns.
		if (destDim.x % blockSize != 0)
		{
			totalBlocksW = 1 + (destDim.x / blockSize);
		}
		else
		{
			totalBlocksW = (destDim.x / blockSize);
		}
		if (destDim.y % blockSize != 0)
		{
			totalBlocksH = 1 + (destDim.y / blockSize);
		}
		else
		{
			totalBlocksH = (destDim.y / blockSize);
		}
		// With a 300 x 200 image this is 3 x 2 = 6 blocks, and each block reports a progress step
		// of 1/6.
		int totalBlocks = totalBlocksH * totalBlocksW;
		AtomicInteger totalDone = new AtomicInteger(0);

		Runnable oneDone = () -> {
			double done = totalDone.incrementAndGet();
			if (progressReport != null)
				progressReport.accept(done / (double) totalBlocks);
		};

		List<Point2i> allBlocks = new ArrayList<>(totalBlocks);
		for (int j = 0; j < totalBlocksH; j++)
		{
			for (int i = 0; i < totalBlocksW; i++)
			{
				allBlocks.add(new Point2i(i, j));
			}
		}
		// blocks closest to the center are rendered first
		Comparator<Point2i> cmp = (a, b) -> {
			// Distance is measured in block units from block (totalBlocksW/2, totalBlocksH/2). For
			// a 3 x 2 grid that is (1,1), so block (1,1) scores 0, (0,1) and (1,0) score 1, and
			// (0,0) scores 2.
			int dY = Math.abs((totalBlocksH / 2) - a.y);
			int dX = Math.abs((totalBlocksW / 2) - a.x);
			int dA = dX * dX + dY * dY;
			dY = Math.abs((totalBlocksH / 2) - b.y);
			dX = Math.abs((totalBlocksW / 2) - b.x);
			int dB = dX * dX + dY * dY;
			return Integer.compare(dA, dB);
		};
		allBlocks.sort(cmp);
		// Shared cursor into the sorted list, so whichever thread runs next takes the next block
		// in centre-first order rather than the block matching its stream element.
		AtomicInteger callOrder = new AtomicInteger(0);

		ExecutorService pool = getPool();
		pool.submit(() -> {
			try
			{
			// The stream elements are only a counter of totalBlocks iterations; the real block
			// comes from callOrder. A RuntimeException from any block ends the stream and is
			// caught below.
			Stream.iterate(0, i -> i + 1).limit(totalBlocks).parallel().forEach(uselessInt -> {
				Point2i blockIndex = allBlocks.get(callOrder.getAndIncrement());
				int blockX = blockIndex.x * blockSize;
				int blockY = blockIndex.y * blockSize;

				// Block size is clipped at the image edge. With a 300-pixel width, the third block
				// column starts at 256 and gets width min(300-1-256, 128) = 43.
				int thisBlockWidth = Math.min(destDim.x - 1 - blockX, blockSize);
				int thisBlockHeight = Math.min(destDim.y - 1 - blockY, blockSize);

				int[] dataBlock = new int[thisBlockWidth * thisBlockHeight];
				// the loaded images stay owned as long as this object is alive
				Object o = new Object();
				// Tiles loaded for this block register this owner, tying their lifetime to the
				// local object o.
				IOwner<BufferedImage> owner = IOwner.garbageLinked(o);

				RvLocator loc = pack.getLocator();
				Vector3d directionRelative = new Vector3d();
				Point3d pProj = new Point3d();

				// The view is cast from the locator's common-system centre; the image plate sits
				// one unit away along the normalised direction.
				Point3d destCenter = loc.positionCommon();

				Vector3d direction = new Vector3d(directionInComonSystem);
				direction.normalize();

				Point3d imagePlateCenter = RvUtilGeom.additionne(destCenter, direction);

				/* Data */
				int srcUHD_widthNoMargin = pack.getFullResoImageWidth();
				// The source panorama is equirectangular, so its height is half its width; it is
				// split into the pack's rows and columns of tiles of wBlockSize x hBlockSize
				// pixels.
				int srcUHD_heightNoMargin = srcUHD_widthNoMargin / 2;

				PanoLocParams params = pack.getParams();
				int subdivLat = params.getNumRows();
				int subdivLong = params.getNumCols();

				int wBlockSize = srcUHD_widthNoMargin / subdivLong;
				int hBlockSize = srcUHD_heightNoMargin / subdivLat;

				/* Contants */
				Vector3d right = RvUtilGeom.produitVectoriel(direction, up);
				// right is direction × up and down is direction × right, giving the plate's
				// horizontal and vertical axes.
				Vector3d down = RvUtilGeom.produitVectoriel(direction, right);
				// One pixel's extent on the plate, found from the horizontal field of view divided
				// by the image width.
				double pixelSizeInMeters = Math.tan(horizontalFovInRadian / destDim.x);
				// Maps directions from the common system into the photo's own frame before they
				// become panorama pixel coordinates; when it is null, directions are used as they
				// are.
				Mat4d srcMtx = pack.getLocator().matDataToPhoto();

				// Figure out the Coordinate of the top left corner of the image plate
				// ret[0] is the top left corner, then move on to -y and +x
				Point3d imagePlateTopLeft = RvUtilGeom.soustrait(RvUtilGeom.soustrait(imagePlateCenter, right, (pixelSizeInMeters * destDim.x) / 2),
						down, (pixelSizeInMeters * destDim.y) / 2);

				for (int j = 0; j < thisBlockHeight; j++)
				{
					// Each row restarts from the plate's top-left corner, offset down by the
					// absolute row and right by the block's first column.
					pProj.set(imagePlateTopLeft);
					pProj = RvUtilGeom.additionne(imagePlateTopLeft, down, (j + blockY) * pixelSizeInMeters);
					pProj = RvUtilGeom.additionne(pProj, right, blockX * pixelSizeInMeters);
					for (int i = 0; i < thisBlockWidth; i++)
					{
						int dataIndex = i + j * thisBlockWidth;

						// get square / regular pixel coordinates
						pProj = RvUtilGeom.additionne(pProj, right, pixelSizeInMeters);

						// The sample direction runs from the locator centre through the current
						// plate point.
						Vector3d directionAbsolue = new Vector3d(RvUtilGeom.vecteurUnitaire(destCenter, pProj));

						directionRelative.set(directionAbsolue);
						if (srcMtx != null)
						{
							srcMtx.transform(directionRelative);
						}

						Point2d srcCoordsNoMargin = RvUtilPano.getPixelCoordinatesDouble( //
								directionRelative.x, directionRelative.y, directionRelative.z, //
								srcUHD_widthNoMargin, srcUHD_heightNoMargin //
						);

						// now find images & coords, then
						// copy to ret
						int iLong = (int) srcCoordsNoMargin.x;
						int iLat = (int) srcCoordsNoMargin.y;
						// Tile indices count from the opposite end of the panorama coordinates.
						// For example, with 8 columns and iLong in the first tile width, col = 8 -
						// 1 - 0 = 7.
						int col = subdivLong - 1 - (iLong / wBlockSize);
						int row = subdivLat - 1 - (iLat / hBlockSize);

						// Looks up the high-resolution colour tile at that column and row through
						// the shared resource manager.
						LocatorSourceDescriptor descriptor = pack.describe(highResColor.mipMap(col, row));
						ImageResource res = ResourceManager.DEFAULT.getImage(descriptor);

						if (res != null)
						{
							res.addOwner(owner);
						}

						// A tile that is missing or not yet loadable leaves the pixel at 0, which
						// is black in ret.
						BufferedImage img = (res == null) ? null : res.tryToLoadNow();
						if (img != null)
						{
							// The pixel inside the tile is the remainder of the panorama
							// coordinates by the tile size.
							dataBlock[dataIndex] = img.getRGB(iLong % wBlockSize, iLat % hBlockSize);
						}
					}
				}

				// Blocks finish on several threads, so writes into ret are serialised on the image
				// itself.
				synchronized (ret)
				{
					ret.setRGB(blockX, blockY, thisBlockWidth, thisBlockHeight, dataBlock, 0, thisBlockWidth);
				}
				oneDone.run();
			});
			}
			catch (RuntimeException e)
			{
				// Reporting 1.0 on failure releases a waiting createVignetteSync caller that would
				// otherwise block forever.
				Rvlog.logger.error(Rvlog.toString(e));
				if (progressReport != null)
					progressReport.accept(1.0);
			}
		});
	}

	/**
	 * Synchronized so concurrent first calls create only one pool; e.g. 8 processors give 4
	 * threads and 1 processor gives 1.
	 */
	private static synchronized ExecutorService getPool()
	{
		if (s_pool == null)
		{
			int processors = Runtime.getRuntime().availableProcessors();
			// half of the processors, at least one thread
			int parallelism = Math.max(processors / 2, 1);
			s_pool = Executors.newFixedThreadPool(parallelism);
		}
		return s_pool;
	}

	/**
	 * assumes one no-info value covers only a pixel, not the pixel + a margin
	 * 
	 * @param pointCloudMask true means "OK" to display pixel, false means mask it
	 */
	public static Object getMaskBuffer(Object buff, // all , including margins
			int pixelType, // grey bytes or packed RGB
			int width, int height, //
			int utilHeight, boolean[] pointCloudMask, //
			int greyNoInfo //
	)
	{
		// Returns a new array of the same length and type as buff, with unmasked pixels copied and
		// masked ones set to the no-info value.
		Object buffMaskPixelsSrc = null;
		// Packs the grey level into R, G and B, e.g. 255 gives 256*256*255 + 256*255 + 255 =
		// 16777215, which is white.
		int rgbNoInfo = 256 * 256 * greyNoInfo + 256 * greyNoInfo + greyNoInfo;

		byte[] maskPixelsSrc = null;
		int[] RGBmaskPixelsSrc = null;

		byte[] bytesSrc = null;
		int[] RGBsSrc = null;

		// Pixel type 10 is treated as grey bytes; any other value is taken as packed int RGB and
		// buff must then be an int[].
		if (pixelType == 10)
		{
			bytesSrc = (byte[]) buff;
			maskPixelsSrc = new byte[bytesSrc.length];
			buffMaskPixelsSrc = maskPixelsSrc;
		}
		else
		{
			RGBsSrc = (int[]) buff;
			RGBmaskPixelsSrc = new int[RGBsSrc.length];
			buffMaskPixelsSrc = RGBmaskPixelsSrc;
		}

		// Only the first utilHeight rows are visited, using width as the row stride; rows from
		// utilHeight on keep the zero the new array starts with. pointCloudMask must hold at least
		// utilHeight * width entries.
		for (int iRow = 0; iRow < utilHeight; iRow++)
		{
			for (int iCol = 0; iCol < width; iCol++)
			{
				if (pixelType == 10)
				{
					if (pointCloudMask[iRow * width + iCol])
					{
						// copy mask
						maskPixelsSrc[iRow * width + iCol] = bytesSrc[iRow * width + iCol];
					}
					else
					{
						maskPixelsSrc[iRow * width + iCol] = (byte) (greyNoInfo);
					}
				}
				else
				{
					if (pointCloudMask[iRow * width + iCol])
					{
						// copy mask
						RGBmaskPixelsSrc[iRow * width + iCol] = RGBsSrc[iRow * width + iCol];
					}
					else
					{
						RGBmaskPixelsSrc[iRow * width + iCol] = rgbNoInfo;
					}
				}
			}
		}

		return buffMaskPixelsSrc;
	}

	/**
	 * Required CSV columns, in the fixed order assumed when the file has no header line.
	 */
	final static String[] CSV_UHD_HEADER_REQUIRED = { FICHIER_PHOTO, NOM_DU_LOCATOR, "X", "Y", "Z", NORTH_PERCENT, LEVEL };
	final static String[] CSV_UHD_HEADER_DEFAULTS = { "SurveyName", RvMetadataDefinitions.locator_SurveyDate, "SurveyTime", "Georef" };

	/**
	 * Field separator used for data rows; the header line is split on the same character.
	 */
	final static String CSV_UHD_DELIMITER = ";";

	/**
	 * Parses a row against the required columns in their fixed order, with no optional columns
	 * allowed to be missing.
	 */
	public static LocatorCreationData lineToUHDLocator(Path uhdRootPath, String dataLine) throws CSVDataException
	{
		return lineToUHDLocator(uhdRootPath, CSV_UHD_HEADER_REQUIRED, dataLine, 0);
	}

	/**
	 * Splits dataLine on ';' and maps the first headers.length fields to their header names. The
	 * row needs at least headers.length - optionals fields, and fields beyond the headers are kept
	 * as untreated data. For example, with 9 headers and 2 optionals, a row needs at least 7
	 * fields, and an 11-field row leaves 2 untreated.
	 */
	public static LocatorCreationData lineToUHDLocator(Path uhdRootFolder, String[] headers, String dataLine, int optionals) throws CSVDataException
	{
		if (RvUtil.isNullOrEmpty(dataLine))
			throw new NoCSVDataException();
		// String.split drops trailing empty fields, so "a;b;;" yields two values and may fail the
		// count check.
		String[] sRow = dataLine.split(CSV_UHD_DELIMITER);

		if (sRow.length < headers.length - optionals)
			throw new InsuficientCSVDataException(headers, sRow);

		Map<String, String> headerToValue = matchWithHeaders(headers, sRow);
		String[] untreatedData = new String[0];
		// Untreated data stays empty unless the row is longer than the header list.
		if (headers.length < sRow.length)
			untreatedData = Arrays.copyOfRange(sRow, headers.length, sRow.length);
		return new LocatorCreationData(headerToValue, uhdRootFolder, untreatedData);
	}

	private static Map<String, String> matchWithHeaders(String[] headers, String[] strings)
	{
		final int length = headers.length;
		// Headers past the end of the row get their value from safeIndex with an empty default.
		// Collectors.toMap throws IllegalStateException if two headers share a name.
		return IntStream.range(0, length).boxed().collect(Collectors.toMap(i -> headers[i], i -> RvUtil.safeIndex(strings, i, "")));
	}

	/**
	 * Result of one CSV row: an editable locator built from the row, its level text, and any
	 * fields beyond the known headers.
	 */
	public static class LocatorCreationData
	{
		public final RvEditableLocator locator;
		public final String level;
		public final String[] untreatedData;

		/**
		 * Builds the locator from the header-to-value map and fills missing survey metadata in
		 * that map before copying the extra keys onto the locator. An empty photo column makes the
		 * row a POI; otherwise it becomes a UHD station whose image path is resolved under
		 * uhdRootFolder. Unparseable numbers raise BadCSVDataException.
		 */
		public LocatorCreationData(Map<String, String> data, Path uhdRootFolder, String[] untreatedData) throws CSVDataException
		{
			String name = data.getOrDefault(NOM_DU_LOCATOR, "NONAME");
			String photoName = data.getOrDefault(FICHIER_PHOTO, "");

			locator = RvEditableLocator.createLocatorIncomplete(name);
			// computeIfAbsent fills only keys that are absent or null, so a SurveyName column
			// present with an empty value is kept empty.
			if (RvUtil.isNullOrEmpty(photoName))
			{
				// no photo => it is a POI
				locator.setStationType(StationType.SCAN);
				locator.setSourceType(LocSourceType.POI);

				data.computeIfAbsent("SurveyName", k -> name);
			}
			else
			{
				// The photo name is resolved against the root folder after passing through
				// ImageFileExt.JPG.appendDefaultIfNone.
				Path uhd = uhdRootFolder.resolve(ImageFileExt.JPG.appendDefaultIfNone(photoName));

				locator.setSourceType(LocSourceType.UHD);

				locator.setValue(RvLocator.LocatorProperty.UHD_SOURCE, uhd, false);
				try
				{
					// The north offset column is read as a percentage rotation of the image; a
					// parse failure becomes a BadCSVDataException.
					double rotation = RvUtilParsing.string2Number(data.getOrDefault(NORTH_PERCENT, "NaN")).doubleValue();
					locator.setImageDeltaRotationPercent(rotation, false);
				}
				catch (NumberFormatException e)
				{
					throw new BadCSVDataException("couldn't parse station center", e);
				}

				// Default survey date and time come from the photo file's creation time, or the
				// current time when getFileCreationTime falls back to its default.
				Date time = RvUtilFile.getFileCreationTime(uhd, new Date());
				data.computeIfAbsent(RvMetadataDefinitions.locator_SurveyDate, k -> RvMetadataDefinitions.FORMAT_FILEDATE.format(time));
				data.computeIfAbsent(RvMetadataDefinitions.locator_SurveyTime, k -> RvMetadataDefinitions.FORMAT_FILETIME.format(time));
				data.computeIfAbsent("SurveyName", k -> RvUtilFile.baseName(uhd));
			}

			try
			{
				double x = RvUtilParsing.string2Number(data.getOrDefault("X", "NaN")).doubleValue();
				double y = RvUtilParsing.string2Number(data.getOrDefault("Y", "NaN")).doubleValue();
				double z = RvUtilParsing.string2Number(data.getOrDefault("Z", "NaN")).doubleValue();

				// CSV coordinates are real-world values converted into the motor system before
				// being stored as the locator centre.
				locator.setCenter(RvTransformations.realToMotor(x, y, z));
			}
			catch (NumberFormatException e)
			{
				throw new BadCSVDataException("couldn't parse station center", e);
			}

			data.computeIfAbsent(RvMetadataDefinitions.locator_Georef, //
					k -> RvMetadataDefinitions.locator_Georef_DefaultValue);
			// Level is taken from the map with an empty default and kept as a field; it is not
			// stored as a locator tag.
			level = data.getOrDefault(LEVEL, "");
			this.untreatedData = untreatedData;
			final RvMetadataSet locMeta = locator.getMetadataSet();
			// Every non-required key, including the defaults filled above, is first offered as a
			// locator tag and stored as plain metadata only when setLocatorTag returns false.
			data.forEach((key, value) -> {
				if (Arrays.stream(CSV_UHD_HEADER_REQUIRED).noneMatch(key::equals))
				{
					if (!locator.setLocatorTag(key, value))
					{
						locMeta.addMetadata(key, value);
					}
				}
			});

			// Runs last, after the centre and rotation have been set.
			locator.calcMatrices();
		}

	}

	/**
	 * Writes a station .loc file as one "KEY:: value" line per setting, in a fixed order. Optional
	 * items are skipped when null, display settings are written only for keys present in
	 * displayMgr, and metadata is appended at the end. It returns false only when the file cannot
	 * be opened; PrintWriter does not throw on later write errors.
	 */
	@Deprecated
	public static boolean createStationLocatorFile(
			// mandatory
			int locatorId, //
			StationType locatorType, //
			Path pathToLocator, //
			String scanStationName, //
			Matrices.Mat4d matrixInDataSystemReal, // for construction where coordinates are real reel

			// optional info
			Dimension originSize, //
			Dimension finalSize, //
			int subdivLong, //
			int imageMargin, //
			double limitLattitude, //
			int pixelType, //
			boolean bIsCalibrated, //
			String format, //
			String imageBlockLoadMode, //
			int BWINTENSITY_MIN, int BWINTENSITY_MED, int BWINTENSITY_MAX, //
			String comments, //
			String hyperlink, //

			int creatorId, String producerName, Date dateCreation, //

			RvConfigurationManager displayMgr, // TODO: put into locator and dereference here

			// Pointcloud infos
			LocSourceType importFileObjectType, //
			String pointCloudFile, //
			DepthBufferVersion depthBufferFormat, //
			RvMetadataSet metadata)
	{
		try (PrintWriter outLocator = new PrintWriter((pathToLocator.toFile()));)
		{

			outLocator.println("VERSIONDATE:: " + RvLocator.VersionDate.DEFAULT.getDateStr());
			outLocator.println("ID:: " + locatorId);
			outLocator.println("LOCATOR TYPE:: " + locatorType.getDefaultString()); // TODO remove default string

			outLocator.println("NAME:: " + scanStationName);

			// where to find image files
			outLocator.println("IMAGE DIRECTORY:: " + "IMG");
			outLocator.println("POINT CLOUD DIRECTORY:: " + "PCS");

			outLocator.println("IMAGE PREFIX:: " + scanStationName); // prefixName : can be forced, must not be empty !

			// here because RGB, GREY image files may have different suffix
			outLocator.println("SUFFIX GREY:: " + RvLocator.ImageFormat.GRAY.getSuffix());
			outLocator.println("SUFFIX COLOR:: " + RvLocator.ImageFormat.COLOR.getSuffix());
			outLocator.println("SUFFIX MASK:: " + RvLocator.ImageFormat.MASK.getSuffix());
			outLocator.println("SUFFIX DEZOOM:: " + CanvasDimensions.Z.getSuffix());

			// For 3D point cloud
			outLocator.println("POINT CLOUD PREFIX:: " + scanStationName);

			// Real position of scanner center position, in Data USC
			outLocator.println("SCANNER POSITION:: " + matrixInDataSystemReal.m03 + " " + matrixInDataSystemReal.m13 + " " + matrixInDataSystemReal.m23);
			// The translation column (m03, m13, m23) gives the scanner position; this line and the
			// next two write the first three matrix columns as the X, Y and Z axes.
			outLocator.println("SCANNER AXIS X:: " + matrixInDataSystemReal.m00 + " " + matrixInDataSystemReal.m10 + " " + matrixInDataSystemReal.m20);
			outLocator.println("SCANNER AXIS Y:: " + matrixInDataSystemReal.m01 + " " + matrixInDataSystemReal.m11 + " " + matrixInDataSystemReal.m21);
			outLocator.println("SCANNER AXIS Z:: " + matrixInDataSystemReal.m02 + " " + matrixInDataSystemReal.m12 + " " + matrixInDataSystemReal.m22);

			// image caracteristics : IMAGE DESTINATION
			if (originSize != null)
			{
				outLocator.println("ORIGINAL WIDTH:: " + originSize.width);
				outLocator.println("ORIGINAL HEIGHT:: " + originSize.height);
			}
			if (finalSize != null)
			{
				outLocator.println("WIDTH:: " + finalSize.width);
				outLocator.println("HEIGHT:: " + finalSize.height);
			}

			outLocator.println("IMAGE LONGITUDE SUBDIVISION:: " + subdivLong);
			outLocator.println("IMAGE MARGIN:: " + imageMargin);
			outLocator.println("LIMIT LATTITUDE:: " + limitLattitude);
			outLocator.println("FORMAT:: " + format);
			outLocator.println("IMAGE BLOCK LOAD MODE:: " + imageBlockLoadMode);

			// data for pixel or grey conversion to character
			outLocator.println("BWINTENSITY_MIN:: " + BWINTENSITY_MIN);
			outLocator.println("BWINTENSITY_MED:: " + BWINTENSITY_MED);
			outLocator.println("BWINTENSITY_MAX:: " + BWINTENSITY_MAX);

			if (comments != null)
			{
				// Newlines become "||" so the comment stays on its single KEY:: line.
				outLocator.println("COMMENTS:: " + comments.replace("\n", "||"));
			}
			if (hyperlink != null)
			{
				outLocator.println("HYPERLINK:: " + hyperlink);
			}

			outLocator.println("CREATORID:: " + creatorId);

			outLocator.println("PRODUCERNAME:: " + producerName);

			if (dateCreation != null)
			{
				outLocator.println("DATECREATION:: " + String.valueOf(dateCreation.getTime()));
			}

			// pixel buffer type
			outLocator.println("PIXEL TYPE:: " + pixelType);

			// The calibration flag is stored as 1 or 0.
			int val = 0;
			if (bIsCalibrated == true)
				val = 1;
			outLocator.println("CALIBRATED:: " + val);

			// A null depth format, source type or file name is written as UNDEFINED.
			if (depthBufferFormat == null)
			{
				depthBufferFormat = DepthBufferVersion.UNDEFINED;
			}
			outLocator.println("DEPTHBUFFERFORMAT:: " + depthBufferFormat.toString()); // TODO remove default string

			// Point cloud source
			if (importFileObjectType == null)
			{
				importFileObjectType = LocSourceType.UNDEFINED;
			}
			outLocator.println("INFILETYPE:: " + importFileObjectType.getName());

			if (pointCloudFile == null)
			{
				pointCloudFile = "UNDEFINED";
			}
			outLocator.println("INFILENAME:: " + pointCloudFile);

			// Colours are written with Color.toString, not as a numeric value.
			if (displayMgr != null)
			{
				// write value of SymbolForm
				if (displayMgr.containsConfigurationItem("SYMBOL FORM"))
				{
					int symbolform = (int) displayMgr.getConfigurationItem("SYMBOL FORM");
					outLocator.println("symbolform:: " + symbolform);
				}

				// write value of SymbolSize
				if (displayMgr.containsConfigurationItem("SYMBOL SIZE"))
				{
					int symbolsize = (int) displayMgr.getConfigurationItem("SYMBOL SIZE");
					outLocator.println("symbolsize:: " + symbolsize);
				}

				// write value of FillColor
				if (displayMgr.containsConfigurationItem("FILL COLOR"))
				{
					Color fillcolor = (Color) displayMgr.getConfigurationItem("FILL COLOR");
					outLocator.println("fillcolor:: " + fillcolor);
				}

				// write value of OutlineColor
				if (displayMgr.containsConfigurationItem("OUTLINE COLOR"))
				{
					Color outlinecolor = (Color) displayMgr.getConfigurationItem("OUTLINE COLOR");
					outLocator.println("outlinecolor:: " + outlinecolor);
				}

				// write value of OutlineSize
				if (displayMgr.containsConfigurationItem("OUTLINE SIZE"))
				{
					int outlinesize = (int) displayMgr.getConfigurationItem("OUTLINE SIZE");
					outLocator.println("outlinesize:: " + outlinesize);
				}

				// write value of FontName
				if (displayMgr.containsConfigurationItem("FONT NAME"))
				{
					String fontname = (String) displayMgr.getConfigurationItem("FONT NAME");
					outLocator.println("fontname:: " + fontname);
				}

				// write value of FontSize
				if (displayMgr.containsConfigurationItem("FONT SIZE"))
				{
					int fontsize = (int) displayMgr.getConfigurationItem("FONT SIZE");
					outLocator.println("fontsize:: " + fontsize);
				}

				// write value of FrameForm
				if (displayMgr.containsConfigurationItem("FRAME FORM"))
				{
					int frameform = (int) displayMgr.getConfigurationItem("FRAME FORM");
					outLocator.println("frameform:: " + frameform);
				}

				// write value of FrameFillColor
				if (displayMgr.containsConfigurationItem("FRAME FILL COLOR"))
				{
					Color framefillcolor = (Color) displayMgr.getConfigurationItem("FRAME FILL COLOR");
					outLocator.println("framefillcolor:: " + framefillcolor);
				}

				// write value of FrameOutlineColor
				if (displayMgr.containsConfigurationItem("FRAME OUTLINE COLOR"))
				{
					Color frameoutlinecolor = (Color) displayMgr.getConfigurationItem("FRAME OUTLINE COLOR");
					outLocator.println("frameoutlinecolor:: " + frameoutlinecolor);
				}

				// write value of FrameOutlineSize
				if (displayMgr.containsConfigurationItem("FRAME OUTLINE SIZE"))
				{
					int frameoutlinesize = (int) displayMgr.getConfigurationItem("FRAME OUTLINE SIZE");
					outLocator.println("frameoutlinesize:: " + frameoutlinesize);
				}

			}

			if (metadata != null)
			{
				metadata.write(outLocator);
			}
		}
		catch (IOException e)
		{
			// Reached when the PrintWriter constructor cannot open the file; the error is logged
			// and false is returned.
			Rvlog.logger.error("Couldn't write file: " + pathToLocator);
			return false;
		}

		return true;
	}

	// getSphericalCoordinates
	public static Point2d getSphericalCoordinates( //
			Vector3d directionInDataSys, double angleStart, // direction and angle are DEFINED IN DATA SYSTEM

			@Nullable // NOTE: matrix & point are DEFINED IN "MOTOR" system
			Mat4d matDataToDepth) //
	{
		// Works on a copy so the caller's direction is not altered by the transform below.
		Vector3d v = new Vector3d(directionInDataSys.x, directionInDataSys.y, directionInDataSys.z);
		Vector3d vecInRefLocal = new Vector3d(v);
		if (matDataToDepth != null)
		{
			matDataToDepth.transform(vecInRefLocal);
		}
		// The transformed direction is converted from the motor system to the real system before
		// the spherical angles are computed.
		Point3d ptInRefLocal = RvTransformations.motorToReal(vecInRefLocal.x, vecInRefLocal.y, vecInRefLocal.z);

		return getSphericalCoordinatesInMathLocalSystem(ptInRefLocal, angleStart);
	}

	// getSphericalCoordinates
	public static Point2d getSphericalCoordinatesInMathLocalSystem( //
			// NOTE: matrix & point are DEFINED IN "DEPTH local real" system
			Point3d pInRefLocalReal, //
			double angleStart //
	) //
	{
		// Rotates the point about the vertical axis by -angleStart, so directions are measured
		// from angleStart.
		double cos = Math.cos(angleStart);
		double sin = Math.sin(angleStart);

		Point3d prCorr = new Point3d(pInRefLocalReal);
		// For example, angleStart = π/2 and point (0, 1, z) give prCorr = (1, 0, z); the direction
		// at angleStart ends up on +x. z is unchanged.
		prCorr.x = cos * pInRefLocalReal.x + sin * pInRefLocalReal.y;
		prCorr.y = -sin * pInRefLocalReal.x + cos * pInRefLocalReal.y;

		return RvMatrixTransformation.getSphericalCoordinates(prCorr);
	}

	/**
	 * Reads all CSV lines and builds one LocatorCreationData per non-blank line, rejecting
	 * duplicate locator names. Every bad line is gathered, and at the end one BadCSVDataException
	 * joins their messages, so either all rows succeed or none are returned.
	 */
	public static List<LocatorCreationData> parseCSV(Path file, boolean hasHeader, Path optionalUHDFolder) throws IOException
	{
		List<String> lines = RvUtilFormat.readAllLinesCSV(file);
		Iterator<String> it = lines.iterator();
		int lineNum = 0;
		String[] headers = CSV_UHD_HEADER_REQUIRED;
		// The UHD root is the given folder, or the CSV file itself when it is null or missing,
		// then its parent if it is not a directory. For example, a null folder and /data/list.csv
		// give /data.
		Path uhdRootFolder = RvUtil.defaultIfNull(optionalUHDFolder, file);
		if (!uhdRootFolder.toFile().exists())
		{
			uhdRootFolder = file;
		}
		if (!uhdRootFolder.toFile().isDirectory())
		{
			uhdRootFolder = uhdRootFolder.getParent();
		}

		if (hasHeader)
		{
			lineNum++;
			headers = extractHeaders(it);
		}
		List<LocatorCreationData> ret = new ArrayList<>(lines.size());
		// Headers beyond the required ones are optional, so rows may omit that many trailing
		// fields; without a header this is 0.
		int optionals = headers.length - CSV_UHD_HEADER_REQUIRED.length;

		Set<String> names = new HashSet<>();
		List<CSVDataException> errors = new ArrayList<>();

		while (it.hasNext())
		{
			try
			{
				// Counted before the blank check, so blank lines keep the numbering aligned with
				// the file.
				lineNum++;
				String line = it.next();
				if (!RvUtil.isNullOrEmpty(line))
				{
					LocatorCreationData result = lineToUHDLocator(uhdRootFolder, headers, line, optionals);
					String name = result.locator.name();

					// Names must be unique across the whole file; a second occurrence is reported
					// as an error on its own line.
					if (!names.add(name))
					{
						throw new BadCSVDataException("name " + name + " already exists as a locator", null);
					}
					ret.add(result);
				}
			}
			catch (CSVDataException e)
			{
				// Only CSV errors are collected; other exceptions leave the method at once.
				e.lineNum = String.valueOf(lineNum);
				errors.add(e);
			}
		}
		if (!errors.isEmpty())
		{
			// Each collected message already starts with "at line N".
			String message = errors.stream().map(Throwable::getMessage).collect(Collectors.joining("\n"));
			throw new BadCSVDataException(message, null);
		}
		return ret;
	}

	/**
	 * Composes the project's common-to-data matrix with the given frustum-to-common matrix. When
	 * bRealOut is true, it converts the result so both its input and output use real rather than
	 * motor coordinates.
	 */
	public static Mat4d getMatrixForOutput( //
			IRvProject project, //
			Mat4d matFrustumToCommon, //
			boolean bRealOut //

	)
	{

		Mat4d matCommonToData = null;
		if (project != null)
		{
			matCommonToData = project.getMatCommonToData(false);
		}

		Mat4d matFrustum2Data = RvMatrixTransformation.prod( //
				matCommonToData, //
				matFrustumToCommon//
		);

		if (bRealOut == false)
		{
			return matFrustum2Data;
		}

		Mat4d matFrustum2DataReal = RvTransformations.motorInOutToRealInOut(matFrustum2Data);
		return matFrustum2DataReal;
	}

	/**
	 * Consumes the first line as the header and checks that every required column label is
	 * present.
	 */
	private static String[] extractHeaders(Iterator<String> it) throws BadHeaderCSVDataException
	{
		if (!it.hasNext())
			throw new BadHeaderCSVDataException("expected a header but file {0} doesn't contain a sigle line!");

		String headerLine = it.next();
		if (headerLine.isEmpty())
			throw new BadHeaderCSVDataException("expected a header but file {0}' first line isempty!");

		// Splits on ';' like data rows; order is free and extra columns are allowed.
		String[] headers = headerLine.split(";");
		if (!headersCorrect(headers))
			throw new BadHeaderCSVDataException(headers, CSV_UHD_HEADER_REQUIRED);

		return headers;
	}

	// every required header must be present
	private static boolean headersCorrect(String[] headers)
	{
		// Each required label must appear at least once; extra or reordered columns pass.
		for (String header : CSV_UHD_HEADER_REQUIRED)
		{
			if (Stream.of(headers).noneMatch(header::equals))
				return false;
		}
		return true;
	}

	/**
	 * Base of the CSV errors. Extending IOException lets parseCSV's throws clause cover them, and
	 * each message is prefixed with the line number stored in lineNum.
	 */
	public static class CSVDataException extends IOException
	{
		@Override
		public String getMessage()
		{
			return "at line " + lineNum + " " + super.getMessage();
		}

		/**
		 * Stays "???" until parseCSV sets the line that failed.
		 */
		String lineNum = "???";

		public CSVDataException(String msg)
		{
			super(msg);
		}

		public CSVDataException(String msg, Exception cause)
		{
			super(msg, cause);
		}
	}

	/**
	 * Raised for unparseable values, duplicate names and the combined error that parseCSV throws.
	 */
	public static class BadCSVDataException extends CSVDataException
	{
		public BadCSVDataException(String msg, Exception cause)
		{
			super(msg, cause);
		}
	}

	/**
	 * Raised when the whole data line is null or empty.
	 */
	public static class NoCSVDataException extends CSVDataException
	{
		public NoCSVDataException()
		{
			super("no data in line");
		}
	}

	/**
	 * Raised when the header line is missing, empty or lacks a required label.
	 */
	public static class BadHeaderCSVDataException extends CSVDataException
	{
		public BadHeaderCSVDataException(String[] headers, String[] expected)
		{
			super(RvUtil.sprintf("not enough data in header line. Expected at least :\n[%s]\nbut got :\n[%s]", String.join(" ; ", expected), String.join(" ; ", headers)));
		}

		public BadHeaderCSVDataException(String msg)
		{
			super(msg);
		}
	}

	/**
	 * Raised when a row has fewer fields than headers minus optionals; the message lists both
	 * sides.
	 */
	public static class InsuficientCSVDataException extends CSVDataException
	{
		public InsuficientCSVDataException(String[] headers, String[] data)
		{
			super(RvUtil.sprintf("not enough data in line. Expected at least %d values :\n[%s]\nbut got %d values :\n[%s]", //
					headers.length, String.join(" ; ", headers), //
					data.length, String.join(" ; ", data)));
		}
	}

	/**
	 * Renames a locator to sName, first copying or moving its folder into pathDirDest when one is
	 * given. Returns false if the source is not an existing .loc file, the folder transfer fails,
	 * or the rename itself fails.
	 */
	public static boolean renameLocatorSimple(@Nullable RvLocator loc, @Nullable Path pathLocSrc, @Nullable Path pathDirDest, @NotNull String sName, boolean bCopy)
	{
		if (RvUtil.isNullOrEmpty(pathLocSrc))
			return false; // locator path is not correct

		// The source must carry the plain locator extension and be an existing regular file.
		if (!RvLocator.EXT_LOCATORPLAIN.isFileExtension(pathLocSrc) || !pathLocSrc.toFile().isFile())
			return false; // locator path is not correct

		if (pathDirDest != null)
		{
			Path pathParent = pathLocSrc.getParent();
			boolean bSuccess;
			if (bCopy)
			{
				// The whole parent folder of the .loc is transferred, not just the file.
				bSuccess = RvUtilFile.copyFolder(pathParent, pathDirDest);
			}
			else
			{
				bSuccess = RvUtilFile.moveFolder(pathParent, pathDirDest, true);
			}
			if (!bSuccess)
				return false; // copying or moving parent failed

			// After the transfer, the .loc file is looked for directly under pathDirDest with its
			// old file name.
			pathLocSrc = pathDirDest.resolve(pathLocSrc.getFileName());
		}

		if (loc == null)
		{
			// When no locator is given, it is loaded from the source path, which may now be the
			// copy in pathDirDest.
			loc = new RvLocator(pathLocSrc);
		}

		return renameLocatorSimple(loc, sName);
	}

	/**
	 * Stores the new name, writes the .loc under its refreshed path and deletes the old file if
	 * the path changed. It then renames the locator's root folder to a sibling named sName.
	 */
	private static boolean renameLocatorSimple(@NotNull RvLocator loc, @NotNull String sName)
	{
		if (!loc.setName(sName))
			return false; // name couldn't be stored

		// The old path must be read before refreshLocPath recomputes it from the new name.
		Path pathLocOld = loc.getPathLocFile();
		loc.refreshLocPath();

		if (!loc.writeFile(false))
			return false; // couldn't create new .loc

		// The old .loc is deleted only after the new one was written, so a failed write keeps the
		// original file.
		if (!pathLocOld.equals(loc.getPathLocFile()))
			pathLocOld.toFile().delete(); // ignore result

		Path pathLocDir = loc.getPathRootDir();
		Path pathParentOld = pathLocDir;
		// The new folder is a sibling of the root folder; if it already has that name nothing is
		// renamed.
		Path pathParentNew = pathLocDir.getParent().resolve(sName);
		if (pathParentNew.equals(pathParentOld))
			return true; // locator name unchanged

		// The result depends on File.renameTo, which returns false without throwing when the
		// rename fails.
		return pathParentOld.toFile().renameTo(pathParentNew.toFile());
	}

}
