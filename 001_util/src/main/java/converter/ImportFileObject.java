/*
 * Represents one scan or panoramic image queued for import, shown as a FileTableManager row that
 * setComment and setProgress refresh. importFile turns a PTX, E57, JPG or PNG file into objects,
 * one per scan for E57, and names each locator; doAnalyzeImportFile then reads the file to fill
 * size, scanner position and comment and to refine the type. The progress field holds either a
 * conversion percentage or a non-positive ErrorType status, which the duplicate-name and
 * duplicate-position checks set or clear across a batch and a site structure. doConversion
 * dispatches to a PTX, E57 or panoramic converter, which append a row to an import log in the
 * output folder.
 */
package converter;

import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import app.site.RvTransformations;

import converter.e57.E57Converter;
import converter.pano.UltraHDImageConverter;
import converter.ptx.PTXConverter;

import io.LocSourceType;
import io.files.E57Reader;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javafx.util.Pair;

import lombok.SneakyThrows;

import notifications.NotificationsUtil;

import org.apache.commons.io.FilenameUtils;
import org.jogamp.vecmath.Vector3d;

import tasks.RvTask;

import tuples.Points;

import util.RvMemoryUtil;
import util.RvMutable;
import util.components.RvProgressBar;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.images.IRvFileExt;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.RvMessageManager;

public class ImportFileObject
{
	/**
	 * Statuses stored in the progress field; each pairs a non-positive index, which the duplicate
	 * checks compare against, with a French description.
	 */
	public enum ErrorType {
		READY			(0, "Prêt pour l'import", ""),
		ANALYSING		(-1, "En cours d'analyse", ""),
		UNDEFINED		(-2, "indéfini", ""), 
		READERROR		(-3, "Erreur à la lecture", ""), 
		MEMORYLOW		(-4, "Mémoire insufisante", ""), 
		PROCESSERROR	(-5, "Erreur lors du traitement", ""), 
		DUPLICATENAME	(-6, "Nom du locator en doublon", ""), 
		DUPLICATEPOSITION	(-7, "Position du scanner existante", "");		

		/**
		 * Placeholder values; the constructor overwrites all three for every constant.
		 */
		private int 		m_index= -2;
		private String		m_description = "";
		private String		m_iconName = "";

		private ErrorType(int index, String description, String iconName) {
			this.m_index = index;
			this.m_description = description;
			this.m_iconName = iconName;
		}
		public int getIndex() { return m_index ; }
		public String geticonName() { return "res/" + m_iconName; }
		public String getDesciption() { return m_description ; }
		@Override 
		public String toString() { return this.name(); }
	};

	/**
	 * Formats the start and end columns written by finalizeAndCloseImportLog.
	 */
	private final static SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	/**
	 * Subdivision count given to PTXConverter during analysis; convertPTXFile replaces it with one
	 * computed from the scan width.
	 */
	private final static int SUBDIV_LONG = 20;
	/**
	 * Name of the log file that is created in, then appended to, each output folder.
	 */
	private final static String logFileBaseName = "MySurveyImport.Log";

	public final static LocSourceType[] fileTypes = LocSourceType.values();
	public final static ErrorType[] errorTypes = ErrorType.values();  

	private LocSourceType	m_type 				= LocSourceType.UNDEFINED;
	private File	 		m_file 				= null;
	private String 			m_stationName 		= "";
	private int 			m_id        		= -1;
	/**
	 * Holds either an ErrorType index (0 or below) or a conversion percentage; starts as
	 * UNDEFINED, -2.
	 */
	private int     		m_progress    		= ErrorType.UNDEFINED.getIndex();
	/**
	 * Starts at -100, a value that no status or percentage takes, so the first setProgress call
	 * always refreshes the table row.
	 */
	private int				m_progressPrevious	= -100;
	private RvProgressBar	m_progressBar		= null;
	private int             m_state       		= -1;  //-1=ready for import; 0=scheduled import
	private String 			m_comment			= "";
	private PTXConverter		m_PTXconverter;
	private E57Converter 	m_E57converter;
	private String 			m_tooltip;							// Tooltip of "Info" icon
	/**
	 * -1 means no warning; analysis sets 1 when the PTX converter reports false RGB pixels.
	 */
	private int 			m_warning    		= -1;
	private int 			m_width   			= 0;    			// in Pixels
	private int 			m_height    		= 0;    			// in Pixels
	/**
	 * "x;y;z" text written by setScannerPosition, with "0;0;0" for the origin; the
	 * duplicate-position checks compare it and parse it.
	 */
	private String			m_ScannerPosition 	= "";
	private FileTableManager m_parentTable      = null;				// Live connection to its parent table, to refresh automatically
	private int 			m_rowinTable 		= -1;				// row of this in table, for refreshing

	/**
	 * The no-argument constructor leaves this at 0, which is neither of the two values.
	 */
	private int     		m_conversionState;					// -1=not converted, 1=converted

	/**
	 * Leaves the progress bar and parent table null; setProgress dereferences the bar, so
	 * setProgressBar must be called before it.
	 */
	public ImportFileObject() {
	};

	/**
	 * Records the file and its row data; converters start null, the conversion state starts at not
	 * converted, and each object gets its own orange progress bar for the table.
	 */
	public ImportFileObject(FileTableManager parentTable, File file, LocSourceType type, String stationName, int stationId, int state, String comment) {
		m_parentTable = parentTable;
		m_type = type;
		m_file = file;
		m_id = stationId;
		m_stationName = stationName;
		m_comment = comment;
		m_state = state;
		m_PTXconverter = null ;
		m_E57converter = null ;
		
		m_conversionState = -1;			//not converted

		m_progressBar = new RvProgressBar();
		m_progressBar.progressBar().setForeground(Color.orange);
	}

	public File getFile() { 
		return m_file; 
	}
	public void setFile(File f) { 
		m_file = f;
	}
	public void setDum(String s) { };

	public LocSourceType getType() {
		return m_type;
	}
	public void setType(LocSourceType i) {
		this.m_type = i ;
	}

	/**
	 * Returns the folder that contains the file, not the file's own path; the external-image
	 * lookups resolve sibling names against it.
	 */
	public Path getFilePath() { 
		if (m_file != null) {
			return (Paths.get(m_file.getParent()));
		}
		return null;
	}

