package settings;

import algo.detection.RvAlgoCircleLevenbergMarquardt;
import algo.detection.RvAlgoCylinderLevenbergMarquardt;
import algo.detection.RvAlgoPlaneDetection;
import algo.detection.RvAlgoSphere;
import algo.detection.RvMeanSquareFitParameters;

import app.appstate.RvAppState;
import app.de.RvDEBase;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.ObservableProperties;
import properties.TypeField;

import rv3D.Nullable;

import util.RvTranslation;
import util.config.RvConfiguration;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.units.IRvUnit;
import util.units.Measurable;
import util.units.RvMeasurement;

/**
 * manages the algorithms settings
 *
 *
 * Assume SI units : length expressed in meters, scale expressed in meters/meters
 *
 */
public class RvAlgoSettings implements IRvPropertyProvider
{
    /**
     * environmental config files
     */
    private boolean app_configFile_Exist = false; // config file available at the app
    private boolean project_configFile_Exist = false; // config file available at the current project

    public static final String ALGO_CONFIG_FILENAME = "algo.conf";

    public static final boolean SAVE_ALGO_RESULTS = false;

    /**
     * This is final and never reloaded, unlike colinearityAngularThreshold, which is read from the
     * file.
     */
    public static final double colinearityAngularThreshold_1deg = 1.0 * Math.PI / 180.0; // up to 1°


    /**
     * cos 1° ≈ 0.99985. An angle test compares a dot product of unit vectors against this cosine.
     */
    public static final double colinearityAngularThresholdCos_1deg = Math.cos(colinearityAngularThreshold_1deg);

    /**
     * Search parameters used by the 2D circle detection
     */
    /**
     * Search Zone Cell Size in Meter
     */
    public static double circleSearchCellSize = 0.005;

    /**
     * Search Zone Thickness
     */
    public static double circleSearchThickness = 0.15;

    /**
     * delta Radius tolerance 1 => +- ratio * radius
     */
    public static double ratioToleranceDeltaRadius = 0.2;

    /**
     * Number min of points required within a cell
     */
    public static int circleSearchNbPointsMin = 20;

    /**
     * Max score threshold used as stop criterion
     */
    public static double circleScoreThreshold = 0.0001;

    /**
     * Search Zone Cube Edge Size in Meter
     */
    public static double searchRadiusSize = 1.0;

    /**
     * Maximal radius allowed
     */
    public static final double defaultRadiusAllowedMax = 10.0;

    /**
     * Minimal radius allowed
     */
    public static final double defaultRadiusAllowedMin = 0.02;

    /**
     * Maximal radius allowed for cylindrical objects
     */
    public static double cylRadiusAllowedMax = 2.0;

    /**
     * Minimal radius allowed for cylindrical objects
     */
    public static double cylRadiusAllowedMin = 0.02;

    /**
     * dis/enable the constraint on cyl radius
     */
    public static boolean useCylRadiusConstraint = true;

    /**
     * Maximal radius allowed for spherical objects
     */
    public static double sphereRadiusAllowedMax = 2.0;

    /**
     * Minimal radius allowed for spherical objects
     */
    public static double sphereRadiusAllowedMin = 0.02;

    /**
     * dis/enable the constraint on sphere radius
     */
    public static boolean useSphereRadiusConstraint = true;

    /**returns true if the low quality slab should have the plane detection algorithm applied.
     *
     * Actually, using the plane with the low detail slab is fast but give low quality results.
     * To have nice textures on planes, the switch has to be turned on.
     *
     */
    public static boolean planeWithTextureHQ = false;

    /**
     * Min number of Cylinder sections involved to compute cylinder
     */
    public static int nbSectionsMin = 6;

    /**
     * Max number of Cylinder sections involved to match algo
     */
    public static int nbSectionsMax = 10;

    /**
     * Min length allowed for cylindrical objects
     */
    public static double cylinderLengthAllowedMin = 0.2;

    /**
     * Min number of itterations following a first acceptable cylinder fit result, to continue searching
     */
    public static int nbIterMinFollowingAFirstAcceptableResult = 30;

    /**
     * Number of RecalculusFitting Allowed, in case of a bad adjustment Max
     */
    public static int nbRecalculusFittingAllowedMax = 30;

    /**
     * Default radius inflate ratio
     */
    public static double radiusInflateRatio = 1.15;

    /**
     * Default extension lenght for checking overtilt
     * New Cylinders are calculated, with same fitting parameters, except lenght : This lenght is added to BoundingBox
     * before and after, for a total length of BBLength + 2 * extension Length
     */
    public static double extensionLength = 2.0;

    /**
     * Mean distance between points for cylinder calculation
     * Due to bad potential density, for otiliting checking, the given distance is a beggining value, not a target
     */
    public static double distanceMoyenneEntrePoints = 0.003;

    /**
     * Delta over / down from optimal result leading to a partialy empty cylinder
     * Double the value : twice percentage of Lenght is added over target, and twice percentage of Lenght is removed
     * from target.
     */
    public static double ratioToleranceDesaxage = 0.1;

    /**
     * Min number for point cloud size after reposition for Recalculus Fitting
     */
    public static int nbPtsMinForRecalculusFitting = 500;

    /**
     * Default distance for a fitting to be accepted
     */
    public static double acceptableFitDistance = 0.005;

    /**
     * Points close to diameter on CRpack file for a 1m long cylinder radius 10cm at 1cm voxel
     */
    public static int nbPtsCloseToCylRadius1mLength10cmVoxel1cm = 5000;

    /**
     * Points inside diameter on CRpack file for a 1m long cylinder radius 10cm at 1cm voxel
     * <p/>
     * Not Used Now
     */
    public static int nbPtsInsideCylRadius1mLength10cmVoxel1cm = 1000;

    /**
     * Scale step between Histogram change after stretch action
     */
    public static double stretchActionHistoStep = 0.01;

    /**
     * Scale step between Histogram change after stretch action is stoped
     *
     * This value is now determined by stretchActionHistoStep The code could be modified to really only stop at this number of steps
     */
    @Deprecated
    public static int stretchActionNbStepsStopCriteria = 5;

    /**
     * * (Tuning) ratio to use to find neighbors given a cylinder radius
     */
    public static double ratioCylinderRadiusNeighborhood = 0.2;

    /**
     * Acceptable fit score
     */
    public static double acceptableFitScore = acceptableFitDistance * acceptableFitDistance;

    /**
     * Slab scale (in meter/pixel) given to Z.
     * For all other axis, scale is determined by viewport size and point cloud size
     */
    public static double searchSlabScaleZ = 0.001;

    /**
     * Delta Z of slab
     */
    public static double searchHalfThicknessDefault = 0.06;

    /**
     * Slab width
     */
    public static double searchSlabSize = 0.40;

    /**
     * Min number of Mosaik that should be considered for a hole (later used to p fill partial holes)
     */
    public static int searchNbMosaiksMinPerHole = 20;

    /**
     * Min number of Slabs per (area?/line?) per axis (Todo : define previous)
     */
    public static short searchHalfNbSlabsPerAreaPerAxis = 2;

    /**
     * not used for the moment
     * <p/>
     * number of points threshold for a closest point to be considered
     */
    public static int locatorNbPointsInfluenceThreshold = 100000;

