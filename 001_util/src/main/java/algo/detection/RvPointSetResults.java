/*
 * Collects point records found inside a set of volumes, groups them by locator id, and derives
 * statistics from them: point counts per locator ranked by size, histograms of signed distances to
 * a plane, and a plane frame fitted to the points. The constructor queries the spatial index and
 * fills pointsPerLocator, then compile() derives the record count, the per-locator counts and the
 * ranked list. calculateHistogramData projects every point onto a frame and builds per-locator and
 * global histograms; cropWithHistogram then keeps only points near a chosen bin and recompiles, so
 * histograms must be recomputed before cropping again. fillTexture passes the grouped records to a
 * texture algorithm, and calculateAsBuiltCartesianSystem fits a frame to the points near a search
 * centre.
 */
package algo.detection;

import algo.gen.RvAlgo;
import algo.segmentation.RvSlabArea;

import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.RvClippingManager;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import pov.RvLocator;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvDebug;
import util.RvMutable;
import util.components.RvProgressBar;
import util.gen.RvHistogram;
import util.gen.RvTriplet;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.RvUtilImage;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointSearchParameters;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.pointcloud.RvPointCloudNormalCalculator;

import lorranix.RegionContainer;


public class RvPointSetResults
{
	/**
	 * Stored and also handed to the point search, which applies it to the records it returns.
	 */
	private Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper;
	/**
	 * Project the records come from; their coordinates are in this project's frame, and
	 * getFilteredRecords compares it by reference with a destination project.
	 */
	private final IRvProject                                                     sihProject;




	/**
	 * Locators kept by getSortedInfluenceLocatorList, ordered by decreasing point count; each
	 * triplet holds the locator, its count and its share of all counted points.
	 */
	private List<RvTriplet<RvLocator, Integer, Double>> globalSortedList;
	/**
	 * Locator id to the records retrieved for it. calculateHistogramData stores per-locator
	 * distance arrays in the same order as these lists, and getPointsInsideHistogramInterval
	 * relies on that index alignment.
	 */
	private Map<Integer, List<IRvSpatialIndexingRecord>> pointsPerLocator;
	/**
	 * Locator to number of records, rebuilt by compile(); locators unknown to the project's site
	 * structure are absent.
	 */
	private HashMap<RvLocator, Integer>                  globalInfluenceLocators = new HashMap<RvLocator, Integer>();
	/**
	 * Histogram of every point's signed distance along the plane normal, built by
	 * calculateHistogramData.
	 */
	private RvHistogram globalHistogram;
	private RvHistogram globalPicHistogram;

	/**
	 * Per locator id, the histogram, the raw distance array and the centric mean intensity, stored
	 * under the keys "histoMgr", "distancesSignees" and "centricMeanIntensity".
	 */
	private Map<Integer, RvConfigurationManager> histogramManager;
	private RvCartesianSystem                    planeCartesian;
	/**
	 * All signed distances concatenated in pointsPerLocator iteration order; sized from nbRecords,
	 * so compile() must have run since the last change to pointsPerLocator.
	 */
	private double[]                             distancesSigneesFromPlane;
	private int nbRecords;

	public List<RvTriplet<RvLocator, Integer, Double>> getGlobalSortedList() { return globalSortedList; }

	public RvHistogram getGlobalHistogram() { return globalHistogram; }

	public RvHistogram getGlobalPicHistogram() { return globalPicHistogram; }

	/**
	 * Inverts histoSize = 2 * side + 1 from calculateHistogramData; a 21-bin histogram gives 10,
	 * and 0 is returned before any histogram exists.
	 */
	public int getSideHistoSize() { return ((globalHistogram == null) ? 0 : (globalHistogram.getHistoSize() - 1) / 2); }

	public RvCartesianSystem getPlaneCartesian() { return planeCartesian; }

	public int getNbPoints() { return nbRecords; }


	/**
	 * When the volume list is empty the constructor returns before compile(), leaving nbRecords at
	 * 0 and the ranked list empty.
	 */
	public RvPointSetResults(final RvSpatialIndexingHelper spatialIndexingHelper,
	                         List<RegionContainer> insideTheseVolumes,
	                         final Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper)
	{
		this.globalSortedList = new ArrayList<RvTriplet<RvLocator, Integer, Double>>();
		this.pointsPerLocator = new HashMap<Integer, List<IRvSpatialIndexingRecord>>();
		this.histogramManager = new HashMap<Integer, RvConfigurationManager>();

		this.mapper       = mapper;
		this.sihProject   = spatialIndexingHelper.getProject();

		if (this.pointsPerLocator != null) this.pointsPerLocator.clear();

		this.planeCartesian       = null;

		if (RvUtil.isNullOrEmpty(insideTheseVolumes) || spatialIndexingHelper == null) return;

		// Searches only inside the isolation volumes, with no exclusion volumes, at granularity 1,
		// passing the clipping mask predicate and the mapper.
		final RvPointSearchParameters pointSearchParams = new RvPointSearchParameters()
				.setDestinationProject(spatialIndexingHelper.getProject())
				.setIsolationVolumes(insideTheseVolumes)
				.setExclusionVolumes(null)
				.setConditionOnMask(RvClippingManager.getMaskPredicate( false, 0))
				.setGranularity(1)
				.setTask(null, 0)
				.setMapper(mapper)
				.setLoadNodeMap(null);

		final List<IRvSpatialIndexingRecord> records =
				spatialIndexingHelper.getLeafNodePoints(pointSearchParams, 2);
		// Each record's id is used as its locator id; records keep the order the search returned
		// within each locator's list.
		if (!RvUtil.isNullOrEmpty(records))
		{
			// group the retrieved points by their locator id
			for (final IRvSpatialIndexingRecord record : records)
			{
				final int locid = record.getId();
				List<IRvSpatialIndexingRecord> lesPointsRetenusThisLocator = this.pointsPerLocator.get(locid);
				if (lesPointsRetenusThisLocator == null)
				{
					lesPointsRetenusThisLocator = new ArrayList<IRvSpatialIndexingRecord>();
					this.pointsPerLocator.put(locid, lesPointsRetenusThisLocator);
				}
				lesPointsRetenusThisLocator.add(record);
			}
		}

		// Derives the count, influence map and ranked list from the freshly grouped records.
		this.compile();
	}

