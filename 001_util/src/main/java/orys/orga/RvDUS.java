/*
 * Holds the program-wide detection, tolerance, visibility, texture and table-display settings as
 * static fields with built-in defaults, and set overwrites any of them found in a configuration
 * manager. After set runs, the getters and formatting methods read these fields, overridden per
 * family, structural type or position through lower-cased custom tables where configured, and turn
 * tolerances into text in millimetres or degrees. A lazily rebuilt cache pairs elements of the
 * shared elementGCStructures list that share a meta element id, and getCoupledElement reads it.
 * All state is static and unsynchronized, and set also pushes the parsed status table into
 * RvElementGCItem.
 */
package orys.orga;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import orys.object.RvElementGCItem;
import orys.view.platines.RvElementGCStructure;

import tuples.Col3f;
import tuples.Points.Point2d;

import util.components.treeTable.RvTreeTableHelper;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.images.RvGradiantPalette;
import util.orga.Feature;
import util.orga.RvConfigurationManager;

/**
 * This class contains the DUS configuration parameters
 */
public class RvDUS {
	/**
	 * Built-in fit-to-point-cloud defaults; the editable copies below start from these final
	 * values, and set can overwrite the copies but never these. For example, 3 / 100.0 is 0.03 and
	 * 1 / 100.0 is 0.01.
	 */
	public static final double fitToPointCloudBorderSize_platine_default = 3 / 100.0;
	public static final double fitToPointCloudBorderSize_rail_default = 1 / 100.0;
	public static final double fitToPointCloudBandeExterne_rail_default = 5 / 100.0;
	public static final double fitToPointCloudBorderSize_sleeve_default = 5 / 100.0;
	public static final double fitToPointCloudEcartZAccepte_default = 1.0;
	
	/**
	 * Editable fit-to-point-cloud settings. set overwrites them from
	 * fitToPointCloudBorderSize_platine, fitToPointCloudBorderSize_rail,
	 * fitToPointCloudExternalBorder_rail and fitToPointCloudAllowedDeltaZ. The sleeve border has
	 * no key in set and keeps its default.
	 */
	public static double fitToPointCloudBorderSize_platine = fitToPointCloudBorderSize_platine_default;
	public static double fitToPointCloudBorderSize_rail = fitToPointCloudBorderSize_rail_default;
	public static double fitToPointCloudBandeExterne_rail = fitToPointCloudBandeExterne_rail_default;
	public static double fitToPointCloudEcartZAccepte = fitToPointCloudEcartZAccepte_default;
	public static double fitToPointCloudBorderSize_sleeve = fitToPointCloudBorderSize_sleeve_default;
	
	/**
	 * Fixed search and export settings; they are final and no configuration key changes them.
	 */
	public static final double searchThicknessInflateRatio = 1;
	public static final double searchThicknessInflateValueDefault = 0.5;
	public static final double surfaceThreshold = 20.0;
	public static final boolean exportInSrcFile = true;
	public static final int searchPointNbAncestorsFromLeaf = 3;
	
	public static final double precision = 1000.0;
	/**
	 * One degree in radians, written as PI / 180.
	 */
	public static final double acceptableAngularDeviation = Math.PI / 180.00;
	/**
	 * Final distance bound that sits alongside the one-degree angle; no key in set changes it.
	 */
	public static final double acceptableMaximumOffsetFromPlane = 0.05;
	
	/**
	 * Cosine of the one-degree deviation, about 0.99985. For unit vectors, a dot product at or
	 * above this value means an angle of at most one degree.
	 */
	public static final double cosAcceptableAngularDeviation = Math.cos(acceptableAngularDeviation);
	
	/**
	 * Colour palette for offsets. It stays null until set builds it from
	 * offsetSurfacePlaneityAllowed near the end of its tolerance parsing.
	 */
	public static RvGradiantPalette defaultOffsetPalette;
	/**
	 * String keys for measured values; each constant's value equals its own name, so code and
	 * configuration text can use either form.
	 */
	public static final String IF_LOCALIZED = "IF_LOCALIZED";
	public static final String POSITION_X = "POSITION_X";
	public static final String POSITION_Y = "POSITION_Y";
	public static final String POSITION_Z = "POSITION_Z";
	public static final String POSITION_U = "POSITION_U";
	public static final String POSITION_V = "POSITION_V";
	public static final String POSITION_UV = "POSITION_UV";
	public static final String POSITION_N = "POSITION_N";
	public static final String LENGTH_U = "LENGTH_U";
	public static final String LENGTH_V = "LENGTH_V";
	public static final String DELTA_X = "DELTA_X";
	public static final String DELTA_Y = "DELTA_Y";
	public static final String DELTA_Z = "DELTA_Z";
	public static final String DELTA_U = "DELTA_U";
	public static final String DELTA_V = "DELTA_V";
	public static final String DELTA_N = "DELTA_N";
	public static final String DELTA_UV = "DELTA_UV";
	public static final String DELTA_LENGTH_U = "DELTA_LENGTH_U";
	public static final String DELTA_LENGTH_V = "DELTA_LENGTH_V";
	public static final String ANGLE_UV = "ANGLE_UV";
	public static final String ANGLE_N = "ANGLE_N";
	public static final String L_DIR = "L_DIR";
	public static final String F_DIR = "F_DIR";
	public static final String SURFACE_PLANEITY = "SURFACE_PLANEITY";
	public static final String OFFSET_SPACING = "OFFSET_SPACING";
	public static final String OFFSET_SPACING_P = "OFFSET_SPACING_P";
	public static final String OFFSET_SPACING_RP = "OFFSET_SPACING_RP";
	public static final String MISALIGNMENT = "MISALIGNMENT";
	public static final String ANGLE_PARALLELISM = "ANGLE_PARALLELISM";
	public static final String OFFSET_ALIGN = "OFFSET_ALIGN";
	public static final String OFFSET_PLANEITY = "OFFSET_PLANEITY";
	public static final String SLOPE_AS_PLANNED = "SLOPE_AS_PLANNED";
	public static final String SLOPE_AS_BUILT = "SLOPE_AS_BUILT";
	public static final String SLOPE_U_AS_PLANNED = "SLOPE_U_AS_PLANNED";
	public static final String SLOPE_V_AS_PLANNED = "SLOPE_V_AS_PLANNED";
	
	/**
	 * Parallel lists kept sorted by ascending length threshold: misalignmentToleranceValues.get(i)
	 * is the tolerance for lengths up to misalignmentToleranceLengthThresholds.get(i). Both start
	 * empty and only the misalignmentTolerances key in set refills them.
	 */
	public static List<Double> misalignmentToleranceValues = new ArrayList<>();
	public static List<Double> misalignmentToleranceLengthThresholds = new ArrayList<>();
	/**
	 * Sleeve slope settings, both 0.01 by default; set overwrites them from keys with the same
	 * names.
	 */
	public static double sleeveSlopeToleranceRatio = 1 / 100.0;
	public static double sleeveSlopeToleranceMaxAllowed = 1 / 100.0;
	
	public static boolean isDetectionUsingImageByDefault = true;
	
	public static final String P_X = "P_X";
	public static final String P_Y = "P_Y";
	public static final String P_Z = "P_Z";
	public static final String RP_X = "RP_X";
	public static final String RP_Y = "RP_Y";
	public static final String RP_Z = "RP_Z";
	public static final String D_X = "D_X";
	public static final String D_Y = "D_Y";
	public static final String D_Z = "D_Z";
	public static final String DR_X = "DR_X";
	public static final String DR_Y = "DR_Y";
	public static final String DR_Z = "DR_Z";
	public static final String D_U = "D_U";
	public static final String D_V = "D_V";
	public static final String D_UV = "D_UV";
	public static final String D_N = "D_N";
	public static final String DR_U = "DR_U";
	public static final String DR_V = "DR_V";
	public static final String DR_UV = "DR_UV";
	public static final String DR_N = "DR_N";
	
	/**
	 * Allowed in-plane position range per axis, with x as the lower bound and y as the upper
	 * bound. When only one range was configured, rangeU and rangeV are the same Point2d object.
	 */
	public record OffsetPositionUVParam(Point2d rangeU, Point2d rangeV) {};
	
	/**
	 * Scans the ascending thresholds and returns the value paired with the first threshold that
	 * the length does not exceed. With thresholds [2, 5] and values [0.01, 0.02], a length of 1
	 * gives 0.01, 3 gives 0.02 and 5 gives 0.02, since the test is inclusive. A length of 6 passes
	 * every threshold and falls through to the last value, 0.02. With no entries at all the result
	 * is positive infinity.
	 */
	public static double getMisalignmentThresholdValue(double length)
	{
		// ctr indexes misalignmentToleranceValues in step with the threshold loop. This needs both
		// lists to have equal lengths, which set keeps by always adding to both together.
		int ctr = 0;
		for (Double lengthThreshold : misalignmentToleranceLengthThresholds)
		{
			if(length <= lengthThreshold)
				return misalignmentToleranceValues.get(ctr);
			
			ctr++;
		}
		
		if(misalignmentToleranceValues.isEmpty())
			return Double.POSITIVE_INFINITY;
		
		return misalignmentToleranceValues.get(misalignmentToleranceValues.size() - 1);
	}
	
	/**
	 * Wraps the tolerance as a symmetric range with x = -threshold and y = threshold. For example,
	 * 0.02 gives (-0.02, 0.02), which metricRangeAllowedStr shows as "+/- 20 mm". An empty table
	 * gives (-infinity, +infinity).
	 */
	public static Point2d getMisalignmentThresholdRange(double length)
	{
		double threshold = getMisalignmentThresholdValue(length);
		return new Point2d(-threshold, threshold);
	}
	
	/**
	 * Strips the _SHORTSTRING and _MILLI markers wherever they occur, leaving the base value key;
	 * for example, DELTA_X_MILLI_SHORTSTRING becomes DELTA_X. Other markers such as _ANGLE, _FRONT
	 * or _BACK are kept.
	 */
	public static String getAskedValueKey(String askedKey)
	{
		return askedKey
				.replace("_SHORTSTRING", "")
				.replace("_MILLI", "");
	}
	
	/**
	 * These predicates test plain substring presence anywhere in the key, so several can be true
	 * for one key. ASK_IF_ALL_COMPLIANT does not contain ASK_IF_COMPLIANT, so the global and
	 * per-criteria compliance tests stay distinct.
	 */
	public static boolean askedKeyIsMilli(String askedKey){return askedKey.contains("_MILLI"); }
	public static boolean askedKeyIsAngle(String askedKey){return askedKey.contains("_ANGLE"); }
	public static boolean askedKeyIsShortString(String askedKey){return askedKey.contains("_SHORTSTRING"); }
	public static boolean askedKeyIsCriteriaCompliance(String askedKey){return askedKey.contains("ASK_IF_COMPLIANT"); }
	public static boolean askedKeyIsGlobalCompliance(String askedKey){return askedKey.contains("ASK_IF_ALL_COMPLIANT"); }
	public static boolean askedKeyIsLocalization(String askedKey){return askedKey.contains("ASK_IF_LOCALIZED"); }
	public static boolean askedKeyIsFront(String askedKey) { return askedKey.contains("_FRONT"); }
	public static boolean askedKeyIsBack(String askedKey) { return askedKey.contains("_BACK"); }
	
	// visibility parameters
	public static double cosAcceptableShortDistance = Math.abs(Math.cos(0.8726646259971648));
	/**
	 * Visibility thresholds are stored as absolute cosines of angles. set replaces them from
	 * visibilityAngle keys given in degrees, so a configured 60 becomes |cos 60°| = 0.5; a larger
	 * stored cosine means a narrower angle.
	 */
	public static double cosMax = Math.abs(Math.cos(0.8726646259971648));
	public static double cosVeryGood = Math.abs(Math.cos(0.3490658503988659));
	/**
	 * These distances are set from visibilityShortDistanceThreshold and visibilityDistanceMax, key
	 * names that differ from the field names.
	 */
	public static double shortDist = 5;
	public static double maxDist = 10;
	