	/**
	 * Base name without folder or extension, e.g. "scan01" for scan01.ptx; it is used in locator
	 * names and external-image names.
	 */
	public String getFileName() { 
		if (m_file != null) {
			return FilenameUtils.getBaseName(m_file.getName());		
		}
		else {
			return "";
		}
	}


	public IRvFileExt getExtension() { 
		if (m_file != null) {
			return new IRvFileExt.RvFileExt(m_file);
		}
		else {
			return IRvFileExt.NONE;
		}		
	}

	public String getStationName() {
		return m_stationName;
	}
	public void setStationName(String s) {
		this.m_stationName = s;
	}

	public int getId() { return this.m_id; }
	public void setId(int i) { this.m_id = i; }
	
	public String getComment() {
		return m_comment;				
	}
	public void setComment(String s) {
		this.m_comment = s;
		// Column 7 of the parent table's row shows the comment.
		if (this.m_parentTable!=null) this.m_parentTable.refreshrow(this.m_rowinTable, 7);		//Comment column

	}

	public int getState() {
		return m_state;
	}

	public void setState(int i) {
		this.m_state = i;
	}

	public String getTooltip() { return this.m_tooltip; }
	public void setTooltip(String s) { this.m_tooltip = s; }

	public int getWarning() { return this.m_warning; }
	public void setWarning(int i) { this.m_warning = i; }

	public int getWidth() { return this.m_width; }
	public void setWidth(int i) {this.m_width = i;};

	public int getHeight() { return this.m_height; }
	public void setHeight(int i) {this.m_height = i;};	

	public int getRow() { return this.m_rowinTable; }
	public void setRow(int i) {this.m_rowinTable = i;};	

	public PTXConverter getPTXConverter() { return this.m_PTXconverter; }
	public E57Converter getE57Converter() { return this.m_E57converter; }

	public RvProgressBar getProgressBar() { return this.m_progressBar; }
	public void setProgressBar(RvProgressBar rp) { this.m_progressBar = rp; } ; 

	public int getProgress() { return this.m_progress; }
	/**
	 * The bar is updated on every call, but the table row (column 5) is refreshed only when the
	 * value differs from the last one seen, which limits refreshes during frequent progress
	 * reports.
	 */
	public void setProgress(int i) { 
		this.m_progress = i; 
		this.m_progressBar.progressBar().setValue(i); 		// Update progress bar in FileTable
		if ( m_progress != this.m_progressPrevious) {		// Update progress bar in import Panel
			this.m_progressPrevious = this.m_progress;
			if (this.m_parentTable != null) this.m_parentTable.refreshrow(this.m_rowinTable, 5);		//Progress column
		};
	}

	public String get_ScannerPosition() {
		return this.m_ScannerPosition;
	}
	public void setScannerPosition(String s) { 
		this.m_ScannerPosition = s; 
	}
	public void setScannerPosition(Vector3d v) { 
		setScannerPosition(new Points.Point3d(v));
	}	
	/**
	 * Writes six decimals per axis separated by semicolons, e.g. (1.5, -2, 0.25) gives
	 * "1.500000;-2.000000;0.250000"; the exact origin becomes "0;0;0", which
	 * getStationsWithSamePosition skips.
	 */
	public void setScannerPosition(Points.Point3d p) { 
		// x;y;z are saved in Real coordinates
		String newpos = "";
		if (p.getX()==0 && p.getY()==0 && p.getZ()==0 ) {
			newpos = "0;0;0";
		}
		else {
			// A fixed locale keeps the decimal separator a dot, as the parsing in
			// getStationsWithSamePosition expects.
			newpos += String.format(Locale.ROOT, "%.6f", p.getX()) + ";";
			newpos += String.format(Locale.ROOT, "%.6f", p.getY()) + ";";
			newpos += String.format(Locale.ROOT, "%.6f", p.getZ());
		}
		this.m_ScannerPosition = newpos;
	}
	
