/*
 * Models one scan station (a locator) as a point-cloud subclass. It ties a panoramic image set,
 * depth buffers and a scanner pose to a locator text file made of "TAG:: value" lines. Loading
 * goes through readLocatorInfo, which feeds each file line, or each entry of a cached tag map, to
 * setLocatorTag; that call fills fields, the raw tag map and metadata, and calcMatrices then
 * derives the inverse and photo matrices from m_matDepthToData. Image and depth data are reached
 * lazily through an RvPanoResourcePack created by getOrCreatePack, and owners registered with
 * addOwner keep those resources alive until the last one leaves. Demolition patches are
 * coordinated with the shared RvDemoManager and a weakly held RvDemolisher, while the remaining
 * methods write locator files, rewrite single tags in place, expose fields as IProperty values and
 * export depth data as PTX text.
 */
package pov;

import app.appstate.RvAppState;
import app.localarea.RvSiteLocalArea;
import app.site.RvSiteStructurePov;
import demolition.RvDemoManager;
import io.LocSourceType;
import java.awt.Color;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import octree.RvPointCloud;
import pov.panoramic.PanoLocParams;
import pov.panoramic.RvDemolisher;
import pov.panoramic.RvPanoResourcePack;
import preferences.QualityDB;
import resource.IOwner;
import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;
import settings.RvGraphicalSettings;
import tuples.Matrices;
import tuples.Vectors;
import util.HyperPath;
import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.gen.RvUtilFrom;
import util.gen.RvUtilParsing;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.IRvFileExt;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.orga.RvStringMap;
import app.deitem.RvDEItemEvent;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import io.project.IRvProject;
import java.text.SimpleDateFormat;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;
import tuples.Points;
import tuples.Tuple3;
import util.logging.Rvlog;
import util.orga.Feature;
import util.picking.CanvasDimensions;
import util.picking.RvPatchableDepthBufferPano;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;
import app.site.RvTransformations;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import util.graphics.RvColorHelper;
import util.orga.RvMessageManager;
import debug.RvFileOpsWrapper;
import io.files.RvCryptoException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.util.Pair;
import javax.swing.JOptionPane;
import org.apache.commons.io.FilenameUtils;
import pov.panoramic.RvUtilPano;
import util.RvDebug;
import app.deitem.RvDEItem;
import java.awt.image.BufferedImage;
import java.util.Objects;
import notifications.IRvNotifProgress;
import pov.panoramic.ErrorCodes;
import resource.CacheOperation;
import algo.IRvRegion;
import app.appstate.RvSelectionManager;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.de.RvDENode;
import demolition.RvOCLDrawParams;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Optional;
import java.util.function.Consumer;
import octree.RvPointCloudOctree;
import org.apache.commons.io.FileUtils;
import properties.IProperty;
import resource.ImageResource;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointSearchParameters;
import util.picking.IRvPointQualityFilter;
import util.pointcloud.RvUtilPointCloud;
import lorranix.RegionContainer;
import app.site.RvSiteStructureNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import pov.panoramic.POIBranchGroup;
import pov.panoramic.PanoramicPovBranchGroup;
import preferences.Translation;
import util.geom.RvCartesianSystem;
import util.images.ImageFileExt;
import util.units.RvMeasurement;
import util.units.UnitOfAngle;
import calibration.RvCalibrationJob;
import converter.pano.UltraHDImageConverter;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.function.IntConsumer;
import util.images.RvUtilImage;
import cache.LocatorFileDataSource;
import cache.StreamSource;
import demolition.RvVirtualStationBuilder;
import event.RvContextMenuEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.Scanner;
import notifications.RvNotificationsManager;
import resource.MSLDataSource;
import util.components.popup.IRvMenuItem;
import util.picking.RvPickPointInfo;
import properties.TypeField;

/**
 * Locator: contains both the description of a point cloud and a panoramic picture
 *
 * An RvLocator holds the panoramic resources of a viewpoint (POV) or of a point of interest (POI), through its resource pack.
 *
 * manage scan positions, added as point clouds to the arbre octree.
 *
 */
@SuppressWarnings("serial")
public class RvLocator extends RvPointCloud
{
   // Known version dates, matched by prefix in fromString
   public enum VersionDate {
      /**
       * Known locator format versions. writeLines writes MSL's string when writing for MSL output
       * and DEFAULT's otherwise, and the VERSIONDATE tag is mapped back to a constant through
       * fromString.
       */
      MSL("17.02.2025"),
      DEFAULT("13.07.2015");


      /**
       * Stored text that fromString compares against; getDateStr exposes it both for writing files
       * and for the VERSIONDATE property value.
       */
      String dateStr;

      public String getDateStr() {
         return dateStr;
      }

      // "-" and "/" are read as "."; returns the first entry whose date starts with str, DEFAULT otherwise
      static VersionDate fromString(String str) {

         if(RvUtil.isNullOrEmpty(str))
            return DEFAULT;

         // Separators are unified before matching so that dashed or slashed input compares against
         // the dotted stored form; for example an input "a-b/c" becomes "a.b.c" before the prefix
         // test.
         str = str.replace("-", ".");
         str = str.replace("/", ".");

         for(VersionDate v : VersionDate.values()) {
            // This is a prefix match, so a partial date such as "17.02" also selects MSL. Entries
            // are tried in declaration order, so if two dates share a prefix, the earlier constant
            // wins. An input longer than a stored date never matches.
            if(v.getDateStr().startsWith(str))
               return v;
         }

         // Unmatched text falls back to DEFAULT instead of failing, so a VERSIONDATE tag can never
         // make a locator read fail.
         return DEFAULT;
      }

      VersionDate(String valueStr) {
         dateStr = valueStr;
      }


   }

	/**
	 * Where the locator's files lie relative to its project.
	 */
	public enum PublicationStatus
	{
		/**
		 * Initial value of m_status; checkStatus replaces it by inspecting the locator path
		 * against the project's folders.
		 */
		UNKNOWN,
		/** The locator has never been converted */
		UNCONVERTED,

		/** as external .loc (for those produced by third party softwares) */
		LOC_EXTERNAL,
		/** as raw locator file resource */
		LOC_RAW,

		/** Demolition is finished */
		DE,
		/** Patchs are applied */
		PATCH,

		/** Final product published */
		PUBLISHED,

		PUBLISHING;
	};

	/**
	 * The "absolute north" direction seen by the user facing the window of the
	 * locator motor.
	 */
	public static final Vectors.Vector3d ABSOLUTE_NORTH_DIRECTION_MOTOR = new Vectors.Vector3d( 0.0, 0., 1.);

	/**
	 * Name of the tag that setLocatorTag reads into m_sInFileName (upper-cased) and that
	 * writeLines writes back from getInFileName.
	 */
	public static final String TAG_INFILENAME = "INFILENAME";
	private static final String TAG_PRODUCERNAME = "PRODUCERNAME";

	/**
	 * Element and attribute names matching the literals that appendXML and appendXMLUHD write;
	 * appendXML inserts plain locator elements before the first locatorUHD child of the parent.
	 */
	public final static String XML_LOCATOR_UHD = "locatorUHD";

    public final static String XML_LOCATOR_UHD_PATH = "UHDLocator";
    public final static String XML_LOCATOR_STATUS = "status";
    public final static String XML_LOCATOR_PARENT = "parentLocator";

    /**
     * Metadata key read by getSurveyName; a locator without this metadata entry reports a null
     * survey name.
     */
    static final String SURVEY_NAME_META = "SurveyName";

	/**
	 * Line separator swapped with the stored '#' form by commentsDisplayable and
	 * setCommentsFromDisplay.
	 */
	static final String NEW_LINE = "\n";

	public final static int IMAGE_BLOCK_SIZE = 512;


   /** Defines the current image rotation value per locator in the infos records */
   public static final String IMAGE_ROTATION = "IMAGE ROTATION";

    /**
     * Folder names below the locator root: IMG holds image slices (see pathImageSlices) and RES
     * holds MSL files (see getPathMslFolder and isMSL).
     */
    public static final String IMAGE_SLICES_DIR = "IMG";
    public static final String RES_DIR = "RES";

    /**
     * Same keys as the literals that initFromFile passes to RvMessageManager.logMessage: the first
     * for a missing file or an encrypted file without a project, the second for unreadable or
     * failing content.
     */
    public static final String LOCATOR_MISSING = "LOCATOR_MISSING";
    public static final String LOCATOR_ERROR = "LOCATOR_ERROR";
    public static final String NULLMETA = "";
    
	/**
	 * Key of the information that comes from the user.
	 */
	public static final String USERDATA = "USERDATA";
    
    
    /**
     * Registry from document id to locator, kept by setDocId and queried by GetBydocId. Entries
     * are only replaced or removed through setDocId, so a registered locator stays reachable
     * through this map until its id changes.
     */
    private static final Map<String, RvLocator> s_map = new HashMap<>();

	/**
	 * The lattitude min angle searched (validated) in the point cloud for
	 * setting floor level after the point cloud was loaded. NOTE: Related to
	 * the analysis set of laser shots used to create the point cloud itself.
	 */
	public final static double lattitudeMinAngleRadianHighestAllowed = -Math.PI / 4;

	/**
	 * NOTE: Related to the analysis set of laser shots used to create the
	 * point cloud itself.
	 */
	public final static double lattitudeMinAngleRadianLowestAllowed = -1.2566370614359172;

	/**
	 * To avoid returning a false FLOOR suggestion due to isolated or residual
	 * lasershot
	 */
	public final static float limitLattitudeSearchRealInfoRatio = 0.2f;

	public final static int limitLattitudeSearchRealInfoIntensityThreshold = 6;

	/**
	 * Extension of plain-text locator files. isLocatorFile accepts either this or
	 * EXT_LOCATORCRYPTED, and getFileName chooses between them by the related project's encryption
	 * flag.
	 */
	public final static IRvFileExt.RvFileExt EXT_LOCATORPLAIN = new IRvFileExt.RvFileExt( "loc");

	
	
	/** Suffix for encrypted locators */
	public static final IRvFileExt.RvFileExt EXT_LOCATORCRYPTED = new IRvFileExt.RvFileExt("myl");

	/**
	 * The directory where point cloud slices are stored
	 */
	public final static String PointCloudSlicesDirectory = "PCS";

	/**
	 * Default top-view symbol colors; setConfigStuff replaces the fill and outline colors from the
	 * configuration when an application state exists.
	 */
	public final static Color DEFAULT_FILLCOLOR = new Color( 255, 0, 0);
	private final static Color DEFAULT_OUTLINECOLOR = new Color( 0, 0, 0);
	private final static Color DEFAULT_FRAMEFILLCOLOR = new Color( 255, 255, 255);
	private final static Color DEFAULT_FRAMEOUTLINECOLOR = new Color( 0, 0, 0);

	public final static String NO_FILTER_SUFFIX = "_NOF";

	/**
	 * Key of this locator in s_map. Change it only through setDocId, which moves the registry
	 * entry along with the value.
	 */
	private String m_docId = "ID-UNKNOWN";

	/**
	 * Site local areas this locator belongs to; attachToSiteLocalArea appends without checking for
	 * duplicates, overwriteFrom copies the list, and deleteSelfFromDisk clears it.
	 */
	private List<RvSiteLocalArea> m_attachedSiteLocalAreas = new ArrayList<RvSiteLocalArea>();// New version Site Areas

	/**
	 * 0= no rotation. NB: the rotation instruction must be added to the whole
	 * set of matrices at every "re-calculation of the matrices" or else, it
	 * will be suppressed.
	 */
	protected double m_imageDeltaRotation = 0;

	
	/**
	 * Starts dirty so that isDirtyDemo reports pending demolition work as soon as a depth buffer
	 * exists; setCleanDemo clears it and setDirtyDemo sets it again.
	 */
	private boolean m_bDirtyDemo = true;

	//=============================================================================================
	private int m_id = INVALID_ID;
	/**
	 * Value for invalid id
	 */
	public final static int INVALID_ID = -1;
	/**
	 * Shared path predicate accepting both plain and encrypted locator files, unlike
	 * filePathFilter, which only accepts the plain .loc extension.
	 */
	public static Predicate<Path> FILE_FILTER = RvLocator::isLocatorFile;
	/**
	 * Reserved id values: hasValidID accepts 0 and above while hasPositiveID requires 1 and above,
	 * so UHD_ID passes the first test but not the second.
	 */
	protected static final int UHD_ID = 0;
	public final static int START_ID = 1;
	public final static int TEMP_ID_MIN = 100001;
	//=============================================================================================

	/** list of acquisition keys read from the locator */
	private ArrayList<String> acquisitionKeys = new ArrayList<String>();


	//****************************************************************************************************
	// Display properties

	/* 0=none, 1=sphere, 2=square */
	private int    symbolform   = 1;
	/**
	 * The size (from 0 to 16) of the GIS sampling point
	 */
	private int symbolsize = 6;
    /** fill color */
    private Color fillcolor = DEFAULT_FILLCOLOR;
    /** outline color */
    private Color outlinecolor = DEFAULT_OUTLINECOLOR;
    private int outlinesize = 3;
    /** font of the textual caption */
    private String fontname = "Impact";
    private int fontsize = 11;
    private int frameform = 0; /* 0=none, 1=circle, 2=square */
    /** fill color of the frame */
    private Color framefillcolor = DEFAULT_FRAMEFILLCOLOR;
    /** outline color of the frame */
    private Color frameoutlinecolor = DEFAULT_FRAMEOUTLINECOLOR;
    private int frameoutlinesize = 1;

	/**
	 * Defines the size angle of cone containing points used for search
	 */
	@Deprecated
	private double m_pointCloudSearchSolidAngle = 0.007853982038795948;
	
	/**
	 * FALSE if it is a virtual or GIS SpatialObject for which no calibration is
	 * needed.
	 */
	//****************************************************************************************************
	// Base Properties
	
	/** true if the scanner was calibrated when scanning */
	private boolean m_bIsCalibrated = true;

    /**
     * Captured from RvAppState.getCurrent() in setConfigStuff and shared by overwriteFrom; it is
     * null outside a running application, where getUserRelativeFileName returns the raw path
     * instead.
     */
    @Nullable
    private RvAppState m_appState;                      // set during program run
	/**
	 * Held weakly so the demolisher's lifetime follows RvDemoManager. getDemolisher yields null
	 * once the referent is gone, and getOrCreateDemolisher asks the manager again only while this
	 * reference object itself is null.
	 */
	@Nullable
	private WeakReference<RvDemolisher> m_currentDemolisher;

	/** Name für Anzeige. */
	/**
	 * Name of the locator. Cannot be null
	 */
	/**
     * Locator name
     */
	/**
	 * Name of the locator : depends on the user choice
	 */
	@NotNull
	private String m_name;

    /** code version of locator */
    /**
     * Version date of this locator
     */
    private VersionDate m_versiondate = VersionDate.DEFAULT;


	/**
	 * Flag : true if the point cloud has been processed with spatial_index
	 */
	private Boolean m_ProcessedinSpatialIndex = false;

    /**
     * Root path for incomplete locators
     */
    /**
     * Root of the pseudo paths given to incomplete Locators
     */
    public static final Path ROOT_INCOMPLETE = Paths.get("INCOMPLETE");

    /**
     * Path of the locator file
     * 
     * formatted as ".../LOC_NAME_Site/INCOMPLETE/LOC_NAME" for an
     * "incomplete" resource artifact
     * 
     * formatted as ".../LOC_NAME_Site/LOC_NAME.rvloc" for a
     * "complete" resource artifact
     * 
     * formatted as ".../LOC_NAME_Site/LOC_NAME.loc" for an
     * "external" resource artifact
     */
	@Nullable
	private Path m_pathLocFile;
	
	// "X:\<LOCATOR>\IMG"
	//****************************************************************************************************
	//Directories
	
	/** relative path to cube map */
	private String m_cubemapDirectory;
	/** relative path to  point cloud files */
	// "X:\<LOCATOR>\PCS" ... similar for others
	private String m_pointCloudDirectory;
	
	/** prefix of mask file. Names of files are something like "<prefix><sliceIndex><format>" */
	private String m_pointCloudMaskSlicePrefix;
	
	/** prefix of point cloud files. Names of files are something like "<prefix><sliceIndex><format>" */
	private String m_pointCloudSlicePrefix;
	
	// This is the format of point cloud slices:
	/** file extension for slice, .dat by default */
	private String m_pointCloudSliceFormat = ".dat";
	
	//****************************************************************************************************
	// Display Pano properties

	private int  m_BWINTENSITY_MIN = 0;
	private int m_BWINTENSITY_MED = 1;
	private int m_BWINTENSITY_MAX = 255;

    /********** Transformation matrices ***********************************************************/

    // Transformation matrix (home made) which multiplies depth vector to get image vector
    /** used for depth and data buffer */
    /**
     * Matrix to transform from depth to data coords. Contains translation and all rotations.
    */
    @NotNull
    private Matrices.Mat4d  m_matDepthToData = RvMatrixTransformation.getIdentity4d();

    // Invert to m_depthMat.invert();
    /**
     * Rotation from the data coordinate system into the locator's depth
     * coordinate system
     */
    /**
     * Matrix to transform from data to depth coords. Contains translation and all rotations.
    */
    @NotNull
    private Matrices.Mat4d  m_matDataToDepth = RvMatrixTransformation.getIdentity4d();

    // Transformation matrix (home made) with motorCCD depth
    /**
     * Matrix to transform from photo (with image delta rotation) to data coords.
    */
    @NotNull
    private Matrices.Mat4d  m_matPhotoToData = RvMatrixTransformation.getIdentity4d();

    // Invert to m_photoMat.invert(); 
    /**
     * Matrix to transform from data to photo (with image delta rotation) coords.
    */
    @NotNull
    private Matrices.Mat4d  m_matDataToPhoto = RvMatrixTransformation.getIdentity4d();
    
	@Deprecated
	private RvConfigurationManager m_areaHeadersManager = new RvConfigurationManager();
	@Deprecated
	private RvConfigurationManager m_distanceRangeManager = new RvConfigurationManager();
	
	/** 
	 * To be replaced by m_attachedSiteLocalAreas.
	 **/
	@Deprecated 
	private RvSiteStructurePov m_siteStructurePov = null;

	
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

	/**
	 * Source image of a UHD locator; canConvert requires it to exist and to have a known image
	 * extension, and checkStatus looks at whether it exists.
	 */
	@NotNull
	private Path m_pathSourceUHD = RvUtilFile.PATH_EMPTY;

	/** raw map of tags in file */
	private final RvStringMap m_tagMap = new RvStringMap();
	
	//****************************************************************************************************
	// Rarely used information

	/** Scanneur id */
	private int                m_creatorId = 0;

	/** creation date */
	private Date m_dateCreation = new Date();

	/**
	 * Station kind read by isUHD and isUHDAvailable; setHighResoVersion sets it to SCANUHD and
	 * setStandardVersion to UHD, and the LOCATOR TYPE tag sets it on reading.
	 */
	@NotNull
	private StationType m_stationType = StationType.UNDEFINED;

	/**
	 * Plain flag kept by setDirty(boolean) and read by isDirty; field setters in this class do not
	 * set it themselves.
	 */
	protected boolean m_bDirty;

	/**
	 * First Item: File Header Size
	 */
	@Deprecated
	private int m_headerSize = 12;

	/**
	 * raw locator type string, empty by default
	 */
	/**
	 *  This is the simplified String source type, it is mostly for informative purpose
	 *  in text saved files.  In most of the algorithms you will prefer the SourceType enumeration.
	 */
	@Deprecated 
	private String m_sSourceType = "";

	/** true if the GEOREF tag is "final" or "true" */
	private boolean m_georefValue = true;

	/**
	 * Numerical instrument(unit) acquisition key (useable as key, don't alter it)
	 */
	private String m_acquisitionKey = "";

	/**
	 * SourceType differs from m_sSourceType String because it is an enumeration.
	 * The m_sSourceType will remain only for reasons of compatibility of some file formats
	 */
	@NotNull
	private LocSourceType m_sourceType = LocSourceType.UNDEFINED;

	/**
	 * gamma correction for the images of the locator
	 */
	private double m_gammaCorrection = 1;

	/**
     * Standard-resolution partner of this locator
     */
	/**
	 * Reference to a related 'static' UHD Locator (= standard resolution)
	 */
	@Deprecated
	private RvLocator m_standardVersion = null;
	
	/**
     * High-resolution partner of this locator
     */
	/**
	 * Reference to a related 'static' Location with higher resolution
	 *
	 */
	@Deprecated
	private RvLocator m_highResoVersion = null;

    /** Menge von Besitzern dieses Standorts. */
    private final Set<IOwner<?>> m_ownersLocator = new HashSet<>();
	
	//------------------------------------------

	  /**
     * This is where the data resides. Null until a pack has been created
     */
	  /** implicitly mapped on this file. Null if none such as incomplete Locator or io in progress*/
    @Nullable
    protected RvPanoResourcePack m_packResources;

    /** Parameter dieses Standorts. */
    /** Configuration of this locator. */
    @NotNull
    protected final PanoLocParams m_locParams;

    /**
     * Placeholder written as-is by writeLines when no PRODUCERNAME or INFILENAME tag was read or
     * set.
     */
    @NotNull
    protected String m_sProducerName = "UNDEFINED";

    @NotNull
    protected String m_sInFileName = "UNDEFINED";

    /**
     * Cached result of hasTempPatchesOnDisk, where null means not yet checked; clearPatches sets
     * it to false and updateShaderPatches with bForceExist resets it to null so hasDemoOnDisk
     * checks the disk again.
     */
    private Boolean m_bHasDemoOnDisk;
    /**
     * Computed by getPatchDir on first use and overridable through setPatchDir; a cached value is
     * not recomputed when the project or the name changes later.
     */
    @Nullable
    private Path m_dirPatch; // lazily generated by getPatchDir()

    /**
     * Set by checkStatus, copied by overwriteFrom, and compared by statusIs.
     */
    protected PublicationStatus m_status = PublicationStatus.UNKNOWN;
    
    public double imageDeltaRotation()
	{
		return m_imageDeltaRotation;
	}
    
    /**
     * Stores the rotation normalized into [0, 2π), so for example -π/2 becomes 3π/2. With bCompile
     * the matrices are rebuilt right away so the photo matrices pick up the new rotation; callers
     * passing false must call calcMatrices later.
     */
    protected void setImageDeltaRotation( double p_imageDeltaRotation, boolean bCompile)
	{
		// For a beautiful and simple final value of Curent_Delta_Rotation_Value.
		m_imageDeltaRotation = RvUtilGeom.positiveModulo( p_imageDeltaRotation, 2 * Math.PI);

		if ( bCompile)
			calcMatrices();
	}

    /**
     * Get the state of the locator in relation with the origin data
     */
    public PublicationStatus getStatus()
    {
        return PublicationStatus.PUBLISHED;
    }

    /**
     * Simple test is this locator has this status
     */
    public boolean statusIs( PublicationStatus... statusToCompare)
    {
        // Varargs membership test against m_status; called with no arguments it returns false.
        for ( PublicationStatus status: statusToCompare)
            if ( m_status == status)
                return true;

        return false;
    }

    /**
     * @deprecated only used from calling fct or RvDemolisher not to be used externally
     */
    @Deprecated
    @Nullable
    public RvPanoResourcePack getPackDest()
    {
        // demolition in progress?
        RvDemolisher demolisher = getDemolisher();
        // Only an active demolisher owns a destination pack, so without one the result is null.
        if ( demolisher != null)
            return getDemolisher().getPackDest();
        return null;
    }

    /**
     * True while a demolisher is reachable through the weak reference; it says nothing about
     * demolition results on disk, for which hasDemoOnDisk is the check.
     */
    public boolean demolitionAvailable()
    {
        // demolition in progress?
        if ( getDemolisher() != null)
            return true;

        return false;
    }

    /**
     * 
     * @return the destination pack if demo is finished and available or else the pack
     */
    @Nullable
    public RvPanoResourcePack getBestPack()
    {
        // demolition in progress?
        RvPanoResourcePack resultPack = getPackDest();
        // The demolition output is preferred only when a destination pack exists and the cached
        // disk information reports a demo under the flattened projection; otherwise the base pack
        // is returned, which may still be null because getPack does not create one.
        if ( resultPack != null && hasDemoOnDisk( false))
            return resultPack;

        return getPack();
    }

    @NotNull
    public LocSourceType getSourceType()
	{
		return m_sourceType;
	}

    /**
     * set the source type
     * @return true if the object was accepted as a source type
     */
    public boolean setSourceType( @Nullable Object obj)
    {
        // Strings are resolved through LocSourceType.find; in both accepted cases the legacy
        // m_sSourceType string is then resynced from the enum so the two fields agree.
        if ( obj instanceof LocSourceType)
            m_sourceType = (LocSourceType) obj;
        else if ( obj instanceof String)
            m_sourceType = LocSourceType.find( (String) obj);
        else
            return false;

        m_sSourceType = m_sourceType.toString();
        return true;
    }

    /**
     * @TODO should return the locator folder or return the unique RES folder which contains it
     */
    @NotNull
    public Path getPathRootDir()
    {
        // Parent folder of the locator file, or an empty relative path when no file path is set.
        Path pathLoc = getPathLocFile();
        return RvUtil.isNullOrEmpty( pathLoc) ? Paths.get( "") : pathLoc.getParent();
    }

    @NotNull
    public Path getPathImagesDir()
    {
        // Resolves the pack's image directory against the locator root. Without an existing pack
        // an empty path is returned, since getPack does not create one.
        RvPanoResourcePack packPano = getPack();
        return packPano == null
                ? Paths.get( "") 
                : getPathRootDir()
                    .resolve( packPano.getParams().getImageDirectory());
        
    }
    public String comments()
	{
		return m_comments;
	}
    
	public String commentsDisplayable()
	{
		// Comments are stored with '#' standing for a line break so they fit on one tag line; this
		// turns them back into real newlines for display.
		return m_comments.replaceAll( "#", NEW_LINE);
	}
	public boolean setComments( @NotNull String comment)
	{
		if ( comment == null) // useless except if comment is not annotated
			return false;

		m_comments = comment;
		return true;
	}
	public boolean setComments( Object o)
	{
		if ( o instanceof String)
			return setComments( (String) o);

		return false;
	}