	/**
	 * Overwritten by maxTextureSizeAllowed and adjustIntensitiesWhenHighQuality in set. The stored
	 * items must be an Integer and a Boolean respectively, or the casts there throw
	 * ClassCastException.
	 */
	public static int maxTextureSizeAllowed = 8192;
	public static boolean bAdjustIntensitiesWhenHighQuality = false;
	
	/**
	 * Smudge settings come in four parallel groups: a default plus platines, rails and sleeves.
	 * Each group has an on/off flag, a range, a hole ratio and a hole range inflator, and set
	 * reads each under a key named exactly like the field.
	 */
	public static boolean smudge_default = true;
	public static boolean smudge_platines = true;
	public static boolean smudge_rails = true;
	public static boolean smudge_sleeves = true;
	public static int smudgeRange_default = 1;
	public static int smudgeRange_platines = 1;
	public static int smudgeRange_rails = 1;
	public static int smudgeRange_sleeves = 1;
	public static double smudgeHoleRatio_default = 0.65;
	public static double smudgeHoleRatio_platines = 0.65;
	public static double smudgeHoleRatio_rails = 0.65;
	public static double smudgeHoleRatio_sleeves = 0.65;
	public static int smudgeHoleRangeInflator_default = 5;
	public static int smudgeHoleRangeInflator_platines = 5;
	public static int smudgeHoleRangeInflator_rails = 5;
	public static int smudgeHoleRangeInflator_sleeves = 5;
	
	/**
	 * Maps each criteria name to the family names it applies to, filled from the criteriaTable key
	 * in set. Null means no table was configured: criteriaConcernsFamily then answers true and
	 * getConcernedCriteria answers null.
	 */
	public static Map<String, List<String>> tabCriteria = null;
	/**
	 * With no table, every pair matches. Otherwise the criteria's family list must hold the
	 * family, compared ignoring case. A criteria absent from the table, or whose list
	 * RvUtil.isNullOrEmpty rejects, matches no family.
	 */
	private static boolean criteriaConcernsFamily(String criteria, String family)
	{
		if(tabCriteria == null)
			return true;
		
		List<String> concernedFamilies = tabCriteria.get(criteria);
		if(RvUtil.isNullOrEmpty(concernedFamilies))
			return false;
		
		for (String entry : concernedFamilies) {
			if(entry.equalsIgnoreCase(family))
		    	return true;
		}
		
		return false;
	}
	/**
	 * Tests a criteria against an element through its enhanced detailed family. A null element
	 * never matches, even when no table is configured.
	 */
	public static boolean criteriaConcernsElement(String criteria, RvElementGCItem elem)
	{
		return (elem == null) ? false : criteriaConcernsFamily(criteria, elem.getEnhancedDetailedFamily());		
	}
	/**
	 * Collects each criteria whose family list holds the given family. Unlike
	 * criteriaConcernsFamily, the match uses List.contains and is case-sensitive. Results follow
	 * HashMap iteration order, not configuration order. Returns null without a table and an empty
	 * list when nothing matches.
	 */
	public static List<String> getConcernedCriteria(String enhancedDetailedFamily)
	{
		if(tabCriteria == null)
			return null;
			
			List<String> concernedCriteria = new ArrayList<>();
		for (Map.Entry<String, List<String>> entry : tabCriteria.entrySet()) 
		{
			String criteria = entry.getKey();
			List<String> concernedFamilies = entry.getValue();
			if(RvUtil.isNullOrEmpty(concernedFamilies))
				continue;

			if(concernedFamilies.contains(enhancedDetailedFamily))
			{
			    concernedCriteria.add(criteria);				
			}
		}
		
		return concernedCriteria;
	}
	
	/**
	 * Custom tolerance tables keyed by lower-cased names. The matching custom keys in set clear
	 * and refill them, and the getters lower-case their argument before lookup, so keys match
	 * regardless of case.
	 */
	public static Map<String,OffsetPositionUVParam> tabCustomOffsetPositionUVAllowed = new HashMap<>();
	public static Map<String,Point2d> tabCustomOffsetPositionNormalAllowed = new HashMap<>();
	public static Map<String,Double> tabCustomOffsetAnglePlaneAllowed = new HashMap<>();
	
	/**
	 * Slope tolerances, 0.01 by default, overwritten by offsetSlopeAsPlanned and
	 * offsetSlopeAsBuilt in set.
	 */
	public static double offsetSlopeAsPlanned = 1 / 100.0;
	public static double offsetSlopeAsBuilt = 1 / 100.0;
	
	/**
	 * Default in-plane position tolerance p, used as the symmetric range (-p, p) when a structural
	 * type has no custom entry. It is private and read only through
	 * getOffsetPositionAlongAxisAllowedAsRange.
	 */
	private static double offsetPositionPlaneAllowed = 2/100.0;
	/**
	 * Default normal position range, with x as the lower bound and y as the upper bound. set may
	 * write its x and y in place, or replace the whole object through a 'default' custom entry.
	 * getOffsetPositionNormalAllowed hands out this same object, so callers that keep it see
	 * in-place changes.
	 */
	private static Point2d offsetPositionNormalAllowed = new Point2d(-5/100.0, 5/100.0);
	public static double  offsetDimensionAllowed = 5/100.0;

	/**
	 * Fourreau and tremie tolerances, overwritten by keys named like the fields in set.
	 */
	public static double fourreauToleranceUV = 2/100.0;
	public static double fourreauToleranceN = 2/100.0;
	public static double tremieToleranceUV = 2/100.0;
	public static double tremieToleranceN = 2/100.0;

	/**
	 * Embedding and inner area ratios per family along U and V, each overwritten in set from a key
	 * named exactly like the field. The rail and couple rail groups share their U defaults and
	 * differ along V: 2.5 and 2 for rail against 1.5 and 0.8 for couple rail.
	 */
	public static double embeddingAreaRatioU_couple_rail = 1.5;
	public static double embeddingAreaRatioV_couple_rail = 1.5;
	public static double innerAreaRatioU_couple_rail = 0.8;
	public static double innerAreaRatioV_couple_rail = 0.8;

	public static double embeddingAreaRatioU_rail = 1.5;
	public static double embeddingAreaRatioV_rail = 2.5;
	public static double innerAreaRatioU_rail = 0.8;
	public static double innerAreaRatioV_rail = 2;

	public static double embeddingAreaRatioU_platine = 1.5;
	public static double embeddingAreaRatioV_platine = 1.5;
	public static double innerAreaRatioU_platine = 0.8;
	public static double innerAreaRatioV_platine = 0.8;

	public static double embeddingAreaRatioU_tremie = 1.5;
	public static double embeddingAreaRatioV_tremie = 1.5;
	public static double innerAreaRatioU_tremie = 1.5;
	public static double innerAreaRatioV_tremie = 1.5;

	public static double embeddingAreaRatioU_fourreau = 1.5;
	public static double embeddingAreaRatioV_fourreau = 1.5;
	public static double innerAreaRatioU_fourreau = 1.5;
	public static double innerAreaRatioV_fourreau = 1.5;

	public static double embeddingAreaRatioU_doorFrame = 2;
	public static double embeddingAreaRatioV_doorFrame = 1.3;
	public static double innerAreaRatioU_doorFrame = 0.8;
	public static double innerAreaRatioV_doorFrame = 0.8;
	
	public static double boundingRectangleMinSize = 1.0;
	
	/**
	 * Plane angle tolerance in radians. set converts its degree setting, and the 'default' entry
	 * of customOffsetAnglePlaneAllowed can replace it again; that entry is parsed later, so it
	 * wins.
	 */
	public static double offsetAnglePlaneAllowed = 0.010000736613927507;
	/**
	 * Normal angle tolerance of one degree in radians; set converts the offsetAngleNormalAllowed
	 * setting from degrees.
	 */
	public static double offsetAngleNormalAllowed = 1 * Math.PI/180;
	// couple rail checking
	public static double offsetAlignCoupleRailAllowed = 50 / 1000.0;
	/**
	 * Couple rail distance tolerances. getValueInMilliStr shows them multiplied by 1000, so 50 /
	 * 1000.0 shows as 50 mm and 5 / 1000.0 as 5 mm. The parallelism angle is in radians.
	 */
	public static double offsetSpacingCoupleRailAllowed = 5 / 1000.0;
	public static double angleParallelismCoupleRailAllowed = 0.010000736613927507;
	public static double offsetPlaneityCoupleRailAllowed = 1 / 100.0;
	public static double offsetSurfacePlaneityAllowed = 1 / 1000.0;
	/**
	 * Of these limits and root group names, set overwrites only elementsGCRootGroupName and
	 * nbMaxThreadsAllowed; the rest keep their defaults.
	 */
	public static int nbMaxAttachedLocatorsAllowed = 100;
	public static String elementsGCRootGroupName = "ELEMENTS GC";
	public static String platinesRootGroupName = "PLATINES";
	public static String railsRootGroupName = "RAILS";
	public static String tremiesRootGroupName = "TREMIES";
	public static String fourreauxRootGroupName = "FOURREAUX";
	public static String sleevesRootGroupName = "SLEEVES";
	public static int nbMaxThreadsAllowed = 3;

	/**
	 * Scan and grid settings, overwritten by keys with the same names in set. Those read through
	 * raw casts need the stored object to be the matching Boolean, Double or Integer.
	 */
	public static boolean pointeSubpixellique = true;
	public static double resolutionScan = 3/1000.0;
	public static boolean isgenerateGradient_POC = false;
	public static double generateGradient_POC_MIN = 5.0;
	public static double generateGradient_POC_MAX = 20.0;
	/**
	 * The search thickness has a separate, smaller default of 0.015 for point cloud use; each has
	 * its own key of the same name.
	 */
	public static double searchAreaThickness = 0.1;
	public static double searchAreaThicknessWhenUsingPointCloud = 1.5/100.0;
	public static int localNormalCalculationNbPointsMin = 60;
	public static double localNormalCalculationRadiusRatio = 0.1;
	public static double gridInitialCellSizeWRTprecisionScanRatio = 4;	
	public static double gridDensityRatioMinAllowed = 0.5;
	public static int gridDensityCalculationSearchRange = 5;
	public static int colorDeviationNeighborhoodRangeInGrid = 2;
	public static int colorDeltaAllowed = 5;
	public static int colorDeviationAllowed = 2;
	public static double intensityAdjustPercentThreshold = 0.05;
	
	public static double structureComplianceDeltaMaxAllowed = 0.1; // in metres

	public static int nbPointsInsideTremieThreshold = 100;
	
	/**
	 * Default panel colour with float components (0, 0.5, 0). set replaces it from a Col3f whose
	 * fallback green component, 0.5882353, differs from this default.
	 */
	public static Color panelBackgroundColor = new Color(0.0F, 0.5F, 0.0F); 

	/**
	 * Export column lists and browser table managers per table kind. Each stays null until set
	 * finds the matching key, which is why the accessors check for null first.
	 */
	public static String[] exportTableStructure = null;
	public static RvConfigurationManager browserTableManager = null;
	
	public static String[] tremieExportTableStructure = null;
	public static RvConfigurationManager tremieBrowserTableManager = null;
	
	public static String[] sleeveExportTableStructure = null;
	public static RvConfigurationManager sleeveBrowserTableManager = null;
	
	public static String[] doorFrameExportTableStructure = null;
	public static RvConfigurationManager doorFrameBrowserTableManager = null;
	
	public static boolean displayTheoric = true;
	
	public static boolean bHighQuality = true;
	
	public static double precisionTextureWhenHighQuality = 0.002;
	public static int densityMinInHistogramSearch = 10000;
	
	/**
	 * Holds the last manager passed to set; browserTableFilterConditions reads straight from it.
	 */
	public static RvConfigurationManager paramManager = new RvConfigurationManager();
	
