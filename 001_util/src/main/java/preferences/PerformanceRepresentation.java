package preferences;

import gpu.computing.RvGPUManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

import pov.panoramic.PanoramicPovBranchGroup;

import rv3D.NotNull;

import settings.RvGraphicalSettings;

import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.RvPanel;

/**
 * =======================================================
 * Representation of the quality of the soft in relation to its performance
 *
 * for now it has to deal directly with
 * -dephts, GPU, to quickly adapt qaulity of the display to performance
 * it has to reflect correctly the quality of rendering and to have
 * the gpu not overflowed
 *
 */
public class PerformanceRepresentation {
    //*******************************************************************************
    //                                STATIC AND CONSTANTS
    //*******************************************************************************

    /**The names of the file for storing user performance preferences*/
    public static final String PERFORMANCE_SETTINGS_FILENAME = "performance.conf";

    //param separator in the conf
    private static final String PARAM_SEPARATOR = "::";

    /**
     * These keys are matched after trimming and upper-casing the name part of a line, so they must
     * stay upper case.
     */
    private static final String DEFER_MOUSE_EVENTS = "DEFER MOUSE EVENTS";
    private static final String IMAGE_QUALITY = "IMAGE QUALITY";
    private static final String MIPMAP_LIMIT = "MIPMAP LIMIT";
    private static final String MIPMAP_LIMIT_UHD = "MIPMAP LIMIT UHD";
    private static final String POINT_CLOUD_QUALITY = "POINT CLOUD QUALITY";

    /**
     * Memory thresholds in GB of Java heap used by determine(); for example, a 2 GB heap is below
     * MEDIUM (2.5) and HIGH (3.5) but not below LOW (1.3).
     */
    public enum PerfQualities {
        VERYLOW(1f),
        LOW(1.3f), MEDIUM(2.5f), HIGH(3.5f), ULTRA(8f);
        private float m_fGB;

        PerfQualities(float fGB) {
            m_fGB = fGB;
        }

        public float getMemGB() {
            return m_fGB;
        }
    }


    /**
     * default quality for point clouds
     */
    public static final QualityDB DEFAULT_DB_QUALITY = QualityDB.MEDIUM;

    //*******************************************************************************
    //                             MEMBER DATA
    //*******************************************************************************
    /**
     * Quality for point cloud display
     */
    @NotNull private QualityDB m_eQualityDB = DEFAULT_DB_QUALITY;
    /**
     * Highest quality for point cloud display
     */
    public static QualityDB s_iMaxPcQuality = QualityDB.HIGH;

    /**
     * Quality for image display
     */
    private Quality m_eImgQuality = Quality.VERY_LOW;

    /**Max image quality (maximum mipmap to load for panoramics)**/
    public static Quality s_iMaxImgQuality = Quality.MEDIUM;
    
    /**The highest octree quality allowed (maximum)**/
    private static Quality s_iMaxOctreeQuality = Quality.MEDIUM;
    
    /**Current octree quality*/
    private Quality m_eOctreeQuality = s_iMaxOctreeQuality;

    /**Get the quality of the point cloud rendering **/
    public QualityDB getQualityDB() {return m_eQualityDB.isBetterThan(s_iMaxPcQuality) ? s_iMaxPcQuality : m_eQualityDB;}
    /**Get the current image quality**/
    public Quality imgQuality()   {return m_eImgQuality.isBetterThan(s_iMaxImgQuality) ? s_iMaxImgQuality : m_eImgQuality;}
    /**Get the quality of hthe Octree**/
    public Quality getOctreeQuality() { return m_eOctreeQuality.isBetterThan(s_iMaxOctreeQuality) ? s_iMaxOctreeQuality : m_eOctreeQuality; }

    /**whether we can dsplay the 3D view**/
    private static boolean s_canDisplay3DView = true;
    /**whether we can display the 3D view**/
    public static boolean canDisplay3DPanel() {return s_canDisplay3DView;};
    