	private void compile()
	{
		// Counts through forEachRecord's before-locator callback, which sees each non-empty
		// locator's list once and returns true so no locator is skipped; with no per-record
		// callback the inner loop does nothing.
		final RvMutable.Int nbRecordsMutable = new RvMutable.Int();
		BiFunction<Map.Entry<Integer, List<IRvSpatialIndexingRecord>>, IRvProject, Boolean> whatToDoBeforeProcessingLocator =
				(entry, project) ->
				{
					if (entry.getValue() != null) nbRecordsMutable.add(entry.getValue().size());
					return true;
				};
		this.forEachRecord(null, null, whatToDoBeforeProcessingLocator, null);
		this.nbRecords = nbRecordsMutable.get();

		// Counts per locator use the current pointsPerLocator, so calling compile() after cropping
		// ranks the remaining points only.
		this.globalInfluenceLocators = RvPointSetResults.computeInfluenceLocatorMap(
				this.pointsPerLocator,
				this.sihProject);
		this.globalSortedList = RvPointSetResults.getSortedInfluenceLocatorList(this.globalInfluenceLocators);
	}

	public void calculateHistogramData(
			final RvCartesianSystem cartesian,
			final double histoStep, final int sideHistoSize,
			final int integralRange,
			final double centericLengthU,
			final double centericLengthV)
	{
		// Uses no pic pruning, no pic identification method and a zero contrast threshold.
		this.calculateHistogramData(
				cartesian,
				histoStep, sideHistoSize,
				integralRange,
				centericLengthU,
				centericLengthV,
				false,
				null,
				0d);
	}

	public void calculateHistogramData(
			final RvCartesianSystem cartesian,
			final double histoStep, final int sideHistoSize,
			final int integralRange,
			final double centericLengthU, final double centericLengthV,
			final boolean bPrunePics, final RvHistogram.PicIdentificationMethod picMethod, final double contrastThreshold)
	{
		// Leaves any earlier histograms and planeCartesian untouched when there are no points.
		if (this.nbRecords == 0)
		{
			Rvlog.errors("We shouldn't leave right away here...");
			return;
		}


		this.planeCartesian = cartesian;

		// Bins are centred on the plane: with sideHistoSize 10 and step 0.01 there are 21 bins
		// over a range of 0.21 starting at -0.105, and bin 10 covers [-0.005, 0.005).
		final int histoSize = 2 * sideHistoSize + 1;
		final double fullRangeZ = histoStep * histoSize;
		final double valMin = -fullRangeZ / 2;

		int ctr, ctrThisLocator;
		// ctr runs across all locators; it matches the array length only while nbRecords equals
		// the total size of pointsPerLocator.
		this.distancesSigneesFromPlane = new double[this.nbRecords];
		ctr = 0;
		this.histogramManager = new HashMap<Integer, RvConfigurationManager>();
		if (!RvUtil.isNullOrEmpty(this.pointsPerLocator))
		{
			for (final Map.Entry<Integer, List<IRvSpatialIndexingRecord>> entry : this.pointsPerLocator.entrySet())
			{
				final int locid = entry.getKey();
				final List<IRvSpatialIndexingRecord> ptsThisLocator = entry.getValue();
				// Empty locators get no entry in histogramManager, so later crops drop them.
				if (RvUtil.isNullOrEmpty(ptsThisLocator)) continue;
				final double[] distancesSigneesThisLocator = new double[ptsThisLocator.size()];
				ctrThisLocator = 0;

				// Grey levels of points within the centric rectangle are summed, then averaged
				// with integer division; a locator with no centric point keeps 0, not -1.
				int centricMeanIntensity = 0;
				int nb = 0;
				for (final IRvSpatialIndexingRecord pt : ptsThisLocator)
				{
					final double x = pt.getX();
					final double y = pt.getY();
					final double z = pt.getZ();
					// u and v locate the point in the frame's plane, and w is its signed distance
					// along the frame's third axis.
					final double u = cartesian.getLocalX(x, y, z);
					final double v = cartesian.getLocalY(x, y, z);

					final double w = cartesian.getLocalZ(x, y, z);

					// Strict bounds: a point exactly at u = centericLengthU is not centric.
					if (Math.abs(u) < centericLengthU && Math.abs(v) < centericLengthV)
					{
						centricMeanIntensity += RvUtilImage.rgbToGrey(pt.getColor());
						nb++;
					}

					// Same w is written to the locator's array and the global array, at indexes
					// matching the record's position in its list and in the overall iteration.
					distancesSigneesThisLocator[ctrThisLocator++] = w;
					this.distancesSigneesFromPlane[ctr++]         = w;
				}

				if (nb > 0) centricMeanIntensity /= nb;

				final RvHistogram histoMgrThisLocator =
						new RvHistogram(distancesSigneesThisLocator, null, histoSize, histoStep, valMin);

				final RvConfigurationManager histogramData = new RvConfigurationManager();
				histogramData.setConfigurationItem("histoMgr", histoMgrThisLocator);
				histogramData.setConfigurationItem("distancesSignees", distancesSigneesThisLocator);
				histogramData.setConfigurationItem("centricMeanIntensity", centricMeanIntensity);

				this.histogramManager.put(locid, histogramData);
			}

		}

		// Global histogram uses the same bins as the per-locator ones, so a bin index means the
		// same distance in both.
		this.globalHistogram =
				new RvHistogram(this.distancesSigneesFromPlane, null, histoSize, histoStep, valMin);

		final int[] histogram = this.globalHistogram.getHistogram();
		String histoStr = "";
		for (int i = 0; i < histogram.length; i++)
		{
			histoStr += "\n" + String.valueOf(histogram[i]);
		}

		// Peak histogram is derived from the global one with the given integral range and pruning
		// options.
		this.globalPicHistogram = this.globalHistogram.getPicHistogram(integralRange, bPrunePics, picMethod, contrastThreshold);

		final int[] histogram_pics = this.globalPicHistogram.getHistogram();
		String histoStrPics = "";
		for (int i = 0; i < histogram_pics.length; i++)
		{
			histoStrPics += "\n" + String.valueOf(histogram_pics[i]);
		}

		RvDebug.doNothing();
	}