	/**
	 * Reads the file's header or image to fill width, height, comment, scanner position and the
	 * refined type, and leaves READY or an error status in the progress field. PTX and E57 files
	 * look for an external colour image named after the file. The E57 branch casts this to
	 * ImportFileObjectE57, so E57 types need that subclass. Returns true only from the plain-image
	 * branch.
	 */
	public boolean doAnalyzeImportFile(ImportOptions options) {

		//--------------------------------------------------------------------------------------------------------------------------
		// analyser les données image et où elles sont placées
		boolean bInformWorld = false;
		// ANALYSING (-1) is set first, so the row shows analysis in progress until a final status
		// replaces it.
		this.setProgress(ErrorType.ANALYSING.getIndex());
		File file = this.getFile();
		String locTypeAsString = this.getType().toString();

		E57Converter converter2;
		
		if( locTypeAsString.startsWith(LocSourceType.PTX.toString()) ) {
			Rvlog.logger.info(  "Analyse du fichier : " + file.toString());
			
			PTXConverter converter = getPTXConverter();
			// Analysis runs only when no PTX converter is attached; otherwise the fields are kept
			// and the status goes straight to READY.
			if( converter == null ) {
				
				// Looks for <base name><suffix>.jpg, then .png, beside the scan, e.g. scan01 with
				// suffix "_rgb" tries scan01_rgb.jpg and then scan01_rgb.png; the value stays null
				// when neither exists.
				File filenameExternalImageColorRAW = null;
				if( options.bUseExternalImage ) {
					filenameExternalImageColorRAW = getFilePath().resolve(this.getFileName()+ options.externalImageSuffix + ".jpg").toFile();
					if( filenameExternalImageColorRAW!=null && !filenameExternalImageColorRAW.exists() ) {
						filenameExternalImageColorRAW = getFilePath().resolve(this.getFileName()+ options.externalImageSuffix + ".png").toFile();
					}
					if( filenameExternalImageColorRAW!=null && !filenameExternalImageColorRAW.exists() ) {
						filenameExternalImageColorRAW = null;
					}
				}
				Path outputFolder = file.toPath().getParent();
				converter = new PTXConverter(this, filenameExternalImageColorRAW, outputFolder, SUBDIV_LONG, 0.0);
				// Pixel type 10 is recorded as grey-only PTXBW; a maximum intensity of 0 is
				// replaced by 1, with a comment, so the maximum is never zero.
				if (converter.m_pixelType == 10) {
					if (converter.m_intensityMax == 0) {
						this.setComment("intensité max inconnue");
						converter.m_intensityMax  = 1;
					}
					this.setType(LocSourceType.PTXBW);		//Set real import type
				}
				else if (converter.m_pixelType == 1) {
					this.setType(LocSourceType.PTXRGBBW);		//Set real import type
				}
				
				if (converter.m_pixelTypeFalseRGB) { 
					this.setWarning(1);			//Set warning icon #1
				}
				//Build the comment
				StringBuilder comment = new StringBuilder();
				// The comment starts with "< Image couleur externe;" when the external image
				// matches the scan size, or gives the expected width x height otherwise; without
				// an external image nothing is added.
				if (converter.m_filenameExternalImageColorRAWDimension != null) {
					if ((converter.m_filenameExternalImageColorRAWDimension.height == converter.m_originSize.height) && (converter.m_filenameExternalImageColorRAWDimension.width == converter.m_originSize.width)) {
						comment.append("< Image couleur externe;");		
					}
					else {
						comment.append("! Image externe: Taille attendue " + converter.m_originSize.width + "x" + converter.m_originSize.height);		
					}
				}
				if (converter.m_bInverted_RowsDetected == true) {
					comment.append("Verticalement inversé;" );
				}
				if (converter.m_bCorrectedCorruptedLine11 == true) {
					comment.append("ligne 11 corrigée;" );
				}
				this.setComment(comment.toString());
				
				this.setWidth(converter.m_originSize.width);
				this.setHeight(converter.m_originSize.height);
				this.setScannerPosition(converter.get_scannerPosition());							
			}

			this.setProgress(ErrorType.READY.getIndex());
		}

		else if (locTypeAsString.startsWith(LocSourceType.E57.toString())) {
			//Set resolution
			ImportFileObjectE57 fileObjectE57 = (ImportFileObjectE57)this;
			File filenameExternalImageColorRAW = null;

			if( options.bUseExternalImage ) {
				filenameExternalImageColorRAW = getFilePath().resolve(this.getFileName()+ options.externalImageSuffix + ".jpg").toFile();
				if( filenameExternalImageColorRAW!=null && !filenameExternalImageColorRAW.exists() ) {
					filenameExternalImageColorRAW = getFilePath().resolve(this.getFileName()+ options.externalImageSuffix + ".png").toFile();
				}
				if( filenameExternalImageColorRAW!=null && !filenameExternalImageColorRAW.exists() ) {
					filenameExternalImageColorRAW = null;
				}
			}
			// The converter exposes the scan prototype, whose fields give the channels, size and
			// pose used below.
			converter2 = new E57Converter(fileObjectE57, filenameExternalImageColorRAW, options);

			E57Reader.PointsPrototype proto = converter2.get_pointProto();
			Rvlog.logger.info("Analyse du scan : " + this.getFileName() + " | " + proto.getScanName() + " (guid= " + proto.getScanGuid() + " )");
			// Channels decide the type in this order: colour plus intensity gives E57RGBBW,
			// intensity alone gives E57BW, colour alone gives E57RGB, and anything else gives
			// UNDEFINED. This replaces the provisional E57RGBBW set by importFile.
			if (proto.hasValuesForName("colorRed") 			&&  
					proto.hasValuesForName("colorGreen") 	&&	
					proto.hasValuesForName("colorBlue") 		&&
					proto.hasValuesForName("intensity") ) {				
				this.setType(LocSourceType.E57RGBBW);
			}
			else if (proto.hasValuesForName("intensity")) {
				this.setType(LocSourceType.E57BW);
			}
			else if (proto.hasValuesForName("colorRed") 		&&  
					proto.hasValuesForName("colorGreen") 	&&	
					proto.hasValuesForName("colorBlue") ) {
				this.setType(LocSourceType.E57RGB);
			}			
			else {
				this.setType(LocSourceType.UNDEFINED);
			}

			//Build the comment
			StringBuilder comment = new StringBuilder();
			if (converter2.m_filenameExternalImageColorRAWDimension != null) {
				// Prototype rows are compared with the image height and columns with its width.
				if ((converter2.m_filenameExternalImageColorRAWDimension.height == proto.getNbRow()) && (converter2.m_filenameExternalImageColorRAWDimension.width == proto.getNbCol())) {
					comment.append("< Image couleur externe;");		
				}
				else {
					comment.append("! Image externe: Taille attendue " + proto.getNbCol() + "x" + proto.getNbRow());		
				}
			}
			this.setProgress(ErrorType.READY.getIndex());
			this.setComment(comment.toString());
			this.setWidth(proto.getNbCol());
			this.setHeight(proto.getNbRow());
			// The scan's translation becomes the scanner position that the duplicate-position
			// check uses.
			this.setScannerPosition(proto.getTranslation());	
		}
		else {
			//analyse image
			Dimension imageSize = RvUtilImage.getImageSize(file);
			if ( imageSize == null) {
				this.setProgress(ErrorType.READERROR.getIndex());
			}
			else {
				this.setWidth(imageSize.width);
				this.setHeight(imageSize.height);

				// The estimated need is the JPEG occupation times 1.3 times 4 images held at once,
				// e.g. 200 MB gives 200*1.3*4 = 1040 MB; above the JVM's available memory the
				// status becomes MEMORYLOW.
				long availableMemory = RvMemoryUtil.get_JVMAvailableMemoryInMegabytes();
				long imageMemoryOccupation = RvMemoryUtil.get_JpegMemoryOccupationinMegabytes(imageSize);
				float imageMemoryFactor  = 1.3f;
				int imageUseTime = 4;			//4 images in memory
				long expectedMemoryUsag   = (long)(imageMemoryOccupation*imageMemoryFactor * imageUseTime);
				Rvlog.logger.info("Expected image mem (mb) : " + expectedMemoryUsag);
				Rvlog.logger.info("available memory (mb)   : " + availableMemory);
				if ( expectedMemoryUsag > availableMemory) {
					this.setComment("Mémoire nécessaire : " + expectedMemoryUsag + " Mo. 'Java' dipose actuellement de " + availableMemory + " Mo");
					this.setProgress(ErrorType.MEMORYLOW.getIndex());
				}
				else if (imageSize.width == (2*imageSize.height)) {
					this.setProgress(ErrorType.READY.getIndex());
				}
				else {
					this.setProgress(ErrorType.READERROR.getIndex());
					this.setComment("Non Equi-Rectangulaire !");
				}
			}
			// Only this branch reports true to the caller.
			bInformWorld = true;							
		}	
		return bInformWorld;
	}

