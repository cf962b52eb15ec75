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

public class RvLocator extends RvPointCloud
{
	// Known version dates, matched by prefix in fromString
	public enum VersionDate
	{
		MSL( "17.02.2025"),
		DEFAULT( "13.07.2015");

		String dateStr;

        public String getDateStr() {
            return dateStr;
        }

		static VersionDate fromString( String str)
		{
			if ( RvUtil.isNullOrEmpty( str))
				return DEFAULT;

			// correcting eventual "French type" dates
			str = str.replace( "-", ".");
			str = str.replace( "/", ".");

			// The match is by prefix of the stored date, so a partial input such as "17.02"
			// selects MSL, and an input longer than a stored date never matches; an empty string
			// is caught earlier and gives DEFAULT.
			for ( VersionDate value : values())
				if ( value.getDateStr().startsWith( str))
					return value;

			return DEFAULT;
		}

		private VersionDate( String valueStr)
		{
			this.dateStr = valueStr;
		}
	}

	public enum PublicationStatus
	{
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

	public static final String TAG_INFILENAME = "INFILENAME";
	private static final String TAG_PRODUCERNAME = "PRODUCERNAME";

	public final static String XML_LOCATOR_UHD = "locatorUHD";

    public final static String XML_LOCATOR_UHD_PATH = "UHDLocator";
    public final static String XML_LOCATOR_STATUS = "status";
    public final static String XML_LOCATOR_PARENT = "parentLocator";

    static final String SURVEY_NAME_META = "SurveyName";

	static final String NEW_LINE = "\n";

	public final static int IMAGE_BLOCK_SIZE = 512;

	/** Defines the current image rotation value per locator in the infos records */
	public final static String IMAGE_ROTATION = "IMAGE ROTATION";

    public static final String IMAGE_SLICES_DIR = "IMG";
    public static final String RES_DIR = "RES";

    public static final String LOCATOR_MISSING = "LOCATOR_MISSING";
    public static final String LOCATOR_ERROR = "LOCATOR_ERROR";
    public static final String NULLMETA = "";
    
	/**
	 * Key of the information that comes from the user.
	 */
	public static final String USERDATA = "USERDATA";

	/**
	 * Static registry of locators keyed by string, shared by all instances.
	 */
	private static final Map<String,RvLocator> s_map = new HashMap<String, RvLocator>();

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

	public final static IRvFileExt.RvFileExt EXT_LOCATORPLAIN = new IRvFileExt.RvFileExt( "loc");
	public final static IRvFileExt.RvFileExt EXT_LOCATORCRYPTED = new IRvFileExt.RvFileExt( "myl");

	/**
	 * The directory where point cloud slices are stored
	 */
	public final static String PointCloudSlicesDirectory = "PCS";

	public final static Color DEFAULT_FILLCOLOR = new Color( 255, 0, 0);
	private final static Color DEFAULT_OUTLINECOLOR = new Color( 0, 0, 0);
	private final static Color DEFAULT_FRAMEFILLCOLOR = new Color( 255, 255, 255);
	private final static Color DEFAULT_FRAMEOUTLINECOLOR = new Color( 0, 0, 0);

	public final static String NO_FILTER_SUFFIX = "_NOF";

	private String m_docId = "ID-UNKNOWN";

	private List<RvSiteLocalArea> m_attachedSiteLocalAreas = new ArrayList<RvSiteLocalArea>();// New version Site Areas

	/**
	 * 0= no rotation. NB: the rotation instruction must be added to the whole
	 * set of matrices at every "re-calculation of the matrices" or else, it
	 * will be suppressed.
	 */
	protected double m_imageDeltaRotation = 0;

	
	private boolean m_bDirtyDemo = true;

	//=============================================================================================
	private int m_id = INVALID_ID;
	/**
	 * Value for invalid id
	 */
	public final static int INVALID_ID = -1;
	/**
	 * Default filter used when scanning directories for locator files.
	 */
	public static Predicate<Path> FILE_FILTER = RvLocator::isLocatorFile;
	protected static final int UHD_ID = 0;
	public final static int START_ID = 1;
	public final static int TEMP_ID_MIN = 100001;
	//=============================================================================================

	private ArrayList<String> acquisitionKeys = new ArrayList<String>();

    private int symbolform = 1; /* 0=none, 1=sphere, 2=square */
	/**
	 * The size (from 0 to 16) of the GIS sampling point
	 */
	private int symbolsize = 6;
    private Color fillcolor = DEFAULT_FILLCOLOR;
    private Color outlinecolor = DEFAULT_OUTLINECOLOR;
    private int outlinesize = 3;
    private String fontname = "Impact";
    private int fontsize = 11;
    private int frameform = 0; /* 0=none, 1=circle, 2=square */
    private Color framefillcolor = DEFAULT_FRAMEFILLCOLOR;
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
	private boolean m_bIsCalibrated = true;

	@Nullable
	private RvAppState m_appState;
	@Nullable
	private WeakReference<RvDemolisher> m_currentDemolisher;

