/*
 * Turns a PTX point-cloud text file into panoramic grey and optional colour images, an optional
 * depth buffer and a station locator file. The constructor parses the header and the first points
 * through getPTXFileInfo, which sets m_originSize, the scanner pose, m_pixelType, the intensity
 * scale and the row and column orientation flags. convertFromPTX then calls
 * createPanoramicImageDataHybridMethod_HQ, which sizes m_finalSize, calls readRawData to project
 * every point into a destination grid twice as wide as high, corrects missing zenith rows, copies
 * colours, optionally fills blank pixels and writes images through createImagesOnDisk. Later steps
 * read fields that earlier steps write (m_finalSize, m_pixelType, m_limitLattitude), so the
 * constructor must run first and the steps must keep this order.
 */
package converter.ptx;

import com.jogamp.opencl.CLBuffer;
import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLContext;
import com.jogamp.opencl.CLKernel;
import com.jogamp.opencl.CLProgram;

import converter.ImportFileObject;
import converter.RawDataManager;
import converter.RvPanoMappingGrid;

import gpu.computing.RvGPUManager;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import pov.RvLocator;
import pov.RvLocatorHelper;
import pov.StationType;
import pov.panoramic.RvUtilPano;

import resource.RvDepthBuffer;
import resource.RvUtilDepthBufferPano;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvMemoryUtil;
import util.RvUtilFile;
import util.geom.RvMatrixTransformation;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

/**
 * Public fields are settings that a caller sets between construction and convertFromPTX; the
 * fields after the configuration block hold what header analysis and conversion detect, and later
 * steps read them.
 */
public class PTXConverter {
	//********************************************************
	//
	//    CONFIGURATION
	//
	//********************************************************
	/**
	 * Pixel type : 10 = Bitmap / 1 = RGB
	 */
	public int m_pixelType = 1;
	/**
	 * If m_pixelTypeFalseRGB == TRUE then we have
	 * BLUE=0x000000ff , GREEN=0x0000ff00 , RED=0x00ff0000 INSTEAD OF normal : BLUE=0x00010000 , GREEN=0x00000100 , RED=0x00000001
	 */
	public boolean m_pixelTypeFalseRGB = false;
	/**
	 * maximal intensity detected in the file (1 or 255), 0 while not yet detected
	 */
	public int m_intensityMax = 0;
	/**
	 * warning threshold for the image.width/image.height ratio of a PTX file
	 */
	private float WIdthHeigthRatioWarning = 2.36f;
	/**
	 * Number of non-origin points getPTXFileInfo reads before the pixel-type analysis counts as
	 * done; the constructor passes it as the analysis limit.
	 */
	private int m_pointsToReadforPixelTypeAnalysis = 50;
	/**
	 * reference to the input file to transform (contains colors and intensities)
	 */
	private ImportFileObject m_currentfile;
	/**
	 * reference to the input file to transform (contains colors and intensities)
	 */
	private File m_PTXfile;
	/**
	 * optional external color image used instead of the colors of the PTX file
	 */
	private File m_filenameExternalImageColorRAW;
	/**
	 * Size of the external colour image, read by the constructor only when that file exists;
	 * otherwise it stays null.
	 */
	public Dimension m_filenameExternalImageColorRAWDimension;
	/**
	 * Where to generate files
	 */
	private Path m_outputFolder;
	/**
	 * id of the scan station
	 */
	private int m_scanStationId;
	/**
	 * name of the scan station
	 */
	private String m_scanStationName;
	/**
	 * true once the locator file has been created
	 */
	public boolean m_bSuccesfullyCreatedLocatorFile = false;
	/**
	 * If true then we do not create the big rvd images
	 */
	public boolean m_bCreateOnlyLocator = false;
	public boolean m_bCreateImages = true;
	/**
	 * If true then we allow the application to fill the hole left by unassigned pixels
	 */
	public boolean m_bFillBlankPixels = true;
	/**
	 * If true then blank pixels of the raw images are filled from their neighbors
	 */
	public boolean m_bFillPixelsFromNeighbors = false;
	/**
	 * When true, readRawData stretches the original grey buffer between the measured minimum and
	 * maximum non-zero intensity; when false it uses the fixed 0 to 255 range. createImagesOnDisk
	 * also receives it for the grey images.
	 */
	public boolean m_badjusthistogram = true;
	/**
	 * If true then columns and rows are interchanged in the Header of the PTX file.
	 */
	public boolean m_bInverted_ColandRowinHeader = false;
	/**
	 * If true then we have detected that the rows of the PTX are inverted
	 */
	public boolean m_bInverted_RowsDetected = false;
	/**
	 * If true then line 11 of the PTX was corrupted and has been replaced
	 */
	public boolean m_bCorrectedCorruptedLine11 = false;
	/**
	 * If true then inverted columns have been detected
	 */
	public boolean m_bInverted_ColsDetected = false;
	/**
	 * If true then we allow the application to generate the imageSlice rvd images
	 */
	public boolean m_bCreateImageSlices = false;
	/**
	 * If true then we allow the application to generate the depthbuffer rvd images
	 */
	public boolean m_bcreateDepthBuffer = false;
	/**
	 * Used to export RAW image (not distorted)
	 */
	public boolean m_bcreateRAWimage = false;
	/**
	 * Used to export thumbnails of distorted images
	 */
	public boolean m_bcreateThumbnails = false;
	/**
	 * Used to fix width of thumbnails
	 */
	public int m_thumbnailsWidth = 1024;
	/**
	 * if true, only grey images are produced even when the file contains RGB info
	 */
	public boolean m_forcetoGrayscale = false;
	/**
	 * If m_forcetoGrayscale is TRUE and RGB pixels are delivered by the laser-scanner file, then TRUE means the red channel is used as intensity
	 */
	public boolean m_UseRGBforIntensity = false;
	/**
	 * Force image width inferior or equal to clampImageWidth
	 */
	public int clampImageWidth = Integer.MAX_VALUE;
	/**
	 * color used in mask images when there is no grey info
	 */
	public int m_colorWhenNoGreyInfo = 0xff;
	/**
	 * name of the scan producer
	 */
	public String m_ScanProducer = "";
	/**
	 * Specifies the MIN intensity value to apply to images (black)
	 */
	private int m_BWINTENSITY_MIN = 0;
	/**
	 * Specifies the MED intensity value to apply to images (mid between min and max)
	 */
	private int m_BWINTENSITY_MED = 0x01;
	/**
	 * Specifies the MAX intensity value to apply to images (white)
	 */
	private int m_BWINTENSITY_MAX = 0xff;
	/**
	 * Extension recorded in the locator file; it is passed unchanged to createStationLocatorFile
	 * together with the hyperlink, comments, creator id, creation date and metadata below.
	 */
	public String m_format = ".dat";
	public String m_hyperlink = "";
	public String m_comments = "";
	public RvMetadataSet m_metadata = null;
	public int m_creatorId = 0;
	public Date m_dateCreation = new Date();
	/**
	 * Set by readRawData when parsing a point line throws; errordescription then holds that
	 * exception's message.
	 */
	public boolean berroroccured = false;
	public String errordescription = "";

	/**
	 * Number of longitude subdivisions; the constructor overwrites the default, and the value goes
	 * to the image slicing and to the locator.
	 */
	public int m_subdivLong = 20;
	/**
	 * Static, so every converter instance shares the same margin; it is passed as the image margin
	 * to the image writers and the locator.
	 */
	public static int m_imageMargin = 0;
	//********************************************************
	//
	//    END OF CONFIGURATION
	//
	//********************************************************
	/**
	 * size of image coming from source PTX
	 */
	public Dimension m_originSize = null;
	/**
	 * size of image to be created in output
	 */
	public Dimension m_finalSize = null;
	/**
	 * index of the first PTX line with a valid number of point fields
	 */
	private int m_indexLineFirstPoint_withcorrectfields = -1;
	/**
	 * lattitude of the bottom limit of the panorama, expected to be negative
	 */
	private double m_limitLattitude = -0.7852528000505303;

	/**
	 * @return : m_limitLattitude represents the lattitude given by the raw PTX file, supposed to always be < 0
	 */
	private double getLimitLattitude() {
		return m_limitLattitude;
	}
	/**
	 * the PTX position IN ptx SPACE
	 */
	private Points.Point3d m_scannerPosition = new Points.Point3d(0.0, 0.0, 0.0);
	/**
	 * the 3 vectors found in the ptx file (line 7, 8 and 9) representing m_scannerAxisX=(1/0/0) N.B. : this is the scanner position axes IN ptx SPACE
	 */
	private Vectors.Vector3d m_scannerAxisX = new Vectors.Vector3d(1.0, 0.0, 0.0);
	/**
	 * the 3 vectors found in the ptx file (line 7, 8 and 9) representing m_scannerAxisY=(0/1/0) N.B. : this is the scanner position axes IN ptx SPACE
	 */
	private Vectors.Vector3d m_scannerAxisY = new Vectors.Vector3d(0.0, 1.0, 0.0);
	/**
	 * the 3 vectors found in the ptx file (line 7, 8 and 9) representing m_scannerAxisZ=(0/0/1) N.B. : this is the scanner position axes IN ptx SPACE
	 */
	private Vectors.Vector3d m_scannerAxisZ = new Vectors.Vector3d(0.0, 0.0, 1.0);

	/**
	 * @return the scanner position
	 */
	public Points.Point3d get_scannerPosition() {
		return m_scannerPosition;
	}

	/**
	 * set the scanner position
	 *
	 * @param m_scannerPosition the new scanner position
	 */
	public void set_scannerPosition(Points.Point3d m_scannerPosition) {
		this.m_scannerPosition = m_scannerPosition;
	}
	public int m_zenithZoneNbMissingRows = 0;

	/**
	 * Set by readRawData only when an external colour image file exists and is loaded;
	 * convertFromPTX then adds a marker to the file name written in the locator.
	 */
	private boolean bUseExternalImageColorRAW;
	/**
	 * Rotation applied when the external colour image is resized to the PTX grid in
	 * createPanoramicImageDataHybridMethod_HQ; 0.0 means no rotation.
	 */
	private double m_externalImageRotationAngle = 0.0;

	/**
	 * Parses the PTX file during construction, so header values are known before any conversion
	 * call. getPTXFileInfo logs I/O errors without throwing. A NumberFormatException from a bad
	 * header size, or a parse error in a header or point line, propagates out of the constructor.
	 */
	public PTXConverter(ImportFileObject currentfile, File filenameExternalImageColorRAW, Path outputFolder, int nbSubdivLong, double externalImageRotationAngle) {

		m_currentfile = currentfile;
		m_filenameExternalImageColorRAW = filenameExternalImageColorRAW;

		m_scanStationId = m_currentfile.getId();
		m_scanStationName = m_currentfile.getStationName();

		// Every output goes into a subfolder named after the station, below the given output
		// folder.
		m_outputFolder = outputFolder.resolve(currentfile.getStationName());
		m_subdivLong = nbSubdivLong;

		m_pixelTypeFalseRGB = false;

		// Both sizes start at 0 x 0: getPTXFileInfo fills m_originSize, and m_finalSize stays 0 x
		// 0 until createPanoramicImageDataHybridMethod_HQ sizes it.
		m_originSize = new Dimension(0, 0);
		m_finalSize = new Dimension(0, 0);
		m_externalImageRotationAngle = externalImageRotationAngle;

		// read the header and the first points of the PTX file
		getPTXFileInfo(m_currentfile.getFile(), true, m_pointsToReadforPixelTypeAnalysis);

		// The dimension stays null when no external image is given or the file does not exist.
		m_filenameExternalImageColorRAWDimension = null;
		if (filenameExternalImageColorRAW != null) {
			File externalImgRAW_RGB_file = filenameExternalImageColorRAW;
			if (externalImgRAW_RGB_file.exists()) {
				m_filenameExternalImageColorRAWDimension = RvUtilImage.getImageSize(externalImgRAW_RGB_file);
			}
		}
	}

	/**
	 * Leaves every field at its declared default, so m_originSize and m_finalSize stay null and no
	 * header has been read; the static helpers need no instance state.
	 */
	public PTXConverter() {
	}

	/**
	 * update the work note and progress note
	 *
	 * @param task instance if not null will be updated as well as the multitask progress bar
	 * @param absoluteprogress if true the new progress is initialprogress + progressValue, otherwise progressValue is added to the current progress
	 * @param initialprogress base progress used when absoluteprogress is true
	 * @param progressValue progress value for use by the progress bar
	 * @param comment progress text to display over the progress bar
	 * @param CurrentfileObject multitask progress item specific to the current task
	 */
	private static void updateProgress(RvTask task, boolean absoluteprogress, int initialprogress, double progressValue, String comment, ImportFileObject CurrentfileObject) {
		// compute new progressValue
		if (task != null) {
			// The task's current progress is an int, so a relative step starts from the truncated
			// value. Example: progress 30 plus 0.4 gives 30.4, which truncates to 30, so nothing
			// changes and that fraction is not carried over to the next call.
			int taskProgressSoFar = task.getTaskProgress();
			double taskProgressSoFarDouble = (double) taskProgressSoFar;
			// Absolute mode ignores the current progress. Example: initialprogress 20 and
			// progressValue 12.7 give 32.7, so the percentage becomes 32.
			if (absoluteprogress) {
				taskProgressSoFarDouble = ((double) initialprogress + progressValue);
			} else {
				taskProgressSoFarDouble = taskProgressSoFarDouble + progressValue;
			}
			// got a new int progressValue
			if (taskProgressSoFar != (int) taskProgressSoFarDouble) {
				//update if different
				taskProgressSoFar = (int) taskProgressSoFarDouble;
				task.getNotif().setPercent(taskProgressSoFar);
				//also update  local progress
				if (CurrentfileObject != null) {
					CurrentfileObject.setProgress(taskProgressSoFar);
					if (comment != null) {
						CurrentfileObject.setComment(comment);
					}
				}
			}
		}
	}