    /**
     * not used for the moment
     * <p/>
     * Influence ratio considered when searching close point
     */
    public static double locatorInfluenceRatioThreshold = 0.1;

    /**
     * not used for the moment
     * <p/>
     * Distance under which two points are considered close
     */
    public static int closeDistanceThreshold = 3;

    /**
     * Number of black pixels max allowed within an image before being processed externaly
     */
    public static int nbPixelsSansInfoMaxAllowed = 10000000;

    /**
     * Search range for texture black pixel search
     */
    public static int blankPixelsSearchRange = 2;

    /**
     * Precision for Low Quality Texturing --> Scale of slabs
     */
    public static double precisionTextureLowQuality = 0.005;

    /**
     * Precision for High Quality Texturing
     */
    public static double precisionTextureHighQuality = 0.001;

    /**
     * Max size allowed for the final Texture
     */
    public static int maxTextureSizeAllowed = 4096;

    /**
     * Scalar Threshold from which we consider the portion of point cloud is viewed rasant
     *
     * Considering the scalar product between two normalized vectors vu and vv :
     *  the smallest the scalar, the more the angle between vu and vv is close to PI/2
     *  if the scalar product is below this factor, then the points are considered as rasant
     *
     * This can be a problem for roofs with a big angle.
     * Need to check the case where the face has a big angle, mean scalar 0.1 for example.
     * <p/>
     * Summary of scalar values :
     * - 0 <=> vu and vv are perpendicular
     * - 1 <=> vu and vv are equal
     */
    public static double scalThresholdLocatorRasant = 0.2;

    /**
     * Determines After Reverberation Steps, do we switch point cloud for Further Away one
     */
    public static int nbFurtherAwaySteps = 10;

    /**
     * Tolerance for a find(Normal)Plane function
     * Sensibly equal to 10 degrees, see scalThresholdLocatorRasant
     */
    public static double obliqueAngularThreshold = 10.0 * Math.PI / 180.0; // up to 10°

    /**
     * Recomputed by compile(); cos 10° ≈ 0.98481.
     */
    public static double obliqueAngularThresholdCos = Math.cos(obliqueAngularThreshold);

    /**
     * for a triple point and their normals, search thickness for cylinders
     */
    public static double searchCubeSizeRatio = 2.0;

    /**
     * ecartement threshold of cylindrical face form triple point ; generated cylinder shell be twisted
     */
    public static double tubeJunctionEcartementThresholdRatio = 0.1;

    /**
     * Tolerance for a find(Normal)Plane function
     * Sensibly equal to 30 degrees, seems acceptable to find cylinders
     */
    public static double elbowAngularThreshold = 30.0 * Math.PI / 180.0; // up to 30°

    /**
     * Recomputed by compile() after elbowAngularThreshold is loaded; cos 30° ≈ 0.86603.
     */
    public static double elbowAngularThresholdCos = Math.cos(elbowAngularThreshold);

    /**
     * Epsilon value for comparisons
     */
    public static double EPSILON = 0.0000000001; // "in meters"

    /**
     * Epsilon value for double => float => double operations (actually, should be 1E-38, but will not work with rounded double value)
     * used for comparing previous step and new step
     *
     * Sensibly corresponds to 1/100th of mm
     */
    public static float EPSILON_FLOAT = 0.00001f; // "in meters"

    /**
     * Inflate offset for search zones or shell thickness
     */
    public static double inflateOffset = 0.05; // "in meters"

    /**
     * Minimum influence required to consider a cylindrical point as kept
     *
     * Let C_rad_ref is the target radius of a cylinder, considered as correct.
     * Let P be a point cloud point, coming for the said cylinder.
     * Let C_center the center of the cylinder.
     *
     * Let C_rad_ref_flatten be the projection of C_rad_ref onto the plane described by (C_center.xy) (actually cylinder.getAxisDirection)
     * Let P_dist be the distance between P and the (C_center.xy) (actually cylinder.getAxisDirection)
     * Let P_dist_flatten be the distance between P and C_center((actually cylinder.getAxisDirection))
     *
     * In theory, P_dist_flatten = C_rad_ref_flatten.
     *
     * Let R be the segment for (P -> (actually cylinder.getAxisDirection))
     * Let S be the segment for (P -> C_center)
     *
     * Let alpha be the angle between those segments, so
     * P_dist = sin(alpha) * P_dist_flatten
     *
     * So, by construction :
     * P_dist = sin(alpha) * C_rad_ref_flatten
     *
     * Hence :
     * P_dist <= C_rad_ref_flatten
     *
     *
     * Therefore, since, in theory, C_rad_ref_flatten = C_rad_ref, then :
     * P_dist <= C_rad_ref
     *
     * And the influence ratio is P_dist / C_rad_ref
     *
     * (actually, the points used here are ALSO projected onto (actually cylinder.getAxisDirection))
     *
     */
    public static double EPSILON_INFLUENCE = EPSILON_FLOAT;

    /**
     * Colinearity angular threshold : could be tuned
     * <p/>
     * Colinearity is used by cylinder later
     */
    public static double colinearityAngularThreshold = 0.15 * Math.PI / 180.0; // up to 0.15°
    /**
     * Recomputed by compile(); cos 0.15° ≈ 0.9999966.
     */
    public static double colinearityAngularThresholdCos = Math.cos(colinearityAngularThreshold);

    /**
     * Threshold for geometrical operation
     */
    public static double geometryEpsilon = 1.0E-3;

    /**
     * Infinity value for geometrical operation
     */
    public static double geometryInfinity = 1.E10;

    /**
     * Threshold for geometrical angle comparison
     */
    public static double angleRadianEpsilon = 1E-6;

    /**
     * another threshold
     */
    public static double geometryTolerance = 1.0E-3;

    /**
     * another threshold squared
     */
    public static double geometryToleranceSquared = (geometryTolerance * geometryTolerance);

    /**
     * Number of points needed as increment during region growth
     */
    public static int regionGrowthNbPointsIncr = 100;

    /**
     * Number of point minimum needed to determine a seed normal
     */
    public static int nbPtsMinNeededForNormalCalculation = 50;

    /**
     * Search radius for neighbors when calculating seed point normal
     */
    public static double seedNormalSearchRadius = 0.150; // m

    /**
     * points ratio used for seed normal
     */
    public static double normalCalculationPointsMinRatio = 0.3;

    /**
     * Cosine of the predefined angle (2 degrees) used for normal comparison
     */
    public static double almostSimilarAngularThresholdCos = Math.cos(2.0 * Math.PI / 180.0);

    /**
     * angular threshold used for magnet algo
     */
    private static double magnetAngularThreshold = 5.0 * Math.PI / 180.0; // up to 5°
    /**
     * Recomputed by compile() from the private magnetAngularThreshold; cos 5° ≈ 0.99619.
     */
    public static double magnetAngularThresholdCos = Math.cos(magnetAngularThreshold);

    /**
     * overall min size of a voxel used
     */
    public static double boxSegmentorVoxelSizeMin = 0.01; // 1cm

    /**
     * overall max size of a voxel used
     */
    public static double boxSegmentorVoxelSizeMax = 0.200; // 20cm

    /**
     * below this threshold, minimal voxels are used
     * above this threshold, linearly increases max voxel size until max size
     */
    public static double radiusThresholdSizeMin = 2.5; // 2.5m

    /**
     * above this threshold, max voxel size is used
     */
    public static double radiusThresholdSizeMax = 10.0; // 10m