	public Map<Integer, Integer> getCentricMeanIntensityMap()
	{
		if (this.histogramManager == null) return null;

		final Map<Integer, Integer> centricMeanIntensityMap = new HashMap<Integer, Integer>();
		for (final Map.Entry<Integer, RvConfigurationManager> entry : this.histogramManager.entrySet())
		{
			final int locid = entry.getKey();
			final RvConfigurationManager histogramData = entry.getValue();
			if (histogramData == null) continue;

			// -1 serves as the missing marker; locators whose stored value is -1 are left out of
			// the result.
			final int meanVal = histogramData.getInt("centricMeanIntensity", -1);
			if (meanVal == -1) continue;

			centricMeanIntensityMap.put(locid, meanVal);
		}

		return centricMeanIntensityMap;
	}

	/**
	 * Requires calculateHistogramData to have run, since the interval is read from globalHistogram
	 * and the per-locator distance arrays.
	 */
	public void cropWithHistogram(final int highestDensityIndex, final double searchAreaThickness)
	{
		final double thresholdThickness = searchAreaThickness;
		// Only locators present in histogramManager survive, each keeping the points whose signed
		// distance lies within searchAreaThickness of the selected bin's centre.
		this.pointsPerLocator = this.getPointsInsideHistogramInterval(highestDensityIndex, thresholdThickness);

		this.globalSortedList        = new ArrayList<RvTriplet<RvLocator, Integer, Double>>();
		this.globalInfluenceLocators = new HashMap<RvLocator, Integer>();
		// Histograms data and the plane are reset; globalHistogram itself is kept until the next
		// calculateHistogramData call.
		this.histogramManager        = new HashMap<Integer, RvConfigurationManager>();
		this.planeCartesian          = null;

		this.compile();
	}

	private Map<Integer, List<IRvSpatialIndexingRecord>> getPointsInsideHistogramInterval(
			final int centeredAtThisIndex,
			final double ecartValThreshold)
	{
		final Map<Integer, List<IRvSpatialIndexingRecord>> lesPointsRetenusPerLocator =
				new HashMap<Integer, List<IRvSpatialIndexingRecord>>();

		// Example: with histoXMin -0.105 and step 0.01, index 12 gives a centre of -0.105 + 12.5 *
		// 0.01 = 0.02, and a threshold of 0.01 keeps points with w in [0.01, 0.03].
		final double histoValMin = this.globalHistogram.getHistoXMin();
		final double histoStep = this.globalHistogram.getHistoStep();
		// value at the center of the selected histogram bin
		final double valRelatedToHighestDensity = histoValMin + (centeredAtThisIndex + 0.5) * histoStep;

		// Without per-locator data nothing is kept and the returned map is empty.
		if (this.histogramManager == null) return lesPointsRetenusPerLocator;

		for (final Map.Entry<Integer, RvConfigurationManager> entry : this.histogramManager.entrySet())
		{
			final int locid = entry.getKey();
			final RvConfigurationManager histogramData = entry.getValue();
			if (histogramData == null) continue;

			final Map<Integer, List<IRvSpatialIndexingRecord>> tousLesPointsPerLocator = this.pointsPerLocator;
			// Distance i belongs to the record at index i of the same locator's list, as filled in
			// calculateHistogramData.
			final double[] valuesThisLocator = (double[])histogramData.getConfigurationItem("distancesSignees");
			for (int i = 0; i < valuesThisLocator.length; i++)
			{
				// Points exactly at the threshold are kept.
				if (Math.abs(valuesThisLocator[i] - valRelatedToHighestDensity) > ecartValThreshold) continue;

				List<IRvSpatialIndexingRecord> lesPointsRetenusThisLocator = lesPointsRetenusPerLocator.get(locid);
				if (lesPointsRetenusThisLocator == null)
				{
					lesPointsRetenusThisLocator = new ArrayList<IRvSpatialIndexingRecord>();
					lesPointsRetenusPerLocator.put(locid, lesPointsRetenusThisLocator);
				}
				final List<IRvSpatialIndexingRecord> tousLesPointsThisLocator = tousLesPointsPerLocator.get(locid);
				// Records are picked from the current pointsPerLocator by index, so that map must
				// not have changed since the histograms were built.
				lesPointsRetenusThisLocator.add(tousLesPointsThisLocator.get(i));
			}
		}

		return lesPointsRetenusPerLocator;
	}