	/**
	 * Joins up to four parts: the file base name, then "_" plus the scan name and "_" plus the
	 * GUID for E57 files, then "_ID" plus the padded id. Parts not requested stay "_" and are
	 * dropped, and a leading "_" is trimmed. E.g. scan01, scan "Scan 1" and id 7, with file name,
	 * scan name and MSID requested, give "scan01_Scan 1_ID007", or "scan01_Scan1_ID007" with
	 * spaces removed. The result also becomes this object's station name and id.
	 */
	public String computeLocatorName(int id, boolean includeScanName, boolean includeGuid, boolean includeFileName,
			boolean includeMSID, boolean replaceDots, boolean removeSpaces)
	{

		String loc1 = "";
		String loc2 = "_";
		String loc3 = "_";
		String loc4 = "_";

		// E57 objects must be ImportFileObjectE57 for the cast; PTX and JPG files add no
		// scan-specific parts.
		if (RvUtilFormat.EXT_E57.equals(getExtension())) {
			ImportFileObjectE57 foE57 = (ImportFileObjectE57)this;
			E57Reader.PointsPrototype pointProto = foE57.getPointProto();			// get the current scan prototype
			if (includeScanName) loc2 += pointProto.getScanName();
			if (includeGuid)     loc3 += pointProto.getScanGuid();
		}
		else if (RvUtilFormat.EXT_PTX.equals(getExtension())) {
		}
		else if (ImageFileExt.JPG.equals(getExtension())) {
		}

		if (includeFileName) loc1 = this.getFileName();
		if (includeMSID)	 loc4 += getCalculatedID(id);

		// A part left at its "_" seed was not requested; loc1 starts empty, so its test changes
		// only a base name that is literally "_".
		if (loc1.equals("_")) { loc1 = ""; }
		if (loc2.equals("_")) { loc2 = ""; }
		if (loc3.equals("_")) { loc3 = ""; }
		if (loc4.equals("_")) { loc4 = ""; }

		String locname = loc1 + loc2 + loc3 + loc4;


		// Without a file name, the first kept part carries the leading separator, e.g. "_ID007"
		// becomes "ID007".
		if( locname.startsWith("_") ) {
			locname = locname.substring(1);
		}
		// Applied after assembly, so dots and spaces in both scan names and file names are
		// affected.
		if( replaceDots ) {
			locname = locname.replace(".", "-");
		}
		if( removeSpaces ) {
			locname = locname.replace(" ", "");
		}
		this.setId(id);
		this.setStationName(locname);
		return locname;
	}

	/**
	 * E.g. 7 gives "ID007", 42 gives "ID042", and 1234 keeps all its digits as "ID1234".
	 */
	private static String getCalculatedID(int id) {

		//	Zero-pads the id to three digits, prefixed with "ID"
		String istr = String.valueOf(id);
		// A new char array is filled with NUL characters, which the next line turns into one '0'
		// per missing digit.
		String t = new String(new char[Math.max(0, 3-istr.length())]);
		String padded = t.replace('\0', '0') + istr;
		padded = "ID" + padded;
		return padded;
	}

	/**
	 * Marks the object scheduled (state 0) with progress 1, runs the converter chosen by the
	 * type's prefix, and always ends the task at 100 percent, whether or not the conversion
	 * succeeded. PTX and E57 converters set the conversion state themselves; for panoramas it is
	 * set here from the returned flag. Other types do nothing.
	 */
	public void doConversion(Path outputfolder, String scanProducer, ImportOptions options, boolean rowtransform, RvTask task) {
		this.setState(0);
		float progress = 0.0f;
		if( task!=null ) task.getNotif().setPercent(progress);
		this.setProgress(1);

		if (this.getType().toString().startsWith(LocSourceType.PTX.toString())) {
			ImportFileObject.convertPTXFile(this, outputfolder, scanProducer, options, rowtransform, task);
		}
		else if (this.getType().toString().startsWith(LocSourceType.E57.toString())) {
			// An E57 type on a plain ImportFileObject is only logged, because the E57 converter
			// needs the subclass's scan prototype.
			if( this instanceof ImportFileObjectE57 ) {
				ImportFileObjectE57 currFileObj = (ImportFileObjectE57)this;
				ImportFileObject.convertE57File(currFileObj, outputfolder, scanProducer, options, task);


			}
			else {
				Rvlog.logger.info("Warning! Le fichier courant aurait dû être un E57 : " + this.getFileName());
			}

		} 
		else if (this.getType().toString().startsWith(LocSourceType.PANO.toString())) {
			Rvlog.logger.info(  "Importing Photo: " + this.getFileName() + " -> " + this.getStationName()  );
			if (ImportFileObject.convertPANORAMICImage(this, outputfolder, scanProducer, options, task)) {
				this.setConversionState(1);
			}
		} //else error
		if( task!=null ) task.getNotif().setPercent(100.0f);
	}