	/**
	 * Status names and update-visibility flags, parallel arrays filled together from statusTable
	 * in set. A flag holds whatever text follows enableUpdateVisibility=, so it need not be one of
	 * the four constants below.
	 */
	public static String[] statusTable = null;
	public static final String statusTableUpdateVisibilityFlag_YES = "YES";
	public static final String statusTableUpdateVisibilityFlag_NO = "NO";
	public static final String statusTableUpdateVisibilityFlag_YES_FRONT = "YES_FRONT";
	public static final String statusTableUpdateVisibilityFlag_YES_BACK = "YES_BACK";
	/**
	 * Stays null until set parses statusTable; then it has one entry per status.
	 */
	public static String[] statusTableUpdateVisibilityFlag = null;
	public static boolean useSiteAreasInVisibilityCheck = true;
	
	/**
	 * Row height used when a table manager was never created. When the manager exists but has no
	 * rowHeight entry, the accessors return a literal 18 instead.
	 */
	public static final int browserTableRowHeightDefault = 18;
	
	public static final String FAMILY_NAME_TREMIE = "TREMIE";
	public static final String FAMILY_NAME_PLATINE = "PLATINE ANCRAGE";
	public static final String FAMILY_NAME_FOURREAU = "FOURREAU";
	public static final String FAMILY_NAME_RAIL = "RAIL";
	public static final String FAMILY_NAME_SLEEVE = "SLEEVE";
	public static final String FAMILY_NAME_EARTHING_TERMINAL = "EARTHING TERMINAL";
	public static final String FAMILY_NAME_DOOR_FRAME = "DOOR";
	public static final String FAMILY_DETAIL_COUPLE_RAIL = "COUPLE RAIL";
	public static final String FAMILY_DETAIL_FIXED_POINT_SLEEVE = "FIXED POINT SLEEVE";
		
	/**
	 * Starts from the DebugMode feature flag and no key in set changes it.
	 * saveIntermediaryResults, by contrast, can be switched through set.
	 */
	public static boolean debugMode = Feature.DebugMode.toBoolean();
	public static boolean saveIntermediaryResults = false;
	
	/**
	 * Structures scanned to pair and link elements. After changing them, callers must call
	 * setMapCouplesElemsIsDirty, or getCoupledElement keeps answering from the old pair cache.
	 */
	static public List<RvElementGCStructure> elementGCStructures = new ArrayList<>();
	
	/*
	 * caching couples of elements
	 */
	private static Map<String, RvElementGCItem[]> mapCouplesElems = new HashMap<>();
	/**
	 * The pair cache maps a meta element id to a two-slot array. dirty starts true, so the first
	 * lookup builds the cache.
	 */
	private static boolean mapCouplesElemsIsDirty = true;
	/**
	 * Marks the pair cache stale; the next getCoupledElement or updateMapCouplesElems call
	 * rebuilds it.
	 */
	public static void setMapCouplesElemsIsDirty() { mapCouplesElemsIsDirty = true; }
	/**
	 * Rebuilds the pair cache from each structure's flat item list. An element's key is its
	 * metaElementId metadata, or else its ref metadata unless that equals the element's own name;
	 * elements with neither are left out. The first element for a key fills slot 0 and later ones
	 * write slot 1, so if three elements share a key, the third replaces the second.
	 */
	public static void updateMapCouplesElems()
	{
		// Returns at once when the cache is clean, so repeated calls do no work until the flag is
		// set again.
		if(!mapCouplesElemsIsDirty) return;

		mapCouplesElems.clear();
		for (RvElementGCStructure structure : elementGCStructures) {
			if(structure == null) continue;
			
			List<RvElementGCItem> elems = structure.getItemsFlatList();
			if(RvUtil.isNullOrEmpty(elems)) continue;
			
			for (RvElementGCItem elem : elems) {
				// The cast requires metaElementId and ref metadata to be Strings when present. A
				// ref equal to the element's name counts as no link.
				String metaElementId = (String)elem.getMetadata("metaElementId");
				if(metaElementId == null)
				{
					metaElementId = (String)elem.getMetadata("ref");
					if(metaElementId != null && metaElementId.equals(elem.name()))
						metaElementId = null;
				}
				if(metaElementId == null) continue;
				
				// A new key gets an empty two-slot pair; a key seen only once keeps slot 1 null.
				RvElementGCItem[] pair = mapCouplesElems.get(metaElementId);
				if(pair == null)
				{
					pair = new RvElementGCItem[2];
					pair[0] = null;
					pair[1] = null;
					mapCouplesElems.put(metaElementId, pair);
				}
				
				if(pair[0] == null) pair[0] = elem;
				else pair[1] = elem;
			}
		}
		// Cleared only after a full rebuild. If the loop throws, the flag stays set and the next
		// lookup rebuilds again.
		mapCouplesElemsIsDirty = false;
	}
	/**
	 * Derives the same key as updateMapCouplesElems, rebuilding the cache first if dirty. It picks
	 * slot 0 unless that is elem, otherwise slot 1 unless that is elem. With pair [A, B], A gives
	 * B and B gives A; with [A, null], A gives null. The comparison is by identity, so an element
	 * missing from its pair gets slot 0.
	 */
	public static RvElementGCItem getCoupledElement(RvElementGCItem elem)
	{
		if(elem == null) return null;
		if(mapCouplesElemsIsDirty) updateMapCouplesElems();

		String metaElementId = (String)elem.getMetadata("metaElementId");
		if(metaElementId == null)
		{
			metaElementId = (String)elem.getMetadata("ref");
			if(metaElementId != null && metaElementId.equals(elem.name()))
				metaElementId = null;
		}
		if(metaElementId == null) return null;

		RvElementGCItem[] couple = mapCouplesElems.get(metaElementId);
		if(couple == null) return null;
			
		return ((couple[0] != elem) ? couple[0] 
				: couple[1] != elem ? couple[1] : null);
	}
	
	/**
	 * Scans every structure on each call without using the pair cache, gathering elements whose
	 * metaElementId metadata equals the given id, in structure and list order. Only metaElementId
	 * is read, with no ref fallback. Returns null rather than an empty list when nothing matches,
	 * and a null id matches nothing.
	 */
	public static List<RvElementGCItem> getLinkedElements(String metaElementId)
	{
		List<RvElementGCItem> linkedElems = null;
		
		for (RvElementGCStructure structure : elementGCStructures) {
			if(structure == null) continue;
			
			List<RvElementGCItem> elems = structure.getItemsFlatList();
			if(RvUtil.isNullOrEmpty(elems)) continue;
			
			for (RvElementGCItem elem : elems) {
				String metaElemId = (String)elem.getMetadata("metaElementId");
				if(metaElemId != null && metaElemId.equals(metaElementId))
				{
					if(linkedElems == null) linkedElems = new ArrayList<>();
					linkedElems.add(elem);
				}
			}
		}
		
		return linkedElems;
	}
	
