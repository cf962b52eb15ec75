/*
 * Cuts a large 2:1 lat-long panorama into square JPG tiles on disk, writes one reduced whole-image
 * file, and records the sizes, subdivision and scanner transform in a locator file.
 * processPanoramicHDImage(RvTask) reads the source file through readWhole or readInTwoParts, both
 * of which call readImage; the no-argument overload starts instead from the image given to its
 * constructor. Both overloads then resize the image to a whole number of 1024-pixel tiles, call
 * createImageBlock once per tile, build the reduced image, and either update m_locator or create a
 * new locator file. Progress goes through updateProgress to the task and the import file object,
 * measured from the baseline kept in m_taskProgressSoFarDouble_Init.
 */
package converter.pano;

import app.ProgressRange;
import app.site.IRvProgress;
import app.site.RvProgressMulti;
import app.site.RvTransformations;

import converter.ImportFileObject;

import io.LocSourceType;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.stream.ImageInputStream;

import notifications.IRvNotifProgress;
import notifications.NullNotification;

import org.apache.commons.io.FilenameUtils;

import pov.LocImageType;
import pov.RvLocator;
import pov.RvLocatorHelper;
import pov.StationType;
import pov.panoramic.PanoLocParams;
import pov.panoramic.RvPanoResourcePack;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.HyperPath;
import util.RvMemoryUtil;
import util.RvNonTranslation;
import util.RvUtilFile;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/**
 * Each instance converts one station; which fields are filled depends on the constructor used, and
 * the processing methods read them without further checks.
 */
public class UltraHDImageConverter
{
	/**
	 * Margin in pixels added around each tile to wrap across the panorama seam; at 0,
	 * createImageBlock takes its no-margin branch and the margin strips stay null.
	 */
	private static int s_imageMargin = 0;
	/**
	 * Margin passed to getPanoramicBuffer_fullResoToMipmapping for the reduced image.
	 */
	private static int s_imageDezoomMargin = 0;
	/**
	 * Side of one square tile, margins included; minus two margins it gives the pixel pitch of the
	 * tile grid.
	 */
	private static int s_blockSizeWithMargin = 1024;
	/**
	 * Pixels of reduced-image width given to each longitude column; e.g. 8 columns give 1024
	 * before the minimum in imageWidthlimitforDezoom is applied.
	 */
	private static int s_blockSizeDezoom = 128;
	/**
	 * Number of tile columns, set by processing to twice the row count and written to the locator;
	 * -1 until then.
	 */
	public int p_subdivLong = -1;
	/**
	 * When false, no tiles are written, but the reduced image and the locator are still produced.
	 */
	public boolean p_bgenerateBlocks = true;

	/**
	 * Enables the extra reduced copy of width p_smallImageWidth and height half of that.
	 */
	public boolean p_GeneratesmallImage = false;
	public int p_smallImageWidth = 4096;
	private String m_smallImageSuffix = "small";

	@Nullable
	private ImportFileObject m_currentfileObject;
	/**
	 * Incremented only by acknowledgeTaskDone.
	 */
	private int m_nbThreadsDone = 0;
	/**
	 * Absolute progress baseline shared between readImage's progress listener and the tile loop;
	 * each rewrites it before use.
	 */
	private float m_taskProgressSoFarDouble_Init;
	RvLocator m_locator;
	/**
	 * Only the in-memory-image constructor sets this; the no-argument processPanoramicHDImage
	 * fails without it.
	 */
	private BufferedImage m_imageSrc; // source image

	@NotNull
	private Path m_pathOutput;
	@NotNull
	private File m_fileSource;
	private int m_scanStationId;
	@NotNull
	private String m_sStationNameOut;
	public LocSourceType m_type;
	/**
	 * Passed into each tile file name; only the ImportFileObject constructor sets it, to the empty
	 * string.
	 */
	private String m_aquisitionKey;
	public String p_hyperlink = "";
	public String p_comments = "";
	public int p_creatorId = 0;
	public String p_ScanProducer = "";
	public Date p_dateCreation = new Date();

	private int m_bWINTENSITY_MIN = 0;
	private int m_bWINTENSITY_MED = 1;
	private int m_bWINTENSITY_MAX = 255;
	/**
	 * Source width at or above which the file is read as two half-width regions and joined.
	 */
	public int p_MaxPixelWidthForSingleImageProcess = 35000;
	/**
	 * Not used in computation here; it is only copied into the locator parameters.
	 */
	private double p_limitLattitude = -1.25;
	/**
	 * Translation part of the motor matrix built from the three axis vectors; the origin unless a
	 * locator constructor supplies a position.
	 */
	private Points.Point3d m_scannerPosition = new Points.Point3d(0, 0, 0);
	
	public Points.Point3d getScannerPosition()
	{
		return m_scannerPosition;
	}
	public void setScannerPosition(Points.Point3d scannerPosition)
	{
		m_scannerPosition = scannerPosition;
	}

	// FIXME: put just a matrix containing the geometric Motor->World transfo, in
	// the RealWorld
	private Vectors.Vector3d m_scannerAxisX = new Vectors.Vector3d(1, 0, 0);
	private Vectors.Vector3d m_scannerAxisY = new Vectors.Vector3d(0, 1, 0);
	private Vectors.Vector3d m_scannerAxisZ = new Vectors.Vector3d(0, 0, 1);
	/**
	 * Minimum width of the reduced image, and also the threshold below which the source width is
	 * used for it; see the dezoom sizing in processPanoramicHDImage.
	 */
	public int imageWidthlimitforDezoom = 5000;

	/**
	 * Defaults to a no-op notifier, so calls through it never need a null check.
	 */
	@NotNull
	private IRvNotifProgress m_notif = NullNotification.NULL;

	// --------------------GETTERS--------------------------------

	private double getLimitLattitude()
	{
		return p_limitLattitude;
	}