	/**
	 * Returns null when no grouping exists, otherwise a new list; the predicate, when given,
	 * decides which records are kept and receives the matrix from sihProject to destProject.
	 */
	public List<IRvSpatialIndexingRecord> getFilteredRecords(
			final BiFunction<IRvSpatialIndexingRecord, Matrices.Mat4d, Boolean> whatToDo,
			final IRvProject destProject)
	{
		if (this.pointsPerLocator == null) return null;

		final List<IRvSpatialIndexingRecord> filteredRecords = new ArrayList<IRvSpatialIndexingRecord>();
		for (final Map.Entry<Integer, List<IRvSpatialIndexingRecord>> entry : this.pointsPerLocator.entrySet())
		{
			final List<IRvSpatialIndexingRecord> records = entry.getValue();
			if (RvUtil.isNullOrEmpty(records)) continue;

			// Same matrix for every locator, fetched once per non-empty locator.
			final Matrices.Mat4d matToProject = RvProjectManager.getTransitionMatrix(this.sihProject, destProject);
			for (final IRvSpatialIndexingRecord rec : records)
			{
				// Rejected records are dropped before any copy is made.
				if (whatToDo != null && !whatToDo.apply(rec, matToProject)) continue;

				// Reference comparison: only the very same project object returns original
				// records; any other project, even an equal one, gets transformed copies.
				if (destProject == this.sihProject)
				{
					filteredRecords.add(rec);
					continue;
				}

				// records of another project are returned as transformed copies
				final IRvMutableSpatialIndexingRecord recInDestProj = IRvMutableSpatialIndexingRecord.cloneAsMutable(rec);
				recInDestProj.applyTransform(matToProject);
				filteredRecords.add(recInDestProj);
			}
		}

		return filteredRecords;
	}

	/**
	 * Locator callbacks receive sihProject while the per-record callback receives destProject;
	 * empty or null locator lists are skipped without calling any callback.
	 */
	public void forEachRecord(
			final BiFunction<IRvSpatialIndexingRecord, IRvProject, Boolean> whatToDo,
			final IRvProject destProject,
			final BiFunction<Map.Entry<Integer, List<IRvSpatialIndexingRecord>>, IRvProject, Boolean> whatToDoBeforeProcessingLocator,
			final BiFunction<Map.Entry<Integer, List<IRvSpatialIndexingRecord>>, IRvProject, Boolean> whatToDoAfterProcessingLocator)
	{
		if (this.pointsPerLocator == null) return;

		for (final Map.Entry<Integer, List<IRvSpatialIndexingRecord>> entry : this.pointsPerLocator.entrySet())
		{
			final List<IRvSpatialIndexingRecord> records = entry.getValue();
			if (RvUtil.isNullOrEmpty(records)) continue;

			// Returning false from the before callback skips that locator's records and its after
			// callback.
			if (whatToDoBeforeProcessingLocator != null
					&& !whatToDoBeforeProcessingLocator.apply(entry, this.sihProject)) continue;

			for (final IRvSpatialIndexingRecord rec : records)
			{
				// Per-record and after-locator return values are ignored.
				if (whatToDo != null) whatToDo.apply(rec, destProject);
			}

			if (whatToDoAfterProcessingLocator != null) whatToDoAfterProcessingLocator.apply(entry, this.sihProject);
		}
	}

	/**
	 * Locators are fed to the texture in ranked order when a ranking exists, otherwise in map
	 * order; the first failed fill returns false at once, and cancellation stops the ranked loop.
	 */
	public boolean fillTexture(@NotNull final RvAlgoTexture algoTexture,
	                           final double scalThresholdLocatorRasant,
	                           final boolean bCompile,
	                           final boolean bInformAppState,
	                           final RvProgressBar progressBar)
	{
		// Ranked path covers only locators that passed the influence thresholds and are found in
		// the project's site structure.
		if (!RvUtil.isNullOrEmpty(this.globalSortedList) && !RvUtil.isNullOrEmpty(this.pointsPerLocator))
		{
			for (final RvTriplet<RvLocator, Integer, Double> triplet : this.globalSortedList)
			{
				// Checked before each locator, so a cancel takes effect between locators.
				if (RvProgressBar.isActionCancelled(progressBar)) return false;

				final RvLocator relatedLocator = triplet.getFirst();
				if (relatedLocator == null) continue;

				// Ranked locators are matched back to their records through the locator's id.
				final List<IRvSpatialIndexingRecord> records = this.pointsPerLocator.get(relatedLocator.id());
				if (RvUtil.isNullOrEmpty(records)) continue;

				if (!algoTexture.fillTextureWithPoints(
						records, this.sihProject,
						scalThresholdLocatorRasant,
						false,
						bInformAppState, progressBar)) return false;
			}
		}
		else
		{

			// Fallback path covers every locator in the map, including those the ranking would
			// drop.
			for (final Map.Entry<Integer, List<IRvSpatialIndexingRecord>> entry : this.pointsPerLocator.entrySet())
			{
				final List<IRvSpatialIndexingRecord> records = entry.getValue();
				if (records == null) continue;
				if (!algoTexture.fillTextureWithPoints(
						records, this.sihProject,
						scalThresholdLocatorRasant,
						false,
						bInformAppState, progressBar)) return false;
			}
		}

		// Recomputes counts and ranking from the current grouping once every locator has been
		// filled.
		if (bCompile) this.compile();

		return true;
	}