    /**whether we can dsplay the 2nd pov view**/
    private static boolean s_canDisplaySecondPov = true;
    /**whether we can display the 2nd pov view**/
    public static boolean canDisplaySecondPovView() {return s_canDisplaySecondPov;};
    
    /** mips map limits for images and UHD in panoramics**/
    public int m_mipmapLimit = PanoramicPovBranchGroup.getMipmapLimit(false);
    /**
     * Both limits are read from the panoramic group when the object is created; every constructor
     * then overwrites them through set().
     */
    public int m_mipmapLimitUHD = PanoramicPovBranchGroup.getMipmapLimit(true);
    /** defer defer mouse events until released**/
    public boolean m_deferMouseEvents = false;

    /**The starting representation, captured before reading the settings file at first init**/
    private static PerformanceRepresentation s_startingRep;
    /**The user representation, as modified after boot**/
    private static PerformanceRepresentation s_userRep;

    /**In quick deploy mode, locks user values**/
    private static final AtomicBoolean s_locked = new AtomicBoolean(false);

 //*******************************************************************************
 //                             CONSTRUCTION
 //*******************************************************************************
    public PerformanceRepresentation() {set(getCurrentClone());}

    /**
     * Values are stored unclamped; the getters cap them at the static maximums on each call.
     */
    public PerformanceRepresentation(QualityDB pcQuality,
                                     Quality imgQuality,
                                     boolean deferMouseEvents,
                                     int mipmapLimit,
                                     int mipmapLimitUHD) {
        set(pcQuality, imgQuality, deferMouseEvents, mipmapLimit,  mipmapLimitUHD);
    }

    public PerformanceRepresentation(PerformanceRepresentation startingRep) {
        set(startingRep);
    }


    /** change all settings to new values**/
    public final void set(QualityDB pcQuality,
                          Quality imgQuality,
                          boolean deferMouseEvents,
                          int mipmapLimit,
                          int mipmapLimitUHD) {
        m_eQualityDB = pcQuality;
        m_eImgQuality = imgQuality;
        m_deferMouseEvents = deferMouseEvents;
        m_mipmapLimit = mipmapLimit;
        m_mipmapLimitUHD = mipmapLimitUHD;
    }


    /** change all settings to the ones of the given representation**/
    public final void set(PerformanceRepresentation currentRep){
          set( currentRep.m_eQualityDB, currentRep.m_eImgQuality,
            currentRep.m_deferMouseEvents,  currentRep.m_mipmapLimit,  currentRep.m_mipmapLimitUHD);}

    /**overridden **/
    @Override
    public boolean equals(final Object ob){
        // instanceof is false for null, so null never equals a representation.
        if(!(ob instanceof PerformanceRepresentation)) {return false;} // checks for type and null
        PerformanceRepresentation other = (PerformanceRepresentation) ob;
        // The octree quality is not compared, so two representations that differ only in it are
        // equal; hashCode uses the same fields.
        if (m_eImgQuality == other.m_eImgQuality  && m_eQualityDB == other.m_eQualityDB &&
                m_deferMouseEvents == other.m_deferMouseEvents && m_mipmapLimit == other.m_mipmapLimit &&
                m_mipmapLimitUHD == other.m_mipmapLimitUHD)
            return true ;
        else
            return false;
    }
    
    /** overridden, needs to be overridden with equals**/
    @Override
    public int hashCode() {return Objects.hash(m_eImgQuality, m_eQualityDB, m_deferMouseEvents, m_mipmapLimit, m_mipmapLimitUHD);}
    
 //*******************************************************************************
 //                             STATIC METHODS
 //*******************************************************************************

    public static PerformanceRepresentation returnToUserValues() {if(s_userRep != null) { s_userRep.apply(false); }
                                                                  // The returned clone is read back from the global
                                                                  // settings, so it reflects what was really applied,
                                                                  // or the unchanged settings when locked.
                                                                  return getCurrentClone();}
    /**A copy of the user values, which quick mode keeps while its profile is live**/
    public static PerformanceRepresentation getUserClone() {return new PerformanceRepresentation(s_userRep);}
    /**Keeps the current values as the user values, before quick mode applies its profile**/
    public static void keepUserValues() {s_userRep = getCurrentClone();}
    public static PerformanceRepresentation returnToStartingValues() {if(s_startingRep != null) { s_startingRep.apply(false); }
                                                                      return getCurrentClone();}

