package converter.e57;

import converter.ImportFileObject;
import converter.ImportFileObjectE57;
import converter.ImportOptions;
import converter.RawDataManager;
import converter.ptx.PTXConverter;

import io.files.E57Reader;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import notifications.NotificationsUtil;

import pov.RvLocator;
import pov.RvLocatorHelper;
import pov.StationType;
import pov.panoramic.PanoLocParams;
import pov.panoramic.RvPanoResourcePack;
import pov.panoramic.RvUtilPano;

import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;
import resource.RvUtilDepthBufferPano;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvMutable;
import util.RvUtilFile;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMetadataSet;

/**
 * Cette classe est utilisée pour la conversion des fichiers E57 complets en fichiers rv.
 */
public class E57Converter
{

	/**
	 * Drapeau Debug à mettre à faux en temps normal
	 */
	private boolean			DEBUGMODE								= false;

	/** répertoire de sortie
	 * */
	private Path			output									= null;

	/**
	* répertoire idéal pour la sauvegarde de debug
	 */
	private Path			saveDirectory_debug						= null;

	private E57Reader.PointsPrototype		m_pointProto;

	public E57Reader.PointsPrototype get_pointProto()
	{
		return m_pointProto;
	}

	/**
	 * marge autours de l'image
	 * */
	private static int		m_imageMargin							= 0;

	/**
	 * latitude limite
	 * */
	private double			m_limitLattitude						= -Math.PI / 2;

	/**
	 * inverted rows a été détecté
	 * */
	public boolean			m_bInverted_RowsDetected				= false;

	/**
	 * Flag indiquant que les rows doivent être compensées.
	 * */
	public boolean			m_bMustOffsetRows						= false;

	/**
	 * ajuster la couleur de l'histogramme
	 * */
	public boolean		m_badjusthistogram						= false;

	/**
	 * Ignore the recorded row/column indices and use the order of the raw data stream instead.
	 * */
	public boolean			m_ConsiderBadE57File					= false;

	/**
	 * Get "intensity" pixels in colored image.
	 * */
	public boolean			m_useRGBforIntensity					= false;

	/**
	 * Only create locator
	 * */
	public boolean			m_bCreateOnlyLocator					= false;

	public boolean			m_bFillBlankPixels						= true;

	public boolean			m_bcreateRAWimage						= true;

	public boolean			m_forcetoGrayscale						= false;

	public boolean			m_bcreateThumbnails						= false;

	public int				m_thumbnailsWidth						= 1000;

	public boolean			m_bFillPixelsFromNeighbors				= false;

	public int			m_colorWhenNoGreyInfo					= 0xFF;					// WHITE

	/** Output Image Width (optional). */
	public int			m_outputImageWidth						= -1;

	/** Externally provided defaultImageColorFile (optional); */
	private File mexternalImageColorFile								= null;
	/** size of the external color image, if any
	 * */
	public java.awt.Dimension m_filenameExternalImageColorRAWDimension;

	/**
	 * message manager
	 * */
	private RvMessageManager		m_messageMgr							= null;
	
	public RvMessageManager get_messageMgr() {
		return m_messageMgr;
	}

	/**
	 * bgenerateDepthImage
	 * */
	private boolean			m_bgenerateDepthImage;

	/**
	 * Minimum RGB
	 * */
	private int				m_BWINTENSITY_MIN						= 0;
	/**
	 * Median RGB
	 * */
	private int				m_BWINTENSITY_MED						= 1;
	/**
	 * Maximum RGB
	 * */
	private int				m_BWINTENSITY_MAX						= 255;

	/**
	 * point cloud format = .dat by default
	 * */
	public String			m_pointCloudFormat						= ".dat";

	/**
	 * url pointing to related document
	 * */
	public String			m_hyperlink								= "";

	/**
	 * Some human-readable comments for the scan
	 * */
	public String			m_comments								= "";

	/**
	 * metadata content
	 * */
	public RvMetadataSet		m_metadata								= null;

	/**
	 * creator id
	 * */
	public int			m_creatorId								= 0;

	/**
	 * Scan producer 
	 * */
	public String			m_ScanProducer							= "";

	/**
	 * date de création
	 * */
	public Date				m_dateCreation							= new Date();

	/**
	 * format de la profondeur
	 * */
	private RvDepthBuffer.DepthBufferVersion				m_depthFormat							= RvDepthBuffer.defaultDepthBufferFormat;

	private boolean	m_bgetColorFields;

	private boolean	m_bExcludeOverlappingArea;

	private int	m_excludePixelsOverlappingArea;
	
	private boolean bUseExternalImageColorRAW;

	/**
	 * Returns a Point3d with the position of the scan - the center of the scan in the E57 sense -,
	 * extracted from the E57 File Note : the rotation of the scan is stored elsewhere.
	 * 
	 * @return scanPosition. If not available, a point at the origin is returned.
	 */
	public Points.Point3d get_scannerPosition()
	{
		Points.Point3d p = new Points.Point3d();
		if (m_pointProto != null)
		{
			p.x = m_pointProto.getTranslation().x;
			p.y = m_pointProto.getTranslation().y;
			p.z = m_pointProto.getTranslation().z;
		}
		return p;
	}

	/**
	 * verify if the file/scan read has values for the red, green and blue fields.
	 * 
	 * @return true if all three color fields have values
	 */
	public boolean hasColor()
	{

		if (get_pointProto() != null)
		{
			if (!get_pointProto().hasValuesForName("colorRed") || !get_pointProto().hasValuesForName("colorGreen")
					|| !get_pointProto().hasValuesForName("colorBlue"))
				return false;
			return true;
		}
		else
			return false;
	}

	/**
	 * verify if the file/scan read has values for the intensity field.
	 * 
	 * @return true if the intensity field has values
	 */
	public boolean hasIntensity()
	{

		if (get_pointProto() != null)
		{
			return get_pointProto().hasValuesForName("intensity");
		}
		else
			return false;
	}

	// return whether the scan has normals

	public boolean hasNormals()
	{

		if (get_pointProto() != null)
		{
			return get_pointProto().bHasNormals;
		}
		else
			return false;
	}

	// Fichier que l'on veut traiter
	private ImportFileObject	m_currentFileObject;

	/**
	 * e57 image converter
	 * filenameExternalImageColorRAW : fichier raw
	 * */
	public E57Converter(ImportFileObjectE57 currentfileObject, File filenameExternalImageColorRAW, ImportOptions options)
	{

		this.m_currentFileObject = currentfileObject;
		
		m_bgetColorFields 				= options.bgetColorFields;
		m_bgenerateDepthImage 			= options.bgenerateDepthImage;
		m_bExcludeOverlappingArea 		= options.bExcludeOverlappingArea;
		m_excludePixelsOverlappingArea 	= options.excludePixelsOverlappingArea;
		
		m_pointProto = currentfileObject.getPointProto();

		this.m_messageMgr = new RvMessageManager();

		bUseExternalImageColorRAW = false;

		this.m_filenameExternalImageColorRAWDimension = null;



		if (filenameExternalImageColorRAW != null)
		{
			// On l'utilise pour créer les images
			this.mexternalImageColorFile = filenameExternalImageColorRAW;
			if (mexternalImageColorFile.exists())
			{
				this.m_filenameExternalImageColorRAWDimension = RvUtilImage.getImageSize(mexternalImageColorFile);
				bUseExternalImageColorRAW = true;
			}
			else
			{
				mexternalImageColorFile = null;
			}
		}
	}// e57Converter

