package pov;
import app.site.RvTransformations;

import debug.RvFileOpsWrapper;

import io.LocSourceType;
import io.files.RvCryptoException;
import io.project.IRvProject;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javafx.util.Pair;

import javax.swing.JOptionPane;

import octree.RvPointCloud;
import org.apache.commons.io.FilenameUtils;
import pov.panoramic.RvUtilPano;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.HyperPath;
import util.RvDebug;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvMessageManager;
import util.orga.RvStringMap;

/**
 * Locator: contains both the description of a point cloud and a panoramic picture
 */
public class RvLocator extends RvPointCloud{


	public static enum VersionDate {
		MSL("17.02.2025"),
		DEFAULT("13.07.2015");

		String dateStr;

		public String getDateStr() {
			return dateStr;
		}

		/**
		 * try to find enumerate corresponding the read string. if fails,
		 * return default value
		 * @param str String: raw versiondate request
		 * @return VersionDate: linked enumerate
		 */
		static VersionDate fromString(String str) {
			// Null or empty input gives DEFAULT.
			if(RvUtil.isNullOrEmpty(str)) {
				return DEFAULT;
			}
			
			// normalize the date separators to dots
			str = str.replace("-", ".");
			str = str.replace("/", ".");

			// A prefix match: "17.02" or "17-02-2025" both select MSL; the first declared constant
			// whose date starts with the input wins.
			for (var value : values()) {
				if(value.getDateStr().startsWith(str)) {
					return value;
				}
			}

			//fail case -> we cannot really differentiate this version, we return
			// the default one.
			return DEFAULT;
		}


		VersionDate(String valueStr) {
			this.dateStr = valueStr;
		}
	}

	
	
	/** Suffix for encrypted locators */
	public static final IRvFileExt.RvFileExt EXT_LOCATORCRYPTED = new IRvFileExt.RvFileExt("myl");

	/** list of acquisition keys read from the locator */
	private ArrayList<String> acquisitionKeys = new ArrayList<String>();


	//****************************************************************************************************
	// Display properties

	private int    symbolform   = 1;
	private int    symbolsize   = 6;
	private Color  fillcolor    = DEFAULT_FILLCOLOR;
	private Color  outlinecolor = DEFAULT_OUTLINECOLOR;
	private int    outlinesize  = 3;
	private String fontname     = "Impact";
	private int    fontsize     = 11;
	private int    frameform    = 0;
	private Color  framefillcolor    = DEFAULT_FRAMEFILLCOLOR;
	private Color  frameoutlinecolor = DEFAULT_FRAMEOUTLINECOLOR;
	private int    frameoutlinesize  = 1;
	
	//****************************************************************************************************
	// Base Properties
	
	/** true if the scanner was calibrated when scanning */
	private boolean m_bIsCalibrated = true;


	/**
	 * Name of the locator. Cannot be null
	 */
	@NotNull
	private String m_name;

	/** code version of locator */
	private VersionDate m_versiondate = VersionDate.DEFAULT;


	/**
	 * Flag : true if the point cloud has been processed with spatial_index
	 */
	private Boolean m_ProcessedinSpatialIndex = false;
	
	//****************************************************************************************************
	//Directories
	
	/** relative path to cube map */
	private String m_cubemapDirectory;

	/** relative path to  point cloud files */
	private String m_pointCloudDirectory;
	
	/** prefix of mask file. Names of files are something like "<prefix><sliceIndex><format>" */
	private String m_pointCloudMaskSlicePrefix;
	
	/** prefix of point cloud files. Names of files are something like "<prefix><sliceIndex><format>" */
	private String m_pointCloudSlicePrefix;
	
	/** file extension for slice, .dat by default */
	private String m_pointCloudSliceFormat = ".dat";
	
	//****************************************************************************************************
	// Display Pano properties

	private int  m_BWINTENSITY_MIN = 0;
	private int  m_BWINTENSITY_MED = 1;
	private int  m_BWINTENSITY_MAX = 255;