    /**
     * ratio used in global seg : discard boxes which fill ratio is below 20%
     */
    public static double boxSegmentorMinFillRatio = 0.2;

    @Override
    public String contextDependentType()
    {
        return "Algo Settings";
    }

    /**
     * The possible parameter keys
     */
    public enum AlgoSettingProperty implements IProperty
    {
        /**
         * Each key's TypeField decides how getValue wraps its value and how setValue converts the
         * incoming value.
         */
        RATIO_TOLERANCE_DELTA_RADIUS(TypeField.SCALE), SEARCH_VOL_SIZE(TypeField.SCALE), 
        ACCEPT_FIT_DIST(TypeField.LENGTH), 
        CYL_RADIUS_ALLOWED_MAX(TypeField.LENGTH), CYL_RADIUS_ALLOWED_MIN(TypeField.LENGTH), CYL_ENABLE_RADIUS_CONSTRAINT(TypeField.BOOLEAN), 
        SPHERE_RADIUS_ALLOWED_MAX(TypeField.LENGTH), SPHERE_RADIUS_ALLOWED_MIN(TypeField.LENGTH),
        SPHERE_ENABLE_RADIUS_CONSTRAINT(TypeField.BOOLEAN), 
        RATIO_TOLERANCE_AXIS(TypeField.SCALE), 
        SEARCH_HALF_THICK_DEFAULT(TypeField.LENGTH), PRECISION_LOW_QUALITY(TypeField.SCALE), 
        PRECISION_HIGH_QUALITY(TypeField.SCALE), 
        PLANE_WITH_TEXTURE_HQ(TypeField.BOOLEAN);

        private TypeField m_typeField;

        private AlgoSettingProperty(final TypeField typeField)
        {
            m_typeField = typeField;
        }

        @Override
        public TypeField getTypeField()
        {
            return m_typeField;
        }
    }

    /**
     * returns the global algo settings
     */
    public static
            @Nullable()
    RvAlgoSettings getCurrent()
    {
        // This returns null until the constructor has run once.
        return RvAlgoSettings.s_current;
    }

    public RvAlgoSettings()
    {
        // Locking on the class makes the check and the assignment atomic, so two threads cannot
        // both register. A second instance throws instead of replacing the first.
        synchronized (RvAlgoSettings.class)
        {
            if (s_current != null)
            {
                throw new IllegalStateException("there can be only one RvAlgoSettings at the same time");
            }
            else
            {
                s_current = this;
            }
        }

    }