	public E57Converter()
	{
	}


	/**
	 * Permet de convertir le fichier E57 en fichiers rv
	 * @param subdivision
	 */
	public void convert(Path rvPath,int subdivision,Consumer<Double> progressReporter){
		
		this.output = rvPath.resolve(m_currentFileObject.getStationName()); 
		
		// Dossier de la station
		RvUtilFile.ensureFolderExists(output);
		
		RvLocator loc = createLocator(m_currentFileObject.getStationName(), subdivision);

		String outMsg = "fichier locator créé";
		
		if (!m_bCreateOnlyLocator)
		{
			outMsg = writeImages(loc, progressReporter);
		}
		
		m_currentFileObject.setComment(outMsg);
		progressReporter.accept(1d);
	}
	

	/**
	 * Write Images
	 * 
	 * @param loc         locator
	 * @return a String
	 */
	private String writeImages(RvLocator loc, Consumer<Double> progressReporter)
	{
		final int white = 0xffffff;

		float lastStepProgress = 0;
		float stepProgress_readRawData = 0.40f;
		float stepProgress_fillblankPixel = 0.30f;
		String returnMsg = "";

        try
		{

            boolean doColor   = m_bgetColorFields && hasColor();
            boolean doIntensity = hasIntensity();
            boolean doDepth   = m_bgenerateDepthImage;

            m_useRGBforIntensity = false;
            if (doColor && !doIntensity) m_useRGBforIntensity = true;

           	// Impossible
           	if (!loc.ensureCanWriteResources()) {
           		Rvlog.logger.error("locator is readonly!");
           		return "Erreur : Locator en lecture seule";
           	}

           	RvPanoResourcePack packPano = loc.getPack();
            if (packPano == null) {
            	Rvlog.logger.error("Only supports pano!");
           		return "Erreur : Locator invalide";
            }
            PanoLocParams  params = packPano.getParams();

            // ------------------------------------------------------------------------------------
            // Les images sont créées là
            // 
            // répertoire où elles seront sauvegardées 
            Path imPath = output.resolve(params.getImageDirectory());
            
            // PARAM IMAGES

            // ensure the images and locator have the same "basename"
            String baseName = loc.getName();

            // This should no longer be used!
            boolean bCreateImageSlices = false;

            saveDirectory_debug = imPath.resolve("");

			// ------------------------------------------------------------------------------------
            // Lecture des données brutes du fichiers E57
            
            // La tache est faite sur une certain pourcentage d'avencement globale
            // Pour appeler une tache secondaire, on adapte les % de l'avencement global de cette tache
            Consumer<Double> progressReporterForReadRawData = ( (localProgress) -> {
			
            	progressReporter.accept( lastStepProgress + localProgress * stepProgress_readRawData);
			
            } );
            
            // Remplis Tous les tableaux tampon.
            RawDataManager rawDataManager = readRawData(doColor, doIntensity, m_useRGBforIntensity, doDepth, m_bExcludeOverlappingArea, m_excludePixelsOverlappingArea,
            									progressReporterForReadRawData);

            if (rawDataManager.widthDestination == 0)
			{
				m_messageMgr.logMessage(NotificationsUtil.MessType.ERROR.getKey(),
						"Scan is not conform, the width is zero : " + loc.name());
				return "Erreur : Scan vide";
			}

            int destWidth = rawDataManager.widthDestination;
            int destHeight = rawDataManager.heightDestination;
            
            int[] originalRowIds   = rawDataManager.originalRowIds;
            int[] originalColIds   = rawDataManager.originalColIds;
            
            int imWidthInE57       = rawDataManager.widthOriginal;
            int imHeightInE57      = rawDataManager.heightOriginal;

            byte[] originalBytes       = rawDataManager.bufferGreyOriginal;
            byte[] destinationBytes    = rawDataManager.bufferGreyDestination;

            int[] originalRGBs         = rawDataManager.bufferRgbOriginal;
            int[] destinationRGBs      = rawDataManager.bufferRgbDestination;
            
            int[] nbPointsPerColumn       = rawDataManager.nbPointsPerColumn;
            int[] nbRedondanciesPerColumn = rawDataManager.nbRedondanciesPerColumn;

            // Keep these zones to trim later.
            ArrayList <Points.Point2i> redondancyAreas =
                    PTXConverter.getRedondancyAreas(nbPointsPerColumn, nbRedondanciesPerColumn);

            int nbRedondantColumns = 0;

            if (!RvUtil.isNullOrEmpty(redondancyAreas))
            {
                for (Points.Point2i recouv: redondancyAreas)
                {
                    Rvlog.logger.info("overlapping area : " + recouv);
                    nbRedondantColumns += recouv.y;
                }
            }
            else
            {
                Rvlog.logger.info("No overlapping areas");
            }

            int realUtilHeight = rawDataManager.realUtilHeight;

            int DestDepthBufferHeight = destHeight;

            int channelwidth   = imWidthInE57 - nbRedondantColumns;
            int cleanedH        = (int)(0.5 * channelwidth);

            // => correct images to give them a 360° height (i.e., from Zenith to Nadir)
            // nbMissingRowsZenithAreaInSource = number of rows to add to compensate H360 - 180° and shorter depth buffer
            double ratioUtilHeight = (double)realUtilHeight / DestDepthBufferHeight;
            int nbMissingRowsZenithAreaInSource = (int)(ratioUtilHeight * cleanedH - imHeightInE57);
            if(nbMissingRowsZenithAreaInSource<0)
            {
            	Rvlog.logger.warn("nbMissingRowsZenithAreaInSource = " + nbMissingRowsZenithAreaInSource +" is negative => ignored and set to 0");
            	nbMissingRowsZenithAreaInSource=0;
            }
            Rvlog.logger.debug("nbMissingRowsZenithAreaInSource = " + nbMissingRowsZenithAreaInSource);

            m_limitLattitude = Math.PI *(0.5 - ((double)realUtilHeight / destHeight));
            if(m_limitLattitude<-Math.PI/2) {
            	Rvlog.logger.warn("limitLattitude is less than -Pi/2: "+ m_limitLattitude);
            	Rvlog.logger.warn("highestRowIndexInDestDepthBuffer= "+ realUtilHeight);
            }
            if(m_limitLattitude>-1.0) {
            	Rvlog.logger.warn("limitLattitude is higher than -1 :"+m_limitLattitude);
            }

            int utilHeight = (int)(destHeight*(0.5-m_limitLattitude/Math.PI));
            rawDataManager.utilHeight = utilHeight;

            Rvlog.logger.debug("rows = " + destHeight + " ; cols = " + destWidth);
            Rvlog.logger.debug("util height = " + utilHeight);
            Rvlog.logger.debug("getLimitLattitude()/Math.PI = " + (m_limitLattitude/Math.PI));

            // --------------------------------------------------------------------------------
            //  Remove these zones to determine wether to  add a piece of external color image
			// --------------------------------------------------------------------------------

            bUseExternalImageColorRAW = false;
            
            // image externe
            BufferedImage externalImageRGB = null;

            // zenith part returned when removing overlaps from the external image
            BufferedImage ZenithZone = null;
            
            if (doColor) {

                // Try to open the external image and correct it
            	if( mexternalImageColorFile != null ) {
            		
            		String fn = mexternalImageColorFile.toString();
            		if (fn != null)
            		{
            			File externalImage = new File(fn);
            			if (externalImage.exists()) {
            				externalImageRGB = RvUtilImage.load(externalImage);
            				externalImageRGB=RvUtilImage.convertToRGB(externalImageRGB);
            			
            			}
            		}
            	}
            	
                if (externalImageRGB != null)
                {
                    if (nbRedondantColumns != 0)
                    {
                        Rvlog.logger.error("nbRedondantColumns = " + nbRedondantColumns
                                + ", and an external image is available => this use case is not really tested yet ");
                    }

                    int nbRowsZenithToRemove = nbMissingRowsZenithAreaInSource;

                    Rvlog.logger.info("nb rows to be removed on Zenith: " + nbRowsZenithToRemove);

                    BufferedImage[] resultBuffers =
                            RvUtilImage.removeOverlaps_versionBCH_2(externalImageRGB, originalRGBs,nbRowsZenithToRemove , imWidthInE57, imHeightInE57,
                                                                            DEBUGMODE ? saveDirectory_debug : null);

                    externalImageRGB = resultBuffers[0];
                    ZenithZone   = resultBuffers[1];

                    int[] buff = (int[])RvUtilImage.getBuffer(externalImageRGB);

                    if (DEBUGMODE)
                    {
                        // sauvegarde de image externe
                        RvUtilImage.saveImage(externalImageRGB, new File(saveDirectory_debug + "originalRGBs_image_externe.jpg"), ImageFileExt.JPG);
                    }

                    if (DEBUGMODE)
                    {
                        // sauvegarde de image
                        RvUtilImage.saveImageBuffer(originalRGBs, BufferedImage.TYPE_INT_RGB, imWidthInE57, imHeightInE57, saveDirectory_debug, "originalRGBs", false);
                    }

                    for (int ind = 0; ind < imWidthInE57*imHeightInE57; ind++)
                    {
                        originalRGBs[ind] = buff[ind];
                    }

                    Rvlog.logger.info("use external color image: " + mexternalImageColorFile.toString());

                    bUseExternalImageColorRAW = true;

                    if (DEBUGMODE)
                    {
                        RvUtilImage.saveImageBuffer(originalRGBs, BufferedImage.TYPE_INT_RGB, imWidthInE57, imHeightInE57, saveDirectory_debug, "originalRGBs_image_externe_combinee", false);
                    }

                    // update original rgbs buffer
                    rawDataManager.bufferRgbOriginal = originalRGBs;
                }
            }

            if (nbMissingRowsZenithAreaInSource > 0)
            {
                // Shift the original rows to make room for the missing zenith rows
                for (int i = 0; i < originalRowIds.length; i++)
                {
                    if (originalRowIds[i] != -1)
                    {
                        originalRowIds[i] += nbMissingRowsZenithAreaInSource;
                    }
                }

                int imHeightInE57_corr = imHeightInE57 + nbMissingRowsZenithAreaInSource;

                if (originalBytes != null)
                {
                    byte[] originalBytes_corr = new byte[imWidthInE57 * imHeightInE57_corr];

                    for (int iCol = 0; iCol < imWidthInE57; iCol++)
                    {
                        for (int iRow = 0; iRow < imHeightInE57; iRow++)
                        {
                            originalBytes_corr[((iRow + nbMissingRowsZenithAreaInSource) * imWidthInE57) + iCol] = originalBytes[(iRow * imWidthInE57) + iCol];
                        }
                    }

                    originalBytes = originalBytes_corr;

                    rawDataManager.bufferGreyOriginal = originalBytes;
                }

                if (originalRGBs != null)
                {
                    int[] originalRGBs_corr = new int[imWidthInE57 * imHeightInE57_corr];

                    for (int iCol = 0; iCol < imWidthInE57; iCol++)
                    {
                        for (int iRow = 0; iRow < imHeightInE57; iRow++)
                        {
                            int originIndex = (iRow * imWidthInE57) + iCol;
                            int originalRGBs_corrIndex = ((iRow + nbMissingRowsZenithAreaInSource) * imWidthInE57) + iCol;

                            try {
                                if ((originalRGBs.length >= originIndex) && (originalRGBs_corr.length >= originalRGBs_corrIndex)) {
                                    originalRGBs_corr[originalRGBs_corrIndex] = originalRGBs[originIndex];
                                }
                            } catch (Exception e) {
                                Rvlog.logger.error("originalRGBs.length: " + originalRGBs.length  + " / originIndex: " + originIndex);
                                Rvlog.logger.error("originalRGBs_corr.length: " + originalRGBs_corr.length  + " / originalRGBs_corrIndex: " + originalRGBs_corrIndex);
                            }
                        }
                    }

                    if ((ZenithZone != null))
                    {
                        int[] ZenithZoneRGBs  = (int[]) RvUtilImage.getBuffer(ZenithZone);

                        for (int iRow = 0; iRow < ZenithZone.getHeight(); iRow++)
                        {
                            for (int iCol = 0; iCol < ZenithZone.getWidth(); iCol++)
                            {
                                int ind = (iRow * ZenithZone.getWidth()) + iCol;
                                if (originalRGBs_corr[ind] == 0)
                                    originalRGBs_corr[ind] = ZenithZoneRGBs[ind];

                            }
                        }
                    }

                    originalRGBs = originalRGBs_corr;

                    rawDataManager.bufferRgbOriginal = originalRGBs;
                }

                rawDataManager.heightOriginal = imHeightInE57_corr;

                imHeightInE57 = imHeightInE57_corr;
            }



            // ---------------------------------------------------------------------
            //   		Fill missing pixels from neighbors
            //  The result may be influenced by preceding image edits !
            // ---------------------------------------------------------------------
            if (m_bFillPixelsFromNeighbors && !bUseExternalImageColorRAW)
            {
                Rvlog.logger.info("Fill pixels from neighboors");
                m_currentFileObject.setComment("Remplissage pixels voisins...");

                // ----------------------------------------------------------------------
                // creation du flag d'image
                // ----------------------------------------------------------------------
                boolean[] imgFlags = new boolean[imWidthInE57 * imHeightInE57];
                for (int k = 0; k < imWidthInE57 * imHeightInE57; k++)
                {
                    imgFlags[k] = originalRGBs !=null ? (originalRGBs[k] != 0) : (originalBytes != null ? (originalBytes[k] != (byte)0 ): true);
                }

                int blankPixelsSearchRange = 2;
                double ratioNoInfoNeighborsMaxAllowed = 1.0;

                if(doIntensity || m_useRGBforIntensity)
                {
                    RvUtilImage.fillBlankPixelsFromNeighbors(originalBytes, imgFlags, imWidthInE57, imHeightInE57, blankPixelsSearchRange, ratioNoInfoNeighborsMaxAllowed);
                }
                if(doColor)
                {
                    RvUtilImage.fillBlankPixelsFromNeighbors(originalRGBs, imgFlags, imWidthInE57, imHeightInE57, blankPixelsSearchRange, ratioNoInfoNeighborsMaxAllowed);
                }
            }

            // -----------------------------------------------------------
            //  	Populate Destination Greyscale Buffer
            // -----------------------------------------------------------
            if(doIntensity || m_useRGBforIntensity)
            {
                m_currentFileObject.setComment("Préparation image NB...");
                Rvlog.logger.debug("Fill destination bytes");
                for (int iCol = 0; iCol < destWidth; iCol++) 
                {   
                    for (int iRow = 0; iRow < destHeight; iRow++) 
                    {
                        int index = ((destHeight - 1 - iRow) * destWidth) + iCol;

                        int origRow = originalRowIds[index];
                        int origCol = imWidthInE57 - 1 - originalColIds[index];

                        if (origRow != -1 && origCol != -1) 
                        {
                            try
                            {
                                destinationBytes[index] = originalBytes[(origRow * imWidthInE57) + origCol];
                            }
                            catch(Exception e)
                            {
                                m_messageMgr.logMessage(  NotificationsUtil.MessType.ERROR.getKey(), "error in writeImages");
                                Rvlog.logger.error(Rvlog.toString(e));
                                returnMsg = "Erreur lors de la création des images";
                            }
                        }
                    }
                }
            }//doIntensity

            // -----------------------------------------------------------
            //  		Populate destination RGB buffer
            // -----------------------------------------------------------
            if(doColor)
            {
                m_currentFileObject.setComment("Préparation image couleur...");

                for (int iCol = 0; iCol < destWidth; iCol++)
                {
                    for (int iRow = 0; iRow < destHeight; iRow++)
                    {
                        int index = ( (destHeight - 1 - iRow) * destWidth ) + iCol;
                        try
                        {
                            int origRow = originalRowIds[index];
                            int origCol = imWidthInE57 - 1 - originalColIds[index];

                            if (origRow != -1 && origCol != -1)
                            {
                                int originIndex = (origRow * imWidthInE57) + origCol;

                                if (originIndex > originalRGBs.length)
                                {
                                    Rvlog.logger.error("originalRGBs Size: " + originalRGBs.length  + " / index : " + originIndex);
                                }
                                else
                                {
                                    destinationRGBs[index] = originalRGBs[originIndex];
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            m_messageMgr.logMessage( NotificationsUtil.MessType.ERROR.getKey(), "Problem in pixel color filling");
                            Rvlog.logger.error("destHeight: " + destHeight);
                            Rvlog.logger.error("destWidth: " + destWidth);
                            returnMsg = "Erreur lors de la coloration";
                        }
                    }
                }

            }
            progressReporter.accept(0.5d);
            // --------------------------------------------------
            // 	Fill blank Pixels
            // --------------------------------------------------
            if(m_bFillBlankPixels)
            {
	    		m_currentFileObject.setComment("Remplissage pixels sans 3D...");
                int maskTolerance = 2;  
                int neighborRange = 3;
                double maxToleranceInclinaison = 0.1;
                
                Consumer<Double> progressReporterForReadFillblanPixels = ( (localProgress) -> {
                	
                	progressReporter.accept(  stepProgress_readRawData + localProgress * stepProgress_fillblankPixel);
   			 
                } );
                
                PTXConverter.fillBlankPixels(progressReporterForReadFillblanPixels, null, m_currentFileObject ,
                        rawDataManager, maskTolerance, neighborRange, maxToleranceInclinaison, redondancyAreas);
            }


            // -------------------------------------------------------------------
            // Finally...  Save Grey and Color images
            // -------------------------------------------------------------------

            progressReporter.accept(0.7d);

            int subdivLong_computed = Math.round(destWidth / (512 - PTXConverter.m_imageMargin));

            // Assure que le nombre de subdivision est toujours pair.
            if(subdivLong_computed%2 != 0)
                subdivLong_computed++;


            m_currentFileObject.setComment("Ecriture des images...");
            String imagePrefix = baseName;

            int imageMargin = 0;
            PTXConverter.createImagesOnDisk(progressReporter, 0.7, 0.8, null, 0f, rawDataManager, subdivLong_computed, m_limitLattitude, saveDirectory_debug,
                                    imagePrefix, bCreateImageSlices, imageMargin, m_bcreateRAWimage, m_forcetoGrayscale, m_colorWhenNoGreyInfo,
                                    m_badjusthistogram,
                                    m_currentFileObject);

            // Create the Depth image
            BufferedImage imgDepthBuffer = rawDataManager.depthBuffer;
            RvDepthBufferPano db = new RvDepthBufferPano.Writable(imgDepthBuffer,m_depthFormat);

            if(doDepth)
            {
                if(imgDepthBuffer != null)
                {
                    Rvlog.logger.info("Writing DEPTH images...");
                    m_currentFileObject.setComment("Ecriture des depths");

                    // Build the image path

                    Path  path = imPath.resolve( baseName + " DEPTH.png");
                    boolean success = RvUtilImage.saveImage(imgDepthBuffer, path.toFile(), ImageFileExt.PNG);
                    if (!success)
                    {
                        m_messageMgr.logMessage( NotificationsUtil.MessType.ERROR.getKey(), "Error on saving DEPTH images");
                        returnMsg = "Erreur lors de la création des Depths";
                    }else {
                        // Depth smalls
                        RvUtilDepthBufferPano.createSmallPanoramicDepthBuffers(db, path);
                    }

                }else{
                    m_messageMgr.logMessage( NotificationsUtil.MessType.ERROR.getKey(), "DEPTH image is null or empty !");
                }
            }// bgenerateDepthImage

            progressReporter.accept(0.9);
            // Nothing to say in the file comment, so write something
            if(!returnMsg.isEmpty()){
            	m_messageMgr.logMessage( NotificationsUtil.MessType.ERROR.getKey(), returnMsg );
            }else
            	returnMsg = "Conversion terminée";

            return returnMsg;

        }catch(Exception e){
        	Rvlog.logger.debug(Rvlog.toString(e));
             
        }

        return "Erreur lors de la conversion";
	}// writeImages
	
	
	// -----------------------------------------------------------------------
	// 					Check the orientation of the scan
	// -----------------------------------------------------------------------

	/**
	 * vérifie l'orientation du scan: indique si les points sont organisés du nadir au zénith
	 * @return	vrai si les points sont organisés du nadir au zénith
	 */
	private boolean checkIfPointsFromNadirToZenith() {
		boolean isInverted = false; // resultat cherché

		int originalRowPivot1 = -1;
		int originalRowPivot2 = -1;
		int calculatedRowPivot1 = -1;
		int calculatedRowPivot2 = -1;
		int nbRowsMinBetweenPivot1AndPivot2 = 20;

		int stride = 1000;

		Points.Point2i nbColRow = new Points.Point2i();
		getNbColumnsAndRows( get_pointProto(), nbColRow);

		int nbCol = nbColRow.x;
		int nbRow = nbColRow.y;

		int imWidthInE57 = nbCol; // On suppose imWidthinE57 = 2*imHeightInE57

        Vectors.Vector3d dirXY = null;
		int[] areaIndex = null;
		int iRowCalculee = 0;

		m_currentFileObject.setComment("Lecture des points");

		boolean bdone=false;

		try {

			int [] 				coordInfoIndices = new int[3];
			boolean 			hasCartesian = get_pointProto().getCoordInfoIndices( coordInfoIndices);

			Points.Point3d coords = new Points.Point3d();

			Iterator<E57Reader.Prototype.InstancePack> it = get_pointProto().iterator(stride);
			while( it.hasNext() ) {
				E57Reader.Prototype.InstancePack pack = it.next();
				for (int i=0; i < pack.fullness; i++) {
						double x = 0;
						double y = 0;
						double z = 0;

					pack.getCoordinates(i, coordInfoIndices, hasCartesian, coords);
					x = coords.x;
					y = coords.y;
					z = coords.z;


					Points.Point2i colrow = getColRow( i, pack, get_pointProto(), m_ConsiderBadE57File, false, false);

					int originalRow = colrow.y;

					if (!(x == 0 && y == 0 && z == 0))
					{

						if(originalRowPivot1 == -1)
						{

							dirXY = new Vectors.Vector3d( -x, z, y);

							areaIndex = RvLocator.getAreaIndex(dirXY,imWidthInE57, imWidthInE57/2);
							iRowCalculee = areaIndex[1];

							originalRowPivot1 = originalRow;
							calculatedRowPivot1 = iRowCalculee;
						}
						else
						if( originalRowPivot2 == -1)
						{

							int rowDifference = (originalRowPivot1 - originalRow);
							if(Math.abs(rowDifference) >= nbRowsMinBetweenPivot1AndPivot2)
							{

								dirXY = new Vectors.Vector3d( -x, z, y);

								areaIndex = RvLocator.getAreaIndex(dirXY,imWidthInE57, imWidthInE57/2);
								iRowCalculee = areaIndex[1];

								calculatedRowPivot2 = iRowCalculee;

								if(Math.signum(rowDifference) == Math.signum(calculatedRowPivot1 - calculatedRowPivot2))
								{
									isInverted = false;
								}else
								{
									isInverted = true;
								}

								bdone=true;
							}
						}

					}

					if(bdone){
						 break;
					}
				}//for
				if(bdone) {
					break;
				}
			}//while

		}catch(Exception e) {
			Rvlog.logger.warn("Error in checkIfPointsFromNadirToZenith : " + Rvlog.toString(e));
		}


		return isInverted;
	}

	// --------------------------------------------------------------------------------------------------------


	/**
	 * Retourne la taille potentiellement alterné de E57. Autrement dit, la largeur peut correspondre à la hauteur (nbRow) et vice versa.
	 * @param pointProto	
	 * @param nbColRow	reçoit le nombre de colonnes (x) et de lignes (y)
	 * @return vrai si les colonnes et les lignes sont inversées
	 */
	private static boolean getNbColumnsAndRows( E57Reader.PointsPrototype pointProto,  Points.Point2i nbColRow )
	{
		int  	nbCol = pointProto.getNbCol( );
		int  	nbRow = pointProto.getNbRow( );
		boolean cols_rows_inverted =  (nbCol < nbRow);
		if( cols_rows_inverted ) {
			nbCol = pointProto.getNbRow(); // this time 'higher' than nbCol
			nbRow = pointProto.getNbCol(); // this time 'lower' than nbRow
		}
		nbColRow.x = nbCol;
		nbColRow.y = nbRow;

		return cols_rows_inverted;
	}


	/**
	 * Calcul les indices colonne/ligne d'un point.
	 * La fonction tiens compte des cas particuliers
	 * en tenant compte de colonne et de ligne inversée
	 *  
	 * @param i
	 * @param pack
	 * @param pointProto
	 * @param bBadE57FileAPriori
	 * @param bInvertedRowsAPriori
	 * @param bRowsAt45degreesAPriori
	 * @return
	 */
	private static Points.Point2i getColRow(	int i,
										E57Reader.Prototype.InstancePack pack,
										E57Reader.PointsPrototype pointProto,
										boolean bBadE57FileAPriori,
										boolean bInvertedRowsAPriori	, // flagPacket to remember we found out the rows were inverted in the E57 File?
										boolean bRowsAt45degreesAPriori   // rows are shifted by the column index
									) {
		int originalCol;
		int originalRow;

		// Tableau de surfaçage (converti en colonnes rangées)
		Points.Point2i nbColRow = new Points.Point2i();
		boolean cols_rows_inverted  = getNbColumnsAndRows( pointProto, nbColRow);
		int  	nbCol = nbColRow.x;
		int  	nbRow = nbColRow.y;

		// Get column and row indices
		if( bBadE57FileAPriori )
		{
			// Ignore the 'recorded' col / row indices, use increasing indices of the raw data stream
			  int row = pack.getValueAt(i, pointProto.indexRow).intValue();
			  int col = pack.getValueAt(i, pointProto.indexColumn).intValue();
			  int ptIdx =  row * nbRow + col;
			  originalCol = ptIdx % nbCol;
			  if( bInvertedRowsAPriori ) {
				  originalRow = ptIdx / nbCol;
			  }else {
				  originalRow =  nbRow-1 - ptIdx / nbCol;
			  }
		}
		// In some E57 files, the nb of columns & rows are inverted
		else
		if(cols_rows_inverted )
		{
				originalCol = pack.getValueAt(i, pointProto.indexRow).intValue();
				originalRow = pack.getValueAt(i, pointProto.indexColumn).intValue();
		}
		else
		{
				originalRow = pack.getValueAt(i, pointProto.indexRow).intValue();
				originalCol = pack.getValueAt(i, pointProto.indexColumn).intValue();
		}

		if( bInvertedRowsAPriori)
		{
			originalRow = nbRow-1-originalRow; // invert rows
        }

		if( bRowsAt45degreesAPriori) {
			originalRow = originalRow-originalCol;
			if( originalRow< 0) {
				while (originalRow < 0) {
					originalRow += nbRow;
				}
			}
		}

		return new Points.Point2i( originalCol, originalRow);
	}//getColRow

	// =======================================================================================================

	/**
	 * Read raw data from e57 file.
	 * @param doColor
	 * @param doIntensity
	 * @param useColorForIntensity
	 * @param doDepth
	 *
	 * @return the raw data manager holding the buffers
	 */
	
	public RawDataManager readRawData(		boolean doColor,
											boolean doIntensity,
											boolean useColorForIntensity,
											boolean doDepth,
											boolean bExcludeOverlappingArea,
											int excludePixelsOverlappingArea,
											Consumer<Double> progressReporter)
	{

		RawDataManager rawDataManager = new RawDataManager();

		try
		{
            int overlappingAreaWidth = 0;

            Points.Point2i nbColRow = new Points.Point2i();

			if(m_bMustOffsetRows)
			{
				Rvlog.logger.warn("Rows will be read using an offset");
			}

            boolean cols_rows_inverted  = getNbColumnsAndRows( get_pointProto(), nbColRow);
    		if( cols_rows_inverted )
        		Rvlog.logger.warn("file has columns and rows inverted." );

			int nbCol = nbColRow.x;
			int nbRow = nbColRow.y;

            if(bExcludeOverlappingArea)
            {

                overlappingAreaWidth = 2*excludePixelsOverlappingArea + 1;
                Rvlog.logger.warn("Reduced width of final locator by " + overlappingAreaWidth + " pixels (2 x " + excludePixelsOverlappingArea + " +1 " );
                Rvlog.logger.warn("input E57 width : " + nbCol + " is then reduced to " +(nbCol-overlappingAreaWidth) + "pixels" );
            }

            // Taille des images
            int destWidth = nbCol - overlappingAreaWidth;
            int destHeight = destWidth / 2;

            int intensityMin = Integer.MAX_VALUE;
            int intensityMax = Integer.MIN_VALUE;

			// -----------------------------------------------------------------------
			// Buffer qui stockera toutes les lignes et colonnes de chaque point calculées.
			// -----------------------------------------------------------------------
			rawDataManager.widthDestination = destWidth;
			rawDataManager.heightDestination = destHeight;

			int destSize = destWidth * destHeight;

			// -----------------------------------------------------------------------
			// Buffer qui marque l'emplacement des points dans le nuage de point.
			// -----------------------------------------------------------------------
			boolean[] pointCloudMask = new boolean[destSize];
			rawDataManager.pointCloudMask = pointCloudMask;

			// -----------------------------------------------------------------------
			// Buffer qui va stocker, pour chaque pixel de l'image destination, l'index de row dans l'image originale.
			// -----------------------------------------------------------------------
			int[] originalRowIds = new int[destSize];
			rawDataManager.originalRowIds = originalRowIds;


			// -----------------------------------------------------------------------
			// Buffer qui va stocker les index des colonnes dans l'image destination.
			// -----------------------------------------------------------------------
			int[] originalColIds = new int[destSize];
			rawDataManager.originalColIds = originalColIds;



			int destUtilHeight = -1;


			// -----------------------------------------------------------------------
			// definition des tampons
			// -----------------------------------------------------------------------

			// -----------------------------------------------------------------------
			// Buffer pour faire des compte point rapide dans l'image.
			// -----------------------------------------------------------------------
			int[] nbPointsPerColumn = null;

			// -----------------------------------------------------------------------
			// Buffer pour compté les points compris dans la zone de redondance.
			// -----------------------------------------------------------------------
			int[] nbRedondanciesPerColumn = null;

			// Tampon d'intensité
			byte[] destinationBytes = null;

			// Tampon d'intensité original
			byte[] originalBytes = null;

			// Tampon de couleur destination
			int[] destinationRGBs = null;

			// Tampon de couleur originale
			int[] originalRGBs = null;

			// -----------------------------------------------------------------------
			// Buffer indiquant si un pixel va contenir des informations.
			// -----------------------------------------------------------------------
			boolean[] imgFlags = null;

			for (int i = 0; i < destWidth * destHeight; i++)
			{
				originalColIds[i] = -1;
			}

			for (int i = 0; i < destWidth * destHeight; i++)
			{
				originalRowIds[i] = -1;
			}

			int imWidthInE57 = nbCol;
			int imHeightInE57 = nbRow; 
			
			rawDataManager.widthOriginal = imWidthInE57;
			rawDataManager.heightOriginal = imHeightInE57;

			// Un compteur par colonne de l'image originale
			nbPointsPerColumn = new int[imWidthInE57];
			rawDataManager.nbPointsPerColumn = nbPointsPerColumn;

			// Un compteur par colonne de l'image originale
			nbRedondanciesPerColumn = new int[imWidthInE57];
			rawDataManager.nbRedondanciesPerColumn = nbRedondanciesPerColumn;

			if(doIntensity || useColorForIntensity)
			{

				destinationBytes = new byte[destWidth * destHeight];
				originalBytes = new byte[imWidthInE57 * imHeightInE57];

				rawDataManager.bufferGreyOriginal = originalBytes;
				rawDataManager.bufferGreyDestination = destinationBytes;

				imgFlags = new boolean[imWidthInE57 * imHeightInE57];
			}



			if (doColor)
			{
				originalRGBs = new int[imWidthInE57 * imHeightInE57];
				destinationRGBs = new int[destWidth * destHeight];

				rawDataManager.bufferRgbOriginal = originalRGBs;
				rawDataManager.bufferRgbDestination = destinationRGBs;
			}

			// rows at or above this threshold are not counted as redundancies
			int zenithRowThreshold = (int) (imHeightInE57 / 10f);

			float intensityRange = get_pointProto().intensityMaximum - get_pointProto().intensityMinimum;

			// ---------------------------------------------------------------
			// create a Depth buffer
			// ---------------------------------------------------------------
			// type is A-R-G-B = {Quality = point data quality, Depth = distance in meters}
			int dstImType = BufferedImage.TYPE_INT_ARGB;
			BufferedImage imgDepthBuffer	= new BufferedImage(destWidth, destHeight, dstImType);

			RvDepthBufferPano db = new RvDepthBufferPano.Writable(imgDepthBuffer,m_depthFormat);

			rawDataManager.depthBuffer = imgDepthBuffer;

			// ---------------------------------------------------------------------	
			// Detect point orientation !
			// ---------------------------------------------------------------------
			m_bInverted_RowsDetected = checkIfPointsFromNadirToZenith();

			if(m_bInverted_RowsDetected)
			{
				Rvlog.logger.warn("Points are organized from Nadir to Zenith");
			}

			// ----------------------------------------------------------------------------
			// Boucle principale d'extraction des informations colonnes / rangées / inensité
			// ----------------------------------------------------------------------------

			long nbPoints  	= get_pointProto().recordCount();
			RvMutable.Long nbPointsUsed		= new RvMutable.Long( );

			int stride = 1000;			// number of points read per chunk

			m_currentFileObject.setComment("Lecture des points");
			
			// Compte le nombre d'itérations; maxRowId garde l'index de ligne destination le plus grand
    		int iteratorCtr = 0;
    	    int maxRowId    = 0;
          
    	    
    	    
    	    int [] 				coordInfoIndices = new int[3];
    	    boolean 			hasCartesian = get_pointProto().getCoordInfoIndices( coordInfoIndices);
    	    
    	  

    	    Points.Point3d coords = new Points.Point3d();
    	    Iterator<E57Reader.Prototype.InstancePack> it = get_pointProto().iterator(stride);

    		while( it.hasNext() ) {
    		    iteratorCtr++;
    			E57Reader.Prototype.InstancePack pack = it.next();
                if(pack == null) {
            		m_messageMgr.logMessage( NotificationsUtil.MessType.ERROR.getKey(),"Iterator #" + iteratorCtr + " reached a null pack while Reading raw data ");
            		break;
                }

    			// Besoin de récupérer cette information pour stocker le nombre de points correcement
                nbPointsUsed.set(nbPointsUsed.get() + pack.fullness);

                progressReporter.accept(nbPointsUsed.get()/(2.0*nbPoints) );
    			
                //
    			// Pour chaque point du pack  
   				for (int i=0; i < pack.fullness; i++) {

   					double x = 0;
   					double y = 0;
   					double z = 0;

   					pack.getCoordinates(i, coordInfoIndices, hasCartesian, coords);
					x = coords.x;
					y = coords.y;
					z = coords.z;

					// ratrappage au cas par cas afin de placer chaque info à la bonne ligne / colonne.
					Points.Point2i colrow = getColRow( i, pack, get_pointProto(), m_ConsiderBadE57File, m_bInverted_RowsDetected, m_bMustOffsetRows);
					int originalCol = colrow.x;
					int originalRow = colrow.y;

					if (originalCol < 0 || originalCol >= imWidthInE57 || originalRow < 0 || originalRow >= imHeightInE57)
					{
						continue;
					}
					              
					int index = (((imHeightInE57 - 1) - originalRow) * imWidthInE57) + originalCol;
					
					// ----------------------------------------------------------------------------
					// reprojection en image équirectangulaire à partir de 3D
					// ----------------------------------------------------------------------------

					double distanceMetres = Math.sqrt(x * x + y * y + z * z);
					
					Points.Point2d deptBufferCoordsDouble = new Points.Point2d(0,0);
					
					// Cast de 3d à 2d
					if (distanceMetres != 0)
					{
						deptBufferCoordsDouble = RvUtilPano.getPixelCoordinatesDouble(-x / distanceMetres, z / distanceMetres,
													  y / distanceMetres, destWidth, destHeight);
						int destRow =  (int)deptBufferCoordsDouble.y;
						int destCol =  (int)deptBufferCoordsDouble.x;
						
						if (destCol < 0) destCol += destWidth;
						if (destCol >= destWidth) destCol -= destWidth;

                        if(destRow > maxRowId) maxRowId=destRow;

						int destIndex = ( destRow * destWidth ) + destCol;

						if (	originalRowIds[destIndex] != -1
							 && originalColIds[destIndex] != -1
							 && originalRowIds[destIndex] > zenithRowThreshold )
						{

							nbRedondanciesPerColumn[originalCol]++;

						}

						originalRowIds[destIndex] = imHeightInE57 - 1 - originalRow;
						originalColIds[destIndex] = imWidthInE57 - 1 - originalCol;

						// --------------------------------------------------------------------------

						nbPointsPerColumn[originalCol]++;

						if (destUtilHeight < destRow) destUtilHeight = destRow;
						
						// ----> POINT CLOUD position
						pointCloudMask[destIndex] = true;

					}

					boolean isRealPoint = true;
					if (x == 0 && y == 0 && z == 0)
					{
						isRealPoint = false;
					}



					// --------------------------------------------------------------------------------
					//            							Intensity
					// --------------------------------------------------------------------------------

					// Found an 'intensity' pixel
					if (doIntensity)
					{
						double intensity = pack.getValueAt(i, get_pointProto().indexIntensity).doubleValue();

						// INTENSITY can be UNSIGNED and expressed as REAL
						int gray;

						gray = (int) (255f * (float) (intensity-get_pointProto().intensityMinimum) / intensityRange);
                    
						// ----> INTENSITY / ImgFlag fill
						try {
						  imgFlags[index] = true;
						}catch(Exception e) {
							 Rvlog.logger.error("error in readRawData");
							 Rvlog.logger.error(Rvlog.toString(e));
						}
						originalBytes[index] = (byte) gray;

						if (gray < intensityMin) intensityMin = gray;
						if (gray > intensityMax) intensityMax = gray;

					}

					// --------------------------------------------------------------------------------
					//            					COLOR
					// --------------------------------------------------------------------------------
					int r = 0;
					int g = 0;
					int b = 0;

					if (doColor)
					{
	
						r = pack.getValueAt(i, get_pointProto().indexColorRed).intValue();
						g = pack.getValueAt(i, get_pointProto().indexColorGreen).intValue();
						b = pack.getValueAt(i, get_pointProto().indexColorBlue).intValue();
	
						int rgb = ((r & 0xff) << 16) | ((g & 0xff) << 8) | ((b & 0xff) << 0);
	
						originalRGBs[index] = rgb;
	
	
						if (useColorForIntensity)
						{
							// Convert each pixel from color mode to grey
							int gray = RvUtilImage.rgbToGrey(r,g,b);
							byte graybyte = (byte)gray;
							imgFlags[index] = true;
							originalBytes[index] = graybyte;
	
							if(gray < intensityMin) intensityMin = gray;
							if(gray > intensityMax) intensityMax = gray;
						}
					}

					//------------------------------------------------------------------------------------------------

					// Ecriture de la depthbuffer
					if (doDepth && distanceMetres > 0)
					{
 						db.writeMotorLocalCoordinatesFast(distanceMetres, deptBufferCoordsDouble.x, deptBufferCoordsDouble.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD);
					}

				} // ---- Tous les points de la prochaine itération ont été parcouras....

			} // Autre itération dans l'hyperpack

    	    // ----------------------------------------------------------------------------------
    	    // NO POINT() values are known AFTER the LAST Iteration --> fill MISSING Depth PIXELS with them
    	    // -----------------------------------------------------------------------------------------------
    	     int noPointQuality = RvDepthBuffer.DepthBufferPointQuality.NOPOINT.getVal( m_depthFormat);
		     int undefPointQuality = RvDepthBuffer.DepthBufferPointQuality.UNDEFINED.getVal( m_depthFormat);
		     DataBufferInt dataBuffer = (DataBufferInt) db.getData().getRaster().getDataBuffer();

		     for( int  row=0;  row<destHeight;  row++  )
		     {
			  for( int  col=0;   col<destWidth;  col++	 )
		      {
				int index = row * destWidth + col;
				int value = dataBuffer.getElem(index);
				int quality = RvUtilImage.getChannel(value ,  RvUtilImage.CHANNEL.ALPHA);
				if( quality == undefPointQuality ) {
					 if( row < maxRowId) {
						 dataBuffer.setElem( index, RvUtilImage.setChannel( value, RvUtilImage.CHANNEL.ALPHA, noPointQuality) );
					 }
				}

		     }}

		     // On met à jour le tampon avant qu'il ne soit écrit proprement sur le disque.
			rawDataManager.realUtilHeight=destUtilHeight;
			rawDataManager.ratioUtilHeight = (double)destUtilHeight/destHeight;

			return rawDataManager;



		}
		catch (Exception e)
		{
        	Rvlog.logger.error(Rvlog.toString(e));
        	rawDataManager.widthDestination = 0;
		}

		return rawDataManager;
	}

	/**
	 * Create a locator file for this scan, assuming the locatorFormat is the panoramic one
	 * 
	 * @param stationName                 name of the station
	 * 
	 * @param nbSubdivLong                number of longitude subdivisions
	 * @return the created locator
	 */
	public RvLocator createLocator(String stationName, int nbSubdivLong)
	{

		RvConfigurationManager displayMgr=null;

		Points.Point3d scannerPosition = new Points.Point3d(get_pointProto().getTranslation().x, get_pointProto().getTranslation().y, get_pointProto().getTranslation().z);
        Vectors.Vector3d scannerAxisX = new Vectors.Vector3d(get_pointProto().getRotation().m00, get_pointProto().getRotation().m10, get_pointProto().getRotation().m20);
        Vectors.Vector3d scannerAxisY = new Vectors.Vector3d(get_pointProto().getRotation().m01, get_pointProto().getRotation().m11, get_pointProto().getRotation().m21);
        Vectors.Vector3d scannerAxisZ = new Vectors.Vector3d(get_pointProto().getRotation().m02, get_pointProto().getRotation().m12, get_pointProto().getRotation().m22);

		
		Points.Point2i nbColRow = new Points.Point2i();
		getNbColumnsAndRows( get_pointProto(), nbColRow);
		Dimension originSize = new Dimension( nbColRow.x, nbColRow.y);

		int imWidth = originSize.width;
		int width = 2 * (int) Math.floor(imWidth / 2f);
		int height = width / 2;

		m_limitLattitude = Math.PI * (0.5 - (originSize.getHeight() / height));
		Dimension finalSize = new Dimension(0,0);

		finalSize.setSize(width, height);

        // -- locator file of the station --
        Path locFile = output.resolve( stationName + ".loc" ).toAbsolutePath();
        // e.g. "scan.e57|Scan001|<guid>"
        String originScanName = m_currentFileObject.getFileName() + "|" + get_pointProto().getScanName() + "|" + get_pointProto().getScanGuid();
        
        if(bUseExternalImageColorRAW) originScanName += " + image_color";

        // Matrix 
        Matrices.Mat4d mat = RvMatrixTransformation.vectorsToMatrix4(scannerAxisX, scannerAxisY, scannerAxisZ, scannerPosition);
                
        RvLocatorHelper.createStationLocatorFile(m_currentFileObject.getId(), StationType.SCAN, locFile, stationName, mat, originSize, finalSize,
                nbSubdivLong, m_imageMargin, m_limitLattitude, 5, true, m_pointCloudFormat, "FROM RAM", m_BWINTENSITY_MIN, m_BWINTENSITY_MED, m_BWINTENSITY_MAX,
                m_comments, m_hyperlink, m_creatorId, m_ScanProducer,  m_dateCreation, displayMgr ,  m_currentFileObject.getType(),
                originScanName,m_depthFormat, m_metadata);

        return new RvLocator(locFile, null, true);
    }
	
	// ---------------------------------------------------------------------------------------------

	
	public static void main(String[] args) 
    {
        System.out.println("END");

    }
    

	public final static class E57AsProvider implements IRvSpatialIndexingProvider {

		/**
		 * Number of points to be read at once in memory
		 */
		final int	pointsToReadAtOnce;

		final Function<String, Integer>	layerNameToIDFunction;

		final File inputFile;

		private final E57Reader reader;

		private final String baseName;

		String m_currentLayerName;

		/**
		 * @param pointsToReadAtOnce number of points to be read in one go
		 * @param layerNameToIDFunction function mapping layer names to ids.
		 * @param inputFile
		 * @param reader
		 * @param baseName
		 */
		private E57AsProvider(int pointsToReadAtOnce, Function<String, Integer> layerNameToIDFunction, File inputFile, E57Reader reader,
				String baseName) {
			this.pointsToReadAtOnce=pointsToReadAtOnce;
			this.layerNameToIDFunction=layerNameToIDFunction;
			this.inputFile = inputFile;
			this.reader = reader;
			this.baseName = baseName;
		}

		@Override
		public long size() {
			return reader.getTotalNumberOfPoints();
		}

		@Override
		public CompletableFuture<Boolean> loadData() {
			return CompletableFuture.completedFuture( true );
		}

		@Override
		public Iterator<IRvSpatialIndexingRecord> iterator(int stride) {
			IRvMutableSpatialIndexingRecord  theRecord = new IRvMutableSpatialIndexingRecord.Default();
			theRecord.setQuality( RvDepthBuffer.DepthBufferPointQuality.UNDEFINED );
			Iterator<E57Reader.PointsPrototype> protoIt = reader.getAllPointsProto().iterator();
			return new E57PointRecordIterator(this, theRecord, protoIt);
		}

		@Override
		public boolean isLoaded() {
			return true;
		}

		@Override
		public boolean canLoad() {
			return true;
		}

		@Override
		public String name() {
			StringBuilder sb = new StringBuilder();
			sb.append("layer ");
			sb.append(m_currentLayerName);
			sb.append(" in ");
			sb.append(baseName);
			return sb.toString();
		}
	}

	public static IRvSpatialIndexingProvider initReader(Path  path, Function<String, Integer> layerNameToIDFunction, int pointsToReadAtOnce) {
		return initReader( E57Reader.initReader(path, false), layerNameToIDFunction, pointsToReadAtOnce );
	}

	public static IRvSpatialIndexingProvider initReader(E57Reader reader, Function<String, Integer> layerNameToIDFunction, int pointsToReadAtOnce) {

		File inputFile = reader.getInputFile();
		String baseName = inputFile.getName();

		Points.Point3d points[] = new Points.Point3d[1];
		points[0] = new Points.Point3d();

		reader.getDefaultPointsProto().matToData().transform(points[0]);

		if( !RvBoundingBox.isFloatCompliant( points[0].x ) || !RvBoundingBox.isFloatCompliant( points[0].y ) || !RvBoundingBox.isFloatCompliant( points[0].z ) )
			Rvlog.logger.error("Warning = points are going to be 'float-casted', " +
							"and yet some of their coordinates seem to overpass the float range => may probably create a loss in precision");

		return new E57AsProvider(pointsToReadAtOnce, layerNameToIDFunction, inputFile, reader,baseName);
	}

	public static IRvSpatialIndexingProvider initReader(File file, Function<String, Integer> layerNameToIDFunction, int pointsToReadAtOnce) {
		return initReader(file.toPath(), layerNameToIDFunction, pointsToReadAtOnce);
	}
}