	/**
	 * Name of the locator : depends on the user choice
	 */
	@NotNull
	private String m_name;

	private VersionDate m_versiondate = VersionDate.DEFAULT;

	private Boolean m_ProcessedinSpatialIndex = false;
	 /**
     * Root path for incomplete locators
     */
    public final static Path ROOT_INCOMPLETE = Paths.get( "INCOMPLETE");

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
	private String m_cubemapDirectory;
	// "X:\<LOCATOR>\PCS" ... similar for others
	private String m_pointCloudDirectory;
	private String m_pointCloudMaskSlicePrefix;
	private String m_pointCloudSlicePrefix;
	// This is the format of point cloud slices:
	private String m_pointCloudSliceFormat = ".dat";

	private int m_BWINTENSITY_MIN = 0;
	private int m_BWINTENSITY_MED = 1;
	private int m_BWINTENSITY_MAX = 255;

	// Transformation matrix (home made) which multiplies depth vector to get image vector
	@NotNull
	private Matrices.Mat4d m_matDepthToData = RvMatrixTransformation.getIdentity4d();
	// Invert to m_depthMat.invert();
	@NotNull
	private Matrices.Mat4d m_matDataToDepth = RvMatrixTransformation.getIdentity4d();

	 // Transformation matrix (home made) with motorCCD depth
    @NotNull
	private Matrices.Mat4d m_matPhotoToData = RvMatrixTransformation.getIdentity4d();     
	  // Invert to m_photoMat.invert(); 
    @NotNull
	private Matrices.Mat4d m_matDataToPhoto = RvMatrixTransformation.getIdentity4d();
    
	@Deprecated
	private RvConfigurationManager m_areaHeadersManager = new RvConfigurationManager();
	@Deprecated
	private RvConfigurationManager m_distanceRangeManager = new RvConfigurationManager();
	
	/** 
	 * To be replaced by m_attachedSiteLocalAreas.
	 **/
	@Deprecated 
	private RvSiteStructurePov m_siteStructurePov = null;
	
	private int m_theoricDepthBufferWidth = 0;
	private int m_originalImageWidth = 0;
	private int m_originalImageHeight = 0;

	@NotNull
	protected String m_comments = "";

	@NotNull
	private HyperPath m_hyperPath = new HyperPath();

	@NotNull
	private Path m_pathSourceUHD = RvUtilFile.PATH_EMPTY;

	private final RvStringMap m_tagMap = new RvStringMap();

	private int m_creatorId = 0;

	private Date m_dateCreation = new Date();

	@NotNull
	private StationType m_stationType = StationType.UNDEFINED;

	protected boolean m_bDirty;

	/**
	 * First Item: File Header Size
	 */
	@Deprecated
	private int m_headerSize = 12;

	/**
	 *  This is the simplified String source type, it is mostly for informative purpose
	 *  in text saved files.  In most of the algorithms you will prefer the SourceType enumeration.
	 */
	@Deprecated 
	private String m_sSourceType = "";
	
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

	private double m_gammaCorrection = 1.0;

	/**
	 * Reference to a related 'static' UHD Locator (= standard resolution)
	 */
	@Deprecated
	private RvLocator m_standardVersion = null;
	
	/**
	 * Reference to a related 'static' Location with higher resolution
	 *
	 */
	@Deprecated
	private RvLocator m_highResoVersion = null;

	private final Set<IOwner<?>> m_ownersLocator = new HashSet<IOwner<?>>();
	
	//------------------------------------------

	  /** implicitly mapped on this file. Null if none such as incomplete Locator or io in progress*/
    @Nullable
    protected RvPanoResourcePack m_packResources;

    /** Configuration of this locator. */
    @NotNull
    protected final PanoLocParams m_locParams;

    @NotNull
    protected String m_sProducerName = "UNDEFINED";

    @NotNull
    protected String m_sInFileName = "UNDEFINED";

    private Boolean m_bHasDemoOnDisk;

    @Nullable
    private Path m_dirPatch;

    protected PublicationStatus m_status = PublicationStatus.UNKNOWN;
    
    public double imageDeltaRotation()
	{
		return m_imageDeltaRotation;
	}
    
    /**
     * The angle is wrapped into [0, 2*PI), so -PI/2 is stored as 3*PI/2. With bCompile false the
     * matrices are not rebuilt, and the new rotation has no effect on them until calcMatrices
     * runs.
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
        // getDemolisher is called a second time here, so the destination pack is read from the
        // second result rather than from the checked local.
        if ( demolisher != null)
            return getDemolisher().getPackDest();
        return null;
    }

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
        // The destination pack of a running demolition is preferred only when its demolition
        // output is already on disk; otherwise the regular pack is returned, which may be null.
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
        // A String is resolved through LocSourceType.find; any other type, including null, is
        // rejected and leaves both source type fields unchanged.
        if ( obj instanceof LocSourceType)
            m_sourceType = (LocSourceType) obj;
        else if ( obj instanceof String)
            m_sourceType = LocSourceType.find( (String) obj);
        else
            return false;

        // The deprecated string copy is kept in step with the enum on every accepted call, so file
        // formats that still read it see the same value.
        m_sSourceType = m_sourceType.toString();
        return true;
    }

    /**
     * @TODO should return the locator folder or return the unique RES folder which contains it
     */
    @NotNull
    public Path getPathRootDir()
    {
        Path pathLoc = getPathLocFile();
        // With no locator file path the root is an empty relative path rather than null, so
        // callers can always resolve against it.
        return RvUtil.isNullOrEmpty( pathLoc) ? Paths.get( "") : pathLoc.getParent();
    }