    /**
     * Load default parameters for the algo parts Try here to load the environment settings from the environment
     * configuration file
     */
    public void load()
    {

        String line = null;
        int linenumber = 0;

        final RvConfigurationManager cmAlgo = new RvConfigurationManager();

        // Files are merged into one cmAlgo in the order app, project, user. A key found in a later
        // file replaces the earlier one, so user settings override project settings, which
        // override app settings.
        Path algoConfigFilepath = RvConfiguration.getcurrent().get_APPLICATION_DATAPATH().resolve(ALGO_CONFIG_FILENAME);
        try
        {

            // This is reset on each load and set true as soon as any of the three files exists,
            // including the project and user files below.
            app_configFile_Exist = false;

            File file = algoConfigFilepath.toFile();
            if (file.exists())
            {
                app_configFile_Exist = true;
                if (Rvlog.logger != null)
                {
                    Rvlog.logger.info("Loading Algo configuration file : " + algoConfigFilepath);
                }
                else
                {
                    System.out.println("Loading Algo configuration file : " + algoConfigFilepath);
                }
                // read the config file, option=value
                RvUtilParsing.readConfigFile(file, cmAlgo);
            } // end if config file not empty
            else
            {
                if (Rvlog.logger != null)
                {
                    Rvlog.logger.error("Algo Configuration for app file not found : " + algoConfigFilepath);
                }
                else
                {
                    System.out.println("Algo configuration for app file not found : " + algoConfigFilepath);
                }
            }
            /**
             * Override by "algo.conf" stored in project folder, if any exists
             */
            final IRvProject main = RvProjectManager.getCurrent().getMainProject();
            // The project file lives in the main project's data folder, under the same file name.
            algoConfigFilepath = main.getPath().resolve(Paths.get(main.getDataFolderName(), ALGO_CONFIG_FILENAME));

            Rvlog.logger.info("Trying to load Project Algo configuration file : " + algoConfigFilepath);

            file = algoConfigFilepath.toFile();
            if (file.exists())
            {
                app_configFile_Exist = true;
                if (Rvlog.logger != null)
                {
                    Rvlog.logger.info("Loading Project Algo configuration file : " + algoConfigFilepath);
                }
                else
                {
                    System.out.println("Loading Project Algo configuration file : " + algoConfigFilepath);
                }
                // read the config file, option=value
                RvUtilParsing.readConfigFile(file, cmAlgo);
            }
            else
            {
                if (Rvlog.logger != null)
                {
                    Rvlog.logger.warn("Project Algo configuration file not found : " + algoConfigFilepath);
                }
                else
                {
                    System.out.println("Project Algo Graphical configuration file not found : " + algoConfigFilepath);
                }
            }
            /**
             * Override by "algo.conf" stored in the user application data folder, if any exists
             */
            algoConfigFilepath = RvConfiguration.getcurrent().get_OS_USER_APPLICATION_DATAPATH().resolve(ALGO_CONFIG_FILENAME);

            Rvlog.logger.info("Trying to load user Algo configuration file : " + algoConfigFilepath);

            file = algoConfigFilepath.toFile();
            if (file.exists())
            {
                app_configFile_Exist = true;
                if (Rvlog.logger != null)
                {
                    Rvlog.logger.info("Loading user Algo configuration file : " + algoConfigFilepath);
                }
                else
                {
                    System.out.println("Loading user Algo configuration file : " + algoConfigFilepath);
                }
                // read the config file, option=value
                RvUtilParsing.readConfigFile(file, cmAlgo);
            }
            else
            {
                if (Rvlog.logger != null)
                {
                    Rvlog.logger.warn("user Algo configuration file not found : " + algoConfigFilepath);
                }
                else
                {
                    System.out.println("user Algo configuration file not found : " + algoConfigFilepath);
                }
            }

            /**
             * Read these parameters
             */
            if (cmAlgo.containsConfigurationItem("circleSearchCellSize"))
            {
                // Every parse throws on a malformed number, which aborts the remaining keys, as
                // described at compile().
                circleSearchCellSize = Double.parseDouble(cmAlgo.getString("circleSearchCellSize"));
            }

            if (cmAlgo.containsConfigurationItem("circleSearchThickness"))
            {
                circleSearchThickness = Double.parseDouble(cmAlgo.getString("circleSearchThickness"));
            }

            if (cmAlgo.containsConfigurationItem("ratioToleranceDeltaRadius"))
            {
                ratioToleranceDeltaRadius = Double.parseDouble(cmAlgo.getString("ratioToleranceDeltaRadius"));
            }

            if (cmAlgo.containsConfigurationItem("circleSearchNbPointsMin"))
            {
                circleSearchNbPointsMin = Integer.parseInt(cmAlgo.getString("circleSearchNbPointsMin"));
            }

            if (cmAlgo.containsConfigurationItem("circleScoreThreshold"))
            {
                circleScoreThreshold = Double.parseDouble(cmAlgo.getString("circleScoreThreshold"));
            }

            // The file key is "searchVolumeSize", while the field is searchRadiusSize. save writes
            // the same key, so the two must stay in step.
            if (cmAlgo.containsConfigurationItem("searchVolumeSize"))
            {
                searchRadiusSize = Double.parseDouble(cmAlgo.getString("searchVolumeSize"));
            }

            if (cmAlgo.containsConfigurationItem("cylRadiusAllowedMax"))
            {
                cylRadiusAllowedMax = Double.parseDouble(cmAlgo.getString("cylRadiusAllowedMax"));
            }

            if (cmAlgo.containsConfigurationItem("cylRadiusAllowedMin"))
            {
                cylRadiusAllowedMin = Double.parseDouble(cmAlgo.getString("cylRadiusAllowedMin"));
            }

            if (cmAlgo.containsConfigurationItem("sphereRadiusAllowedMax"))
            {
                sphereRadiusAllowedMax = Double.parseDouble(cmAlgo.getString("sphereRadiusAllowedMax"));
            }

            if (cmAlgo.containsConfigurationItem("sphereRadiusAllowedMin"))
            {
                sphereRadiusAllowedMin = Double.parseDouble(cmAlgo.getString("sphereRadiusAllowedMin"));
            }

            if (cmAlgo.containsConfigurationItem("useSphereRadiusConstraint"))
            {
                // Only the exact string "1" enables the flag; "true", "yes" or "0" all disable it.
                // save writes 1 or 0 to match.
                useSphereRadiusConstraint = ("1".equals(cmAlgo.getString("useSphereRadiusConstraint")));
            }

            if (cmAlgo.containsConfigurationItem("useCylRadiusConstraint"))
            {
                useCylRadiusConstraint = ("1".equals(cmAlgo.getString("useCylRadiusConstraint")));
            }

            if (cmAlgo.containsConfigurationItem("nbSectionsMin"))
            {
                nbSectionsMin = Integer.parseInt(cmAlgo.getString("nbSectionsMin"));
            }

            if (cmAlgo.containsConfigurationItem("cylinderLengthAllowedMin"))
            {
                cylinderLengthAllowedMin = Double.parseDouble(cmAlgo.getString("cylinderLengthAllowedMin"));
            }

            if (cmAlgo.containsConfigurationItem("nbIterMinFollowingAFirstAcceptableResult"))
            {
                nbIterMinFollowingAFirstAcceptableResult = Integer.parseInt(cmAlgo.getString("nbIterMinFollowingAFirstAcceptableResult"));
            }

            if (cmAlgo.containsConfigurationItem("nbRecalculusFittingAllowedMax"))
            {
                nbRecalculusFittingAllowedMax = Integer.parseInt(cmAlgo.getString("nbRecalculusFittingAllowedMax"));
            }

            if (cmAlgo.containsConfigurationItem("radiusInflateRatio"))
            {
                radiusInflateRatio = Double.parseDouble(cmAlgo.getString("radiusInflateRatio"));
            }

            if (cmAlgo.containsConfigurationItem("extensionLength"))
            {
                extensionLength = Double.parseDouble(cmAlgo.getString("extensionLength"));
            }

            if (cmAlgo.containsConfigurationItem("distanceMoyenneEntrePoints"))
            {
                distanceMoyenneEntrePoints = Double.parseDouble(cmAlgo.getString("distanceMoyenneEntrePoints"));
            }

            if (cmAlgo.containsConfigurationItem("ratioToleranceDesaxage"))
            {
                ratioToleranceDesaxage = Double.parseDouble(cmAlgo.getString("ratioToleranceDesaxage"));
            }

            if (cmAlgo.containsConfigurationItem("nbPtsMinForRecalculusFitting"))
            {
                nbPtsMinForRecalculusFitting = Integer.parseInt(cmAlgo.getString("nbPtsMinForRecalculusFitting"));
            }

            if (cmAlgo.containsConfigurationItem("acceptableFitDistance"))
            {
                acceptableFitDistance = Double.parseDouble(cmAlgo.getString("acceptableFitDistance"));
            }

            if (cmAlgo.containsConfigurationItem("nbPtsCloseToCylRadius1mLength10cmVoxel1cm"))
            {
                nbPtsCloseToCylRadius1mLength10cmVoxel1cm = Integer.parseInt(cmAlgo.getString("nbPtsCloseToCylRadius1mLength10cmVoxel1cm"));
            }

            if (cmAlgo.containsConfigurationItem("nbPtsInsideCylRadius1mLength10cmVoxel1cm"))
            {
                nbPtsInsideCylRadius1mLength10cmVoxel1cm = Integer.parseInt(cmAlgo.getString("nbPtsInsideCylRadius1mLength10cmVoxel1cm"));
            }

            if (cmAlgo.containsConfigurationItem("stretchActionHistoStep"))
            {
                stretchActionHistoStep = Double.parseDouble(cmAlgo.getString("stretchActionHistoStep"));
            }

            if (cmAlgo.containsConfigurationItem("stretchActionNbStepsStopCriteria"))
            {
                stretchActionNbStepsStopCriteria = Integer.parseInt(cmAlgo.getString("stretchActionNbStepsStopCriteria"));
            }

            if (cmAlgo.containsConfigurationItem("ratioCylinderRadiusNeighborhood"))
            {
                // The value is parsed as a float, so it keeps only float precision once widened to
                // double.
                ratioCylinderRadiusNeighborhood = Float.parseFloat(cmAlgo.getString("ratioCylinderRadiusNeighborhood"));
            }

            if (cmAlgo.containsConfigurationItem("searchSlabScaleZ"))
            {
                searchSlabScaleZ = Double.parseDouble(cmAlgo.getString("searchSlabScaleZ"));
            }

            if (cmAlgo.containsConfigurationItem("searchHalfThicknessDefault"))
            {
                searchHalfThicknessDefault = Double.parseDouble(cmAlgo.getString("searchHalfThicknessDefault"));
            }

            if (cmAlgo.containsConfigurationItem("searchSlabSize"))
            {
                searchSlabSize = Double.parseDouble(cmAlgo.getString("searchSlabSize"));
            }

            if (cmAlgo.containsConfigurationItem("searchNbMosaiksMinPerHole"))
            {
                searchNbMosaiksMinPerHole = Integer.parseInt(cmAlgo.getString("searchNbMosaiksMinPerHole"));
            }

            if (cmAlgo.containsConfigurationItem("searchHalfNbSlabsPerAreaPerAxis"))
            {
                // The value must fit in a short, at most 32767, or parseShort throws and ends the
                // load.
                searchHalfNbSlabsPerAreaPerAxis = Short.parseShort(cmAlgo.getString("searchHalfNbSlabsPerAreaPerAxis"));
            }

            if (cmAlgo.containsConfigurationItem("locatorNbPointsInfluenceThreshold"))
            {
                locatorNbPointsInfluenceThreshold = Integer.parseInt(cmAlgo.getString("locatorNbPointsInfluenceThreshold"));
            }

            if (cmAlgo.containsConfigurationItem("locatorInfluenceRatioThreshold"))
            {
                locatorInfluenceRatioThreshold = Double.parseDouble(cmAlgo.getString("locatorInfluenceRatioThreshold"));
            }

            if (cmAlgo.containsConfigurationItem("closeDistanceThreshold"))
            {
                closeDistanceThreshold = Integer.parseInt(cmAlgo.getString("closeDistanceThreshold"));
            }

            if (cmAlgo.containsConfigurationItem("nbPixelsSansInfoMaxAllowed"))
            {
                nbPixelsSansInfoMaxAllowed = Integer.parseInt(cmAlgo.getString("nbPixelsSansInfoMaxAllowed"));
            }

            if (cmAlgo.containsConfigurationItem("blankPixelsSearchRange"))
            {
                blankPixelsSearchRange = Integer.parseInt(cmAlgo.getString("blankPixelsSearchRange"));
            }

            if (cmAlgo.containsConfigurationItem("precisionTextureLowQuality"))
            {
                precisionTextureLowQuality = Double.parseDouble(cmAlgo.getString("precisionTextureLowQuality"));
            }

            if (cmAlgo.containsConfigurationItem("precisionTextureHighQuality"))
            {
                precisionTextureHighQuality = Double.parseDouble(cmAlgo.getString("precisionTextureHighQuality"));
            }

            if (cmAlgo.containsConfigurationItem("maxTextureSizeAllowed"))
            {
                maxTextureSizeAllowed = Integer.parseInt(cmAlgo.getString("maxTextureSizeAllowed"));
            }

            if (cmAlgo.containsConfigurationItem("scalThresholdLocatorRasant"))
            {
                scalThresholdLocatorRasant = Double.parseDouble(cmAlgo.getString("scalThresholdLocatorRasant"));
            }

            if (cmAlgo.containsConfigurationItem("nbFurtherAwaySteps"))
            {
                nbFurtherAwaySteps = Integer.parseInt(cmAlgo.getString("nbFurtherAwaySteps"));
            }

            if (cmAlgo.containsConfigurationItem("searchCubeSizeRatio"))
            {
                searchCubeSizeRatio = Double.parseDouble(cmAlgo.getString("searchCubeSizeRatio"));
            }

            if (cmAlgo.containsConfigurationItem("tubeJunctionEcartementThresholdRatio"))
            {
                tubeJunctionEcartementThresholdRatio = Double.parseDouble(cmAlgo.getString("tubeJunctionEcartementThresholdRatio"));
            }

            if (cmAlgo.containsConfigurationItem("elbowAngularThreshold"))
            {
                // The file stores this angle in degrees and the field holds radians. save writes
                // it back in degrees, so a round trip keeps the value. For example, 30 becomes
                // about 0.5236 rad.
                elbowAngularThreshold = Double.parseDouble(cmAlgo.getString("elbowAngularThreshold")) * Math.PI / 180.0;
            }

            if (cmAlgo.containsConfigurationItem("EPSILON"))
            {
                EPSILON = Double.parseDouble(cmAlgo.getString("EPSILON"));
            }

            if (cmAlgo.containsConfigurationItem("inflateOffset"))
            {
                inflateOffset = Double.parseDouble(cmAlgo.getString("inflateOffset"));
            }

            if (cmAlgo.containsConfigurationItem("colinearityAngularThreshold"))
            {
                // Stored in degrees in the file and converted to radians here. For example, 0.15
                // becomes about 0.002618 rad.
                colinearityAngularThreshold = Double.parseDouble(cmAlgo.getString("colinearityAngularThreshold")) * Math.PI / 180.0;
            }

            if (cmAlgo.containsConfigurationItem("geometryEpsilon"))
            {
                geometryEpsilon = Double.parseDouble(cmAlgo.getString("geometryEpsilon"));
            }

            if (cmAlgo.containsConfigurationItem("angleRadianEpsilon"))
            {
                angleRadianEpsilon = Double.parseDouble(cmAlgo.getString("angleRadianEpsilon"));
            }

            if (cmAlgo.containsConfigurationItem("geometryTolerance"))
            {
                geometryTolerance = Double.parseDouble(cmAlgo.getString("geometryTolerance"));
            }
            if (cmAlgo.containsConfigurationItem("regionGrowthNbPointsIncr"))
            {
                regionGrowthNbPointsIncr = Integer.parseInt(cmAlgo.getString("regionGrowthNbPointsIncr"));
            }
            if (cmAlgo.containsConfigurationItem("nbPtsMinNeededForNormalCalculation"))
            {
                nbPtsMinNeededForNormalCalculation = Integer.parseInt(cmAlgo.getString("nbPtsMinNeededForNormalCalculation"));
            }

            if (cmAlgo.containsConfigurationItem("seedNormalSearchRadius"))
            {
                seedNormalSearchRadius = Double.parseDouble(cmAlgo.getString("seedNormalSearchRadius"));
            }

            if (cmAlgo.containsConfigurationItem("normalCalculationPointsMinRatio"))
            {
                normalCalculationPointsMinRatio = Double.parseDouble(cmAlgo.getString("normalCalculationPointsMinRatio"));
            }

            if (cmAlgo.containsConfigurationItem("magnetAngularThreshold"))
            {
                // Stored in degrees in the file and converted to radians here. For example, 5
                // becomes about 0.08727 rad.
                magnetAngularThreshold = Double.parseDouble(cmAlgo.getString("magnetAngularThreshold")) * Math.PI / 180.0;
            }

            if (cmAlgo.containsConfigurationItem("boxSegmentorVoxelSizeMin"))
            {
                boxSegmentorVoxelSizeMin = Double.parseDouble(cmAlgo.getString("boxSegmentorVoxelSizeMin"));
            }
            if (cmAlgo.containsConfigurationItem("boxSegmentorVoxelSizeMax"))
            {
                boxSegmentorVoxelSizeMax = Double.parseDouble(cmAlgo.getString("boxSegmentorVoxelSizeMax"));
            }

            if (cmAlgo.containsConfigurationItem("radiusThresholdSizeMin"))
            {
                radiusThresholdSizeMin = Double.parseDouble(cmAlgo.getString("radiusThresholdSizeMin"));
            }

            if (cmAlgo.containsConfigurationItem("radiusThresholdSizeMax"))
            {
                radiusThresholdSizeMax = Double.parseDouble(cmAlgo.getString("radiusThresholdSizeMax"));
            }
            if (cmAlgo.containsConfigurationItem("boxSegmentorMinFillRatio"))
            {
                boxSegmentorMinFillRatio = Double.parseDouble(cmAlgo.getString("boxSegmentorMinFillRatio"));
            }
            // This runs only once every read above has succeeded. If any parse throws, control
            // jumps to the dialog below. Settings assigned before the failing key keep their new
            // values, and the derived values keep their previous ones.
            compile();

        }
        catch (final Exception ex)
        {
            // A maniupulation error lead to a config file reading error
            // Say to the user
            final String msg = RvTranslation.getString("Errors.ttc.configFile1") + algoConfigFilepath + "\non line #" + linenumber + " (" + line + ")";
            final String title = RvTranslation.getString("Errors.ttc.ErrorTitle1");

            JFrame appframe = null;
            if (RvAppState.getCurrent() != null)
            {
                appframe = RvAppState.getCurrent().getApplicationFrame();
            }

            // With no application state, the dialog has a null parent and is centred on screen.
            JOptionPane.showMessageDialog(appframe, msg, title, JOptionPane.ERROR_MESSAGE);

            if (Rvlog.logger != null)
            {
                Rvlog.logger.error("Error while reading the file : " + algoConfigFilepath + "on line #" + linenumber + " (" + line + ")");
                Rvlog.logger.error(Rvlog.toString(ex));
            }

        }

        // log the resulting configuration items
        Rvlog.logger.info("********************************");
        Rvlog.logger.info("Algo settings were loaded :");

        // This logs the merged keys, meaning the winning value of each key, not the values finally
        // assigned to fields.
        for (final Object s : cmAlgo.getKeys())
        {
            Rvlog.logger.info(String.format(" > %s :: %s", s, cmAlgo.getConfigurationItem(s)));
        }
    }