	/**
	 * Installs a configuration manager and copies each recognized key into its static field.
	 * Absent keys leave the current value untouched, so a second call layers its manager over the
	 * first. A value stored under a different boxed type throws ClassCastException, and a
	 * malformed number in the text tables throws NumberFormatException. Either one stops set part
	 * way, with earlier fields already changed. paramMgr must not be null.
	 */
	public static void set(RvConfigurationManager paramMgr)
	{
		// Stored first, so browserTableFilterConditions sees this manager even if parsing below
		// throws.
		paramManager = paramMgr;
		
		if(paramManager.containsConfigurationItem("structureComplianceDeltaMaxAllowed"))
			structureComplianceDeltaMaxAllowed = (Double)paramManager.getConfigurationItem("structureComplianceDeltaMaxAllowed");
		// Angle keys are in degrees and stored as |cos| of the angle. For example,
		// visibilityAngleVeryGood 20 gives about 0.940, and 60 gives 0.5.
		if(paramManager.containsConfigurationItem("visibilityAngleMax"))
			cosMax = Math.abs(Math.cos((double)paramManager.getConfigurationItem("visibilityAngleMax") * Math.PI / 180.0));
		if(paramManager.containsConfigurationItem("visibilityAngleVeryGood"))
			cosVeryGood = Math.abs(Math.cos((double)paramManager.getConfigurationItem("visibilityAngleVeryGood") * Math.PI / 180.0));
		if(paramManager.containsConfigurationItem("visibilityAngleVeryGoodAtShortDistance"))
			cosAcceptableShortDistance = Math.abs(Math.cos((double)paramManager.getConfigurationItem("visibilityAngleVeryGoodAtShortDistance") * Math.PI / 180.0));
		if(paramManager.containsConfigurationItem("visibilityDistanceMax"))
			maxDist = (Double)paramManager.getConfigurationItem("visibilityDistanceMax");
		if(paramManager.containsConfigurationItem("visibilityShortDistanceThreshold"))
			shortDist = (Double)paramManager.getConfigurationItem("visibilityShortDistanceThreshold");
		if(paramManager.containsConfigurationItem("adjustIntensitiesWhenHighQuality"))
			bAdjustIntensitiesWhenHighQuality = (Boolean)paramManager.getConfigurationItem("adjustIntensitiesWhenHighQuality");
		if(paramManager.containsConfigurationItem("maxTextureSizeAllowed"))
			maxTextureSizeAllowed = (Integer)paramManager.getConfigurationItem("maxTextureSizeAllowed");
		// tolerances
		if(paramManager.containsConfigurationItem("offsetPositionPlaneAllowed"))
			offsetPositionPlaneAllowed = (double)paramManager.getConfigurationItem("offsetPositionPlaneAllowed");
		// A single value v sets the normal range to (-v, v) by writing x and y of the existing
		// Point2d in place. A caller holding that object sees the new bounds. A later 'default'
		// entry in customOffsetPositionNormalAllowed replaces the object instead.
		if(paramManager.containsConfigurationItem("offsetPositionNormalAllowed"))
		{
			double val = (double)paramManager.getConfigurationItem("offsetPositionNormalAllowed");
			offsetPositionNormalAllowed.x = -val;
			offsetPositionNormalAllowed.y = val;
		}
		// Plane and normal angle keys are in degrees and converted with PI / 180; for example, 0.5
		// becomes about 0.008727 rad.
		if(paramManager.containsConfigurationItem("offsetAnglePlaneAllowed"))
			offsetAnglePlaneAllowed = (double)paramManager.getConfigurationItem("offsetAnglePlaneAllowed") * Math.PI / 180.0;
		if(paramManager.containsConfigurationItem("offsetAngleNormalAllowed"))
			offsetAngleNormalAllowed = (double)paramManager.getConfigurationItem("offsetAngleNormalAllowed") * Math.PI / 180.0;
		if(paramManager.containsConfigurationItem("offsetDimensionAllowed"))
			offsetDimensionAllowed = (double)paramManager.getConfigurationItem("offsetDimensionAllowed");

		// Couple rail distance tolerances are taken as given; only the parallelism angle below is
		// converted from degrees.
		if(paramManager.containsConfigurationItem("offsetAlignCoupleRailAllowed"))
			offsetAlignCoupleRailAllowed = (double)paramManager.getConfigurationItem("offsetAlignCoupleRailAllowed");
		if(paramManager.containsConfigurationItem("offsetSpacingCoupleRailAllowed"))
			offsetSpacingCoupleRailAllowed = (double)paramManager.getConfigurationItem("offsetSpacingCoupleRailAllowed");
		if(paramManager.containsConfigurationItem("angleParallelismCoupleRailAllowed"))
			angleParallelismCoupleRailAllowed = (double)paramManager.getConfigurationItem("angleParallelismCoupleRailAllowed") * Math.PI / 180.0;
		if(paramManager.containsConfigurationItem("offsetPlaneityCoupleRailAllowed"))
			offsetPlaneityCoupleRailAllowed = (double)paramManager.getConfigurationItem("offsetPlaneityCoupleRailAllowed");
		if(paramManager.containsConfigurationItem("offsetSlopeAsPlanned"))
			offsetSlopeAsPlanned = (double)paramManager.getConfigurationItem("offsetSlopeAsPlanned");
		if(paramManager.containsConfigurationItem("offsetSlopeAsBuilt"))
			offsetSlopeAsBuilt = (double)paramManager.getConfigurationItem("offsetSlopeAsBuilt");
		if(paramManager.containsConfigurationItem("offsetSurfacePlaneityAllowed"))
			offsetSurfacePlaneityAllowed = (double)paramManager.getConfigurationItem("offsetSurfacePlaneityAllowed");

		if(paramManager.containsConfigurationItem("fourreauToleranceUV"))
			fourreauToleranceUV = (double)paramManager.getConfigurationItem("fourreauToleranceUV");
		if(paramManager.containsConfigurationItem("fourreauToleranceN"))
			fourreauToleranceN = (double)paramManager.getConfigurationItem("fourreauToleranceN");
		if(paramManager.containsConfigurationItem("tremieToleranceUV"))
			tremieToleranceUV = (double)paramManager.getConfigurationItem("tremieToleranceUV");
		if(paramManager.containsConfigurationItem("tremieToleranceN"))
			tremieToleranceN = (double)paramManager.getConfigurationItem("tremieToleranceN");
		
		if(paramManager.containsConfigurationItem("elementsGCRootGroupName"))
			elementsGCRootGroupName = (String)paramManager.getConfigurationItem("elementsGCRootGroupName");
		
		if(paramManager.containsConfigurationItem("nbMaxThreadsAllowed"))
			nbMaxThreadsAllowed = (Integer)paramManager.getConfigurationItem("nbMaxThreadsAllowed");

		if(paramManager.containsConfigurationItem("resolutionScan"))
			resolutionScan = (Double)paramManager.getConfigurationItem("resolutionScan");
		if(paramManager.containsConfigurationItem("searchAreaThickness"))
			searchAreaThickness = (Double)paramManager.getConfigurationItem("searchAreaThickness");
		if(paramManager.containsConfigurationItem("searchAreaThicknessWhenUsingPointCloud"))
			searchAreaThicknessWhenUsingPointCloud = (Double)paramManager.getConfigurationItem("searchAreaThicknessWhenUsingPointCloud");
		// The gradient flag and bounds go through getBoolean and getDouble, with the current
		// values as fallbacks. The neighbouring keys use raw casts instead.
		if(paramManager.containsConfigurationItem("isgenerateGradient_POC"))
			isgenerateGradient_POC = paramManager.getBoolean("isgenerateGradient_POC", false);
		if(paramManager.containsConfigurationItem("generateGradient_POC_MIN"))
			generateGradient_POC_MIN = paramManager.getDouble("generateGradient_POC_MIN", generateGradient_POC_MIN);
		if(paramManager.containsConfigurationItem("generateGradient_POC_MAX"))
			generateGradient_POC_MAX = paramManager.getDouble("generateGradient_POC_MAX", generateGradient_POC_MAX);
		if(paramManager.containsConfigurationItem("localNormalCalculationNbPointsMin"))
			localNormalCalculationNbPointsMin = (Integer)paramManager.getConfigurationItem("localNormalCalculationNbPointsMin");
		if(paramManager.containsConfigurationItem("localNormalCalculationRadiusRatio"))
			localNormalCalculationRadiusRatio = (Double)paramManager.getConfigurationItem("localNormalCalculationRadiusRatio");
		if(paramManager.containsConfigurationItem("gridInitialCellSizeWRTprecisionScanRatio"))
			gridInitialCellSizeWRTprecisionScanRatio = (Double)paramManager.getConfigurationItem("gridInitialCellSizeWRTprecisionScanRatio");
		if(paramManager.containsConfigurationItem("gridDensityRatioMinAllowed"))
			gridDensityRatioMinAllowed = (Double)paramManager.getConfigurationItem("gridDensityRatioMinAllowed");
		if(paramManager.containsConfigurationItem("gridDensityCalculationSearchRange"))
			gridDensityCalculationSearchRange = (Integer)paramManager.getConfigurationItem("gridDensityCalculationSearchRange");
		if(paramManager.containsConfigurationItem("colorDeviationNeighborhoodRangeInGrid"))
			colorDeviationNeighborhoodRangeInGrid = (Integer)paramManager.getConfigurationItem("colorDeviationNeighborhoodRangeInGrid");
		if(paramManager.containsConfigurationItem("colorDeltaAllowed"))
			colorDeltaAllowed = (Integer)paramManager.getConfigurationItem("colorDeltaAllowed");
		if(paramManager.containsConfigurationItem("colorDeviationAllowed"))
			colorDeviationAllowed = (Integer)paramManager.getConfigurationItem("colorDeviationAllowed");
		if(paramManager.containsConfigurationItem("intensityAdjustPercentThreshold"))
			intensityAdjustPercentThreshold = (Double)paramManager.getConfigurationItem("intensityAdjustPercentThreshold");
		// Builds the panel colour from a Col3f. java.awt.Color rejects float components outside 0
		// to 1 with IllegalArgumentException.
		if(paramManager.containsConfigurationItem("panelBackgroundColor")) {
			Col3f col3f = paramManager.get("panelBackgroundColor", Col3f.class, new Col3f(0.0F, 0.5882353F, 0.0F));
			panelBackgroundColor = new Color(col3f.getX(), col3f.getY(), col3f.getZ());
		}
		if(paramManager.containsConfigurationItem("nbPointsInsideTremieThreshold"))
			nbPointsInsideTremieThreshold = (Integer)paramManager.getConfigurationItem("nbPointsInsideTremieThreshold");
		if(paramManager.containsConfigurationItem("pointeSubpixellique"))
			pointeSubpixellique = (Boolean)paramManager.getConfigurationItem("pointeSubpixellique");
		if(paramManager.containsConfigurationItem("embeddingAreaRatioU_couple_rail"))
			embeddingAreaRatioU_couple_rail = (Double)paramManager.getConfigurationItem("embeddingAreaRatioU_couple_rail");
		if(paramManager.containsConfigurationItem("embeddingAreaRatioV_couple_rail"))
			embeddingAreaRatioV_couple_rail = (Double)paramManager.getConfigurationItem("embeddingAreaRatioV_couple_rail");
		if(paramManager.containsConfigurationItem("innerAreaRatioU_couple_rail"))
			innerAreaRatioU_couple_rail = (Double)paramManager.getConfigurationItem("innerAreaRatioU_couple_rail");
		if(paramManager.containsConfigurationItem("innerAreaRatioV_couple_rail"))
			innerAreaRatioV_couple_rail = (Double)paramManager.getConfigurationItem("innerAreaRatioV_couple_rail");
		
		// The rail ratios use primitive (double) casts where the other families use (Double). Both
		// unbox, so a stored Double works for either.
		if(paramManager.containsConfigurationItem("embeddingAreaRatioU_rail"))
			embeddingAreaRatioU_rail = (double)paramManager.getConfigurationItem("embeddingAreaRatioU_rail");
		if(paramManager.containsConfigurationItem("embeddingAreaRatioV_rail"))
			embeddingAreaRatioV_rail = (double)paramManager.getConfigurationItem("embeddingAreaRatioV_rail");
		if(paramManager.containsConfigurationItem("innerAreaRatioU_rail"))
			innerAreaRatioU_rail = (double)paramManager.getConfigurationItem("innerAreaRatioU_rail");
		if(paramManager.containsConfigurationItem("innerAreaRatioV_rail"))
			innerAreaRatioV_rail = (double)paramManager.getConfigurationItem("innerAreaRatioV_rail");
		
		if(paramManager.containsConfigurationItem("embeddingAreaRatioU_platine"))
			embeddingAreaRatioU_platine = (Double)paramManager.getConfigurationItem("embeddingAreaRatioU_platine");
		if(paramManager.containsConfigurationItem("embeddingAreaRatioV_platine"))
			embeddingAreaRatioV_platine = (Double)paramManager.getConfigurationItem("embeddingAreaRatioV_platine");
		if(paramManager.containsConfigurationItem("innerAreaRatioU_platine"))
			innerAreaRatioU_platine = (Double)paramManager.getConfigurationItem("innerAreaRatioU_platine");
		if(paramManager.containsConfigurationItem("innerAreaRatioV_platine"))
			innerAreaRatioV_platine = (Double)paramManager.getConfigurationItem("innerAreaRatioV_platine");
		
		if(paramManager.containsConfigurationItem("embeddingAreaRatioU_tremie"))
			embeddingAreaRatioU_tremie = (Double)paramManager.getConfigurationItem("embeddingAreaRatioU_tremie");
		if(paramManager.containsConfigurationItem("embeddingAreaRatioV_tremie"))
			embeddingAreaRatioV_tremie = (Double)paramManager.getConfigurationItem("embeddingAreaRatioV_tremie");
		if(paramManager.containsConfigurationItem("innerAreaRatioU_tremie"))
			innerAreaRatioU_tremie = (Double)paramManager.getConfigurationItem("innerAreaRatioU_tremie");
		if(paramManager.containsConfigurationItem("innerAreaRatioV_tremie"))
			innerAreaRatioV_tremie = (Double)paramManager.getConfigurationItem("innerAreaRatioV_tremie");
		
		if(paramManager.containsConfigurationItem("embeddingAreaRatioU_fourreau"))
			embeddingAreaRatioU_fourreau = (Double)paramManager.getConfigurationItem("embeddingAreaRatioU_fourreau");
		if(paramManager.containsConfigurationItem("embeddingAreaRatioV_fourreau"))
			embeddingAreaRatioV_fourreau = (Double)paramManager.getConfigurationItem("embeddingAreaRatioV_fourreau");
		if(paramManager.containsConfigurationItem("innerAreaRatioU_fourreau"))
			innerAreaRatioU_fourreau = (Double)paramManager.getConfigurationItem("innerAreaRatioU_fourreau");
		if(paramManager.containsConfigurationItem("innerAreaRatioV_fourreau"))
			innerAreaRatioV_fourreau = (Double)paramManager.getConfigurationItem("innerAreaRatioV_fourreau");
		
		if(paramManager.containsConfigurationItem("embeddingAreaRatioU_doorFrame"))
			embeddingAreaRatioU_doorFrame = (Double)paramManager.getConfigurationItem("embeddingAreaRatioU_doorFrame");
		if(paramManager.containsConfigurationItem("embeddingAreaRatioV_doorFrame"))
			embeddingAreaRatioV_doorFrame = (Double)paramManager.getConfigurationItem("embeddingAreaRatioV_doorFrame");
		if(paramManager.containsConfigurationItem("innerAreaRatioU_doorFrame"))
			innerAreaRatioU_doorFrame = (Double)paramManager.getConfigurationItem("innerAreaRatioU_doorFrame");
		if(paramManager.containsConfigurationItem("innerAreaRatioV_doorFrame"))
			innerAreaRatioV_doorFrame = (Double)paramManager.getConfigurationItem("innerAreaRatioV_doorFrame");
		
		if(paramManager.containsConfigurationItem("boundingRectangleMinSize"))
			boundingRectangleMinSize = (Double)paramManager.getConfigurationItem("boundingRectangleMinSize");
		if(paramManager.containsConfigurationItem("useSiteAreasInVisibilityCheck"))
			useSiteAreasInVisibilityCheck = (Boolean)paramManager.getConfigurationItem("useSiteAreasInVisibilityCheck");
		
		if(paramManager.containsConfigurationItem("fitToPointCloudBorderSize_platine"))
			fitToPointCloudBorderSize_platine = (Double)paramManager.getConfigurationItem("fitToPointCloudBorderSize_platine");
		if(paramManager.containsConfigurationItem("fitToPointCloudBorderSize_rail"))
			fitToPointCloudBorderSize_rail = (Double)paramManager.getConfigurationItem("fitToPointCloudBorderSize_rail");
		// The rail outer band reads fitToPointCloudExternalBorder_rail and the accepted Z gap
		// reads fitToPointCloudAllowedDeltaZ; these key names differ from the fields they fill.
		if(paramManager.containsConfigurationItem("fitToPointCloudExternalBorder_rail"))
			fitToPointCloudBandeExterne_rail = (Double)paramManager.getConfigurationItem("fitToPointCloudExternalBorder_rail");
		if(paramManager.containsConfigurationItem("fitToPointCloudAllowedDeltaZ"))
			fitToPointCloudEcartZAccepte = (double)paramManager.getConfigurationItem("fitToPointCloudAllowedDeltaZ");
		if(paramManager.containsConfigurationItem("sleeveSlopeToleranceRatio"))
			sleeveSlopeToleranceRatio = (Double)paramManager.getConfigurationItem("sleeveSlopeToleranceRatio");
		if(paramManager.containsConfigurationItem("sleeveSlopeToleranceMaxAllowed"))
			sleeveSlopeToleranceMaxAllowed = (Double)paramManager.getConfigurationItem("sleeveSlopeToleranceMaxAllowed");
		
		// Smudge flags go through getBoolean with true as the fallback. Ranges, ratios and
		// inflators use raw Integer and Double casts.
		if (paramManager.containsConfigurationItem("smudge_default")) {
			smudge_default = paramManager.getBoolean("smudge_default", true);
		}
		if (paramManager.containsConfigurationItem("smudge_platines")) {
			smudge_platines = paramManager.getBoolean("smudge_platines", true);
		}
		if (paramManager.containsConfigurationItem("smudge_rails")) {
			smudge_rails = paramManager.getBoolean("smudge_rails", true);
		}
		if (paramManager.containsConfigurationItem("smudge_sleeves")) {
			smudge_sleeves = paramManager.getBoolean("smudge_sleeves", true);
		}
		
		if(paramManager.containsConfigurationItem("smudgeRange_default"))
			smudgeRange_default = (Integer)paramManager.getConfigurationItem("smudgeRange_default");
		if(paramManager.containsConfigurationItem("smudgeRange_platines"))
			smudgeRange_platines = (Integer)paramManager.getConfigurationItem("smudgeRange_platines");
		if(paramManager.containsConfigurationItem("smudgeRange_rails"))
			smudgeRange_rails = (Integer)paramManager.getConfigurationItem("smudgeRange_rails");
		if(paramManager.containsConfigurationItem("smudgeRange_sleeves"))
			smudgeRange_sleeves = (Integer)paramManager.getConfigurationItem("smudgeRange_sleeves");
		
		if(paramManager.containsConfigurationItem("smudgeHoleRatio_default"))
			smudgeHoleRatio_default = (Double)paramManager.getConfigurationItem("smudgeHoleRatio_default");
		if(paramManager.containsConfigurationItem("smudgeHoleRatio_platines"))
			smudgeHoleRatio_platines = (Double)paramManager.getConfigurationItem("smudgeHoleRatio_platines");
		if(paramManager.containsConfigurationItem("smudgeHoleRatio_rails"))
			smudgeHoleRatio_rails = (Double)paramManager.getConfigurationItem("smudgeHoleRatio_rails");
		if(paramManager.containsConfigurationItem("smudgeHoleRatio_sleeves"))
			smudgeHoleRatio_sleeves = (Double)paramManager.getConfigurationItem("smudgeHoleRatio_sleeves");
		
		if(paramManager.containsConfigurationItem("smudgeHoleRangeInflator_default"))
			smudgeHoleRangeInflator_default = (Integer)paramManager.getConfigurationItem("smudgeHoleRangeInflator_default");
		if(paramManager.containsConfigurationItem("smudgeHoleRangeInflator_platines"))
			smudgeHoleRangeInflator_platines = (Integer)paramManager.getConfigurationItem("smudgeHoleRangeInflator_platines");
		if(paramManager.containsConfigurationItem("smudgeHoleRangeInflator_rails"))
			smudgeHoleRangeInflator_rails = (Integer)paramManager.getConfigurationItem("smudgeHoleRangeInflator_rails");
		if(paramManager.containsConfigurationItem("smudgeHoleRangeInflator_sleeves"))
			smudgeHoleRangeInflator_sleeves = (Integer)paramManager.getConfigurationItem("smudgeHoleRangeInflator_sleeves");
		
		// The highQuality key fills bHighQuality with false as the getBoolean fallback, although
		// the field itself defaults to true.
		if(paramManager.containsConfigurationItem("highQuality"))
			bHighQuality = paramManager.getBoolean("highQuality", false);
		if(paramManager.containsConfigurationItem("precisionTextureWhenHighQuality"))
			precisionTextureWhenHighQuality = (double)paramManager.getConfigurationItem("precisionTextureWhenHighQuality");
		
		if(paramManager.containsConfigurationItem("saveIntermediaryResults"))
			saveIntermediaryResults = paramManager.getBoolean("saveIntermediaryResults", false);

		// criteriaTable holds records separated by ';'. Each record has exactly two
		// comma-separated parts, 'criteria:NAME' and 'families:F1#F2', in either order, with
		// labels matched ignoring case. For example, 'criteria:SLOPE,families:RAIL#SLEEVE' maps
		// SLOPE to [RAIL, SLEEVE]. Records with another part count, a missing label or an empty
		// side are skipped, and a repeated criteria name replaces the earlier list.
		if(paramManager.containsConfigurationItem("criteriaTable"))
		{
			// The table is replaced as soon as the key exists. A key with no valid record
			// therefore leaves an empty non-null map, and the no-table defaults of the lookups no
			// longer apply.
			tabCriteria = new HashMap<>();
			
			String[] criteriaTableEntries = ((String) paramManager.getConfigurationItem("criteriaTable")).split(";");
			if(criteriaTableEntries != null)
			{
				for (String criteriaRecord : criteriaTableEntries) {
					if(RvUtil.isNullOrEmpty(criteriaRecord)) continue;
					// A family list cannot contain commas: a comma splits the record, and more
					// than two parts cause the record to be skipped.
					String[] criteriaAndFamilies = criteriaRecord.split(",");
					if(criteriaAndFamilies == null || criteriaAndFamilies.length != 2)
						continue;
					
					String criteria = null;;
					String familiesStr = null;
					// Each part is classified by its label. A part containing a second ':' splits
					// into three pieces and is ignored, because the split must give exactly two.
					for(int k = 0; k < 2; ++k)
					{
						String partStr = criteriaAndFamilies[k].trim();
						if(partStr.contains(":"))
						{
							if(partStr.toLowerCase().startsWith("criteria"))
							{
								String[] tmpSplit = partStr.split(":");
								if(tmpSplit.length == 2 && tmpSplit[0].trim().equalsIgnoreCase("criteria"))
									criteria = tmpSplit[1].trim();
							}
							else if(partStr.toLowerCase().startsWith("families"))
							{
								String[] tmpSplit = partStr.split(":");
								if(tmpSplit.length == 2 && tmpSplit[0].trim().equalsIgnoreCase("families"))
			    					familiesStr = tmpSplit[1].trim();		
							}
						}
					}
					if(RvUtil.isNullOrEmpty(criteria) || RvUtil.isNullOrEmpty(familiesStr)) continue;
					
					// A '#' is appended when missing. String.split drops trailing empty strings,
					// so 'RAIL#' still yields the single family RAIL. Empty strings between two
					// '#' are kept as empty family names.
					if(!familiesStr.contains("#"))
						familiesStr += "#";
					String[] tmpSplit = familiesStr.split("#");			
					if(tmpSplit == null || tmpSplit.length == 0)
						continue;

					List<String> familyDetailsThisCriteria = new ArrayList<>();
					for (String family : tmpSplit) 
					{
						String detailedFamily = family.trim();
						familyDetailsThisCriteria.add(detailedFamily);
					}
					if(!RvUtil.isNullOrEmpty(familyDetailsThisCriteria))
						tabCriteria.put(criteria, familyDetailsThisCriteria);
				}
			}
		}
		
		// statusTable holds '#'-separated entries, each a status name optionally followed by
		// '::enableUpdateVisibility=FLAG'. For example,
		// 'UNCHECKED#DONE::enableUpdateVisibility=NO' gives names [UNCHECKED, DONE] and flags
		// [YES, NO].
		if(paramManager.containsConfigurationItem("statusTable"))
		{
			String[] tmpSplit = ((String) paramManager.getConfigurationItem("statusTable")).split("#");

			statusTable = new String[tmpSplit.length];
			statusTableUpdateVisibilityFlag = new String[tmpSplit.length];
			// Every flag starts as YES, so entries without the option keep YES.
			for (int i = 0; i < statusTableUpdateVisibilityFlag.length; i++) {
				statusTableUpdateVisibilityFlag[i] = statusTableUpdateVisibilityFlag_YES;
			}

			for (int i = 0; i < statusTable.length; i++) {
				String strVal = tmpSplit[i].trim();
				// Text after '::' that does not start with enableUpdateVisibility= is dropped, and
				// the flag stays YES.
				if(strVal.contains("::"))
				{
					String[] tmpSplit3 = strVal.split("::");
					statusTable[i] = tmpSplit3[0].trim();
					if(tmpSplit3[1].trim().startsWith("enableUpdateVisibility="))
						statusTableUpdateVisibilityFlag[i] = tmpSplit3[1].substring("enableUpdateVisibility=".length()).trim();
				}
				else
					statusTable[i] = strVal;
			}

			// The parsed arrays are shared with RvElementGCItem by reference, and the first status
			// becomes its unchecked status, so the order of entries in the setting matters.
			RvElementGCItem.statusTable = statusTable;
			RvElementGCItem.statusTableUpdateVisibilityFlag = statusTableUpdateVisibilityFlag;
			RvElementGCItem.STATUS_UNCHECKED = statusTable[0];
		}

		// The main browser manager is created on first use. The structure is stored as a ';'-split
		// String array under STRUCTURE, free parameters go to setConfigurationItems, and title
		// renderers go under TITLE RENDERER. The accessors further down read these same keys.
		if(paramManager.containsConfigurationItem("browserTableStructure"))
		{ 
			if(browserTableManager == null)
				browserTableManager = new RvConfigurationManager();
			
			browserTableManager.setConfigurationItem("STRUCTURE", ((String) paramManager.getConfigurationItem("browserTableStructure")).split(";"));
		}
		if(paramManager.containsConfigurationItem("browserTableParam"))
		{ 
			if(browserTableManager == null)
				browserTableManager = new RvConfigurationManager();
			
			browserTableManager.setConfigurationItems((String)paramManager.getConfigurationItem("browserTableParam"));
		}
		
		if(paramManager.containsConfigurationItem("browserTableTitleRenderer")) {
			if (browserTableManager == null)
				browserTableManager = new RvConfigurationManager();

			String str = (String) paramManager.getConfigurationItem("browserTableTitleRenderer");

			if (str != null) {
				ArrayList<RvConfigurationManager> iconFieldMgrs = RvTreeTableHelper.getTableTitleRenderer(str);
				browserTableManager.setConfigurationItem("TITLE RENDERER", iconFieldMgrs);
			}
		}
		
		// The renderer manager is stored on browserTableManager without creating it here. This key
		// therefore relies on one of the three keys above having created the manager first.
		if(paramManager.containsConfigurationItem("browserTableRenderers")) {
			RvConfigurationManager rendererManager = RvTreeTableHelper.getTableRendererManager(
					(String) paramManager.getConfigurationItem("browserTableRenderers"));
			browserTableManager.setConfigurationItem("RENDERER MANAGER", rendererManager);
		}
		
		// The export structure is a plain ';'-split array kept on this class, not on any manager.
		if(paramManager.containsConfigurationItem("exportTableStructure"))
			exportTableStructure = ((String) paramManager.getConfigurationItem("exportTableStructure")).split(";");
		
		
		// Tremie tables repeat the same four steps and the export split under their own key
		// prefix. The same holds for the sleeve and door frame blocks that follow.
		if(paramManager.containsConfigurationItem("tremieBrowserTableStructure"))
		{ 
			if(tremieBrowserTableManager == null)
				tremieBrowserTableManager = new RvConfigurationManager();
			
			tremieBrowserTableManager.setConfigurationItem("STRUCTURE", ((String) paramManager.getConfigurationItem("tremieBrowserTableStructure")).split(";"));
		}
		if(paramManager.containsConfigurationItem("tremieBrowserTableParam"))
		{ 
			if(tremieBrowserTableManager == null)
				tremieBrowserTableManager = new RvConfigurationManager();
			
			tremieBrowserTableManager.setConfigurationItems((String)paramManager.getConfigurationItem("tremieBrowserTableParam"));
		}
		
		if(paramManager.containsConfigurationItem("tremieBrowserTableTitleRenderer")) {
			if (tremieBrowserTableManager == null)
				tremieBrowserTableManager = new RvConfigurationManager();

			String str = (String) paramManager.getConfigurationItem("tremieBrowserTableTitleRenderer");

			if (str != null) {
				ArrayList<RvConfigurationManager> iconFieldMgrs = RvTreeTableHelper.getTableTitleRenderer(str);
				tremieBrowserTableManager.setConfigurationItem("TITLE RENDERER", iconFieldMgrs);
			}
		}
		
		if(paramManager.containsConfigurationItem("tremieBrowserTableRenderers")) {
			RvConfigurationManager rendererManager = RvTreeTableHelper.getTableRendererManager(
					(String) paramManager.getConfigurationItem("tremieBrowserTableRenderers"));
			tremieBrowserTableManager.setConfigurationItem("RENDERER MANAGER", rendererManager);
		}
		
		if(paramManager.containsConfigurationItem("tremieExportTableStructure"))
			tremieExportTableStructure = ((String) paramManager.getConfigurationItem("tremieExportTableStructure")).split(";");
		
		
		if(paramManager.containsConfigurationItem("sleeveBrowserTableStructure"))
		{ 
			if(sleeveBrowserTableManager == null)
				sleeveBrowserTableManager = new RvConfigurationManager();
			
			sleeveBrowserTableManager.setConfigurationItem("STRUCTURE", ((String) paramManager.getConfigurationItem("sleeveBrowserTableStructure")).split(";"));
		}
		if(paramManager.containsConfigurationItem("sleeveBrowserTableParam"))
		{ 
			if(sleeveBrowserTableManager == null)
				sleeveBrowserTableManager = new RvConfigurationManager();
			
			sleeveBrowserTableManager.setConfigurationItems((String)paramManager.getConfigurationItem("sleeveBrowserTableParam"));
		}
		
		if(paramManager.containsConfigurationItem("sleeveBrowserTableTitleRenderer")) {
			if (sleeveBrowserTableManager == null)
				sleeveBrowserTableManager = new RvConfigurationManager();

			String str = (String) paramManager.getConfigurationItem("sleeveBrowserTableTitleRenderer");

			if (str != null) {
				ArrayList<RvConfigurationManager> iconFieldMgrs = RvTreeTableHelper.getTableTitleRenderer(str);
				sleeveBrowserTableManager.setConfigurationItem("TITLE RENDERER", iconFieldMgrs);
			}
		}
		
		if(paramManager.containsConfigurationItem("sleeveBrowserTableRenderers")) {
			RvConfigurationManager rendererManager = RvTreeTableHelper.getTableRendererManager(
					(String) paramManager.getConfigurationItem("sleeveBrowserTableRenderers"));
			sleeveBrowserTableManager.setConfigurationItem("RENDERER MANAGER", rendererManager);
		}
		
		if(paramManager.containsConfigurationItem("sleeveExportTableStructure"))
			sleeveExportTableStructure = ((String) paramManager.getConfigurationItem("sleeveExportTableStructure")).split(";");
		
		
		// Door frame tables follow the same steps. The browserType dispatchers further down have
		// no door frame case, so these settings are read only through the doorFrame accessors.
		if(paramManager.containsConfigurationItem("doorFrameBrowserTableStructure"))
		{ 
			if(doorFrameBrowserTableManager == null)
				doorFrameBrowserTableManager = new RvConfigurationManager();
			
			doorFrameBrowserTableManager.setConfigurationItem("STRUCTURE", ((String) paramManager.getConfigurationItem("doorFrameBrowserTableStructure")).split(";"));
		}
		if(paramManager.containsConfigurationItem("doorFrameBrowserTableParam"))
		{ 
			if(doorFrameBrowserTableManager == null)
				doorFrameBrowserTableManager = new RvConfigurationManager();
			
			doorFrameBrowserTableManager.setConfigurationItems((String)paramManager.getConfigurationItem("doorFrameBrowserTableParam"));
		}
		
		if(paramManager.containsConfigurationItem("doorFrameBrowserTableTitleRenderer")) {
			if (doorFrameBrowserTableManager == null)
				doorFrameBrowserTableManager = new RvConfigurationManager();

			String str = (String) paramManager.getConfigurationItem("doorFrameBrowserTableTitleRenderer");

			if (str != null) {
				ArrayList<RvConfigurationManager> iconFieldMgrs = RvTreeTableHelper.getTableTitleRenderer(str);
				doorFrameBrowserTableManager.setConfigurationItem("TITLE RENDERER", iconFieldMgrs);
			}
		}
		
		if(paramManager.containsConfigurationItem("doorFrameBrowserTableRenderers")) {
			RvConfigurationManager rendererManager = RvTreeTableHelper.getTableRendererManager(
					(String) paramManager.getConfigurationItem("doorFrameBrowserTableRenderers"));
			doorFrameBrowserTableManager.setConfigurationItem("RENDERER MANAGER", rendererManager);
		}
		
		if(paramManager.containsConfigurationItem("doorFrameExportTableStructure"))
			doorFrameExportTableStructure = ((String) paramManager.getConfigurationItem("doorFrameExportTableStructure")).split(";");
		
		// Rebuilt on every call, whether or not any key was present, from the surface planeity
		// tolerance t. The stops are -30t, -10t, -t, 0, t, 10t and 30t; with t = 0.001 that is
		// -0.03, -0.01, -0.001, 0, 0.001, 0.01 and 0.03. It must run after
		// offsetSurfacePlaneityAllowed is read above, so the configured value is used.
		float valMagentaLow = - 30.0f * (float) offsetSurfacePlaneityAllowed;
		float valBlue = - 10.0f * (float) offsetSurfacePlaneityAllowed;
		float valCyan = - (float) offsetSurfacePlaneityAllowed;
		float valGreen = 0.0f;
		float valYellow = (float) offsetSurfacePlaneityAllowed;
		float valRed = 10.0f * (float) offsetSurfacePlaneityAllowed;
		float valMagentaHigh = 30.0f * (float) offsetSurfacePlaneityAllowed;
		defaultOffsetPalette = new RvGradiantPalette(valMagentaLow, 
														valBlue, 
														valCyan, 
														valGreen,
														valYellow,
														valRed,
														valMagentaHigh);

		// misalignmentTolerances holds ';'-separated records 'threshold:L,value:T', parts in
		// either order. Both lists are cleared first, so the key replaces the whole table. A
		// record missing either part keeps the positive infinity marker and is skipped.
		if(paramManager.containsConfigurationItem("misalignmentTolerances"))
		{
			misalignmentToleranceLengthThresholds.clear();
			misalignmentToleranceValues.clear();

			String[] lines = ((String) paramManager.getConfigurationItem("misalignmentTolerances")).split(";");
			if(lines != null)
			{
				for (String line : lines) {
					if(RvUtil.isNullOrEmpty(line)) continue;
					String[] keyval = line.split(",");
					if(keyval == null || keyval.length != 2)
						continue;
					
					double threshold = Double.POSITIVE_INFINITY;;
					double value = Double.POSITIVE_INFINITY;;
					for(int k = 0; k < 2; ++k)
					{
						String partStr = keyval[k].trim();
						if(partStr.contains(":"))
						{
							if(partStr.toLowerCase().startsWith("threshold"))
							{
								String[] tmpSplit = partStr.split(":");
								if(tmpSplit.length == 2 && tmpSplit[0].trim().equalsIgnoreCase("threshold"))
									threshold = Double.parseDouble(tmpSplit[1].trim());
							}
							else if(partStr.toLowerCase().startsWith("value"))
							{
								String[] tmpSplit = partStr.split(":");
								if(tmpSplit.length == 2 && tmpSplit[0].trim().equalsIgnoreCase("value"))
			    					value = Double.parseDouble(tmpSplit[1].trim());		
							}
						}
					}
					if(threshold == Double.POSITIVE_INFINITY || value == Double.POSITIVE_INFINITY) continue;
					
					// keep the thresholds sorted in ascending order
					int ind = -1;
					// Insertion sort: the new pair goes before the first strictly larger
					// threshold, or at the end. Records for threshold 5 then threshold 2 give
					// thresholds [2, 5]. An equal threshold goes after the existing one, so
					// getMisalignmentThresholdValue reaches the earlier-configured value first.
					for (int k = 0; k < misalignmentToleranceLengthThresholds.size(); k++) 
					{
						if(threshold < misalignmentToleranceLengthThresholds.get(k))
						{
							ind = k;
							break;
						}
					}
					
					if(ind != -1)
					{
						misalignmentToleranceLengthThresholds.add(ind, threshold);
						misalignmentToleranceValues.add(ind, value);
					}
					else
					{
						misalignmentToleranceLengthThresholds.add(threshold);
						misalignmentToleranceValues.add(value);
					}
				}
			}
		}
		
		// customOffsetPositionUVAllowed holds records 'key:TYPE,value:MIN MAX' or
		// 'key:TYPE,value:MINU MAXU AND MINV MAXV'. A single range serves both U and V; for
		// example, 'key:Wall,value:-0.02 0.03' stores (-0.02, 0.03) for both under 'wall'.
		if(paramManager.containsConfigurationItem("customOffsetPositionUVAllowed"))
		{
			// Cleared before parsing, so entries from an earlier set call do not survive when the
			// key is present.
			tabCustomOffsetPositionUVAllowed.clear();
				
			String[] lines = ((String) paramManager.getConfigurationItem("customOffsetPositionUVAllowed")).split(";");
			if(lines != null)
			{
				for (String line : lines) {
					if(RvUtil.isNullOrEmpty(line)) continue;
					String[] keyval = line.split(",");
					if(keyval == null || keyval.length != 2)
						continue;
					
					String key = null;;
					OffsetPositionUVParam param = null;
					for(int k = 0; k < 2; ++k)
					{
						String partStr = keyval[k].trim();
						if(partStr.contains(":"))
						{
							if(partStr.toLowerCase().startsWith("key"))
							{
								String[] tmpSplit = partStr.split(":");
								if(tmpSplit.length == 2 && tmpSplit[0].trim().equalsIgnoreCase("key"))
									key = tmpSplit[1].trim();
							}
							else if(partStr.toLowerCase().startsWith("value"))
							{
								String[] subkeyAndThresholdInfo = partStr.split(":");
								String thresholdInfo = subkeyAndThresholdInfo[1];
								
								// The split on 'AND' is case-sensitive. With a lower-case 'and'
								// only one piece remains: its first two numbers become both ranges
								// and the rest is ignored.
								String[] thresholds = thresholdInfo.split("AND");

								Point2d rangeU = null;
								Point2d rangeV = null;
								// The numbers are split on single spaces after trimming. Two
								// spaces between them leave an empty piece, and parseDouble then
								// throws NumberFormatException.
								String[] twoDoubles = thresholds[0].trim().split(" ");
			    				double valMin = Double.parseDouble(twoDoubles[0].trim());
			    				double valMax = Double.parseDouble(twoDoubles[1].trim());
			    				rangeU = new Point2d(valMin, valMax);
			    				if(thresholds.length == 1) // uniform tolerance
			    				{
			    					rangeV = rangeU;
			    				}
			    				else // non-uniform tolerance along U and V
			    				{
				    				twoDoubles = thresholds[1].trim().split(" ");
				    				valMin = Double.parseDouble(twoDoubles[0].trim());
				    				valMax = Double.parseDouble(twoDoubles[1].trim());
				    				rangeV = new Point2d(valMin, valMax);
			    				}
			    				
			    				param = new OffsetPositionUVParam(rangeU, rangeV);
							}
						}
					}
					// Keys are stored lower-cased to match the lower-cased lookup in
					// getOffsetPositionAlongAxisAllowedAsRange; a later record with the same key
					// replaces an earlier one.
					if(!RvUtil.isNullOrEmpty(key) && param != null)
						tabCustomOffsetPositionUVAllowed.put(key.toLowerCase(), param);
				}
			}
		}
		
		// customOffsetPositionNormalAllowed holds records 'key:NAME,value:MIN MAX'. The key
		// 'default', in any case, replaces offsetPositionNormalAllowed itself and so overrides the
		// plain offsetPositionNormalAllowed key read earlier. Other keys go into the table
		// lower-cased.
		if(paramManager.containsConfigurationItem("customOffsetPositionNormalAllowed"))
		{
			tabCustomOffsetPositionNormalAllowed.clear();

			String[] lines = ((String) paramManager.getConfigurationItem("customOffsetPositionNormalAllowed")).split(";");
			if(lines != null)
			{
				for (String line : lines) {
					if(RvUtil.isNullOrEmpty(line)) continue;
					String[] keyval = line.split(",");
					if(keyval == null || keyval.length != 2)
						continue;
					
					String key = null;;
					Point2d value = null;
					for(int k = 0; k < 2; ++k)
					{
						String partStr = keyval[k].trim();
						if(partStr.contains(":"))
						{
							if(partStr.toLowerCase().startsWith("key"))
							{
								String[] tmpSplit = partStr.split(":");
								if(tmpSplit.length == 2 && tmpSplit[0].trim().equalsIgnoreCase("key"))
									key = tmpSplit[1].trim();
							}
							else if(partStr.toLowerCase().startsWith("value"))
							{
								String[] tmpSplit = partStr.split(":");
								if(tmpSplit.length == 2 && tmpSplit[0].trim().equalsIgnoreCase("value"))
								{
			    					String[] tmpSplit2 = tmpSplit[1].trim().split(" ");
			    					value = new Point2d(Double.parseDouble(tmpSplit2[0].trim()),
								    	                Double.parseDouble(tmpSplit2[1].trim()));		
								}
							}
						}
					}
					if(!RvUtil.isNullOrEmpty(key) && value != null)
					{
						if("default".equalsIgnoreCase(key))
							offsetPositionNormalAllowed = value;
						else
							tabCustomOffsetPositionNormalAllowed.put(key.toLowerCase(), value);
					}
				}
			}
		}
		
		// customOffsetAnglePlaneAllowed holds records 'key:NAME,value:DEGREES'; each angle is
		// passed through RvUtilGeom.deg2rad. A 'default' entry replaces offsetAnglePlaneAllowed
		// after the plain key was read, so it takes precedence.
		if(paramManager.containsConfigurationItem("customOffsetAnglePlaneAllowed"))
		{
			tabCustomOffsetAnglePlaneAllowed.clear();
				
			String[] lines = ((String) paramManager.getConfigurationItem("customOffsetAnglePlaneAllowed")).split(";");
			if(lines != null)
			{
				for (String line : lines) {
					if(RvUtil.isNullOrEmpty(line)) continue;
					String[] keyval = line.split(",");
					if(keyval == null || keyval.length != 2)
						continue;
					
					String key = null;;
					// A record with a key but no usable value part stores 0, because value starts
					// at 0 and the key alone passes the check below.
					double value = 0;
					for(int k = 0; k < 2; ++k)
					{
						String partStr = keyval[k].trim();
						if(partStr.contains(":"))
						{
							if(partStr.toLowerCase().startsWith("key"))
							{
								String[] tmpSplit = partStr.split(":");
								if(tmpSplit.length == 2 && tmpSplit[0].trim().equalsIgnoreCase("key"))
			    					key = tmpSplit[1].trim();
							}
							else if(partStr.toLowerCase().startsWith("value"))
							{
								String[] tmpSplit = partStr.split(":");
								if(tmpSplit.length == 2 && tmpSplit[0].trim().equalsIgnoreCase("value"))
			    					value = RvUtilGeom.deg2rad(Double.parseDouble(tmpSplit[1].trim()));		
							}
						}
					}
					if(!RvUtil.isNullOrEmpty(key))
					{
						if("default".equalsIgnoreCase(key))
							offsetAnglePlaneAllowed = value;
						else
							tabCustomOffsetAnglePlaneAllowed.put(key.toLowerCase(), value);
					}
				}
			}
		}
	}
	