	/**
	 * Sums, per locator, the y component of each slab area's value for that locator id; ids
	 * resolving to the same locator add up, and ids unknown to the site structure are ignored.
	 */
	public static HashMap<RvLocator, Integer> computeInfluenceLocatorMap(
			final Collection<RvSlabArea> slabAreas,
			final IRvProject sihProject)
	{
		final HashMap<RvLocator, Integer> globalInfluenceLocators = new HashMap<RvLocator, Integer>();

		// Without a project or site structure the result is an empty map.
		if (sihProject == null || sihProject.getSiteStructure() == null) return globalInfluenceLocators;

		for (final RvSlabArea slabArea : slabAreas)
		{
			final Map<Integer, Points.Point2i> influenceLocatorIds = slabArea.getInfluenceLocatorIds();
			if (RvUtil.isNullOrEmpty(influenceLocatorIds)) continue;

			for (final Map.Entry<Integer, Points.Point2i> entry : influenceLocatorIds.entrySet())
			{
				final int locId = entry.getKey();
				final RvLocator locator = sihProject.getSiteStructure().getLocatorById(locId);
				if (locator == null) continue;

				final Points.Point2i val = entry.getValue();
				Integer globalVal = globalInfluenceLocators.get(locator);
				if (globalVal == null)
				{
					globalVal = new Integer(0);
					globalInfluenceLocators.put(locator, globalVal);
				}
				// Integer is immutable, so the increased value must be put back into the map.
				globalVal += val.y;
				globalInfluenceLocators.put(locator, globalVal);
			}
		}

		return globalInfluenceLocators;
	}

	/**
	 * Maps each locator known to the site structure to the size of its record list; null or empty
	 * lists are left out.
	 */
	public static HashMap<RvLocator, Integer> computeInfluenceLocatorMap(
			final Map<Integer, List<IRvSpatialIndexingRecord>> pointsPerLocator,
			final IRvProject sihProject)
	{
		final HashMap<RvLocator, Integer> globalInfluenceLocators = new HashMap<RvLocator, Integer>();

		if (sihProject == null || sihProject.getSiteStructure() == null) return globalInfluenceLocators;

		if (RvUtil.isNullOrEmpty(pointsPerLocator)) return globalInfluenceLocators;

		for (final Map.Entry<Integer, List<IRvSpatialIndexingRecord>> entry : pointsPerLocator.entrySet())
		{
			final int locId = entry.getKey();
			final RvLocator locator = sihProject.getSiteStructure().getLocatorById(locId);
			if (locator == null) continue;

			final List<IRvSpatialIndexingRecord> records = entry.getValue();
			if (RvUtil.isNullOrEmpty(records)) continue;

			Integer globalVal = globalInfluenceLocators.get(locator);
			if (globalVal == null)
			{
				globalVal = new Integer(0);
				globalInfluenceLocators.put(locator, globalVal);
			}
			// Rebuilds a new Integer and stores it again, since the map holds the old boxed value.
			globalVal = globalVal + records.size();
			globalInfluenceLocators.put(locator, globalVal);
		}

		return globalInfluenceLocators;

	}

	/**
	 * Builds the ranked list from a locator-to-count map, dropping small locators and giving each
	 * kept one its share of all points.
	 */
	public static List<RvTriplet<RvLocator, Integer, Double>> getSortedInfluenceLocatorList(final Map<RvLocator, Integer> globalInfluenceLocators)
	{

		// Total includes every locator, even those dropped below, so the kept shares can sum to
		// less than 1.
		int glbalNbPoints = 0;
		for (final Map.Entry<RvLocator, Integer> entry : globalInfluenceLocators.entrySet())
			glbalNbPoints += entry.getValue();

		final List<RvTriplet<RvLocator, Integer, Double>> globalSortedList =
				new ArrayList<RvTriplet<RvLocator, Integer, Double>>();
		for (final Map.Entry<RvLocator, Integer> entry : globalInfluenceLocators.entrySet())
		{
			final int nbPts = entry.getValue();
			// A locator is dropped only when it is below both the absolute point threshold and the
			// ratio of the total; passing either one keeps it.
			if (nbPts < RvAlgoSettings.locatorNbPointsInfluenceThreshold &&
					nbPts < RvAlgoSettings.locatorInfluenceRatioThreshold * glbalNbPoints) continue;
			// keep the list sorted by decreasing number of points
			int insertThere = -1;
			// Inserts before the first entry with a strictly smaller count: counts [50, 30] with a
			// new 40 give [50, 40, 30], and a tie goes after the existing equal entries.
			for (int i = 0; i < globalSortedList.size(); i++)
			{
				if (globalSortedList.get(i).getSecond() < nbPts)
				{
					insertThere = i;
					break;
				}
			}
			// Third value is the share: 40 points out of 200 gives 0.2.
			final RvTriplet<RvLocator, Integer, Double> triplet = new RvTriplet<RvLocator, Integer, Double>(
					entry.getKey(),
					nbPts,
					nbPts / (double)glbalNbPoints);
			if (insertThere == -1)
				globalSortedList.add(triplet);
			else
				globalSortedList.add(insertThere, triplet);
		}

		return globalSortedList;
	}