    /**
     * save a configuration file for algorithms settings
     */
    public void save_userProjectConfigurationAlgo(final RvAppState appState)
    {
        // This writes the user file, which load reads last, so saved values override both app and
        // project files on the next load.
        final Path path = RvConfiguration.getcurrent().get_OS_USER_APPLICATION_DATAPATH().resolve(ALGO_CONFIG_FILENAME);

        try (final FileWriter outWriter = new FileWriter(path.toFile()); PrintWriter outFileprinter = new PrintWriter(outWriter))
        {

            /**
             * Save these special parameters
             */
            final String sep = "::";

            outFileprinter.println("circleSearchCellSize" + sep + " " + circleSearchCellSize);
            outFileprinter.println("circleSearchThickness" + sep + " " + circleSearchThickness);
            outFileprinter.println("ratioToleranceDeltaRadius" + sep + " " + ratioToleranceDeltaRadius);
            outFileprinter.println("circleSearchNbPointsMin" + sep + " " + circleSearchNbPointsMin);
            outFileprinter.println("circleScoreThreshold" + sep + " " + circleScoreThreshold);
            outFileprinter.println("searchVolumeSize" + sep + " " + searchRadiusSize);
            outFileprinter.println("cylRadiusAllowedMax" + sep + " " + cylRadiusAllowedMax);
            outFileprinter.println("cylRadiusAllowedMin" + sep + " " + cylRadiusAllowedMin);
            outFileprinter.println("sphereRadiusAllowedMax" + sep + " " + sphereRadiusAllowedMax);
            outFileprinter.println("sphereRadiusAllowedMin" + sep + " " + sphereRadiusAllowedMin);
            outFileprinter.println("useSphereRadiusConstraint" + sep + " " + ((useSphereRadiusConstraint) ? 1 : 0));
            outFileprinter.println("useCylRadiusConstraint" + sep + " " + ((useCylRadiusConstraint) ? 1 : 0));
            outFileprinter.println("nbSectionsMin" + sep + " " + nbSectionsMin);
            outFileprinter.println("cylinderLengthAllowedMin" + sep + " " + cylinderLengthAllowedMin);
            outFileprinter.println("nbIterMinFollowingAFirstAcceptableResult" + sep + " " + nbIterMinFollowingAFirstAcceptableResult);
            outFileprinter.println("nbRecalculusFittingAllowedMax" + sep + " " + nbRecalculusFittingAllowedMax);
            outFileprinter.println("radiusInflateRatio" + sep + " " + radiusInflateRatio);
            outFileprinter.println("extensionLength" + sep + " " + extensionLength);
            outFileprinter.println("distanceMoyenneEntrePoints" + sep + " " + distanceMoyenneEntrePoints);
            outFileprinter.println("ratioToleranceDesaxage" + sep + " " + ratioToleranceDesaxage);
            outFileprinter.println("nbPtsMinForRecalculusFitting" + sep + " " + nbPtsMinForRecalculusFitting);
            outFileprinter.println("acceptableFitDistance" + sep + " " + acceptableFitDistance);
            outFileprinter.println("nbPtsCloseToCylRadius1mLength10cmVoxel1cm" + sep + " " + nbPtsCloseToCylRadius1mLength10cmVoxel1cm);
            outFileprinter.println("nbPtsInsideCylRadius1mLength10cmVoxel1cm" + sep + " " + nbPtsInsideCylRadius1mLength10cmVoxel1cm);
            outFileprinter.println("stretchActionHistoStep" + sep + " " + stretchActionHistoStep);
            outFileprinter.println("stretchActionNbStepsStopCriteria" + sep + " " + stretchActionNbStepsStopCriteria);
            outFileprinter.println("ratioCylinderRadiusNeighborhood" + sep + " " + ratioCylinderRadiusNeighborhood);
            outFileprinter.println("searchSlabScaleZ" + sep + " " + searchSlabScaleZ);
            outFileprinter.println("searchHalfThicknessDefault" + sep + " " + searchHalfThicknessDefault);
            outFileprinter.println("searchSlabSize" + sep + " " + searchSlabSize);
            outFileprinter.println("searchNbMosaiksMinPerHole" + sep + " " + searchNbMosaiksMinPerHole);
            outFileprinter.println("searchHalfNbSlabsPerAreaPerAxis" + sep + " " + searchHalfNbSlabsPerAreaPerAxis);
            outFileprinter.println("locatorNbPointsInfluenceThreshold" + sep + " " + locatorNbPointsInfluenceThreshold);
            outFileprinter.println("locatorInfluenceRatioThreshold" + sep + " " + locatorInfluenceRatioThreshold);
            outFileprinter.println("closeDistanceThreshold" + sep + " " + closeDistanceThreshold);
            outFileprinter.println("nbPixelsSansInfoMaxAllowed" + sep + " " + nbPixelsSansInfoMaxAllowed);
            outFileprinter.println("blankPixelsSearchRange" + sep + " " + blankPixelsSearchRange);
            outFileprinter.println("precisionTextureLowQuality" + sep + " " + precisionTextureLowQuality);
            outFileprinter.println("precisionTextureHighQuality" + sep + " " + precisionTextureHighQuality);
            outFileprinter.println("maxTextureSizeAllowed" + sep + " " + maxTextureSizeAllowed);
            outFileprinter.println("scalThresholdLocatorRasant" + sep + " " + scalThresholdLocatorRasant);
            outFileprinter.println("nbFurtherAwaySteps" + sep + " " + nbFurtherAwaySteps);
            outFileprinter.println("searchCubeSizeRatio" + sep + " " + searchCubeSizeRatio);
            outFileprinter.println("tubeJunctionEcartementThresholdRatio" + sep + " " + tubeJunctionEcartementThresholdRatio);
            // Radians are converted to degrees so the file matches what load expects.
            outFileprinter.println("elbowAngularThreshold" + sep + " " + (elbowAngularThreshold * 180.d / Math.PI));
            outFileprinter.println("EPSILON" + sep + " " + EPSILON);
            outFileprinter.println("inflateOffset" + sep + " " + inflateOffset);
            // Written in degrees, matching the conversion in load.
            outFileprinter.println("colinearityAngularThreshold" + sep + " " + (colinearityAngularThreshold * 180.d / Math.PI));
            outFileprinter.println("geometryEpsilon" + sep + " " + geometryEpsilon);
            outFileprinter.println("angleRadianEpsilon" + sep + " " + angleRadianEpsilon);
            outFileprinter.println("geometryTolerance" + sep + " " + geometryTolerance);
            outFileprinter.println("regionGrowthNbPointsIncr" + sep + " " + regionGrowthNbPointsIncr);
            outFileprinter.println("nbPtsMinNeededForNormalCalculation" + sep + " " + nbPtsMinNeededForNormalCalculation);
            outFileprinter.println("seedNormalSearchRadius" + sep + " " + seedNormalSearchRadius);
            outFileprinter.println("normalCalculationPointsMinRatio" + sep + " " + normalCalculationPointsMinRatio);
            // Written in degrees, matching the conversion in load.
            outFileprinter.println("magnetAngularThreshold" + sep + " " + (magnetAngularThreshold * 180.d / Math.PI));

            outFileprinter.println("boxSegmentorVoxelSizeMin" + sep + " " + boxSegmentorVoxelSizeMin);
            outFileprinter.println("boxSegmentorVoxelSizeMax" + sep + " " + boxSegmentorVoxelSizeMax);
            outFileprinter.println("radiusThresholdSizeMin" + sep + " " + radiusThresholdSizeMin);
            outFileprinter.println("radiusThresholdSizeMax" + sep + " " + radiusThresholdSizeMax);
            outFileprinter.println("boxSegmentorMinFillRatio" + sep + " " + boxSegmentorMinFillRatio);
        }
        catch (final IOException e)
        {
            Rvlog.logger.error("Error while save user configuration file : \n" + Rvlog.toString(e));
        }
    }