	// angle in Degree
	public static String offsetAnglePlaneAllowedDegStr(String enhancedDetailedFamily)
	{
		// Rounds the plane angle for a family to three decimals of a degree. round(deg * 1000)
		// counts thousandths, the multiply and divide by 1000 leave that count unchanged, and the
		// last division scales it back. For example, 0.0087266 rad is about 0.49999°, rounds to
		// 500 thousandths, and prints as "0.5°".
		double offsetAnglePlaneAllowedDeg = RvUtilGeom.rad2deg(getOffsetAnglePlaneAllowed(enhancedDetailedFamily));
		double offsetAnglePlaneAllowedDegThousandRound = (1000 * (double)Math.round(offsetAnglePlaneAllowedDeg * 1000)) / 1000;
		double offsetAnglePlaneAllowedDegRound = offsetAnglePlaneAllowedDegThousandRound / 1000;
		
		return String.valueOf(offsetAnglePlaneAllowedDegRound) + "°"; 
	}

	/**
	 * Returns the custom plane angle for the lower-cased family when one is configured, otherwise
	 * the default. A null family gets the default.
	 */
	public static double getOffsetAnglePlaneAllowed(String enhancedDetailedFamily)
	{
		if(enhancedDetailedFamily == null)
			return offsetAnglePlaneAllowed;
		
		String key = enhancedDetailedFamily.toLowerCase();
		if(tabCustomOffsetAnglePlaneAllowed.containsKey(key))
		{
			return tabCustomOffsetAnglePlaneAllowed.get(key);
		}
		
		return offsetAnglePlaneAllowed;
	}