	/**
	 * calculates a cell pivot from a given point in a grid
	 */
	public static Points.Point2i getCellPivot(Points.Point3f P, int cellSize) {
		// X snaps down and Y snaps up to a multiple of cellSize. Example: cellSize 10 and P = (23,
		// 17) give (20, 20); P = (-3, -3) gives (-10, 0).
		float pivotX = cellSize * (float) Math.floor(P.x / cellSize);
		float pivotY = cellSize * (float) Math.ceil(P.y / cellSize);
		Points.Point2i P_NO = new Points.Point2i();
		P_NO.x = (int) pivotX;
		P_NO.y = (int) pivotY;

		return P_NO;
	}

	/**
	 * Returns line 12 when line 11 has fewer fields than line 12 (corrupted line 11), otherwise an empty string
	 */
	private String getLine11fromCorruptedPTXFile(File file) {
		int i = 0;
		String line = null;
		String line11 = "";
		String line12 = "";

		try {
			// FileReader reads text files in the default encoding.
			FileReader fileReader = new FileReader(file);

			// Always wrap FileReader in BufferedReader
			BufferedReader bufferedReader = new BufferedReader(fileReader);

			boolean bDone = false;
			while (!bDone) {
				line = bufferedReader.readLine();
				if (line == null) {
					bDone = true;
					continue;
				}

				i++;
				if (i == 11) {
					line11 = line;
				}
				if (i == 12) {
					line12 = line;
					bDone = true;
				}
			}
			if (line11.equals("") || line12.equals("")) {
				line11 = "";
			} else {
				String[] tmpSplit11 = line11.split(" ");
				String[] tmpSplit12 = line12.split(" ");

				if (tmpSplit11.length < tmpSplit12.length) {
					line11 = line12;
				} else {
					line11 = "";
				}
			}

			// Always close files.
			fileReader.close();
			bufferedReader.close();

			return (line11);
		} catch (FileNotFoundException ex) {
			Rvlog.logger.info("Unable to open file '"
				+ file.toString() + "'");
		} catch (IOException ex) {
			Rvlog.logger.info("Error reading file '" + file.toString() + "'");
		}
		return (line11);
	}

	/**
	 * Rejects header sizes that cannot be held in the image buffers
	 */
	private static void checkImageSize(int imWidth, int imHeight) {
		// The first product bounds the original buffers (width x height) that readRawData
		// allocates. The second bounds the destination buffers, whose height is width / 2.
		// Example: 100000 x 50000 overflows the first test, because 5,000,000,000 is larger than
		// Integer.MAX_VALUE.
		if (imWidth <= 0 || imHeight <= 0
			|| (long) imWidth * imHeight > Integer.MAX_VALUE
			|| (long) imWidth * (imWidth / 2) > Integer.MAX_VALUE) {
			throw new NumberFormatException("Invalid image size in PTX header: " + imWidth + " x " + imHeight);
		}
	}

	/**
	 * Here we read the PTX file and get some crucial informations such as the image size, the scanner axes, the pixel type and the row inversion
	 */
	private void getPTXFileInfo(File file, Boolean readuntilReal3DPointInfo, int pointsToReadforPixelTypeAnalysis) {
		int i = 0;
		String line = null;

		int iWidth = 0;
		int iHeight = 0;
		int imWidth = 0;
		int imHeight = 0;
		double pz = 0.0;

		//for identifying inversion of rows
		int nbPointsRead = 0;
		int originalRowPivot1 = -1;
		int originalRowPivot2 = -1;
		int calculatedRowPivot1 = -1;
		int calculatedRowPivot2 = -1;
		// The second pivot must lie at least this many source rows after the first, so the
		// comparison between calculated rows spans a visible distance.
		int nbRowsMinBetweenPivot1AndPivot2 = 20;
		int startingRowForPivot2Search = -1;
		double epsilon = 1E-5;
		String line11 = "";

		// replacement for a corrupted line 11, if any
		line11 = getLine11fromCorruptedPTXFile(file);
		if (!line11.equals("")) {
			m_bCorrectedCorruptedLine11 = true;
		}

		try {
			// FileReader reads text files in the default encoding.
			FileReader fileReader
				= new FileReader(file);

			// Always wrap FileReader in BufferedReader
			BufferedReader bufferedReader
				= new BufferedReader(fileReader);

			boolean bDone = false;
			boolean benoughPointsRead = false;
			// Reading goes on after bDone while too few points have been read and no positive
			// intensity has been seen, so the intensity scale can still be found; end of file
			// always stops the loop.
			while (!bDone || (!benoughPointsRead && m_intensityMax == 0)) {
				line = bufferedReader.readLine();
				if (line == null) {
					bDone = true;
					break;
				}

				i++;
				if (i == 1) {
					iWidth = Integer.parseInt(line.trim());
				} else if (i == 2) {
					iHeight = Integer.parseInt(line.trim());

					// The larger header count is taken as the image width. Example: 5000 then
					// 10000 gives a 10000 x 5000 image with the header flagged as inverted. Equal
					// counts also set the flag, and swapping them changes nothing.
					if (iWidth > iHeight) {
						imWidth = iWidth;
						imHeight = iHeight;
						m_bInverted_ColandRowinHeader = false;
					} else {
						imWidth = iHeight;
						imHeight = iWidth;
						m_bInverted_ColandRowinHeader = true;
					}
					// Validated before the per-row and per-column arithmetic below divides by
					// these sizes.
					checkImageSize(imWidth, imHeight);
					Rvlog.logger.info("Image size: " + imWidth + " x " + imHeight + " ( calc= " + imWidth / 2 + " )");
				} else if (i == 3) { //three numbers representing position x, y, z
					// Fields are split on single spaces, so a line separated by several spaces
					// gives empty fields and a parse error. Values within 1e-5 of zero are snapped
					// to 0.0.
					String[] tmpSplit = line.split(" ");
					m_scannerPosition.x = Double.parseDouble(tmpSplit[0].trim());
					m_scannerPosition.y = Double.parseDouble(tmpSplit[1].trim());
					m_scannerPosition.z = Double.parseDouble(tmpSplit[2].trim());

					if (Math.abs(m_scannerPosition.x) < epsilon) {
						m_scannerPosition.x = 0.0;
					}
					if (Math.abs(m_scannerPosition.y) < epsilon) {
						m_scannerPosition.y = 0.0;
					}
					if (Math.abs(m_scannerPosition.z) < epsilon) {
						m_scannerPosition.z = 0.0;
					}
				} else if (i == 7) { //m_scannerAxisX
					String[] tmpSplit = line.split(" ");
					m_scannerAxisX.x = Double.parseDouble(tmpSplit[0].trim());
					m_scannerAxisX.y = Double.parseDouble(tmpSplit[1].trim());
					m_scannerAxisX.z = Double.parseDouble(tmpSplit[2].trim());

					// An all-zero axis line falls back to the unit X axis before normalisation;
					// the Y and Z branches below do the same with their own unit axes.
					if ((m_scannerAxisX.x == 0) && (m_scannerAxisX.y == 0) && (m_scannerAxisX.z == 0)) {
						m_scannerAxisX.x = 1.0;
					}
					m_scannerAxisX.normalize();

				} else if (i == 8) { //m_scannerAxisY
					String[] tmpSplit = line.split(" ");
					m_scannerAxisY.x = Double.parseDouble(tmpSplit[0].trim());
					m_scannerAxisY.y = Double.parseDouble(tmpSplit[1].trim());
					m_scannerAxisY.z = Double.parseDouble(tmpSplit[2].trim());

					if ((m_scannerAxisY.x == 0) && (m_scannerAxisY.y == 0) && (m_scannerAxisY.z == 0)) {
						m_scannerAxisY.y = 1.0;
					}
					m_scannerAxisY.normalize();

				} else if (i == 9) { //m_scannerAxisZ
					String[] tmpSplit = line.split(" ");
					m_scannerAxisZ.x = Double.parseDouble(tmpSplit[0].trim());
					m_scannerAxisZ.y = Double.parseDouble(tmpSplit[1].trim());
					m_scannerAxisZ.z = Double.parseDouble(tmpSplit[2].trim());

					if ((m_scannerAxisZ.x == 0) && (m_scannerAxisZ.y == 0) && (m_scannerAxisZ.z == 0)) {
						m_scannerAxisZ.z = 1.0;
					}
					m_scannerAxisZ.normalize();
				} else if (i >= 11) {
					//a corrupted line 11 is replaced by the detected line
					if (i == 11) {
						if (!line11.equals("")) {
							line = line11;
						}
					}

					String[] tmpSplit = line.split(" ");

					// Only lines with 4, 7 or 10 fields count as points. 4 fields (x y z
					// intensity) give pixel type 10 (grey); 7 or 10 give type 1 (RGB). The first
					// such line fixes m_indexLineFirstPoint_withcorrectfields, which readRawData
					// uses to skip earlier lines.
					if ((tmpSplit.length == 4) || (tmpSplit.length == 7)
						|| (tmpSplit.length == 10)) {
						if (m_indexLineFirstPoint_withcorrectfields == -1) {
							if (tmpSplit.length == 4) {
								m_pixelType = 10;
							} else {
								m_pixelType = 1;
							}
							m_indexLineFirstPoint_withcorrectfields = i;
							// Without 3D analysis, one valid point line is enough; the loop can
							// still run on while the intensity scale is unknown.
							if (!readuntilReal3DPointInfo) {
								benoughPointsRead = true;
							}
						}
					}
					// The scale comes from the first strictly positive intensity: above 1 means a
					// 0 to 255 range, otherwise a 0 to 1 range. Example: 0.37 sets 1 and 120 sets
					// 255. Zero intensities leave it at 0, so the loop keeps reading.
					if (m_intensityMax == 0) {
						Double testintensity = Double.parseDouble(tmpSplit[3].trim());

						if (testintensity > 0) {
							//check if 0-1 or 0-255
							if (testintensity > 1) {
								m_intensityMax = 255;
							} else {
								m_intensityMax = 1;
							}
						}
					}

					if (readuntilReal3DPointInfo) {
						double px = Double.parseDouble(tmpSplit[0].trim());
						double py = Double.parseDouble(tmpSplit[1].trim());
						pz = Double.parseDouble(tmpSplit[2].trim());
						// Points at the exact origin are skipped for counting and for the pivots.
						if ((px != 0.0) || (py != 0.0) || (pz != 0.0)) {
							nbPointsRead++;
							if ((tmpSplit.length == 4) || (tmpSplit.length == 7)
								|| (tmpSplit.length == 10)) {
								if (nbPointsRead >= pointsToReadforPixelTypeAnalysis) {
									benoughPointsRead = true;
								}
								// The type is re-derived for each counted point, so the last valid
								// point read decides it; any 4-field point sets type 10 and also
								// marks the reading as enough.
								if (tmpSplit.length == 4) {
									m_pixelType = 10;
									benoughPointsRead = true;
								} else {
									m_pixelType = 1;
								}
							}

							//identify row / col to calculate inversion
							int ipx = i - 11;
							int originalCol = -1;
							int originalRow = -1;
							if (!m_bInverted_ColandRowinHeader) {
								originalCol = (int) Math.floor(ipx / imHeight);
								originalRow = ipx - originalCol * imHeight;
							} else {
								originalRow = (int) Math.floor(ipx / imWidth);
								originalCol = ipx - originalRow * imWidth;
							}

							// direction in POV axes (-x, z, y)
							Vectors.Vector3d dirXY = new Vectors.Vector3d(-px, pz, py);
							// The second entry of the returned index is used as the row this
							// direction occupies in a panorama imWidth wide and imWidth / 2 high.
							int[] areaIndex = RvLocator.getAreaIndex(dirXY, imWidth, (imWidth / 2));
							int iRowCalculee = areaIndex[1];

							// The first counted point becomes pivot 1, and the search for pivot 2
							// starts nbRowsMinBetweenPivot1AndPivot2 source rows later; continue
							// keeps bDone false.
							if (originalRowPivot1 == -1) {
								originalRowPivot1 = originalRow;
								calculatedRowPivot1 = iRowCalculee;
								startingRowForPivot2Search = originalRowPivot1 + nbRowsMinBetweenPivot1AndPivot2;
								continue;
							} else if (originalRowPivot2 == -1) {
								if (originalRow >= startingRowForPivot2Search) {
									originalRowPivot2 = originalRow;
									calculatedRowPivot2 = iRowCalculee;
									// Rows are inverted when the calculated row goes down while
									// the source row goes up. Example: source row 0 maps to row
									// 900 and source row 20 maps to row 880, so the flag is set.
									if (calculatedRowPivot2 < calculatedRowPivot1) {
										m_bInverted_RowsDetected = true;
									} else {
										m_bInverted_RowsDetected = false;
									}
									bDone = true;
								}
								continue;
							}
							// Reached only after both pivots are known, so any further point just
							// ends the read.
							bDone = true;
						}
					}
				}
			}

			// Set only after the loop completes; when the file cannot be opened or read, the catch
			// blocks skip it and m_originSize keeps its previous value.
			m_originSize.setSize(imWidth, imHeight);

			fileReader.close();
			bufferedReader.close();

			return;

		} catch (FileNotFoundException ex) {
			Rvlog.logger.info("Unable to open file '"
				+ file.toString() + "'");
		} catch (IOException ex) {
			Rvlog.logger.info("Error reading file '" + file.toString() + "'");
		}
	}