    /**
     * compile common values
     */
    public static void compile()
    {
        // Every derived value is rebuilt from its source, so run this after any source changes.
        // With the defaults: 0.005² = 2.5e-5, 0.001² = 1e-6, cos 5° ≈ 0.99619, cos 30° ≈ 0.86603,
        // cos 0.15° ≈ 0.9999966, cos 10° ≈ 0.98481.
        acceptableFitScore = acceptableFitDistance * acceptableFitDistance;
        geometryToleranceSquared = (geometryTolerance * geometryTolerance);
        magnetAngularThresholdCos = Math.cos(magnetAngularThreshold);
        elbowAngularThresholdCos = Math.cos(elbowAngularThreshold);
        colinearityAngularThresholdCos = Math.cos(colinearityAngularThreshold);
        obliqueAngularThresholdCos = Math.cos(obliqueAngularThreshold);
    }

    /**
     * All currently managed algo settings
     */
    protected final ObservableProperties m_observableProperties = new ObservableProperties();

    @Override
    public IProperty.EditableState isPropertyEditable(final IProperty prop, final Object context)
    {
        // A null return means the property is unknown to this provider.
        final AlgoSettingProperty propAlgo = prop.as(AlgoSettingProperty.class);
        if (propAlgo == null)
        {
            final RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
            if (propBase == null)
            {
                return null; // unknown
            }
            switch (propBase)
            {
            case NAME:
                // The base NAME property is shown but cannot be edited.
                return IProperty.EditableState.READ_ONLY;
            default:
                return null; // unknown
            }
        }
        switch (propAlgo)
        {
        case CYL_RADIUS_ALLOWED_MAX:
        case CYL_RADIUS_ALLOWED_MIN:
            // Radius bounds are editable only while their constraint is enabled. setValue fires
            // events when the flag changes, so editors can refresh.
            return useCylRadiusConstraint ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED;
        case SPHERE_RADIUS_ALLOWED_MAX:
        case SPHERE_RADIUS_ALLOWED_MIN:
            return useSphereRadiusConstraint ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED;
        default:
            return IProperty.EditableState.ENABLED; // known
        }
    }