	/** used for depth and data buffer */
	@NotNull
	private Matrices.Mat4d     m_matDepthToData    = RvMatrixTransformation.getIdentity4d();
	@NotNull
	private Matrices.Mat4d m_matDataToDepth    = RvMatrixTransformation.getIdentity4d();

	
	/**
	 * theoric depth buffer width. Default to 0
	 */
	private int                m_theoricDepthBufferWidth = 0;

	/** original picture width */
	private int m_originalImageWidth = 0;

	/** original picture height */
	private int m_originalImageHeight = 0;

	//****************************************************************************************************
	// Other information as unused parts of the point map

	/** Comments. Default empty */
	@NotNull
	protected String m_comments = "";

	/** to connect the text above to a hyperlink, give access to an external file to keep additional data. */
	@NotNull
	private HyperPath m_hyperPath = new HyperPath();

	/** raw map of tags in file */
	private final RvStringMap m_tagMap = new RvStringMap();
	
	//****************************************************************************************************
	// Rarely used information

	/** Scanneur id */
	private int                m_creatorId = 0;

	/** creation date */
	private Date m_dateCreation = new Date();

	/**
	 * raw locator type string, empty by default
	 */
	@Deprecated
	private String             m_sSourceType = "";

	/** true if the GEOREF tag is "final" or "true" */
	private boolean m_georefValue = true;

