package util.indexation;

import io.files.E57Reader;
import io.workorder.SourceType;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import octree.RvPointCloudOctree;

import resource.RvDepthBuffer;

import tuples.Points;

import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.picking.IRvPointQualityFilter;

public class SpatialIndexingParams
{
	// == Constants
	public static final float DEFAULT_GRANULARITY = 0.003f; //< in meters
	public static final float DEFAULT_PRECISION = 0.001f;  //< in meters
	private static final int DEFAULT_FILES_PER_DIR = 2500;

	// == Mandatory parameters
	public Path indexationDir = Paths.get("C:\\");
	public int cellSize;
	public String cellFormat; //< pattern for naming the cell files
	public List<E57Reader> readerListE57; //< or sourcePath
	public String acquisitionKey;
	public Points.Point2d origin;    //< used when source coordinates are relative
	public int getDefaultMaxDistance() { return defaultMaxDistance; }
	public void setDefaultMaxDistance(int maxdist) { defaultMaxDistance = maxdist; }
	public Integer setMaxDistanceForPrefix(String prefix, int maxdist) {
		if(!RvUtil.isNullOrEmpty(prefix))
			return specificMaxDistByPrefix.put(prefix.toLowerCase(), maxdist);
		return null;
	}
	public int getMaxDistance(String locatorName) {
		// A null or empty locator name always gets the default distance.
		if(!RvUtil.isNullOrEmpty(locatorName) ) {
			for (Map.Entry<String, Integer> prefix : specificMaxDistByPrefix.entrySet()) {
				// The map has no iteration order, so when several prefixes match, which one wins
				// is not fixed. Keys are stored in lowercase by setMaxDistanceForPrefix, which
				// makes the match case-insensitive.
				if( locatorName.toLowerCase().startsWith(prefix.getKey()) )
					return prefix.getValue();
			}
		}
		return defaultMaxDistance;
	}
	private int defaultMaxDistance;
	private final Map<String, Integer> specificMaxDistByPrefix = new HashMap<>();
	public RvBoundingBox imposedBoundingBox; //< if non null will force processing, filtering points to this boundingbox
	public double pointSpacingInMeter; //< if positive, will implicitly be used to guess the decimation level to apply on point copy
	/**
	 * Allows to filter out points with too low quality according to given criteria. Given function must return TRUE if point is OK, false if to be removed
	 * Be carefull that no point is lost at the end.
	 */
	public IRvPointQualityFilter filterPointQuality = RvDepthBuffer.DepthBufferPointQuality.octreeFilterPointQuality;;
	public RvDepthBuffer.DepthBufferVersion m_qualityVersion = RvDepthBuffer.defaultDepthBufferFormat; //< version used to evaluate if a point should be filtered

	// == Optional parameters
	public float limitGranularity; //< in meters, defaults to 0.003=3mm
	public float fPosPrecision;  //< in meters, defaults to 0.001=1mm
	public int endDepthOfTopConcat; //< defaults to 4
	public int concatenateStep; //< defaults to 2
	public int concatenationMethodTypeInt; //< defaults to 1
	public boolean bDecimation; //< defaults to true, if on allows a progressive decimation : writing lower LOD octree
	public int parallelThreads;

	public int filesPerDir = DEFAULT_FILES_PER_DIR;
	public Path sourcePath; //< if null, use readerListE57
	public int writeMin = 500;
	public Predicate<IRvSpatialIndexingRecord> filter = null;
	public int gridSize = 200;
	public boolean useSimplifiedLocatorBB = true;
	public IRvSpatialIndexingFormat m_rootRecordFormat;
	public RvPointRecordMeta m_rangedMeta;

	public short m_iMaxStationID = 0;
	public SourceType.SourceTypeImport m_sourceType = SourceType.SourceTypeImport.UNDEFINED;
	public Date m_dateCreated = null;
	public boolean treatLocatorsConcentrically = true;
	public boolean dynamicallyCutGranularity = true;
	/**
	 * The long suffix on the last factor promotes the multiplication to long. Done entirely in
	 * int, 2048 * 1024 * 1024 would overflow to a negative value.
	 */
	public long m_iMaxFileSize = 2048 * 1024 * 1024l; //< 2 GB
	public long m_iReserveHeaderSize = 5 * 1024 * 1024l; //< 5 MB
	public Consumer<String> whereToLog = (String s) -> {}; //< Optional : to write some operational output
	
	/**
	 * Create params filled with default values; fields with special semantics (readers, directories, paths) are left null.
	 * @return a new instance with default values.
	 */
	public static SpatialIndexingParams createDefaultFlatParams()
	{
		SpatialIndexingParams params = new SpatialIndexingParams();
		params.readerListE57 = null;
		params.indexationDir = null;
		params.acquisitionKey = "";
		params.sourcePath = null;
		params.origin = new Points.Point2d( 0.0, 0.0 ); //< can still be changed
		params.pointSpacingInMeter = 0;
		params.limitGranularity = DEFAULT_GRANULARITY;
		params.fPosPrecision = DEFAULT_PRECISION;
		params.endDepthOfTopConcat = 4;
		params.concatenateStep = 2;
		params.concatenationMethodTypeInt = 1;
		params.bDecimation = true;
		// These factory values differ from the field initializers, which are writeMin 500 and
		// gridSize 200, so a plain constructor and this factory give different settings.
		params.writeMin = 200;
		params.gridSize = 128;
		params.useSimplifiedLocatorBB = true;
		// On machines with one or two processors this gives 0 or -1.
		params.parallelThreads = Runtime.getRuntime().availableProcessors() - 2;
		// The default filter drops records whose station id is -1.
		params.filter = p -> p.getId() != -1;
		params.m_qualityVersion = RvDepthBuffer.defaultDepthBufferFormat;
		params.m_rangedMeta = RvSpatialIndexingPointFormats.createFastRangedMeta(true, 0, false, 4);
		// Only the first flattened format is kept as the root format. setRangedMeta repeats the
		// same derivation so the two fields stay consistent.
		params.m_rootRecordFormat = RvPointCloudOctree.flattenRecordMeta(params.m_rangedMeta, 0, RvSpatialIndexingPointFormats.defaultClass)[0];
		params.m_iMaxStationID = 0;
		params.m_sourceType = SourceType.SourceTypeImport.UNDEFINED;
		params.m_dateCreated = new Date();
		// Both options are true on a plain instance but are switched off here.
		params.treatLocatorsConcentrically = false;
		params.dynamicallyCutGranularity = false;
		params.m_iMaxFileSize = 2048 * 1024 * 1024l; //< 2 GB
		return params;
	}
	/**
	 * Use this instead of assigning m_rangedMeta directly, so that m_rootRecordFormat is rebuilt
	 * from it.
	 */
	public void setRangedMeta(RvPointRecordMeta fastRangedMeta) {
		m_rangedMeta = fastRangedMeta;
		m_rootRecordFormat = RvPointCloudOctree.flattenRecordMeta(m_rangedMeta, 0, RvSpatialIndexingPointFormats.defaultClass)[0];
	}
}