	/**
	 * Without a custom entry for the lower-cased type, any axis gets the symmetric default (-p,
	 * p). With one, POSITION_U and POSITION_UV give rangeU, POSITION_V gives rangeV, and any other
	 * axis gives null. A null type looks up the empty key "".
	 */
	public static Point2d getOffsetPositionAlongAxisAllowedAsRange(String axisStr, String structuralType)
	{
	
		String key = (structuralType != null) ? 
				            structuralType.toLowerCase()
						    : "";
				
		OffsetPositionUVParam param = tabCustomOffsetPositionUVAllowed.get(key);
		if(param == null)
			return new Point2d( -offsetPositionPlaneAllowed, offsetPositionPlaneAllowed );
		
		if(POSITION_U.equals(axisStr) || POSITION_UV.equals(axisStr))
			return param.rangeU();
		else if(POSITION_V.equals(axisStr))
			return param.rangeV();
		
		return null;
	}
	
	/**
	 * Returns the custom normal range for the lower-cased position, otherwise the default object
	 * itself, which set may later change in place.
	 */
	public static Point2d getOffsetPositionNormalAllowed(String structuralPosition)
	{
		if(structuralPosition == null) return offsetPositionNormalAllowed;
		String key = structuralPosition.toLowerCase();
		if(!tabCustomOffsetPositionNormalAllowed.containsKey(key))
			return offsetPositionNormalAllowed;
		
		return tabCustomOffsetPositionNormalAllowed.get(key);
	}
	