    @Override
    public Stream<IProperty> getAllPropertiesStream()
    {
        // Properties are listed in the enum's declaration order.
        return Stream.of(AlgoSettingProperty.values());
    }

    @Override
    public Object getValue(final IProperty prop)
    {
        final AlgoSettingProperty propAlgo = prop.as(AlgoSettingProperty.class);
        if (propAlgo == null)
        {
            return null;
        }
        // LENGTH properties come back as a measurement in the user's current unit, while SCALE and
        // BOOLEAN properties come back as raw values.
        Measurable eMable = prop.getTypeField().getMeasurable();
        // When the type field has no measurable, the generic scalar unit is used so that units is
        // never null.
        if (eMable == null) eMable = Measurable.SCALAR_GENERIC;
        final IRvUnit units = eMable.getCurrent();
        switch (propAlgo)
        {
        case RATIO_TOLERANCE_DELTA_RADIUS:
            return ratioToleranceDeltaRadius;
        case SEARCH_VOL_SIZE:
            return searchRadiusSize;
        case ACCEPT_FIT_DIST:
            return new RvMeasurement<>(units, acceptableFitDistance);
        case CYL_RADIUS_ALLOWED_MAX:
            return new RvMeasurement<>(units, cylRadiusAllowedMax);
        case CYL_RADIUS_ALLOWED_MIN:
            return new RvMeasurement<>(units, cylRadiusAllowedMin);
        case CYL_ENABLE_RADIUS_CONSTRAINT:
            return useCylRadiusConstraint;
        case SPHERE_RADIUS_ALLOWED_MAX:
            return new RvMeasurement<>(units, sphereRadiusAllowedMax);
        case SPHERE_RADIUS_ALLOWED_MIN:
            return new RvMeasurement<>(units, sphereRadiusAllowedMin);
        case SPHERE_ENABLE_RADIUS_CONSTRAINT:
            return useSphereRadiusConstraint;
        case RATIO_TOLERANCE_AXIS:
            return ratioToleranceDesaxage;
        case SEARCH_HALF_THICK_DEFAULT:
            return new RvMeasurement<>(units, searchHalfThicknessDefault);
        case PRECISION_LOW_QUALITY:
            return precisionTextureLowQuality;
        case PRECISION_HIGH_QUALITY:
            return precisionTextureHighQuality;
        case PLANE_WITH_TEXTURE_HQ:
            return planeWithTextureHQ;
        default:
            Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
        }
        return null;
    }