    /**Reads from the settings path (performance.conf) to find user preferences
     *      and initialize the library accordingly **/
    public static void init(){init(null);}

    public static void init(final Path settingsPath) {
        // A null path, such as the one from init(), and a missing file read no values: the user
        // values are then the current ones.
        if(settingsPath == null) {load(null, true); return;}
        final Path perfSettingPath = settingsPath.resolve(PerformanceRepresentation.PERFORMANCE_SETTINGS_FILENAME);
        final File perfSettingsFile = perfSettingPath.toFile();
        if(!perfSettingsFile.exists()) {load(null, true); return;}
        // The stream is closed by try-with-resources; this is always treated as the first init, so
        // the starting snapshot is taken again.
        try(InputStream inputStream = Files.newInputStream(perfSettingPath)){ PerformanceRepresentation.load(inputStream, true); }
        catch(FileNotFoundException e){ Rvlog.errorf("Error in loading the file " + settingsPath.toString() + " : file doesn't exist");}
        catch(IOException e){ Rvlog.debugf( Rvlog.toString(e) ); }
    }

    /** reads via an inputStream a .conf I/O stream to find user preferences
     *  and initialize the library accordingly */
    public static void load(final InputStream inputStream, boolean isFirstInit ) {       
        // In quick mode the live values are the quick profile: the user values kept on entering
        // it are the base instead. The starting snapshot must be taken before the file is read
        // and applied, otherwise it would hold the user values.
        if(!isLocked()) s_userRep = getCurrentClone();              //crate a facotry representation based on loaded values
        if(isFirstInit) s_startingRep = new PerformanceRepresentation(s_userRep); //crate a starting representation based on loaded values
        // Reading depends on s_userRep already existing; each parsed line overwrites one field of
        // it.
        readSettingsFile(inputStream);                            //reads settings, sets to the user rep
        // The caps are computed before applying, so apply() uses clamped getter values.
        determine();                                                   //size the values of the obtained rep to comp abilities
        if(!isLocked()) s_userRep.apply(false);
    }

    /**Reads the .conf I/O stream**/
    protected static boolean readSettingsFile(final InputStream inputStream) {        
        try {
            // s_userRep is still created by load() when the stream is null; it then just keeps the
            // current values.
            if(inputStream == null){return false;}
            try(Scanner scanner = new Scanner(inputStream)) {
                while(scanner.hasNextLine()) s_userRep.read(scanner.nextLine());
            }
            return true;
        }catch(NumberFormatException e) {
            // A bad number stops parsing at that line, but the lines before it stay applied to
            // s_userRep.
            Rvlog.debugf( Rvlog.toString(e) );
            return false;
        }
    }


