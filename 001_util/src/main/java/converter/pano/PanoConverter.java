package converter.pano;

import app.site.RvEditableLocator;
import app.site.RvEditableSiteStructurePov;

import io.LocSourceType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import pov.RvLocator;
import pov.StationType;

import rv3D.NotNull;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;

import util.RvUtilFile;
import util.logging.Rvlog;

public class PanoConverter {

	/** Hide the default constructor, to generate a class that cannot be instanced */
	protected PanoConverter() {
		super();
	}
	
	/** Generates an UltraHDImage ...
	* @return UHD structure. */
	static public UltraHDImageConverter convertPANORAMICImage(RvLocator loc, @NotNull RvTask task) {
		try {
			UltraHDImageConverter ultraHDImage = new UltraHDImageConverter(loc, task.getNotif());

			if (!ultraHDImage.processPanoramicHDImage(task))
				return null;

			return ultraHDImage;
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}

		return null;
	}

	/** Generates an UltraHDImage ...
	 * @return UHD structure. */
	@Deprecated static public UltraHDImageConverter convertPANORAMICImage(int locId, @NotNull String sImageName, @NotNull File fileSource,
			@NotNull Path outputFolder, String sScanProducer, final Points.Point3d ptOrigin) {
		try {
			UltraHDImageConverter ultraHDImage = new UltraHDImageConverter(locId, sImageName, LocSourceType.UHD, fileSource, outputFolder);
			ultraHDImage.p_ScanProducer = sScanProducer;
			ultraHDImage.p_bgenerateBlocks = true;
			ultraHDImage.p_GeneratesmallImage = false;
			ultraHDImage.p_smallImageWidth = 4096;
			ultraHDImage.imageWidthlimitforDezoom = 4096;
			ultraHDImage.setScannerPosition(ptOrigin);

			if (!ultraHDImage.processPanoramicHDImage(null))
				return null;

			return ultraHDImage;
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}

		return null;
	}

	/** Generates an UltraHDImage ...
	 * @return UHD structure. */
	@Deprecated static public UltraHDImageConverter convertPANORAMICImage(int locId, @NotNull String sImageName, @NotNull File fileS,
			@NotNull Path outputFolder, String sScanProducer) {
		return convertPANORAMICImage(locId, sImageName, fileS, outputFolder, sScanProducer, new Points.Point3d());
	}

	/**
	 * Creates a UHDImage (using the given locator) from its source image (keeping color and geometry as is), adds it to the UHD table and
	 * uses it in POV.
	 * 
	 * @param loc Locator that will use generated UHD image.
	 * @param sspov Locator's POV, associated to given project.
	 * @param currentTask Parent-task for this "sub-task".
	 */
	static public boolean convertUHD(@NotNull RvEditableLocator loc, @NotNull RvEditableSiteStructurePov sspov, @NotNull RvTask currentTask) {
		//Check its status
		currentTask.getNotif().setText("Checking Requirements...");
		String sErrors = loc.canConvert();

		if (!sErrors.isEmpty()){
			currentTask.getNotif().addMessage("Failed POV(s)", sErrors);
			Rvlog.logger.error(sErrors);
			return false;
		}

		if(!convertLocToUHD(loc, sspov, currentTask))
			return false;
		
		//Always... 
		sspov.pointOfViewItem().renderSelfNow();
		
		return true;
	}

	/**
	 * Converts a locator of 2D type (Spherical, Panorama, Image2D) to the LocSourceType.UHD type
	 * 
	 * @param loc Locator that will use generated UHD image.
	 * @param sspov Locator's POV, associated to given project.
	 * @param currentTask Parent-task for this "sub-task".
	 */
	public static boolean convertLocToUHD(@NotNull RvEditableLocator loc, @NotNull RvEditableSiteStructurePov sspov, @NotNull RvTask currentTask) {
		boolean bSuccess = false;
		StationType typeStation = StationType.UNDEFINED;
		try {
			typeStation = loc.getStationType();
			loc.setDefaults(loc.getName());			

			//	Output folder for .LOC file (named as is in POV)
			Path pathOutputLoc = sspov.generatePathLocatorFile(loc, RvLocator.PublicationStatus.LOC_RAW);
			loc.setPathLocFile(pathOutputLoc, false);
			String sInfo = "Creating Folder " + RvUtilFile.shorten(pathOutputLoc.getParent(), 50);
			currentTask.getNotif().setText(sInfo);

			//	Convert it
			UltraHDImageConverter converter = convertPANORAMICImage(loc, currentTask);

			if (converter != null){
				loc.fromConverter(converter);
				loc.setStatus(RvLocator.PublicationStatus.LOC_RAW);

				// This should be made automatically in the loc.fromConverter method
				sspov.getPovItem().setTransformationMatrix(new Matrices.Mat4f(loc.matDepthToData()));
				sspov.setUHD(loc);
				bSuccess = true;
			}
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}

		if (bSuccess && !loc.statusIs(RvLocator.PublicationStatus.UNCONVERTED))
			currentTask.getNotif().setText("Locator " + sspov.name() + " created!");
		else{
			// Restore the previous station type
			loc.setStationType(typeStation);
			currentTask.getNotif().fail("Locator " + sspov.name() + " creation failed.");
			return false;
		}

		return true;
	}

	/**
	 * Converts a raw BufferedImage as a File. Then creates its Locator and generates its blocks.
	 * 
	 * @param loc Locator that will use generated UHD image.
	 * @param imgRaw File to use as raw data.
	 * @param pathDestFolder Folder to store locator.
	 * @param srcName File name given to the image to be converted.
	 */
	public static boolean convertLocToUHDRaw(@NotNull RvEditableLocator loc, @NotNull BufferedImage imgRaw, Path pathDestFolder, String srcName) {
		boolean bSuccess = false;
		StationType typeStation = StationType.UNDEFINED;
		try {
			typeStation = loc.getStationType();
			loc.setDefaults(loc.getName());			

			//	Output folder for .LOC file (named as is in POV)
			Path pathOutputLoc = pathDestFolder.resolve(loc.name()).
				resolve(RvLocator.EXT_LOCATORPLAIN.ensureAppend(loc.name(), true));
			loc.setPathLocFile(pathOutputLoc, false);

			//	Convert it
			UltraHDImageConverter converter = new UltraHDImageConverter(loc, imgRaw, pathDestFolder, srcName);
			converter.processPanoramicHDImage();

			if (converter != null){
				loc.fromConverter(converter);
				loc.setStatus(RvLocator.PublicationStatus.LOC_RAW);
				bSuccess = true;
			}
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}

		if (bSuccess && !loc.statusIs(RvLocator.PublicationStatus.UNCONVERTED))
			return true;
		else{
			// Restore the previous station type
			loc.setStationType(typeStation);
			return false;
		}
	}
}