	/**
	 * Each main-table accessor answers null, 18 or true when its manager was never created;
	 * otherwise it reads the keys that set stored.
	 */
	public static String[] browserTableStructure()
	{
		if(browserTableManager == null) return null;
		return (String[])browserTableManager.getConfigurationItem("STRUCTURE"); 
	}
	
	public static int browserTableRowHeight()
	{
		if(browserTableManager == null) return RvDUS.browserTableRowHeightDefault;
		// rowHeight arrives as text through setConfigurationItems and is parsed with
		// Integer.parseInt, so a non-numeric value throws NumberFormatException.
		if(browserTableManager.containsConfigurationItem("rowHeight")) return Integer.parseInt((String)browserTableManager.getConfigurationItem("rowHeight")); 
		
		return 18;
	}
	
	/**
	 * Only the text 'false', in any case, turns sorting off; any other value, or no entry, leaves
	 * the table sortable.
	 */
	public static boolean browserTableIsSortable()
	{
		if(browserTableManager == null) return true; 
		if(browserTableManager.containsConfigurationItem("sortable")) 
		{
			String val = (String)browserTableManager.getConfigurationItem("sortable");
			if(val.equalsIgnoreCase("false"))
				return false;
		}
		
		return true;
	}
	
	public static String browserTableTypeFieldName()
	{
		if(browserTableManager == null) return null;
		return (String)browserTableManager.getConfigurationItem("typeFieldName"); 
	}
	
	/**
	 * Unchecked cast: the item must be the list that set stored under TITLE RENDERER, or a
	 * ClassCastException appears here or where the list is used.
	 */
	public static ArrayList<RvConfigurationManager> browserTableTitleRenderer() {
		if(browserTableManager == null) return null;
		return (ArrayList<RvConfigurationManager>)browserTableManager.getConfigurationItem("TITLE RENDERER"); 
	}
	
	public static RvConfigurationManager browserTableRendererManager() {
		if(browserTableManager == null) return null;
		return (RvConfigurationManager)browserTableManager.getConfigurationItem("RENDERER MANAGER"); 
	}
	
	/**
	 * Sleeve accessors mirror the main ones, reading sleeveBrowserTableManager instead.
	 */
	public static String[] sleeveBrowserTableStructure()
	{
		if(sleeveBrowserTableManager == null) return null;
		return (String[])sleeveBrowserTableManager.getConfigurationItem("STRUCTURE"); 
	}
	
	public static int sleeveBrowserTableRowHeight()
	{
		if(sleeveBrowserTableManager == null) return RvDUS.browserTableRowHeightDefault;
		if(sleeveBrowserTableManager.containsConfigurationItem("rowHeight")) return Integer.parseInt((String)sleeveBrowserTableManager.getConfigurationItem("rowHeight")); 
		
		return 18;
	}
	
	public static boolean sleeveBrowserTableIsSortable()
	{
		if(sleeveBrowserTableManager == null) return true; 
		if(sleeveBrowserTableManager.containsConfigurationItem("sortable")) 
		{
			String val = (String)sleeveBrowserTableManager.getConfigurationItem("sortable");
			if(val.equalsIgnoreCase("false"))
				return false;
		}
		
		return true;
	}
	
	public static String sleeveBrowserTableTypeFieldName()
	{
		if(sleeveBrowserTableManager == null) return null;
		return (String)sleeveBrowserTableManager.getConfigurationItem("typeFieldName"); 
	}
	
	public static ArrayList<RvConfigurationManager> sleeveBrowserTableTitleRenderer() {
		if(sleeveBrowserTableManager == null) return null;
		return (ArrayList<RvConfigurationManager>)sleeveBrowserTableManager.getConfigurationItem("TITLE RENDERER"); 
	}
	
	public static RvConfigurationManager sleeveBrowserTableRendererManager() {
		if(sleeveBrowserTableManager == null) return null;
		return (RvConfigurationManager)sleeveBrowserTableManager.getConfigurationItem("RENDERER MANAGER"); 
	}
	
	
	/**
	 * Door frame accessors mirror the main ones, reading doorFrameBrowserTableManager instead.
	 */
	public static String[] doorFrameBrowserTableStructure()
	{
		if(doorFrameBrowserTableManager == null) return null;
		return (String[])doorFrameBrowserTableManager.getConfigurationItem("STRUCTURE"); 
	}
	