	/**
	 * gamma correction for the images of the locator
	 */
	private double m_gammaCorrection = 1;


	
	/**
	 * Assigns one tag read from a locator file or from a cache
	 * @param tag String: name of data
	 * @param dataStr String: string to be assigned to data
	 * @param line int: number of line in the locator file, -1 if this comes from a cache file.
	 * @return boolean: false if the value could not be read, else true
	 */
	private boolean setLocatorTag(String tag, final String dataStr, int line) {
		
		//-------------------------
		// Raw construction of the map
		m_tagMap.put(tag, dataStr);
		//-------------------------
		
		try {

			// Tags are matched case-insensitively; every tag, including unknown ones, is first
			// stored raw in m_tagMap, so the map holds values even when parsing below fails.
			switch(tag.toLowerCase()) {
				// Any value other than 1 clears the calibrated flag; a non-numeric value throws
				// and leaves the previous value.
				case "calibrated":
					int id = Integer.parseInt(dataStr);
					if(id==1){
						m_bIsCalibrated = true;
					}else{
						m_bIsCalibrated = false;
					}
					return true;
				case "id":
					setId(Integer.parseInt(dataStr));
					return true;
				case "bwintensity_min":
					m_BWINTENSITY_MIN = Integer.parseInt(dataStr);
					return true;
				case "bwintensity_med":
					m_BWINTENSITY_MED = Integer.parseInt(dataStr);
					return true;
				case "bwintensity_max":
					m_BWINTENSITY_MAX = Integer.parseInt(dataStr);
					return true;
				case "name":
					m_name = dataStr;
					return true;
				case "locator type" :
					m_sSourceType =  dataStr;
					setStationType(StationType.getTypeFromString(dataStr.toUpperCase()));
					return true;
				case "infiletype" :
					setSourceType(dataStr.toUpperCase());
					return true;
				case "infilename" :
					setInFileName(dataStr.toUpperCase());
					return true;
				case "versiondate" :
					m_versiondate = VersionDate.fromString(dataStr);
					return true;
				// The value is ignored; the presence of the tag alone marks the cloud as spatially
				// indexed.
				case "spatial indexed":
					m_ProcessedinSpatialIndex = true;
					return true;
				case "image rotation":
					double imageRotationInDegrees = 0.;

					if(RvUtil.isNullOrEmpty(dataStr)) {
						Rvlog.logger.error(RvUtil.fmt("RvLocator::getLocatorInfo: 'IMAGE ROTATION' is empty! (%s)",this.name()));
					} else if (!RvUtilParsing.isNumeric(dataStr)) {
						Rvlog.logger.error(RvUtil.fmt("Locator %s has an 'IMAGE ROTATION' not numeric : '%s", this.name() ,dataStr));
					} else {
						imageRotationInDegrees = RvUtilParsing.string2Number(dataStr, 0.).doubleValue();
					}

					// The value is passed to a modulo of 2π without any degree-to-radian
					// conversion, so a file value of 370 becomes 370 mod 6.283…, about 5.04, and
					// is then stored as radians.
					double imageRotationInDegreesStillNeeded = imageRotationInDegrees;
					double imageRotationInRadiansModulo2Pi   = RvUtilGeom.positiveModulo(imageRotationInDegreesStillNeeded, 2 * Math.PI);

					setImageDeltaRotation(imageRotationInRadiansModulo2Pi, false);
					return true;
				case "creatorid" :
					m_creatorId = Integer.parseInt(dataStr);
					return true;
				case "datecreation":
					m_dateCreation = new Date(Long.parseLong(dataStr));
					return true;
				case "original width":
					m_originalImageWidth = Integer.parseInt(dataStr);
					return true;
				case "original height":
					m_originalImageHeight = Integer.parseInt(dataStr);
					return true;
				case "symbolform":
					symbolform = Integer.parseInt(dataStr);
					return true;
				case "symbolsize":
					symbolsize = Integer.parseInt(dataStr);
					return true;
				case "fillcolor":
					fillcolor = readColorInLine(dataStr);
					return true;
				case "outlinecolor":
					outlinecolor = readColorInLine(dataStr);
					return true;
				case "outlinesize":
					outlinesize = Integer.parseInt(dataStr);
					return true;
				case "fontname":
					fontname = dataStr;
					return true;
				case "fontsize":
					fontsize = Integer.parseInt(dataStr);
					return true;
				case "frameform":
					frameform = Integer.parseInt(dataStr);
					return true;
				// "||" in the file stands for a line break in the comment text.
				case "comments":
					setComments(dataStr.replace("||", "\n"));
					return true;
				case "frameoutlinecolor":
					frameoutlinecolor = readColorInLine(dataStr);
					return true;
				case "framefillcolor":
					framefillcolor = readColorInLine(dataStr);
					return true;
				case "frameoutlinesize":
					frameoutlinesize = Integer.parseInt(dataStr);
					return true;
				case "width" :
					m_theoricDepthBufferWidth = Integer.parseInt(dataStr);
					return true;
				case "hyperlink" :
					m_hyperPath = new HyperPath(dataStr, URI.class);
					return true;
				case "georef" :
					// "final" and "true" are both accepted as georeferenced
					m_georefValue = dataStr.equalsIgnoreCase("final") || dataStr.equalsIgnoreCase("true");
					return true;
				case "gamma_correction" :
					m_gammaCorrection = Double.parseDouble(dataStr);
					return true;
				case "format" :
					this.m_pointCloudSliceFormat = dataStr;
					return true;
				// A backslash is always appended, so a stored directory ends with "\" even if the
				// file value already does.
				case "point cloud directory" :
					this.m_pointCloudDirectory = dataStr + "\\";
					return true;
				case "cubemap directory" :
					this.m_cubemapDirectory = dataStr;
					return true;
				case "point cloud prefix" :
					this.m_pointCloudSlicePrefix = dataStr;
					return true;
				case "mask prefix" :
					this.m_pointCloudMaskSlicePrefix = dataStr;
					return true;
				case "acquisition key":
					acquisitionKeys.add(dataStr);
					return true;
				// Only the translation of m_matDepthToData is set here; the axes come from the
				// "scanner axis" tags, which may arrive in any order since each writes a separate
				// part of the matrix.
				case "scanner position":
					{
						final Vectors.Vector3d pos = RvUtilParsing.parseVector3(dataStr);
						m_matDepthToData.setTranslation(RvTransformations.realToMotor(pos));
					}
					return true;
				// The file's X axis is converted, normalized and negated before being stored as
				// the X axis of m_matDepthToData.
				case "scanner axis x":
					{
						final Vectors.Vector3d axisX = RvUtilParsing.parseVector3(dataStr);
						RvTransformations.realToMotor(axisX);
						axisX.normalize();
						axisX.scale(-1);
						RvMatrixTransformation.setAxisX(m_matDepthToData, axisX);
					}
					return true;
				// The file's Y axis is stored as the Z axis of m_matDepthToData, and the file's Z
				// axis as its Y axis below; the swap must be kept together with the depth/data
				// convention.
				case "scanner axis y":
					{
						final Vectors.Vector3d axisY = RvUtilParsing.parseVector3(dataStr);
						RvTransformations.realToMotor(axisY);
						axisY.normalize();
						RvMatrixTransformation.setAxisZ(m_matDepthToData, axisY);
					}
					return true;
				case "scanner axis z":
					{
						final Vectors.Vector3d axisZ = RvUtilParsing.parseVector3(dataStr);
						RvTransformations.realToMotor(axisZ);
						axisZ.normalize();
						RvMatrixTransformation.setAxisY(m_matDepthToData, axisZ);
					}
					return true;
				// Any tag not listed above never fails: its value goes to the metadata with "||"
				// turned into line breaks, the same encoding used for comments.
				default : {
					// unknown tags are kept as metadata
					m_metadata.addMetadata(tag, dataStr.replace("||", "\n"));
					return true;
				}
			}
		} catch (Exception e) {
			Path path = getPathLocFile();

			// A line of -1 marks a tag coming from a cache rather than from a locator file line.
			if(line != -1) {
				Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} at line {1}", path.getFileName(), line));
			} else {
				Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} in cache file", path.getFileName()));
			}
			if(e instanceof NumberFormatException) {
				Rvlog.logger.error(MessageFormat.format(">>> {0} couldn't be parsed as number", dataStr));

			} else {
				Rvlog.logger.error(Rvlog.toString(e));
			}
			Rvlog.logger.error(">>> continuing. but please solve.");
			return false;
		}
	}


	/**
	 * Read integers separated by spaces as rgb
	 * @param dataStr String: values of color
	 * @return Color: final color
	 */
	private Color readColorInLine (String dataStr) {
		// Expects at least three space-separated integers for red, green and blue; fewer parts
		// throw an index exception and more parts are ignored. Values outside 0–255 make Color
		// throw.
		String[] dataSplit = dataStr.split(" ");
		return new Color(
				Integer.parseInt(dataSplit[0].trim()),
				Integer.parseInt(dataSplit[1].trim()),
				Integer.parseInt(dataSplit[2].trim())
				);
	}

	/**
	 * Force it to be read. It can be called several time successively as we want to reread it everytimes ...
	 * @return true if we were able to read the file without any problem
	 */
	private boolean readLocatorInfo(@Nullable RvMessageManager msgmgr, @Nullable RvStringMap cache, @Nullable IRvProject project) {

		// These fields are reset before each read because the method can be called repeatedly and
		// tags missing from the new source must not keep older values.
		m_comments = "";

		m_bIsCalibrated = true;

		acquisitionKeys = new ArrayList<String>();

		// There is a cache, so fill from it
		if(cache != null) {
			// A cache takes precedence over the file; the file is then not opened at all.
			initialize(cache);

		} else {  // No cache, read from file
			if(!initFromFile(msgmgr, project)) {
				return false;
			}
		}

		// Runs after either source so station and source types are never left null.
		setPathAndTypes();

		return true;
	}
	private boolean initFromFile(@Nullable RvMessageManager msgmgr, @Nullable IRvProject project) {
		// Read from file
		try {

			Path path = getPathLocFile();
			if(path == null) {
				return false;
			}

			File fileToLoad = path.toFile();

			// Is there file to process ?
			if (!fileToLoad.exists()) {
				if (msgmgr != null) {
					msgmgr.logMessage("LOCATOR_MISSING", getPathLocFile().toString());
				} else {
					Rvlog.logger.error("Cannot load missing locator file: " + getPathLocFile());
				}
				return false;
			}

			// is encrypted but no project to decrypt it !
			if(project == null && EXT_LOCATORCRYPTED.isFileExtension(fileToLoad)) {
				String s = "Trying to read an encrypted file without a project: " + getPathLocFile().toString();

				if (msgmgr != null) {
					msgmgr.logMessage("LOCATOR_MISSING", s);
				} else {
					Rvlog.logger.error(s);
				}
				return false;
			}

			try( InputStream fis = new FileInputStream(fileToLoad)) {
				Reader theReader = getDataReader(fis, project);
				BufferedReader bufferedReader = new BufferedReader(theReader);

				// line counter
				AtomicInteger linecounter = new AtomicInteger(0);
				// Lines are numbered in file order by the factory before sorting, so error
				// messages keep the original line numbers even though tags are applied in sorted
				// order.
				LocFileLine[] theLines =
						bufferedReader
						.lines()
						.map(LocFileLine.Factory(linecounter))
						.sorted()
						.toArray(LocFileLine[]::new);

				//Read file lines
				initialize(theLines);


				//---------------------------------------
			} catch(IOException ex) {
				// Message d'erreur
				if(msgmgr != null) {
					msgmgr.logMessage("LOCATOR_ERROR", getPathLocFile() + " (read of file impossible) ");
				}
				return false;
			} catch ( Exception ex) {
				if(RvDebug.isDevelopmentEnvironment()) {
					Rvlog.logger.error("RvLocator::getLocatorInfo => failed loading locator "+ getPathLocFile());
					Rvlog.logger.error(Rvlog.toString(ex));
				}

				// Message d'erreur
				if(msgmgr != null) {
					msgmgr.logMessage("LOCATOR_ERROR", getPathLocFile() + " (file content generate an error)");
				}
				return false;
			}

			return true;
		} catch (Throwable thrown) {
			// Any throwable not handled inside is rethrown unchanged rather than turned into a
			// false result.
			throw rethrow$(thrown);
		}
	}

	public void setPathAndTypes() {
		if( null == getStationType())
		{
			Rvlog.logger.error("RvLocator::getLocatorInfo => failed to find locator type, using UNDEFINED.");

			setStationType(StationType.UNDEFINED);
		}

		if(null == getSourceType()) {
			setSourceType(LocSourceType.UNDEFINED);
		}
	}


	/**
	 * Initialize from a map of strings. This is used when reading the map from the cache.
	 * @param mLines StringMap: map to do the initialization
	 */
	private void initialize(@NotNull RvStringMap mLines) {
		// Tags are applied first, then the parameters are initialized from the same data.
		mLines.forEach(this::setLocatorTag);
		getParams().initialize(mLines);
	}
	private void initialize(LocFileLine[] aLines) {
		Stream.of(aLines).forEach(this::setLocatorTag);
		getParams().initialize(aLines);
	}



	private Reader getDataReader(InputStream stream, @Nullable IRvProject project) throws RvCryptoException {
		// the project translates (decrypts) the stream when there is one
		return new InputStreamReader( project == null ? stream : project.translateStream(stream));
	}


	/** 
	 * Generic function to update the tag in a locator
	 * 
	 * @param TagName : the Tag name to be updated in the file
	 * @param TagValue : the Tag value
	 */
	public void Update_Locator_Tag(String TagName, String TagValue){


		String line = "";
		String locFilename = getPathLocFile().toString();


		String FileExtension = FilenameUtils.getExtension(locFilename);
		String FileName = FilenameUtils.removeExtension(locFilename);

		boolean is_Tagged = false;

		String locatorEndSection = "-- LOCATOR END --";

		try{
			// Ouverture en lecture du fichier locator du projet :
			FileReader fileReader = new FileReader(locFilename);
			BufferedReader bufferedReader = new BufferedReader(fileReader);

			// Variable contenant le fichier in fine
			FileWriter outFile_locator = null;
			PrintWriter outLocator = null;

			// Preparation du fichier resultat
			try {  

				//              Creation du fichier resultat
				outFile_locator = new FileWriter(FileName+".tmp");
				outLocator = new PrintWriter(outFile_locator);
			}
			catch( IOException e ) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}

			if(outLocator != null){
				line = bufferedReader.readLine();
				while(line != null){

					// The tag is already in place -> just write the line (speedup processing)
					if(is_Tagged){
						outLocator.println(line);
					}
					// Check the line
					else{

						// A line counts as a tag only if it contains "::"; the tag name is
						// compared case-insensitively.
						String[] tmpSplit = line.split("::");

						if(tmpSplit.length > 1){

							// Recuperation de la clef :
							String tag = tmpSplit[0].toUpperCase();

							if (tag.equals(TagName.toUpperCase())){
								is_Tagged = true;
								outLocator.println(TagName+":: "+TagValue);
							}
							else{
								outLocator.println(line);
							}

						}else{

							// When the end marker is reached before the tag is found, the tag is
							// inserted just before the marker so it stays inside the locator
							// section.
							if(line.toUpperCase().equals(locatorEndSection)){
								outLocator.println(TagName+":: "+TagValue);
								is_Tagged = true;
								outLocator.println(locatorEndSection);
							}
							else{
								outLocator.println(line);
							}
						}

					}
					line = bufferedReader.readLine();
				}

				// tag not found in the file: append it at the end
				if(!is_Tagged){
					outLocator.println(TagName+":: "+TagValue);
					is_Tagged = true;

				}
			}

			// Fermeture des deux fichiers
			bufferedReader.close();
			bufferedReader = null;
			fileReader.close();
			outLocator.close();
			fileReader = null;

			// Suppression de l'ancienne sauvegarde
			File backupfile =RvFileOpsWrapper.GetFile( FileName + ".bak");
			if(backupfile.exists())
				backupfile.delete();

			// Copie du fichier modifier
			File inputfile =RvFileOpsWrapper.GetFile( FileName + "." + FileExtension);
			inputfile.renameTo(backupfile);

			File outputfile =RvFileOpsWrapper.GetFile( FileName + ".tmp");
			outputfile.renameTo(inputfile);
		}
		catch(Exception ex){
			System.err.println(ex.getMessage());
			JOptionPane.showMessageDialog(null, ex.getMessage(), "Erreur lors de la mise \uFFFD jour du locator", JOptionPane.ERROR_MESSAGE);
		}
	}



	/**
	 *  transform direction from scan coordinate to spherical coordinate (panorama form)
	 * @param directionInDataSys 
	 * @param angleStart
	 * @return Points.Point2d
	 */
	public Points.Point2d getSphericalCoordinates(Vectors.Vector3d directionInDataSys, double angleStart ){
		return RvLocatorHelper.getSphericalCoordinates( directionInDataSys,  angleStart,  m_matDataToDepth);
	}

	/**
	 * function that search the equivalent pixel in all the pictures (pano and depth buffer)
	 * @param PinLocSys The Point in locator coordinates to be searched for
	 * @param panoW The width of the panoramic picture
	 * @param panoH The height of the panoramic picture
	 * @param depthW The width of the depth buffer
	 * @param depthH The height  of the depth buffer
	 * @return A pair containing a Points.Point2d for the Panoramic picture and a Points.Point2d for the depth buffer
	 */
	public Pair<Points.Point2d, Points.Point2d> getPairCoordinates(Points.Point3d PinLocSys, int panoW, int panoH, int depthW, int depthH)
	{

		// The direction is a unit vector from the locator center to the point; the same spherical
		// coordinates are then scaled to both image sizes, so the pano and depth pixels refer to
		// the same direction.
		Vectors.Vector3d directionInLocSys = RvUtilGeom.vecteurUnitaire(getCenter(), PinLocSys);
		Points.Point2d sphericalCoords =  getSphericalCoordinates(directionInLocSys, 0);

		Points.Point2d imageCoord = RvUtilPano.sphericalCoordinatesToPixelCoordinatesDouble(sphericalCoords, panoW, panoH);
		Points.Point2d depthBufferCoords = RvUtilPano.sphericalCoordinatesToPixelCoordinatesDouble(sphericalCoords, depthW, depthH);
		
		Pair<Points.Point2d, Points.Point2d> imageAndDepthCoordinates = new Pair<Points.Point2d, Points.Point2d>(imageCoord, depthBufferCoords);

		return imageAndDepthCoordinates;
	}

	/**
	 * Gets the absolute coordinates and returns the relative ones (in the locator base)
	 * @param absoluteCoord the point to transform.
	 * @return the resulting point
	 */
	public Points.Point3d getRelativeCoordinates(Points.Point3d absoluteCoord){
		return getRelativeCoordinates(absoluteCoord.x, absoluteCoord.y, absoluteCoord.z);
	}
}