	/**
	 * Chooses between the grid-based fit and the legacy fit; lengthU and lengthV become the full
	 * width and height of the search rectangle in both, and either may return null.
	 */
	public RvCartesianSystem calculateAsBuiltCartesianSystem(
			final RvCartesianSystem searchCartesian,
			final double lengthU,
			final double lengthV,
			final RvProject destProject,
			final Points.Point3d searchCenter,
			final int localNormalCalculationNbPointsMin,
			final double zLocalRelatedToHighestDensity,
			final boolean refineAltimetryWithPrecision,
			final boolean trustTheoricOrientation,
			final boolean bUseLegacyCode)
	{
		final RvCartesianSystem adjustedPlaneCartesian = bUseLegacyCode ?
				this.calculateAsBuiltCartesianSystem_LEGACY(
						destProject, searchCenter,
						searchCartesian, lengthU, lengthV,
						refineAltimetryWithPrecision,
						trustTheoricOrientation
,
						localNormalCalculationNbPointsMin, zLocalRelatedToHighestDensity) :

				this.calculateAsBuiltCartesianSystem(
						destProject, searchCenter,
						searchCartesian, lengthU, lengthV,
						refineAltimetryWithPrecision,
						trustTheoricOrientation
,
						localNormalCalculationNbPointsMin, zLocalRelatedToHighestDensity);

		return adjustedPlaneCartesian;
	}