    @Override
    public boolean setValue(final IProperty prop, final Object newValue, final boolean bFireEvents)
    {
        final AlgoSettingProperty propAlgo = prop.as(AlgoSettingProperty.class);
        if (propAlgo == null)
        {
            Rvlog.logger.error(prop + " is not an AlgoSettingProperty");
            return false;
        }

        Measurable eMable = prop.getTypeField().getMeasurable();
        // When the property's type field has no measurable, the value is taken as 0.0 and no
        // conversion is done. The boolean cases below read newValue directly and ignore this
        // number.
        final Double dResult = (eMable != null) ? RvMeasurement.toDouble(newValue, eMable.getCurrent()).doubleValue() : 0.0;
        if (dResult == null)
        {
            Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
            return false;
        }
        switch (propAlgo)
        {
        case RATIO_TOLERANCE_DELTA_RADIUS:
            // The ratio must lie strictly between 0 and 1. Values outside that range are dropped
            // silently, yet the method still returns true.
            if ((dResult > 0) && (dResult < 1))
            {
                ratioToleranceDeltaRadius = dResult;
                compile();
            }
            break;
        case SEARCH_VOL_SIZE:
            if (dResult > 0)
            {
                searchRadiusSize = dResult;
                compile();
            }
            break;
        case ACCEPT_FIT_DIST:
            if (dResult > 0)
            {
                acceptableFitDistance = dResult;
                compile();
            }
            break;
        case CYL_RADIUS_ALLOWED_MAX:
            // The max must stay above the current min. For example, with min 0.02 and max 2.0,
            // setting min to 3.0 is refused until max is raised first, so widen the range by
            // changing max before min.
            if ((dResult > 0) && dResult > cylRadiusAllowedMin)
            {
                cylRadiusAllowedMax = dResult;
                compile();
            }
            break;
        case CYL_RADIUS_ALLOWED_MIN:
            // This mirrors the max case: the min must stay below the current max, or the value is
            // ignored.
            if ((dResult > 0) && (dResult < cylRadiusAllowedMax))
            {
                cylRadiusAllowedMin = dResult;
                compile();
            }
            break;
        case CYL_ENABLE_RADIUS_CONSTRAINT:
            // newValue must be a Boolean here, or the cast throws.
            useCylRadiusConstraint = (Boolean) newValue;
            compile();
            // isPropertyEditable ties the editable state of both radius bounds to this flag.
            // Firing change events on them lets observers refresh that state. The values passed
            // are the unchanged radii.
            dispatchPropertyChange(AlgoSettingProperty.CYL_RADIUS_ALLOWED_MAX, RvAlgoSettings.cylRadiusAllowedMax);
            dispatchPropertyChange(AlgoSettingProperty.CYL_RADIUS_ALLOWED_MIN, RvAlgoSettings.cylRadiusAllowedMin);
            break;
        case SPHERE_RADIUS_ALLOWED_MAX:
            if ((dResult > 0) && dResult > sphereRadiusAllowedMin)
            {
                sphereRadiusAllowedMax = dResult;
                compile();
            }
            break;
        case SPHERE_RADIUS_ALLOWED_MIN:
            if ((dResult > 0) && (dResult < sphereRadiusAllowedMax))
            {
                sphereRadiusAllowedMin = dResult;
                compile();
            }
            break;
        case SPHERE_ENABLE_RADIUS_CONSTRAINT:
            // newValue must be a Boolean here, or the cast throws.
            useSphereRadiusConstraint = (Boolean) newValue;
            compile();
            // Fired for the same reason as the cylinder case: the editable state of both sphere
            // radius bounds follows this flag.
            dispatchPropertyChange(AlgoSettingProperty.SPHERE_RADIUS_ALLOWED_MAX, RvAlgoSettings.sphereRadiusAllowedMax);
            dispatchPropertyChange(AlgoSettingProperty.SPHERE_RADIUS_ALLOWED_MIN, RvAlgoSettings.sphereRadiusAllowedMin);
            break;
        case RATIO_TOLERANCE_AXIS:
            if (dResult > 0)
            {
                ratioToleranceDesaxage = dResult;
                compile();
            }
            break;
        case SEARCH_HALF_THICK_DEFAULT:
            if (dResult > 0)
            {
                searchHalfThicknessDefault = dResult;
                compile();
            }
            break;
        case PRECISION_LOW_QUALITY:
            if (dResult > 0)
            {
                precisionTextureLowQuality = dResult;
                compile();
            }
            break;
        case PRECISION_HIGH_QUALITY:
            if (dResult > 0)
            {
                precisionTextureHighQuality = dResult;
                compile();
            }
            break;
        case PLANE_WITH_TEXTURE_HQ:
            planeWithTextureHQ = (Boolean) newValue;
            compile();
            break;
        default:
            Rvlog.logger.error("Unhandled Number/Measurement " + getClass().getSimpleName() + ".getValue(" + prop + ")");
            return false;
        }
        return true;
    }
    // ---------------------

    private final static Map<Integer, Class<? extends RvMeanSquareFitParameters>> s_meanSquareFitterClassMap = new HashMap<>();

    /**
     * The fitter ids are registered when the class loads, before any description can be parsed.
     */
    static
    {
        registerMeanSquareFitters();
    }

    public static void registerMeanSquareFitters()
    {
        // These ids are the values expected on a "msfclassId::id" line in a description. Changing
        // one breaks parsing of descriptions that already hold it.
        s_meanSquareFitterClassMap.put(100001, RvAlgoCircleLevenbergMarquardt.class);
        s_meanSquareFitterClassMap.put(100002, RvAlgoCylinderLevenbergMarquardt.class);
        s_meanSquareFitterClassMap.put(100003, RvAlgoSphere.class);
        s_meanSquareFitterClassMap.put(100004, RvAlgoPlaneDetection.class);

    }

    /**
     * creates a Mean Square Fit Parameter from a string
     *
     * @param description
     *            : the string to parse
     *
     */
    public static RvMeanSquareFitParameters createMeanSquareFitParameters(final String description)
    {
        // A description is one entry per line, split on "\n".
        final String[] lines = description.split("\n");
        final int classId = findMeanSquareFitClassId(lines);
        // 0 means no class id line was found, or its value did not parse. Either way, no
        // parameters are built.
        if (classId == 0)
        {
            return null;
        }
        return createMeanSquareFitParameters(classId, lines);

    }

    private static int findMeanSquareFitClassId(final String[] lines)
    {
        if (lines == null)
        {
            return 0;
        }

        // the class id line is "msfclassId::id" where id is an int
        for (final String line : lines)
        {
            final String[] tmpSplit = line.split("::");
            // The tag is matched after trimming and ignoring case, so "msfClassId" and "
            // MSFCLASSID " both match.
            final String tag = tmpSplit[0].trim().toUpperCase();
            if (tag.equals("MSFCLASSID"))
            {

                int classId = 0;
                try
                {
                    classId = Integer.parseInt(tmpSplit[1].trim());
                }
                catch (final NumberFormatException e)
                {
                    Rvlog.logger.error("error in findMeanSquareFitClassId");
                    Rvlog.logger.error(Rvlog.toString(e));
                }
                // Only the first matching line counts. If its value does not parse, this returns
                // 0.
                return classId;
            }
        }
        return 0;

    }

    /**
     * return the used Mean Square Fit parameters, according to the description
     *
     */
    private static RvMeanSquareFitParameters createMeanSquareFitParameters(final int classId, final String[] lines)
    {

        // An id that is not in the registry yields null.
        final Class<? extends RvMeanSquareFitParameters> thisClass = s_meanSquareFitterClassMap.get(classId);

        if (thisClass == null)
        {
            return null;
        }

        RvMeanSquareFitParameters myParams = null;

        try
        {
            // Each registered class needs a no-argument constructor. If construction fails, the
            // error is logged at debug level and null is returned.
            final Constructor<? extends RvMeanSquareFitParameters> c = thisClass.getDeclaredConstructor();
            myParams = c.newInstance();
            // If fromString throws one of the caught types, such as IllegalArgumentException, the
            // partly filled instance is still returned.
            myParams.fromString(lines);

        }
        catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e)
        {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        return myParams;

    }

    @Override
    public void observeProperty(final IProperty property, final Observer observer)
    {
        m_observableProperties.observeProperty(property, observer);
    }

    @Override
    public void stopObservingParameter(final IProperty property, final Observer observer)
    {
        m_observableProperties.stopObservingParameter(property, observer);
    }

    @Override
    public void dispatchPropertyChange(final IProperty property, final Object oldValue)
    {
        // Observers registered through observeProperty are notified here. oldValue is passed
        // through unchanged.
        m_observableProperties.dispatchPropertyChange(property, oldValue);
    }

    // ---------------------
    /**
     * The current instance used
     */
    private static @Nullable
    RvAlgoSettings s_current;

}