	/**
	 * Builds a PTXConverter for the file, sizes its subdivision from the scan width, copies the
	 * import options onto it, and runs either the inverted-row transform or the normal conversion.
	 * Success is read from the converter's locator flag; it sets the conversion state and may
	 * delete the source file. Every exception ends in a log entry, and nothing is rethrown to
	 * doConversion.
	 */
	private static void convertPTXFile(ImportFileObject fileObject, Path outputfolder, String ScanProducer, ImportOptions options, boolean rowtransform, RvTask task) {
		try {
			PTXConverter converter = null ;
			boolean bInvert = false;

			RvMemoryUtil.printJVMMemoryInformations(true);
			Rvlog.logger.info("-----------------------------------------------------");
			Rvlog.logger.info(  "Importing PTX cloud: " + fileObject.getFileName() + " -> " + fileObject.getStationName()  );
			PrintWriter outLogFile = null ;
			long startTime = Calendar.getInstance().getTimeInMillis();

			//Compute the associated JPG or PNG
			File filenameExternalImageColorRAW = null;
			if( options.bUseExternalImage ) {
				filenameExternalImageColorRAW = fileObject.getFilePath().resolve(fileObject.getFileName()+ options.externalImageSuffix + ".jpg").toFile();
				if( filenameExternalImageColorRAW!=null && !filenameExternalImageColorRAW.exists() ) {
					filenameExternalImageColorRAW = fileObject.getFilePath().resolve(fileObject.getFileName()+ options.externalImageSuffix + ".png").toFile();
				}
				if( filenameExternalImageColorRAW!=null && !filenameExternalImageColorRAW.exists() ) {
					filenameExternalImageColorRAW = null;
				}
			}

			//define the converter
			Boolean bImageInSamefolder = false;
			// With the flag false, output goes directly to outputfolder rather than to a
			// Java-Panoramics subfolder.
			Path outputPath = bImageInSamefolder? outputfolder.resolve("Java-Panoramics"):outputfolder;
			converter = new PTXConverter(fileObject, filenameExternalImageColorRAW, outputPath, SUBDIV_LONG, options.externalImageRotationAngle);
			int subdivLong_computed = 0;

			//Define resolution for better display			assume 512>>>tailleBloc ; 

			int imWidth = converter.m_originSize.width;
			// The width divided by (512 minus the margin), rounded, and at least 1, e.g. a
			// 10000-pixel-wide scan with a margin of 12 gives 10000/500 = 20, a 240-pixel one 1.
			subdivLong_computed = Math.max(1, Math.round(imWidth / (512f - PTXConverter.m_imageMargin)));

			// Odd counts are raised by one, e.g. 21 becomes 22, so the subdivision count is always
			// even.
			if( subdivLong_computed%2!=0 ) subdivLong_computed+=1;


			// Replaces the SUBDIV_LONG value given to the constructor.
			converter.m_subdivLong = subdivLong_computed;
			converter.m_bCreateOnlyLocator = options.bgenerateOnlyLocator;
			converter.m_bcreateDepthBuffer = options.bgenerateDepthImage;
			converter.m_bFillBlankPixels = options.bFillBlankPixels;				// corriger les pixels noirs liés aux trous intra-mesh
			converter.m_badjusthistogram = options.badjusthistogram;			// Adjust panoramic images greyscale histogram
			converter.m_bFillPixelsFromNeighbors = options.bFillPixelsFromNeighbors;	// corriger les pixels noirs liés aux trous a la limite entre les mesh = Fills black pixels (holes) in panoramas
			converter.m_bcreateThumbnails = options.bgenerateThumbnails;        // Create thumbnails
			converter.m_thumbnailsWidth = options.thumbnailWidth;
			converter.m_bcreateRAWimage = options.bgenerateRAWimage;				// Create RAW image
			converter.m_forcetoGrayscale = options.bforceGrayscale;
			converter.m_UseRGBforIntensity = options.bUseRGBforIntensity;
			converter.m_colorWhenNoGreyInfo = options.colorWhenNoGreyInfo;		// Panoramic color when grey info not available

			// The inverted header flag is only logged here.
			bInvert = converter.m_bInverted_ColandRowinHeader;
			if( bInvert ) Rvlog.logger.info("PTX has inverted lines & columns");			
			try {
				outLogFile = getImportLog(outputfolder);
				// rowtransform selects the inverted-row transform instead of the normal
				// conversion.
				if (rowtransform) {
					converter.transformPTX_InvertedRow(task, null);
				}
				else {
					converter.convertFromPTX(task, null);
				}
				// The source file is deleted only after the locator files exist and only when the
				// option asks for it; a failed delete is not reported.
				if(converter.m_bSuccesfullyCreatedLocatorFile) {			//conversion ok. Locator files are creates
					fileObject.setConversionState(1);
					fileObject.setComment("Traitement terminé.");	
					if( options.bdeleteFileAfterImport ) {
						if( fileObject.getFile().exists() && fileObject.getFile().delete() ) {
							Rvlog.logger.info("File deleted " + fileObject.getFile().toString());
						}
					}
				}
				else {
					fileObject.setComment("Erreur lors du traitement !");
				}
				// Writes the log row and closes the writer; the finally block closes it as well
				// when an IOException skips this line.
				finalizeAndCloseImportLog(fileObject, fileObject.getStationName(), startTime, outLogFile);
				converter = null;
			} catch (IOException e) {
				fileObject.setComment("Erreur lors du traitement !");
				Rvlog.logger.error("Error in convertion :" + e.getMessage());
			} finally {
				if (outLogFile != null) {
					outLogFile.close();
				}
			}		
		} catch (Exception e) {
			// Other exceptions, including those raised while building the converter, are only
			// logged.
			Rvlog.logger.info("Exception in thread  : " + Rvlog.toString(e));
		}
	}



	public int getConversionState() {
		return this.m_conversionState;
	}
	/**
	 * Protected so that subclasses and the conversion paths can mark success; this class only ever
	 * writes 1 (converted).
	 */
	protected void setConversionState(int i) {
		this.m_conversionState = i;
	}