	/**
	 * Get RGB Panoramic images from local PTX file (m_currentfile and m_filenameExternalImageColorRAW as unique source)
	 */
	public void convertFromPTX(RvTask task, RvConfigurationManager displayMgr) {

		// Progress for this run is split 45 / 30 / 25 percent of the progress still remaining when
		// it starts. Example: a task at 10 leaves 90, and the absolute updates set 40, then 67,
		// then 90, since each one starts from 0.
		long startTime = Calendar.getInstance().getTimeInMillis();

		//prepare relative weight for progress note and progress bar
		float ProgressRangeDedicatedTo_createPanoramicImageDataHybridMethod = 0.45f;
		float ProgressRangeDedicatedTo_DepthBuffer = 0.30f;
		float ProgressRangeDedicatedTo_createPointCloudAreas = 0.25f;
		String progressMessage;

		int taskProgressSoFar = 0;
		if (task != null) {
			taskProgressSoFar = task.getTaskProgress();
		}
		float remainingProgress = 100 - taskProgressSoFar;

		//blind creation of directories (no exception if already exists)
		RvUtilFile.ensureFolderExists(m_outputFolder);
		RvUtilFile.ensureFolderExists(m_outputFolder.resolve("IMG"));

		// CREATE SHAPE and IMAGE -------------------------------------------------------

		List<Points.Point4f> pointslum = null;
		float progresssoFarCorrection = 0;
		progressMessage = "";

		// With m_bCreateOnlyLocator set, no image or depth buffer is produced, and the locator is
		// written with m_finalSize still 0 x 0 and m_limitLattitude at its default.
		if (!m_bCreateOnlyLocator) {

			RawDataManager rawDataManager = null;

			startTime = Calendar.getInstance().getTimeInMillis();
			// Produces the grey and colour images and returns the manager whose projected points
			// feed the depth buffer; it also sets m_finalSize and m_limitLattitude, which the
			// locator uses below.
			rawDataManager = createPanoramicImageDataHybridMethod_HQ(task, ProgressRangeDedicatedTo_createPanoramicImageDataHybridMethod, m_currentfile.getFile(),
				m_filenameExternalImageColorRAW, m_outputFolder.resolve("IMG"), m_scanStationName + ".jpg",
				m_bFillBlankPixels, m_bCreateImageSlices, m_imageMargin);

			RvMemoryUtil.writeTimespan("createPanoramicImageDataHybridMethod_HQ", startTime);

			progressMessage = "Lecture fichier terminé";
			progresssoFarCorrection = ProgressRangeDedicatedTo_createPanoramicImageDataHybridMethod;
			updateProgress(task, true, 0, ((double) remainingProgress * progresssoFarCorrection), progressMessage, m_currentfile);

			// depth buffer
			if (m_bcreateDepthBuffer && (rawDataManager != null)) {
				String acquisitionKey = "";
				int W = m_finalSize.width;
				pointslum = rawDataManager.points;
				if (pointslum != null) {
					Boolean bverbose = false;
					startTime = Calendar.getInstance().getTimeInMillis();
					String depthFileName = m_outputFolder.resolve("IMG").resolve(m_scanStationName).toString();
					RvUtilDepthBufferPano.createPanoramicDepthBuffer(task, ProgressRangeDedicatedTo_DepthBuffer, pointslum, depthFileName, acquisitionKey, W, bverbose, RvDepthBuffer.defaultDepthBufferFormat, RvDepthBuffer.DepthBufferPointQuality.STANDARD);

					progressMessage = "Image solide terminée";
				} else {
					progressMessage = "pas d'image solide à générer";
				}
			} else {
				progressMessage = "pas d'image solide à générer";
			}

			//SHOW IN NOTIFICATION AREA THE PROGRESS OF TASK
			progresssoFarCorrection = ProgressRangeDedicatedTo_createPanoramicImageDataHybridMethod
				+ ProgressRangeDedicatedTo_DepthBuffer;
			updateProgress(task, true, 0, ((double) remainingProgress * progresssoFarCorrection), progressMessage, m_currentfile);

			// The list belongs to the raw data manager too, so clearing it empties the points held
			// there once the depth buffer no longer needs them.
			if (pointslum != null) {
				pointslum.clear();
			}
			pointslum = null;

			//SHOW IN NOTIFICATION AREA THE PROGRESS OF TASK
			progresssoFarCorrection = ProgressRangeDedicatedTo_createPanoramicImageDataHybridMethod
				+ ProgressRangeDedicatedTo_DepthBuffer
				+ ProgressRangeDedicatedTo_createPointCloudAreas;
			updateProgress(task, true, 0, ((double) remainingProgress * progresssoFarCorrection), progressMessage, m_currentfile);
		}
		// CREATE LOCATOR FILE ---------------------

		Matrices.Mat4d mat = RvMatrixTransformation.vectorsToMatrix4(m_scannerAxisX, m_scannerAxisY, m_scannerAxisZ, m_scannerPosition);

		String usedFileName = m_currentfile.getFileName();

		// Set by readRawData only when an external colour image was actually loaded.
		if (bUseExternalImageColorRAW) {
			usedFileName = usedFileName + " + image_color";
		}

		// Written whether or not images were made. The origin and final sizes, the limit latitude
		// and the pixel type in this call all come from the earlier steps.
		RvLocatorHelper.createStationLocatorFile(m_scanStationId, StationType.SCAN, m_outputFolder.resolve(m_scanStationName + ".loc")//
			, m_scanStationName//
			, mat//
			, m_originSize//
			, m_finalSize//
			, m_subdivLong//
			, m_imageMargin//
			, m_limitLattitude//
			, m_pixelType//
			, true//
			, m_format//
			, "FROM RAM" //
			, m_BWINTENSITY_MIN//
			, m_BWINTENSITY_MED//
			, m_BWINTENSITY_MAX//
			, m_comments//
			, m_hyperlink//
			, m_creatorId//
			, m_ScanProducer //
			, m_dateCreation//
			, displayMgr//
			, m_currentfile.getType()//
			, usedFileName //
			, RvDepthBuffer.defaultDepthBufferFormat //
			, m_metadata);
		// Set only after createStationLocatorFile returns normally; if it throws, the flag stays
		// false.
		m_bSuccesfullyCreatedLocatorFile = true;

	}//END METHOD