    @NotNull
    public Path getPathImagesDir()
    {
        RvPanoResourcePack packPano = getPack();
        // With no resource pack the images directory is an empty path; otherwise it is the pack's
        // image directory resolved under the locator's root folder.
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
		// Comments are stored with "#" in place of line breaks; this turns them back into lines
		// for display, and setCommentsFromDisplay does the reverse.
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

	/**
	 * Unlike setComments, a null argument is not checked here.
	 */
	public boolean setCommentsFromDisplay( String comment)
	{
		m_comments = comment.replaceAll( NEW_LINE, "#");
		return true;
	}
    
    public boolean setSourceUHD( Object obj)
    {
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
        // An unparsable string falls back to a creator id of 0.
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
    	m_dateCreation = RvUtilDate.toDate( obj);
        // The result depends only on whether RvUtilDate.toDate produced a date; on failure the
        // previous creation date is already overwritten with null.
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

    public boolean setStationType( Object obj)
    {
        // An unknown string maps to UNDEFINED, and any other object, null included, also resets
        // the station type to UNDEFINED, so this always reports success.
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
        if ( getPathLocFile() == null)
            return null;
        
	    // This climbs two levels above the locator folder, so the result starts with the site
	    // folder: for ".../Sites/S1/L1/L1.rvloc" it gives "S1/L1/L1.rvloc".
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
		// Z2 resources are used at MEDIUM graphical quality or better.
		return QualityDB.MEDIUM.isEqualOrBetterThan( RvGraphicalSettings.getQualityDB());
	}

	public void attachToSiteLocalArea( RvSiteLocalArea area)
	{
		// The list is recreated on demand in case it was set to null, so attaching always works.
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
	    // The deprecated version links fall back to this locator, so callers always receive a
	    // locator to use.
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
	    // Having a standard version reference marks this locator as the UHD one, even if its
	    // station type says otherwise.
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
        if ( isUHD() || getStationType() == StationType.SCANUHD)
            return true;

        return false;
    }
	
	/**
	 * @return the location name of associated standard version (null if this is an UHD without one)
	 */
	public String getStandardVersionName()
	{
		// A UHD with no standard version gives null; a standard locator names itself.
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
		String[] metadataNames =
		{ "EDF.PALIER", "EDF.CNPE", "EDF.TRANCHE",
				"EDF.BATIMENT", "EDF.PLANCHER",
				"EDF.LOCAL", "EDF.DATESCAN", "EDF.INDEX" };

		StringBuilder sb = new StringBuilder();

		boolean first = true;

		for ( String s : metadataNames)
		{
			// The UHD source is re-resolved for each metadata key; when this locator is not UHD
			// and has no high-resolution version, no key is read and the result is an empty
			// string.
			RvLocator locUHD = isUHD() ? this : getHighResoVersion();
			
			if ( locUHD != null)
			{
				Object md = locUHD.getMetadata( s);
				if ( md != null)
				{
					// The separator goes before every present value except the first, so missing
					// keys leave no doubled underscores: values A, missing, B give "A_B".
					if ( !first)
						sb.append( "_");
					// PLANCHER and INDEX values shorter than two characters get one leading zero,
					// so "3" becomes "03"; longer values are appended unchanged.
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
		// Unlike constructAndGetEDFName, a missing or empty key here keeps its slot as
		// "UNKNOWN-<key>", so the number of parts always equals the number of keys; no keys give
		// an empty string.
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
    	// The demo counts as dirty only when a depth buffer exists; without one the flag is
    	// ignored.
    	if ( hasDepthBuffer()
    	    && m_bDirtyDemo)
    		return true;
    	
    	return false;
    }
	
    public synchronized void  setDirtyDemo()
    {
    	m_bDirtyDemo = true;
    	
    	// Marking the demo dirty also flags the global demo manager and, once the locator has a
    	// name, clears its patches, so later patch work starts again from the new demolition.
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
    	String str = m_metadata.getStringMetadata( sKey);
    	// A missing string value is returned as an empty string, so callers never receive null
    	// here.
    	return ( str != null ? str : "") ;
    }
    

    public boolean isVirtual()
    {
        if ( getSourceType() == LocSourceType.VIRTUAL)
            return true;
        
        return false;
    }
}