	@SneakyThrows
	private static void convertE57File(ImportFileObjectE57 fileObject, Path outputfolder, String scanProducer, ImportOptions options,  RvTask task) {

		RvMemoryUtil.printJVMMemoryInformations(true);
		Rvlog.logger.info("---------------------------------------------------------------------------------");
		String scanName = fileObject.getFileName() + "|" + fileObject.getPointProto().getScanName() + "|" + fileObject.getPointProto().getScanGuid();
		Rvlog.logger.info("Importing E57 cloud: " + scanName + " -> " + fileObject.getStationName() );

		long startTime = Calendar.getInstance().getTimeInMillis();

		File filenameExternalImageColorRAW = null;
		if( options.bUseExternalImage ) {
			filenameExternalImageColorRAW = fileObject.getFilePath().resolve(fileObject.getFileName()+ options.externalImageSuffix + ".jpg").toFile();
			if( filenameExternalImageColorRAW!=null && !filenameExternalImageColorRAW.exists() ) {
				filenameExternalImageColorRAW = fileObject.getFilePath().resolve(fileObject.getFileName()+ options.externalImageSuffix + ".png").toFile();
			}
			if( filenameExternalImageColorRAW!=null && !filenameExternalImageColorRAW.exists() ) {
				filenameExternalImageColorRAW = null;
			}
		}

		E57Converter converter = new E57Converter(fileObject, filenameExternalImageColorRAW, options);

		// Converts a fraction into a capped percentage, e.g. 0.457 gives 45 and 1.02 gives 100.
		Consumer<Double> progressReporter = (progressRepLocal)-> {
			int pg =  (int) ( (progressRepLocal) * 100.0);
			if( pg > 100) pg = 100;
			fileObject.setProgress(pg);

			if(task!=null ) {
				task.getNotif().setPercent(pg);			
			}
		};

		converter.m_bCreateOnlyLocator = options.bgenerateOnlyLocator;
		converter.m_bFillBlankPixels = options.bFillBlankPixels;				// corriger les pixels noirs liés aux trous intra-mesh
		converter.m_badjusthistogram = options.badjusthistogram;			// Adjust panoramic images greyscale histogram
		converter.m_bFillPixelsFromNeighbors = options.bFillPixelsFromNeighbors;	// corriger les pixels noirs liés aux trous a la limite entre les mesh = Fills black pixels (holes) in panoramas
		converter.m_bcreateThumbnails = options.bgenerateThumbnails;        // Create thumbnails
		converter.m_thumbnailsWidth = options.thumbnailWidth;
		converter.m_bcreateRAWimage = options.bgenerateRAWimage;				// Create RAW image
		converter.m_forcetoGrayscale = options.bforceGrayscale;
		converter.m_useRGBforIntensity = options.bUseRGBforIntensity;
		converter.m_colorWhenNoGreyInfo = options.colorWhenNoGreyInfo;		// Panoramic color when grey info not available

		// E57-only options that the PTX converter does not receive.
		converter.m_ConsiderBadE57File = options.bConsiderBadE57File;
		converter.m_bMustOffsetRows = options.bOffsetRowsinE57becauseOfNormals;

		converter.m_outputImageWidth = options.outputImageWidth;

		
		//----------------------Define resolution for better display--------------------------------------------------
		// assumes 512>>>tailleBloc ; 
		int subdivLong_computed = 0;
		int imWidth = converter.get_pointProto().getNbCol();
		// Same rule as for PTX: the column count divided by (512 minus the margin), rounded, at
		// least 1, then rounded up to an even number.
		subdivLong_computed = Math.max(1, Math.round(imWidth / (512f-PTXConverter.m_imageMargin)));

		if( subdivLong_computed%2!=0 ) subdivLong_computed+=1;
		
			
		// try-with-resources closes the log even when convert throws; on the normal path
		// finalizeAndCloseImportLog closes it too.
		try (PrintWriter outLogFile = getImportLog(outputfolder);) {
			// run the conversion
			converter.convert(outputfolder, subdivLong_computed, progressReporter);
			
			// process final log
			finalizeAndCloseImportLog(fileObject, scanName, startTime, outLogFile);
			
			// check error messages
			RvMessageManager messageMgr = converter.get_messageMgr();
			// Any non-empty ERROR text leaves the object unconverted with PROCESSERROR shown; the
			// log row has already been written by then.
			String errorLogsStr = messageMgr.getMessagesAsString(NotificationsUtil.MessType.ERROR.getKey());
			if( errorLogsStr!=null && !errorLogsStr.equals("")) {
				// warns about the errors
				fileObject.setProgress(ErrorType.PROCESSERROR.getIndex());
			}
			else {
				fileObject.setConversionState(1);
			}
			converter = null;
		} catch (IOException e) {
			fileObject.setComment("Erreur lors du traitement !");
			Rvlog.logger.error("Error in convertion :" + e.getMessage());
		} 
	}



	/**
	 * Runs the ultra-HD panorama converter with the block and small-image options and returns its
	 * result; any exception gives false. The log row is written only when processing returns
	 * normally.
	 */
	private static boolean convertPANORAMICImage(ImportFileObject fileObject, Path outputfolder, String ScanProducer, ImportOptions options,  RvTask task) {

		boolean bSuccess = false;
		try {

			RvMemoryUtil.printJVMMemoryInformations(true);
			Rvlog.logger.info("-----------------------------------------------------");
			Rvlog.logger.info(  "Importing image: " + fileObject.getFileName()  );
			long startTime = Calendar.getInstance().getTimeInMillis();
			UltraHDImageConverter converter = new UltraHDImageConverter(fileObject, outputfolder);
			PrintWriter outLogFile = null ;

			outLogFile = getImportLog(outputfolder);



			// Reports 2 percent before the long processing starts.
			if( task!=null) task.getNotif().setPercent(2);
			converter.p_bgenerateBlocks = options.bgenerateBlocks;
			converter.p_GeneratesmallImage = options.bgenerateSmallPanoramic;
			converter.p_smallImageWidth = options.SmallPanoramicWidth;
			converter.p_ScanProducer = ScanProducer;
			converter.imageWidthlimitforDezoom = options.maxImageWidthForZ;
			bSuccess = converter.processPanoramicHDImage(task);


			finalizeAndCloseImportLog(fileObject, fileObject.getFileName(), startTime, outLogFile);
			return bSuccess;
		} catch (Exception e) {
			Rvlog.logger.error("Error : Thread  interrupted : {}", Rvlog.toString(e));
			return false;
		}
	}


	/**
	 * Opens the log in append mode and writes the column header only when the file does not exist
	 * yet. The caller owns the writer and must close it, as finalizeAndCloseImportLog does.
	 */
	public static PrintWriter getImportLog(Path outputfolder) throws IOException {

		String header = "";
		File f = outputfolder.resolve(logFileBaseName).toFile();
		if( !f.exists() ) {
			header  = "Started at\tended at\tstation\tID\ttype\toriginScan\tsize\tprocesserror\ttimespan";
		}


		// The flush writes the header to disk at once, before any conversion work starts.
		PrintWriter outLogFile = new PrintWriter(new FileWriter( f, true));
		if( !header.equals("")) outLogFile.println(header);
		outLogFile.flush();
		return outLogFile;
	}


	/**
	 * Logs the elapsed time and, when a writer is given, writes one tab-separated row with start,
	 * end, station, id, type, scan name and size, then closes the writer. Without an import object
	 * only the duration is written.
	 */
	private static void finalizeAndCloseImportLog(ImportFileObject fo, String scanName, long startTime, PrintWriter outLogFile) {
		//-----------------------------------------------------------------------------------------------------------------------
		//-----------------------------------------------------------------------------------------------------------------------			
		long stop = Calendar.getInstance().getTimeInMillis();		
		Date startDate = new Date(startTime);
		String startDateStr = shortDateTimeFormat.format(startDate);

		Date endDate = new Date(stop);
		String endDateStr = shortDateTimeFormat.format(endDate);

		// the span is split into hours, minutes and seconds
		long span = (stop-startTime) / 1000;
		// E.g. 3 725 000 ms gives a span of 3725 s: 3725/3600 = 1 hour, (3725/60)%60 = 2 minutes
		// and 3725%60 = 5 seconds, printed as "1:02:05".
		String timeAsString = String.format("%d:%02d:%02d", span / 3600, (span / 60) % 60, span % 60);
		Rvlog.logger.info("Finished in " + timeAsString + ": "+ scanName);
		if( outLogFile!=null ) {
			if( fo!=null ) {
				outLogFile.println(startDateStr  + "\t" + endDateStr  + "\t" + fo.getStationName() + "\t" + fo.getId() + "\t" + fo.getType() + "\t" + scanName + "\t" + fo.getWidth() + "x" + fo.getHeight() + "\t" + timeAsString + "\t" );
			}
			else {
				outLogFile.println(timeAsString+ "\t" );
			}
			outLogFile.close();
		}
	}