	/**
	 * Keeps records whose (u, v) in the search frame lies within the rectangle centred on its
	 * origin, estimates a normal from the highest point of each grid cell, builds a frame around
	 * that normal, then can shift its origin along the normal to the mean of nearby points.
	 */
	private RvCartesianSystem calculateAsBuiltCartesianSystem(
			final RvProject destProject,
			final Points.Point3d searchCenter,
			final RvCartesianSystem searchCartesian,
			final double searchRectWidth,
			final double searchRectHeight,
			final boolean refineAltimetry,
			final boolean trustTheoricOrientation,
			final int localNormalCalculationNbPointsMin,
			final double zLocalRelatedToHighestDensity)
	{
		// Half extents of the search rectangle; bounds are strict.
		final double hw = 0.5 * searchRectWidth, hh = 0.5 * searchRectHeight;
		// Incremented for every record the predicate sees, before the rectangle test, so the null
		// return below happens only when there are no records at all.
		final RvMutable.Int nbRetainedPoints = new RvMutable.Int(0);
		final BiFunction<IRvSpatialIndexingRecord, Matrices.Mat4d, Boolean> whatToDo = (rec, matToProject) ->
		{
			nbRetainedPoints.increment();
			double x = rec.getXD(), y = rec.getYD(), z = rec.getZD();
			if (matToProject != null)
			{
				final double xt = RvMatrixTransformation.getTransformedX(x, y, z, 1d, matToProject);
				final double yt = RvMatrixTransformation.getTransformedY(x, y, z, 1d, matToProject);
				final double zt = RvMatrixTransformation.getTransformedZ(x, y, z, 1d, matToProject);
				x = xt;
				y = yt;
				z = zt;
			}
			final double u = searchCartesian.getLocalX(x, y, z);
			final double v = searchCartesian.getLocalY(x, y, z);
			if (Math.abs(u) < hw && Math.abs(v) < hh) return true;
			return false;
		};

		final List<IRvSpatialIndexingRecord> retainedCenterPoints = this.getFilteredRecords(whatToDo, destProject);

		if (nbRetainedPoints.get() == 0) return null;

		// grid over the search rectangle keeping the farthest point (highest w) of each cell
		final double pas = Math.min(hw, hh) / 5;
		// Example: hw 0.5 and hh 0.3 give a cell size of 0.06, 8 and 5 half-cells, a 17 by 11 grid
		// starting at u0 -0.48 and v0 -0.3.
		final int nbHalfU = Math.max((int)(hw / pas), 1);
		final int nbHalfV = Math.max((int)(hh / pas), 1);
		final int nbU = 2 * nbHalfU + 1, nbV = 2 * nbHalfV + 1;
		final double u0 = -nbHalfU * pas, v0 = -nbHalfV * pas;
		final double[][] farthestWs = new double[nbU][nbV];
		for (int ix = 0; ix < nbU; ix++)
			for (int iy = 0; iy < nbV; iy++)
				farthestWs[ix][iy] = Double.NEGATIVE_INFINITY;
		final IRvSpatialIndexingRecord farthestRecs[][] = new IRvSpatialIndexingRecord[nbU][nbV];
		for (int ix = 0; ix < nbU; ix++)
			for (int iy = 0; iy < nbV; iy++)
				farthestRecs[ix][iy] = null;
		final List<IRvSpatialIndexingRecord> pointsInTheoCart = new ArrayList<>();
		double farthestW = Double.NEGATIVE_INFINITY;
		final double halfSize = 0.02;
		for (final IRvSpatialIndexingRecord rec : retainedCenterPoints)
		{
			final double x = rec.getXD(), y = rec.getYD(), z = rec.getZD();
			final double u = searchCartesian.getLocalX(x, y, z);
			final double v = searchCartesian.getLocalY(x, y, z);
			final double w = searchCartesian.getLocalZ(x, y, z);
			pointsInTheoCart.add(new IRvSpatialIndexingRecord.SimpleCoord3D(u, v, w));
			// Continuing the example, u = 0.1 falls in column (int)(0.58 / 0.06) = 9; indexes
			// outside the grid are skipped.
			final int ix = (int)((u - u0) / pas), iy = (int)((v - v0) / pas);
			if (ix >= 0 && ix < nbU && iy >= 0 && iy < nbV)
			{
				// Keeps the record with the largest w per cell, i.e. the highest point along the
				// search frame's third axis.
				if (w > farthestWs[ix][iy])
				{
					farthestWs[ix][iy] = w;
					farthestRecs[ix][iy] = rec;
				}
			}
			if (Math.abs(u) < halfSize && Math.abs(v) < halfSize)
			{
				if (w > farthestW)
				{
					farthestW = w;
				}
			}
		}
		// One point per filled cell, so the normal is fitted to an evenly spread sample rather
		// than to dense areas.
		final List<IRvSpatialIndexingRecord> lesPtsPourLaNormale = new ArrayList<>();
		for (int ix = 0; ix < nbU; ix++)
			for (int iy = 0; iy < nbV; iy++)
				if (farthestRecs[ix][iy] != null) lesPtsPourLaNormale.add(farthestRecs[ix][iy]);

		Vectors.Vector3d theSeedNormal = null;
		// Fitted normal is used only when orientation is not trusted, enough points were retained
		// and at least three cells were filled; otherwise the search frame's third axis is used.
		if (!trustTheoricOrientation && retainedCenterPoints.size() >= localNormalCalculationNbPointsMin
				&& lesPtsPourLaNormale.size() >= 3)
		{
			final RvPointCloudNormalCalculator normalInfo =
					RvPointCloudNormalCalculator.getLocalNormal(lesPtsPourLaNormale, 3, true);

			// A failed fit leaves the normal null, which makes the method return null.
			if (normalInfo.normal != null) theSeedNormal = normalInfo.normal;
		}
		else
			theSeedNormal = new Vectors.Vector3d(searchCartesian.axisZ());

		if (theSeedNormal == null) return null;

		// Flips the normal to the same side as the search frame's third axis so w keeps its sign
		// convention.
		final double scal = RvUtilGeom.produitScalaire(theSeedNormal, searchCartesian.axisZ());
		if (scal < 0) theSeedNormal.negate();

		final RvCartesianSystem adjustedPlaneCartesian = new RvCartesianSystem();

		// Point on the search frame's third axis at the height of the histogram peak.
		Points.Point3d offsetedOrig = searchCartesian.localToGlobal(0d, 0d, zLocalRelatedToHighestDensity);

		// Origin is obtained from RvUtilGeom.intersectionDroitePlan with the shifted point, the
		// new normal and searchCenter.
		adjustedPlaneCartesian.setOrigin(RvUtilGeom.intersectionDroitePlan(offsetedOrig, theSeedNormal, searchCenter, theSeedNormal));

		adjustedPlaneCartesian.setVerticalAxis(theSeedNormal, true);
		// New X is the search X axis projected onto the plane perpendicular to the normal, and Y
		// is normal × X, both normalised so the three axes stay orthonormal.
		final Vectors.Vector3d axisXproj = RvUtilGeom.projectionSurPlan(searchCartesian.axisX(), theSeedNormal, false);
		axisXproj.normalize();
		final Vectors.Vector3d axisYproj = RvUtilGeom.produitVectoriel(theSeedNormal, axisXproj);
		axisYproj.normalize();
		adjustedPlaneCartesian.setAxis(axisXproj, axisYproj, false, false);

		Points.Point3d adjustedSearchCenter = null;
		// Points within ±0.005 of the new plane are averaged, and the origin is moved by that mean
		// along the normal.
		if (refineAltimetry)
		{
			double zLocalAdjusted = 0d;
			int nbPtsForAdjustmentZ = 0;
			final double halfTinyThickness = 0.005d;
			final double[] distancesSignees = new double[retainedCenterPoints.size()];
			int ctr = 0;
			for (final IRvSpatialIndexingRecord rec : retainedCenterPoints)
			{
				final double x = rec.getXD(), y = rec.getYD(), z = rec.getZD();
				final double u = adjustedPlaneCartesian.getLocalX(x, y, z);
				final double v = adjustedPlaneCartesian.getLocalY(x, y, z);
				final double w = adjustedPlaneCartesian.getLocalZ(x, y, z);
				distancesSignees[ctr++] = w;
				// Example: w values 0.002, 0.004 and -0.003 inside the band and 0.02 outside give
				// a mean of 0.001.
				if (Math.abs(w) < halfTinyThickness)
				{
					zLocalAdjusted += w;
					nbPtsForAdjustmentZ++;
				}
			}

			// With no point in the band the origin stays where it was.
			if (nbPtsForAdjustmentZ != 0)
			{
				zLocalAdjusted /= nbPtsForAdjustmentZ;

				offsetedOrig = adjustedPlaneCartesian.localToGlobal(0d, 0d, zLocalAdjusted);
				adjustedSearchCenter = RvUtilGeom.intersectionDroitePlan(offsetedOrig, theSeedNormal, searchCenter, theSeedNormal);
				// A NaN result is logged and the previous origin is kept.
				if (Double.isNaN(adjustedSearchCenter.x) || Double.isNaN(adjustedSearchCenter.y)
						|| Double.isNaN(adjustedSearchCenter.z))
				{
					Rvlog.logger.error("UNABLE TO CALCULATE adjustedSearchCenter");
				}
				else
				{
					adjustedPlaneCartesian.setOrigin(adjustedSearchCenter);
				}
			}
			else
			{
				Rvlog.logger.debug("nbPtsForAdjustmentZ = 0 : is this normal ?");
			}
		}

		return adjustedPlaneCartesian;
	}