	/**
	 * Copies the PTX into a Transformed folder next to the input, with the header unchanged and
	 * the point lines in reverse order. For a column-major grid this reverses both the column
	 * order and the rows within each column. Example: 2 columns by 3 rows, points p0 to p5, are
	 * written p5 to p0. The array holds m_originSize width times height lines; an exception while
	 * reading is logged, and writing still goes ahead with what was read.
	 */
	public void transformPTX(RvTask task, RvConfigurationManager displayMgr) {

		int taskProgressSoFar = 0;
		if (task != null) {
			taskProgressSoFar = task.getTaskProgress();
		}
		int nbTotalRows = this.m_originSize.height;
		int nbTotalCols = this.m_originSize.width;
		String[] headerlines = new String[10];
		String[] pointslines = new String[nbTotalRows * nbTotalCols];
		int i = 0;
		String line = null;
		int ipx, row, col;
		row = col = 0;
		boolean bDone = false;
		try {
			FileReader fileReader = new FileReader(m_currentfile.getFile());
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			while (!bDone) {
				line = bufferedReader.readLine();
				if (line == null) {
					bDone = true;
					continue;
				}
				i++;
				if (i < 11) {
					headerlines[i - 1] = line;
					continue;
				} else if (i >= 11) {
					ipx = i - 11;
					pointslines[ipx] = line;
					col++;
				}
			}
			bufferedReader.close();

		} catch (Exception ex) {
			Rvlog.logger.info("Error reading file '" + m_currentfile.getFile().toString() + "' : ");
			Rvlog.logger.info(Rvlog.toString(ex));
		}

		FileWriter outFilewriter;

		outFilewriter = null;
		PrintWriter outfile = null;
		try {
			// Paths are built with a backslash separator, and the output name is the station name
			// with a .ptx extension.
			String outputfoldername = m_currentfile.getFile().getParent() + "\\Transformed";
			new File(outputfoldername).mkdirs();
			outFilewriter = new FileWriter(outputfoldername + "\\" + m_scanStationName + ".ptx");
			outfile = new PrintWriter(outFilewriter);
			for (i = 0; i < headerlines.length; i++) {
				outfile.println(headerlines[i]);
			}
			for (ipx = 0; ipx < pointslines.length; ipx++) {
				outfile.println(pointslines[pointslines.length - 1 - ipx]);
			}
			outFilewriter.close();
			outfile.close();
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

	}

	/**
	 * Rewrites the PTX with the rows of each column flipped while keeping the column order. Input
	 * lines are taken as column-major regardless of m_bInverted_ColandRowinHeader and are first
	 * stored row-major, then written back column-major from the mirrored row.
	 */
	public void transformPTX_InvertedRow(RvTask task, RvConfigurationManager displayMgr) {

		int nbTotalRows = this.m_originSize.height;
		int nbTotalCols = this.m_originSize.width;
		String[] headerlines = new String[10];
		String[] pointslines = new String[nbTotalRows * nbTotalCols];
		int i = 0;
		String line = null;
		int ipx, originalRow, originalCol;
		boolean bDone = false;
		String inputFoldername = m_currentfile.getFile().getParent();
		String outputfoldername = inputFoldername + "\\Transformed";
		File outputFolder = new File(outputfoldername);
		if (!outputFolder.exists()) {
			outputFolder.mkdirs();
		}
		try {
			FileReader fileReader = new FileReader(m_currentfile.getFile());
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			while (!bDone) {
				line = bufferedReader.readLine();
				if (line == null) {
					bDone = true;
					continue;
				}
				i++;
				if (i < 11) {
					headerlines[i - 1] = line;
					continue;
				} else if (i >= 11) {
					ipx = i - 11;
					// Column-major split: with 3 rows, ipx 4 is column 1, row 1, stored at
					// row-major slot 1 x cols + 1.
					originalCol = (int) Math.floor(ipx / nbTotalRows);
					originalRow = ipx - originalCol * nbTotalRows;
					pointslines[originalRow * nbTotalCols + originalCol] = line;
				}
			}
			bufferedReader.close();
			fileReader.close();

		} catch (Exception ex) {
			Rvlog.logger.info("Error reading file '" + m_currentfile.getFile().toString() + "' : ");
			Rvlog.logger.info(Rvlog.toString(ex));
		}

		FileWriter outFilewriter;

		outFilewriter = null;
		PrintWriter outfile = null;
		try {
			outFilewriter = new FileWriter(outputfoldername + "\\" + m_scanStationName + ".ptx");
			outfile = new PrintWriter(outFilewriter);
			for (i = 0; i < headerlines.length; i++) {
				outfile.println(headerlines[i]);
			}
			for (ipx = 0; ipx < pointslines.length; ipx++) {

				originalCol = (int) Math.floor(ipx / nbTotalRows);
				originalRow = ipx - originalCol * nbTotalRows;

				outfile.println(pointslines[(nbTotalRows - 1 - originalRow) * nbTotalCols + originalCol]);

			}
			outFilewriter.close();
			outfile.close();

			System.out.print("Before Gc free..  \t");
			RvMemoryUtil.printJVMMemoryInformations(true);
			// The point array is dropped before the explicit garbage collection, so its memory can
			// be reclaimed between the two memory reports.
			pointslines = null;
			long freeMem = 0;
			Runtime r = Runtime.getRuntime();
			freeMem = r.freeMemory();
			r.gc();
			freeMem = r.freeMemory();
			System.out.print("After Gc free..  \t");
			RvMemoryUtil.printJVMMemoryInformations(true);

		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

	}

	/**
	 * Mutable holder of reader settings, with public fields and default values; the default pixel
	 * type 10 stands for grey.
	 */
	public static class PtxReaderConfiguration {

		public int pixelType = 10;
		public double loadedPointRatio = 1.0;
		public int decimationRatio = 10;
		public int nblinesTotal = 0;
		public int nblinesRead = 0;
		public Points.Point3f PivotRealWorld = new Points.Point3f();
	}

	/**
	 * Create GRAY and optionaly COLOR IMAGES, with their MASK images
	 *
	 * @param progressReporter optional progress consumer
	 * @param task task to update, may be null
	 * @param dedicatedProgressRange part of the overall progress dedicated to this method
	 * @param rawDataManager buffers and sizes of the original and destination images
	 * @param subdivLong nb subdivisions along longitude
	 * @param limitLatitude max limit lattitude of the pano in rad
	 * @param imageSliceDirectory where to write
	 * @param imageSlicePrefix core name of image to write
	 */
	public static void createImagesOnDisk(//
		Consumer<Double> progressReporter //
		, double progressReporterStartProgress //
		, double progressReporterEndProgress //
		, RvTask task, float dedicatedProgressRange //
		, RawDataManager rawDataManager //
		, int subdivLong //
		, double limitLatitude //
		, Path imageSliceDirectory //
		, String imageSlicePrefix //
		, Boolean bCreateImageSlices //
		, int imageMarginTarget //
		, boolean bcreateRAWimage //
		, boolean forcetoGrayscale //
		, int colorWhenNoGreyInfo //
		, boolean badjustHistogram //
		, ImportFileObject currentfileObject //
	) {
		// Writes, in this order, the optional RAW image, the grey panorama, the colour panorama if
		// RGB remains, the grey mask and the colour mask. Task progress is added in 30 / 30 / 40
		// percent steps of dedicatedProgressRange. The reporter moves through its range in the
		// same steps. Example: start 0.2 and end 0.6 report 0.32, then 0.44, then 0.60. Exceptions
		// are logged and not rethrown.
		try {

			//progress
			float ProgressRangeDedicatedTo_createPanoramicImageData = 0.30f;
			float ProgressRangeDedicatedTo_createPanoramicImageDataMASK = 0.30f;
			float ProgressRangeDedicatedTo_createRGBimage = 0.40f;
			int taskProgressSoFar = 0;

			if (task != null) {
				taskProgressSoFar = task.getTaskProgress();
			}
			float remainingProgress = 100 - taskProgressSoFar;

			double pgStart = progressReporterStartProgress;
			double progressReporterProgressRange = progressReporterEndProgress - progressReporterStartProgress;

			// Passed to every createPanoramicImageData call as the vignette width target.
			int widthVignetteTarget = 512;

			//read buffers and properties
			int utilHeight = rawDataManager.utilHeight;
			int width = rawDataManager.widthDestination;
			int height = rawDataManager.heightDestination;
			boolean[] pointCloudMask = rawDataManager.pointCloudMask;
			byte[] bytes = rawDataManager.bufferGreyDestination;
			int[] RGBs = rawDataManager.bufferRgbDestination;

			String imageSlicePrefixSansExtension = imageSlicePrefix;

			// Example: "Station1.jpg" becomes "Station1", and the format suffixes are appended to
			// that base.
			if (imageSlicePrefixSansExtension.endsWith(".jpg")) {
				imageSlicePrefixSansExtension = imageSlicePrefixSansExtension.substring(0, imageSlicePrefixSansExtension.length() - ".jpg".length());
			}

			//RAW IMAGE
			byte[] originalBytes = rawDataManager.bufferGreyOriginal;
			int[] originalRGBs = rawDataManager.bufferRgbOriginal;
			Object buffRaw = null;
			int pixelTypeRaw;
			// The RAW buffer is chosen before forcetoGrayscale clears RGBs, so a forced-grey run
			// still saves the RAW image from the original RGB buffer when one exists.
			if (RGBs != null) {
				buffRaw = originalRGBs;
				pixelTypeRaw = 1;
			} else {
				buffRaw = originalBytes;
				pixelTypeRaw = 10;
			}

			int imWidthInPTX = rawDataManager.widthOriginal;
			int imHeightInPTX = rawDataManager.heightOriginal;

			// The RAW image keeps the original PTX grid size, not the destination size.
			if (bcreateRAWimage) {
				RvUtilImage.saveImageBuffer(buffRaw, pixelTypeRaw, imWidthInPTX, imHeightInPTX, imageSliceDirectory, imageSlicePrefixSansExtension + "_RAW", ImageFileExt.PNG, false);
			}

			//COLOR images

			Object buff = null;

			// Clearing only the local reference makes the later steps skip the colour image and
			// the colour mask; the manager's buffer is left as it is.
			if (forcetoGrayscale) {
				RGBs = null;
			}

			int pixelType;

			if (RGBs != null) {
				buff = RGBs;
				pixelType = 1;
			} else {
				buff = bytes;
				pixelType = 10;
			}

			Rvlog.logger.info("Create gray images : " + width + " x " + height + " ...");

			// The grey panorama is always written from the destination grey buffer, with histogram
			// adjustment when the flag asks for it; the colour call below never adjusts.
			RvUtilImage.createPanoramicImageData(//
				bytes //
				, 10 //
				, width //
				, height //
				, subdivLong //
				, limitLatitude //
				, imageSliceDirectory //
				, imageSlicePrefixSansExtension + RvLocator.ImageFormat.GRAY.getSuffix() //
				, true //
				, bCreateImageSlices //
				, widthVignetteTarget //
				, imageMarginTarget //
				, badjustHistogram);

			if (pixelType == 1) {
				Rvlog.logger.info("Create color images : " + width + " x " + height + " ...");
				RvUtilImage.createPanoramicImageData(//
					buff //
					, 1 //
					, width //
					, height //
					, subdivLong //
					, limitLatitude //
					, imageSliceDirectory //
					, imageSlicePrefixSansExtension + RvLocator.ImageFormat.COLOR.getSuffix() //
					, true //
					, bCreateImageSlices //
					, widthVignetteTarget //
					, imageMarginTarget //
					, false);
			}

			updateProgress(task, false, 0, ((double) remainingProgress * dedicatedProgressRange * ProgressRangeDedicatedTo_createPanoramicImageData), "image créée", currentfileObject);
			if (progressReporter != null) {
				pgStart += (progressReporterProgressRange * ProgressRangeDedicatedTo_createPanoramicImageData);
				progressReporter.accept(pgStart);
			}

			// Without a point-cloud mask, only the RAW, grey and colour images are produced, and
			// the later progress steps are not reported.
			if (pointCloudMask == null) {
				return;
			}
			//MASK IMAGES (based of GRAY image)
			byte[] buffMaskGrey = (byte[]) RvLocatorHelper.getMaskBuffer(bytes, 10 // bound to buffer
				, width, height, utilHeight, pointCloudMask, colorWhenNoGreyInfo);

			String prefix = imageSlicePrefixSansExtension + RvLocator.ImageFormat.GRAY.getSuffix() + RvLocator.ImageFormat.MASK.getSuffix();
			RvUtilImage.createPanoramicImageData(//
				buffMaskGrey //
				, 10 //
				, width //
				, height //
				, subdivLong //
				, limitLatitude //
				, imageSliceDirectory //
				, prefix //
				, true //
				, bCreateImageSlices //
				, widthVignetteTarget //
				, imageMarginTarget //
				, badjustHistogram //
			);
			// Dropping the reference lets the mask copy be collected before the colour mask is
			// allocated.
			buffMaskGrey = null;

			//SHOW IN NOTIFICATION AREA THE PROGRESS OF TASK
			updateProgress(task, false, 0, ((double) remainingProgress * dedicatedProgressRange * ProgressRangeDedicatedTo_createPanoramicImageDataMASK), "image masque créée", currentfileObject);
			if (progressReporter != null) {
				pgStart += (progressReporterProgressRange * ProgressRangeDedicatedTo_createPanoramicImageDataMASK);
				progressReporter.accept(pgStart);
			}
			//MASK IMAGES (based of RGB image)
			if (RGBs != null) {

				int[] buffMaskRGB = (int[]) RvLocatorHelper.getMaskBuffer(RGBs, 1 // bound to buffer
					, width, height, utilHeight, pointCloudMask, colorWhenNoGreyInfo);
				{
					prefix = imageSlicePrefixSansExtension + RvLocator.ImageFormat.COLOR.getSuffix() + RvLocator.ImageFormat.MASK.getSuffix();
					RvUtilImage.createPanoramicImageData(//
						buffMaskRGB //
						, 1 //
						, width //
						, height //
						, subdivLong //
						, limitLatitude //
						, imageSliceDirectory //
						, prefix //
						, true //
						, bCreateImageSlices //
						, widthVignetteTarget //
						, imageMarginTarget //
						, false);

				}
				buffMaskRGB = null;
			}

			//SHOW IN NOTIFICATION AREA THE PROGRESS OF TASK
			updateProgress(task, false, 0, ((double) remainingProgress * dedicatedProgressRange * ProgressRangeDedicatedTo_createRGBimage), "image couleur terminée", currentfileObject);
			if (progressReporter != null) {
				pgStart += (progressReporterProgressRange * ProgressRangeDedicatedTo_createRGBimage);
				progressReporter.accept(pgStart);
			}
		} catch (Exception e) {
			Rvlog.logger.error("erreur dans createImagesOnDiskNEW : " + e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	/**
	 * Sizes the destination panorama, reads and projects the raw data, finds overlapping column
	 * areas, shifts the original buffers down for missing zenith rows, copies colours into the
	 * destination, computes m_limitLattitude, optionally fills blank pixels, then writes images.
	 * readRawData needs m_finalSize, so the sizing must come before it.
	 */
	private RawDataManager createPanoramicImageDataHybridMethod_HQ(//
		RvTask task //
		, float dedicatedProgressRange, File inputfile, File filenameExternalImageRAW //
		, Path imageSliceDirectory //
		, String imageSlicePrefix //
		, boolean bFillBlankPixels //
		, Boolean bCreateImageSlices, int imageMargin) {

		//PROGRESS PREPARATION
		float ProgressRangeDedicatedTo_readRawData = dedicatedProgressRange * 0.40f;
		// Within the range given to this method, 40 percent goes to reading and 20 percent to
		// writing images; blank filling reports no progress here.
		float ProgressRangeDedicatedTo_createImagesOnDisk = dedicatedProgressRange * 0.20f;

		long startTime = Calendar.getInstance().getTimeInMillis();

		//CALCULATE FINAL WIDTH BASED ON CONFIGURED MAX IMAGEWIDTH
		int imWidthClamped = Math.min(m_originSize.width, this.clampImageWidth);
		int width = 2 * (int) Math.floor(imWidthClamped / 2.0f);
		int height = width / 2;
		m_finalSize.setSize(width, height);

		RawDataManager rawDataManager = readRawData(task, ProgressRangeDedicatedTo_readRawData, inputfile, filenameExternalImageRAW);

		RvMemoryUtil.writeTimespan("readRawData", startTime);

		//redondancies looking for
		Rvlog.logger.info("Identifying redondancy areas. ");

		int[] nbPointsPerColumn = rawDataManager.nbPointsPerColumn;
		int[] nbRedondanciesPerColumn = rawDataManager.nbRedondanciesPerColumn;
		// Each area is (start column, column count); the counts are added up so that overlapping
		// columns can be left out of the expected height below.
		List<Points.Point2i> redondancyAreas = getRedondancyAreas(nbPointsPerColumn, nbRedondanciesPerColumn);

		int nbRedondantColumns = 0;
		if ((redondancyAreas == null) || (redondancyAreas.size() == 0)) {
			Rvlog.logger.info("No overlapping areas");
		} else {
			for (Points.Point2i recouv : redondancyAreas) {
				Rvlog.logger.info("overlapping area : " + recouv);
				nbRedondantColumns += recouv.y;
			}
		}

		//HACK FIX FOR ZENITH AREA WITH MISSING ROWS
		double ratioUtilHeight = rawDataManager.ratioUtilHeight;
		int destUtilHeight = rawDataManager.realUtilHeight;
		float nominalH = 0.5f * (float) (m_originSize.getWidth() - nbRedondantColumns);
		float calculatedH = (float) ratioUtilHeight * nominalH;
		int nbMissingRowsZenithAreaInSource = 0;
		if (destUtilHeight > m_originSize.getHeight()) {
			nbMissingRowsZenithAreaInSource = (int) (destUtilHeight - m_originSize.getHeight());
		} else {
			nbMissingRowsZenithAreaInSource = (int) (calculatedH - m_originSize.getHeight());
		}

		Rvlog.logger.info("nbMissingRowsZenithAreaInSource = " + nbMissingRowsZenithAreaInSource);

		int imWidthInPTX = rawDataManager.widthOriginal;
		int imHeightInPTX = rawDataManager.heightOriginal;
		int imHeightInPTX_corr = imHeightInPTX + nbMissingRowsZenithAreaInSource;
		// From here on heightOriginal is the corrected height, which the colour fill,
		// fillBlankPixels and the images rely on.
		rawDataManager.heightOriginal = imHeightInPTX_corr;

		if (nbMissingRowsZenithAreaInSource > 0) {
			// Row ids are buffer rows, so shifting them by the missing count keeps them pointing
			// at the same data in the shifted buffers; -1 still means no source point.
			int[] originalRowIds = rawDataManager.originalRowIds;
			for (int i = 0; i < originalRowIds.length; i++) {
				if (originalRowIds[i] != -1) {
					originalRowIds[i] += nbMissingRowsZenithAreaInSource;
				}
			}
			byte[] originalBytes = rawDataManager.bufferGreyOriginal;
			if (originalBytes != null) {
				// The corrected grey buffer leaves the first missing rows empty and copies each
				// source row down by the missing count.
				byte[] originalBytes_corr = new byte[imWidthInPTX * imHeightInPTX_corr];
				for (int iCol = 0; iCol < imWidthInPTX; iCol++) {
					for (int iRow = 0; iRow < imHeightInPTX; iRow++) {
						int originIndex = iRow * imWidthInPTX + iCol;

						int originalBytes_corrIndex = (iRow + nbMissingRowsZenithAreaInSource) * imWidthInPTX + iCol;

						originalBytes_corr[originalBytes_corrIndex] = originalBytes[originIndex];
					}
				}
				// continue with the corrected info
				rawDataManager.bufferGreyOriginal = originalBytes_corr;
			}
		}

		int[] originalRGBs = rawDataManager.bufferRgbOriginal;

		if (originalRGBs != null) {
			BufferedImage buffRAW_RGB = rawDataManager.bufferedImageRgbOriginalExternal;
			if (buffRAW_RGB != null) {

				// The external image is resized and rotated to the corrected PTX grid and replaces
				// the original RGB buffer as a whole, so it needs no row shift.
				buffRAW_RGB = RvUtilImage.getResizedImage(buffRAW_RGB, imWidthInPTX, imHeightInPTX_corr, m_externalImageRotationAngle, BufferedImage.TYPE_INT_RGB, false);
				Rvlog.logger.info("use external color image: " + filenameExternalImageRAW);
				if (m_externalImageRotationAngle != 0.0) {
					Rvlog.logger.info(" external color image angle adjustment: " + m_externalImageRotationAngle);
				}
				originalRGBs = (int[]) (RvUtilImage.getBuffer(buffRAW_RGB));

				rawDataManager.bufferRgbOriginal = originalRGBs;
			} else {
				if (nbMissingRowsZenithAreaInSource > 0) {

					// Same downward shift as the grey buffer; indices outside either array are
					// skipped instead of copied.
					int[] originalRGBs_corr = new int[imWidthInPTX * imHeightInPTX_corr];
					for (int iCol = 0; iCol < imWidthInPTX; iCol++) {
						for (int iRow = 0; iRow < imHeightInPTX; iRow++) {
							int originIndex = iRow * imWidthInPTX + iCol;
							int originalRGBs_corrIndex = (iRow + nbMissingRowsZenithAreaInSource) * imWidthInPTX + iCol;
							try {
								if (originalRGBs.length > originIndex && originalRGBs_corr.length > originalRGBs_corrIndex) {
									originalRGBs_corr[originalRGBs_corrIndex] = originalRGBs[originIndex];
								}
							} catch (Exception e) {
								Rvlog.logger.error("originalRGBs.length: " + originalRGBs.length + " / originIndex: " + originIndex);
								Rvlog.logger.error("originalRGBs_corr.length: " + originalRGBs_corr.length + " / originalRGBs_corrIndex: " + originalRGBs_corrIndex);
							}

						}
					}
					// continue with the corrected info
					rawDataManager.bufferRgbOriginal = originalRGBs_corr;
				}
			}
		}

		//fill PIXEL COLOR
		int destWidth = rawDataManager.widthDestination;
		int destHeight = rawDataManager.heightDestination;
		int[] originalRowIds = rawDataManager.originalRowIds;
		int[] originalColIds = rawDataManager.originalColIds;
		imWidthInPTX = rawDataManager.widthOriginal;

		originalRGBs = rawDataManager.bufferRgbOriginal;
		int[] destinationRGBs = rawDataManager.bufferRgbDestination;

		// Runs only for pixel type 1; readRawData sets m_pixelType to 10 when grey is forced, so
		// this fill is skipped then. Each destination pixel with a source point takes its colour;
		// stored column ids are mirrored, so they are mirrored back. Example: width 10000 and
		// stored id 9990 give source column 9.
		if (m_pixelType == 1) {
			for (int iCol = 0; iCol < destWidth; iCol++) {
				for (int iRow = 0; iRow < destHeight; iRow++) {
					int index = (destHeight - 1 - iRow) * destWidth + iCol;
					try {
						int origRow = originalRowIds[index];
						int origCol = imWidthInPTX - 1 - originalColIds[index];
						if ((origRow != -1) && (origCol != -1)) {
							int originIndex = origRow * imWidthInPTX + origCol;
							if (originIndex >= originalRGBs.length) {
								Rvlog.logger.error("originalRGBs Size: " + originalRGBs.length + " / index : " + originIndex);
							} else {
								destinationRGBs[index] = originalRGBs[originIndex];
							}
						}
					} catch (Exception e) {
						Rvlog.logger.error("Problem in pixel color filling: ");
						Rvlog.logger.error("destHeight: " + destHeight + " / origRowindex: " + index);
						Rvlog.logger.error("destWidth: " + destWidth + " / origColIndex: " + index);
					}
				}
			}
		}

		int realUtilHeight = rawDataManager.realUtilHeight;
		// The latitude of the last used destination row. Example: realUtilHeight 4500 and height
		// 5000 give PI x (0.5 - 0.9) = -0.4 PI. Fewer used rows than half the height give a
		// positive value, which is logged as an error.
		this.m_limitLattitude = Math.PI * (0.5d - (double) realUtilHeight / (double) height);
		if (m_limitLattitude > 0) {
			Rvlog.logger.error("limitLattitude calculation error ! :" + m_limitLattitude);
		}

		int utilHeight = realUtilHeight;
		rawDataManager.utilHeight = utilHeight;
		Rvlog.logger.info("columns= " + width + "; rows= " + height);
		Rvlog.logger.info("util height = " + utilHeight);
		Rvlog.logger.info("getLimitLattitude()/Math.PI = " + getLimitLattitude() / Math.PI);

		//SOLID IMAGE / BLANK PIXEL FILL
		if (bFillBlankPixels) {
			int maskTolerance = 2;
			int neighborRange = 3;
			double maxToleranceInclinaison = 0.1;
			fillBlankPixels(null, task, m_currentfile, rawDataManager, maskTolerance, neighborRange, maxToleranceInclinaison, redondancyAreas);
		}

		// Called without a progress reporter, so only the task progress moves.
		createImagesOnDisk(//
			null //
			, 0.0 //
			, 0.0 //
			, task //
			, ProgressRangeDedicatedTo_createImagesOnDisk //
			, rawDataManager //
			, m_subdivLong //
			, this.m_limitLattitude //
			, imageSliceDirectory //
			, imageSlicePrefix //
			, bCreateImageSlices //
			, imageMargin //
			, this.m_bcreateRAWimage //
			, this.m_forcetoGrayscale //
			, this.m_colorWhenNoGreyInfo //
			, this.m_badjusthistogram //
			, this.m_currentfile //
		);

		return rawDataManager;

	}

	/**
	 * Allocates the destination grid (m_finalSize) and the original grid (m_originSize), then
	 * reads every point line. Each value goes into the original buffers, flipped vertically, and
	 * each non-origin point is projected to a destination pixel whose source row and column ids,
	 * mask flag and per-column counters are recorded. It then optionally fills original blanks,
	 * adjusts the grey histogram and copies grey values into the destination.
	 */
	private RawDataManager readRawData(RvTask task, float dedicatedProgressRange, File inputfile, File filenameExternalImageRAW) {

		int taskProgressSoFar = 0;
		// get overall progress info
		if (task != null) {
			taskProgressSoFar = task.getTaskProgress();
		}
		int taskProgressSoFar_Initial = taskProgressSoFar;
		float remainingProgress = 100 - taskProgressSoFar;

		RawDataManager rawDataManager = new RawDataManager();

		// Both sizes come from m_finalSize, so createPanoramicImageDataHybridMethod_HQ must set it
		// before this call.
		int destWidth = (int) (float) m_finalSize.width;
		int destHeight = (int) (float) m_finalSize.height;
		rawDataManager.widthDestination = destWidth;
		rawDataManager.heightDestination = destHeight;

		List<Points.Point4f> pointslum = new ArrayList<>(destWidth * destHeight);
		rawDataManager.points = pointslum;

		int destSize = destWidth * destHeight;
		boolean[] pointCloudMask = new boolean[destSize];
		rawDataManager.pointCloudMask = pointCloudMask;

		int[] originalRowIds = new int[destSize];
		rawDataManager.originalRowIds = originalRowIds;

		int[] originalColIds = new int[destSize];
		rawDataManager.originalColIds = originalColIds;

		int destUtilHeight = -1;
		int[] nbPointsPerColumn = null;
		int[] nbRedondanciesPerColumn = null;
		byte[] destinationBytes = null;
		byte[] originalBytes = null;
		int[] destinationRGBs = null;
		int[] originalRGBs = null;
		boolean[] imgFlags = null;

		FileReader fileReader = null;
		try {
			fileReader = new FileReader(inputfile);
		} catch (FileNotFoundException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		// When the file cannot be opened, the manager holds only the destination arrays; its
		// originals, counters and util heights stay unset.
		if (fileReader == null) {
			return rawDataManager;
		}

		// Always wrap FileReader in BufferedReader
		BufferedReader bufferedReader = new BufferedReader(fileReader);
		String line = null;

		int i, ipx, originalRow, originalCol, index, iRow, iCol, imWidthInPTX, imHeightInPTX, imHeightInPTX_temp;

		// initialize the SOLID image as empty
		// and the reference originalColumn per Dest pixel (if they do exists)
		for (i = 0; i < destWidth * destHeight; i++) {
			pointCloudMask[i] = false;
		}
		for (i = 0; i < destWidth * destHeight; i++) {
			originalColIds[i] = -1;
		}
		for (i = 0; i < destWidth * destHeight; i++) {
			originalRowIds[i] = -1;
		}

		//init originalXXX from PTX loaded
		imWidthInPTX = m_originSize.width;
		imHeightInPTX = m_originSize.height;
		imHeightInPTX_temp = m_originSize.height;

		// Sentinels for the non-zero intensity range; if no non-zero intensity is read they stay
		// at MAX and MIN and are passed to the histogram adjustment as they are.
		int intensityMin = Integer.MAX_VALUE;
		int intensityMax = Integer.MIN_VALUE;

		// create an array of boolean telling if the originalColumn has at least one valid information (valGrey)
		boolean[] flagColumnWithInfo = new boolean[imWidthInPTX];
		for (int k = 0; k < flagColumnWithInfo.length; k++) {
			flagColumnWithInfo[k] = false;
		}

		// Progress is refreshed about once per percent of the expected lines; with fewer than 100
		// lines onepercent is 0 and every line refreshes it.
		int nbtotalLines = imWidthInPTX * imHeightInPTX;
		int onepercent = nbtotalLines / 100;
		int accumulator = 0;

		float valXReal, valYReal, valZReal;

		rawDataManager.widthOriginal = imWidthInPTX;
		rawDataManager.heightOriginal = imHeightInPTX_temp;

		nbPointsPerColumn = new int[imWidthInPTX];
		for (int k = 0; k < nbPointsPerColumn.length; k++) {
			nbPointsPerColumn[k] = 0;
		}
		rawDataManager.nbPointsPerColumn = nbPointsPerColumn;

		nbRedondanciesPerColumn = new int[imWidthInPTX];
		for (int k = 0; k < nbPointsPerColumn.length; k++) {
			nbRedondanciesPerColumn[k] = 0;
		}
		rawDataManager.nbRedondanciesPerColumn = nbRedondanciesPerColumn;

		// allocate memory
		destinationBytes = new byte[destWidth * destHeight];
		originalBytes = new byte[imWidthInPTX * imHeightInPTX_temp];
		rawDataManager.bufferGreyOriginal = originalBytes;
		rawDataManager.bufferGreyDestination = destinationBytes;

		long startTime = System.currentTimeMillis();
		// create flag table
		imgFlags = new boolean[imWidthInPTX * imHeightInPTX_temp];
		for (int k = 0; k < imWidthInPTX * imHeightInPTX_temp; k++) {
			imgFlags[k] = false;
		}

		this.bUseExternalImageColorRAW = false;
		// RGB buffers exist only for pixel type 1. An external image is only loaded here and is
		// resized later in createPanoramicImageDataHybridMethod_HQ.
		if (m_pixelType == 1) {
			destinationRGBs = new int[destWidth * destHeight];
			BufferedImage buffRAW_RGB = null;

			if (filenameExternalImageRAW != null) {
				buffRAW_RGB = null;
				if ((filenameExternalImageRAW != null) && filenameExternalImageRAW.exists()) {
					buffRAW_RGB = RvUtilImage.load(filenameExternalImageRAW);
					this.bUseExternalImageColorRAW = true;
				}
			}
			originalRGBs = new int[imWidthInPTX * imHeightInPTX_temp];
			rawDataManager.bufferedImageRgbOriginalExternal = buffRAW_RGB;
			rawDataManager.bufferRgbOriginal = originalRGBs;
			rawDataManager.bufferRgbDestination = destinationRGBs;
		}

		// A repeated hit on a destination pixel counts as overlap only when the stored buffer row
		// exceeds a tenth of the source height. Example: height 4000 ignores rows up to 400.
		int zenithRowThreshold = (int) (((float) imHeightInPTX_temp) / 10.0f);

		Rvlog.logger.info("starting PTX file reading.");
		int nblinesread = 0;
		if (task != null) {
			taskProgressSoFar_Initial = task.getTaskProgress();
		}
		i = 0;
		try {
			while ((line = bufferedReader.readLine()) != null) {
				i++;
				if (i >= m_indexLineFirstPoint_withcorrectfields) {
					ipx = i - 11;

					// compute originalColumn position
					nblinesread++;
					// Integer division already truncates, so the column is ipx / imHeight; a
					// column equal to the width wraps to 0. Example: imHeight 4000 and ipx 8005
					// give column 2, row 5. The inverted-header branch instead clamps the row to
					// the last one.
					if (!m_bInverted_ColandRowinHeader) {
						originalCol = Math.round(ipx / imHeightInPTX);
						if (originalCol == imWidthInPTX) {
							originalCol = 0;
						}
						originalRow = ipx - originalCol * imHeightInPTX;
					} else {

						originalRow = Math.round(ipx / imWidthInPTX);
						if (originalRow == imHeightInPTX) {
							originalRow = imHeightInPTX - 1;
						}
						originalCol = ipx - originalRow * imWidthInPTX;
					}

					// Undoes the row inversion found by getPTXFileInfo, so row numbering matches a
					// non-inverted scan.
					if (m_bInverted_RowsDetected) {
						originalRow = (imHeightInPTX - 1) - originalRow;
					}

					String[] tmpStr = line.split(" ");
					valXReal = Float.parseFloat(tmpStr[0].trim());
					valYReal = Float.parseFloat(tmpStr[1].trim());
					valZReal = Float.parseFloat(tmpStr[2].trim());
					// The buffer is stored bottom-up. Example: height 4000, width 10000, row 5,
					// column 2 gives index 3994 x 10000 + 2.
					index = (imHeightInPTX_temp - 1 - originalRow) * imWidthInPTX + originalCol;
					{

						// Lines with any other field count leave their pixel blank but still count
						// toward progress.
						if ((tmpStr.length == 4) || (tmpStr.length == 7) || (tmpStr.length == 10)) {
							int valGrey;
							// An undetected scale (0) is treated like 0 to 1. Example: 0.5 becomes
							// floor(127.5) = 127. In the 255 scale a decimal value throws, and the
							// catch below ends the read.
							if (m_intensityMax <= 1) {
								valGrey = (int) Math.floor(255.0d * Double.parseDouble(tmpStr[3].trim()));
							} else {
								valGrey = Integer.parseInt(tmpStr[3].trim());
							}
							int valRgb = 0;

							if (m_pixelType == 1) {
								int r = 0, g = 0, b = 0;
								// Colour fields containing a decimal point stay 0; the channels
								// pack into 0xRRGGBB. Example: 200, 100, 50 gives 0xC86432.
								if (!tmpStr[4].trim().contains(".")) {
									r = Integer.parseInt(tmpStr[4].trim());
								}
								if (!tmpStr[5].trim().contains(".")) {
									g = Integer.parseInt(tmpStr[5].trim());
								}
								if (!tmpStr[6].trim().contains(".")) {
									b = Integer.parseInt(tmpStr[6].trim());
								}

								valRgb = (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
								int intval = valRgb; // 3 bytes

								originalRGBs[index] = intval;
								if (m_forcetoGrayscale && this.m_UseRGBforIntensity) {
									//take red color as intensity
									valGrey = r;
								}
							}

							// Grey values are stored shifted into the signed byte range: 255
							// becomes 127 and 0 becomes -128.
							originalBytes[index] = (byte) (valGrey - 128);

							// A zero intensity counts as no information: it does not mark the
							// column, the flag table or the intensity range.
							if (valGrey != 0) {

								flagColumnWithInfo[originalCol] = true;
								imgFlags[index] = true;

								if (valGrey < intensityMin) {
									intensityMin = valGrey;
								}
								if (valGrey > intensityMax) {
									intensityMax = valGrey;
								}
							}

							// Only non-origin points are projected. The axes are swapped to (-x,
							// z, y) and the direction is normalised before it is mapped to
							// fractional destination coordinates, which are truncated to a pixel.
							if ((valXReal != 0.0f) || (valYReal != 0.0f) || (valZReal != 0.0f)) {

								double xMotorLocal = -valXReal;
								double yMotorLocal = valZReal;
								double zMotorLocal = valYReal;
								double distanceMetres = Math.sqrt(xMotorLocal * xMotorLocal + yMotorLocal * yMotorLocal + zMotorLocal * zMotorLocal);
								Points.Point2d deptBufferCoordsDouble = RvUtilPano.getPixelCoordinatesDouble(//
									xMotorLocal / distanceMetres, yMotorLocal / distanceMetres, zMotorLocal / distanceMetres //
									, destWidth, destHeight);
								iCol = (int) deptBufferCoordsDouble.x;
								iRow = (int) deptBufferCoordsDouble.y;

								//check redondancy
								int destIndex = iRow * destWidth + iCol;
								// A destination pixel already holding ids means a second point
								// landed on it; it counts as overlap for the current source column
								// unless the earlier hit lies in the zenith band.
								if ((originalRowIds[destIndex] != -1) && (originalColIds[destIndex] != -1)) {
									if (originalRowIds[destIndex] > zenithRowThreshold) {
										nbRedondanciesPerColumn[originalCol]++;
									}
								}

								// The last point wins the pixel. Row ids are stored as buffer
								// rows, and column ids mirrored as width - 1 - column, which later
								// readers undo.
								originalRowIds[destIndex] = (imHeightInPTX_temp - 1 - originalRow);
								originalColIds[destIndex] = (imWidthInPTX - 1 - originalCol);
								nbPointsPerColumn[originalCol]++;

								// Tracks the lowest destination row any point reaches; it stays -1
								// when no point is projected.
								if (destUtilHeight < iRow) {
									destUtilHeight = iRow;
								}

								pointCloudMask[destIndex] = true;
								Points.Point4f ptlum = new Points.Point4f();
								ptlum.x = -valXReal;
								ptlum.y = valZReal;
								ptlum.z = valYReal;

								// For grey data the intensity is repeated in all three colour
								// bytes. Example: grey 0x80 gives 0x808080; otherwise the packed
								// RGB value is stored.
								if (!(m_pixelType == 1) && !(m_forcetoGrayscale && this.m_UseRGBforIntensity)) {
									ptlum.w = (valGrey & 0xff) << 16 | (valGrey & 0xff) << 8 | (valGrey & 0xff);
								} else {
									ptlum.w = valRgb;
								}

								pointslum.add(ptlum);
							}
						}
					}
					// Progress is absolute from the value at the start of reading, scaled by the
					// fraction of expected lines read so far.
					if (++accumulator > onepercent) {
						double prog = (double) remainingProgress * dedicatedProgressRange * nblinesread / nbtotalLines;
						updateProgress(task, true, taskProgressSoFar_Initial, prog, "lecture du fichier", m_currentfile);
						accumulator = 0;

					}
				}
			}

		} catch (Exception e) {

			Rvlog.logger.info(Rvlog.toString(e));
			Rvlog.logger.info("Error in reading PTX " + e.getStackTrace());
			berroroccured = true;
			errordescription = e.getMessage();
		}

		RvMemoryUtil.writeTimespan("File reading", startTime);

		try {
			bufferedReader.close();
		} catch (IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		// log all locations where columns have no valid info
		String columnsWithNoInfo = null;
		// Columns where no non-zero intensity was read are only logged.
		for (int k = 0; k < flagColumnWithInfo.length; k++) {
			if (!flagColumnWithInfo[k]) {
				if (columnsWithNoInfo == null) {
					columnsWithNoInfo = "Colonnes sans info : ";
				}
				columnsWithNoInfo += k + "; ";
			}
		}
		if (columnsWithNoInfo != null) {
			Rvlog.logger.info("columnsWithNoInfo : " + columnsWithNoInfo);
		}

		// Changing m_pixelType here makes the caller skip the colour fill and makes the locator
		// record a grey station.
		if (m_forcetoGrayscale) {
			m_pixelType = 10;
		}

		// ----------------------------------------------------
		// filling blank pixels with neighbors
		if (m_bFillPixelsFromNeighbors && (this.bUseExternalImageColorRAW == false)) {
			startTime = Calendar.getInstance().getTimeInMillis();
			Rvlog.logger.info("Fill pixels from neighboors");
			int blankPixelsSearchRange = 2;
			double ratioNoInfoNeighborsMaxAllowed = 1.0d;
			RvUtilImage.fillBlankPixelsFromNeighbors(originalBytes, imgFlags, imWidthInPTX, imHeightInPTX_temp, blankPixelsSearchRange, ratioNoInfoNeighborsMaxAllowed);

			if (m_pixelType == 1) {
				RvUtilImage.fillBlankPixelsFromNeighbors(originalRGBs, imgFlags, imWidthInPTX, imHeightInPTX_temp, blankPixelsSearchRange, ratioNoInfoNeighborsMaxAllowed);
			}
			RvMemoryUtil.writeTimespan("....fillBlankPixelsFromNeighbors", startTime);

		}

		// ----------------------------------------------------
		// HISTOGRAM ADJUSTMENT of bufferGreyOriginal
		startTime = Calendar.getInstance().getTimeInMillis();
		// The measured non-zero range is passed as the target range; the fixed 0 to 255 range is
		// used otherwise.
		if (m_badjusthistogram) {
			Rvlog.logger.info("Adjusting Histogram Intensity from " + intensityMin + " to " + intensityMax);

			int[] targetIntensityRange = new int[2];
			targetIntensityRange[0] = intensityMin;
			targetIntensityRange[1] = intensityMax;
			RvUtilImage.adjustIntensityBW(originalBytes, targetIntensityRange);
		} else {
			Rvlog.logger.info("HACK - Default Adjustment of Intensity from 0 to 255");
			int[] targetIntensityRange = new int[]{0, 255};
			RvUtilImage.adjustIntensityBW(originalBytes, targetIntensityRange);
		}
		RvMemoryUtil.writeTimespan("Histogram adjustment", startTime);

		startTime = Calendar.getInstance().getTimeInMillis();
		// fill the Destination (usefull for blank pixel recovering) from raw data
		for (iCol = 0; iCol < destWidth; iCol++) {
			for (iRow = 0; iRow < destHeight; iRow++) {
				int origRow = originalRowIds[(destHeight - 1 - iRow) * destWidth + iCol];
				int origCol = imWidthInPTX - 1 - originalColIds[(destHeight - 1 - iRow) * destWidth + iCol];
				if ((origRow != -1) && (origCol != -1)) {
					destinationBytes[(destHeight - 1 - iRow) * destWidth + iCol] = originalBytes[origRow * imWidthInPTX + origCol];
				}
			}
		}
		// realUtilHeight is the lowest destination row reached, and ratioUtilHeight its fraction
		// of the destination height. Example: 4500 of 5000 gives 0.9.
		rawDataManager.realUtilHeight = destUtilHeight;
		rawDataManager.ratioUtilHeight = ((double) destUtilHeight) / (double) destHeight;

		return rawDataManager;

	}//end of create solid and image

	/**
	 * loads the external color image and resizes / rotates it to the given size
	 */
	public static BufferedImage getExternalColorImageBuffer(File filenameExternalImageRAW, int width, int height, double angleRotationRadian) {
		// Returns null when no file is given or it does not exist; otherwise the image is resized
		// and rotated to exactly width x height.
		BufferedImage buffRAWRGB = null;
		if ((filenameExternalImageRAW != null) && filenameExternalImageRAW.exists()) {

			buffRAWRGB = RvUtilImage.load(filenameExternalImageRAW);

			buffRAWRGB = RvUtilImage.getResizedImage(buffRAWRGB, width, height, angleRotationRadian, BufferedImage.TYPE_INT_RGB, false);
		}
		return buffRAWRGB;
	}

	/**
	 * Converts the image to RGB and keeps its aspect ratio when the width differs from the
	 * request. Example: 8000 x 4000 with a requested width of 6000 becomes 6000 x 3000. Returns
	 * null for a missing file.
	 */
	public static BufferedImage getExternalColorImageBuffer(File filenameExternalImageRAW, int requestedDestWidth) {
		BufferedImage buffRAWRGB = null;
		if ((filenameExternalImageRAW != null) && filenameExternalImageRAW.exists()) {
			buffRAWRGB = RvUtilImage.load(filenameExternalImageRAW);
			//force conversion to RGB
			buffRAWRGB = RvUtilImage.convertToRGB(buffRAWRGB);
			if (buffRAWRGB.getWidth() != requestedDestWidth) {
				//calculate new height in order to keep the ratio
				int destH = (int) ((float) buffRAWRGB.getHeight() * requestedDestWidth / buffRAWRGB.getWidth());
				Rvlog.logger.info("Resizing external image from " + buffRAWRGB.getWidth() + "x" + buffRAWRGB.getHeight() + " to " + requestedDestWidth + "x" + destH);
				buffRAWRGB = RvUtilImage.getResizedImage(buffRAWRGB, requestedDestWidth, destH);
			}
		}
		return buffRAWRGB;
	}

	/**
	 * Copies the id arrays, the original grey and RGB buffers, the mask and the destination
	 * buffers into OpenCL int buffers, runs the kernel fillBlankPixels_OLD from
	 * GPU_PTXConverter.cl over them, and copies the mask, grey and RGB results back into the
	 * manager's arrays. Without a GPU manager it falls back to the CPU fillBlankPixels with the
	 * same parameters.
	 */
	@Deprecated
	private void fillBlankPixels_UsingGPU(RvTask task, float dedicatedProgressRange
		, RawDataManager rawDataManager
		, int maskTolerance, int neighborRange, double maxToleranceInclinaison
		, ArrayList<Points.Point2i> redondancyAreas
	) {

		long starttime = Calendar.getInstance().getTimeInMillis();
		Rvlog.logger.info("-------------------------------------");
		Rvlog.logger.info("Fill blank pixels ");

		float ProgressRangeDedicatedTo_redontancyArea = 0.20f;
		float ProgressRangeDedicatedTo_BlankPixelSearch = 0.80f;

		int taskProgressSoFar = 0;
		if (task != null) {
			taskProgressSoFar = task.getTaskProgress();
		}
		int taskProgressSoFar_Initial = taskProgressSoFar;

		double taskProgressSoFarDouble = (double) taskProgressSoFar;
		float remainingProgress = 100 - taskProgressSoFar;

		int utilHeight = rawDataManager.utilHeight;
		int width = rawDataManager.widthDestination;
		int height = rawDataManager.heightDestination;
		int imWidthInPTX = rawDataManager.widthOriginal;
		int imHeightInPTX = rawDataManager.heightOriginal;

		int[] originalRowIds = rawDataManager.originalRowIds;
		int[] originalColIds = rawDataManager.originalColIds;

		boolean[] pointCloudMask = rawDataManager.pointCloudMask;
		byte[] originalBytes = rawDataManager.bufferGreyOriginal;
		byte[] bytes = rawDataManager.bufferGreyDestination;
		int[] originalRGBs = rawDataManager.bufferRgbOriginal;
		int[] RGBs = rawDataManager.bufferRgbDestination;

		int destImgSize = width * height;
		int srcImgSize = imWidthInPTX * imHeightInPTX;
		RvGPUManager hGPUManager = RvGPUManager.getInstance();
		if (hGPUManager == null) {
			Rvlog.logger.error("Couldn't access GPU resources!!! => we do it the hard way (CPU)");
			fillBlankPixels(null, task, m_currentfile, rawDataManager,
				maskTolerance, neighborRange, maxToleranceInclinaison, redondancyAreas);
			return;
		}

		// Every device buffer uses one length, sized by correctGlobalSize from 32 and the larger
		// of the source and destination pixel counts.
		int originalDataSize = hGPUManager.correctGlobalSize(32, Math.max(destImgSize, srcImgSize));
		CLContext context = hGPUManager.getContext();
		CLCommandQueue queue = hGPUManager.getCommandQueue();
		CLBuffer<IntBuffer> originalRowIdsBuffer = context.createIntBuffer(originalDataSize, RvGPUManager.READ_ONLY);
		IntBuffer buffInt = originalRowIdsBuffer.getBuffer();
		for (int i = 0; i < destImgSize; i++) {
			buffInt.put(originalRowIds[i]);
		}
		buffInt.rewind();
		CLBuffer<IntBuffer> originalColIdsBuffer = context.createIntBuffer(originalDataSize, RvGPUManager.READ_ONLY);
		buffInt = originalColIdsBuffer.getBuffer();
		for (int i = 0; i < destImgSize; i++) {
			buffInt.put(originalColIds[i]);
		}
		buffInt.rewind();
		CLBuffer<IntBuffer> originalBytesBuffer = context.createIntBuffer(originalDataSize, RvGPUManager.READ_ONLY);
		buffInt = originalBytesBuffer.getBuffer();
		for (int i = 0; i < srcImgSize; i++) {
			// Bytes are widened with their sign, because the kernel reads int buffers.
			buffInt.put((int) originalBytes[i]);  //cast from byte to int mandatory !!
		}
		buffInt.rewind();
		CLBuffer<IntBuffer> originalRGBsBuffer = context.createIntBuffer(originalDataSize, RvGPUManager.READ_ONLY);
		if (originalRGBs != null) {
			buffInt = originalRGBsBuffer.getBuffer();
			for (int i = 0; i < srcImgSize; i++) {
				buffInt.put(originalRGBs[i]);
			}
			buffInt.rewind();
		}
		CLBuffer<IntBuffer> pointCloudMaskBuffer = context.createIntBuffer(originalDataSize, RvGPUManager.READ_WRITE);
		buffInt = pointCloudMaskBuffer.getBuffer();
		for (int i = 0; i < destImgSize; i++) {
			buffInt.put((pointCloudMask[i]) ? 1 : 0);
		}
		buffInt.rewind();
		CLBuffer<IntBuffer> bytesBuffer = context.createIntBuffer(originalDataSize, RvGPUManager.READ_WRITE);
		buffInt = bytesBuffer.getBuffer();
		for (int i = 0; i < destImgSize; i++) {
			buffInt.put((int) bytes[i]); //cast from byte to int mandatory !!
		}
		buffInt.rewind();
		CLBuffer<IntBuffer> RGBsBuffer = context.createIntBuffer(originalDataSize, RvGPUManager.READ_WRITE);
		if (RGBs != null) {
			buffInt = RGBsBuffer.getBuffer();
			for (int i = 0; i < destImgSize; i++) {
				buffInt.put(RGBs[i]);
			}
			buffInt.rewind();
		}

		// Adds the whole dedicated range to the task once, then updateProgress adds the
		// preparation share on top of that.
		if (task != null) {
			taskProgressSoFar = task.getTaskProgress();
			taskProgressSoFarDouble = ((double) taskProgressSoFar);
			taskProgressSoFarDouble = taskProgressSoFarDouble
				+ ((double) remainingProgress * (dedicatedProgressRange));

			if (taskProgressSoFar != (int) taskProgressSoFarDouble) {
				//update if different
				taskProgressSoFar = (int) taskProgressSoFarDouble;
				task.getNotif().setPercent(taskProgressSoFar);
				m_currentfile.setProgress(taskProgressSoFar);
			}
		}
		updateProgress(task, false, 0, ((double) remainingProgress * (dedicatedProgressRange) * ProgressRangeDedicatedTo_redontancyArea), "Remplissage de pixels - préparation", m_currentfile);

		CLProgram program = null;
		try {
			program = context.createProgram(PTXConverter.class.getResourceAsStream("GPU_PTXConverter.cl"));
		} catch (IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		program.build("-cl-mad-enable");

		int ctr = 0;
		CLKernel kernel = program.createCLKernel("fillBlankPixels_OLD");
		kernel.setArg(ctr++, originalRowIdsBuffer);
		kernel.setArg(ctr++, originalColIdsBuffer);
		kernel.setArg(ctr++, originalBytesBuffer);
		kernel.setArg(ctr++, originalRGBsBuffer);
		kernel.setArg(ctr++, utilHeight);
		kernel.setArg(ctr++, width);
		kernel.setArg(ctr++, height);
		kernel.setArg(ctr++, imWidthInPTX);
		kernel.setArg(ctr++, imHeightInPTX);
		kernel.setArg(ctr++, neighborRange);
		kernel.setArg(ctr++, maskTolerance);
		kernel.setArg(ctr++, (float) maxToleranceInclinaison);
		// The kernel receives 1 only when both the original and the destination RGB buffers exist.
		kernel.setArg(ctr++, ((originalRGBs != null) && (RGBs != null)) ? 1 : 0);
		kernel.setArg(ctr++, pointCloudMaskBuffer);
		kernel.setArg(ctr++, bytesBuffer);
		kernel.setArg(ctr++, RGBsBuffer);

		queue.putWriteBuffer(originalRowIdsBuffer, false);
		queue.putWriteBuffer(originalColIdsBuffer, false);
		queue.putWriteBuffer(originalBytesBuffer, false);
		queue.putWriteBuffer(originalRGBsBuffer, false);

		// One work item runs per element of the padded buffer length.
		queue.put1DRangeKernel(kernel, 0, originalDataSize, 0);

		// Blocking reads, so the host buffers hold the results before they are copied back.
		queue.putReadBuffer(pointCloudMaskBuffer, true);
		queue.putReadBuffer(bytesBuffer, true);
		queue.putReadBuffer(RGBsBuffer, true);
		queue.finish();

		buffInt = pointCloudMaskBuffer.getBuffer();
		buffInt.rewind();
		for (int i = 0; i < destImgSize; i++) {
			pointCloudMask[i] = (buffInt.get() == 1) ? true : false;
		}

		buffInt = bytesBuffer.getBuffer();
		buffInt.rewind();
		for (int i = 0; i < destImgSize; i++) {
			bytes[i] = (byte) buffInt.get();
		}

		if ((originalRGBs != null) && (RGBs != null)) {
			buffInt = RGBsBuffer.getBuffer();
			buffInt.rewind();
			for (int i = 0; i < destImgSize; i++) {
				RGBs[i] = buffInt.get();
			}
		}

		// Released only after all results have been copied back into the Java arrays.
		hGPUManager.release();

		updateProgress(task, true, taskProgressSoFar_Initial, ((double) remainingProgress * (dedicatedProgressRange) * ProgressRangeDedicatedTo_BlankPixelSearch), "Remplissage de pixels", m_currentfile);

		RvMemoryUtil.writeTimespan("fillBlankPixels_UsingGPU", starttime);

	}// end fillBlankPixels

	/**
	 * Fills the blank pixels of the destination images from the original images, using a greedy search in the
	 * overlapping areas and the mapping grid elsewhere
	 */
	public static void fillBlankPixels(//
		Consumer<Double> progressReporter //
		, RvTask task, ImportFileObject currentfileObject, RawDataManager rawDataManager //
		, int maskTolerance, int neighborRange, double maxToleranceInclinaison, List<Points.Point2i> redondancyAreas) {

		// Builds a mapping grid from destination to source coordinates, marks the grid columns
		// that touch an overlap area, then visits every destination pixel above utilHeight. Blank
		// pixels in marked columns use the greedy search; all others use the grid extrapolation.
		// The reporter gets up to 0.2 during area marking, then 0.2, then 0.8 times the fraction
		// of pixels done.
		long startTime = Calendar.getInstance().getTimeInMillis();

		//PROGRESS PREPARATION
		double progressRangeDedicatedTo_redontancyArea = 0.20f;
		double progressRangeDedicatedTo_BlankPixelSearch = 0.80f;

		int utilHeight = rawDataManager.utilHeight;
		int width = rawDataManager.widthDestination;
		int height = rawDataManager.heightDestination;
		int imWidthInPTX = rawDataManager.widthOriginal;
		int imHeightInPTX = rawDataManager.heightOriginal;

		int[] originalRowIds = rawDataManager.originalRowIds;
		int[] originalColIds = rawDataManager.originalColIds;

		int maxHeight = utilHeight;

		// création de la grille correspondante
		int mappingGridSizeV = 500;
		// The grid has 500 rows and, as used below, 1000 columns; it is adjusted to the source
		// width before its cells are read.
		RvPanoMappingGrid mappingGridMgr = new RvPanoMappingGrid(mappingGridSizeV, width, height, utilHeight, //
			imWidthInPTX, imHeightInPTX, originalRowIds, originalColIds, maskTolerance, maxToleranceInclinaison);
		mappingGridMgr.adjustMappingGrid(imWidthInPTX);
		Points.Point3i[][] mappingGrid = mappingGridMgr.getMappingGrid();

		// The first tenth of the grid rows (50) is not searched for overlap.
		int iVmin = mappingGridSizeV / 10;
		int mappingGridSizeH = 2 * mappingGridSizeV;

		// grid columns touched by an overlapping area
		boolean[] mappingGridColumnsForGreedySearch = new boolean[2 * mappingGridSizeV];
		for (int iH = 0; iH < mappingGridColumnsForGreedySearch.length; iH++) {
			mappingGridColumnsForGreedySearch[iH] = false;

		}
		double progressReporterIncr = 0.0d;
		long ctr = 0;
		if ((redondancyAreas != null) && (redondancyAreas.size() > 0)) {
			int nbtotalprogress = mappingGridSizeH * mappingGridSizeV * redondancyAreas.size();
			for (Points.Point2i redond : redondancyAreas) {

				int startCol = redond.x;
				int nbColumns = redond.y;
				for (int iH = 0; iH < mappingGridSizeH; iH++) {
					boolean bFound = false;
					for (int iV = iVmin; iV < mappingGridSizeV; iV++) {
						ctr++;
						if (progressReporter != null) {
							progressReporterIncr = progressRangeDedicatedTo_redontancyArea * (double) ctr / (double) nbtotalprogress;
							progressReporter.accept(progressReporterIncr);
						}
						Points.Point3i originalCoords = mappingGrid[iH][iV];
						// The right-hand grid neighbour wraps around, so the last grid column
						// pairs with the first.
						Points.Point3i originalCoordsDroite = mappingGrid[(iH + 1) % mappingGridSizeH][iV];

						if ((originalCoords != null) && (originalCoordsDroite != null)) {
							int origCol = originalCoords.x;
							int origColDroite = originalCoordsDroite.x;

							// The two source columns are unwrapped into one interval that can
							// cross column 0. Example: width 10000, origCol 3 and right 9998 give
							// right -2, then right 9998 and origCol 10003.
							if (origColDroite > origCol) {
								origColDroite -= imWidthInPTX;
							}
							if (origColDroite < 0) {
								origColDroite += imWidthInPTX;
								origCol += imWidthInPTX;
							}
							// A grid column is marked when the area's start lies in [right,
							// current], or when the area starts before right and reaches it; the
							// first matching row ends the search for that column.
							if ((startCol >= origColDroite && startCol <= origCol)
								|| (startCol <= origColDroite && startCol + nbColumns >= origColDroite)) {
								mappingGridColumnsForGreedySearch[iH] = true;
								bFound = true;
								break;
							}
						}
						if (bFound) {
							break;
						}
					}//for iRow
				}//for iGridCols
			} //overlap loop
		}
		//PROGRESS GLOBAL SHOWING 2nd PART
		if (progressReporter != null) {
			progressReporter.accept(progressRangeDedicatedTo_redontancyArea);
		}

		///////////// BLANK PIXELS FILLMENT ////////////////

		boolean[] pointCloudMask = rawDataManager.pointCloudMask;

		byte[] originalBytes = rawDataManager.bufferGreyOriginal;
		byte[] bytes = rawDataManager.bufferGreyDestination;
		int[] originalRGBs = rawDataManager.bufferRgbOriginal;
		int[] RGBs = rawDataManager.bufferRgbDestination;

		// The progress denominator counts pixels, not columns: width times the used height.
		int nbtotalcol = width * maxHeight;
		int nbColRead = 0;
		//column-based scan of the entire image (held in buffers)
		for (
			int iColDest = 0; iColDest < width;
			iColDest++) {
			for (
				int iRowDest = 0; iRowDest < maxHeight;
				iRowDest++) {

				// The fractional grid column is truncated to pick the search method for this
				// pixel.
				float gridCol = mappingGridMgr.destinationColumnToGridColumn(iColDest);
				int iGridCol = (int) gridCol;

				if (mappingGridColumnsForGreedySearch[iGridCol]) { //GREEDY SEARCH
					processBlankPixelGreedily(iRowDest, iColDest, //
						utilHeight, width, height, //
						imWidthInPTX, imHeightInPTX, //
						pointCloudMask, originalRowIds, originalColIds, //
						originalBytes, bytes, //
						originalRGBs, RGBs, //
						neighborRange, maskTolerance, maxToleranceInclinaison);
				} else { //GRID BASED SEARCH
					processBlankPixelWithMappingGrid(iRowDest, iColDest, //
						utilHeight, width, height, //
						imWidthInPTX, imHeightInPTX, //
						pointCloudMask, originalRowIds, originalColIds, //
						originalBytes, bytes, //
						originalRGBs, RGBs, //
						mappingGridMgr, neighborRange, maskTolerance);
				}

				nbColRead++;

				//PROGRESS GLOBAL SHOWING
				if (progressReporter != null) {
					progressReporterIncr = progressRangeDedicatedTo_BlankPixelSearch * (double) nbColRead / (double) nbtotalcol;
					progressReporter.accept(progressReporterIncr);
				}
			} // for iRow
		} // for iCol
		RvMemoryUtil.writeTimespan("fillBlankPixels", startTime);

	} // end  fillBlankPixels

	/**
	 * A pixel counts as blank when its grey byte is 0 and it is not in the mask. Its source
	 * coordinates come from RvPanoMappingGrid.getOriginalCoords; the column is wrapped once into
	 * range and the row clamped, then grey and RGB are copied. The pixel joins the mask only when
	 * a neighbour within neighborRange in its column or row holds a source point.
	 */
	private static void processBlankPixelGreedily(//
		int iRow, int iCol, int utilHeight, int width, int height //
		, int imWidthInPTX, int imHeightInPTX, boolean[] pointCloudMask, int[] originalRowIds, int[] originalColIds, byte[] originalBytes, byte[] bytes, int[] originalRGBs, int[] RGBs //
		, int neighborRange, int maskTolerance, double maxToleranceInclinaison //
	) {

		// blank
		int valGrey = bytes[iRow * width + iCol];
		if ((valGrey == 0) && (pointCloudMask[iRow * width + iCol] == false)) {

			Points.Point3i originalCoords = RvPanoMappingGrid.getOriginalCoords(iRow, iCol//
				, imWidthInPTX, imHeightInPTX, width, height, utilHeight //
				, originalRowIds, originalColIds //
				, maskTolerance, maxToleranceInclinaison
			);

			if (originalCoords != null) {

				int col = originalCoords.x;
				if (col < 0) {
					col += imWidthInPTX;
				}
				if (col < 0) {
					Rvlog.logger.info("processBlankPixelGreedily : colonne (" + col + ") est inférieure à 0");
				}
				if (col >= imWidthInPTX) {
					col -= imWidthInPTX;
				}
				if (col >= imWidthInPTX) {
					Rvlog.logger.info("processBlankPixelGreedily : colonne (" + col + ") est supérieure à la largeur de l'image (" + imWidthInPTX + ")");
				}

				int row = originalCoords.y;
				if (row < 0) {
					row = 0;
				}
				if (row >= imHeightInPTX) {
					row = imHeightInPTX - 1;
				}

				// Reads the mirrored source column, the same convention as the stored column ids.
				// Example: width 10000 and col 9 read buffer column 9990.
				bytes[iRow * width + iCol] = originalBytes[row * imWidthInPTX + imWidthInPTX - 1 - col];
				if (RGBs != null) {
					RGBs[iRow * width + iCol] = originalRGBs[row * imWidthInPTX + imWidthInPTX - 1 - col];

				}

				// the pixel joins the mask if a point of the cloud lies within neighborRange
				boolean bVeryCloseToAPointOfTheCloud = false;
				// Checks the column first and the row only if the column has no point; the pixel
				// itself (n = 0) is excluded.
				for (int n = -neighborRange; n <= neighborRange; n++) {
					int rw = iRow + n;
					if ((rw < height) && (rw >= 0) && (n != 0) && (originalRowIds[rw * width + iCol] != -1)) {
						bVeryCloseToAPointOfTheCloud = true;
						break;
					}
				}
				if (bVeryCloseToAPointOfTheCloud == false) {
					for (int n = -neighborRange; n <= neighborRange; n++) {
						int c = iCol + n;
						if ((c < width) && (c >= 0) && (n != 0) && (originalRowIds[iRow * width + (c)] != -1)) {
							bVeryCloseToAPointOfTheCloud = true;
							break;
						}
					}
				}

				if (bVeryCloseToAPointOfTheCloud) {

					pointCloudMask[iRow * width + iCol] = true;

				}
			} //if originalCoords not null

		}//if blank
	}

	/**
	 * Same fill as the greedy variant, but with coordinates extrapolated from the mapping grid. A
	 * filled pixel joins the mask when source points lie within maskTolerance rows both above and
	 * below it, or, failing that, when a point lies within neighborRange in its column or row.
	 */
	private static void processBlankPixelWithMappingGrid(//
		int iRow, int iCol, int utilHeight, int width, int height //
		, int imWidthInPTX, int imHeightInPTX, boolean[] pointCloudMask, int[] originalRowIds, int[] originalColIds, byte[] originalBytes, byte[] bytes, int[] originalRGBs, int[] RGBs //
		, RvPanoMappingGrid mappingGrid //
		, int neighborRange, int maskTolerance //
	) {

		// blank
		int valGrey = bytes[iRow * width + iCol];
		if ((valGrey == 0) && (pointCloudMask[iRow * width + iCol] == false)) {

			Points.Point3i extrapolatedCoords = mappingGrid.getExtrapolatedCoords(iRow, iCol);

			if (extrapolatedCoords != null) {

				int col = extrapolatedCoords.x;
				if (col < 0) {
					col += imWidthInPTX;
				}
				if (col < 0) {
					Rvlog.logger.info("processBlankPixelWithMappingGrid : colonne (" + col + ") est inférieure à 0");
				}
				if (col >= imWidthInPTX) {
					col -= imWidthInPTX;
				}
				if (col >= imWidthInPTX) {
					Rvlog.logger.info("processBlankPixelWithMappingGrid : colonne (" + col + ") est supérieure à la largeur de l'image (" + imWidthInPTX + ")");
				}

				int row = extrapolatedCoords.y;
				if (row < 0) {
					row = 0;
				}
				if (row >= imHeightInPTX) {
					row = imHeightInPTX - 1;
				}
				bytes[iRow * width + iCol] = originalBytes[row * imWidthInPTX + imWidthInPTX - 1 - col];
				if (RGBs != null) {
					RGBs[iRow * width + iCol] = originalRGBs[row * imWidthInPTX + imWidthInPTX - 1 - col];

				}

				// check if the filled pixel is assimilated to a non blank pixel (observing continuity)
				boolean bIsAssimilatedToAPointOfTheCloud = isAssimilatedToAPointOfTheCloud(iRow, iCol, width, height, utilHeight, originalColIds, maskTolerance);
				if (!bIsAssimilatedToAPointOfTheCloud) {
					boolean bVeryCloseToAPointOfTheCloud = false;
					for (int n = -neighborRange; n <= neighborRange; n++) {
						int rw = iRow + n;
						if ((rw < height) && (rw >= 0) && (n != 0) && (originalRowIds[rw * width + iCol] != -1)) {
							bVeryCloseToAPointOfTheCloud = true;
							break;
						}
					}
					if (bVeryCloseToAPointOfTheCloud == false) {
						for (int n = -neighborRange; n <= neighborRange; n++) {
							int c = iCol + n;
							if ((c < width) && (c >= 0) && (n != 0) && (originalRowIds[iRow * width + (c)] != -1)) {
								bVeryCloseToAPointOfTheCloud = true;
								break;
							}
						}
					}

					if (bVeryCloseToAPointOfTheCloud) {

						pointCloudMask[iRow * width + iCol] = true;

					}
				} else {
					pointCloudMask[iRow * width + iCol] = true;
				}
			} //extrapolated coords not null
		}//blank
	}

	/**
	 * check if there is a point of the cloud within maskTolerance rows both below and above the position iRow, iCol
	 */
	private static boolean isAssimilatedToAPointOfTheCloud(int iRow, int iCol, int width, int height, int utilHeight, int[] originalColIds, int maskTolerance) {
		// Searches downwards first and returns false at once if nothing is found. Example:
		// maskTolerance 2 and iRow 10 need a source point at row 11 or 12 and another at row 9 or
		// 8. Only the upward search checks the array bound.
		boolean bFoundUp = false;
		boolean bFoundDown = false;
		for (int stepTolerance = 1; stepTolerance <= maskTolerance; stepTolerance++) {
			if (originalColIds[(iRow + stepTolerance) * width + iCol] != -1) {
				bFoundDown = true;
				break;
			}
		}
		if (bFoundDown == false) {
			return (false);
		}

		for (int stepTolerance = 1; stepTolerance <= maskTolerance; stepTolerance++) {
			if (((iRow - stepTolerance >= 0)) && (originalColIds[(iRow - stepTolerance) * width + iCol] != -1)) {
				bFoundUp = true;
				break;
			}
		}

		return (bFoundUp);

	}

	/**
	 * Detects the column ranges where points are redundant (overlapping areas)
	 *
	 * @param nbPointsPerColumn number of points per original column
	 * @param nbRedondanciesPerColumn number of redundant points per original column
	 * @return areas as Point x=startCol y=colNumber
	 */
	public static ArrayList<Points.Point2i> getRedondancyAreas(int[] nbPointsPerColumn, int[] nbRedondanciesPerColumn) {

		// Adjacent column pairs are compared: a pair is redundant when its first column has a
		// redundancy and the pair's redundancies exceed 30 percent of its non-redundant points.
		// Example: 40 + 30 = 70 redundancies out of 300 points leave 230; 0.3 x 230 = 69, so 70
		// qualifies.
		float redondancyRatioThreshold = 0.30f;

		// Runs of up to this many columns are dropped; an area needs at least 6 columns to be
		// kept.
		int nbColMinThreshold = 5; //the higher this number is the less area you detect

		boolean insideARecouvrement = false;
		ArrayList<Points.Point2i> lesZonesDeRecouvrement = new ArrayList<>();
		Points.Point2i recouvrement = null;
		// The last column can only be the second member of a pair; arrays of length 0 or 1 give an
		// empty result.
		int totalcolumns = nbRedondanciesPerColumn.length - 1;
		for (int iCol = 0; iCol < totalcolumns; iCol++) {
			int redondancies = nbRedondanciesPerColumn[iCol] + nbRedondanciesPerColumn[iCol + 1];
			int nbPoints = nbPointsPerColumn[iCol] + nbPointsPerColumn[iCol + 1];
			int nbUtilPoints = nbPoints - redondancies;
			if ((nbRedondanciesPerColumn[iCol] > 0) && (redondancies > redondancyRatioThreshold * nbUtilPoints)) {
				// A new area starts at the first redundant pair and its count grows by one for
				// each following redundant pair; any non-redundant pair closes it.
				if (!insideARecouvrement) {
					recouvrement = new Points.Point2i();
					recouvrement.x = iCol;
					recouvrement.y = 0;
					lesZonesDeRecouvrement.add(recouvrement);

					insideARecouvrement = true;
				}
				recouvrement.y = recouvrement.y + 1;
			} else {
				insideARecouvrement = false;
			}

		}
		ArrayList<Points.Point2i> lesZonesDeRecouvrementRetenues = new ArrayList<>();

		//elimination des zones trop peu larges
		for (Points.Point2i recouv : lesZonesDeRecouvrement) {
			if (recouv.y > nbColMinThreshold) {
				lesZonesDeRecouvrementRetenues.add(recouv);
			}
		}
		return (lesZonesDeRecouvrementRetenues);

	}

}//end PTXConverter