	/**
	 * 
	 * @param file
	 * @param stationID - increments the station ID for each imported file
	 * @param options
	 * @param fileTableManager
	 * @param includeScanName
	 * @param includeGuid
	 * @param includeFileName
	 * @param includeMSID
	 * @param replaceDots
	 * @param removeSpaces
	 * @return a list of {@link ImportFileObject}s imported from the given file..
	 * Several fileObjects can be imported from an E57 file...
	 */
	public static List<ImportFileObject> importFile(File file, RvMutable.Int stationID, ImportOptions options,
			FileTableManager fileTableManager, boolean includeScanName, boolean includeGuid, boolean includeFileName,
			boolean includeMSID, boolean replaceDots, boolean removeSpaces) 
	{

		// Returns null for a missing file or for an extension other than PTX, JPG, PNG or E57
		// (case-insensitive). Each object is built with the counter's current value; the counter
		// is then incremented, and the new value names the locator and becomes its id. E.g. a
		// counter at 5 gives id 6 and "ID006", and leaves the counter at 6.
		if( file==null || !file.exists() ) 
			return null;

		String fileName = FilenameUtils.getBaseName( file.getName() );
		String fileExtension = FilenameUtils.getExtension( file.getName() );

		LocSourceType fileType = LocSourceType.UNDEFINED;
		if (fileExtension.equalsIgnoreCase("PTX")) fileType = LocSourceType.PTX;
		if (fileExtension.equalsIgnoreCase("JPG")) fileType = LocSourceType.PANO;
		if (fileExtension.equalsIgnoreCase("PNG")) fileType = LocSourceType.PANO;
		// E57 starts as E57RGBBW; doAnalyzeImportFile refines it from the scan's channels.
		if (fileExtension.equalsIgnoreCase("E57")) fileType = LocSourceType.E57RGBBW;

		if( fileType==LocSourceType.UNDEFINED )
			return null;

		ImportFileObject fileObject;
		List<ImportFileObject> listIFOs = new ArrayList<>();


		//set station name
		String stationName = fileName;
				
		//	Importer le fichier
		//-----------------------------------------------------------------------------------------------------------------------------
		if (fileType==LocSourceType.E57RGBBW) {
			
			// The same flag is passed to the reader and to each E57 object.
			boolean saveE57HeaderASXmlFile = options.bSaveE57HeaderASXmlFile;
			E57Reader	m_reader = E57Reader.initReader(file, saveE57HeaderASXmlFile); //init Reader and parse header
			if (m_reader == null) {		// header unreadable: one row for the file, shown as a read error
				fileObject = new ImportFileObject(fileTableManager, file, fileType, stationName, stationID.get(), -1, "");
				fileObject.m_progress = ErrorType.READERROR.getIndex();		// not yet in the table: no row to refresh
				listIFOs.add(fileObject);
				return listIFOs;
			}
			Collection<E57Reader.PointsPrototype> allPointsProto = m_reader.getAllPointsProto();
			for (E57Reader.PointsPrototype proto : allPointsProto) {
				// One object per scan prototype; all share the file and the base-name station name
				// until computeLocatorName renames them.
				fileObject = new ImportFileObjectE57(fileTableManager, file, proto.getScanName(), stationName, stationID.get(), saveE57HeaderASXmlFile);
				stationID.increment();
				fileObject.computeLocatorName(stationID.get(), includeScanName, includeGuid, includeFileName, includeMSID, replaceDots, removeSpaces);
				listIFOs.add(fileObject);
			}
		}
		else {
			fileObject = new ImportFileObject(fileTableManager, file, fileType, stationName, stationID.get(), -1, "");
			stationID.increment();
			fileObject.computeLocatorName(stationID.get(), includeScanName, includeGuid, includeFileName, includeMSID, replaceDots, removeSpaces);
			listIFOs.add(fileObject);
		}
		return listIFOs;
	}

	

	/**
	 * Matches names case-insensitively and skips this object by identity. The key list holds other
	 * batch objects with the same name, and the value list holds POV nodes under the site
	 * structure's operational root. Returns null only when this object's name is null.
	 */
	public Pair<List<ImportFileObject>, List<RvSiteStructurePov>> getStationsWithSameName(List<ImportFileObject> fileObjects,
			RvSiteStructure siteStructure) 
	{
		String searchName = this.getStationName();
		if( searchName==null ) return null;
		
		Pair<List<ImportFileObject>, List<RvSiteStructurePov>> results = new Pair<>(new ArrayList<>(), new ArrayList<>());

		//Find the ImportFiles with duplicate names
		if( !RvUtil.isNullOrEmpty(fileObjects) ) {
			for (ImportFileObject fo : fileObjects) {
				if (fo==this)									continue;
				if (!searchName.equalsIgnoreCase(fo.getStationName())) continue;	//different name
				results.getKey().add(fo);
			}			
		}
		
		//Find the scanners that already has this name
		if (siteStructure!=null) {
			
			RvSiteStructureNode root = siteStructure.operationalRoot();
			
			// The callback returns true for each node and only collects matches.
			root.forAllPOVNodesRecursive(povNode -> {
				if (searchName.equalsIgnoreCase(povNode.name())) {
					results.getValue().add(povNode);
				}
				return true;
			});
		}
		return results;
	}
	