	public boolean setCommentsFromDisplay( String comment)
	{
		// Reverse of commentsDisplayable: newlines become '#'. The comment must not be null, since
		// replaceAll is called on it directly.
		m_comments = comment.replaceAll( NEW_LINE, "#");
		return true;
	}
    
    public boolean setSourceUHD( Object obj)
    {
        // Delegates after conversion to a path; the Path overload rejects null and leaves the
        // stored source unchanged.
        return setSourceUHD( RvUtilFrom.toPath( obj));
    }
    /** 
     * @return true if success
     */
    public boolean setSourceUHD( @Nullable Path path)
    {
        if ( path == null)
            return false;

        m_pathSourceUHD  = path;
        return true;
    }
    
    @NotNull
    public Path getSourceUHD()
    {
        return m_pathSourceUHD;
    }

    @Reflect
	@Deprecated
	public String hyperlink()
	{
		return m_hyperPath.toString();
	}
	
	public HyperPath getHyperPath()
	{
	    return m_hyperPath;
	}
    /** 
     * Hyperlink might be simply a directory or file in various formats.
     */
	public void openlink()
	{
		HyperPath.open( m_hyperPath);
	}
    public boolean setHyperlink( Object obj)
    {
        // HyperPath objects are stored as given and strings are wrapped as a Path-typed HyperPath,
        // whereas the HYPERLINK tag read from a file is wrapped as URI-typed. Any other argument
        // leaves the link unchanged and returns false.
        HyperPath hyperPath;
        
        if ( obj instanceof HyperPath)
            hyperPath = (HyperPath) obj;
  
        else if ( obj instanceof String)
            hyperPath = new HyperPath( (String) obj, Path.class);
        
        else
            return false;
        
        // change the value (not copy)
        m_hyperPath = hyperPath;
        return true;
    }
	
    public int creatorId()
    {
        return m_creatorId;
    }
    
    public boolean setCreatorId( Object obj)
    {
        // Integers are taken directly; strings are parsed with 0 as fallback, so unparsable text
        // sets the id to 0 and still returns true.
        if ( obj instanceof Integer)
            m_creatorId = (int)obj;
  
        else if ( obj instanceof String)
            m_creatorId = RvUtilParsing.string2Number( (String) obj, 0).intValue();
        
        else
            return false;
        
        return true;
    }
    
    public boolean setProducerName( @NotNull String s)
    {
    	m_sProducerName = s;
    	return true;
    }
    
    /**
     * Only strings are accepted; any other object, including null, returns false and keeps the
     * current producer name.
     */
    public boolean setProducerName( @Nullable Object o)
    {
        if ( o instanceof String)
            return setProducerName( (String) o);
        
        return false;
    }
    
    public boolean setInFileName( @NotNull String s)
    {
    	m_sInFileName = s;
    	return true;
    }
    
    /**
     * Only strings are accepted; any other object returns false and keeps the current input file
     * name.
     */
    public boolean setInFileName( @Nullable Object o)
    {
        if ( o instanceof String)
            return setInFileName( (String) o);
        
        return false;
    }
    
    public String getInFileName()
    {
    	return m_sInFileName;
    }
    
    @NotNull
    public PanoLocParams getParams()
    {
    	return m_locParams;
    }

    /**
     * 
     * @return the producer name
     */
    public String getCreatorName()
    {
        return getProducerName();
    }
    
    public String printType()
	{
		return RvTranslation.getString( "PM_RvSiteStructurePov.ttc.18");
	}
	
    public Date dateCreation()
    {
        return m_dateCreation;
    }
    
    public String dateCreationString( String format)
    {
        return RvUtilDate.getDateTimeString( m_dateCreation, format);
    }
    
    public boolean  setDateCreation( Object obj)
    {
    	// The field always takes the converted value, so a failed conversion clears the creation
    	// date and returns false; writeLines then omits the DATECREATION line.
    	m_dateCreation = RvUtilDate.toDate( obj);
        if ( m_dateCreation != null)
            return true;
        
        return false;
    }
    
    public RvAppState appState()
    {
    	return m_appState;
    }
    
	public int get_BWINTENSITY_MIN()
	{
		return m_BWINTENSITY_MIN; // 0
	}

	public void set_BWINTENSITY_MIN( int p_BWINTENSITY_MIN)
	{
		m_BWINTENSITY_MIN = p_BWINTENSITY_MIN;
	}

	public int get_BWINTENSITY_MED()
	{
		return m_BWINTENSITY_MED;
	}
	public void set_BWINTENSITY_MED( int p_BWINTENSITY_MED)
	{
		
		m_BWINTENSITY_MED = p_BWINTENSITY_MED;
	}
	public int get_BWINTENSITY_MAX()
	{
		return m_BWINTENSITY_MAX; // 255
	}
	public void set_BWINTENSITY_MAX( int p_BWINTENSITY_MAX)
	{
		
		m_BWINTENSITY_MAX = p_BWINTENSITY_MAX;
	}

	public int theoricDepthBufferWidth()
	{
		return m_theoricDepthBufferWidth;
	}
	
	public int originalImageWidth()
	{
		return m_originalImageWidth;
	}
	
	public int originalImageHeight()
	{
		return m_originalImageHeight;
	}
	
	@Deprecated
	public String getSourceTypeString()
	{
		return m_sSourceType;
	}
	
    @Deprecated
	public RvSiteStructurePov siteStructurePov()
	{
		return m_siteStructurePov;	
	}
	
	@NotNull
	public StationType getStationType()
	{
		return m_stationType;
	}

    /**
     * Unknown strings map to UNDEFINED through RvUtil.valueOf and any other object type also
     * resets the type to UNDEFINED, so this method reports success in every case.
     */
    public boolean setStationType( Object obj)
    {
        if ( obj instanceof StationType)
            m_stationType  = (StationType) obj;
        else if ( obj instanceof String)
            m_stationType = RvUtil.valueOf( StationType.class, (String)obj, StationType.UNDEFINED);
        else
            m_stationType = StationType.UNDEFINED;

        return true;
    }
	
	public List<RvSiteLocalArea> getAttachedSiteLocalAreas()
	{
		return m_attachedSiteLocalAreas;
	}




    @Override
    public String contextDependentType()
    {
        return "Locator";
    }
	
    public void setIsCalibrated( boolean val)
	{
		m_bIsCalibrated = val;
	}
	
    public boolean isCalibrated()
    {
    	return m_bIsCalibrated;
    } 
    
	public int headerSize()
	{
		return m_headerSize;
	}
	
	public int symbolform()
	{
		return symbolform;
	}
	
	public int symbolsize()
	{
		return symbolsize;
	}
	
	public Color fillcolor()
	{
		return fillcolor;
	}
	
	public Color outlinecolor()
	{
		return outlinecolor;
	}
	
	public int outlinesize()
	{
		return outlinesize;
	}
	
	public String fontname()
	{
		return fontname;
	}
	
	public int fontsize()
	{
		return fontsize;
	}
	
	public int frameform()
	{
		return frameform;

	}
	
	public Color framefillcolor()
	{
		return framefillcolor;
	}
	
	public Color frameoutlinecolor()
	{
		return frameoutlinecolor;
	}
	
	public int frameoutlinesize()
	{
		return frameoutlinesize;
	}
	
    //============================================
    //================ ID NAME ===================
    //============================================
	
	/**
	 * @TODO rename id into index or add an index field to avoid to get
	 *      this int m_id synchronized with the treemodel
	 */
    public boolean setId( int val)
	{
    	m_id = val;
    	return true;
	}

	public int id()
	{
		return m_id;
    }

	public boolean name( String n)
	{
		m_name = n;
		return true;
	}
	
	public void setDirty( boolean bDirty)
	{
		m_bDirty = bDirty;
	}
	
	public boolean setDirty()
	{
		return false;
	}
	
	public boolean isDirty()
	{
		return m_bDirty;
	}

	/**
	 * If returned path is not null, then it is relative to the folder of all sites
	 * @return A path relative to which locator folder: {@code AnyParentDir/<Site_Folder>/<Locator_Folder>}
	 */
	@Nullable
	public Path shortPath()
	{
        // Relativizes the locator file against the grandparent of its folder; for example
        // /data/Stations/L1/L1.loc gives Stations/L1/L1.loc. The path needs at least two ancestors
        // above the locator folder, otherwise getParent yields null.
        if ( getPathLocFile() == null)
            return null;
        
	    return getPathRootDir().getParent().getParent().relativize( getPathLocFile());
	}
	
    
    public String name()
    {
    	return m_name;
    }
    
    public VersionDate versiondate()
	{
		return m_versiondate;
	}
    
	public static boolean useZ2Res()
	{
		// Note the order of the comparison: true when MEDIUM is equal to or better than the
		// current quality setting, that is, when the setting is at most MEDIUM.
		return QualityDB.MEDIUM.isEqualOrBetterThan( RvGraphicalSettings.getQualityDB());
	}

	public void attachToSiteLocalArea( RvSiteLocalArea area)
	{
		// Re-creates the list if it has been nulled, then appends; the same area may end up in the
		// list more than once.
		if ( m_attachedSiteLocalAreas == null)
			m_attachedSiteLocalAreas = new ArrayList<RvSiteLocalArea>();

		m_attachedSiteLocalAreas.add( area);
	}

	public double gammaCorrection()
	{
		return m_gammaCorrection;
	}

	public void setGammaCorrection( double val)
	{
		m_gammaCorrection = val;
	}

	/**
	 * @return the value <i>m_highResoVersion</i>
	 */
	public RvLocator getHighResoVersion()
	{
		return m_highResoVersion;
	}

	/**
	 * @return the value <i>m_standardVersion</i>
	 */
	public RvLocator getStandardVersion()
	{
		return m_standardVersion;
	}
	
	/**
	 * @return <i>this</i> if the reference stays <i>null</i>
	 */
	@NotNull
	public RvLocator getPreferStandardVersion()
	{
	    if ( m_standardVersion == null)
	        return this;
	    
	    return m_standardVersion;
	}

    /**
     * @return <i>this</i> if the reference stays <i>null</i>
     */
    @NotNull
    public RvLocator getPreferHighResoVersion()
    {
        if ( m_highResoVersion == null)
            return this;
        
        return m_highResoVersion;
    }
    
    /**
     * @see #isUHDAvailable()
     * @return <i>true</i> if this Location is an UHD
     */
	public boolean isUHD()
	{
	    // A locator counts as UHD either through a standard-resolution partner or through its
	    // station type, and either condition alone is enough.
	    if (   m_standardVersion != null
	        || getStationType() == StationType.UHD)
	        return true;

	    return false;
	}
	
    /**
     * @see #isUHD()
     * @return <i>true</i> if this Location is an UHD or a UHD scan station
     */
    public boolean isUHDAvailable()
    {
        // Extends isUHD with SCANUHD, the type that setHighResoVersion gives to a scan once a UHD
        // partner is linked.
        if ( isUHD() || getStationType() == StationType.SCANUHD)
            return true;

        return false;
    }
	
	/**
	 * @return the location name of associated standard version (null if this is an UHD without one)
	 */
	public String getStandardVersionName()
	{
		// A UHD with a partner reports the partner's name, a UHD without one reports null, and a
		// non-UHD locator reports its own name.
		if ( m_standardVersion != null)
			return m_standardVersion.getName();
		
		if ( isUHD())
			return null;
		
		return getName();
	}

	public String getSurveyName()
	{
	    Object sStation = getMetadata( SURVEY_NAME_META);
	    if ( sStation != null)
	        return sStation.toString();
	  
        return null;
	}

	public String constructAndGetEDFName()
	{
		// Joins the values of these metadata keys in this order with '_', reading them from the
		// UHD locator: this one if it is UHD, otherwise the high-resolution partner. Missing keys
		// are skipped entirely, and EDF.PLANCHER and EDF.INDEX values shorter than two characters
		// get a leading 0, so "3" becomes "03".
		String[] metadataNames =
		{ "EDF.PALIER", "EDF.CNPE", "EDF.TRANCHE",
				"EDF.BATIMENT", "EDF.PLANCHER",
				"EDF.LOCAL", "EDF.DATESCAN", "EDF.INDEX" };

		StringBuilder sb = new StringBuilder();

		boolean first = true;

		for ( String s : metadataNames)
		{
			// Resolved again for each key but constant over the loop; when no UHD locator is
			// available every key is skipped and the result is an empty string.
			RvLocator locUHD = isUHD() ? this : getHighResoVersion();
			
			if ( locUHD != null)
			{
				Object md = locUHD.getMetadata( s);
				if ( md != null)
				{
					if ( !first)
						sb.append( "_");
					if ( s.equals( "EDF.PLANCHER") && md.toString().length() < 2)
						sb.append( "0");
					if ( s.equals( "EDF.INDEX") && md.toString().length() < 2)
						sb.append( "0");
					sb.append( md.toString() );
					first = false;
				}
			}
		}
		return sb.toString();
	}
	
	
	public String getEDFName( String... metas)
	{
		// Unlike constructAndGetEDFName, this reads this locator's own metadata and keeps a
		// placeholder for each missing key; for example metas ("A", "B") with only A set to "x"
		// gives "x_UNKNOWN-B".
		Function<String,String> mapper = meta->
		{
			String ret = getStringMetadata( meta);
			if ( RvUtil.isNullOrEmpty( ret))
				return "UNKNOWN-" + meta;
			return ret;
		};
		
		return Stream.of( metas).map( mapper).collect( Collectors.joining( "_"));
	}
	
    public synchronized boolean isDirtyDemo()
    {
    	// Demolition only matters with a depth buffer, so a locator without one never reports
    	// dirty; hasDepthBuffer may create the resource pack as a side effect.
    	if ( hasDepthBuffer()
    	    && m_bDirtyDemo)
    		return true;
    	
    	return false;
    }
	
    /**
     * Marks both this locator and the global demo manager dirty and deletes existing patches so
     * stale demolition results are not kept; patches are only cleared for a locator that already
     * has a name.
     */
    public synchronized void  setDirtyDemo()
    {
    	m_bDirtyDemo = true;
    	
    	RvDemoManager.getInstance().setDirty();
    	
    	if ( this.name() != null)
    		this.clearPatches();
    	
    }
    public synchronized void setCleanDemo()
    {
    	m_bDirtyDemo = false;
    }

    public RvMetadataSet getMetadataSet()
    {
        return m_metadata;
    }
    
    public Object getMetadata( String sKey)
    {
        return m_metadata.getMetadata( sKey);
    }
    
    public String getStringMetadata( String sKey)
    {
    	// Missing string metadata is reported as an empty string, never as null.
    	String str = m_metadata.getStringMetadata( sKey);
    	return ( str != null ? str : "") ;
    }
    

    public boolean isVirtual()
    {
        if ( getSourceType() == LocSourceType.VIRTUAL)
            return true;
        
        return false;
    }

    public boolean isPOI()
    {
        return (getSourceType() == LocSourceType.POI);
    }

    public boolean isImportedPano()
    {
        return getSourceType() == LocSourceType.PANO;
    }

    /**
     * Only raw and demolition outputs count as deletable; deleteSelfFromDisk returns true without
     * doing anything for every other status.
     */
    protected boolean isDeletableFromDisk()
    {
        return statusIs(PublicationStatus.LOC_RAW, PublicationStatus.DE);
    }

    /**
     * Unconverted and virtual locators are never external, and a locator without a project always
     * is. Otherwise it is external when its folder lies outside the project's publication path, or
     * outside the project path when no publication path is set.
     */
    public boolean isExternal()
    {
        if (statusIs(PublicationStatus.UNCONVERTED) || isVirtual())
            return false;

        RvProject proj = getRelatedProject();
        if (proj == null)
            return true;

        Path projPath = proj.getPublicationPath();
        if (RvUtil.isNullOrEmpty(projPath))
            projPath = proj.getPath();

        return !getPathRootDir().startsWith(projPath);
    }

    /**
     * @return leere Zeichenfolge falls alles klappen würde
     */
    public String canConvert()
    {
        // Collects every blocking problem instead of stopping at the first one; an empty result
        // means conversion may proceed. A zero position is only logged as a warning and does not
        // add an error.
        StringBuilder sErrors = new StringBuilder();

        if (!statusIs(PublicationStatus.UNCONVERTED))
            sErrors.append("Can only generate an incomplete locator: ").append(name()).append("\n");

        if (new Points.Point3d().equals(getCenter()))
            Rvlog.logger.warn("Locator " + name() + " position is zero!");

        if (getParent() == null)
            sErrors.append("Locator " + name() +  " has Null parent!\n");

        if (!hasValidID())
            sErrors.append("Locator " + name() +  " has invalid ID: " + id() + "\n");

        if (getSourceType() == null || getSourceType() == LocSourceType.UNDEFINED)
            sErrors.append("Locator " + name() + " has invalid source type: " + getSourceType() + "\n");

        if (!isValidSourceImage(getSourceUHD()))
            sErrors.append("Locator " + name() + " has invalid image format: " + getHyperPath() + "\n");

        if (!getSourceUHD().toFile().exists())
            sErrors.append("Locator " + name() + " source image not found: " + getSourceUHD() + "\n");

        return sErrors.toString();
    }

    /**
     * @return true if id is valid
     */
    public boolean hasValidID()
    {
        if (id() > -1)
            return true;
        return false;
    }

    /**
     * @return true if id is positive
     */
    public boolean hasPositiveID()
    {
        if (id() > 0)
            return true;
        return false;
    }

    /** liefert die beste BufferedDB für die Darstellung dieses Standorts */
    @Nullable
    public RvDepthBuffer getPatchedPickDB(CanvasDimensions eDim, boolean bBlocking)
    {
        // Chooses the depth buffer used for picking. Without the demolition view it is the base
        // high-resolution depth. Under the flattened demolition projection it is the destination
        // pack's depth when that type is available and loads, else the base one. In every other
        // mode createPDB layers patch data over the base depth. Null is returned when no pack
        // exists.
        RvPanoResourcePack pack = getOrCreatePack();
        if (pack == null)
        {
            Rvlog.logger.error("Pack is null for locator " + name());
            return null;
        }

        if (!Feature.DEMOL_VIEW.isAvailable())
            return pack.getDepthBuffer   (LocImageType.HIGH_RES_DEPTH.setDim(eDim), null, bBlocking);

        RvPanoResourcePack packDest = getPackDest();

        RvDemoManager.OctreeProjectionType projType = RvDemoManager.getInstance().getActiveCampProjType();
        if (projType == RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN)
        {
            LocImageType type = LocImageType.HIGH_RES_DEPTH.setDim(eDim);
            if (packDest == null || !packDest.typeIsAvailable(type))
                return pack.getDepthBuffer(type, null, bBlocking);

            RvDepthBufferPano db = packDest.getDepthBuffer(type, null, bBlocking);
            if (db != null)
                return db;
            return pack.getDepthBuffer(type, null, bBlocking);
        }

        return createPDB(eDim, bBlocking, packDest, pack);
    }

    /**
     * @param packPatch can be null */
    @Nullable
    public RvPatchableDepthBufferPano createPDB(CanvasDimensions eDim, boolean bBlocking, @Nullable RvPanoResourcePack packPatch, @NotNull RvPanoResourcePack packBase)
    {
        if (!RvGraphicalSettings.isLoadDB())
            return null;

        RvDepthBufferPano dbPatch = null;
        // The Z dimension forces the Z-resolution depth; any other size takes the base pack's best
        // depth type, and the same type flagged as patch is then requested from the patch pack.
        LocImageType typeDB = (eDim == CanvasDimensions.Z) ? LocImageType.Z_RES_DEPTH : getPack().getBestTypeDB();

        if (Feature.DEMOL_VIEW.isAvailable() && packPatch != null)
            dbPatch = packPatch.getPatchDB(bBlocking, typeDB.setPatch(true));

        RvDepthBufferPano dbBase = packBase.getDepthBuffer(typeDB, null, bBlocking);
        // dbPatch stays null when the demolition view is off or no patch pack is given, so create
        // then receives only the base buffer.
        return RvPatchableDepthBufferPano.create(dbBase, dbPatch);
    }

    public int getSymbolform()
    {
        return symbolform;
    }

    public void setSymbolform(int symbolform)
    {
        this.symbolform = symbolform;
    }

    public int getSymbolsize()
    {
        return symbolsize;
    }

    public void setSymbolsize(int symbolsize)
    {
        this.symbolsize = symbolsize;
    }

    public Color getFillcolor()
    {
        return fillcolor;
    }

    public void setFillcolor(Color fillcolor)
    {
        this.fillcolor = fillcolor;
    }

    public Color getOutlinecolor()
    {
        return outlinecolor;
    }

    public void setOutlinecolor(Color outlinecolor)
    {
        this.outlinecolor = outlinecolor;
    }

    public int getOutlinesize()
    {
        return outlinesize;
    }

    public void setOutlinesize(int outlinesize)
    {
        this.outlinesize = outlinesize;
    }

    public String getFontname()
    {
        return fontname;
    }

    public void setFontname(String fontname)
    {
        this.fontname = fontname;
    }

    public int getFontsize()
    {
        return fontsize;
    }

    public void setFontsize(int fontsize)
    {
        this.fontsize = fontsize;
    }

    public int getFrameform()
    {
        return frameform;
    }

    public void setFrameform(int frameform)
    {
        this.frameform = frameform;
    }

    public Color getFramefillcolor()
    {
        return framefillcolor;
    }

    public void setFramefillcolor(Color framefillcolor)
    {
        this.framefillcolor = framefillcolor;
    }

    public Color getFrameoutlinecolor()
    {
        return frameoutlinecolor;
    }

    public void setFrameoutlinecolor(Color frameoutlinecolor)
    {
        this.frameoutlinecolor = frameoutlinecolor;
    }

    public int getFrameoutlinesize()
    {
        return frameoutlinesize;
    }

    public void setFrameoutlinesize(int frameoutlinesize)
    {
        this.frameoutlinesize = frameoutlinesize;
    }

    /** liest Darstellungseinstellungen und Suchwinkel aus der Konfiguration */
    private void setConfigStuff()
    {
        // Without a running application state the field defaults stay in place. Otherwise the
        // configuration overrides symbol size, fill and outline colors and outline size, and the
        // search tolerance is read in degrees and converted to radians.
        m_appState = RvAppState.getCurrent();
        if (m_appState == null)
            return;

        symbolsize   = m_appState.configurationManager().getInt("STATION ITEM TOP VIEW HALF SIZE", 10);
        fillcolor    = (Color)m_appState.configurationManager().getConfigurationItem("STATION ITEM TOP VIEW FILL COLOR");
        outlinecolor = (Color)m_appState.configurationManager().getConfigurationItem("STATION ITEM TOP VIEW OUTLINE COLOR");
        outlinesize  = m_appState.configurationManager().getInt("STATION ITEM TOP VIEW OUTLINE SIZE", 2);

		m_pointCloudSearchSolidAngle = m_appState.configurationManager().getDouble(
				"LOCATOR POINT CLOUD SEARCH TOLERANCE ANGLE", 0.001) * Math.PI / 180.0;
	}

    public String getName()
    {
        return m_name;
    }

    public boolean setName(String sName)
    {
        // Null names are rejected. An unchanged name returns early and skips the suffix and path
        // updates. Otherwise the image suffix is recomputed, and locators without a path or still
        // unconverted get a fresh INCOMPLETE pseudo path that carries the new name.
        if (sName == null)
        {
            Rvlog.logger.error("Can't set POV name: " + sName);
            return false;
        }

        if (m_name.equals(sName))
            return true;

        m_name = sName;
        getParams().setSuffix();
        if (RvUtil.isNullOrEmpty(getPathLocFile()) || statusIs(PublicationStatus.UNCONVERTED))
            setIncompletePseudoPath();

        return true;
    }

    public String getFileName()
    {
        // Adds the encrypted extension when the related project is encrypted and the plain .loc
        // extension otherwise.
        if (isCrypted())
            return EXT_LOCATORCRYPTED.ensureAppend(m_name, false);

        return EXT_LOCATORPLAIN.ensureAppend(m_name, false);
    }

    private boolean isCrypted()
    {
        // A locator without a related project is treated as not encrypted.
        return RvUtil.defaultIfNull(getRelatedProject(), RvProject::isCrypted, Boolean.valueOf(false));
    }

    @Nullable
    public Path getPathLocFile()
    {
        return m_pathLocFile;
    }

    @Nullable
    public Path calcPathLocFile()
    {
        if (getPathLocFile() == null)
            return null;

        Path pathLevel = getPathLocFile().getParent().getParent();
        return pathLevel.resolve(name()).resolve(getFileName());
    }

    public final boolean setPathLocFile(@Nullable Path pathLocFile)
    {
        return setPathLocFile(pathLocFile, true);
    }

    public boolean setPathLocFile(@Nullable Path pathLocFile, boolean bCreatePack)
    {
        // Null or empty paths and paths without a locator extension are rejected, and the same
        // path is accepted without side effects. A new path optionally creates a read-only pack,
        // but an existing pack is kept rather than rebuilt for the new location.
        if (RvUtil.isNullOrEmpty(pathLocFile))
            return false;

        if (RvUtil.equalityCheck(getPathLocFile(), pathLocFile))
            return true;

        if (!isLocatorFile(pathLocFile))
            return false;

        m_pathLocFile = pathLocFile;

        if (bCreatePack)
            getOrCreatePack(true);

        return true;
    }

    public static boolean isLocatorFile(Path pathLocFile)
    {
        if (!EXT_LOCATORPLAIN.isFileExtension(pathLocFile) && !EXT_LOCATORCRYPTED.isFileExtension(pathLocFile))
            return false;

        return true;
    }

    /**
     * @param pathLocRoot Verzeichnis, in dem die Standortdatei liegen wird
     */
    public boolean setPathLocRoot(Path pathLocRoot)
    {
        // Places the file named by getFileName directly in the given folder, so the extension
        // depends on the project's encryption.
        if (RvUtil.isNullOrEmpty(pathLocRoot))
            return false;

        return setPathLocFile(pathLocRoot.resolve(getFileName()));
    }