    /**Determines the maximal depth buffer quality
     * given the amount of RAM for Java**/
    protected static void determine() {
        // The heap is maxMemory in GB, for example 4294967296 bytes / 1024^3 = 4.0.
        final float fGBRAM = getJavaGBRAM() ;
        final float minMemforHighPerf = PerfQualities.HIGH.getMemGB();
        Rvlog.logger.info("Maximum available RAM for Java : "
                + new DecimalFormat("#.#").format(fGBRAM)
                + " Gb (" + (long)(fGBRAM * 1024 * 1024 * 1024) + " bytes)");
        // These checks only lower the caps and are never reset, so calling this again cannot raise
        // a cap that an earlier call lowered.
        if(fGBRAM < minMemforHighPerf) {
            Rvlog.logger.info("System has less than "
                    + String.format("%.1f", PerfQualities.HIGH.getMemGB())
                    + "Gb RAM available, downsizing all depth buffers");
            s_iMaxPcQuality = QualityDB.HIGH;
            Rvlog.logger.info("We'll disable the octree");            
            s_iMaxOctreeQuality = Quality.VERY_LOW;
        }
        if(fGBRAM < PerfQualities.MEDIUM.getMemGB()) {
            Rvlog.logger.info("System has less than 2.5G RAM available"
                    + ", downsizing them more !");
            s_iMaxPcQuality = QualityDB.MEDIUM;
            Rvlog.logger.info("Also, we'll disable 3D view");
            s_canDisplay3DView = false;
            Rvlog.logger.info("Also, we'll disable the second POV view");
            s_canDisplaySecondPov = false;
        }
        if(fGBRAM < PerfQualities.LOW.getMemGB()) {
            Rvlog.logger.info("System has less than 1.5G RAM: Scan Mipmapping disabled");
            // The later VERYLOW check runs after this one, so a heap under 1 GB ends at VERY_LOW.
            s_iMaxImgQuality = Quality.LOW;
        }
        if(fGBRAM < PerfQualities.VERYLOW.getMemGB()) {
            Rvlog.logger.info("System has less than 1G RAM: UHD Mipmapping disabled");
            s_iMaxImgQuality = Quality.VERY_LOW;
        }
        // High performance means at least 3.5 GB of heap, the same threshold that keeps the
        // octree.
        RvGraphicalSettings.IS_HIGHPERF = fGBRAM >= minMemforHighPerf;
    }


    /**returns the max RAM for java*/
    public static float getJavaGBRAM() { return Runtime.getRuntime().maxMemory()/(1024f * 1024f * 1024f); }
    /**returns the number of CPUs**/
    public static int getNumCPUs(){ return Runtime.getRuntime().availableProcessors();}
    /**Returns the RAM of the GPU in GB**/
    public static float getOCLRAM() { return RvGPUManager.getInstance().getGBofRAM(); }
    /**returns the max clock frequency of the current GPU**/
    public static long getOCLFreq() { return RvGPUManager.getInstance().getMaxClockFrequency(); }
    /**returns the number of compute units of the current GPU**/
    public static long getOCLUnits() {return RvGPUManager.getInstance().getMaxComputeUnits();};
          
    /**Obtains a copy of the current performance representation*/
    public static PerformanceRepresentation getCurrentClone() {
        final QualityDB eDepthBuff =  RvGraphicalSettings.getQualityDB() ;
        // Image quality is MEDIUM when all four flags are set; with optimized rendering and UHD
        // mipmapping alone (as apply stores LOW) it is LOW, otherwise VERY_LOW.
        Quality eImg = Quality.VERY_LOW;                              
        if(RvGraphicalSettings.SETTING_OPTIMIZE_RENDERING) {
            if(RvGraphicalSettings.SETTING_MIPMAPPING_UHD) {
                if(RvGraphicalSettings.SETTING_LOAD_FULLRESO && RvGraphicalSettings.SETTING_MIPMAPPING) {
                    eImg = Quality.MEDIUM ; 
                } else { eImg = Quality.LOW; }
            }
        }
         //the mipmapping levels
        final int mipmapLimit = PanoramicPovBranchGroup.getMipmapLimit(false) ;
        final int mipmapLimitUHD = PanoramicPovBranchGroup.getMipmapLimit(true);
        //panel settings
        final boolean defer =  RvPanel.optimizeMouseActions;
        return new PerformanceRepresentation(eDepthBuff, eImg, defer,mipmapLimit, mipmapLimitUHD );
    }
        