	public Path getOutputFolder()
	{
		return m_pathOutput.resolve(getFileNameDest());
	}
	/**
	 * Locator file inside the station output folder, named after the station with the plain
	 * locator extension.
	 */
	public Path getLocFile()
	{
		return getOutputFolder().resolve(RvLocator.EXT_LOCATORPLAIN.ensureAppend(getFileNameDest(), true));
	}
	/**
	 * Sets no fields, so the output path, source file and station name stay null until assigned.
	 */
	protected UltraHDImageConverter()
	{
	}
	/**
	 * 
	 * @param fileSource source image 
	 * @param outputFolder parent folder of the station output folder
	 */
	public UltraHDImageConverter(int id, @NotNull String sName, @NotNull LocSourceType type, @NotNull File fileSource, @NotNull Path outputFolder)
	{
		// Reading the file is deferred to processPanoramicHDImage(RvTask); this constructor only
		// records identity and paths.
		m_scanStationId = id;
		m_sStationNameOut = Objects.requireNonNull(sName);
		m_fileSource = Objects.requireNonNull(fileSource);
		m_pathOutput = Objects.requireNonNull(outputFolder);
		m_type = Objects.requireNonNull(type);
	}
	/**
	 * 
	 * @param loc
	 * @param notif si null, pas de notification de progression
	 */
	public UltraHDImageConverter(@NotNull RvLocator loc, @Nullable IRvNotifProgress notif)
	{
		//aka UltraHDImageConverter(int, String, LocSourceType, File, Path)
		this(loc.id(), loc.getName(), loc.getSourceType(), loc.getSourceUHD().toFile(), loc.getPathRootDir().getParent());
		// Keeping the locator makes processing update and write it, instead of creating a new
		// locator file through RvLocatorHelper.
		m_locator = loc;
		p_ScanProducer = RvLocator.getCreatorName(loc);
		p_bgenerateBlocks = true;
		// TODO: reset precedent state?
		p_GeneratesmallImage = false;
		p_smallImageWidth = 4096;
		// Overrides the field default of 5000, so for this constructor the reduced image is at
		// least 4096 wide.
		this.imageWidthlimitforDezoom = 4096;
		// A null notifier keeps the NullNotification default.
		if (notif != null)
		{
			m_notif = notif;
		}
		
		// Only the position is taken from the locator here; the axes keep their unit defaults.
		setScannerPosition(loc.getCenter());
	}
	/**
	 * Prepares the in-memory path used by processPanoramicHDImage(): the image is kept as is, and
	 * m_fileSource is built from output and srcName only to supply a base name and extension. The
	 * id, source type, acquisition key and notifier keep their defaults, and the scanner frame
	 * comes entirely from the locator.
	 */
	public UltraHDImageConverter(@NotNull RvLocator loc, @NotNull BufferedImage img, Path output, String srcName)
	{
		m_locator = loc; // Creator
		m_imageSrc = img;
		m_pathOutput = output;
		m_sStationNameOut = loc.name();
		m_fileSource = output.resolve(srcName).toFile(); // TODO: extension in name or not?
		m_scannerAxisX = loc.axisX();
		m_scannerAxisY = loc.axisY();
		m_scannerAxisZ = loc.axisZ();
		m_scannerPosition =  loc.position();
	}
	/**
	 * Progress computed by updateProgress is also copied into this file object along with its
	 * comment text.
	 */
	public UltraHDImageConverter(@NotNull ImportFileObject currentfileObject, @NotNull Path outputFolder)
	{
		m_currentfileObject = Objects.requireNonNull(currentfileObject);
		m_scanStationId = currentfileObject.getId();
		m_sStationNameOut = currentfileObject.getStationName();
		m_pathOutput = Objects.requireNonNull(outputFolder);
		m_type = currentfileObject.getType();

		// The empty key keeps tile file names from receiving a null key for this constructor.
		m_aquisitionKey = "";

		m_fileSource = m_currentfileObject.getFile();
	}

	/**
	 * Base name with the extension removed, e.g. "station01.tif" gives "station01"; written into
	 * the locator as the input file name.
	 */
	public String getFileName()
	{// without ext suffix
		return FilenameUtils.getBaseName(m_fileSource.getName());
	}
	/**
	 * The destination name is the station name, not the source file name; it names the output
	 * folder and the locator file.
	 */
	public String getFileNameDest()
	{// without ext suffix by default
		return m_sStationNameOut;
	}
	/**
	 * A null result is treated by processPanoramicHDImage(RvTask) as a missing source and ends it
	 * with false.
	 */
	@Nullable
	protected Dimension getSourceDims()
	{
		return RvUtilImage.getImageSize(m_fileSource);
	}

	// -----------------------------------------------
	private void updateProgress(RvTask task, boolean absoluteprogress, float initialprogress, float progressValue, String comment)
	{

		// Without a task there is nothing to update, so progress is dropped.
		if (task == null)
		{
			return;
		}

		// get overall task progress value
		int taskProgressSoFar = task.getTaskProgress();
		float taskProgressSoFarDouble = taskProgressSoFar;
		// Absolute mode places progress at initialprogress plus progressValue; relative mode adds
		// progressValue to the task's current integer percent.
		if (absoluteprogress)
		{
			taskProgressSoFarDouble = initialprogress + progressValue;
		}
		else
		{
			taskProgressSoFarDouble += progressValue;
		}
		// Pushes only when the integer percent changes: at 37, adding 0.6 gives 37.6, still 37, so
		// nothing is sent; adding 1.2 gives 38, which is pushed. The fractional part is lost
		// between calls, so many small relative steps may never move the bar.
		if (taskProgressSoFar != (int) (taskProgressSoFarDouble))
		{
			taskProgressSoFar = (int) (taskProgressSoFarDouble);
			task.getNotif().setPercent(taskProgressSoFar);

			// The file object receives the same integer percent, and its comment is replaced only
			// when one is given.
			if (m_currentfileObject != null)
			{
				m_currentfileObject.setProgress(taskProgressSoFar);
				if (comment != null)
				{
					m_currentfileObject.setComment(comment);
				}
			}

		}

	}

	/**
	 * Decodes image 0 of the source file, or only sourceRegion when it is non-null, and maps the
	 * reader's own progress onto the task. Returns null when no reader exists for the extension,
	 * when opening or reading fails, or when a region read throws.
	 */
	public BufferedImage readImage(final RvTask task, final float dedicatedProgressRange, Rectangle sourceRegion, boolean readingAttemptTestOnly)
	{
		BufferedImage image = null;
		int taskProgressSoFar = 0;

		if (task != null)
		{
			taskProgressSoFar = task.getTaskProgress();
		}
		// Stored in a field rather than a local because the anonymous listener below reads it on
		// each progress callback.
		m_taskProgressSoFarDouble_Init = taskProgressSoFar;

		try (FileInputStream fin = new FileInputStream(m_fileSource))
		{
			String extension = FilenameUtils.getExtension(m_fileSource.toString());
			// The reader is picked by the upper-cased file extension; with no registered reader,
			// next() throws, the outer catch logs it and the method returns null.
			Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix(extension.toUpperCase());
			ImageReader imageReader = readers.next();
			ImageInputStream iis = ImageIO.createImageInputStream(fin);
			imageReader.setInput(iis, false);

			// The listener lives for the duration of this read only; it is removed before the
			// reader is disposed.
			imageReader.addIIOReadProgressListener(new IIOReadProgressListener()
			{
				// TODO: ajouter listeners

				@Override
				public void imageComplete(ImageReader source)
				{
				}
				@Override
				public void imageProgress(ImageReader source, float percentageDone)
				{
					// ImageIO reports 0 to 100, so with baseline 10 and range 0.14, 50 percent
					// done gives 10 + 7 = 17 as absolute progress.
					float progressfortask = percentageDone * dedicatedProgressRange;
					updateProgress(task, true, m_taskProgressSoFarDouble_Init, progressfortask, "Lecture image source");
					// stop reading
					if (readingAttemptTestOnly)
					{
						// In test-only mode the first progress callback aborts the read, so the
						// result shows only whether decoding can start.
						imageReader.abort();
					}

				}
				@Override
				public void imageStarted(ImageReader source, int imageIndex)
				{
				}
				@Override
				public void readAborted(ImageReader source)
				{
					Rvlog.logger.info("read aborted " + source);
				}
				@Override
				public void sequenceComplete(ImageReader source)
				{
					Rvlog.logger.info("sequence complete " + source);
				}
				@Override
				public void sequenceStarted(ImageReader source, int minIndex)
				{
					Rvlog.logger.info("sequence started " + source + ": " + minIndex);
				}
				@Override
				public void thumbnailComplete(ImageReader source)
				{
					Rvlog.logger.info("thumbnail complete " + source);
				}
				@Override
				public void thumbnailProgress(ImageReader source, float percentageDone)
				{
					Rvlog.logger.info("thumbnail started " + source + ": " + percentageDone + "%");
				}
				@Override
				public void thumbnailStarted(ImageReader source, int imageIndex, int thumbnailIndex)
				{
					Rvlog.logger.info("thumbnail progress " + source + ", " + thumbnailIndex + " of " + imageIndex);
				}
			});

			// A whole-image read lets exceptions reach the outer catch; a region read catches them
			// itself and leaves image null.
			if (sourceRegion == null)
			{
				image = imageReader.read(0);
			}
			else
			{
				// prepare read params
				ImageReadParam param = imageReader.getDefaultReadParam();
				param.setSourceRegion(sourceRegion);

				// read image
				try
				{
					image = imageReader.read(0, param);
				}
				catch (Exception readEx)
				{
					// Logged only at debug level; the caller sees just the null result.
					Rvlog.logger.debug(Rvlog.toString(readEx));
				}
			}
			// The reader's stream is closed here; the FileInputStream under it is closed by
			// try-with-resources.
			imageReader.removeAllIIOReadProgressListeners();
			if (imageReader.getInput() != null && imageReader.getInput() instanceof ImageInputStream)
			{
				((ImageInputStream) imageReader.getInput()).close();
			}
			imageReader.dispose();

		}
		catch (Exception ex)
		{
			Rvlog.logger.error(Rvlog.toString(ex));
			// Any failure, including a missing file or reader, ends in null after an error log.
			return null;
		}
		return image;
	}