	public static int doorFrameBrowserTableRowHeight()
	{
		if(doorFrameBrowserTableManager == null) return RvDUS.browserTableRowHeightDefault;
		if(doorFrameBrowserTableManager.containsConfigurationItem("rowHeight")) return Integer.parseInt((String)doorFrameBrowserTableManager.getConfigurationItem("rowHeight")); 
		
		return 18;
	}
	
	public static boolean doorFrameBrowserTableIsSortable()
	{
		if(doorFrameBrowserTableManager == null) return true; 
		if(doorFrameBrowserTableManager.containsConfigurationItem("sortable")) 
		{
			String val = (String)doorFrameBrowserTableManager.getConfigurationItem("sortable");
			if(val.equalsIgnoreCase("false"))
				return false;
		}
		
		return true;
	}
	
	public static String doorFrameBrowserTableTypeFieldName()
	{
		if(doorFrameBrowserTableManager == null) return null;
		return (String)doorFrameBrowserTableManager.getConfigurationItem("typeFieldName"); 
	}
	
	public static ArrayList<RvConfigurationManager> doorFrameBrowserTableTitleRenderer() {
		if(doorFrameBrowserTableManager == null) return null;
		return (ArrayList<RvConfigurationManager>)doorFrameBrowserTableManager.getConfigurationItem("TITLE RENDERER"); 
	}
	
	public static RvConfigurationManager doorFrameBrowserTableRendererManager() {
		if(doorFrameBrowserTableManager == null) return null;
		return (RvConfigurationManager)doorFrameBrowserTableManager.getConfigurationItem("RENDERER MANAGER"); 
	}
	
	
	/**
	 * Tremie accessors mirror the main ones, reading tremieBrowserTableManager instead.
	 */
	public static String[] tremieBrowserTableStructure()
	{
		if(tremieBrowserTableManager == null) return null;
		return (String[])tremieBrowserTableManager.getConfigurationItem("STRUCTURE"); 
	}
	
	public static int tremieBrowserTableRowHeight()
	{
		if(tremieBrowserTableManager == null) return RvDUS.browserTableRowHeightDefault;
		if(tremieBrowserTableManager.containsConfigurationItem("rowHeight")) return Integer.parseInt((String)tremieBrowserTableManager.getConfigurationItem("rowHeight")); 
		
		return 18;
	}
	
	public static boolean tremieBrowserTableIsSortable()
	{
		if(tremieBrowserTableManager == null) return true; 
		if(tremieBrowserTableManager.containsConfigurationItem("sortable")) 
		{
			String val = (String)tremieBrowserTableManager.getConfigurationItem("sortable");
			if(val.equalsIgnoreCase("false"))
				return false;
		}
		
		return true;
	}
	
	public static String tremieBrowserTableTypeFieldName()
	{
		if(tremieBrowserTableManager == null) return null;
		return (String)tremieBrowserTableManager.getConfigurationItem("typeFieldName"); 
	}
	
	public static ArrayList<RvConfigurationManager> tremieBrowserTableTitleRenderer() {
		if(tremieBrowserTableManager == null) return null;
		return (ArrayList<RvConfigurationManager>)tremieBrowserTableManager.getConfigurationItem("TITLE RENDERER"); 
	}
	
	public static RvConfigurationManager tremieBrowserTableRendererManager() {
		if(tremieBrowserTableManager == null) return null;
		return (RvConfigurationManager)tremieBrowserTableManager.getConfigurationItem("RENDERER MANAGER"); 
	}
	
	
	/**
	 * Formats offsetAngleNormalAllowed in degrees to three decimals, the same way as the plane
	 * angle; the one-degree default prints as "1.0°".
	 */
	public static String offsetAngleNormalAllowedDegStr()
	{
		double offsetAngleNormalAllowedDeg = offsetAngleNormalAllowed * 180 / Math.PI;
		double offsetAngleNormalAllowedDegThousandRound = (1000 * (double)Math.round(offsetAngleNormalAllowedDeg * 1000)) / 1000;
		double offsetAngleNormalAllowedDegRound = offsetAngleNormalAllowedDegThousandRound / 1000;
		
		return String.valueOf(offsetAngleNormalAllowedDegRound) + "°"; 
	}
	
	/**
	 * A type with a custom entry and an unrecognized axis yields a null range, which prints as
	 * "?".
	 */
	public static String offsetPlaniAllowedStr(String axisStr, String structuralType)
	{
		return metricRangeAllowedStr(getOffsetPositionAlongAxisAllowedAsRange(axisStr, structuralType));
	}
	
	public static String offsetAltiAllowedStr(String structuralPosition)
	{
		return metricRangeAllowedStr(getOffsetPositionNormalAllowed(structuralPosition));
	}
	
	/**
	 * Turns a range into millimetre text by scaling each bound to round(v * 1000) through a float
	 * and then an int. A range equal to its own negation prints one value, so (-0.02, 0.02) gives
	 * "+/- 20 mm". Otherwise both bounds print, so (-0.01, 0.03) gives "-10 / 30 mm". A null range
	 * gives "?".
	 */
	public static String metricRangeAllowedStr(Point2d thresholdRange)
	{
		String str = "?";
		if(thresholdRange == null) return str;
		
		// The symmetry check is exact double equality, so bounds such as -0.0200001 and 0.02 take
		// the two-value form.
		if(thresholdRange.x == -thresholdRange.y)
		{
			str = "+/- " + String.valueOf((int)((1000 * (float)Math.round(Math.abs(thresholdRange.x) * 1000)) / 1000)) + " mm";
		}
		else
		{
			str = String.valueOf((int)((1000 * (float)Math.round(thresholdRange.x * 1000)) / 1000)) + " / "
					    			+ String.valueOf((int)((1000 * (float)Math.round(thresholdRange.y * 1000)) / 1000)) + " mm";
		}
		
		return str;
	}
	
	/**
	 * Single-value tolerances share getValueInMilliStr.
	 */
	public static String offsetDimensionAllowedStr()
	{
		return getValueInMilliStr(offsetDimensionAllowed);
	}
	
	public static String offsetAlignCoupleRailAllowedStr()
	{
		return getValueInMilliStr(offsetAlignCoupleRailAllowed);
	}
	
	public static String offsetSpacingCoupleRailAllowedStr()
	{
		return getValueInMilliStr(offsetSpacingCoupleRailAllowed);
	}
	
	/**
	 * Formats the length-dependent misalignment tolerance as a symmetric millimetre range.
	 */
	public static String misalignmentAllowedStr(double length)
	{
		return metricRangeAllowedStr(getMisalignmentThresholdRange(length));
	}
	

	public static String offsetPlaneityCoupleRailAllowedStr()
	{
		return getValueInMilliStr(offsetPlaneityCoupleRailAllowed);
	}
	
	/**
	 * Reads the slope threshold from the element rather than from offsetSlopeAsPlanned, so elem
	 * must not be null.
	 */
	public static String offsetSlopeAsPlannedAllowedStr(RvElementGCItem elem)
	{
		return getValueInMilliStr(elem.getSlopeThreshold());
	}
	
	public static String offsetSlopeAsBuiltAllowedStr()
	{
		return getValueInMilliStr(offsetSlopeAsBuilt);
	}
	
	public static String offsetSurfacePlaneityAllowedStr()
	{
		return getValueInMilliStr(offsetSurfacePlaneityAllowed);
	}
	
	/**
	 * Converts a value to whole millimetres: round(val * 1000) gives the count, and the * 1000 /
	 * 1000 leaves it unchanged before the int cast. For example, 0.005 gives "5 mm" and 0.0126
	 * gives "13 mm". Either infinity gives an empty string, and NaN rounds to 0 and gives "0 mm".
	 */
	public static String getValueInMilliStr(double val)
	{
		if(val == Double.POSITIVE_INFINITY || val == Double.NEGATIVE_INFINITY) return "";
		String str = "?";
		int xmilli = (int)((1000 * (double)Math.round(val * 1000)) / 1000);
		str = String.valueOf(xmilli) + " mm";
		
		return str;
	}
	
	/**
	 * Formats the couple rail parallelism angle in degrees to three decimals, the same way as the
	 * other angle strings.
	 */
	public static String angleParallelismCoupleRailAllowedStr()
	{
		double angleParallelismAllowedDeg = angleParallelismCoupleRailAllowed * 180 / Math.PI;
		double angleParallelismAllowedDegThousandRound = (1000 * (double)Math.round(angleParallelismAllowedDeg * 1000)) / 1000;
		double angleParallelismAllowedDegRound = angleParallelismAllowedDegThousandRound / 1000;
		
		return String.valueOf(angleParallelismAllowedDegRound) + "°"; 
	}
	
	/**
	 * Dispatchers choose a table's settings by browser type: 'browser', 'tremieBrowser' or
	 * 'sleeveBrowser'. Any other text, including a door frame name, falls back to the main browser
	 * table, and a null type throws NullPointerException from the String switch.
	 */
	public static String[] browserTableStructure(String browserType)
	{
		switch(browserType)
		{
			case "browser": return browserTableStructure();
			case "tremieBrowser": return tremieBrowserTableStructure();
			case "sleeveBrowser": return sleeveBrowserTableStructure();
		}
		
		return browserTableStructure();
	}
	
	public static boolean browserTableIsSortable(String browserType)
	{
		switch(browserType)
		{
			case "browser": return browserTableIsSortable();
			case "tremieBrowser": return tremieBrowserTableIsSortable();
			case "sleeveBrowser": return sleeveBrowserTableIsSortable();
		}
		
		return browserTableIsSortable();
	}
	
	public static int browserTableRowHeight(String browserType)
	{
		switch(browserType)
		{
			case "browser": return browserTableRowHeight();
			case "tremieBrowser": return tremieBrowserTableRowHeight();
			case "sleeveBrowser": return sleeveBrowserTableRowHeight();
		}
		
		return browserTableRowHeight();
	}
	
	public static String browserTableTypeFieldName(String browserType)
	{
		switch(browserType)
		{
			case "browser": return browserTableTypeFieldName();
			case "tremieBrowser": return tremieBrowserTableTypeFieldName();
			case "sleeveBrowser": return sleeveBrowserTableTypeFieldName();
		}
		
		return browserTableTypeFieldName();
	}
	
	public static ArrayList<RvConfigurationManager> browserTableTitleRenderer(String browserType) {
		switch(browserType)
		{
			case "browser": return browserTableTitleRenderer();
			case "tremieBrowser": return tremieBrowserTableTitleRenderer();
			case "sleeveBrowser": return sleeveBrowserTableTitleRenderer();
		}
		return browserTableTitleRenderer();
	}
	
	public static RvConfigurationManager browserTableRendererManager(String browserType) {
		switch(browserType)
		{
			case "browser": return browserTableRendererManager();
			case "tremieBrowser": return tremieBrowserTableRendererManager();
			case "sleeveBrowser": return sleeveBrowserTableRendererManager();
		}
		return browserTableRendererManager();
	}
	
	/**
	 * Unlike the other dispatchers, this reads straight from the installed configuration manager
	 * under a key chosen by type, defaulting to browserTableFilterConditions. set never copies
	 * these keys into a table manager.
	 */
	public static String browserTableFilterConditions(String browserType) {
		String typeDesc = "browserTableFilterConditions";
		switch(browserType)
		{
			case "browser": typeDesc = "browserTableFilterConditions"; break;
			case "tremieBrowser": typeDesc = "tremieBrowserTableFilterConditions"; break;
			case "sleeveBrowser": typeDesc = "sleeveBrowserTableFilterConditions"; break;
		}
		return (String)paramManager.getConfigurationItem(typeDesc);
	}
}