    /**Apply values to app**/
    public void apply(boolean userAction) {
        if(isLocked()) { //Warning: app is in quick deploy mode, unable to change the user preferences.
                                             
            Rvlog.logger.warn("tried to apply a perf rep while locked (probably quick stroll mode)");
        } else {
            // The capped quality is used here, not the raw field, so a low-memory machine never
            // enables more than its maximum.
            Quality ePhoto = imgQuality();
            //cannot apply photos if they're not desired to be loaded     
            RvGraphicalSettings.SETTING_MIPMAPPING_UHD = RvGraphicalSettings.SETTING_OPTIMIZE_RENDERING = ePhoto.isEqualOrBetterThan(Quality.LOW);
            //also reflect if at least medium
            RvGraphicalSettings.SETTING_LOAD_FULLRESO = RvGraphicalSettings.SETTING_MIPMAPPING = ePhoto.isEqualOrBetterThan(Quality.MEDIUM);
            RvGraphicalSettings.setQualityDB(getQualityDB());
            RvPanel.optimizeMouseActions = m_deferMouseEvents;
            PanoramicPovBranchGroup.setMipmapLimit(false, m_mipmapLimit);
            PanoramicPovBranchGroup.setMipmapLimit(true, m_mipmapLimitUHD);
        }
        // s_userRep is made by load(), which init() runs at start with or without a settings
        // file; a refused apply leaves it as it is.
        if(userAction && !isLocked()) s_userRep.set(getCurrentClone());
    }

    /**Reads the line of the configuration file **/
    void read(final String line) {                     
        String[] split = line.split(PARAM_SEPARATOR);                      //the split between name and value
        // Lines without exactly one separator, such as the date header or blank lines, are
        // ignored; a value containing the separator is also ignored.
        if(split.length != 2) return;
        // The value is not trimmed, so "MIPMAP LIMIT:: 3" fails with NumberFormatException.
        String sName = split[1];
        switch(split[0].trim().toUpperCase()) {
            case POINT_CLOUD_QUALITY: m_eQualityDB = RvUtil.valueOf(QualityDB.class, sName, DEFAULT_DB_QUALITY); break;
            case DEFER_MOUSE_EVENTS: m_deferMouseEvents = Boolean.parseBoolean(sName); break;
            case IMAGE_QUALITY:  m_eImgQuality = RvUtil.valueOf(Quality.class, sName, Quality.VERY_LOW); break;            
            case MIPMAP_LIMIT:  m_mipmapLimit = Integer.parseInt(sName); break;
            case MIPMAP_LIMIT_UHD: m_mipmapLimitUHD = Integer.parseInt(sName); break;
            default:
        }
    }

    /**Writes the configuration to the output writer**/
    public void write( final @NotNull PrintWriter w  ) {
        w.println("values saved on " + new SimpleDateFormat().format(new Date()));
        // When there is no starting snapshot, every value is written; otherwise only values that
        // differ from startup are written, and the others fall back to startup values when
        // reloaded.
        final boolean bhasStart = s_startingRep == null;
        if(bhasStart || s_startingRep.m_eQualityDB != m_eQualityDB)
            w.println( POINT_CLOUD_QUALITY + PARAM_SEPARATOR + m_eQualityDB.name());
        if(bhasStart || s_startingRep.m_eImgQuality != m_eImgQuality)
            w.println("IMAGE QUALITY::" + m_eImgQuality);
        if(bhasStart || s_startingRep.m_deferMouseEvents != m_deferMouseEvents)
            w.println("DEFER MOUSE EVENTS::" + m_deferMouseEvents);
        w.println("");
        if(bhasStart || s_startingRep.m_mipmapLimit != m_mipmapLimit)
            w.println( MIPMAP_LIMIT + PARAM_SEPARATOR + m_mipmapLimit);
        if(bhasStart || s_startingRep.m_mipmapLimitUHD != m_mipmapLimitUHD)
            w.println( MIPMAP_LIMIT_UHD + PARAM_SEPARATOR + m_mipmapLimitUHD);        
    }
    
    /*---------- locking mechanisms -----------------*/
        
    /**Whether application is in quick deploy mode, which prevents user from manipulation preferences
     * (as tehy're set in at the beginning of this mode, they will not be applied if locked)**/
    public static boolean isLocked() { return s_locked.get(); };
    /**Unlocks the application from quick deploy mode**/
    public static void unlock() { s_locked.set(false); }
    /**Locks the application to quick deploy mode**/
    public static void lock()   { s_locked.set(true); }
}