	/**
	 * Progress ranges of the UHD import steps (hardcoded for now)
	 */
	public static ProgressRange[] getPiecewiseUHD()
	{
		// Seven consecutive ranges from 0 to 100; RvProgressMulti in processPanoramicHDImage steps
		// through them in this order, and the tile loop fills the 30 to 70 range one step per
		// tile.
		return new ProgressRange[] {
				new ProgressRange(0, 1), // Initialisation image
				new ProgressRange(1, 14), // Lecture Image
				new ProgressRange(14, 20), // Début ...
				new ProgressRange(20, 30), // Calcul dimensions
				new ProgressRange(30, 70, 50), // Partionnement Image
				new ProgressRange(70, 85), // Creation des Images réduites
				new ProgressRange(85, 100), // Archivage vignettes

		};
	}
	/**
	 * Full file-based import: returns false only if the source size cannot be read or the image
	 * cannot be loaded, and true after that even when an image save fails, since save results are
	 * only logged. The task must not be null, because getProg() is called before any null check.
	 */
	public boolean processPanoramicHDImage(@NotNull final RvTask task)
	{
		// FIXME: separer readImage de processPanoramicHDImage() (exemple pr les
		// tranches)
		RvProgressMulti progBatch = task.getProg();
		RvProgressMulti progUHD = null;
		if (progBatch != null)
		{
			// The UHD progress is placed in the batch's inner sub-range when there is one,
			// otherwise in the batch's current range; with no batch progress, the step calls below
			// are skipped.
			ProgressRange rngProgPOVs = progBatch.getSubRange();
			if (rngProgPOVs != null)
			{
				ProgressRange rngProgPOV = rngProgPOVs.getProg().getSubRange();
				// A null inner range falls back to the outer one, so progUHD is built whenever the
				// batch has a current range.
				if (rngProgPOV == null)
				{
					rngProgPOV = rngProgPOVs;
				}
				progUHD = new RvProgressMulti(rngProgPOV, getPiecewiseUHD());
			}
		}
		// TODO: lessen again the last readImage() with(out) .addIIOReadProgressListener()
		final float progressRangeDedicatedToImageInit = 0.01f;
		// These fractions are applied to the progress left at the start: at 20 percent done, 80
		// remains, so initialisation adds 0.8 and reading spans 11.2.
		final float progressRangeDedicatedToImageLoading = 0.14f;// 14% of whole task for reading-loading image
		final float progressRangeDedicatedToSmallImage = 0.05f;
		final float progressRangeDedicatedToResizeImage = 0.1f;
		final float progressRangeDedicatedToImageBlock = 0.69f;

		// get overall task progress value
		int taskProgressSoFar = 0;
		if (task != null)
		{
			taskProgressSoFar = task.getTaskProgress();
		}
		float taskProgressSoFarDouble = taskProgressSoFar;
		// Computed once here and reused for the later relative steps, so those steps are sized by
		// what remained at entry.
		float remainingProgress = 100 - taskProgressSoFar; // remaining progress before reaching 100%

		// Relative update of about 1 percent of the remaining span before any file access.
		updateProgress(task, false, 0, (remainingProgress * progressRangeDedicatedToImageInit), "Initialisation image");
		if (progUHD != null)
		{
			progUHD.step(new RvNonTranslation("Initialisation image"));
		}

		// get the image dimensions
		Dimension dimsOrig = getSourceDims();

		// The locator receives the header size before the null check, so it can be given null when
		// the file is missing.
		if (m_locator != null)
		{
			m_locator.getParams().setDims(dimsOrig);
		}

		// Without a size the source is treated as missing: an error is reported, progress moves
		// back by one, and nothing is written.
		if (dimsOrig == null)
		{
			String sError = "Cannot find source image! " + m_fileSource;
			m_notif.addError(sError);
			updateProgress(task, false, 0, -1, sError);
			return false;
		}
		BufferedImage wholeImgBuff = null;
		// Very wide sources go through the deprecated half-and-half read, which always yields a
		// TYPE_INT_RGB image.
		if (dimsOrig.width >= p_MaxPixelWidthForSingleImageProcess)
		{
			wholeImgBuff = readInTwoParts(task, progressRangeDedicatedToImageLoading, dimsOrig, wholeImgBuff);
		}
		else
		{
			wholeImgBuff = readWhole(task, progressRangeDedicatedToImageLoading, wholeImgBuff);
		}

		if (wholeImgBuff == null)
		{
			return false;
		}

		if (progUHD != null)
		{
			progUHD.step(new RvNonTranslation("Prepare folders"));
		}
		
		// ---------------------------------------------------------------------
		// 2 - PREPARE FILEIN/FILEOUTPUT STRUCTURE
		// ---------------------------------------------------------------------

		// Prepare the export direcory
		Path dirRootDest = getOutputFolder();
		// The station folder and its IMG subfolder are created before any image is written into
		// them.
		RvUtilFile.ensureFolderExists(dirRootDest);

		Path dirIMG = dirRootDest.resolve("IMG");
		RvUtilFile.ensureFolderExists(dirIMG);

		int w = dimsOrig.width; // TEMP image width
		int h = dimsOrig.height; // TEMP image height
		// Copied so that resizing changes only dimsFinal, while dimsOrig keeps the source size for
		// the locator.
		Dimension dimsFinal = new Dimension(dimsOrig); 

		// ---------------------------------------------------------------------
		// 3 - WORKING ON SMALL TEXTURE IMAGE FOR LINEAR SOURCE
		// ---------------------------------------------------------------------

		if (p_GeneratesmallImage)
		{

			Rvlog.logger.debug("--> Generating small Image");
			// Resized to p_smallImageWidth by half that height, whatever the source aspect ratio.
			BufferedImage smallImgBuffResized = RvUtilImage.getResizedImage_FB(wholeImgBuff, p_smallImageWidth, (p_smallImageWidth / 2));

			Rvlog.logger.debug("saving small Image");
			// The name is the station name plus "small" plus the source's dot-extension, while the
			// encoding passed is JPG.
			Path outImagePath = dirIMG.resolve(m_sStationNameOut + m_smallImageSuffix + IRvFileExt.RvFileExt.getExtension(m_fileSource).getDotExt());
			boolean bSavedOk = RvUtilImage.saveImage(smallImgBuffResized, outImagePath, ImageFileExt.JPG);
			Rvlog.logger.debug("Saving image success = " + bSavedOk);
			smallImgBuffResized = null;
		}
		// set progress for Image reading in the overall progress bar
		updateProgress(task, false, 0, remainingProgress * progressRangeDedicatedToSmallImage, "Création image Small");
		// This step and its progress run even when no small image was written.
		if (progUHD != null)
		{
			progUHD.step(new RvNonTranslation("Created small image"));
		}
		// ---------------------------------------------------------------------
		// 3 - WORKING ON TEXTURE IMAGE FOR LATLONG SOURCE
		// ---------------------------------------------------------------------

		// Determine and define the texture subdivision
		int blockSizeUnmarged = s_blockSizeWithMargin - (2 * s_imageMargin);
		// Row count is the height divided by the tile pitch, rounded down; e.g. height 5000 with
		// pitch 1024 gives 4 rows and 8 columns.
		int subdivLat = h / blockSizeUnmarged;
		p_subdivLong = subdivLat * 2;

		// Determine the HIGH resolution image size
		int wstar = blockSizeUnmarged * p_subdivLong;
		// Continuing the example, the working image becomes 8192 by 4096, so every tile is exactly
		// 1024 square. A height under 1024 gives 0 rows, wstar 0, no resize and no tiles.
		int hstar = wstar / 2;

		// rescale pictures if dimensions mismatch
		if (wstar != w && wstar > 0) // hstar=wstar/2
		{
			// Resizes whenever the width differs from the grid width, so the height is forced to
			// half the width even if the source was not 2:1.
			m_notif.setText("Scaling the Image");
			BufferedImage wholeImgBuffResized = RvUtilImage.getResizedImage_FB(wholeImgBuff, wstar, hstar);
			Rvlog.logger.debug("Disposing original image\t");
			wholeImgBuff = wholeImgBuffResized;

			// The gc request follows reassigning wholeImgBuff, so the unscaled image is no longer
			// referenced by this method.
			RvMemoryUtil.printJVMMemoryInformations(true);
			Runtime r = Runtime.getRuntime();
			r.freeMemory();
			r.gc();
			Rvlog.logger.debug("After Gc free..  \t");
			RvMemoryUtil.printJVMMemoryInformations(true);

			// final dimensions
			w = wstar;
			h = hstar;
			dimsFinal.setSize(w, h);
		}

		// set progress for Image reading in the overall progress bar
		updateProgress(task, false, 0, remainingProgress * progressRangeDedicatedToResizeImage, "réduction d'image");
		if (progUHD != null)
		{
			progUHD.step(new RvNonTranslation("Shrink image"));
		}

		// -----------------------------------------------------------------------------
		// 1 - Generate the blocks at the disired resolution
		// -----------------------------------------------------------------------------

		if (p_bgenerateBlocks)
		{

			// Note: blocks are necessary to get the same final texture
			// resolution
			// than the native source resolution without increase of mempory
			// allocation for the 3d-rendering

			// ****** Prepare images to be stamped in the MARGINs (most of all on the RIGHT as for 3D viewer) to manage the theta
			// ***
			BufferedImage imageMarginLeft = (s_imageMargin != 0) ? RvUtilImage.getSubimage(wholeImgBuff, 0, 0, s_imageMargin, h) : null;
			// The right strip starts at w - 1 - margin and the left one at x 0; with the margin at
			// 0, both are null and never used.
			BufferedImage imageMarginRight = (s_imageMargin != 0) ? RvUtilImage.getSubimage(wholeImgBuff, (w - 1 - s_imageMargin), 0, s_imageMargin, h) : null;

			// ****** Convert the margins images in RGB mode *********
			BufferedImage imageMarginLeftRGB = (imageMarginLeft != null) ? RvUtilImage.convertToRGB(imageMarginLeft) : null;
			BufferedImage imageMarginRightRGB = (imageMarginRight != null) ? RvUtilImage.convertToRGB(imageMarginRight) : null;

			// ****** Prepare the Blocks images *******

			Rvlog.logger.debug("WORKING ON BLOCKS ");

			// LOOP on tiles/virtualblocks

			// Recover task progress to not have continuous progress bar

			taskProgressSoFar = 0;
			// Re-reads the task's progress as a fresh baseline, so tile progress is measured as
			// absolute from here, not from the start.
			if (task != null)
			{
				taskProgressSoFar = task.getTaskProgress();
			}
			taskProgressSoFarDouble = taskProgressSoFar;
			m_taskProgressSoFarDouble_Init = taskProgressSoFarDouble;
			remainingProgress = 100 - taskProgressSoFar;
			int percentageDone = 0;

			int nbBlocks = (p_subdivLong * subdivLat);
			// Stays null without progUHD, in which case per-tile steps are skipped.
			IRvProgress progBlocks = null;
			if (progUHD != null)
			{
				// The current sub-range of progUHD is split into one step per tile.
				ProgressRange rngBlocks = progUHD.getSubRange();
				progBlocks = rngBlocks.getProg();
				rngBlocks.getProg().setNumSteps(nbBlocks);
			}

			// Tiles are indexed row-major: index / subdivLong is the row and the remainder is the
			// column, which createImageBlock turns into pixel offsets.
			for (int i = 0; i < nbBlocks; ++i)
			{
				createImageBlock(wholeImgBuff, s_imageMargin, p_subdivLong, subdivLat, i, dirIMG, m_aquisitionKey, "IMG", getFileNameDest(), imageMarginLeftRGB,
						imageMarginRightRGB);

				// Integer percent of tiles already done times 0.69: with 32 tiles, i = 16 gives 50
				// and adds 34.5 to the baseline; the last tile reports 96, giving 66.24.
				percentageDone = (i * 100) / nbBlocks;
				float progressforTask = (percentageDone * progressRangeDedicatedToImageBlock);

				updateProgress(task, true, m_taskProgressSoFarDouble_Init, progressforTask, "Création vignettes (" + i + ")");

				if (progBlocks != null)
				{
					progBlocks.step(new RvNonTranslation(String.format("Generating block %d/%d", i + 1, nbBlocks)));
				}
			}
		}

		// ----------------------Dezoom Image----------------------------//
		updateProgress(task, false, 0, remainingProgress * 0.1f, "réduction image Dezoom");
		if (progUHD != null)
		{
			progUHD.step(new RvNonTranslation("Dezoom image"));
		}

		// When the source is no wider than the limit, the width ends up equal to the limit;
		// otherwise it is the larger of 128 per column and the limit. E.g. 8 columns give 1024,
		// raised to 4096.
		int dezoomWidth = s_blockSizeDezoom * p_subdivLong;
		if (dimsOrig.width <= imageWidthlimitforDezoom)
		{
			dezoomWidth = dimsOrig.width;
		}
		if (dezoomWidth < imageWidthlimitforDezoom)
		{
			dezoomWidth = imageWidthlimitforDezoom;
		}
		int dezoomHeight = dezoomWidth / 2;
		RvMemoryUtil.printJVMMemoryInformations(true);

		// |_______ OPERATION 1: Scale Original image _______
		m_notif.setText("Scaling the image");
		// Scales the tile-sized working image, not the original file, to the reduced size, which
		// can enlarge it.
		BufferedImage wholeImgBuffResized = RvUtilImage.getResizedImage_FB(wholeImgBuff, dezoomWidth, dezoomHeight);

		// |_______ OPERATION 3: Clean original image _______
		m_notif.setText("Disposing original image");

		// Drops the last reference to the full-resolution image before the mipmapping buffer is
		// allocated.
		wholeImgBuff = null;
		RvMemoryUtil.printJVMMemoryInformations(true);
		Runtime r = Runtime.getRuntime();
		r.freeMemory();
		r.gc();
		Rvlog.logger.debug("After Gc free..  \t");
		RvMemoryUtil.printJVMMemoryInformations(true);

		// |_______ OPERATION 2: Adjust margins param for border tiling ________

		BufferedImage dezoomImgBuffwithMargin = RvUtilImage.getPanoramicBuffer_fullResoToMipmapping(wholeImgBuffResized, dezoomWidth, dezoomHeight, s_imageDezoomMargin);

		// | step3 [___ Saving image ___]

		IRvFileExt.RvFileExt ext = IRvFileExt.RvFileExt.getExtension(m_fileSource);
		// The reduced image takes the default Z_RES_COLOR base name for the station and the
		// source's extension; its encoding is chosen from that output extension.
		final String sNameFile = PanoLocParams.generateDefaultImageBaseName(LocImageType.Z_RES_COLOR, m_sStationNameOut, true);

		// TODO: dirIMG for Z_RES resolution (and try out the calculus of total progress)
		File out = dirIMG.resolve((ext.ensureAppend(sNameFile, true))).toFile();
		// A failed save is only shown as text through the notifier; processing continues to the
		// locator.
		boolean bSavedOk = RvUtilImage.saveImage(dezoomImgBuffwithMargin, out, ImageFileExt.find(out));
		m_notif.setText("Saving image success = " + bSavedOk);

		// |_______ GENERATE THE UHD locator file -------

		int m_pixelType = 0;// 0=unknown, 1= color, 4=grey
		// Passed as the format string when the locator file is created.
		String m_format = "";

		// FIXME: get the matrice containing the geometric motor trsfo in world
		Matrices.Mat4d matMotor = RvMatrixTransformation.vectorsToMatrix4(m_scannerAxisX, m_scannerAxisY, m_scannerAxisZ, m_scannerPosition);

		// An existing locator receives the motor matrix as is and is rewritten; otherwise the
		// matrix is first converted by motorInOutToRealInOut and a new UHD locator file is created
		// in the station folder.
		if (m_locator != null)
		{
			m_locator.setTransformationMatrices(matMotor);
			PanoLocParams params = m_locator.getParams();
			params.setDimsOrig(dimsOrig);
			params.setDims(dimsFinal);
			params.setImageSlicePrefix(m_sStationNameOut);
			params.setNbSubdivLong(p_subdivLong);
			params.setImageMargin(s_imageMargin);
			params.setLimitLattitude(p_limitLattitude);
			params.setPixelType(m_pixelType);
			m_locator.setIsCalibrated(true);
			params.setImageBlockMode("FROM DISK");
			m_locator.set_BWINTENSITY_MIN(m_bWINTENSITY_MIN);
			m_locator.set_BWINTENSITY_MED(m_bWINTENSITY_MED);
			m_locator.set_BWINTENSITY_MAX(m_bWINTENSITY_MAX);
			m_locator.setComments(p_comments);
			m_locator.setHyperlink(new HyperPath(p_hyperlink, Path.class));
			m_locator.setDateCreation(p_dateCreation);
			m_locator.setInFileName(getFileName());
			m_locator.getMetadataSet().addMetadata("Georef", "FINAL");
			m_locator.writeFile(false);
		}
		else
		{
			// Only this branch applies the motor-to-real conversion before storing the matrix.
			Matrices.Mat4d matReal = RvTransformations.motorInOutToRealInOut(matMotor);
			RvLocatorHelper.createStationLocatorFile(
					m_scanStationId, StationType.UHD, 
					dirRootDest.resolve(RvLocator.EXT_LOCATORPLAIN.ensureAppend(getFileNameDest(), false)), getFileNameDest(),
					matReal, dimsOrig, dimsFinal, p_subdivLong, s_imageMargin, p_limitLattitude, m_pixelType, 
					true, m_format, "FROM DISK",
					m_bWINTENSITY_MIN, m_bWINTENSITY_MED, m_bWINTENSITY_MAX,
					p_comments, p_hyperlink, p_creatorId, 
					p_ScanProducer, p_dateCreation, null, m_type , getFileName(), 
					RvDepthBuffer.DepthBufferVersion.UNDEFINED, null);
		}

		// ***********************DISPOSE DEZOOM IMAGE********************************

		dezoomImgBuffwithMargin = null;

		// set progress for Image reading in the overall progress bar
		updateProgress(task, true, m_taskProgressSoFarDouble_Init, 100, "Import terminé");

		// Last progUHD step; the absolute update above adds 100 to whichever baseline was stored
		// last, set by the tile loop or by readImage.
		if (progUHD != null)
		{
			progUHD.step(new RvNonTranslation("Done"));
		}

		return true;

	}
	/**
	 * Same pipeline as the task version, run on the image supplied to the in-memory constructor,
	 * with no progress reporting and no file reading; returns false only when no image was
	 * supplied.
	 */
	public boolean processPanoramicHDImage()
	{
		// The size comes from the image in memory, so getSourceDims and the source file are not
		// consulted.
		BufferedImage wholeImgBuff = m_imageSrc;
		
		if (wholeImgBuff == null)
		{
			return false;
		}

		// Both the original and final size start from the in-memory image; only a resize changes
		// the final one.
		Dimension dimsOrig = new Dimension(m_imageSrc.getWidth(), m_imageSrc.getHeight());

		if (m_locator != null)
		{
			m_locator.getParams().setDims(dimsOrig);
		}

		// ---------------------------------------------------------------------
		// 2 - PREPARE FILEIN/FILEOUTPUT STRUCTURE
		// ---------------------------------------------------------------------

		// Prepare the export direcory
		Path dirRootDest = getOutputFolder();
		RvUtilFile.ensureFolderExists(dirRootDest);

		Path dirIMG = dirRootDest.resolve("IMG");
		RvUtilFile.ensureFolderExists(dirIMG);

		int w = dimsOrig.width; // TEMP image width
		int h = dimsOrig.height; // TEMP image height
		Dimension dimsFinal = new Dimension(dimsOrig); 

		// ---------------------------------------------------------------------
		// 3 - WORKING ON SMALL TEXTURE IMAGE FOR LINEAR SOURCE
		// ---------------------------------------------------------------------

		if (p_GeneratesmallImage)
		{

			Rvlog.logger.debug("--> Generating small Image");
			BufferedImage smallImgBuffResized = RvUtilImage.getResizedImage_FB(wholeImgBuff, p_smallImageWidth, (p_smallImageWidth / 2));

			Rvlog.logger.debug("saving small Image");
			Path outImagePath = dirIMG.resolve(m_sStationNameOut + m_smallImageSuffix + IRvFileExt.RvFileExt.getExtension(m_fileSource).getDotExt());
			boolean bSavedOk = RvUtilImage.saveImage(smallImgBuffResized, outImagePath, ImageFileExt.JPG);
			Rvlog.logger.debug("Saving image success = " + bSavedOk);
			smallImgBuffResized = null;
		}

		// ---------------------------------------------------------------------
		// 3 - WORKING ON TEXTURE IMAGE FOR LATLONG SOURCE
		// ---------------------------------------------------------------------

		// Determine and define the texture subdivision
		int blockSizeUnmarged = s_blockSizeWithMargin - (2 * s_imageMargin);
		int subdivLat = h / blockSizeUnmarged;
		p_subdivLong = subdivLat * 2;

		// Determine the HIGH resolution image size
		int wstar = blockSizeUnmarged * p_subdivLong;
		// Same grid rounding as the task version: e.g. height 3000 gives 2 rows, 4 columns and a
		// 4096 by 2048 working image.
		int hstar = wstar / 2;

		// rescale pictures if dimensions mismatch
		if (wstar != w && wstar > 0) // hstar=wstar/2
		{
			// The resized image replaces the supplied one only in this local variable; m_imageSrc
			// still holds the original.
			BufferedImage wholeImgBuffResized = RvUtilImage.getResizedImage_FB(wholeImgBuff, wstar, hstar);
			Rvlog.logger.debug("Disposing original image\t");
			wholeImgBuff = wholeImgBuffResized;

			RvMemoryUtil.printJVMMemoryInformations(true);
			Runtime r = Runtime.getRuntime();
			r.freeMemory();
			r.gc();
			Rvlog.logger.debug("After Gc free..  \t");
			RvMemoryUtil.printJVMMemoryInformations(true);

			// final dimensions
			w = wstar;
			h = hstar;
			dimsFinal.setSize(w, h);
		}

		// -----------------------------------------------------------------------------
		// 1 - Generate the blocks at the disired resolution
		// -----------------------------------------------------------------------------

		if (p_bgenerateBlocks)
		{

			// Note: blocks are necessary to get the same final texture
			// resolution
			// than the native source resolution without increase of mempory
			// allocation for the 3d-rendering

			// ****** Prepare images to be stamped in the MARGINs (most of all on the RIGHT as for 3D viewer) to manage the theta
			// ***
			BufferedImage imageMarginLeft = (s_imageMargin != 0) ? RvUtilImage.getSubimage(wholeImgBuff, 0, 0, s_imageMargin, h) : null;
			BufferedImage imageMarginRight = (s_imageMargin != 0) ? RvUtilImage.getSubimage(wholeImgBuff, (w - 1 - s_imageMargin), 0, s_imageMargin, h) : null;

			// ****** Convert the margins images in RGB mode *********
			BufferedImage imageMarginLeftRGB = (imageMarginLeft != null) ? RvUtilImage.convertToRGB(imageMarginLeft) : null;
			BufferedImage imageMarginRightRGB = (imageMarginRight != null) ? RvUtilImage.convertToRGB(imageMarginRight) : null;

			Rvlog.logger.debug("WORKING ON BLOCKS ");

			// LOOP on tiles/virtualblocks

			int nbBlocks = (p_subdivLong * subdivLat);

			// Same row-major tile order as the task version, with no progress reporting.
			for (int i = 0; i < nbBlocks; ++i)
			{
				createImageBlock(wholeImgBuff, s_imageMargin, p_subdivLong, subdivLat, i, dirIMG, m_aquisitionKey, "IMG", getFileNameDest(), imageMarginLeftRGB,
						imageMarginRightRGB);
			}
		}

		// ----------------------Dezoom Image----------------------------//

		int dezoomWidth = s_blockSizeDezoom * p_subdivLong;
		// Same sizing rule as the task version; this overload uses whatever
		// imageWidthlimitforDezoom holds, 5000 by default.
		if (dimsOrig.width <= imageWidthlimitforDezoom)
		{
			dezoomWidth = dimsOrig.width;
		}
		if (dezoomWidth < imageWidthlimitforDezoom)
		{
			dezoomWidth = imageWidthlimitforDezoom;
		}
		int dezoomHeight = dezoomWidth / 2;
		RvMemoryUtil.printJVMMemoryInformations(true);

		// |_______ OPERATION 1: Scale Original image _______

		BufferedImage wholeImgBuffResized = RvUtilImage.getResizedImage_FB(wholeImgBuff, dezoomWidth, dezoomHeight);

		// |_______ OPERATION 3: Clean original image _______

		wholeImgBuff = null;
		// Clears the local reference only; m_imageSrc keeps the supplied image alive for as long
		// as this object lives.
		RvMemoryUtil.printJVMMemoryInformations(true);
		Runtime r = Runtime.getRuntime();
		r.freeMemory();
		r.gc();
		Rvlog.logger.debug("After Gc free..  \t");
		RvMemoryUtil.printJVMMemoryInformations(true);

		// |_______ OPERATION 2: Adjust margins param for border tiling ________

		BufferedImage dezoomImgBuffwithMargin = RvUtilImage.getPanoramicBuffer_fullResoToMipmapping(wholeImgBuffResized, dezoomWidth, dezoomHeight, s_imageDezoomMargin);

		// | step3 [___ Saving image ___]

		IRvFileExt.RvFileExt ext = IRvFileExt.RvFileExt.getExtension(m_fileSource);
		// Same naming as the task version; the extension comes from srcName through m_fileSource.
		final String sNameFile = PanoLocParams.generateDefaultImageBaseName(LocImageType.Z_RES_COLOR, m_sStationNameOut, true);

		File out = dirIMG.resolve((ext.ensureAppend(sNameFile, true))).toFile();
		// Unlike the task version, there is no IMG-level progress to update, so a failed save is
		// only reported as text.
		boolean bSavedOk = RvUtilImage.saveImage(dezoomImgBuffwithMargin, out, ImageFileExt.find(out));
		m_notif.setText("Saving image success = " + bSavedOk);

		// |_______ GENERATE THE UHD locator file -------

		int m_pixelType = 0;// 0=unknown, 1= color, 4=grey
		String m_format = "";

		// FIXME: get the matrice containing the geometric motor trsfo in world
		Matrices.Mat4d matMotor = RvMatrixTransformation.vectorsToMatrix4(m_scannerAxisX, m_scannerAxisY, m_scannerAxisZ, m_scannerPosition);

		// Same locator choice as the task version: update m_locator if present, otherwise create a
		// file with the converted matrix.
		if (m_locator != null)
		{
			m_locator.setTransformationMatrices(matMotor);
			PanoLocParams params = m_locator.getParams();
			params.setDimsOrig(dimsOrig);
			params.setDims(dimsFinal);
			params.setImageSlicePrefix(m_sStationNameOut);
			params.setNbSubdivLong(p_subdivLong);
			params.setImageMargin(s_imageMargin);
			params.setLimitLattitude(p_limitLattitude);
			params.setPixelType(m_pixelType);
			m_locator.setIsCalibrated(true);
			params.setImageBlockMode("FROM DISK");
			m_locator.set_BWINTENSITY_MIN(m_bWINTENSITY_MIN);
			m_locator.set_BWINTENSITY_MED(m_bWINTENSITY_MED);
			m_locator.set_BWINTENSITY_MAX(m_bWINTENSITY_MAX);
			m_locator.setComments(p_comments);
			m_locator.setHyperlink(new HyperPath(p_hyperlink, Path.class));
			m_locator.setDateCreation(p_dateCreation);
			m_locator.setInFileName(getFileName());
			m_locator.getMetadataSet().addMetadata("Georef", "FINAL");
			m_locator.writeFile(false);
		}
		else
		{
			Matrices.Mat4d matReal = RvTransformations.motorInOutToRealInOut(matMotor);
			RvLocatorHelper.createStationLocatorFile(
					m_scanStationId, StationType.UHD, 
					dirRootDest.resolve(RvLocator.EXT_LOCATORPLAIN.ensureAppend(getFileNameDest(), false)), getFileNameDest(),
					matReal, dimsOrig, dimsFinal, p_subdivLong, s_imageMargin, p_limitLattitude, m_pixelType, 
					true, m_format, "FROM DISK",
					m_bWINTENSITY_MIN, m_bWINTENSITY_MED, m_bWINTENSITY_MAX,
					p_comments, p_hyperlink, p_creatorId, 
					p_ScanProducer, p_dateCreation, null, m_type , getFileName(), 
					RvDepthBuffer.DepthBufferVersion.UNDEFINED, null);
		}

		// ***********************DISPOSE DEZOOM IMAGE********************************

		dezoomImgBuffwithMargin = null;

		// Reached whenever an image was supplied, whatever the save results.
		return true;

	}
	/**
	 * Reads the whole file through readImage with no region; returns the image, or reports a
	 * failure through m_notif and returns null. The incoming wholeImgBuff value is overwritten
	 * before use.
	 */
	public BufferedImage readWhole(final RvTask task, final float progressRangeDedicatedTo_ImageLoading, BufferedImage wholeImgBuff)
	{
		try
		{
			// try to read whole
			wholeImgBuff = readImage(task, progressRangeDedicatedTo_ImageLoading, null, false);

			// readImage signals failure by returning null rather than throwing, so this null check
			// is what leads to the error report.
			if (wholeImgBuff != null)
			{
				m_notif.setText("Loaded: " + getFileName());
				return wholeImgBuff;
			}
		}
		catch (Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
		}

		// Reached both when readImage returned null and when it threw.
		m_notif.addError("FAILED loading " + getFileName());
		return null;
	}
	/**
	 * Reads the left and right halves as separate regions and draws them side by side onto one new
	 * image. Peak memory holds both halves and the combined image at once. Returns null with a
	 * side-specific message when a half fails, or a generic one on any exception.
	 */
	@Deprecated
	public BufferedImage readInTwoParts(RvTask task, float progressRangeDedicatedTo_ImageLoading, Dimension dimsOrig, BufferedImage wholeImgBuff)
	{
		try
		{
			// E.g. width 40001 gives halfW 20000 for the left region and 20001 for the right, so
			// odd widths lose no column.
			int w = dimsOrig.width;
			int h = dimsOrig.height;

			// repeat with half widths
			int halfW = (int) (0.5 * w);

			// Each readImage call resets the progress baseline to the task's current percent, so
			// the two halves report progress one after the other.
			BufferedImage wholeImgBuffLeftHandHalf = null;
			// Read left side of image
			Rectangle leftArea = new Rectangle(0, 0, halfW, h);
			Rvlog.logger.info("Reading image at left\t");

			// The left region starts at x 0 and spans halfW columns over the full height.
			wholeImgBuffLeftHandHalf = readImage(task, progressRangeDedicatedTo_ImageLoading, leftArea, false);
			if (wholeImgBuffLeftHandHalf == null)
			{
				m_notif.addError("FAILED loading left image area !");
				return null;
			}

			RvMemoryUtil.printJVMMemoryInformations(true);
			// Read right side of image
			BufferedImage wholeImgBuffRightHandHalf = null;
			// The right region starts at halfW and takes the rest, so together the two regions
			// cover every column exactly once.
			Rectangle rightArea = new Rectangle(halfW, 0, (w - halfW), h);
			Rvlog.logger.debug("Reading image at right\t");

			wholeImgBuffRightHandHalf = readImage(task, progressRangeDedicatedTo_ImageLoading, rightArea, false);
			if (wholeImgBuffRightHandHalf == null)
			{
				m_notif.addError("FAILED loading right image area !");
				return null;
			}

			RvMemoryUtil.printJVMMemoryInformations(true);
			// combine images
			Rvlog.logger.debug("Combining images     \t");
			// The combined image is always TYPE_INT_RGB, whatever the source's pixel type; this
			// type is what createImageBlock later uses for margin canvases.
			wholeImgBuff = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);// TODO: manage the type without brute force set here as RGB in img
			RvMemoryUtil.printJVMMemoryInformations(true);
			Graphics2D graphics2D = wholeImgBuff.createGraphics();
			// SRC compositing with alpha 1 copies pixels unchanged; since each half is drawn at
			// its own size, the bicubic hint causes no scaling.
			AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC, 1.0f);
			graphics2D.setComposite(ac);
			graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			Rvlog.logger.debug("drawing left image   \t");
			// Drawn at the same size it was read, so it lands pixel for pixel at x 0 and halfW.
			graphics2D.drawImage(wholeImgBuffLeftHandHalf, 0, 0, halfW, h, null);
			RvMemoryUtil.printJVMMemoryInformations(true);
			Rvlog.logger.debug("drawing right image   \t");
			graphics2D.drawImage(wholeImgBuffRightHandHalf, halfW, 0, (w - halfW), h, null);
			RvMemoryUtil.printJVMMemoryInformations(true);
			graphics2D.dispose();