    @Nullable
    public Path getPathUserLocRoot(Path subDir)
    {
        return getPathUserLocRoot(getRelatedProject(), subDir);
    }

    @Nullable
    public Path getPathUserLocRoot(IRvProject relatedProject, Path subDir)
    {
        // The user root is <project DE path>/<subDir>/<name>; the result is null when the project
        // gives no DE path.
        Path path = IRvProject.getProjectPathDE(relatedProject);
        if (path == null)
            return null;

        return RvUtilFile.getPath(path, subDir.toString(), getName());
    }

    @Override
    public RvProject getProject()
    {
        return  getRelatedProject();
    }

    @Override
    @Nullable
    public RvProject getRelatedProject()
    {
        // Looks first through the parent node of the site structure and then through the POV
        // node's group structure; the result is null when the locator is attached to neither.
        RvSiteStructure siteStructure = getRelatedSiteStructure();
        if (siteStructure != null)
            return siteStructure.getProject();

        if (m_siteStructurePov != null && m_siteStructurePov.getRelatedGroupStructure()!=null)
            return m_siteStructurePov.getRelatedGroupStructure().getRelatedProject();

        return null;
    }

    public void setSiteStructurePov(RvSiteStructurePov obj)
    {
        // Propagates the node to both partners; the identity checks stop the mutual recursion once
        // a partner already holds obj.
        m_siteStructurePov=obj;
        if (m_highResoVersion!=null && obj!=m_highResoVersion.m_siteStructurePov)
            m_highResoVersion.setSiteStructurePov(obj);
        if (m_standardVersion!=null && obj!=m_standardVersion.m_siteStructurePov)
            m_standardVersion.setSiteStructurePov(obj);
    }
    
	@Deprecated
    public RvSiteStructure getRelatedSiteStructure()
    {
        if (m_siteStructurePov==null || m_siteStructurePov.getParent()==null)
            return null;
        return m_siteStructurePov.getParent().structure();
    }

    /** returns position in common coordinates */
    public Points.Point3d positionCommon()
    {
        RvProject proj  = getRelatedProject();
        Points.Point3d ptCenter = getCenter();
        // Without a project, data and common coordinates are taken to coincide and the center is
        // returned unchanged.
        return (proj==null) ? ptCenter : proj.getDataToCommon(ptCenter.x, ptCenter.y, ptCenter.z, false);
    }

    public String getDateModifiedAsString()
    {
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy  HH:mm");
        return dateCreation()==null ? "" : df.format(dateCreation());
    }

    public void setTransformationMatrices(Matrices.Mat4d matLocToData)
    {
        // Rebuilds all four matrices from one depth-to-data pose. The depth pair takes the pose as
        // given, while the photo pair also applies the image delta rotation about Y, so only photo
        // lookups see that rotation. Copies are taken first, so passing the field itself, as
        // calcMatrices does, is fine.
        m_matDepthToData = new Matrices.Mat4d(matLocToData);
        m_matDataToDepth = RvMatrixTransformation.invert(m_matDepthToData);

        m_matPhotoToData = new Matrices.Mat4d(matLocToData);
        RvMatrixTransformation.rotY(m_matPhotoToData, imageDeltaRotation());  // add image delta rotation to the photo matrix

        m_matDataToPhoto = RvMatrixTransformation.invert(m_matPhotoToData);
    }

    public boolean setCenter(@Nullable Tuple3 pos)
    {
        if (pos == null)
            return false;
        
        // Moves only the translation of the pose; the rotation is kept and the three derived
        // matrices are refreshed from it.
        m_matDepthToData.setTranslation(pos.toVector3d());
        calcMatrices();  // recalculate all matrices
        return true;
    }

    public boolean setCenter(@Nullable Tuple3 pos, boolean resetHandpick)
    {
        return setCenter(pos);
    }
    
    public @NotNull Points.Point3d getCenter()
    {
        // The center is the translation column of the depth-to-data matrix, so it follows
        // setCenter, setAxis with AxisIndex.T and the SCANNER POSITION tag.
        return RvMatrixTransformation.getTranslation(m_matDepthToData);
    }

    public @NotNull Vectors.Vector3d getEulerAngles()
    {
        return RvMatrixTransformation.getRollPitchYaw(m_matDepthToData);
    }

    public @NotNull Points.Point3d position()
    {
        return getCenter();
    }

    public @NotNull Vectors.Vector3d axisX()
    {
        return RvMatrixTransformation.getAxisX(m_matDepthToData);
    }

    public @NotNull Vectors.Vector3d axisY()
    {
        return RvMatrixTransformation.getAxisY(m_matDepthToData);
    }

    public @NotNull Vectors.Vector3d axisZ()
    {
        return RvMatrixTransformation.getAxisZ(m_matDepthToData);
    }

    @NotNull
    public Matrices.Mat4d matDepthToData()
    {
        // The field itself is returned, not a copy, so a caller that modifies it changes the pose
        // without updating the other three matrices.
        return m_matDepthToData;
    }

    @NotNull
    public Matrices.Mat4d matDataToDepth()
    {
        return m_matDataToDepth;
    }

    @NotNull
    public Matrices.Mat4d matPhotoToData()
    {
        return m_matPhotoToData;
    }

    @NotNull
    public Matrices.Mat4d matDataToPhoto()
    {
        return m_matDataToPhoto;
    }

    public Boolean is_ProcessedinSpatialIndex(){
    	return m_ProcessedinSpatialIndex;
    }
    
    public void set_ProcessedinSpatialIndex(boolean bProcessed){
    	m_ProcessedinSpatialIndex=bProcessed;
    }
    
    public boolean isGeoref()
    {
        return m_georefValue;
    }

    public String getProducerName()
    {
        return m_sProducerName;
    }

    public void setHighResoVersion(RvLocator locHR)
    {
        // Links a UHD partner: the partner inherits this locator's POV node if it has none, this
        // locator becomes SCANUHD, and the image suffix is recomputed. The argument must not be
        // null.
        m_highResoVersion=locHR;

        if (m_highResoVersion.siteStructurePov() == null)
            m_highResoVersion.setSiteStructurePov(m_siteStructurePov);

        setStationType(StationType.SCANUHD);
        getParams().setSuffix();
    }

    public boolean setStandardVersion(@Nullable RvLocator loc)
    {
        // Mirror of setHighResoVersion for the UHD side: this locator becomes UHD, so isUHD is
        // true from then on.
        if (loc==null)
        {Rvlog.logger.error("setStandardVersion null locator");return false;}
        m_standardVersion=loc;

        if (m_standardVersion.siteStructurePov() == null)
            m_standardVersion.setSiteStructurePov(m_siteStructurePov);

        setStationType(StationType.UHD);
        getParams().setSuffix();
        return true;
    }

    public String getUserRelativeFileName()
    {
        // Outside a running application the full path is returned; without a POV node the result
        // is null, without a project an empty string, and otherwise the path relative to <DE
        // directory>/STATIONS.
        if (m_appState==null)
            return getPathLocFile().toString();
        if (siteStructurePov()==null)
            return null;
        if (RvProjectManager.getRelatedProject(siteStructurePov())==null)
            return "";

        java.nio.file.Path pathFull = getPathLocFile();
        java.nio.file.Path pathLeading = Paths.get(RvProjectManager.getRelatedProject(siteStructurePov()).getDEDirectory(), "STATIONS");
        java.nio.file.Path pathRel= pathLeading.relativize(pathFull);
        return pathRel.toString();
    }

    @Deprecated
    private @NotNull List<RvPanel> calcActivePanels()
    {
        // Keeps the POV panels whose shown locator is this one or a partner of it, as decided by
        // equivalentOrPartner.
        List<RvPanel> panels = (appState() != null) ? appState().getPanelsForType(RvAppState.FrameType.POV) : null;
        List<RvPanel> panelsOfThisLocator = new ArrayList<>();
        if (panels == null)
            return panelsOfThisLocator;

        for (RvPanel panel : panels)
            if (equivalentOrPartner(panel.canvas().getPointOfView().usedLocator()))
                panelsOfThisLocator.add(panel);

        return panelsOfThisLocator;
    }