	/**
	 * For each object, finds same-name objects in the batch and in the site. Unique objects lose a
	 * DUPLICATENAME status (back to READY) while other statuses stay; duplicates set DUPLICATENAME
	 * on themselves and on their batch matches, replacing any earlier status. Returns every object
	 * that has a match, so both members of a batch pair appear. The cost grows with the square of
	 * the batch size.
	 */
	public static List<ImportFileObject> checkDuplicateLocatorNames( List<ImportFileObject> fileObjects, RvSiteStructure siteStructure) 
	{
		List<ImportFileObject> fileObjectsWithDuplicateNames = new ArrayList<> ();

		for (ImportFileObject searchedFileObject : fileObjects) {

			Pair<List<ImportFileObject>, List<RvSiteStructurePov>> results = searchedFileObject.getStationsWithSameName(fileObjects, siteStructure);
			List<ImportFileObject> IFOsSameName = (results!=null ? results.getKey()   : null);
			List<RvSiteStructurePov> POVsSameName = (results!=null ? results.getValue() : null);
			
			//No similar name found in imported files nor in the site structure
			if (RvUtil.isNullOrEmpty(IFOsSameName) && RvUtil.isNullOrEmpty(POVsSameName)){		
				// Only a duplicate status is cleared, so read or memory errors remain after a
				// rename.
				if( searchedFileObject.getProgress() == ErrorType.DUPLICATENAME.getIndex() ) {
					searchedFileObject.setProgress(ErrorType.READY.getIndex() );
				}
				continue;							//unique station name
			}
			
			//Duplicate name found !
			fileObjectsWithDuplicateNames.add(searchedFileObject);

			// Skips setProgress when the status is already set.
			if( searchedFileObject.getProgress() != ErrorType.DUPLICATENAME.getIndex() ){
				searchedFileObject.setProgress(ErrorType.DUPLICATENAME.getIndex());
			}
			

			// Reaching this loop means results was non-null, so this list exists; it may be empty
			// when only the site has the name.
			for (ImportFileObject fo : IFOsSameName) {
				if( fo.getProgress() != ErrorType.DUPLICATENAME.getIndex() ){
					fo.setProgress(ErrorType.DUPLICATENAME.getIndex());;
				}
			}
						
		}
		return fileObjectsWithDuplicateNames;
	}
	
	/**
	 * Returns null for the origin "0;0;0". Batch matches need identical position text. Site
	 * matches parse the text back to real coordinates, convert them to motor coordinates and
	 * accept POV centres closer than 0.1. A parse or traversal error is logged, and the site list
	 * keeps whatever was found before it.
	 */
	public Pair<List<ImportFileObject>, List<RvSiteStructurePov>> getStationsWithSamePosition(List<ImportFileObject> fileObjects,
			RvSiteStructure siteStructure)
	{
		String scannerPos = this.get_ScannerPosition();
		if (scannerPos.equals("0;0;0")) return null;
		
		Pair<List<ImportFileObject>, List<RvSiteStructurePov>> results = new Pair<>(new ArrayList<>(), new ArrayList<>());
		//Find the ImportFiles with duplicate positions
		if( !RvUtil.isNullOrEmpty(fileObjects) ) {
			for (ImportFileObject fo : fileObjects) {
				if (fo==this)									continue;
				// For positions written by setScannerPosition(Point3d), both sides use the same
				// six-decimal format, so equal text means the coordinates agree to six decimals.
				if (!scannerPos.equalsIgnoreCase(fo.get_ScannerPosition())) continue;	//different position
				results.getKey().add(fo);
			}			
		}
		
		//Find the scanners that already are at this position
		if (siteStructure!=null) {
			// Threshold compared with distances in motor coordinates, because POV centres are
			// measured after realToMotor.
			double tolerance = 0.1;
			
			try {
				String[] splitStr = scannerPos.split(";");
				double xReal = Double.parseDouble(splitStr[0].trim());
				double yReal = Double.parseDouble(splitStr[1].trim());
				double zReal = Double.parseDouble(splitStr[2].trim());
				
				Points.Point3d scannerPosMotor = RvTransformations.realToMotor(xReal, yReal, zReal);
				
				RvSiteStructureNode root = siteStructure.operationalRoot();
				
				root.forAllPOVNodesRecursive(povNode -> {
					double d = RvUtilGeom.distance(povNode.getCenter(), scannerPosMotor);

					if (d < tolerance) {
						results.getValue().add(povNode);
					}
					return true;
				});
			} catch (Exception e) {
				Rvlog.logger.error("error in getStationsWithSamePosition");
				Rvlog.logger.error(Rvlog.toString(e));
			}
			
		}
		return results;
	}
	
	/**
	 * Same flow as checkDuplicateLocatorNames, using DUPLICATEPOSITION: unique objects drop only
	 * that status, and duplicates flag themselves and their batch matches. Objects at the origin
	 * get null results and count as unique.
	 */
	public static List<ImportFileObject> checkDuplicateLocatorPositions( List<ImportFileObject> fileObjects, RvSiteStructure siteStructure) 
	{
		//check locators from imported files
		List<ImportFileObject> fileObjectsWithDuplicatePositions = new ArrayList<> ();
		
		for (ImportFileObject searchedFileObject : fileObjects) {

			Pair<List<ImportFileObject>, List<RvSiteStructurePov>> results = searchedFileObject.getStationsWithSamePosition(fileObjects, siteStructure);
			List<ImportFileObject> IFOsSamePosition = (results!=null ? results.getKey()   : null);
			List<RvSiteStructurePov> POVsSamePosition = (results!=null ? results.getValue() : null);
			
			//No similar position found in imported files nor in the site structure
			if (RvUtil.isNullOrEmpty(IFOsSamePosition) && RvUtil.isNullOrEmpty(POVsSamePosition)){		
				if( searchedFileObject.getProgress() == ErrorType.DUPLICATEPOSITION.getIndex() ) {
					searchedFileObject.setProgress(ErrorType.READY.getIndex() );
				}
				continue;							//unique position
			}
			
			//Duplicate position found !
			fileObjectsWithDuplicatePositions.add(searchedFileObject);

			if( searchedFileObject.getProgress() != ErrorType.DUPLICATEPOSITION.getIndex() ){
				searchedFileObject.setProgress(ErrorType.DUPLICATEPOSITION.getIndex());
			}
			

			// Non-null here for the same reason as in the name check; matches found only in the
			// site leave it empty.
			for (ImportFileObject fo : IFOsSamePosition) {
				if( fo.getProgress() != ErrorType.DUPLICATEPOSITION.getIndex() ){
					fo.setProgress(ErrorType.DUPLICATEPOSITION.getIndex());;
				}
			}
						
		}
		
		return fileObjectsWithDuplicatePositions;
	}
	
}