			// clean up wholeImgBuff[Left/Right]HandHalf TODO: make this a method

			Rvlog.logger.debug("Before Gc free..  \t");
			RvMemoryUtil.printJVMMemoryInformations(true);

			// Dropping both halves before the gc request leaves only the combined image
			// referenced.
			wholeImgBuffLeftHandHalf = null;

			wholeImgBuffRightHandHalf = null;

			Runtime r = Runtime.getRuntime();
			r.freeMemory();
			r.gc();
			Rvlog.logger.debug("After Gc free..  \t");
			RvMemoryUtil.printJVMMemoryInformations(true);

			// Returns the combined image, which the caller uses from here on in place of a single
			// read.
			return wholeImgBuff;
		}
		catch (Exception e)
		{
			// The exception itself is not logged; only the generic failure message is reported.
			m_notif.addError("FAILED loading " + getFileName());
			return null;
		}
	}

	/**
	 * Cuts the block blockIndexToCreate out of the image, adds the wrap-around
	 * margins if needed and saves it as JPG.
	 */
	public void createImageBlock(BufferedImage wholeImgBuff, int m_imageMargin, int subdivLong, int subdivLat, int blockIndexToCreate, Path destinationRootDir, String acquisitionKey, String imageDirectory, String imageName,
			BufferedImage imageMarginLeft, BufferedImage imageMarginRight)
	{
		// The source pixel type is used for the canvas when margins are added, while the block
		// pixels copied into it are first converted to RGB.
		final int pixelType = wholeImgBuff.getType();

		// get local dimensions
		final int widthLong = wholeImgBuff.getWidth() / subdivLong;

		// compute local parameters
		final int iLat = blockIndexToCreate / subdivLong;
		// E.g. index 11 with 8 columns gives row 1 and column 3.
		final int iLong = (blockIndexToCreate - (iLat * subdivLong));
		// Columns count from the right edge: column 3 of 8 with 1024-pixel tiles starts at x (7 -
		// 3) * 1024 = 4096.
		final int x0 = ((subdivLong - 1) - iLong) * widthLong;
		// Rows count from the bottom, and widthLong is also the tile height, so tiles are square
		// only when the image is 2:1; row 1 of 4 starts at y 2048.
		final int y0 = ((subdivLat - 1) - iLat) * widthLong;
		// Full tile side including both margins; with the margin at 0 it equals widthLong.
		final int w = widthLong + 2 * m_imageMargin;

		// defaut paramters
		boolean bMustAddMargin = false;
		// Set for the bottom grid row, where no pixels exist below the block.
		boolean bMustAddMarginBottom = false;
		String addMarginTo = "";

		// Get the parameters for margin
		boolean bWithMargin = m_imageMargin != 0;
		// Every branch below assigns this region, so it is never null when the tile is cut.
		Rectangle sourceRegion = null;

		// trim
		if (bWithMargin)
		{
			// The highest column sits at x 0, the left image edge, so its left margin is copied
			// across the seam from the right strip. With a single column, this branch is the one
			// taken.
			if (iLong == (subdivLong - 1))
			{
				// The source region here is narrowed by one margin, since there are no pixels left
				// of x 0.
				bMustAddMargin = true; // First block needs to add left margin
				addMarginTo = "LEFT";

				// cas 1: last block on the top row
				if (iLat == (subdivLat - 1))
				{
					sourceRegion = new Rectangle(x0, y0, w - m_imageMargin, w);
				}
				// case 2: last block is in the middle
				else if (iLat != 0)
				{
					sourceRegion = new Rectangle(x0, y0 - m_imageMargin, w - m_imageMargin, w);
				}
				// cas3: last block on the bottom row
				else
				{
					// The bottom row loses one margin from its height as well as its width.
					sourceRegion = new Rectangle(x0, y0 - m_imageMargin, w - m_imageMargin, w - m_imageMargin);
					bMustAddMarginBottom = true;
				}
			}
			else if (iLong == 0)
			{
				// Column 0 sits at the right image edge, so its right margin is copied across the
				// seam from the left strip.
				bMustAddMargin = true;
				addMarginTo = "RIGHT";
				// cas 1: last block on the top row
				if (iLat == (subdivLat - 1))
				{
					sourceRegion = new Rectangle(x0 - m_imageMargin, y0, w - m_imageMargin, w);
				}
				// case 2: last block is in the middle
				else if (iLat != 0)
				{
					sourceRegion = new Rectangle(x0 - m_imageMargin, y0 - m_imageMargin, w - m_imageMargin, w);
				}
				// cas3: last block on the bottom row
				else
				{
					sourceRegion = new Rectangle(x0 - m_imageMargin, y0 - m_imageMargin, w - m_imageMargin, w - m_imageMargin);
					bMustAddMarginBottom = true;
				}
			}
			else
			{
				// Interior columns read their margins from neighbouring pixels directly, so only
				// the bottom row gets a canvas, and no seam strip.
				bMustAddMargin = false;

				// cas 1: last block on the top row
				if (iLat == (subdivLat - 1))
				{
					sourceRegion = new Rectangle(x0 - m_imageMargin, y0, w, w);
				}
				// case 2: last block is in the middle
				else if (iLat != 0)
				{
					sourceRegion = new Rectangle(x0 - m_imageMargin, y0 - m_imageMargin, w, w);
				}
				// cas3: last block on the bottom row
				else
				{
					sourceRegion = new Rectangle(x0 - m_imageMargin, y0 - m_imageMargin, w, w - m_imageMargin);
					bMustAddMarginBottom = true;
				}
			}
		}
		else
		{
			// Without margins the region is exactly one grid cell, so tiles neither overlap nor
			// leave gaps.
			sourceRegion = new Rectangle(x0, y0, w, w);
			bMustAddMargin = false;
			bMustAddMarginBottom = false;
		}

		// *********Trim**********

		BufferedImage imageBlock = RvUtilImage.getSubimage(wholeImgBuff, sourceRegion.x, sourceRegion.y, sourceRegion.width, sourceRegion.height);

		// Blocks that need no canvas are saved in this RGB form directly.
		BufferedImage imageBlockRGB = RvUtilImage.convertToRGB(imageBlock);

		// ***********Add MARGIN********
		BufferedImage imageBlockWithMargin = null;

		// Only blocks with a seam or bottom margin get a w by w canvas; the others are written
		// exactly as cut.
		if (!bMustAddMargin && !bMustAddMarginBottom)
		{
			imageBlockWithMargin = imageBlockRGB;
		}
		else
		{

			// The converted block's pixel array is copied into the canvas as raw data elements.
			Object data = RvUtilImage.getBuffer(imageBlockRGB);
			// Canvas pixels not covered by the block or a margin strip stay at their initial
			// value, e.g. the bottom margin band.
			imageBlockWithMargin = new BufferedImage(w, w, pixelType);

			int x0insert = 0;

			// For a left margin the block shifts right by one margin, leaving x 0 to the margin
			// width free for the seam strip.
			if (addMarginTo.equals("LEFT"))
			{
				x0insert = m_imageMargin;
			}
			// Width and height are the cut region's, so a narrowed edge block fills all but its
			// margin band.
			imageBlockWithMargin.getRaster().setDataElements(x0insert, 0, imageBlockRGB.getWidth(), imageBlockRGB.getHeight(), data);

			// ---manage the margin add with a bit longer texture (for handling
			// missing strip)---

			// Manage the margin
			int y0margin = y0 - m_imageMargin;
			// The strip's vertical origin and height follow the same top and bottom rules as the
			// block's own region.
			if (iLat == (subdivLat - 1))
			{
				y0margin = y0;
			}

			// Full tile height by default; the bottom row drops one margin, matching its shorter
			// cut region.
			int hmargin = w;
			if (iLat == 0)
			{
				hmargin = w - m_imageMargin;
			}
			int x0marginInsert = 0;
			BufferedImage marginBuff = null;

			// Each edge block takes its margin from the strip on the opposite side of the image;
			// interior blocks match no case and get no strip.
			switch (addMarginTo)
			{
			case "LEFT":
				marginBuff = RvUtilImage.getSubimage(imageMarginRight, 0, y0margin, m_imageMargin, hmargin);
				x0marginInsert = 0;
				break;
			case "RIGHT":
				marginBuff = RvUtilImage.getSubimage(imageMarginLeft, 0, y0margin, m_imageMargin, hmargin);
				x0marginInsert = w - m_imageMargin;
				break;
			default:
			}

			// Null for interior blocks, which received only the bottom canvas.
			if (marginBuff != null)
			{

				Object dataMargin = RvUtilImage.getBuffer(marginBuff);
				imageBlockWithMargin.getRaster().setDataElements(x0marginInsert, 0, m_imageMargin, hmargin, dataMargin);

			}

		}

		// ********* Save image******************
		File textureBlockHighResoFN = RvPanoResourcePack.getTextureBlockFilename(iLat, iLong, destinationRootDir, acquisitionKey, imageDirectory, imageName, LocImageType.UHD).toFile();
		// The file name is built from the row and column indices and the station name, so
		// rewriting a station overwrites the same tile files.
		RvUtilImage.saveImage(imageBlockWithMargin, textureBlockHighResoFN, ImageFileExt.JPG);

	}

	/**
	 * Counts calls and logs the running total; nothing else in this class reads the counter.
	 */
	public void acknowledgeTaskDone()
	{
		m_nbThreadsDone++;
		Rvlog.logger.info("Nb tasks done = " + m_nbThreadsDone);
	}
}