    public void setIsActiveInPanel(boolean val, RvPanelPointOfView panel)
    {
        m_siteStructurePov.pointOfViewItem().fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);
    }

    public boolean isActiveInAPanel()
    {
        // True when any panel of the current application state is a POV panel showing exactly this
        // instance; the test is by identity, not by equals.
        return RvAppState.ifCurrentTest(as -> as.panels().stream().anyMatch(p -> p instanceof RvPanelPointOfView pov && pov.locator() == this));
    }

    public boolean isStillNeeded()
    {
        return isActiveInAPanel();
    }

    public boolean hasOwner(IOwner<RvLocator> owner)
    {
        return m_ownersLocator.contains(owner);
    }
    
    @Nullable
    public LocImageType getOverridingImageType(@Nullable LocImageType askedImageType)
    {
        // Without a pack the requested type is returned unchanged; otherwise the pack may
        // substitute its best available type.
        if (askedImageType == null)
            return null;

        if (!hasPack())
            return askedImageType;

        return getPack().getBestImageType(askedImageType, true);
    }

    /**
     * Builds the path prefix of point-cloud slice files. After a tag "POINT CLOUD DIRECTORY:: PCS"
     * and prefix L1 with root /d/L1, no key gives /d/L1/PCS\L1 and key K gives /d/L1/K\PCS\L1.
     */
    public String pointCloudSlicePrefix(String acquisitionKey) {
		String str;
		if (acquisitionKey != null && !acquisitionKey.equals("")) {
			// With an acquisition key the slices are taken from a subfolder of that name, joined
			// with a backslash. A separator is added after a non-empty root directory string.
			str = rootDirPrefix() + acquisitionKey + "\\" + m_pointCloudDirectory
					+ m_pointCloudSlicePrefix;

		} else {
			str = rootDirPrefix() + m_pointCloudDirectory + m_pointCloudSlicePrefix;

		}
		return str;
	}

	/**
	 * An empty root yields no leading separator, so a locator without a path gets a relative
	 * prefix.
	 */
	private String rootDirPrefix() {
		String root = getPathRootDir().toString();
		return root.isEmpty() ? "" : root + File.separator;
	}

	public String pointCloudSliceFormat() {
		return m_pointCloudSliceFormat;
	}

	public RvLocator(RvLocator locSource)
	{
		// m_locParams must exist before overwriteFrom, which copies into it; setDefaults and
		// setConfigStuff from the main constructor are not run on this path.
		m_locParams = new PanoLocParams(this);
        overwriteFrom(locSource);
    }

    public RvLocator()
    {
        // Creates an unloaded locator with an empty name and no path.
        this(null, null, false);
    }

    public RvLocator(@NotNull String sName)
    {
        // The name is set after setDefaults(""), so the slice prefix and image directories still
        // refer to the empty name.
        this(null, null, false);
        m_name = sName;
    }

    public RvLocator(@Nullable Path locatorFullPath)
    {
        this(locatorFullPath,null);
    }
    
    public RvLocator(@Nullable Path locatorFullPath, @Nullable RvProject relatedProject)
    {
        this(locatorFullPath, relatedProject, true);
    }

    public RvLocator(@Nullable Path fileLocFull, @Nullable RvProject relatedProject, boolean bLoad)
    {
        this(fileLocFull, relatedProject, bLoad, null);
    }

    public RvLocator(@Nullable Path fileLocFull, @Nullable RvProject relatedProject, boolean bLoad, @Nullable RvStringMap locCache)
    {
    	// Order matters: the params exist before setDefaults configures them, the defaults come
    	// before the configuration reads, and the path is stored without creating a pack before
    	// load reads the file it names. A null or invalid path is silently ignored, so a later
    	// load without a cache fails.
    	m_locParams = new PanoLocParams(this);
        setDefaults("");
        setConfigStuff();

        setPathLocFile(fileLocFull, false);

        if (bLoad)
        	load(null, relatedProject, locCache);
    }

    public static RvLocator copyFrom(RvLocator source)
    {
        // The no-argument constructor supplies defaults and configuration first; everything listed
        // in overwriteFrom is then replaced from the source.
        RvLocator dest = new RvLocator();
        dest.overwriteFrom(source);
        return dest;
    }

    /**
     * Copies collections, metadata, the date, matrices, the hyperlink and colors into new objects,
     * but shares the partner locators, the POV node and the app state with the source. The
     * resource pack and the owner set are not copied; the final setPathLocFile may create a new
     * read-only pack for the copied path.
     */
    public final void overwriteFrom(final RvLocator source) {
        this.m_siteStructurePov = source.m_siteStructurePov;
        this.m_appState = source.m_appState;
        this.m_standardVersion = source.m_standardVersion;
        this.m_highResoVersion = source.m_highResoVersion;
        this.m_name = source.m_name;
        this.m_docId = source.m_docId;
        this.m_stationType = source.getStationType();
        this.m_sSourceType = source.m_sSourceType;
        this.m_sourceType = source.m_sourceType;
        this.m_comments = source.m_comments;
        this.m_versiondate = source.m_versiondate;
        this.m_pathSourceUHD = source.m_pathSourceUHD;
        this.m_cubemapDirectory = source.m_cubemapDirectory;
        this.m_pointCloudDirectory = source.m_pointCloudDirectory;
        this.m_pointCloudMaskSlicePrefix = source.m_pointCloudMaskSlicePrefix;
        this.m_pointCloudSlicePrefix = source.m_pointCloudSlicePrefix;
        this.m_pointCloudSliceFormat = source.m_pointCloudSliceFormat;
        this.m_acquisitionKey = source.m_acquisitionKey;
        this.fontname = source.fontname;
        this.acquisitionKeys = new ArrayList<>(source.acquisitionKeys);
        this.m_attachedSiteLocalAreas = new ArrayList<>(source.m_attachedSiteLocalAreas);
        this.m_metadata = new RvMetadataSet(source.m_metadata);
        this.m_dateCreation = (Date) source.m_dateCreation.clone();
        this.m_matDepthToData = new Matrices.Mat4d(source.m_matDepthToData);
        // Inverses are recomputed from the copied forward matrices rather than copied, so each
        // pair stays consistent.
        this.m_matDataToDepth = RvMatrixTransformation.invert(this.m_matDepthToData);
        this.m_matPhotoToData = new Matrices.Mat4d(source.m_matPhotoToData);
        this.m_matDataToPhoto = RvMatrixTransformation.invert(this.m_matPhotoToData);
        this.m_areaHeadersManager = new RvConfigurationManager(source.m_areaHeadersManager);
        this.m_distanceRangeManager = new RvConfigurationManager(source.m_distanceRangeManager);
        this.m_hyperPath = new HyperPath(source.m_hyperPath);
        this.fillcolor = new Color(source.fillcolor.getRGB());
        this.outlinecolor = new Color(source.outlinecolor.getRGB());
        this.frameoutlinecolor = new Color(source.frameoutlinecolor.getRGB());
        this.framefillcolor = new Color(source.framefillcolor.getRGB());
        this.m_id = source.id();
        this.m_creatorId = source.m_creatorId;
        this.m_bDirtyDemo = source.m_bDirtyDemo;
        this.m_ProcessedinSpatialIndex = source.m_ProcessedinSpatialIndex;
        this.m_theoricDepthBufferWidth = source.m_theoricDepthBufferWidth;
        this.m_originalImageWidth = source.m_originalImageWidth;
        this.m_originalImageHeight = source.m_originalImageHeight;
        this.m_georefValue = source.m_georefValue;
        this.m_headerSize = source.m_headerSize;
        this.frameoutlinesize = source.frameoutlinesize;
        this.m_BWINTENSITY_MIN = source.m_BWINTENSITY_MIN;
        this.m_BWINTENSITY_MED = source.m_BWINTENSITY_MED;
        this.m_BWINTENSITY_MAX = source.m_BWINTENSITY_MAX;
        this.m_bIsCalibrated = source.m_bIsCalibrated;
        this.m_pointCloudSearchSolidAngle = source.m_pointCloudSearchSolidAngle;
        this.symbolform = source.symbolform;
        this.symbolsize = source.symbolsize;
        this.outlinesize = source.outlinesize;
        this.fontsize = source.fontsize;
        this.frameform = source.frameform;
        this.m_gammaCorrection = source.m_gammaCorrection;
        this.m_sInFileName = source.m_sInFileName;
        this.m_sProducerName = source.m_sProducerName;
        this.m_imageDeltaRotation = source.m_imageDeltaRotation;
        this.m_status = source.m_status;
        this.m_locParams.overwriteFrom(source.m_locParams);
        // Runs last: a path equal to the current one is a no-op, and a new one creates a read-only
        // pack after the other fields are already in place.
        this.setPathLocFile(source.getPathLocFile());
    }

    // Horizontal position of north in the panoramic image, as a fraction of its width.
    public float getImageColumnRatioNorth() {
        // Transforms a copy of the motor north vector by the data-to-depth matrix, converts it to
        // real axes and to spherical coordinates, then divides the longitude by the constant and
        // subtracts the result from 1, so larger longitudes give smaller fractions. The matrix
        // itself is not modified.
        final Vectors.Vector3d relativeNorthDirectionMotor = new Vectors.Vector3d(RvLocator.ABSOLUTE_NORTH_DIRECTION_MOTOR);
        final Matrices.Mat4d transformInvert = this.m_matDataToDepth;
        transformInvert.transform(relativeNorthDirectionMotor);
        final Points.Point3d p = RvTransformations.motorToReal(relativeNorthDirectionMotor.x, relativeNorthDirectionMotor.y, relativeNorthDirectionMotor.z);
        final Points.Point2d sphericalCoords = RvMatrixTransformation.getSphericalCoordinates(p);
        return 1.0f - (float) sphericalCoords.x / 6.2831855f;
    }

    public boolean load(final RvMessageManager msgmgr) {
        return this.load(msgmgr, null, null);
    }

    /**
     * Returns false without touching the matrices when reading fails; otherwise the pose assembled
     * from the tags is turned into all four matrices, which is why calcMatrices must follow the
     * reads.
     */
    public final boolean load(final RvMessageManager msgmgr, final IRvProject project, final RvStringMap cache) {
        if (!this.readLocatorInfo(msgmgr, cache, project)) {
            return false;
        }
        this.calcMatrices();
        return true;
    }

    public void calcMatrices() {
        // Uses the current depth-to-data matrix as source; setTransformationMatrices copies it
        // before reassigning the field.
        this.setTransformationMatrices(this.m_matDepthToData);
    }

    private void clearPack() {
        if (this.m_packResources == null) {
            return;
        }
        this.m_packResources.freeAll();
        this.m_packResources = null;
    }

    public static int[] getAreaIndex(final Vectors.Vector3d dirLocal, final int nbSubdivPlane, final int nbSubdivVertical) {
        // Converts a real-space direction to motor axes and then to spherical coordinates before
        // the grid lookup.
        final Points.Point3d P = RvTransformations.realToMotor(dirLocal.x, dirLocal.y, dirLocal.z);
        final Points.Point2d sphericalCoord = RvMatrixTransformation.getSphericalCoordinates(P);
        return getAreaIndex(sphericalCoord, nbSubdivPlane, nbSubdivVertical);
    }

    /**
     * Maps longitude in [0, 2π) onto nbSubdivPlane columns and latitude in [-π/2, π/2] onto
     * nbSubdivVertical rows by rounding, then clamps both indexes. With an 8 by 4 grid, theta=π
     * gives round(4.0)=4 and phi=0 gives round(2.0)=2, so {4, 2}; a theta close to 2π rounds to 8
     * and is clamped to 7.
     */
    public static int[] getAreaIndex(final Points.Point2d sphericalCoord, final int nbSubdivPlane, final int nbSubdivVertical) {
        final int[] areaIndex = new int[2];
        final double thetaX = sphericalCoord.x;
        final double thetaY = sphericalCoord.y;
        final double PI = Math.PI;
        final double[] areaIndexDbl = {thetaX * nbSubdivPlane / (2.0 * PI), (PI / 2.0 + thetaY) * nbSubdivVertical / PI};
        areaIndex[0] = (int) Math.round(areaIndexDbl[0]);
        if (areaIndex[0] >= nbSubdivPlane) {
            areaIndex[0] = nbSubdivPlane - 1;
        }
        if (areaIndex[0] < 0) {
            areaIndex[0] = 0;
        }
        areaIndex[1] = (int) Math.round(areaIndexDbl[1]);
        if (areaIndex[1] >= nbSubdivVertical) {
            areaIndex[1] = nbSubdivVertical - 1;
        }
        if (areaIndex[1] < 0) {
            areaIndex[1] = 0;
        }
        return areaIndex;
    }

    public boolean writeFile(final boolean bWithDisplayInfo) {
        return this.writeFile(null, bWithDisplayInfo, false);
    }

    public boolean writeFile(@Nullable Path destination, final boolean bWithDisplayInfo, boolean forMSL) {
        // Falls back to the current locator path. The whole file is regenerated from fields, so
        // unknown tags survive only because they were kept as metadata.
        if (RvUtil.isNullOrEmpty(destination)) {
            destination = getPathLocFile();
        }
        // PrintWriter swallows write errors, so the IOException caught here can only come from
        // opening the file.
        try (PrintWriter outLocator = new PrintWriter(destination.toFile())) {
            writeLines(bWithDisplayInfo, outLocator, forMSL);
            return true;
        } catch (IOException e) {
            Rvlog.logger.error("Couldn't write file: " + destination);
            return false;
        }
    }

    public String writeLines(boolean forMSL) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        writeLines(true, writer, forMSL);
        return stringWriter.toString();
    }

    private void writeLines(final boolean bWithDisplayInfo, final PrintWriter outLocator, boolean forMSL) {
        // The MSL flavour writes the MSL version string and leaves out the directory, prefix and
        // suffix lines.
        String versiondDate = (forMSL) ? VersionDate.MSL.getDateStr() : VersionDate.DEFAULT.getDateStr();
        outLocator.println("VERSIONDATE:: " + versiondDate);
        outLocator.println("ID:: " + this.id());
        outLocator.println("LOCATOR TYPE:: " + getStationType().getDefaultString());
        outLocator.println("NAME:: " + this.name());
        if (!forMSL) {
            outLocator.println("POINT CLOUD DIRECTORY:: PCS");
            outLocator.println("POINT CLOUD PREFIX:: " + this.name());
            outLocator.println("IMAGE PREFIX::" + getParams().getImageSlicePrefix());
            outLocator.println("IMAGE DIRECTORY:: IMG");
            outLocator.println("SUFFIX GREY:: " + ImageFormat.GRAY.getSuffix());
            outLocator.println("SUFFIX COLOR:: " + ImageFormat.COLOR.getSuffix());
            outLocator.println("SUFFIX MASK:: " + ImageFormat.MASK.getSuffix());
            outLocator.println("SUFFIX DEZOOM:: " + CanvasDimensions.Z.getSuffix());
        }
        outLocator.println("IMAGE LONGITUDE SUBDIVISION:: " + getParams().getNumCols());
        outLocator.println("LIMIT LATTITUDE:: " + this.getLimitLattitude());
        outLocator.println("FORMAT:: " + pointCloudSliceFormat());
        outLocator.println("CALIBRATED:: " + (this.m_bIsCalibrated ? "1" : "0"));
        outLocator.println("Georef:: " + this.m_georefValue);
        // Tags are stored in real axes, so the motor-space pose is converted before its
        // translation and rotation columns are written; setLocatorTag maps them back to motor
        // space when reading.
        final Matrices.Mat4d matrixInDataSystemReal = RvTransformations.motorInOutToRealInOut(matDepthToData());
        outLocator.println("SCANNER POSITION:: " + matrixInDataSystemReal.m03 + " " + matrixInDataSystemReal.m13 + " " + matrixInDataSystemReal.m23);
        outLocator.println("SCANNER AXIS X:: " + matrixInDataSystemReal.m00 + " " + matrixInDataSystemReal.m10 + " " + matrixInDataSystemReal.m20);
        outLocator.println("SCANNER AXIS Y:: " + matrixInDataSystemReal.m01 + " " + matrixInDataSystemReal.m11 + " " + matrixInDataSystemReal.m21);
        outLocator.println("SCANNER AXIS Z:: " + matrixInDataSystemReal.m02 + " " + matrixInDataSystemReal.m12 + " " + matrixInDataSystemReal.m22);

        // Image size, rotation and intensity lines are left out for POI locators.
        if (getSourceType() != LocSourceType.POI) {
            this.writeImageInfos(outLocator, forMSL);
        }
        // Newlines are encoded as "||", which the COMMENTS reader turns back into newlines.
        final String comments = RvUtil.defaultIfNull(this.comments(), "");
        if (comments != null) {
            outLocator.println("COMMENTS:: " + comments.replace("\n", "||"));
        }
        final String hyperlink = RvUtil.defaultIfNull(this.m_hyperPath, HyperPath::toString, "");
        outLocator.println("HYPERLINK:: " + hyperlink);
        outLocator.println("CREATORID:: " + this.creatorId());
        outLocator.println("PRODUCERNAME:: " + this.getProducerName());
        final Date dateCreation = this.dateCreation();
        if (dateCreation != null) {
            // Stored as epoch milliseconds, matching the Long.parseLong read in setLocatorTag.
            outLocator.println("DATECREATION:: " + String.valueOf(dateCreation.getTime()));
        }
        final LocSourceType importFileObjectType = RvUtil.defaultIfNull(this.getSourceType(), LocSourceType.UNDEFINED);
        outLocator.println("INFILETYPE:: " + importFileObjectType.getName());
        final String pointCloudFile = RvUtil.defaultIfNull(this.getInFileName(), Object::toString, "UNDEFINED");
        outLocator.println("INFILENAME:: " + pointCloudFile);
        if (bWithDisplayInfo) {
            this.writeDisplayInfos(outLocator);
        }
        final RvMetadataSet metadataSet = this.getMetadataSet();
        if (metadataSet != null) {
            // Metadata, which includes every unknown tag read earlier, is appended last.
            metadataSet.write(outLocator);
        }
        outLocator.flush();
    }

    private void writeImageInfos(final PrintWriter outLocator, boolean forMSL) {
        // The original size is written only when both dimensions are known; a zero in either one
        // leaves out both lines.
        if (this.m_originalImageWidth != 0 && this.m_originalImageHeight != 0) {
            outLocator.println("ORIGINAL WIDTH:: " + this.m_originalImageWidth);
            outLocator.println("ORIGINAL HEIGHT:: " + this.m_originalImageHeight);
        }
        if (this.m_theoricDepthBufferWidth != 0) {
            outLocator.println("WIDTH:: " + this.m_theoricDepthBufferWidth);
        }
        outLocator.println("IMAGE ROTATION:: " + this.imageDeltaRotation());
        outLocator.println("BWINTENSITY_MIN:: " + this.get_BWINTENSITY_MIN());
        outLocator.println("BWINTENSITY_MED:: " + this.get_BWINTENSITY_MED());
        outLocator.println("BWINTENSITY_MAX:: " + this.get_BWINTENSITY_MAX());
    }

    private void writeDisplayInfos(final PrintWriter outLocator) {
        if (outLocator != null) {
            // Marker lines bracket the display block; the colors are written through
            // RvColorHelper.rgbToString.
            outLocator.println("-- DISPLAY --");
            outLocator.println("symbolform:: " + this.symbolform);
            outLocator.println("symbolsize:: " + this.symbolsize);
            outLocator.println("fillcolor:: " + RvColorHelper.rgbToString(this.fillcolor));
            outLocator.println("outlinecolor:: " + RvColorHelper.rgbToString(this.outlinecolor));
            outLocator.println("outlinesize:: " + this.outlinesize);
            outLocator.println("fontname:: " + this.fontname);
            outLocator.println("fontsize:: " + this.fontsize);
            outLocator.println("frameform:: " + this.frameform);
            outLocator.println("framefillcolor:: " + RvColorHelper.rgbToString(this.framefillcolor));
            outLocator.println("frameoutlinecolor:: " + RvColorHelper.rgbToString(this.frameoutlinecolor));
            outLocator.println("frameoutlinesize:: " + this.frameoutlinesize);
            outLocator.println("-- DISPLAY END --");
        }
    }

    public RvStringMap getTagMap() {
        return this.m_tagMap;
    }

    @Nullable
    public String getLocatorTag(final String name) {
        return this.m_tagMap.get(name);
    }

    protected boolean setLocatorTag(final String tag, final String dataStr) {
        return this.setLocatorTag(tag, dataStr, -1);
    }

    private void setLocatorTag(final LocFileLine line) {
        // Lines without a value are skipped, so they enter neither the tag map nor the metadata.
        if (!line.hasValue) {
            return;
        }
        final String tag = line.tag;
        final String dataStr = line.value;
        this.setLocatorTag(tag, dataStr, line.num);
    }


	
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

			// Tags compare case-insensitively. Each recognized tag updates its field and returns
			// true; any parsing exception is caught below, logged with the line number or as a
			// cache entry when line is -1, and reported as false so reading goes on with the next
			// tag.
			switch(tag.toLowerCase()) {
				case "calibrated":
					int id = Integer.parseInt(dataStr);
					// Only the value 1 means calibrated; 0 or any other number clears the flag,
					// while non-numeric text throws and is handled below.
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
					// Sets the field directly, bypassing setName, so neither the suffix nor the
					// pseudo path is updated here.
					m_name = dataStr;
					return true;
				case "locator type" :
					// Keeps the raw text for the legacy field and also maps its upper-case form to
					// a station type.
					m_sSourceType =  dataStr;
					setStationType(StationType.getTypeFromString(dataStr.toUpperCase()));
					return true;
				case "infiletype" :
					setSourceType(dataStr.toUpperCase());
					return true;
				case "infilename" :
					// Upper-cased before storing, so later writes emit the input file name in
					// capitals.
					setInFileName(dataStr.toUpperCase());
					return true;
				case "versiondate" :
					m_versiondate = VersionDate.fromString(dataStr);
					return true;
				case "spatial indexed":
					// The value is ignored; the mere presence of the tag marks the cloud as
					// spatially indexed.
					m_ProcessedinSpatialIndex = true;
					return true;
				case "image rotation":
					double imageRotationInDegrees = 0.;

					// Empty or non-numeric values are logged and leave the rotation at 0 instead
					// of failing the read.
					if(RvUtil.isNullOrEmpty(dataStr)) {
						Rvlog.logger.error(RvUtil.fmt("RvLocator::getLocatorInfo: 'IMAGE ROTATION' is empty! (%s)",this.name()));
					} else if (!RvUtilParsing.isNumeric(dataStr)) {
						Rvlog.logger.error(RvUtil.fmt("Locator %s has an 'IMAGE ROTATION' not numeric : '%s", this.name() ,dataStr));
					} else {
						imageRotationInDegrees = RvUtilParsing.string2Number(dataStr, 0.).doubleValue();
					}

					double imageRotationInDegreesStillNeeded = imageRotationInDegrees;
					double imageRotationInRadiansModulo2Pi   = RvUtilGeom.positiveModulo(imageRotationInDegreesStillNeeded, 2 * Math.PI);

					// false: matrices are rebuilt once by load after all tags have been read, not
					// after each tag.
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
				case "comments":
					// "||" in a stored value encodes a newline, the reverse of what writeLines
					// does.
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
					// Hyperlinks read from a file are typed as URI, while setHyperlink wraps
					// strings as Path.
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
				case "point cloud directory" :
					// A backslash is appended so pointCloudSlicePrefix can concatenate directory
					// and file prefix directly.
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
					// Repeated tags accumulate, one key per line; readLocatorInfo resets the list
					// before each read.
					acquisitionKeys.add(dataStr);
					return true;
				case "scanner position":
					{
						// The real-space position is converted to motor space and becomes the
						// translation of the pose.
						final Vectors.Vector3d pos = RvUtilParsing.parseVector3(dataStr);
						m_matDepthToData.setTranslation(RvTransformations.realToMotor(pos));
					}
					return true;
				case "scanner axis x":
					{
						// After conversion to motor space and normalization the file's X axis is
						// negated before it becomes the X column.
						final Vectors.Vector3d axisX = RvUtilParsing.parseVector3(dataStr);
						RvTransformations.realToMotor(axisX);
						axisX.normalize();
						axisX.scale(-1);
						RvMatrixTransformation.setAxisX(m_matDepthToData, axisX);
					}
					return true;
				case "scanner axis y":
					{
						final Vectors.Vector3d axisY = RvUtilParsing.parseVector3(dataStr);
						RvTransformations.realToMotor(axisY);
						axisY.normalize();
						// The file's Y axis becomes the Z column here, and the file's Z axis
						// becomes the Y column in the next case.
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
				default : {
					// unknown tags are kept as metadata
					m_metadata.addMetadata(tag, dataStr.replace("||", "\n"));
					return true;
				}
			}
		} catch (Exception e) {
			Path path = getPathLocFile();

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
		// Expects three space-separated integers, e.g. "255 0 0" gives red. Fewer parts, or
		// consecutive spaces that produce empty parts, throw, and setLocatorTag turns that into a
		// logged false.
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

		// Comments, calibration and acquisition keys are reset first so a re-read does not keep
		// them from a previous load; other fields keep their previous values when the new source
		// lacks their tag.
		m_comments = "";

		m_bIsCalibrated = true;

		acquisitionKeys = new ArrayList<String>();

		// There is a cache, so fill from it
		if(cache != null) {
			// A cache map takes precedence and the file is not opened at all.
			initialize(cache);

		} else {  // No cache, read from file
			if(!initFromFile(msgmgr, project)) {
				return false;
			}
		}

		setPathAndTypes();

		return true;
	}
	private boolean initFromFile(@Nullable RvMessageManager msgmgr, @Nullable IRvProject project) {
		// Read from file
		try {

			// Returns false quietly when no path is set.
			Path path = getPathLocFile();
			if(path == null) {
				return false;
			}

			File fileToLoad = path.toFile();

			// Is there file to process ?
			if (!fileToLoad.exists()) {
				// A missing file is reported to the message manager when one is given, and logged
				// otherwise.
				if (msgmgr != null) {
					msgmgr.logMessage("LOCATOR_MISSING", getPathLocFile().toString());
				} else {
					Rvlog.logger.error("Cannot load missing locator file: " + getPathLocFile());
				}
				return false;
			}

			// is encrypted but no project to decrypt it !
			if(project == null && EXT_LOCATORCRYPTED.isFileExtension(fileToLoad)) {
				// Encrypted files are decrypted through the project, so reading one without a
				// project stops here.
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
				// Each line is numbered in read order by the shared counter, then the array is
				// sorted by LocFileLine's natural ordering before the tags are applied.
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
				// Stack traces are logged only in the development environment; the message manager
				// receives a generic content error.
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
			// Any other Throwable, checked ones included, is rethrown unchanged through rethrow$.
			throw rethrow$(thrown);
		}
	}

	public void setPathAndTypes() {
		// Guarantees non-null station and source types after loading, since other code compares
		// them with ==.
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
		// Cache entries carry no line number, so each goes through setLocatorTag with -1; the
		// params then read their own keys from the same map.
		mLines.forEach(this::setLocatorTag);
		getParams().initialize(mLines);
	}
	private void initialize(LocFileLine[] aLines) {
		// File lines go through the LocFileLine overload, which skips lines without a value,
		// before the params read their keys.
		Stream.of(aLines).forEach(this::setLocatorTag);
		getParams().initialize(aLines);
	}



	/**
	 * The reader decodes the bytes with the platform's default charset.
	 */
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


		// Rewrites the file line by line into <name>.tmp. The first line whose tag matches
		// case-insensitively is replaced by "TagName:: TagValue"; if none matches, the pair is
		// inserted before a "-- LOCATOR END --" line, or else appended at the end. The original is
		// then renamed to .bak, replacing an older backup, and the .tmp file takes the original
		// name.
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
						// Once the tag has been written, remaining lines are copied verbatim, so
						// later duplicates of the same tag are kept unchanged.
						outLocator.println(line);
					}
					// Check the line
					else{

						// Only the part before "::" is compared; for example "image rotation:: 1"
						// matches TagName "IMAGE ROTATION".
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

							// The end marker is only recognized on lines without "::".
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
			// The original becomes the backup first, then the rewritten .tmp file takes its name.
			inputfile.renameTo(backupfile);

			File outputfile =RvFileOpsWrapper.GetFile( FileName + ".tmp");
			outputfile.renameTo(inputfile);
		}
		catch(Exception ex){
			// Failures are printed to standard error and also shown to the user in an error
			// dialog.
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
		// Uses the data-to-depth matrix, so the image delta rotation is not applied to this
		// lookup.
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

		// One direction from the center yields one spherical coordinate, scaled separately to the
		// panorama size and the depth size, so both pixels lie on the same ray.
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

    /**
     * Name, slice prefix and image directories all derive from sName; existing metadata is kept
     * unless it is empty, and the version is reset to DEFAULT.
     */
    public final void setDefaults(@NotNull String sName) {
        m_name = sName;
        m_pointCloudSlicePrefix = sName;
        m_metadata = RvUtil.isNullOrEmpty(m_metadata) ? new RvMetadataSet() : m_metadata;
        m_versiondate = VersionDate.DEFAULT;
        m_pointCloudDirectory = "PCS";
        getParams().setSliceImageDirs(sName, "IMG");
        getParams().setSuffix();
        getParams().setImageBlockMode("FROM RAM");
    }//setDefaults


    
    /**
     * @param type image type to check
     * @param highres when true, checks the original dimension, else the Z
     * dimension
     * @return true if image is ready for the requested size
     */
    public boolean isImageReady(LocImageType type, boolean highres) {
        return isImageReady(type.setDim(
                highres ? CanvasDimensions.ORIG : CanvasDimensions.Z));
    }

    public boolean isImageReady(LocImageType type) {

        if (isUHD() && type != LocImageType.Z_RES_COLOR) {
            // UHD locators only provide the Z-resolution color image
            return false;
        }        
        // Does not create a pack; without one nothing counts as ready.
        if (hasPack() && getPack().isTypeReady(type)) {
            return true;
        }

        return false;
    }//isImageReady

    public boolean imageExists(LocImageType type, boolean highres) {
        return imageExists(type.setDim(
                highres ? CanvasDimensions.ORIG : CanvasDimensions.Z));
    }

    public boolean imageExists(LocImageType type) {
        if (isUHD() && type != LocImageType.Z_RES_COLOR) {
            // UHD locators only provide the Z-resolution color image
            return false;
        }        
        // Unlike isImageReady, this creates a pack if needed and checks availability rather than
        // readiness.
        return getOrCreatePack().typeIsAvailable(type);
    }
    
    public String getAcquisitionKey() {
        return m_acquisitionKey;
    }

    public void setAcquisitionKey(String value) {
        if (m_acquisitionKey != value) {
            m_acquisitionKey = value;
        }
    }
    
    /**
     * @param operation operation to apply
     * @param types the image types to apply it to
     */
    @Deprecated
    public void applyOperation(CacheOperation operation, LocImageType... types) {
        getOrCreatePack().applyOperation(operation, types);
    }

    public void applyAll(CacheOperation operation) {
        
        getOrCreatePack().applyAll(operation);
    }

    public void deleteAll() {
        // Frees only an existing pack; none is created for this.
        RvPanoResourcePack pack = getPack();
        if (pack != null) {
            pack.freeAll();
        }
    }

    public boolean hasImage() {
        return
                getOrCreatePack(true).hasImage();
    }

    public boolean isValid() {
        // UHD locators may lack a valid id, but every locator needs a non-empty name and a locator
        // path.
        if (!hasValidID() && !isUHD()) {
            return false;
        }

        if (RvUtil.isNullOrEmpty(name()) || RvUtil.isNullOrEmpty(getPathLocFile())) {
            return false;
        }

        return true;
    }
    
    public boolean hasDepthBuffer() {
        
        if (isUHD()) {
            // UHD locators carry no depth buffer
            return false;
        }

        // May create a read-only pack as a side effect.
        return getOrCreatePack().hasDepthBuffer();
    }//hasDepthBuffer


    /**
     * @param locator the input locator
     * @param bTakeHighResoVersionIfExists
     * @return the preferred high-resolution version when requested, otherwise
     * the locator itself
     */
    public static RvLocator getAppropriateVersion(RvLocator locator,
                                           boolean bTakeHighResoVersionIfExists) {
        // Null stays null; the preferred high-resolution version falls back to the locator itself.
        if (locator == null) {
            return null;
        }

        if (bTakeHighResoVersionIfExists) {
            return locator.getPreferHighResoVersion();
        }

        return locator;
    }

    public Points.Point2d getUHDPanoramicImageCoordinates(
            Vectors.Vector3d directionInDataSystem) {
        // Only UHD locators are handled; other locators, and those without a pack, give null.
        if (!isUHD()) {
            return null;
        }

        int imageMarginToConsider;
        imageMarginToConsider = 0;
        RvPanoResourcePack packPano = getPack();
        if(packPano == null) {
            Rvlog.logger.error("Only supports pano!");
            return null;
        }
        // Each of the getNumCols columns contributes 1024 less twice the margin; e.g. margin 16
        // and 8 columns give (1024-32)*8 = 7936.
        int imageWidthIncludingMargin
                = (1024 - 2*getParams().imageMargin())
                                * getParams().getNumCols() ;

        // The direction is rotated into the photo frame, so the image delta rotation is included.
        Vectors.Vector3d relativeDirection = fromDataToImageSystem(directionInDataSystem);
        return RvUtilPano.getPanoramicImageCoordinates_local(relativeDirection,
                imageMarginToConsider, imageWidthIncludingMargin);
    }

    private Vectors.Vector3d fromDataToImageSystem(Vectors.Vector3d dirData) {
        // Works on a copy, so the caller's direction vector is left unchanged.
        Vectors.Vector3d dirImage = new Vectors.Vector3d(dirData);
        Matrices.Mat4d transformInvert = matDataToPhoto();
        transformInvert.transform(dirImage);

        return dirImage;
    }

    /**
     * matImageToCommon = matDataToCommon * matPhotoToData
     *
     * @return
     */
    public Matrices.Mat4d getMatImageToCommon() {
        // Composes photo-to-data with data-to-common, so points in image space map directly to
        // common coordinates.
        Matrices.Mat4d matDataToCommon = (getRelatedProject() != null)
                ? getRelatedProject().getMatDataToCommon(false)
                : null;

        Matrices.Mat4d matImageToCommon
                = RvMatrixTransformation.prod(new Matrices.Mat4d[]{matDataToCommon, matPhotoToData()});

        return matImageToCommon;
    }


    // Method for Panoramic projection based Locators ONLY

    public int getFullResoImageMargin() {
        int imageMarginToConsider = 0;
        // UHD images are handled without a margin; other locators use the configured margin.
        if (isUHD()) {
            imageMarginToConsider = 0;
        } else {
            imageMarginToConsider = getParams().imageMargin();
        }
        return imageMarginToConsider;
    }

    /**
     * Longitude 2pi et Latitude pi
     *
     * @param iCol absolute column in the whole panoramic image
     * @param iRow absolue row in the whole panoramic image
     * @return
     */
    public Points.Point2d panoramicImageCoordinates2sphericalCoordinates_getScanImageSizeFromDisk(int iCol, int iRow) {
        // Converts an absolute pixel to longitude and latitude: margins are removed to get x in an
        // image of width W with H = W/2, then theta = (W-1-x)·2π/W runs right to left and phi =
        // π(0.5 - y/H) goes from π/2 at the top to -π/2 at the bottom. With W=4096, x=2047.5 gives
        // theta close to π and y=1024 gives phi=0.
        int imageMarginToConsider = getFullResoImageMargin();
        int imageWidthIncludingMargin = getOrCreatePack().getFullResoImageWidth();
        int W = imageWidthIncludingMargin - 2 * imageMarginToConsider;
        int H = W / 2;
        Points.Point2d pixCoordsNoMargin = RvUtilPano.srcColRow2destColRowDouble_Panoramic(iCol, iRow,
                imageMarginToConsider, imageWidthIncludingMargin, 0, W);

        double theta = (W - 1.0 - pixCoordsNoMargin.x) * 2.0 * Math.PI / W;
        double phi = Math.PI * (0.5 - pixCoordsNoMargin.y / H);
        Points.Point2d sphericalCoords = new Points.Point2d(theta, phi);

        return sphericalCoords;
    }


    public Stream<LocatorSourceDescriptor> streamResources() {
        return getOrCreatePack().streamResourceDescriptors();
    }

    public String inspect() {
        return name() + ": "
                + getOrCreatePack().inspect()
                ;
    }

    /**
     * Frees resources from memory
     */
    public synchronized void freeFrom( IOwner owner) {
        // Unknown owners are ignored. Resources are released only when the last owner leaves, so
        // each owner added with addOwner should be removed once.
        if (!m_ownersLocator
                .contains(owner)) {
            return;
        }

        m_ownersLocator
                .remove(owner);
        if (m_ownersLocator
                .isEmpty()) {
            applyAll(CacheOperation.FREE);
        }
    }

    public synchronized void addOwner(IOwner owner) {
            // Marks resources as owned on every call, even for an owner already registered; the
            // set still keeps one entry per owner.
            m_ownersLocator
                    .add(owner);
            applyAll(CacheOperation.OWN);
    }

    @Override
    public String toString() {
        return String.format("%s Locator \"%s\" [%d] ", getStationType(), name(), id())
                + getPathLocFile();
    }

    public boolean isNamed(String sName) {
        if (sName == null) {
            return false;
        }
        // Also matches the names of the standard and high-resolution partners, so a UHD and its
        // scan answer to each other's names.
        if (sName.equals(m_name)) {
            return true;
        }
        else if (m_standardVersion != null
                && m_standardVersion.name().equals(sName)) {
            return true;
        }
        else if (m_highResoVersion != null
                && m_highResoVersion.name().equals(sName)) {
            return true;
        }
        return false;
    }//isNamed

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            RvLocator otherRvLocator = (RvLocator) obj;
            // Equality delegates to the default equivalentOrPartner, which ignores high-res
            // differences. So a locator equals its standard-resolution partner. hashCode therefore
            // hashes only the id and name of the standard version, or of this locator without one.
            return equivalentOrPartner(otherRvLocator);
        }
    }

    public boolean equivalentOrPartner(RvLocator other) {
        return equivalentOrPartner(other, true);
    }

    /**
     * Same id and name is always a match. A match through either side's standard-resolution
     * partner is accepted only when ignoreHighResDif is true; e.g. for a UHD U whose standard
     * version is S, S.equivalentOrPartner(U, false) is false and S.equivalentOrPartner(U, true) is
     * true.
     */
    public boolean equivalentOrPartner(RvLocator other, boolean ignoreHighResDif) {
        if (other == null) {
            return false;
        }
        if (this.equivalentID(other)) {
            return true;
        }
        if (this.equivalentID(other.m_standardVersion)) {
            return ignoreHighResDif;
        }
        if (other.equivalentID(this.m_standardVersion)) {
            return ignoreHighResDif;
        }
        if (this.m_standardVersion != null
                && this.m_standardVersion.equivalentID(other.m_standardVersion)) {
            return ignoreHighResDif;
        }
        return false;
    }



    /**
     * Identity is the id together with the name, so two locators with the same id but different
     * names are different.
     */
    public boolean equivalentID(RvLocator other) {
        if (other == null) {
            return false;
        }
        if (RvUtil.equalityCheck(this.id(), other.id())
                && RvUtil.equalityCheck(this.m_name, other.m_name)
                ) {
            return true;
        }
        return false;
    }

    /**
     * @param other the other locator
     * @return true if both locators have the same identity and content
     */
    public boolean equivalentContentTo(RvLocator other) {
        // Extends the identity check with document id, pose, POV node, creation date, station and
        // source types and the georef flag.
        if (this.
                equivalentID(other)) {
            
            if (RvUtil.equalityCheck(this.m_name, other.m_name)
                    && RvUtil.equalityCheck(this.m_docId, other.m_docId)
                    && RvUtil.equalityCheck(this.m_matDepthToData, other.m_matDepthToData)
                    && RvUtil.equalityCheck(this.m_siteStructurePov, other.m_siteStructurePov)
                    && RvUtil.equalityCheck(this.m_dateCreation, other.m_dateCreation)
                    && RvUtil.equalityCheck(this.getStationType(), other.getStationType())
                    && RvUtil.equalityCheck(this.m_georefValue, other.m_georefValue)
                    && RvUtil.equalityCheck(this.getSourceType(), other.getSourceType())) {

                return true;

            }
        }
        return false;
    }

    public boolean equivalentTo(RvLocator other) {
        // Strictest comparison: the locator path, metadata and resource pack must also match.
        if (this.equivalentContentTo(other)
                && RvUtil.equalityCheck(this.getPathLocFile(), other.getPathLocFile())
                && RvUtil.equalityCheck(this.m_metadata, other.m_metadata)
                && RvUtil.equalityCheck(this.getPack(), other.getPack())) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        RvLocator locStd = getPreferStandardVersion();
        int hash = Objects.hash(locStd.id(),
                locStd.m_name);
        return hash;
    }
    public void setDocId(String attribute) {
        // Removes the old key only if it still maps to this locator, then registers the new one,
        // replacing any other locator stored under that id.
        s_map.remove(m_docId, this);
        m_docId = attribute;
        s_map.put(m_docId, this);
    }
    
    public String getDocId() {
        return m_docId;
    }

    public static RvLocator GetBydocId(String docId) {
        return s_map.get(docId);
    }

    /**
     * @param item
     * @param fRadius
     * @return true if the item is closer than fRadius to the locator position
     */
    public boolean isTouching(RvDEItem item, float fRadius) {
        // Uses the item's approximate distance, within the related project, from the locator
        // center.
        if (item.distanceToApprox(position(), getRelatedProject()) < fRadius) {
            return true;
        }
        return false;
    }



    /**
     * @param bForce when true, check if demo exists on disk, otherwise return cached info (faster)
     * @return true if patches exist on disk and the flattened demolition projection is active
     */
    public boolean hasDemoOnDisk(boolean bForce) {
        // The disk check is cached in m_bHasDemoOnDisk while the projection mode is read on each
        // call, so a mode change takes effect without bForce.
        if (bForce || m_bHasDemoOnDisk == null) {
            m_bHasDemoOnDisk = hasTempPatchesOnDisk();
        }
        boolean bFlat = RvDemoManager.getInstance().getActiveCampProjType() == RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN;
        if (m_bHasDemoOnDisk && bFlat) {
            return true;
        }
        return false;
    }

    public ErrorCodes prepareDemo() {

        // An existing demolisher means preparation has already happened.
        if (getDemolisher() != null) {
            return ErrorCodes.SUCCESS;
        }

        getOrCreateDemolisher();
        RvDemoManager hDemoMan = RvDemoManager.getInstance();

        RvProjectManager projectManager = RvProjectManager.getCurrent();

        boolean hasLoadedOctrees = projectManager.hasPointCloudOctrees(true);
        if (!hasLoadedOctrees) {
            Rvlog.logger.error("prepareDemo: octree not loaded for projection!");
            return ErrorCodes.UNPREPARED; 
        }

        // With no demolition content, running work is aborted and old patches removed, which still
        // counts as success.
        if (RvUtil.isNullOrEmpty(hDemoMan.getContList())) {
            hDemoMan.abort();
            // without content, existing patches are cleared
            clearPatches();
            return ErrorCodes.SUCCESS;
        }

        return ErrorCodes.SUCCESS;
    } //prepareDemo

    /**
     *
     * @param notif
     * @return
     */
    protected ErrorCodes doDemolitionNow(IRvNotifProgress notif) {
        // Loads the best depth buffer before the demolisher runs, so a missing depth aborts early:
        // a null buffer gives UNPREPARED and an exception gives SKIPPED.
        try {
            RvDepthBufferPano dbSrc = getPack().getDepthBufferNow(getPack().getBestTypeDB());
            if (dbSrc == null) {
                notif.addError("Depth buffers (thus demolitions) are disabled.");
                notif.fail("No depth info.");
                return ErrorCodes.UNPREPARED;
            }
            notif.accept(5f, "Loaded DB");
        } catch (Exception e) {
            notif.addError("Unable to load depth-buffer of panoramic locator " + name());
            notif.fail("Failed to load depth.");
            return ErrorCodes.SKIPPED;
        }

        // Maps sub-progress p to p·0.9 + 10, e.g. 0 to 10 and 100 to 100, so it follows the 5
        // percent "Loaded DB" step; a null progress is passed on as null.
        IRvNotifProgress notifSub = notif.createSub((fProg, s) -> {
            Float fProgNew = fProg == null ? null : (fProg * 0.9f + 10f);
            notif.accept(fProgNew, s);
        });
        // Needs a live demolisher, which the public overload makes sure of through isDemoRequested
        // before calling this.
        var def = getDemolisher().demoFromOctree(notifSub);
        return def.code();
    }

    /**
     * Deletes the patch directory and frees the demolisher's patch resources
     */
    public void clearPatches() {
        // Deletes the patch folder on disk, records that no demo is on disk, frees the
        // demolisher's destination resources and, when a demolisher is live, tells the panels to
        // refresh.
        Path pathPatchDE = getPatchDir();
        if (pathPatchDE != null) {
            RvUtilFile.deleteDirNotSymLinks(pathPatchDE, true);
        } else {
            Rvlog.logger.error("clearPatches was unable to determine the patch folder");
        }
        m_bHasDemoOnDisk = false;
        deletePatchResources();
        if (getDemolisher() != null) {
            updateShaderPatches(null, true);
        }

    } // clearPatches

    /**
     * Frees the demolisher's destination resources
     */
    @Deprecated
    private void deletePatchResources() {
        RvDemolisher demo = getDemolisher();
        if (demo != null) {
            demo.freeAllDestinationResources();
        }
    }

    public void updateShaderPatches(@Nullable BufferedImage imgMaskPatchZ, boolean bForceExist) {
        // bForceExist invalidates the cached disk flag so the next hasDemoOnDisk call checks the
        // disk again.
        if (bForceExist) {
            m_bHasDemoOnDisk = null;
        }
        RvAppState.ifCurrent(as -> {
            // Every POV panel receives the new patch mask, and every panel, POV or not, refreshes
            // its image type.
            for (RvPanel panel : as.panels()) {
                if (panel instanceof RvPanelPointOfView) {
                    RvPanelPointOfView pov = (RvPanelPointOfView) panel;
                    pov.patchMaskIsUpdated(getDemolisher(), imgMaskPatchZ, bForceExist);
                }
                panel.refreshImageType(bForceExist, false);
            }
        });
    } // updateShaderPatches


    /**
     *
     * @return might be NULL!
     */
    @Deprecated
    @Nullable
    public RvDemolisher getOrCreateDemolisher() {
        // Asks the demo manager only while no reference is held; when the manager returns null the
        // field stays null and a later call asks again.
        if (m_currentDemolisher == null) {
            RvDemolisher demoFor = RvDemoManager.getInstance().getDemoFor(this);
            if (demoFor == null) {
                Rvlog.logger.warn("RvDemolisher is null !");
                return null;
            }
            m_currentDemolisher = new WeakReference<>(demoFor);
        }
        return m_currentDemolisher.get();
    }

    /**
     * @return the locator's patch directory, or null without related project
     */
    @Nullable
    public Path generatePatchDir() {

        return generatePackDir(RvLocator.PublicationStatus.PATCH, getRelatedProject());

    }

    @Nullable
    public Path getPatchDir() {
        // Computed once and cached; a null result is not cached, so a locator without a project
        // recomputes on each call.
        if (m_dirPatch == null) {
            m_dirPatch = generatePatchDir();
        }
        return m_dirPatch;

    }

    public void setPatchDir(@Nullable Path dirPatch) {
        m_dirPatch = dirPatch;
        
    }

    /**
     * @param proj
     * @return the locator's DE directory, or null without project
     */
    @Nullable
    public Path generateVirtualDir(@Nullable RvProject proj) {

        return generatePackDir(RvLocator.PublicationStatus.DE, proj);

    }


    /**
     * Generates the path to a directory (pack, DE, patch) of a locator
     *
     * @param eStatus the PublicationStatus desired: PATCH, DE or other
     * @param proj the project in which the location to generate is situated
     * @return
     */
    @Nullable
    public Path generatePackDir(PublicationStatus eStatus, @Nullable RvProject proj) {

        // Combines the project's folder for the status with generatePathRelative, i.e. <status
        // folder>/<station folder>/<name>; getStationFolderName gives null as the station folder
        // for PATCH and DE.
        if (proj == null) {
            return null;
        }

        Path pathPatchDir = proj.generateProjectDirForLoc(eStatus);

        return pathPatchDir.
                resolve(generatePathRelative(eStatus));

    }

    @Deprecated
    @Nullable
    public Path getUserLocIMG(@Nullable Path subDir) {

        Path pathUserLocRoot = getPathUserLocRoot(subDir);
        if (pathUserLocRoot == null) {
            return null;
        }

        return pathUserLocRoot.resolve("IMG");

    }


    @Deprecated
    @Nullable
    private RvDemolisher getDemolisher() {
        return RvUtil.unBox(m_currentDemolisher);
    }

    /**
     * @param absoluteCoord
     * @return relative coordinate with y/z swap and -X axis transform
     */
    public Points.Point3f getRelativeCoordinates(Points.Point3f absoluteCoord) {
        final Points.Point3f relativeCoord = new Points.Point3f(absoluteCoord.x, absoluteCoord.y, absoluteCoord.z);
        toRelativeCoordinates(relativeCoord);
        return relativeCoord;
    }
    /**
     * @param absoluteX
     * @param absoluteY
     * @param absoluteZ
     * @return relative coordinate with y/z swap and -X axis transform
     */
    public Points.Point3d getRelativeCoordinates(double absoluteX, double absoluteY, double absoluteZ) {
        final Points.Point3d relativeCoord = new Points.Point3d(absoluteX, absoluteY, absoluteZ);
        toRelativeCoordinates(relativeCoord);
        return relativeCoord;
    }

    /**
     * Convert absoluteCoordToRelativeCoord to rotated relative coordinates
     * - assume right-handed system
     * - assume y/z swap since sph file is y-up
     * - assume x inversion since sph file is left-handed
     * In order to have (x, y, z) relative to center :
     * -x = dot(dir, sphX)
     *  y = dot(dir, sphZ)
     *  z = dot(dir, sphY)
     * @param absoluteCoordToRelativeCoord
     */
    public void toRelativeCoordinates(Points.Point3d absoluteCoordToRelativeCoord) {
        // Subtracts the center, rotates by the 3x3 part of data-to-depth, then reorders to (-x, z,
        // y). With identity rotation and center (1,2,3), the point (2,4,9) gives local (1,2,6) and
        // ends up as (-1,6,2).
        final Points.Point3d p = getCenter();
        final double globalVx = absoluteCoordToRelativeCoord.x - p.x;
        final double globalVy = absoluteCoordToRelativeCoord.y - p.y;
        final double globalVz = absoluteCoordToRelativeCoord.z - p.z;
        final double localVx = m_matDataToDepth.m00 * globalVx
                + m_matDataToDepth.m01 * globalVy + m_matDataToDepth.m02 * globalVz;
        final double localVy = m_matDataToDepth.m10 * globalVx
                + m_matDataToDepth.m11 * globalVy + m_matDataToDepth.m12 * globalVz;
        final double localVz = m_matDataToDepth.m20 * globalVx
                + m_matDataToDepth.m21 * globalVy + m_matDataToDepth.m22 * globalVz;
        absoluteCoordToRelativeCoord.set(-localVx, localVz, localVy);
    }
    
    /**
     * Convert absoluteCoordToRelativeCoord to rotated relative coordinates
     * - assume right-handed system
     * - assume y/z swap since sph file is y-up
     * - assume x inversion since sph file is left-handed
     * In order to have (x, y, z) relative to center :
     * -x = dot(dir, sphX)
     *  y = dot(dir, sphZ)
     *  z = dot(dir, sphY)
     * @param absoluteCoordToRelativeCoord
     */
    public void toRelativeCoordinates(Points.Point3f absoluteCoordToRelativeCoord) {
        // Same mapping as the double version, with the result narrowed to float.
        final Points.Point3d p = getCenter();
        final double globalVx = absoluteCoordToRelativeCoord.x - p.x;
        final double globalVy = absoluteCoordToRelativeCoord.y - p.y;
        final double globalVz = absoluteCoordToRelativeCoord.z - p.z;
        final double localVx = m_matDataToDepth.m00 * globalVx
                + m_matDataToDepth.m01 * globalVy + m_matDataToDepth.m02 * globalVz;
        final double localVy = m_matDataToDepth.m10 * globalVx
                + m_matDataToDepth.m11 * globalVy + m_matDataToDepth.m12 * globalVz;
        final double localVz = m_matDataToDepth.m20 * globalVx
                + m_matDataToDepth.m21 * globalVy + m_matDataToDepth.m22 * globalVz;
        absoluteCoordToRelativeCoord.set(-(float)localVx, (float)localVz, (float)localVy);
    }
    /**
     * Convert relativeCoordToAbsoluteCoord back to absolute data coordinates
     * - assume right-handed system
     * - assume y/z swap for sph file
     * - assume x inversion for sph file
     * @param relativeCoordToAbsoluteCoord
     */
    public void toAbsoluteCoordinates(Points.Point3d relativeCoordToAbsoluteCoord) {
        // Inverse of toRelativeCoordinates: undoes the sign and reorder, rotates by depth-to-data
        // and adds the center. With identity rotation and center (1,2,3), (-1,6,2) maps back to
        // (2,4,9).
        final double localVx = -relativeCoordToAbsoluteCoord.x;
        final double localVy = relativeCoordToAbsoluteCoord.z;
        final double localVz = relativeCoordToAbsoluteCoord.y;
        Points.Point3d p = getCenter();
        relativeCoordToAbsoluteCoord.x = m_matDepthToData.m00 * localVx
                + m_matDepthToData.m01 * localVy + m_matDepthToData.m02 * localVz
                + p.x;
        relativeCoordToAbsoluteCoord.y = m_matDepthToData.m10 * localVx
                + m_matDepthToData.m11 * localVy + m_matDepthToData.m12 * localVz
                + p.y;
        relativeCoordToAbsoluteCoord.z = m_matDepthToData.m20 * localVx
                + m_matDepthToData.m21 * localVy + m_matDepthToData.m22 * localVz
                + p.z;
    }
    /**
     * Convert relativeCoordToAbsoluteCoord back to absolute data coordinates
     * - assume right-handed system
     * - assume y/z swap for sph file
     * - assume x inversion for sph file
     * @param relativeCoordToAbsoluteCoord
     */
    public void toAbsoluteCoordinates(Points.Point3f relativeCoordToAbsoluteCoord) {
        final float localVx = -relativeCoordToAbsoluteCoord.x;
        final float localVy = relativeCoordToAbsoluteCoord.z;
        final float localVz = relativeCoordToAbsoluteCoord.y;
        Points.Point3d p = getCenter();
        relativeCoordToAbsoluteCoord.x = (float)(m_matDepthToData.m00 * localVx
                + m_matDepthToData.m01 * localVy + m_matDepthToData.m02 * localVz
                + p.x);
        relativeCoordToAbsoluteCoord.y = (float)(m_matDepthToData.m10 * localVx
                + m_matDepthToData.m11 * localVy + m_matDepthToData.m12 * localVz
                + p.y);
        relativeCoordToAbsoluteCoord.z = (float)(m_matDepthToData.m20 * localVx
                + m_matDepthToData.m21 * localVy + m_matDepthToData.m22 * localVz
                + p.z);
    }

    /**
     * Runs one demolition under the demo manager's busy lock. When isDemoRequested does not allow
     * it, running work is aborted and the panels refreshed; when another task holds the lock the
     * call returns SKIPPED. Once the lock is taken below, both exits free it again.
     */
    public ErrorCodes doDemolitionNow(Object uniqueIdentifier, String sTitle) {
        final RvDemoManager hDemoMan = RvDemoManager.getInstance();

        ErrorCodes code = isDemoRequested();
        if (code != ErrorCodes.SUCCESS) {
            if (hDemoMan.isBusy()) {
                hDemoMan.setBusyIfNot(true, true, this);
                hDemoMan.abort();
            }
            updateShaderPatches(null, false);
            return code;
        }

        if (!hDemoMan.setBusyIfNot(true, true, uniqueIdentifier)) {
            Rvlog.logger.error("Octree projection requested, but OCL is already performing a task!");
            return ErrorCodes.SKIPPED;
        }

        IRvNotifProgress notif = hDemoMan.createDemoProgressNotif(name() + " " + hDemoMan.getActiveCampProjType().getTitle() + sTitle);

        notif.accept(1f, "Loading image...");

        LocImageType typeImage = getOrCreatePack().getFirstType(LocImageType.HIGH_RES_COLOR, LocImageType.HIGH_RES_BW);
        // The busy flag claimed above is freed before returning here.
        if (typeImage == null) {
            notif.addError("The scanorama is missing color/gray image: " + name());
            notif.fail("Missing image/depth.");
            hDemoMan.freeBusy();
            return ErrorCodes.UNPREPARED;
        }
        notif.accept(5f, "Loading depth...");

        ErrorCodes exitCode = doDemolitionNow(notif);
        if (exitCode == ErrorCodes.SUCCESS) {
            // A success is turned into ABORT when the manager was aborted while the demolition
            // ran.
            if (hDemoMan.isAborting()) {
                exitCode = ErrorCodes.ABORT;
                notif.addInfo("Demolition aborted.");
            } else {
                notif.addInfo("Completed successfully!");
            }
        }

        hDemoMan.freeBusy();
        return exitCode;
    }

    /**
     * Checks if an octree projection of any type is allowed.
     *
     * @return how to compute the current locator demolition.
     */
    private ErrorCodes isDemoRequested() {
        // Returns SKIPPED without a demolisher or with projection disabled, and UNPREPARED without
        // a size limit or a depth buffer. Existing patches are then cleared, so the result is
        // SUCCESS only when the draw density is positive and the demolisher touches some volume,
        // and SKIPPED otherwise.
        RvDemoManager hDemoMan = RvDemoManager.getInstance();

        if (getDemolisher() == null) {
            return ErrorCodes.SKIPPED;
        }

        CanvasDimensions dim = hDemoMan.demoSizeLimit();
        if (dim == null || !hasDepthBuffer()) {
            return ErrorCodes.UNPREPARED;
        }

        RvDemoManager.OctreeProjectionType projType = hDemoMan.getActiveCampProjType();
        if (projType == RvDemoManager.OctreeProjectionType.DISABLED) {
            return ErrorCodes.SKIPPED;
        }
        RvOCLDrawParams hDrawParams = hDemoMan.getDrawParams(projType);

        ErrorCodes bResult = ErrorCodes.SKIPPED;

        boolean bHasPatches = hasTempPatchesOnDisk();
        boolean bTouches = getDemolisher().touchesAnyVols();

        if (bHasPatches) {
            clearPatches();
            bHasPatches = false;
        }

        //determining here what is the desired action to perform considering settings
        if (hDrawParams.getDensity() <= 0 || !bTouches) {
            // here we know there are no Demolition Patches
            Rvlog.logger.info("Octree projection was skipped because no points were requested or no volumes were nearby.");

            if (bHasPatches) {
                bResult = ErrorCodes.SUCCESS;
            }

        } else {
            if (bHasPatches) {
                setCleanDemo();
            } else {
                bResult = ErrorCodes.SUCCESS;
            }
        }
        return bResult;
    }

    protected boolean hasPatchesLoaded() {
        // Both the high-resolution depth and color in the destination pack must be ready.
        RvPanoResourcePack packPano = getPackDest();
        if (packPano == null) {
            return false;
        } else if (packPano.getResource(LocImageType.HIGH_RES_DEPTH).isReady()
                && packPano.getResource(LocImageType.HIGH_RES_COLOR).isReady()) {
            return true;
        }
        return false;
    }

    /**
     * @return whether the demolisher does collisions, false when there is no demolisher.
     */
    public boolean updateCollisionInfo() {
        Optional<Boolean> doCollisions = Optional.ofNullable(getDemolisher()).map(RvDemolisher::doCollisions);
        return doCollisions.orElse(false);
    }

    /**
     * Creates an empty ARGB image, 512 rows per latitude subdivision and twice as wide as high.
     */
    public static BufferedImage createDefaultImage(int nbSubdivLat) {
        // For example 2 subdivisions give 1024 rows and 2048 columns; every pixel starts as 0,
        // which is fully transparent in ARGB.
        int h = nbSubdivLat * 512;
        int w = 2 * h;
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    public boolean deleteSelfFromDisk() {
        // Statuses that are not deletable return true without any change. Otherwise the POV is
        // deselected, the node and area links are dropped and resources are flushed before the
        // folder is removed; without a root path the result is true only for unconverted locators.
        if (!isDeletableFromDisk()) {
            return true;
        }

        // remove from selection
        RvSelectionManager.getCurrent().deselectSiteStructurePov(siteStructurePov());

        // remove references
        m_siteStructurePov = null;
        m_attachedSiteLocalAreas.clear();

        applyAll(CacheOperation.FLUSH);

        Path pathRootDir = getPathRootDir();
        if (RvUtil.isNullOrEmpty(pathRootDir)) {
            return statusIs(PublicationStatus.UNCONVERTED);
        }

        File pathToDelete = pathRootDir.toFile();
        Exception ex = null;
        // Up to three attempts, each preceded by a 200 ms pause; only the last failure is logged.
        for (int i = 0; i < 3; i++) {
            try {
                Thread.sleep(200);
                FileUtils.deleteDirectory(pathRootDir.toFile());
                FileUtils.deleteDirectory(pathToDelete);
                Rvlog.logger.debug("Deleted locator " + getName() + " at " + pathRootDir);
                return true;
            } catch (Exception e) {
                ex = e;
            }
        }
        Rvlog.logger.error("Failed to delete locator folder " + getName() + " at " + getPathRootDir());
        Rvlog.logger.error(Rvlog.toString(ex));
        return false;
    }

    public boolean hasTempPatchesOnDisk() {
        // Patch existence is simply the existence of the patch folder, and the demolition-view
        // feature must be available at all.
        if (!Feature.DEMOL_VIEW.isAvailable()) {
            return false;
        }

        Path path = getPatchDir();
        if (path == null) {
            return false;
        }

        return path.toFile().exists();
    }

    @Override
    public void cleanBufferedData() {
        // do nothing
    }

    @Override
    public String acquisitionKey() {
        // Returns null regardless of m_acquisitionKey, which getAcquisitionKey exposes instead.
        return null;
    }

    @Override
    public boolean isVisitingModeAvailable() {
        return false;
    }

    @Override
    public RvPointCloudOctree getOctree() {
        return null;
    }

    @Override
    public List<IRvSpatialIndexingRecord> getSpatialIndexingRecords(@NotNull RvPointSearchParameters params) {
        // Requires at least one isolation volume; null is returned without volumes, pack or depth
        // buffer. The color image is preferred over intensity for point colors, and the image
        // passed on may be null when neither is ready.
        List<RegionContainer> insideTheseVolumes = params.getIsolationVolumes();
        List<RegionContainer> outsideTheseVolumes = params.getExclusionVolumes();
        int granularity = params.getGranularity();
        if (RvUtil.isNullOrEmpty(insideTheseVolumes)) {
            return null;
        }

        RvPanoResourcePack packPano = getPack();
        if (packPano == null) {
            Rvlog.logger.error("Only supports pano!");
            return null;
        }

        RvDepthBufferPano db = packPano.getBestDepthBufferNow(false);
        if (db == null) {
            Rvlog.logger.debug("Depth buffer not avilable!");
            return null;
        }

        ImageResource colorBuffer = packPano.getResource(LocImageType.HIGH_RES_COLOR);
        BufferedImage srcImgBuffer = colorBuffer.getIfReady();

        if (srcImgBuffer == null) {
            ImageResource intensityBuffer = packPano.getResource(LocImageType.HIGH_RES_BW);
            srcImgBuffer = intensityBuffer.getIfReady();
        }
        // Without an app state the standard point quality filter applies.
        IRvPointQualityFilter pointQualityFilter = appState() != null ? appState().getCurrentRequestedPointQuality() : RvDepthBuffer.DepthBufferPointQuality.STANDARD;
        int searchResolution = granularity;
        List<IRvSpatialIndexingRecord> records = db.getPointsInsideGeometry(srcImgBuffer, getParams().imageMargin(), null, matDepthToData(), insideTheseVolumes, outsideTheseVolumes, searchResolution, pointQualityFilter, getRelatedProject());
        return records;
    }

    @Override
    public IRvSpatialIndexingRecord getPickedPoint(Points.Point3d eye, Vectors.Vector3d direction, double distanceToPivotMin, double distanceToPivotMax, float neighborhoodRadiusAt1meterRange, int pickShape, RvLocator locator, boolean bOnlyDisplayedNodes, List<RegionContainer> insideVolumes, IRvRegion.IntersectMode intersectMode, List<RegionContainer> outsideVolumes, Predicate<IRvSpatialIndexingRecord> conditionOnMask, Predicate<IRvSpatialIndexingRecord> layerPredicate) {
        // A request for another locator returns null, as does an eye more than 0.1 away from this
        // locator's center.
        if (locator != null && locator != this) {
            return null;
        }
        double distTolerance = 0.1;
        // the depth buffer search only works from the locator's center
        if (RvUtilGeom.distance(eye, getCenter()) > distTolerance) {
            Rvlog.logger.error("IMPOSSIBLE DE FAIRE UNE RECHERCHE OPTIMISEE DANS LE DEPTH BUFFER");
            return null;
        }
        RvLocatorResourcePack pack = getPack();
        if (pack == null) {
            return null;
        }
        return pack.getRecord(direction, insideVolumes, intersectMode, outsideVolumes, layerPredicate);
    }

    public double calculateLimitLattitudeAngleRadian(LocImageType bestImageTypeByMode) {
        return getOrCreatePack().calculateLimitLattitudeAngleRadian(bestImageTypeByMode);
    }

    /**
     * search the nearest point in the nearest pick depth buffer with a filter
     * to avoid glass pixels
     *
     * @param filterPointquality
     * @param clickedDirectionInLocatorSystem
     * @param bBlocking
     * @return the angularly closest point, or null for UHD and POI locators or when none is found
     */
    @Nullable
    public Points.Point3d pickNearestPoint(IRvPointQualityFilter filterPointquality, Vectors.Vector3d clickedDirectionInLocatorSystem, boolean bBlocking) {
        // Adding the click direction to the position gives a point on the ray; neighbors around it
        // are searched in the pick buffer and the point angularly closest to the ray from the eye
        // is returned.
        if (isUHD() || isPOI()) {
            return null;
        }

        RvDepthBuffer pdb = getBestPickDB(bBlocking);
        if (pdb == null) {
            return null;
        }
        Points.Point3d pointInSight = RvUtilGeom.additionne(position(), clickedDirectionInLocatorSystem);
        List<Points.Point3d> points = pdb.getNeighborPoints(matDepthToData(), matDataToDepth(), pointInSight, filterPointquality);
        if (RvUtil.isNullOrEmpty(points)) {
            return null;
        }

        Points.Point3d eye = getCenter();
        return RvUtilPointCloud.getAngularClosestPoint(points, null, eye, pointInSight, null);
    }

    /**
     * Get the original-size pick depth buffer if precise picking setting is
     * enabled and it is available. Else use the Z-size one.
     *
     * @param bBlocking
     * @return
     */
    @Nullable
    private RvDepthBuffer getBestPickDB(boolean bBlocking) {
        // Precise picking tries the original size first; a null result falls back to the Z size.
        if (RvGraphicalSettings.isPrecisePicking()) {
            RvDepthBuffer pdb = getPatchedPickDB(CanvasDimensions.ORIG, bBlocking);
            if (pdb != null) {
                return pdb;
            }
        }

        return getPatchedPickDB(CanvasDimensions.Z, bBlocking);
    }

    /**
     *
     * @return the current name of the locator without any '-', '_' or '.'
     */
    @NotNull
    public String getNameWithoutSpecialCharacters() {
        return getStringWithoutSpecialCharacters(name());
    }

    /**
     *
     * @return the survey name of the locator without any '-', '_' or '.'
     */
    @NotNull
    public String getSurveyNameWithoutSpecialCharacters() {
        String surveyName = getSurveyName();
        if (RvUtil.isNullOrEmpty(surveyName)) {
            Rvlog.logger.error("Locator " + name() + " has no SurveyName defined, can't use a search on that field");
            return "";
        }

        return getStringWithoutSpecialCharacters(surveyName);
    }

    @NotNull
    public static String getStringWithoutSpecialCharacters(String str) {
        if (RvUtil.isNullOrEmpty(str)) {
            Rvlog.logger.error("Can't use an empty string for replacing caracters!");
            return "";
        }

        // For example "A-1_b.2" becomes "A1b2"; only these three characters are removed, then
        // whitespace is trimmed at both ends.
        return str.replace("-", "").replace("_", "").replace(".", "").trim();
    }

    /**
     *
     * @param locs
     * @return the number of locators that have a color texture
     */
    public static int getNumColorLocators(List<RvLocator> locs) {
        int iTotal = 0;
        for (RvLocator loc : locs) {
            if (loc.hasAnyColor()) {
                iTotal++;
            }
        }
        return iTotal;
    }

    public boolean hasAnyColor() {
        // No pack means no color; the pack is not created by this check.
        LocImageType type = (getPack() != null) ? getPack().getBestImageTypeBySize(LocImageType.HIGH_RES_COLOR, true) : null;
        if (type != null) {
            return true;
        }

        return false;
    }

    public boolean filtrerPointsRasantsOuLimiteCouleur(boolean isSkimFilteringRequested, float distanceDeReference, float gradiantNormRatioWrtCurrDistance_MaxValueAllowed, float gradiantThresholdPower, Consumer<String> textAreaLog, RvDepthBuffer.DepthBufferVersion depthBuffVersion, int colMin, int colMax) {
        return getOrCreatePack().filtrerPointsRasantsOuLimiteCouleur(isSkimFilteringRequested, distanceDeReference, gradiantNormRatioWrtCurrDistance_MaxValueAllowed, gradiantThresholdPower, textAreaLog, depthBuffVersion, colMin, colMax);
    }

    /**
     * @return a path filter for identifying locator files.
     */
    public static Predicate<Path> filePathFilter() {
        // Only the plain .loc extension, compared case-insensitively; FILE_FILTER also accepts
        // encrypted locators.
        return RvLocator::isLocator;
    }

    /**
     * @return a name filter for identifying locator files.
     */
    public static Predicate<String> fileNameFilter() {
        return RvLocator::isLocator;
    }

    private static boolean isLocator(String fileName) {
        // Lower-casing first lets names such as "A.LOC" match.
        return FilenameUtils.isExtension(fileName.toLowerCase(), "loc");
    }

    private static boolean isLocator(Path p) {
        return isLocator(p.getFileName().toString());
    }

    public Path getDemoCampPath() {
        RvProject project = getRelatedProject();
        return project == null ? null : project.getDemoCampPath();
    }

    /**
     * Encodes the tag map against shared sorted key and value tables. Pairs whose value is in
     * sortedValues are stored as index pairs, as bytes when both indexes are below 256 and as
     * shorts otherwise; values not in the table are stored inline as key index plus UTF text. The
     * stream starts with the short path in Unix form and the three counts.
     */
    public ByteArrayOutputStream writeToCache(List<String> sortedKeys, List<String> sortedValues) throws IOException {
        ByteArrayOutputStream ret = new ByteArrayOutputStream(512);
        DataOutputStream data = new DataOutputStream(ret);
        List<Points.Point2i> smallValues = new ArrayList<>(m_tagMap.size());
        List<Points.Point2i> mediumValues = new ArrayList<>();
        List<IntString> uniqueValues = new ArrayList<>();
        m_tagMap.forEach((key, value) -> {
            final int keyIdx = sortedKeys.indexOf(key);
            final int valueIdx = sortedValues.indexOf(value);
            if (valueIdx < 0) {
                uniqueValues.add(new IntString(keyIdx, value));
            } else {
                if (keyIdx < 256 && valueIdx < 256) {
                    smallValues.add(new Points.Point2i(keyIdx, valueIdx));
                } else {
                    mediumValues.add(new Points.Point2i(keyIdx, valueIdx));
                }
            }
        });

        data.writeUTF(RvUtilFile.convertDelimsUnix(shortPath()));
        // Counts are written as single bytes, followed by the byte pairs, the short pairs and the
        // inline entries in that order.
        data.write(smallValues.size());
        data.write(mediumValues.size());
        data.write(uniqueValues.size());
        for (Points.Point2i dataPoint : smallValues) {
            data.write(dataPoint.x);
            data.write(dataPoint.y);
        }
        for (Points.Point2i dataPoint : mediumValues) {
            data.writeShort(dataPoint.x);
            data.writeShort(dataPoint.y);
        }
        for (IntString dataPoint : uniqueValues) {
            data.writeShort(dataPoint.key);
            data.writeUTF(dataPoint.value);
        }
        return ret;
    }

   /**
    * Holder for a value missing from the shared value table, together with its key index.
    */
   private static class IntString {
      final int key;
      final String value;
      public IntString(int key, String value) {
         this.key = key;
         this.value = value;
      }
   }

    /**
     * Reads the real-space X axis and the real-space form of the motor Z axis; their x components
     * act as cosine and sine of the heading, which is recovered per quadrant with acos or asin.
     * The left-edge angle is 3π/2 minus that heading, plus the image delta rotation when a pack
     * exists.
     */
    public double getNorthAngleRad() {
        Vectors.Vector3d axisXRealWorld = RvTransformations.getMotorToReal(axisX());
        Vectors.Vector3d axisYRealWorld = RvTransformations.getMotorToReal(axisZ());
        RvTransformations.getMotorToReal(axisY());

        double cosT = axisXRealWorld.x; // cos sur compas 
        double sinT = axisYRealWorld.x; // sin sur compas
        double angleT = 0; // theta trigonomètrique
        if (cosT >= 0 && sinT >= 0) {
            angleT = Math.acos(cosT);
        } else if (cosT < 0 && sinT >= 0) {
            angleT = Math.acos(cosT);
        } else if (cosT >= 0 && sinT < 0) {
            angleT = Math.asin(sinT);
        } else {
            angleT = Math.asin(-1 * sinT) + Math.PI;
        }

        // For example cosT=0 and sinT=1 give angleT=π/2 and a left-edge angle of π before
        // rotation.
        double angleBordGaucheRad = 1.5d * Math.PI - angleT;
        if (getPack() != null) {
            angleBordGaucheRad = angleBordGaucheRad + imageDeltaRotation();
        }

        return angleBordGaucheRad % (2 * Math.PI); // modulo 2PI

    }

    public boolean hasOwners() {
        return !m_ownersLocator.isEmpty();
    }

    /**
     * Lazily built lookup tables used by isPropertyEditable, one per property enum; two threads
     * building the same table at once only compute an identical array twice.
     */
    private static volatile int[] $SWITCH_TABLE$app$de$RvDENode$NodeProperty;
    private static volatile int[] $SWITCH_TABLE$app$de$RvDEBase$BaseProperty;
    private static volatile int[] $SWITCH_TABLE$app$de$RvDEElement$ElementProperty;
    private static volatile int[] $SWITCH_TABLE$app$deitem$RvDEItem$ItemProperty;
    private static volatile int[] $SWITCH_TABLE$pov$RvLocator$LocatorProperty;

    /** Lookup table of an enum switch: each constant maps to its 1-based position in its enum. */
    private static int[] switchTable(Enum<?>[] values) {
        int[] table = new int[values.length];
        for (Enum<?> value : values)
            table[value.ordinal()] = value.ordinal() + 1;
        return table;
    }

    private static int[] $SWITCH_TABLE$app$de$RvDENode$NodeProperty() {
        if ($SWITCH_TABLE$app$de$RvDENode$NodeProperty == null)
            $SWITCH_TABLE$app$de$RvDENode$NodeProperty = switchTable(RvDENode.NodeProperty.values());
        return $SWITCH_TABLE$app$de$RvDENode$NodeProperty;
    }

    private static int[] $SWITCH_TABLE$app$de$RvDEBase$BaseProperty() {
        if ($SWITCH_TABLE$app$de$RvDEBase$BaseProperty == null)
            $SWITCH_TABLE$app$de$RvDEBase$BaseProperty = switchTable(RvDEBase.BaseProperty.values());
        return $SWITCH_TABLE$app$de$RvDEBase$BaseProperty;
    }

    private static int[] $SWITCH_TABLE$app$de$RvDEElement$ElementProperty() {
        if ($SWITCH_TABLE$app$de$RvDEElement$ElementProperty == null)
            $SWITCH_TABLE$app$de$RvDEElement$ElementProperty = switchTable(RvDEElement.ElementProperty.values());
        return $SWITCH_TABLE$app$de$RvDEElement$ElementProperty;
    }

    private static int[] $SWITCH_TABLE$app$deitem$RvDEItem$ItemProperty() {
        if ($SWITCH_TABLE$app$deitem$RvDEItem$ItemProperty == null)
            $SWITCH_TABLE$app$deitem$RvDEItem$ItemProperty = switchTable(RvDEItem.ItemProperty.values());
        return $SWITCH_TABLE$app$deitem$RvDEItem$ItemProperty;
    }

    private static int[] $SWITCH_TABLE$pov$RvLocator$LocatorProperty() {
        if ($SWITCH_TABLE$pov$RvLocator$LocatorProperty == null)
            $SWITCH_TABLE$pov$RvLocator$LocatorProperty = switchTable(LocatorProperty.values());
        return $SWITCH_TABLE$pov$RvLocator$LocatorProperty;
    }

    /**
     * Lists only the LocatorProperty constants.
     */
    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        return Stream.of(LocatorProperty.values());
    }

    /**
     * Case labels count each enum's constants from 1 in declaration order, so LocatorProperty
     * cases 7, 29 and 41 are UHD_SOURCE, IMAGE_ROTATION and PICK_ANGLE. Anything not matched ends
     * at READ_ONLY at the bottom, including the item case 5 when none of its conditions hold.
     */
    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
        boolean isEditor = appState().getEditorMode();
        final RvDENode.NodeProperty propNode = prop.as(RvDENode.NodeProperty.class);
        if (propNode != null) {
            switch ($SWITCH_TABLE$app$de$RvDENode$NodeProperty()[propNode.ordinal()]) {
                case 4:
                case 6:
                    return IProperty.EditableState.ENABLED;
                default:
                    return IProperty.EditableState.READ_ONLY;
            }
        } else {
            final RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
            if (propBase != null) {
                switch ($SWITCH_TABLE$app$de$RvDEBase$BaseProperty()[propBase.ordinal()]) {
                    case 1:
                        // Case 1 depends on editor mode and case 9 on the lock state.
                        return isEditor ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
                    case 9:
                        return isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
                    default:
                        return IProperty.EditableState.READ_ONLY;
                }
            } else {
                final RvDEElement.ElementProperty propElement = prop.as(RvDEElement.ElementProperty.class);
                if (propElement != null) {
                    switch ($SWITCH_TABLE$app$de$RvDEElement$ElementProperty()[propElement.ordinal()]) {
                        case 5:
                            return isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
                        default:
                            return IProperty.EditableState.READ_ONLY;
                    }
                } else {
                    final RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
                    if (propItem != null) {
                        switch ($SWITCH_TABLE$app$deitem$RvDEItem$ItemProperty()[propItem.ordinal()]) {
                            case 5:
                                // Editable in editor mode for UHD, POI and panoramic locators,
                                // judged by the type, the source type or the legacy source string.
                                if (isUHD() || isPOI() || LocSourceType.isPanoType(getSourceType()) || getSourceType().equals(LocSourceType.POI) || LocSourceType.isPanoType(LocSourceType.find(m_sSourceType))) {
                                    return isEditor ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
                                }
                        }
                    } else {
                        final LocatorProperty propPov = prop.as(LocatorProperty.class);
                        if (propPov != null) {
                            switch ($SWITCH_TABLE$pov$RvLocator$LocatorProperty()[propPov.ordinal()]) {
                                case 7:
                                    return isEditable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
                                case 29:
                                    // IMAGE_ROTATION is editable only while unconverted and with
                                    // the MSCREATOR feature; PICK_ANGLE is editable under the same
                                    // feature also for UHD locators.
                                    return statusIs(PublicationStatus.UNCONVERTED) && Feature.MSCREATOR.isAvailable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
                                case 41:
                                    return (isUHD() || statusIs(PublicationStatus.UNCONVERTED)) && Feature.MSCREATOR.isAvailable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
                            }
                        }
                    }
                }
            }
        }
        return IProperty.EditableState.READ_ONLY;
    }

    /**
     * Suffixes written by writeLines for grey, color and mask images; DEPTH, NORMAL and DUALNORMAL
     * use a leading space instead of an underscore.
     */
    public enum ImageFormat {
        COLOR("_C"), GRAY("_G"), @Deprecated MASK("_MSK"), DEPTH(" DEPTH"), NORMAL(" NORMAL"), DUALNORMAL(" DUAL_NORMAL");

        private final String m_sSuffix;

        private ImageFormat(String strSuffix) {
            m_sSuffix = strSuffix;
        }

        public String getSuffix() {
            return m_sSuffix;
        }
    }

    @Override
    public Object getValue(IProperty prop) {
        // Properties are tried as base, then item, then locator properties; the first matching
        // kind answers, and unhandled constants are logged and give null.
        RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
        if (propBase != null) {
            switch (propBase) {
                case NAME:
                    return getName();
                case LOCKED:
                    return isLocked();
                case CREATOR:
                    return getCreatorName();
                case DATE_MOD:
                    return getDateModifiedAsString();
                case COMMENT:
                    return comments();
                case TYPE_MS:
                    return contextDependentType();
                case VERSION_SOFT:
                    return "VERSION_SOFT";
                case DATE_CREATED:
                default:
                    Rvlog.logger.error(
                            "Unhandled " + getClass().getSimpleName() + ".getValue(" + propBase + ")");
                    return null;
            }
        }

        RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
        if (propItem != null) {
            switch (propItem) {
                case CENTER:
                    return getCenter();
                case EULER_ANGLES:
                    return getEulerAngles();
                default:
                    Rvlog.logger.error(
                            "Unhandled " + getClass().getSimpleName() + ".getValue(" + propItem + ")");
                    return null;
            }
        }

        LocatorProperty propPov = prop.as(LocatorProperty.class);
        if (propPov == null) {
            return null;
        }

        switch (propPov) {

            // SCANNER_POSITION reads the translation column (m03, m13, m23). SCANNER_AXIS_X to
            // SCANNER_AXIS_Z read the three
            // rotation columns. All four come from the real-space form of matDepthToData() and are
            // tab separated, the same order setAxis uses for T, U, V and W.
            case SCANNER_POSITION:
                Matrices.Mat4d mtx = RvTransformations.motorInOutToRealInOut(matDepthToData());
                return mtx.m03 + "\t" + mtx.m13 + "\t" + mtx.m23;
            case SCANNER_AXIS_X:
                mtx = RvTransformations.motorInOutToRealInOut(matDepthToData());
                return mtx.m00 + "\t" + mtx.m10 + "\t" + mtx.m20;
            case SCANNER_AXIS_Y:
                mtx = RvTransformations.motorInOutToRealInOut(matDepthToData());
                return mtx.m01 + "\t" + mtx.m11 + "\t" + mtx.m21;
            case SCANNER_AXIS_Z:
                mtx = RvTransformations.motorInOutToRealInOut(matDepthToData());
                return mtx.m02 + "\t" + mtx.m12 + "\t" + mtx.m22;
            case ORIGINAL_WIDTH:
                return getParams().getDimsOrig().width;
            case ORIGINAL_HEIGHT:
                return getParams().getDimsOrig().height;
            case WIDTH:
                return getParams().getDims().width;
            case HEIGHT:
                return getParams().getDims().height;
            case IMAGE_LONGITUDE_SUBDIVISION:
                return getParams().getNumCols();
            case IMAGE_MARGIN:
                return getParams().imageMargin();
            case LIMIT_LATTITUDE:
                return getLimitLattitude();
            case IMAGE_BLOCK_LOAD_MODE:
                return getParams().imageBlockLoadMode();
            case IMAGE_ROTATION:
                // Without a pack the rotation reads as 0; the value is converted to the current
                // angle unit.
                return new RvMeasurement<>(UnitOfAngle.RADIAN, getPack() == null ? 0.0 : imageDeltaRotation()).toCurrent();
            case BWINTENSITY_MIN:
                return get_BWINTENSITY_MIN();
            case BWINTENSITY_MED:
                return get_BWINTENSITY_MED();
            case BWINTENSITY_MAX:
                return get_BWINTENSITY_MAX();
            case HYPERLINK:
                return RvUtil.defaultIfNull(m_hyperPath, HyperPath::toString, "");
            case CREATORID:
                return creatorId();
            case PRODUCERNAME:
                return getProducerName();
            case LOC_TYPE:
                return getStationType();
            case LOC_SOURCE:
                return getSourceType();
            case UHD_SOURCE:
                return getSourceUHD();
            case VERSIONDATE:
                return m_versiondate.getDateStr();
            case DATECREATION:
                return dateCreationString("dd.MM.yyyy HH:mm:ss");
            case PIXEL_TYPE:
                return getParams().getPixelType();
            case CALIBRATED:
                return  m_bIsCalibrated ? "1" : "0";
            case DEPTHBUFFERFORMAT:
                return getParams().getDepthBufferFormat().toString();
            case INFILENAME:
                return getInFileName();
            case LOC_ID:
                return id();
            case LOC_STATUS:
                return getStatus();
            case LOC_TYPE_DESC:
                return printLocType();
            case IMAGE_PREFIX:
                // IMAGE_PREFIX and IMAGE_DIRECTORY both report the name, and POINT_CLOUD_DIRECTORY
                // a fixed "PCS", whatever was read from the file.
                return name();
            case CUBEMAP_DIRECTORY:
                return m_cubemapDirectory;
            case POINT_CLOUD_DIRECTORY:
                return "PCS";
            case IMAGE_DIRECTORY:
                return name();
            case SUFFIX_GREY:
                return ImageFormat.GRAY.getSuffix();
            case SUFFIX_COLOR:
                return ImageFormat.COLOR.getSuffix();
            case SUFFIX_MASK:
                return "_MSK";
            case SUFFIX_DEZOOM:
                return CanvasDimensions.Z.getSuffix();

            default:
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + propPov + ")");
                return null;
        }
    }

    public double getLimitLattitude() {
        return getParams().getLimitLattitude();
    }

    /**
     * Returns whether the value changed. Base properties are applied directly or redirected, and
     * locator properties set bChanged and, when true, dispatch a property change. bInformWorld
     * only matters for IMAGE_ROTATION, where it decides whether the matrices are recompiled at
     * once.
     */
    @Override
    public boolean setValue(IProperty prop, Object newValue, boolean bInformWorld) {

        RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
        if (propBase != null) {
            switch (propBase) {
                case NAME:
                    if (newValue instanceof String) {
                        // A non-string name breaks out and reaches the later checks, which find
                        // neither an item nor a locator property and return false.
                        return setName((String) newValue);
                    }
                    break;
                case LOCKED:
                case TYPE_MS:
                case VERSION_SOFT:
                    return false; // not available
                case DATE_MOD:
                    // DATE_MOD is redirected to DATECREATION, and CREATOR to CREATORID. The
                    // switch only breaks here, so execution falls through to the LocatorProperty
                    // switch below with the replaced property.
                    prop = LocatorProperty.DATECREATION;
                    break;
                case CREATOR:
                    prop = LocatorProperty.CREATORID;
                    break;
                case COMMENT:
                    return setComments(newValue);
                case DATE_CREATED:
                default:
                    Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
                    return false;
            }
        }

        RvDEItem.ItemProperty propItem =  prop.as(RvDEItem.ItemProperty.class);
        if (propItem != null) {
            switch (propItem) {
                case CENTER:
                    // The tuple is taken in data coordinates and moves only the translation of the
                    // pose.
                    return setCenter((Tuple3) newValue, true);
                case EULER_ANGLES:
                default:
                    Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
                return false;
            }

        }

        // bChanged stays false for VERSIONDATE, LOC_STATUS and LOC_TYPE_DESC. Those cases break without a
        // change, so no event is dispatched and false is returned.
        boolean bChanged = false;

        LocatorProperty propPov = prop.as(LocatorProperty.class);
        if (propPov != null) {
            switch (propPov) {
                case LOC_ID:
                    bChanged = setId(RvUtilFrom.toInt(newValue, 0));
                    break;
                case VERSIONDATE:
                case LOC_STATUS:
                case LOC_TYPE_DESC:
                    break;
                case SCANNER_POSITION:
                    bChanged = setAxis(newValue, RvCartesianSystem.AxisIndex.T, RvCartesianSystem.MatFormat.REAL);
                    break;
                case SCANNER_AXIS_X:
                    bChanged = setAxis(newValue, RvCartesianSystem.AxisIndex.U, RvCartesianSystem.MatFormat.REAL);
                    break;
                case SCANNER_AXIS_Y:
                    bChanged = setAxis(newValue, RvCartesianSystem.AxisIndex.V, RvCartesianSystem.MatFormat.REAL);
                    break;
                case SCANNER_AXIS_Z:
                    bChanged = setAxis(newValue, RvCartesianSystem.AxisIndex.W, RvCartesianSystem.MatFormat.REAL);
                    break;
                case WIDTH:
                    // The dimension objects held by the params are changed in place.
                    getParams().getDims().width = RvUtilFrom.toInt(newValue, 0);
                    bChanged = true;
                    break;
                case HEIGHT:
                    getParams().getDims().height = RvUtilFrom.toInt(newValue, 0);
                    bChanged = true;
                    break;
                case ORIGINAL_WIDTH:
                    getParams().getDimsOrig().width = RvUtilFrom.toInt(newValue, 0);
                    bChanged = true;
                    break;
                case ORIGINAL_HEIGHT:
                    getParams().getDimsOrig().height = RvUtilFrom.toInt(newValue, 0);
                    bChanged = true;
                    break;
                case LOC_TYPE:
                    bChanged = setStationType(newValue);
                    break;
                case UHD_SOURCE:
                    bChanged = setSourceUHD(newValue);
                    break;
                case LOC_SOURCE:
                    bChanged = setSourceType(newValue);
                    break;
                case IMAGE_LONGITUDE_SUBDIVISION:
                    getParams().setNbSubdivLong(RvUtilFrom.toInt(newValue, 0));
                    bChanged = true;
                    break;
                case IMAGE_MARGIN:
                    getParams().setImageMargin(RvUtilFrom.toInt(newValue, 0));
                    bChanged = true;
                    break;
                case LIMIT_LATTITUDE:
                    getParams().setLimitLattitude(RvUtilFrom.toDouble(newValue, 0));
                    bChanged = true;
                    break;
                case IMAGE_BLOCK_LOAD_MODE:
                    getParams().setImageBlockMode((String) newValue);
                    bChanged = true;
                    break;
                case IMAGE_ROTATION:
                    // Without a pack the rotation is refused, consistent with getValue reporting 0
                    // in that case.
                    if (getPack() == null) {
                        return false;
                    } else {
                        setImageDeltaRotation(RvUtilFrom.toDouble(newValue, 0), bInformWorld);
                        bChanged = true;
                    }
                    break;
                case BWINTENSITY_MIN:
                    set_BWINTENSITY_MIN(RvUtilFrom.toInt(newValue, 0));
                    bChanged = true;
                    break;
                case BWINTENSITY_MED:
                    // The fallbacks for bad input match the field defaults: 0, 1 and 255.
                    set_BWINTENSITY_MED(RvUtilFrom.toInt(newValue, 1));
                    bChanged = true;
                    break;
                case BWINTENSITY_MAX:
                    set_BWINTENSITY_MAX(RvUtilFrom.toInt(newValue, 255));
                    bChanged = true;
                    break;
                case HYPERLINK:
                    // The setters' own results are not used here, so HYPERLINK, CREATORID,
                    // PRODUCERNAME and DATECREATION always report a change.
                    setHyperlink(newValue);
                    bChanged = true;
                    break;
                case CREATORID:
                    setCreatorId(newValue);
                    bChanged = true;
                    break;
                case PRODUCERNAME:
                    setProducerName(newValue);
                    bChanged = true;
                    break;
                case DATECREATION:
                    setDateCreation(newValue);
                    bChanged = true;
                    break;
                case PIXEL_TYPE:
                    getParams().setPixelType(RvUtilFrom.toInt(newValue, 0));
                    bChanged = true;
                    break;
                case CALIBRATED:
                    // Only the value 1 means calibrated, as when reading the CALIBRATED tag.
                    setIsCalibrated(RvUtilFrom.toInt(newValue, 0) == 1);
                    bChanged = true;
                    break;
                case DEPTHBUFFERFORMAT:
                    getParams().setDepthBufferFormat(newValue);
                    bChanged = true;
                    break;
                case INFILENAME:
                    setInFileName(newValue);
                    bChanged = true;
                    break;
                // These values are derived from the name and fixed formats, so writes to them are
                // refused.
                case POINT_CLOUD_DIRECTORY:
                case IMAGE_PREFIX:
                case SUFFIX_GREY:
                case SUFFIX_COLOR:
                case SUFFIX_MASK:
                case SUFFIX_DEZOOM:
                case IMAGE_DIRECTORY:
                    return false;
                case CUBEMAP_DIRECTORY:
                    return false;
                default:
                    Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
                    return false;
            }

            if (bChanged) {
                dispatchPropertyChange(propPov, null);
            }
        }
        return bChanged;
    }

    /**
     * axis can be defined in the standard space or in the actual render space of motor inside. when sets up axis that are in motor inside,
     * they are by convention to be transformed from motor inside to real inside before actually setting them.
     *
     * @param obj     convertible into a Vectors.Vector3d representing the axis
     * @param ind     specifies which axis must be modified by the operation
     * @param eSys    coordinate system the new Vector is indexed into
     * @return true if the axis was set
     */
    public boolean setAxis(@NotNull Object obj, @NotNull RvCartesianSystem.AxisIndex ind, @NotNull RvCartesianSystem.MatFormat eSys) {
        // A value that cannot be converted to a vector returns false before any matrix changes.
        Vectors.Vector3d v = RvUtilFrom.toVector3d(obj);
        if (v == null) {
            return false;
        }

        return setAxis(v, ind, eSys);
    }

    /**
     * axis can be defined in the standard space or in the actual render space of motor inside. when sets up axis that are in motor inside,
     * they are by convention to be transformed from motor inside to real inside before actually setting them.
     *
     * @param v       Vectors.Vector3d representing the axis
     * @param ind     specifies which axis must be modified by the operation
     * @param eSys    coordinate system the new Vector is indexed into
     * @return true if the axis was set
     */
    public boolean setAxis(@NotNull Vectors.Vector3d v, @NotNull RvCartesianSystem.AxisIndex ind, @NotNull RvCartesianSystem.MatFormat eSys) {
        // In REAL format the pose is converted to real axes, the chosen column replaced and the
        // result converted back, so callers can pass vectors as stored in a locator file;
        // otherwise the column is replaced in a copy of the motor pose. All four matrices are then
        // rebuilt.
        if (v == null || ind == null || eSys == null) {
            return false;
        }

        Matrices.Mat4d mtxDepthToData;

        if (eSys == RvCartesianSystem.MatFormat.REAL) {
            mtxDepthToData = RvTransformations.motorInOutToRealInOut(matDepthToData());
        } else {
            mtxDepthToData = new Matrices.Mat4d(matDepthToData());
        }

        RvMatrixTransformation.setAxis(mtxDepthToData, v, ind);

        if (eSys == RvCartesianSystem.MatFormat.REAL) {
            mtxDepthToData = RvTransformations.realInOutToMotorInOut(mtxDepthToData);
        }

        setTransformationMatrices(mtxDepthToData);

        return true;
    }

    /**
     * @param path for now, a file
     * @return true only if the path is not empty and has a known image file extension
     */
    public static boolean isValidSourceImage(Path path) {
        if (RvUtil.isNullOrEmpty(path)) {
            return false;
        } else if (ImageFileExt.find(path.toFile()) != ImageFileExt.UNKNOWN) {
            return true;
        } else {
            return false;
        }
    }

    public RvSiteStructureNode getParent() {
        return m_siteStructurePov == null ? null : m_siteStructurePov.getParent();
    }

    public boolean isLocked() {
        return m_siteStructurePov == null ? false : m_siteStructurePov.isLocked();
    }

    /**
     * @return true if the Locator can be edited in-app
     */
    public boolean isEditable() {
        // Only unconverted or external locators can be edited, and only while their POV node is
        // not locked.
        if (statusIs(PublicationStatus.UNCONVERTED, PublicationStatus.LOC_EXTERNAL) && !isLocked()) {
            return true;
        }

        return false;
    }

    /**
     * @return a descriptive string output about the locator's data sizes and object represented
     */
    public String printLocType() {

        // Unconverted or undefined locators, and those without a pack, report the station type
        // name; otherwise the result is a space-joined list such as "<color label> UHD Depth".
        if (getStationType() == StationType.UNDEFINED || statusIs(PublicationStatus.UNCONVERTED)) {
            return getStationType().name();
        } else {
            if (hasPack()) {
                // Color takes precedence, and grey is listed only when no Z color image exists;
                // imageExists gives false for UHD locators except for Z color.
                List<String> vTypes = new ArrayList<>();

                // Big images
                if (imageExists(LocImageType.Z_RES_COLOR)) {
                    vTypes.add(Translation.getString("PM_RvSiteStructurePov.ttc.23"));
                } else if (imageExists(LocImageType.Z_RES_BW)) {
                    vTypes.add(Translation.getString("PM_RvSiteStructurePov.ttc.24"));
                }

                if (isUHDAvailable()) {
                    vTypes.add("UHD");
                }

                if (hasDepthBuffer()) {
                    vTypes.add("Depth");
                }

                return String.join(" ", vTypes);
            }

            return getStationType().name();
        }
    }

    public static String getCreatorName(RvLocator locator) {
        if (locator != null) {
            return locator.getCreatorName();
        } else {
            // Without a locator this falls back to the current user name, or to an empty string
            // outside a running application.
            return RvAppState.getCurrent() == null ? "" : RvAppState.getCurrent().userName();
        }
    }

    /**
     * DE and unconverted locators are not written. External locators store their actual path plus
     * a status attribute, others their path from getFilePathForXML; plain locator elements are
     * inserted before the first locatorUHD child so they all precede the UHD entries.
     */
    public boolean appendXML(Document doc, Element xmlParent, RvSiteStructurePov nodePOV) {
        final PublicationStatus eStatus = getStatus();

        if (statusIs(PublicationStatus.DE)) {
            return false;
        }

        Element xmlEl;
        xmlEl = doc.createElement("locator");

        Path pathLoc;

        if (statusIs(PublicationStatus.UNCONVERTED)) {
            Rvlog.logger.error("Incomplete locator being added incorrectly: " + nodePOV.name());
            return false;
        } else if (isExternal()) {
            xmlEl.setAttribute("status", eStatus.toString());
            pathLoc = getPathLocFile();
        } else {
            pathLoc = getFilePathForXML();
        }

        xmlEl.appendChild(doc.createTextNode(RvUtil.toOsAgnosticString(pathLoc)));

        final NodeList theUHDS = xmlParent.getElementsByTagName("locatorUHD");
        if (theUHDS.getLength() > 0) {
            // add locator before the uhds
            xmlParent.insertBefore(xmlEl, theUHDS.item(0));
        } else {
            xmlParent.appendChild(xmlEl);
        }

        return true;
    }

    /**
     * The parent attribute is always present, empty unless requested and a standard version
     * exists; the status attribute is added only when the status is not PUBLISHED.
     */
    public Element appendXMLUHD(Document doc, boolean bAddParentStr, RvSiteStructurePov nodePOV) {
        Element xmlEl = doc.createElement("locatorUHD");
        String str = RvUtil.toOsAgnosticString(getFilePathForXML());
        xmlEl.setAttribute("UHDLocator", str);

        str = bAddParentStr && getStandardVersion() != null
                ? RvUtil.toOsAgnosticString(getStandardVersion().getFilePathForXML())
                : "";
        xmlEl.setAttribute("parentLocator", str);

        PublicationStatus eStatus = getStatus();
        if (eStatus != PublicationStatus.PUBLISHED) {
            xmlEl.setAttribute("status", eStatus.toString());
        }

        xmlEl.setAttribute("name", name());
        return xmlEl;
    }

    /**
     * @return Path to the location file as written in XML files
     */
    @NotNull
    public Path getFilePathForXML() {
        Path pathLoc = getPathLocFile();
        if (pathLoc == null) {
            return RvUtilFile.PATH_EMPTY;
        }

        if (statusIs(PublicationStatus.LOC_RAW) || isExternal()) {
            return pathLoc;
        } else {
            return generatePathRelativeLoc(getStatus());
        }
    }

    public Path generatePathRelativeLoc() {
        return generatePathRelativeLoc(getStatus());
    }

    /**
     * @param eStatus theoretical status
     * @return the relative path of the location file for the given status. Independent of actual path considered by associated RvLocatorResourcePack
     */
    public Path generatePathRelativeLoc(PublicationStatus eStatus) {
        return generatePathRelative(eStatus).resolve(getFileName());
    }

    public Path generatePathRelative() {
        return generatePathRelative(getStatus());
    }

    /**
     * @return the folder (station folder, then name) where stations of such status are expected to have been stored
     */
    public Path generatePathRelative(PublicationStatus eStatus) {
        // UHD locators go under PanosUHD and all others under Stations.
        return RvUtilFile.getPath(getStationFolderName(eStatus), name());
    }

    public String getStationFolderName() {
        return getStationFolderName(getStatus());
    }

    public @Nullable String getStationFolderName(@NotNull PublicationStatus eStatus) {
        // UNKNOWN, DE and PATCH have no station folder and give null.
        if (eStatus == PublicationStatus.UNKNOWN || eStatus == PublicationStatus.DE) {
            return null;
        } else if (eStatus == PublicationStatus.PATCH) {
            return null;
        } else {
            return isUHD() ? "PanosUHD" : "Stations";
        }
    }

    /**
     * @return a new locator; one created without a path gets an incomplete pseudo path
     */
    public static @NotNull RvLocator createLocator(@Nullable Path path, @Nullable RvProject proj, boolean bLoad) {
        // A locator created without a path gets an INCOMPLETE pseudo path, so it still has a
        // name-based location.
        final RvLocator loc = new RvLocator(path, proj, bLoad);
        if (path == null) {
            loc.setIncompletePseudoPath();
        }

        return loc;
    }

    /**
     * @return the /INCOMPLETE reference of THIS locator
     */
    public Path setIncompletePseudoPath() {
        setPathLocFile(ROOT_INCOMPLETE.resolve(generatePathRelativeLoc(PublicationStatus.UNCONVERTED)), false);
        return getPathLocFile();
    }

    public long getSizeUncompressed(LocImageType... aTypes) {
        return getOrCreatePack().getSizeUncompressed(aTypes);
    }

    public long getSizeFiles(LocImageType... aTypes) {
        return getOrCreatePack().getSizeFiles(aTypes);
    }

    public long getSizeFile(LocImageType type) {
        return getOrCreatePack().getFileSizeOfType(type);
    }

    /**
     * @param rotationInPercent rotation as a percentage of a full turn
     */
    public void setImageDeltaRotationPercent(double rotationInPercent, boolean bCompile) {
        // A percentage of a full turn is converted to radians and shifted by -3π/2; e.g. 75
        // percent gives 3π/2 - 3π/2 = 0, and 0 percent gives -3π/2, normalized to π/2.
        setImageDeltaRotation(2. * Math.PI * rotationInPercent / 100 - Math.PI * 3. / 2., bCompile);
    }

    /**
     * @return true only if the specified type of image is available
     */
    public boolean hasResource(LocImageType type) {
        RvLocatorResourcePack pack = getOrCreatePack();
        if (pack != null && pack.typeIsAvailable(type)) {
            return true;
        }

        return false;
    }

    /**
     * @param type the requested image type
     * @return the patch variant of the type when it is available and no demo is on disk, otherwise the type itself
     */
    public LocImageType patchIfNecessary(LocImageType type) {
        // Patch types pass through unchanged. When a flattened demo exists on disk the base type
        // is kept; otherwise the patch variant is used if the pack has it.
        if (type.isPatch()) {
            return type;
        }

        if (hasDemoOnDisk(false)) {
            return type;
        }

        LocImageType patch = type.flipPatch();
        if (hasResource(patch)) {
            return patch;
        }

        return type;
    }

    /**
     * These operations are not supported here and always throw UnsupportedOperationException.
     */
    public IRvSpatialIndexingRecord getPointRecord(Vectors.Vector3d vec) {
        throw new UnsupportedOperationException();
    }

    public IRvSpatialIndexingRecord getPointRecord(double theta, double phi) {
        throw new UnsupportedOperationException();
    }

    public long getNumPointRecords(LocImageType type) {
        throw new UnsupportedOperationException();
    }

    public void generateDualNormalBuffer() {
        throw new UnsupportedOperationException();
    }

    /**
     * @return (null-able) the resource pack associated with this Locator
     */
    public @Nullable RvPanoResourcePack getPack() {
        return m_packResources;
    }

    public boolean hasPack() {
        if (m_packResources != null) {
            return true;
        }

        return false;
    }

    /**
     * @return the resource pack associated with this dataset (or creates a read-only one if needs be)
     */
    public @NotNull RvPanoResourcePack getOrCreatePack() {
        return getOrCreatePack(true);
    }

    /**
     * @param bReadOnly specify how the resource pack should manage access to its rights to write, if it has to be created
     * @return the resource pack associated with this dataset (or creates one if needs be)
     */
    public @NotNull RvPanoResourcePack getOrCreatePack(boolean bReadOnly) {
        // The flag only matters when the pack is created; an existing pack keeps the mode it was
        // created with.
        if (!hasPack()) {
            m_packResources = new RvPanoResourcePack(this, null, bReadOnly);
        }

        return m_packResources;
    }

    /**
     * @return the standard version of a UHD Locator, else the high resolution version
     */
    public RvLocator getPartner() {
        // A UHD's partner is its standard version, and any other locator's partner is its
        // high-resolution version.
        if (isUHD()) {
            return getStandardVersion();
        } else {
            return getHighResoVersion();
        }
    }

    public boolean hasPartner() {
        if (getPartner() != null) {
            return true;
        }
        return false;
    }

    /**
     * @param panel the POV panel displaying the representation
     * @param withHighReso not used
     * @return the pseudo-canvas associated with the implemented pov rendering
     * method
     */
    public PovRepresentation createRepresentation(RvPanelPointOfView panel, boolean withHighReso) {
        // POIs get a POI branch group and every other locator a panoramic one.
        if (isPOI()) {
            return new POIBranchGroup(true, panel, this);
        }

        if (getOrCreatePack(true) != null) {
                return new PanoramicPovBranchGroup(true, panel, this);
        }
        throw new IllegalStateException("can only show panoramic povs (for now)");
    }

    /**
     * @return true only if the Resource Pack for this Locator can successfully set its internal state to "writeable"
     */
    public boolean ensureCanWriteResources() {
        return getOrCreatePack().ensureWriteable();
    }


        public
    void fromConverter(UltraHDImageConverter converter) {
        // Takes the converter's locator file, which creates a pack, and its longitude subdivision
        // count.
        setPathLocFile(converter.getLocFile());
        getParams().setNbSubdivLong(converter.p_subdivLong);
    }

    public static
    void setImagesPathForJob(RvCalibrationJob job) {
        // Only runs when at least one image name is missing. Both locators are built from their
        // files, and the Z-resolution color image is used, with Z-resolution grey as a fallback
        // for the reference only; an error is logged and leaves the remaining names unset.
        if (job.referenceImageFileName != null && job.toFitImageFileName != null)
            return;

        Path pathtoScanlocator = Paths.get(job.referenceLocatorFileName());

        RvLocator loc =  new RvLocator(pathtoScanlocator,null);
        RvPanoResourcePack pack = loc.getPack();
        if (pack == null) {
			Rvlog.logger.error("Invalid resource pack for locator " + loc.name());
            return;
        }

        Path zScanImage = pack.getExistingImagePath( LocImageType.Z_RES_COLOR);

        if (zScanImage == null)
            zScanImage = pack.getExistingImagePath( LocImageType.Z_RES_BW);

        if (zScanImage == null) {
			Rvlog.logger.error("No depth image found for locator " + loc.name());
            return;
        }
        job.referenceImageFileName = zScanImage.toString();

        Path pathtoUHDlocator = Paths.get(job.toFitLocatorFileName());

        RvLocator locUHD =  new RvLocator(pathtoUHDlocator,null);
        RvPanoResourcePack packUHD = locUHD.getPack();
		if (packUHD == null) {
			Rvlog.logger.error("Invalid resource pack for UHD locator " + locUHD.name());
			return;
		}

        Path zUHDImage = packUHD.getExistingImagePath( LocImageType.Z_RES_COLOR);
        if (zUHDImage == null) {
			Rvlog.logger.error("No depth image found for UHD locator " + locUHD.name());
            return;
        }
        job.toFitImageFileName = zUHDImage.toString();
    }

    public
    void exportToPTX(String indexationDir, String fileExtensionForFilteredPoints,
                     boolean addPseudoPointforSafePTXinRealworks,
                     boolean includeNormalPoints,
                     boolean useMaskColor,
                     boolean includeFilteredPoints,
                     String FileFormatForFilteredPoints,
                     IntConsumer cbProgress, double maxD2) {

        // The filtered file is created only when requested and given a non-empty suffix; its
        // format name, lower-cased, becomes the file extension.
        File fileOut = null;
        if(includeFilteredPoints && !(fileExtensionForFilteredPoints.equals("")))
            fileOut = new File(indexationDir, name() + fileExtensionForFilteredPoints + "." + FileFormatForFilteredPoints.toLowerCase());

        // Either writer may be null; try-with-resources skips closing null resources. Both use 4
        // MB output buffers.
        try (PrintWriter outNormal = (!includeNormalPoints) ? null : new PrintWriter(new BufferedOutputStream(new FileOutputStream(indexationDir + "/" + name() + ".ptx"), 4194304))) {
             try (PrintWriter outFiltered = (fileOut == null) ? null : new PrintWriter(new BufferedOutputStream( new FileOutputStream(fileOut), 4194304))) {
                final long timeStart = System.currentTimeMillis();
                Rvlog.s_timeAt_Applicationstart = Rvlog.setStartTimeStamp();
                RvPanoResourcePack packPano = getPack();
                if (packPano == null) {
					Rvlog.logger.error("Invalid resource pack for locator " + name());
                    return;
                }

                // select the best resolution
                RvDepthBufferPano db = packPano.getBestDepthBufferNow( false );
                if (db == null) {
					Rvlog.logger.error("The locator wasn't able to provide a depth buffer !");
					return;
                }

                final long timeFinish = System.currentTimeMillis();
                double timespan = timeFinish - timeStart;
				Rvlog.logger.debug("--------------------------------------------------------");
				Rvlog.logger.debug("milliseconds in getDepth : " + timespan);
				Rvlog.logger.debug("--------------------------------------------------------");

                BufferedImage imageBuffer_Color = null;
                BufferedImage imageBuffer_BW = null;

                // With mask colors requested, the masked color image is tried first, then the
                // masked grey one as color, and the plain grey image always supplies intensity.
                if (useMaskColor) {
                    try {
                        imageBuffer_Color = packPano.getResource( LocImageType.HIGH_RES_COLOR_MASK, CacheOperation.NONE ).tryToLoadNow();
                    } catch(Exception e) {
						Rvlog.logger.debug(Rvlog.toString(e));
                    }
                    if (imageBuffer_Color == null) {
                        try {
                            imageBuffer_Color = packPano.getResource( LocImageType.HIGH_RES_BW_MASK,CacheOperation.NONE ).tryToLoadNow();
                        } catch(Exception e) {
							Rvlog.logger.debug(Rvlog.toString(e));
                        }
                    }
                    try {
                        imageBuffer_BW = packPano.getResource( LocImageType.HIGH_RES_BW,CacheOperation.NONE ).tryToLoadNow();
                    } catch(Exception e) {
						Rvlog.logger.debug(Rvlog.toString(e));
                    }
                }
                else {
                    try {
                        imageBuffer_Color = packPano.getResource( LocImageType.HIGH_RES_COLOR,CacheOperation.NONE ).tryToLoadNow();
                    } catch(Exception e) {
						Rvlog.logger.debug(Rvlog.toString(e));
                    }
                    try {
                        imageBuffer_BW = packPano.getResource( LocImageType.HIGH_RES_BW,CacheOperation.NONE ).tryToLoadNow();
                    } catch(Exception e) {
						Rvlog.logger.debug(Rvlog.toString(e));
                    }
                }

                // Without any image the export stops before the headers, leaving the opened files
                // empty.
                if (imageBuffer_Color == null && imageBuffer_BW == null) {
					return;
                }

                int[] colorgamma_LUT = null;
                // force "." as decimal separator
                Locale currentLocale = Locale.getDefault();
                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols( currentLocale );
                otherSymbols.setDecimalSeparator('.');

                DecimalFormat ldf = new DecimalFormat("#.######",otherSymbols);
                String sep = " ";

                final
                Matrices.Mat4d matDepthToData = matDepthToData();

                // The PTX grid is the depth buffer width by half of it, e.g. 8192 by 4096 points.
                int ptxWidth = db.getWidth();
                int ptxUtilHeight = ptxWidth / 2;
                if (includeNormalPoints)
                    writePTXHeader(outNormal, ptxWidth, ptxUtilHeight, ldf, sep);
                if (outFiltered != null && FileFormatForFilteredPoints.equalsIgnoreCase("ptx")) {
                        writePTXHeader(outFiltered, ptxWidth, ptxUtilHeight, ldf, sep);
                }

                int locpercent = 0;
                int prevlocpercent = 0;
                int nbpointProcess = 0;
                int nbpoints = db.getWidth() * ptxUtilHeight;
                Color color = new Color(0,0,0);
                Color grey = new Color(0,0,0);
                float intensity = 0;
                Points.Point3d P = new Points.Point3d();

                StringBuilder sb = new StringBuilder(50);
                StringBuilder sbNoPoint = new StringBuilder(50);
                // Filter choice: normal points only gives pickable points, normal plus filtered
                // gives any point, filtered only gives SKIM, and neither keeps pickable.
                IRvPointQualityFilter pointQualityFilter = RvDepthBuffer.DepthBufferPointQuality.pickableFilterPointQuality;
                if(includeNormalPoints){
                    if (includeFilteredPoints)
                        pointQualityFilter = RvDepthBuffer.DepthBufferPointQuality.anyFilterPointQuality;
                }
                else {
                    if(includeFilteredPoints)
                        pointQualityFilter  = RvDepthBuffer.DepthBufferPointQuality.SKIM;
                }
                // pseudo points: on the side columns, real points near the top and bottom rows are kept in the filtered file
                int maxtopPseudocount = 200;
                int maxBottomPseudocount = 150;
                int nbleftColforPseudo = 0;
                int nbrightColforPseudo = 0;
                // With the pseudo-point option half the width counts as left columns and half as
                // right columns; with a width of 8192, every column except 4096 qualifies.
                if(addPseudoPointforSafePTXinRealworks){
                    nbleftColforPseudo = ptxWidth /2;
                    nbrightColforPseudo = ptxWidth/2;
                }
                for(int iCol = 0; iCol < ptxWidth; iCol++) {
                    for(int iRow = 0; iRow < ptxUtilHeight; iRow++) {
                        nbpointProcess += 1;
                        // Progress is reported only when the integer percentage rises, so at most
                        // 100 times.
                        locpercent =(int) (nbpointProcess *100.0f /nbpoints);
                        if( locpercent > prevlocpercent) {
                            prevlocpercent = locpercent;
                            if(cbProgress != null)
                                cbProgress.accept(locpercent);
                            System.out.print("\rlocator progress : " +  locpercent +"%");
                        }

                        P.x = 0; P.y = 0; P.z = 0;
                        RvDepthBuffer.DepthBufferPointQuality qualifiedCoordinates;
                        qualifiedCoordinates = db.getQualifiedCoordinates(null, iCol, iRow, pointQualityFilter, P);
                        boolean write3DPoint = false;
                        // When maxD2 is positive, a point whose squared distance from the origin
                        // exceeds it is treated as no point.
                        if( qualifiedCoordinates != RvDepthBuffer.DepthBufferPointQuality.NOPOINT) {
                            if(maxD2 > 0 && RvUtilGeom.distanceCarree(0,0,0, P.x, P.y, P.z) > maxD2) {
                                P.x = P.y = P.z = 0;
                            }
                            else {
                               write3DPoint = true;
                            }
                        }

                        // Pixel positions are mapped from the PTX grid to image coordinates with
                        // the image margin; out-of-range positions are logged.
                        if (imageBuffer_BW != null) {
                            Points.Point2i imgCoord = RvUtilPano.srcColRow2destColRow_Panoramic( iCol,iRow, 0, ptxWidth, getParams().imageMargin(),imageBuffer_BW.getWidth() );
                            if(imgCoord.x < imageBuffer_BW.getWidth() && imgCoord.y < imageBuffer_BW.getHeight()) {
                                int rgb = imageBuffer_BW.getRGB( imgCoord.x, imgCoord.y );
                                grey = new Color(rgb);
                                intensity = grey.getRed() / 255.0f;
                            }
                            else
								Rvlog.logger.error("Error, search point is not inside BW image: " + imgCoord);
                        }
                        if (imageBuffer_Color != null) {
                            Points.Point2i imgCoord = RvUtilPano.srcColRow2destColRow_Panoramic( iCol,iRow, 0, ptxWidth, getParams().imageMargin(),imageBuffer_Color.getWidth() );
                            if(imgCoord.x < imageBuffer_Color.getWidth() && imgCoord.y < imageBuffer_Color.getHeight()) {
                                int rgb = imageBuffer_Color.getRGB( imgCoord.x, imgCoord.y );
                                if (colorgamma_LUT != null)
                                    rgb = RvUtilImage.getColorGammaCorrected( rgb, colorgamma_LUT );
                                color = new Color( rgb );
                            }
                        }
                        boolean foredecimalifZero = false;
                        sbNoPoint.setLength(0);
                        // sbNoPoint is the zero-position line that still carries intensity and,
                        // when present, color.
                        sbNoPoint.append( "0.0"  + sep + "0.0"  + sep + "0.0" + sep );
                        RvUtil.fastDoubleInStringBuilder(intensity, 5, sbNoPoint, foredecimalifZero);
                        String rgbString = "";
                        if (imageBuffer_Color != null) {
                            rgbString = sep + color.getRed() + sep + color.getGreen() + sep + color.getBlue();
                            sbNoPoint.append(rgbString);
                        }
                        if(write3DPoint) {
                            // Points are written as (-x, z, y), the same axis reordering as
                            // toRelativeCoordinates.
                            sb.setLength(0);
                            RvUtil.fastDoubleInStringBuilder(-P.x, 5, sb, foredecimalifZero);
                            sb.append(sep);
                            RvUtil.fastDoubleInStringBuilder( P.z, 5, sb, foredecimalifZero);
                            sb.append(sep);
                            RvUtil.fastDoubleInStringBuilder( P.y, 5, sb, foredecimalifZero);
                            sb.append(sep);
                            RvUtil.fastDoubleInStringBuilder(intensity, 5, sb, foredecimalifZero);
                            if (imageBuffer_Color != null)
                                sb.append(rgbString);
                        }
                        if (includeNormalPoints) {
                            // With a filtered file open, SKIM and CLEANED points go to that file
                            // and are written as empty lines in the normal file.
                            if (write3DPoint) {
                                if (outFiltered != null) {
                                    if (qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.SKIM || qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.CLEANED)
                                        outNormal.println(sbNoPoint.toString());
                                    else
                                        outNormal.println(sb.toString());
                                } else{
                                   outNormal.println(sb.toString());
                                }
                            }
                            else { // P = (0,0,0)
                                outNormal.println(sbNoPoint.toString());
                            }
                        }
                        if (outFiltered != null) {
                            // The PTX form keeps the full grid: filtered points, plus real points
                            // in the top maxtopPseudocount or bottom maxBottomPseudocount rows of
                            // the side columns, and empty lines for the rest.
                            if (FileFormatForFilteredPoints.equalsIgnoreCase("ptx")) {
                                    if(write3DPoint && ( qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.SKIM || qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.CLEANED))
                                        outFiltered.println(sb.toString());
                                    else if ((iCol < nbleftColforPseudo) && write3DPoint && (iRow > (ptxUtilHeight - maxBottomPseudocount) || iRow < maxtopPseudocount)){
                                        outFiltered.println(sb.toString());
                                    }
                                    else if ((iCol > (ptxWidth - nbrightColforPseudo)) && write3DPoint && (iRow > (ptxUtilHeight - maxBottomPseudocount) || iRow < maxtopPseudocount)){
                                        outFiltered.println(sb.toString());
                                    }
                                    else
                                        outFiltered.println(sbNoPoint.toString());
                            }
                            else { // other format than ptx
                                // Other formats list only the filtered points, recomputed with
                                // matDepthToData before they are written.
                                if (write3DPoint && (qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.SKIM ||  qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.CLEANED)) {
                                    P.x = 0; P.y = 0; P.z = 0;
                                    db.getQualifiedCoordinates( matDepthToData, iCol, iRow, pointQualityFilter, P );
                                    sb.setLength(0);
                                    RvUtil.fastDoubleInStringBuilder(-P.x, 5, sb, foredecimalifZero);
                                    sb.append(sep);
                                    RvUtil.fastDoubleInStringBuilder( P.z, 5, sb, foredecimalifZero);
                                    sb.append(sep);
                                    RvUtil.fastDoubleInStringBuilder( P.y, 5, sb, foredecimalifZero);
                                    sb.append(sep);
                                    RvUtil.fastDoubleInStringBuilder(intensity, 5, sb, foredecimalifZero);
                                    if (imageBuffer_Color != null)
                                        sb.append(rgbString);
                                    outFiltered.println(sb.toString());
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception ex) {
			Rvlog.logger.error("Error: " + ex.getMessage());
			Rvlog.logger.error("Error: " + ex.getStackTrace());
        }
    }

    /**
     * Writes the grid size, the scanner position and three axes, then a 4x4 matrix of the same
     * axes and position with a 0/1 last column, all in (-x, z, y) order; the Z axis precedes the Y
     * axis, following the Y/Z swap.
     */
    private void writePTXHeader(PrintWriter out, int ptxWidth, int ptxHeight, DecimalFormat ldf, String sep) {
        out.println(ptxWidth);
        out.println(ptxHeight);
        out.println(ldf.format(-position().x) + sep + ldf.format(position().z) + sep + ldf.format(position().y) + sep);
        out.println(ldf.format(-axisX().x) + sep + ldf.format(axisX().z) + sep + ldf.format(axisX().y) + sep);
        out.println(ldf.format(-axisZ().x) + sep + ldf.format(axisZ().z) + sep + ldf.format(axisZ().y) + sep);
        out.println(ldf.format(-axisY().x) + sep + ldf.format(axisY().z) + sep + ldf.format(axisY().y) + sep);
        out.println(ldf.format(-axisX().x) + sep + ldf.format(axisX().z) + sep + ldf.format(axisX().y) + sep + "0");
        out.println(ldf.format(-axisZ().x) + sep + ldf.format(axisZ().z) + sep + ldf.format(axisZ().y) + sep + "0");
        out.println(ldf.format(-axisY().x)  + sep + ldf.format(axisY().z) + sep + ldf.format(axisY().y) + sep + "0");
        out.println(ldf.format(-position().x) + sep + ldf.format(position().z) + sep + ldf.format(position().y) + sep + "1");
    }


    

    /**
     * read every line of the locator file
     *
     * @return the lines read, empty if the file can't be read
     */
    public @NotNull List<String> readLocLines() {
        // Returns the raw lines, or an empty list on failure; read errors are logged, not thrown.
        List<String> vLines = new ArrayList<>();

        File fileLoc = getPathLocFile().toFile();
        if ( RvUtil.isNullOrEmpty(fileLoc )) {
			Rvlog.logger.error("Error in reading locator's file: " + toString(  ));
            return vLines;
        }
        try {
            try( BufferedReader bufferedReader = new BufferedReader( new FileReader( fileLoc ))) {
                String line;
                while ( ( line = bufferedReader.readLine() ) != null )
                    vLines.add( line );
            }
        } catch ( IOException ex ) {
			Rvlog.logger.error("Error in reading file " + fileLoc + "\n" + Rvlog.toString(ex));
        }
        return vLines;
    }

    /**
     * Edits the lines in place: records where the PIXEL TYPE and rotation lines are, optionally
     * rewrites the pose lines from the current matrices, then replaces the rotation line, inserts
     * it before PIXEL TYPE, or appends it. Tags are matched exactly, case included.
     */
    protected void writeDeltaRotationInLines(@NotNull List<String> vLines, boolean mixFullDS3dRotation, double newRotation) {
        int indexImageRotationLine = -1, indexPixelTypeLine = -1;
        String tmpSplit[], aLine;
        int i = 0;
        for (Iterator<String> iterator = vLines.iterator(); iterator.hasNext(); ) {
            aLine = iterator.next();

            tmpSplit = aLine.split("::");
            if (tmpSplit.length > 1) {
                // the loc file stores the position and axes with X negated and Y/Z swapped
                switch (tmpSplit[0]) {
                    case "PIXEL TYPE" -> {
                        indexPixelTypeLine = i;
                    }
                    case IMAGE_ROTATION -> {
                        indexImageRotationLine = i;
                    }
                    case "SCANNER POSITION" -> {
                        if (mixFullDS3dRotation) vLines.set(i, "SCANNER POSITION:: " + (-position().x) + " " + position().z + " " + position().y);
                    }
                    case "SCANNER AXIS X" -> {
                        // The reader negates the file's X axis, so it is written negated.
                        if (mixFullDS3dRotation) vLines.set(i, "SCANNER AXIS X:: " + axisX().x + " " + (-axisX().z) + " " + (-axisX().y));
                    }
                    case "SCANNER AXIS Y" -> {
                        if (mixFullDS3dRotation) vLines.set(i, "SCANNER AXIS Y:: " + (-axisZ().x) + " " + axisZ().z + " " + axisZ().y);
                    }
                    case "SCANNER AXIS Z" -> {
                        if (mixFullDS3dRotation) vLines.set(i, "SCANNER AXIS Z:: " + (-axisY().x) + " " + axisY().z + " " + axisY().y);
                    }
                }
            }
            i++;
        }
        if (indexImageRotationLine == -1) {
            if (indexPixelTypeLine == -1) {
                vLines.add(IMAGE_ROTATION + ":: " + newRotation);
            } else {
                // Inserting at the PIXEL TYPE index shifts that line down, so the rotation line
                // ends up just before it.
                vLines.add(indexPixelTypeLine, IMAGE_ROTATION + ":: " + newRotation);
            }
        } else {
            vLines.set(indexImageRotationLine, IMAGE_ROTATION + ":: " + newRotation);
        }

    }

    protected void writeLocLines(List<String> theLines) {
        File fileLoc = getPathLocFile().toFile();

        try (PrintWriter outLocator = new PrintWriter(new FileWriter(fileLoc))) {
            for (String aLine : theLines) {
                outLocator.println(aLine);

            }
        } catch (IOException e) {
            Rvlog.logger.error("Error writing delta rotation to file:\n\t" + fileLoc + "\n" + Rvlog.toString(e));
        }
    }

    public void overwriteDeltaRotationInFile(double theImageSystemNorth, boolean mixFullDS3dRotation) {
        // Reads, edits and writes back the whole file; the rotation is written as given, without
        // normalization.
        List<String> vLines = readLocLines();
        writeDeltaRotationInLines(vLines, mixFullDS3dRotation, theImageSystemNorth);
        writeLocLines(vLines);
    }

    protected void parseLocString(String sLocFile) {
        // Feeds each line of an in-memory locator text to setLocatorTag, numbered from 0, in text
        // order; the params are not initialized from it.
        try (Scanner sc = new Scanner(sLocFile)) {
            int linecounter = 0;
            while (sc.hasNextLine()) {
                setLocatorTag(new LocFileLine(sc.nextLine(), linecounter++));
            }
        }
    }

    @Nullable
    protected Path getPathFolderProjectRelative() {
        // Unconverted and external locators have no folder here. Without a node or project, or for
        // virtual locators, the absolute parent folder is returned; otherwise the root relative to
        // the project's data folder, or null when relativizing fails.
        if (statusIs(PublicationStatus.UNCONVERTED) || isExternal()) {
            return null;
        }
        if ((siteStructurePov() == null) || (getRelatedProject() == null) || isExternal() || isVirtual()) {
            return RvUtil.defaultIfNull(getPathLocFile(), Path::getParent, null);

        }
        try {
            return getRelatedProject().getFullPathToDataFolder().relativize(getPathRootDir());
        } catch (IllegalArgumentException e) {
            Rvlog.logger.warn("Cannot relativize external path " + getPathRootDir());
            return null;
        }
    }

    /**
     * Computes the north angle of a direction.
     *
     * @param dirData direction in the data coordinate system
     * @return the negated spherical X angle of the direction in the image system
     */
    public double getNorthAngleFromDir(@NotNull Vectors.Vector3d dirData) {
        // Rotates the direction into the photo frame and takes spherical coordinates from a start
        // angle of π/2.
        Vectors.Vector3d dirUHD = fromDataToImageSystem(dirData);
        Points.Point2d pickedPointSpherical = RvLocatorHelper.getSphericalCoordinates(dirUHD, Math.PI / 2, null);
        var fAngle = -pickedPointSpherical.x;

        return fAngle;
    }

    /**
     * @param obj a pick point info, or a tuple in common coordinates
     * @return whether the north angle was set
     */
    public boolean setNorthAngle(Object obj) {
        double fAngle;
        // Pick infos provide their ray direction directly; tuples are common coordinates,
        // converted to data space and turned into a direction from the center.
        if (obj instanceof RvPickPointInfo ptInfo) {
            if (ptInfo.getPickRay() == null) {
                Rvlog.logger.error("Null pick ray for north direction!");
                return false;
            }
            fAngle = getNorthAngleFromDir(ptInfo.getPickRay().clickedDirection);
        } else if (obj instanceof Tuple3) {
            Points.Point3d ptCommon = ((Tuple3) obj).toPoint3d();
            Points.Point3d ptData = RvProjectManager.getPoint(ptCommon, null, getRelatedProject());
            Points.Point3d ptEye = getCenter();
            Vectors.Vector3d vNorth = RvUtilGeom.vecteur(ptEye, ptData);
            fAngle = getNorthAngleFromDir(vNorth);
        } else {
            return false;
        }
        return setNorthAngle(fAngle);

    }

    public boolean setNorthAngle(double imageRotation) {
        // Only UHD locators accept it. The rotation about V already in the preferred
        // high-resolution pose is subtracted, the difference stored as IMAGE_ROTATION with the
        // matrices recompiled, the application notified and the tag rewritten in the file.
        if (!isUHD()) {
            return false;
        }
        RvLocator locUHD = getPreferHighResoVersion();
        Matrices.Mat4d matUHD = locUHD.matDepthToData();
        double fAngleUHD = RvMatrixTransformation.getRotationAngle(matUHD, RvCartesianSystem.AxisIndex.V);

        imageRotation = imageRotation - fAngleUHD;

        boolean bRes = setValue(LocatorProperty.IMAGE_ROTATION, imageRotation, true);
        if (bRes && m_appState != null) {
            m_appState.processChangeInApplication(RvAppState.OperationType.LOCATOR_MATRIX_MODIFIED, this);
        }
        RvMeasurement<?> m = bRes ? updateImageRotTag() : null;
        String sText = bRes ? RvTranslation.getString("ContextualMenuManager.ttc.pickedNorthDir", getName(), m.convertTo(UnitOfAngle.REV).prettyPrint(2)) : "Failed to set north direction";
        RvNotificationsManager.createNotif(sText, "UHD Rotation (ΔZ-Axis)", null);

        return bRes;
    }

    public RvMeasurement<?> updateImageRotTag() {
        // Formats the current rotation in radians with up to six decimals and a dot separator, so
        // "1,570796" in a comma locale becomes "1.570796", then rewrites that single tag in the
        // file.
        DecimalFormat df6 = new DecimalFormat("#.######");
        var m = RvUtil.safeCastOrNull(getValue(LocatorProperty.IMAGE_ROTATION), RvMeasurement.class);
        var dstr = df6.format(m.convertTo(UnitOfAngle.RADIAN));
        dstr = dstr.replace(",", ".");
        Update_Locator_Tag(IMAGE_ROTATION, dstr);
        return m;
    }

    public boolean isPacked() {
        if (hasPack() && getPack().isPacked()) {
            return true;
        } else {
            return false;
        }
    }

    public void refreshLocPath() {
        // Moves the stored path to the name-derived one; a null from calcPathLocFile is ignored by
        // setPathLocFile.
        setPathLocFile(calcPathLocFile());
    }

    @Nullable
    public Path needsToMoveTo() {
        // Null when no path is known, the empty path when the locator is already in place, and the
        // destination otherwise.
        Path pathLocDest = calcPathLocFile();
        if (pathLocDest == null) {
            return null;
        }
        return pathLocDest.equals(getPathLocFile()) ? RvUtilFile.PATH_EMPTY : pathLocDest;
    }

    @Override
    public Object invoke(String name, String... params) {
        return null;
    }

    @Override
    public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
        return null;
    }

    public boolean hasResourcesOrigZ(@NotNull LocImageType type) {
        // Both the Z size and the original size must be present.
        return hasResourcesInDims(type, CanvasDimensions.Z, CanvasDimensions.ORIG);
    }

    public boolean hasResourcesInDims(@NotNull LocImageType type, CanvasDimensions... dimArray) {
        for (CanvasDimensions dim : dimArray) {
            // Any missing dimension fails; an empty dimension list gives true.
            if (!hasResource(type.setDim(dim))) {
                return false;
            }
        }
        return true;
    }

    public boolean isMSL() {
        // True when a RES folder exists next to the locator file, whatever it contains.
        Path mslFolder = getPathMslFolder();
        if (mslFolder == null || !RvUtilFile.isExistingDirectory(mslFolder)) return false;
        return true;
    }

    @Nullable
    public Path getPathMslFolder() {
        Path pathLocFile = getPathLocFile();
        if (pathLocFile == null) return null;
        Path pathLocRoot = pathLocFile.getParent();
        Path mslFolder = pathLocRoot.resolve("RES");
        return mslFolder;
    }

    @NotNull
    protected List<File> pathsToMSLs(@Nullable Path pathFolder) {
        if (pathFolder == null) {
            pathFolder = getPathMslFolder();
        }
        // A missing folder gives an empty list; the extension depends on whether this locator is
        // UHD.
        if (!RvUtilFile.isExistingDirectory(pathFolder)) return new ArrayList<>();
        IRvFileExt.RvFileExt ext = RvLocatorResourcePack.getExtMSL(isUHD());
        List<File> vFiles = RvUtilFile.findFilesByExt(pathFolder.toFile(), ext, false);
        return vFiles;
    }

    @Nullable
    public Path getPathToFirstMSL(@Nullable Path pathFolder) {
        List<File> vFiles = pathsToMSLs(pathFolder);
        // Takes the first file in the order findFilesByExt returns them.
        return vFiles.isEmpty() ? null : vFiles.get(0).toPath();
    }

    public String imageDirectory() {
        return "IMG";
    }

    @Nullable
    public Path pathImageSlices() {
        Path pathLocRoot = getPathRootDir();
        if (pathLocRoot == null) return null;
        return pathLocRoot.resolve("IMG");
    }

    public boolean hasSameName(String candidateName) {
        if (candidateName == null) return false;
        // Compares with the preferred high-resolution and standard names; when a partner is
        // missing, that side is this locator's own name.
        if (candidateName.equals(getPreferHighResoVersion().name()) || candidateName.equals(getPreferStandardVersion().name()))
            return true;
        return false;
    }

    @Nullable
    public StreamSource<LocImageType> createSourceSansProject() {
        // A pack is created first in all cases. Converted locators read from the first MSL file
        // when one exists, otherwise from the locator folder when the id is valid; unconverted
        // ones get null.
        @NotNull RvPanoResourcePack pack = getOrCreatePack();
        if (!statusIs(PublicationStatus.UNCONVERTED)) {
            Path pathMSL = getPathToFirstMSL(null);
            if (pathMSL != null)
                return MSLDataSource.createAndRead(pathMSL, pack);
        }
        if (!statusIs(PublicationStatus.UNCONVERTED) && hasValidID())
            return new LocatorFileDataSource(pack);
        return null;
    }

    public boolean isMyDemolisher(RvDemolisher demo) {
        // refersTo compares by identity without creating a strong reference to the demolisher.
        if (m_currentDemolisher != null && m_currentDemolisher.refersTo(demo)) return true;
        return false;
    }

    public boolean idHasChanged() {
        int currId = id();
        // Builds and loads a second locator from the stored path to compare ids, so each call
        // reads the whole file from disk.
        int locFileId = new RvLocator(m_pathLocFile).id();
        if (currId != locFileId) {
            return true;
        }
        return false;
    }

    public PublicationStatus checkStatus() {
        RvProject proj = getRelatedProject();
        return checkStatus(proj);
    }

    public PublicationStatus checkStatus(RvProject proj) {
        // INCOMPLETE paths mean UNCONVERTED. An existing file, or a missing UHD source, is
        // classified by the first project folder containing the root, the raw subfolder being
        // tested before the data folder that contains it; without a project it becomes
        // LOC_EXTERNAL unless unconverted or virtual. A root under no known folder keeps the
        // previous status.
        m_status = m_status == null ? PublicationStatus.UNKNOWN : m_status;
        Path locFile = getPathLocFile();
        Path rootDir = getPathRootDir();
        if (locFile != null && locFile.startsWith(ROOT_INCOMPLETE)) {
            m_status = PublicationStatus.UNCONVERTED;
        } else if (locFile != null && locFile.toFile().exists() || !getSourceUHD().toFile().exists()) {
            if (proj != null) {
                if (rootDir.startsWith(proj.getFullPathToDataFolder().resolve(RvVirtualStationBuilder.BRUTS_SUBDIR))) {
                    m_status = PublicationStatus.LOC_RAW;
                } else if (rootDir.startsWith(proj.getFullPathToDataFolder())) {
                    m_status = PublicationStatus.PUBLISHED;
                } else if (rootDir.startsWith(proj.getWorkspaceFolder(true, RvVirtualStationBuilder.VIRTUAL_SUBDIR))) {
                    m_status = PublicationStatus.DE;
                } else if (rootDir.startsWith(proj.getWorkspaceFolder(true, RvDemolisher.PATCH_SUBDIR))) {
                    m_status = PublicationStatus.PATCH;
                }
            } else if (!statusIs(PublicationStatus.UNCONVERTED) && !isVirtual() && (proj == null || !rootDir.startsWith(proj.getPath()))) {
                m_status = PublicationStatus.LOC_EXTERNAL;
            }
        } else {
            m_status = PublicationStatus.UNCONVERTED;
        }

        return m_status;
    }

    public boolean isHandpicked() {
        return false;
    }

    /**
     * Non-UHD locators always count as positioned; UHD ones only when their center is not the origin.
     *
     * @return whether the locator has a real position
     */
    public boolean hasRealPosition() {
        if (!isUHD()) return true;
        if (new Points.Point3d(0., 0., 0.).distance(getCenter()) != 0) return true;
        return false;
    }

   /**
    * Declaration order matters: isPropertyEditable switches on ordinal plus one, so inserting or
    * reordering constants changes which properties its case numbers select.
    */
   public enum LocatorProperty implements IProperty {
      @IProperty.Scriptable(aliases = "LOC_ID", providerClass = RvLocator.class)
      LOC_ID(TypeField.INTEGER),

      @IProperty.Scriptable(aliases = "VERSIONDATE", providerClass = RvLocator.class)
      VERSIONDATE(TypeField.STRING),

      // INFILETYPE is still accepted as an alias of LOC_SOURCE
      @IProperty.Scriptable(aliases =  {"LOC_SOURCE", "INFILETYPE"}, providerClass = RvLocator.class)
      LOC_SOURCE(TypeField.STRING),

      @IProperty.Scriptable(aliases = "LOC_TYPE", providerClass = RvLocator.class)
      LOC_TYPE(TypeField.STRING),

      @IProperty.Scriptable(aliases = "LOC_STATUS", providerClass = RvLocator.class)
      LOC_STATUS(TypeField.STRING),

      @IProperty.Scriptable(aliases = "LOC_TYPE_DESC", providerClass = RvLocator.class)
      LOC_TYPE_DESC(TypeField.STRING),

      @IProperty.Scriptable(aliases = "UHD_SOURCE", providerClass = RvLocator.class)
      UHD_SOURCE(TypeField.PATH),

      @IProperty.Scriptable(aliases = "IMAGE_DIRECTORY", providerClass = RvLocator.class)
      IMAGE_DIRECTORY(TypeField.STRING),

      @Deprecated
      @IProperty.Scriptable(aliases = "CUBEMAP_DIRECTORY", providerClass = RvLocator.class)
      CUBEMAP_DIRECTORY(TypeField.STRING),

      @IProperty.Scriptable(aliases = "POINT_CLOUD_DIRECTORY", providerClass = RvLocator.class)
      POINT_CLOUD_DIRECTORY(TypeField.STRING),

      @IProperty.Scriptable(aliases = "IMAGE_PREFIX", providerClass = RvLocator.class)
      IMAGE_PREFIX(TypeField.STRING),

      @IProperty.Scriptable(aliases = "SUFFIX_GREY", providerClass = RvLocator.class)
      SUFFIX_GREY(TypeField.STRING),

      @IProperty.Scriptable(aliases = "SUFFIX_COLOR", providerClass = RvLocator.class)
      SUFFIX_COLOR(TypeField.STRING),

      @IProperty.Scriptable(aliases = "SUFFIX_MASK", providerClass = RvLocator.class)
      SUFFIX_MASK(TypeField.STRING),

      @IProperty.Scriptable(aliases = "SUFFIX_DEZOOM", providerClass = RvLocator.class)
      SUFFIX_DEZOOM(TypeField.STRING),

      @IProperty.Scriptable(aliases = "POINT_CLOUD_PREFIX", providerClass = RvLocator.class)
      POINT_CLOUD_PREFIX(TypeField.STRING),


      @IProperty.Scriptable(aliases = "SCANNER_POSITION", providerClass = RvLocator.class)
      SCANNER_POSITION(TypeField.POSITION3),

      @IProperty.Scriptable(aliases = "SCANNER_AXIS_X", providerClass = RvLocator.class)
      SCANNER_AXIS_X(TypeField.DIRECTION3),

      @IProperty.Scriptable(aliases = "SCANNER_AXIS_Y", providerClass = RvLocator.class)
      SCANNER_AXIS_Y(TypeField.DIRECTION3),

      @IProperty.Scriptable(aliases = "SCANNER_AXIS_Z", providerClass = RvLocator.class)
      SCANNER_AXIS_Z(TypeField.DIRECTION3),

      @IProperty.Scriptable(aliases = "ORIGINAL_WIDTH", providerClass = RvLocator.class)
      ORIGINAL_WIDTH(TypeField.INTEGER),

      @IProperty.Scriptable(aliases = "ORIGINAL_HEIGHT", providerClass = RvLocator.class)
      ORIGINAL_HEIGHT(TypeField.INTEGER),

      @IProperty.Scriptable(aliases = "WIDTH", providerClass = RvLocator.class)
      WIDTH(TypeField.INTEGER),

      @IProperty.Scriptable(aliases = "HEIGHT", providerClass = RvLocator.class)
      HEIGHT(TypeField.INTEGER),

      @IProperty.Scriptable(aliases = "IMAGE_LONGITUDE_SUBDIVISION", providerClass = RvLocator.class)
      IMAGE_LONGITUDE_SUBDIVISION(TypeField.INTEGER),

      @IProperty.Scriptable(aliases = "IMAGE_MARGIN", providerClass = RvLocator.class)
      IMAGE_MARGIN(TypeField.INTEGER),

      @IProperty.Scriptable(aliases = "LIMIT_LATTITUDE", providerClass = RvLocator.class)
      LIMIT_LATTITUDE(TypeField.SCALE),

      @IProperty.Scriptable(aliases = "IMAGE_BLOCK_LOAD_MODE", providerClass = RvLocator.class)
      IMAGE_BLOCK_LOAD_MODE(TypeField.STRING),

      @IProperty.Scriptable(aliases = "IMAGE_ROTATION", providerClass = RvLocator.class)
      IMAGE_ROTATION(TypeField.ANGLE),


      @IProperty.Scriptable(aliases = "BWINTENSITY_MIN", providerClass = RvLocator.class)
      BWINTENSITY_MIN(TypeField.INTEGER),

      @IProperty.Scriptable(aliases = "BWINTENSITY_MED", providerClass = RvLocator.class)
      BWINTENSITY_MED(TypeField.INTEGER),

      @IProperty.Scriptable(aliases = "BWINTENSITY_MAX", providerClass = RvLocator.class)
      BWINTENSITY_MAX(TypeField.INTEGER),

      @IProperty.Scriptable(aliases = "HYPERLINK", providerClass = RvLocator.class)
      HYPERLINK(TypeField.STRING),

      @IProperty.Scriptable(aliases = "CREATORID", providerClass = RvLocator.class)
      CREATORID(TypeField.STRING),

      @IProperty.Scriptable(aliases = "PRODUCERNAME", providerClass = RvLocator.class)
      PRODUCERNAME(TypeField.STRING),

      @IProperty.Scriptable(aliases = "DATECREATION", providerClass = RvLocator.class)
      DATECREATION(TypeField.STRING),

      @IProperty.Scriptable(aliases = "PIXEL_TYPE", providerClass = RvLocator.class)
      PIXEL_TYPE(TypeField.STRING),

     @IProperty.Scriptable(aliases = "CALIBRATED", providerClass = RvLocator.class)
     CALIBRATED(TypeField.STRING),

     @IProperty.Scriptable(aliases = "DEPTHBUFFERFORMAT", providerClass = RvLocator.class)
     DEPTHBUFFERFORMAT(TypeField.STRING),

     @IProperty.Scriptable(aliases = "INFILENAME", providerClass = RvLocator.class)
     INFILENAME(TypeField.STRING),


     @IProperty.Scriptable(aliases = "PICK_ANGLE", providerClass = RvDEBase.class)
     PICK_ANGLE(TypeField.BUTTON)
     ;


      private TypeField m_typeField;

      LocatorProperty(TypeField typeField) {
         m_typeField = typeField;
      }

      @Override
      public TypeField getTypeField() {
         return m_typeField;
      }
   }

   public enum ImageMode {
      COLOR,
      GRAY,
      DEPTH
   }

   public enum LocDataLocation {
      NONE,
      FOLDER,
      MSL
   }

    /**
     * Sneaky rethrow: the unchecked cast to T is erased, so any Throwable, checked ones included,
     * propagates unchanged. The RuntimeException return type only lets callers write
     * "throw rethrow$(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