	/**
	 * Keeps the same rectangle filter as the grid version but averages heights over all chosen
	 * points, fits a normal to the first chosen points in list order, and builds the frame with
	 * searchCartesian.getAdjustedCartesian.
	 */
	private RvCartesianSystem calculateAsBuiltCartesianSystem_LEGACY(
			final RvProject destProject,
			final Points.Point3d searchCenter,
			final RvCartesianSystem searchCartesian,
			final double theoricLengthUDiminuee,
			final double theoricLengthVDiminuee,
			final boolean refineAltimetry,
			final boolean trustTheoricOrientation,
			final int localNormalCalculationNbPointsMin,
			final double zLocalRelatedToHighestDensity)
	{
		// Counts every record the predicate sees, as in the grid version, so null is returned only
		// when there are no records.
		final RvMutable.Int nbRetainedPoints = new RvMutable.Int(0);
		final BiFunction<IRvSpatialIndexingRecord, Matrices.Mat4d, Boolean> whatToDo = (rec, matToProject) ->
		{
			nbRetainedPoints.increment();
			double x = rec.getXD(), y = rec.getYD(), z = rec.getZD();
			if (matToProject != null)
			{
				final double xt = RvMatrixTransformation.getTransformedX(x, y, z, 1d, matToProject);
				final double yt = RvMatrixTransformation.getTransformedY(x, y, z, 1d, matToProject);
				final double zt = RvMatrixTransformation.getTransformedZ(x, y, z, 1d, matToProject);
				x = xt;
				y = yt;
				z = zt;
			}
			final double u = searchCartesian.getLocalX(x, y, z);
			final double v = searchCartesian.getLocalY(x, y, z);
			if (Math.abs(u) < 0.5 * theoricLengthUDiminuee && Math.abs(v) < 0.5 * theoricLengthVDiminuee) return true;
			return false;
		};
		final List<IRvSpatialIndexingRecord> lesPointsRetenusAutourDuCentreTheorique = this.getFilteredRecords(whatToDo, destProject);

		if (nbRetainedPoints.get() == 0) return null;

		Vectors.Vector3d theSeedNormal = null;


		// Without altimetry refinement the height of the histogram peak is used directly.
		double zLocalAdjusted = zLocalRelatedToHighestDensity;
		if (refineAltimetry)
		{
			// Uses the centric points if there are more than the minimum, otherwise every record;
			// either list is non-empty here, since some record was seen.
			final List<IRvSpatialIndexingRecord> lesPointsAPrendreEnCompte =
			        (lesPointsRetenusAutourDuCentreTheorique.size() > localNormalCalculationNbPointsMin)
			        ? lesPointsRetenusAutourDuCentreTheorique
			        : this.getFilteredRecords(null, destProject);
			zLocalAdjusted = 0d;
			for (final IRvSpatialIndexingRecord ptlum : lesPointsAPrendreEnCompte)
				zLocalAdjusted += searchCartesian.getLocalZ(ptlum.getX(), ptlum.getY(), ptlum.getZ());
			// Mean local height of the chosen points in the search frame.
			zLocalAdjusted /= lesPointsAPrendreEnCompte.size();
		}

		// Point on the search frame's third axis at that mean height.
		final Points.Point3d barycenter = searchCartesian.localToGlobal(0d, 0d, zLocalAdjusted);

		final int nbCentric = lesPointsRetenusAutourDuCentreTheorique.size();
		// Normal is fitted only when orientation is not trusted and at least the minimum number of
		// centric points exist.
		if (!trustTheoricOrientation &&
		nbCentric >= localNormalCalculationNbPointsMin)
		{
			// Takes at most twice the minimum, from the start of the list: a minimum of 20 with 55
			// centric points uses the first 40.
			final int nbPointsNormalCalc = Math.min(2 * localNormalCalculationNbPointsMin, nbCentric);
			final List<IRvSpatialIndexingRecord> pointsNormalCalc = new ArrayList<IRvSpatialIndexingRecord>();
			for (int i = 0; i < nbPointsNormalCalc; i++)
				pointsNormalCalc.add(lesPointsRetenusAutourDuCentreTheorique.get(i));

			final double[] bestNormal = new double[3];
			final double[] pointsScores = new double[pointsNormalCalc.size()];
			final double[] baryc = new double[4];

			// Normal is written into bestNormal and then normalised.
			RvAlgo.getNormalBestFit(
					pointsNormalCalc, null, pointsScores, bestNormal, baryc);

			theSeedNormal = new Vectors.Vector3d(bestNormal[0], bestNormal[1], bestNormal[2]);
			theSeedNormal.normalize();
		}
		else
			theSeedNormal = new Vectors.Vector3d(searchCartesian.axisZ());


		// Flipped when needed to face the same way as the search frame's third axis.
		final double scal = RvUtilGeom.produitScalaire(theSeedNormal, searchCartesian.axisZ());
		if (scal < 0) theSeedNormal.negate();

		// Adjusted centre comes from RvUtilGeom.intersectionDroitePlan with the mean-height point,
		// the normal and searchCenter, and seeds the returned frame.
		final Points.Point3d adjustedSearchCenter =
		        RvUtilGeom.intersectionDroitePlan(barycenter, theSeedNormal, searchCenter, theSeedNormal);
		final RvCartesianSystem adjustedPlaneCartesian = searchCartesian.getAdjustedCartesian(adjustedSearchCenter, theSeedNormal);

		return adjustedPlaneCartesian;
	}

}
