/*
 * Groups cloud points by the group id each point reports, counts and ranks them by the type each
 * id resolves to, and samples their heights against a local surface frame. The constructor queries
 * the store, buckets the points in pointsByIndex and calls rebuildIndex, which sets pointCount,
 * countByType and ranked. searchWithFilter then projects every point onto the frame's local Z
 * axis, builds one histogram per group plus the combined primaryGrid, and thresholds that into
 * secondaryGrid. regroup reads primaryGrid and the per-group entries from a search to keep only
 * points near one bin, so a search must come first. fitPlane derives a new AxisFrame from the
 * points inside a rectangle of a seed frame, either through a grid of top points or through a
 * direct plane fit.
 */
package unnamed;

import rv3D.NotNull;
import app.filter.SelectionFilter;
import tuples.Points.Point2i;
import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public class SurfaceSampler {

    /**
     * Mapping handed to the store query that loads the points.
     */
    private Function<? super CloudPoint, CloudPoint> mapper;

    /**
     * Root project info of the store, taken as the frame the stored points are in; filterPoints
     * compares the caller's config against it to decide whether points need transforming.
     */
    private final ProjectInfo2 config;

    /**
     * Types in descending order of point count, each with its count and its share of the total;
     * rebuilt by rebuildIndex from countByType.
     */
    private List<RankedEntry<BaseItem, Integer, Double>> ranked;
    /**
     * Points keyed by the group id each point reports; regroup replaces the whole map.
     */
    private Map<Integer, List<CloudPoint>> pointsByIndex;

    /**
     * Point count per resolved type, summed over every group id that resolves to the same type.
     */
    private HashMap<BaseItem, Integer> countByType;

    /**
     * Histogram of every point's local Z height from the last search; collectNear also takes its
     * minimum and bin width from it.
     */
    private Histogram primaryGrid;
    /**
     * Result of the threshold step applied to primaryGrid in the last search.
     */
    private Histogram secondaryGrid;

    /**
     * Per-group property maps built by search, holding that group's histogram, height values and
     * average amplitude.
     */
    private Map<Integer, PropertyMap> entryByKey;

    /**
     * Frame used by the last search; set to null whenever the points are regrouped.
     */
    private AxisFrame surface;

    /**
     * Local Z heights of all points, filled in the iteration order of pointsByIndex and its
     * buckets.
     */
    private double[] heights;

    /**
     * Total number of points across all groups, as counted by rebuildIndex.
     */
    private int pointCount;

    /**
     * Table of strings that other methods use by index as log messages and property keys.
     */
    private static final String[] strings;

    static {
        // Fills the eight-slot table from two packed blocks in turn, cutting each block into
        // chunks.
        String[] decoded = new String[8];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Length of the first chunk; each later length is read from the character that follows the
        // previous chunk.
        char chunkLength = '%';
        int position = -1;
        int seed = 98;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            // each character is XORed with the block seed and a key that cycles every seven characters
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 43;
                        break;
                    case 1:
                        key = 98;
                        break;
                    case 2:
                        key = 74;
                        break;
                    case 3:
                        key = 127;
                        break;
                    case 4:
                        key = 17;
                        break;
                    case 5:
                        key = 36;
                        break;
                    default:
                        key = 125;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ key));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            // Once the first block is used up, the loop switches to the second block with its own
            // seed and first chunk length, and it stops when that block is used up as well.
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '(';
            position = -1;
            seed = 86;
            lastBlock = true;
        }
        strings = decoded;
    }

    public List<RankedEntry<BaseItem, Integer, Double>> getRanked() {
        return ranked;
    }

    public Histogram getPrimaryGrid() {
        return primaryGrid;
    }

    public Histogram getSecondaryGrid() {
        return secondaryGrid;
    }

    /**
     * Index of the central bin: search builds 2 * binCount + 1 bins, so binCount 3 gives 7 bins
     * and this returns 3. Returns 0 before any search.
     */
    public int getMidIndex() {
        return primaryGrid == null ? 0 : (primaryGrid.getBinCount() - 1) / 2;
    }

    public AxisFrame getSurface() {
        return surface;
    }

    public int getPointCount() {
        return pointCount;
    }

    public SurfaceSampler(AbstractStore store, List<Constraint> items,
                          Function<? super CloudPoint, CloudPoint> mapping) {
        int[] _shared = AbstractModel.getSharedArray();
        countByType = new HashMap<> ();
        ranked = new ArrayList<> ();
        pointsByIndex = new HashMap<> ();
        entryByKey = new HashMap<>();
        this.mapper = mapping;
        this.config = store.getRoot();

        if (pointsByIndex != null) {
            pointsByIndex.clear();
        }
        this.surface = null;

        // The query runs only for a non-empty constraint list; otherwise the sampler stays empty
        // with pointCount 0, and a later search just logs and returns.
        if (!CollectionUtil.isEmpty(items) && store != null) {
            // Queries points under the store root, restricted to the given constraints, at depth
            // 1, with the caller's mapping applied to each point.
            List<CloudPoint> pts = store.queryList(new QueryBuilder()
                    .setSource(store.getRoot()).setItems(items).setExtraItems(null)
                    .setFilter(SelectionFilter.conditionalPredicate(false, 0))
                    .setDepth(1).setTarget(null, 0).setMapper(mapping).setMapping(null), 2);
            if (!CollectionUtil.isEmpty(pts)) {
                // Points are bucketed by group id and keep their query order within each bucket;
                // collectNear depends on that order matching the height arrays that search stores.
                for (CloudPoint pt : pts) {
                    int fid = pt.getGroup();
                    List<CloudPoint> bucket = pointsByIndex.get(fid);
                    if (bucket == null) {
                        bucket = new ArrayList<> ();
                        pointsByIndex.put(fid, bucket);
                    }
                    bucket.add(pt);
                }
            }
            rebuildIndex();
        }
    }

    /**
     * Recomputes the total point count, the per-type counts and the ranking from the current
     * pointsByIndex, so callers must set pointsByIndex first.
     */
    private void rebuildIndex() {
        Counter totalCounter = new Counter();
        // Only the initialize callback is given; it adds each bucket's size to the counter and
        // returns true, so no group is skipped.
        forEachPoint(null, null,
                (entry, config) -> {
                    if (entry.getValue() != null) {
                        totalCounter.add(entry.getValue().size());
                    }
                    return true;
                }, null);
        pointCount = totalCounter.getCount();
        countByType = countBucketsByType(pointsByIndex, config);
        ranked = toRanked(countByType);
    }

    /**
     * Runs searchWithFilter with the extra filter off, no filter settings and zero bias.
     */
    public void search(AxisFrame surface, double size, int binCount, int minSamples,
                       double nearMaxAlongTangent, double nearMaxSideways) {
        searchWithFilter(surface, size, binCount, minSamples, nearMaxAlongTangent, nearMaxSideways, false, null, 0.0);
    }

    public void searchWithFilter(AxisFrame surface, double size, int binCount, int minSamples,
                                 double nearMaxAlongTangent, double nearMaxSideways, boolean applyFilter,
                                 Settings2 canopyFilterSettings, double bias) {
        int[] _shared = AbstractModel.getSharedArray();
        // With no points there is nothing to bin, so the grids, frame and heights keep their
        // earlier values.
        if (pointCount == 0) {
            Log.info(strings[0]);
            return;
        }
        this.surface = surface;
        // The bins lie symmetrically around zero height: binCount 3 and size 0.5 give 7 bins and
        // minPrimary -1.75, covering -1.75 to 1.75.
        int binCountTotal = 2 * binCount + 1;
        double minPrimary = -(size * binCountTotal) / 2.0;
        // Sized from pointCount, so the points iterated below must number exactly what the last
        // rebuildIndex counted.
        heights = new double[pointCount];
        int index = 0;
        entryByKey = new HashMap<>();

        if (!CollectionUtil.isEmpty(pointsByIndex)) {
            for (Map.Entry<Integer, List<CloudPoint>> poMapEntry : pointsByIndex.entrySet()) {
                int surfaceIndex = poMapEntry.getKey();
                List<CloudPoint> points = poMapEntry.getValue();
                if (CollectionUtil.isEmpty(points) && _shared != null) {
                    continue;
                }

                double[] values = new double[points.size()];
                int valueIndex = 0;
                int totalAmplitude = 0;
                int ptCount = 0;
                // Each point is expressed in the frame's local coordinates; its local Z becomes
                // its height, and only points inside both the tangent and sideways limits add to
                // the amplitude sum.
                for (CloudPoint point : points) {
                    double x = point.getX();
                    double y = point.getY();
                    double z = point.getZ();
                    double h = surface.localX(x, y, z);
                    double k = surface.localY(x, y, z);
                    double l = surface.localZ(x, y, z);
                    if (Math.abs(h) < nearMaxAlongTangent && Math.abs(k) < nearMaxSideways) {
                        totalAmplitude += ItemPayload.readValue(point.getRaw());
                        ptCount++;
                    }
                    values[valueIndex++] = l;
                    heights[index++] = l;
                }
                // Integer division: amplitudes 5, 6 and 6 from three near points give 17 / 3 = 5.
                // With no near points the sum stays 0.
                if (ptCount > 0) {
                    totalAmplitude /= ptCount;
                }
                // Each per-group histogram uses the same bin count, width and minimum as
                // primaryGrid, so bin counts line up between groups and the total.
                Histogram h = new Histogram(values, null, binCountTotal, size, minPrimary);
                PropertyMap indexLookup = new PropertyMap();
                indexLookup.put(strings[4], h);
                indexLookup.put(strings[3], values);
                indexLookup.put(strings[1], totalAmplitude);
                entryByKey.put(surfaceIndex, indexLookup);
            }
        }

        primaryGrid = new Histogram(heights, null, binCountTotal, size, minPrimary);

        int[] bins = primaryGrid.getCounts();
        String nl = "";

        for (int i = 0; i < bins.length; i++) {
            nl += "\n" + String.valueOf(bins[i]);
        }

        // Derives secondaryGrid from primaryGrid through the histogram's threshold step, passing
        // the minimum sample count, the filter switch, the filter settings and the bias.
        secondaryGrid = primaryGrid.applyThreshold(minSamples, applyFilter, canopyFilterSettings, bias);

        bins = secondaryGrid.getCounts();
        nl = "";

        for (int i = 0; i < bins.length; i++) {
            nl += "\n" + String.valueOf(bins[i]);
        }

        PlatformInfo.refresh();
    }

    /**
     * Maps each group id to the integer stored under one key of its property map, with -1 as the
     * default when the value is missing; returns null only when entryByKey is null.
     */
    public Map<Integer, Integer> getCountsByKey() {
        int[] _shared = AbstractModel.getSharedArray();
        boolean l = _shared != null;
        if (entryByKey == null) {
            return null;
        }
        Map<Integer, Integer> map = new HashMap<> ();
        for (Map.Entry<Integer, PropertyMap> pt : entryByKey.entrySet()) {
            int index = pt.getKey();
            PropertyMap indexMap = pt.getValue();
            if (indexMap == null && l) {
                continue;
            }
            int value = indexMap.getInt(strings[5], -1);
            if (value == -1 && l) {
                continue;
            }
            map.put(index, value);
        }
        return map;
    }

    /**
     * Keeps only points whose height lies within range of the centre of bin selectionIndex, then
     * clears the derived state and recounts. Needs a prior search, because collectNear reads
     * primaryGrid and the per-group height arrays.
     */
    public void regroup(int selectionIndex, double range) {
        pointsByIndex = collectNear(selectionIndex, range);
        ranked = new ArrayList<> ();
        countByType = new HashMap<> ();
        entryByKey = new HashMap<> ();
        // The frame is cleared, so a new search is needed before heights and grids describe the
        // regrouped points.
        surface = null;

        rebuildIndex();
    }

    private Map<Integer, List<CloudPoint>> collectNear(int binIndex, double range) {
        Map<Integer, List<CloudPoint>> selection = new HashMap<> ();
        double minValue = primaryGrid.getMinValue();
        int[] _shared = AbstractModel.getSharedArray();
        boolean l = _shared != null;
        double binWidth = primaryGrid.getBinWidth();
        // Centre of the chosen bin in height units: minValue -1.75, bin width 0.5 and binIndex 3
        // give -1.75 + 3.5 * 0.5 = 0.
        double valueAtBinCenter = minValue + (binIndex + 0.5) * binWidth;

        if (entryByKey == null) {
            return selection;
        }
        for (Map.Entry<Integer, PropertyMap> keyEntry : entryByKey.entrySet()) {
            int index = keyEntry.getKey();
            PropertyMap indexMap = keyEntry.getValue();
            if (indexMap == null && l) {
                continue;
            }
            Map<Integer, List<CloudPoint>> pointsToInspect = pointsByIndex;
            double[] indexHeightMap = (double[]) indexMap.get(strings[2]);
            int j = 0;
            // The height array and the group's point list share one order, so position j maps a
            // height back to its point.
            for (double z : indexHeightMap) {
                // A point exactly range away still counts as a member, since only a strictly
                // greater distance excludes it.
                boolean isGroupMember = !(Math.abs(z - valueAtBinCenter) > range);
                if (isGroupMember || !l) {
                    List<CloudPoint> out = selection.get(index);
                    if (out == null) {
                        out = new ArrayList<> ();
                        selection.put(index, out);
                    }
                    out.add(pointsToInspect.get(index).get(j));
                }
                j++;
            }
        }
        return selection;
    }

    /**
     * Collects the points that pass the predicate, given in the caller's config; returns null when
     * there is no point map.
     */
    public List<CloudPoint> filterPoints(BiFunction<CloudPoint, Mat4d, Boolean> predicate, ProjectInfo2 config) {
        int[] _shared = AbstractModel.getSharedArray();
        boolean l = _shared != null;
        if (pointsByIndex == null) {
            return null;
        }
        List<CloudPoint> out = new ArrayList<> ();
        for (Map.Entry<Integer, List<CloudPoint>> indexEntry : pointsByIndex.entrySet()) {
            List<CloudPoint> items = indexEntry.getValue();
            if (CollectionUtil.isEmpty(items) && l) {
                continue;
            }
            // The predicate receives this matrix between the sampler's config and the caller's, so
            // it can test positions in the caller's frame; the fitPlane predicates apply it
            // themselves.
            Mat4d matrix = OpenProjects.matrixFor(this.config, config);
            for (CloudPoint point : items) {
                if (predicate == null || predicate.apply(point, matrix)) {
                    // A point is added as stored when the caller's config is the sampler's own;
                    // otherwise a RecordFormat copy is transformed by the matrix and added.
                    if (config == this.config) {
                        out.add(point);
                        if (l) {
                            continue;
                        }
                    }
                    RecordFormat worldPt = RecordFormat.of(point);
                    worldPt.transform(matrix);
                    out.add(worldPt);
                }
            }
        }
        return out;
    }

    /**
     * Visits each group: initialize can skip a group by returning false, predicate is called on
     * every point of the group with its result ignored, and conclude runs after the group's
     * points. initialize and conclude get the sampler's own config, while predicate gets the
     * caller's.
     */
    public void forEachPoint(BiFunction<CloudPoint, ProjectInfo2, Boolean> predicate,
                             ProjectInfo2 config,
                             BiFunction<Map.Entry<Integer, List<CloudPoint>>, ProjectInfo2, Boolean> initialize,
                             BiFunction<Map.Entry<Integer, List<CloudPoint>>, ProjectInfo2, Boolean> conclude) {
        int[] _shared = AbstractModel.getSharedArray();
        boolean l = _shared != null;
        if (pointsByIndex == null) {
            return;
        }
        for (Map.Entry<Integer, List<CloudPoint>> indexEntry : pointsByIndex.entrySet()) {
            List<CloudPoint> pointsToInspect = indexEntry.getValue();
            if (CollectionUtil.isEmpty(pointsToInspect) && l || initialize != null && !initialize.apply(indexEntry, this.config)) {
                continue;
            }
            for (CloudPoint point : pointsToInspect) {
                if (predicate != null) {
                    predicate.apply(point, config);
                }
            }
            if (conclude != null) {
                conclude.apply(indexEntry, this.config);
            }
        }
    }

    /**
     * Returns true only when every group passes the selector. Groups are checked in rank order
     * when a ranking and points exist, and the check stops with false at the first failing group
     * or when the parent panel is cancelled; on success with update set, the counts and ranking
     * are rebuilt.
     */
    public boolean matchesAll(@NotNull Selector selectionSearch, double grouping, boolean update,
                              boolean debug, CellPanel parent) {
        int[] _shared = AbstractModel.getSharedArray();
        boolean l = _shared != null;
        if (!CollectionUtil.isEmpty(ranked) && !CollectionUtil.isEmpty(pointsByIndex)) {
            for (RankedEntry<BaseItem, Integer, Double> entry : ranked) {
                if (CellPanel.isCancelled(parent)) {
                    return false;
                }
                BaseItem type = entry.getKey();
                if (type == null && l) {
                    continue;
                }
                // Ranked entries are keyed by type, and the type's id serves as the group id to
                // look up its points.
                List<CloudPoint> group = pointsByIndex.get(type.getId());
                if (CollectionUtil.isEmpty(group) && l || selectionSearch.matches(group, this.config, grouping, false, debug, parent)) {
                    continue;
                }
                return false;
            }
        } else {
            for (List<CloudPoint> group : pointsByIndex.values()) {
                if (group == null && l || selectionSearch.matches(group, this.config, grouping, false, debug, parent)) {
                    continue;
                }
                return false;
            }
        }
        if (update) {
            rebuildIndex();
        }
        return true;
    }

    /**
     * Sums the y component of each visited-tile entry per resolved type; tile ids map to types
     * through the config's conflict checker. Two entries whose ids resolve to one type, with y
     * values 4 and 6, give 10. An empty map comes back when there is no config or checker.
     */
    public static HashMap<BaseItem, Integer> countSamplesByType(Collection<TileRegion> samples, ProjectInfo2 config) {
        int[] _shared = AbstractModel.getSharedArray();
        boolean l = _shared != null;
        HashMap<BaseItem, Integer> indexCountMap = new HashMap<> ();
        if (config == null || config.getConflictChecker() == null) {
            return indexCountMap;
        }
        for (TileRegion tile : samples) {
            Map<Integer, Point2i> pointLookup = tile.getVisitedTiles();
            if (CollectionUtil.isEmpty(pointLookup) && l) {
                continue;
            }
            for (Map.Entry<Integer, Point2i> tileEntry : pointLookup.entrySet()) {
                int index = tileEntry.getKey();
                BaseItem type = config.getConflictChecker().find(index);
                if (type == null && l) {
                    continue;
                }
                Point2i entry = tileEntry.getValue();
                Integer count = indexCountMap.get(type);
                if (count == null) {
                    count = new Integer(0);
                    indexCountMap.put(type, count);
                }
                indexCountMap.put(type, count + entry.y);
            }
        }
        return indexCountMap;
    }

    /**
     * Like countSamplesByType but adds bucket sizes: groups 7 and 9 that resolve to one type with
     * 3 and 5 points give 8. An empty map comes back without a config, a checker or samples.
     */
    public static HashMap<BaseItem, Integer> countBucketsByType(Map<Integer, List<CloudPoint>> samples, ProjectInfo2 config) {
        int[] _shared = AbstractModel.getSharedArray();
        boolean l = _shared != null;
        HashMap<BaseItem, Integer> indexCountMap = new HashMap<> ();
        if (config == null || config.getConflictChecker() == null) {
            return indexCountMap;
        }
        if (CollectionUtil.isEmpty(samples)) {
            return indexCountMap;
        }
        for (Map.Entry<Integer, List<CloudPoint>> pt : samples.entrySet()) {
            int index = pt.getKey();
            BaseItem type = config.getConflictChecker().find(index);
            if (type == null && l) {
                continue;
            }
            List<CloudPoint> pointsToInspect = pt.getValue();
            if (CollectionUtil.isEmpty(pointsToInspect) && l) {
                continue;
            }
            Integer count = indexCountMap.get(type);
            if (count == null) {
                count = new Integer(0);
                indexCountMap.put(type, count);
            }
            indexCountMap.put(type, count + pointsToInspect.size());
        }
        return indexCountMap;
    }

    /**
     * Turns counts into entries in descending order of count, each carrying its count and its
     * share of the total. A count counts as a primary feature when it reaches either the absolute
     * minimum or the minimum share of the sum; an empty map gives sum 0 and an empty list.
     */
    public static List<RankedEntry<BaseItem, Integer, Double>> toRanked(Map<BaseItem, Integer> poCountMap) {
        int[] _shared = AbstractModel.getSharedArray();
        boolean l = _shared != null;
        int sum = 0;
        for (Map.Entry<BaseItem, Integer> value : poCountMap.entrySet()) {
            sum += value.getValue();
        }

        List<RankedEntry<BaseItem, Integer, Double>> rankedEntries = new ArrayList<> ();
        for (Map.Entry<BaseItem, Integer> value : poCountMap.entrySet()) {
            int v = value.getValue();
            boolean isPrimaryFeature = v >= FeatureFlags.MIN_FEATURE_COUNT || v >= FeatureFlags.MIN_FEATURE_SHARE * sum;
            if (!isPrimaryFeature && l) {
                continue;
            }
            int index = -1;
            // Insertion sort: the new entry goes before the first entry with a smaller count, so
            // counts 5, 9 and 7 arrive as 9, 7, 5, and 9 gets share 9 / 21.
            for (int i = 0; i < rankedEntries.size(); i++) {
                RankedEntry<BaseItem, Integer, Double> entry = rankedEntries.get(i);
                if (entry.getValue() < v) {
                    index = i;
                    if (l) {
                        break;
                    }
                }
            }
            RankedEntry<BaseItem, Integer, Double> hm = new RankedEntry<BaseItem, Integer, Double>(value.getKey(), v, (double) v / sum);
            if (index == -1) {
                rankedEntries.add(hm);
            } else {
                rankedEntries.add(index, hm);
            }
        }
        return rankedEntries;
    }

    /**
     * The last flag chooses the method: set picks the direct plane fit, clear picks the grid-based
     * search.
     */
    public AxisFrame fitPlane(AxisFrame seedSurface, double sizeU, double sizeV,
                              Project2 project, Point3d rotationCenter, int deviationLog,
                           double elev, boolean perpendicular, boolean aligned, boolean __flatContour) {
        if (__flatContour) {
            return fitPlaneFast(project, rotationCenter, seedSurface, sizeU, sizeV, perpendicular, aligned, deviationLog, elev);
        } else {
            return fitPlaneSearch(project, rotationCenter, seedSurface, sizeU, sizeV, perpendicular, aligned, deviationLog, elev);
        }
    }

    private AxisFrame fitPlaneSearch(Project2 project, Point3d rotationCenter, AxisFrame seedSurface,
                                     double sizeU, double sizeV, boolean perpendicular, boolean aligned, int deviationLog, double elev) {
        int[] _shared = AbstractModel.getSharedArray();
        boolean l = _shared != null;
        // Half extents of the seed rectangle; a point belongs when its local X and Y lie strictly
        // inside them.
        double uvCornerLimit = 0.5 * sizeU;
        double wvCornerLimit = 0.5 * sizeV;
        Counter counter = new Counter(0);
        // Keeps points whose position in the project's frame falls inside the seed rectangle. The
        // counter counts every point tested, so zero means no points were tested at all, not that
        // none matched.
        List<CloudPoint> out = filterPoints((i, matrix) -> {
            counter.increment();
            double x = i.getPosX();
            double y = i.getPosY();
            double z = i.getPosZ();
            double w = 1;
            if (matrix != null) {
                double tx = PointTransform.transformX(x, y, z, w, matrix);
                double ty = PointTransform.transformY(x, y, z, w, matrix);
                z = PointTransform.transformZ(x, y, z, w, matrix);
                x = tx;
                y = ty;
            }
            double h = seedSurface.localX(x, y, z);
            double k = seedSurface.localY(x, y, z);
            return Math.abs(h) < uvCornerLimit && Math.abs(k) < wvCornerLimit;
        }, project);

        if (counter.getCount() == 0) {
            return null;
        }

        // Cells are a fifth of the smaller half extent: sizeU 2 and sizeV 1 give limits 1 and 0.5,
        // so a cell is 0.1 with 10 and 5 cells each side. That makes a 21 by 11 grid starting at
        // -1.0 and -0.5.
        double cellSize = Math.min(uvCornerLimit, wvCornerLimit) / 5;

        int binCountU = Math.max((int) (uvCornerLimit / cellSize), 1);
        int binCountW = Math.max((int) (wvCornerLimit / cellSize), 1);
        int sizeBinsU = 2 * binCountU + 1;
        int sizeBinsV = 2 * binCountW + 1;
        double zeroBinU = -binCountU * cellSize;
        double zeroBinV = -binCountW * cellSize;
        double[][] grid = new double[sizeBinsU][sizeBinsV];
        for (int i = 0; i < sizeBinsU; i++) {
            for (int j = 0; j < sizeBinsV; j++) {
                grid[i][j] = Double.NEGATIVE_INFINITY;
            }
        }

        CloudPoint[][] firstByCell = new CloudPoint[sizeBinsU][sizeBinsV];
        for (int i = 0; i < sizeBinsU; i++) {
            for (int j = 0; j < sizeBinsV; j++) {
                firstByCell[i][j] = null;
            }
        }

        List<SamplePoint> filtered = new ArrayList<> ();

        double zMax = Double.NEGATIVE_INFINITY;
        double zApexTolerance = 0.02;
        // Each cell keeps the point with the highest local Z, giving at most one top point per
        // cell; points that land outside the grid are still listed in filtered.
        for (CloudPoint point : out) {
            double x = point.getPosX();
            double y = point.getPosY();
            double z = point.getPosZ();
            double h = seedSurface.localX(x, y, z);
            double k = seedSurface.localY(x, y, z);
            double l2 = seedSurface.localZ(x, y, z);
            filtered.add(new SamplePoint(h, k, l2));
            int ii = (int) ((h - zeroBinU) / cellSize);
            int jj = (int) ((k - zeroBinV) / cellSize);
            if (ii >= 0 && ii < sizeBinsU && jj >= 0 && jj < sizeBinsV) {
                if (l2 > grid[ii][jj]) {
                    grid[ii][jj] = l2;
                    firstByCell[ii][jj] = point;
                }
            }
            // Tracks the highest local Z among points within 0.02 of the frame's local origin in X
            // and Y.
            if (Math.abs(h) < zApexTolerance && Math.abs(k) < zApexTolerance && l2 > zMax) {
                zMax = l2;
            }
        }

        List<CloudPoint> top = new ArrayList<> ();
        for (int i = 0; i < sizeBinsU; i++) {
            for (int j = 0; j < sizeBinsV; j++) {
                if (firstByCell[i][j] != null) {
                    top.add(firstByCell[i][j]);
                }
            }
        }
        AxisFrame surface = null;
        Vector3d normal = null;
        // A new normal is fitted through the top points only when alignment is off, enough points
        // passed and at least three cells are occupied; otherwise the seed normal is kept. If the
        // fit yields no direction, the method returns null.
        if (!aligned && out.size() >= deviationLog && top.size() >= 3) {
            Ray planeFromPoints = Ray.fromSamples(top, 3, true);
            if (planeFromPoints.direction != null) {
                normal = planeFromPoints.direction;
            }
        } else {
            normal = new Vector3d(seedSurface.getNormal());
        }

        if (normal != null) {
            // Flips the normal onto the seed normal's side, so the new frame faces the same way as
            // the seed.
            if (GeometryUtil.dot(normal, seedSurface.getNormal()) < 0) {
                normal.negate();
            }
            surface = new AxisFrame();
            // The new origin comes from projecting the seed point at height elev along the normal,
            // using the rotation centre.
            Point3d rotationCenterProjected = GeometryUtil.projectPoint(seedSurface.pointAt(0, 0, elev), normal, rotationCenter, normal);
            surface.setOrigin(rotationCenterProjected);
            surface.setNormal(normal, true);
            // The X axis is the seed X axis rotated to fit the new normal, and Y is normal × X, so
            // the axes stay orthonormal.
            Vector3d axisX = GeometryUtil.rotate(seedSurface.getAxisX(), normal, false);
            axisX.normalize();
            Vector3d axisY = GeometryUtil.cross(normal, axisX);
            axisY.normalize();
            surface.setAxes(axisX, axisY, false, false);
        } else {
            return  null;
        }

        // Points within 0.005 of the new plane have their local Z averaged, and the origin is
        // moved by that mean and projected again through the rotation centre. With no such points
        // the origin stays where it is.
        if (perpendicular) {
            double zOffsetSum = 0;
            int zOffsetCount = 0;
            double deviation = 0.005;
            double[] pointsAsArray = new double[out.size()];
            int k = 0;
            for (CloudPoint point : out) {
                double x = point.getPosX();
                double y = point.getPosY();
                double z = point.getPosZ();
                double h = surface.localX(x, y, z);
                double j = surface.localY(x, y, z);
                double l2 = surface.localZ(x, y, z);
                pointsAsArray[k++] = l2;
                if (Math.abs(l2) < deviation) {
                    zOffsetSum += l2;
                    zOffsetCount++;
                }
            }
            if (zOffsetCount != 0) {
                Point3d p = surface.pointAt(0, 0, zOffsetSum / zOffsetCount);
                Point3d project3d = GeometryUtil.projectPoint(p, normal, rotationCenter, normal);
                // A projection with any NaN component is logged as an error.
                if (Double.isNaN(project3d.x) || Double.isNaN(project3d.y) || Double.isNaN(project3d.z)) {
                    Log.Logger2.error(strings[6]);
                    if (l) {
                        return surface;
                    }
                }
                surface.setOrigin(project3d);
            } else {
                Log.Logger2.debug(strings[7]);
            }
        }

        return surface;
    }

    private AxisFrame fitPlaneFast(Project2 project, Point3d rotationCenter, AxisFrame seedSurface,
                                   double sizeU, double sizeV, boolean perpendicular, boolean aligned, int deviationLog, double elev) {
        int[] _shared = AbstractModel.getSharedArray();
        Counter counter = new Counter(0);
        List<CloudPoint> out = filterPoints((i, matrix) -> {
            counter.increment();
            double x = i.getPosX();
            double y = i.getPosY();
            double z = i.getPosZ();
            double w = 1;
            if (matrix != null) {
                double tx = PointTransform.transformX(x, y, z, w, matrix);
                double ty = PointTransform.transformY(x, y, z, w, matrix);
                z = PointTransform.transformZ(x, y, z, w, matrix);
                x = tx;
                y = ty;
            }
            double h = seedSurface.localX(x, y, z);
            double k = seedSurface.localY(x, y, z);
            // The rectangle is the same as in fitPlaneSearch, using half of sizeU and of sizeV.
            return Math.abs(h) < 0.5 * sizeU && Math.abs(k) < 0.5 * sizeV;
        }, project);

        if (counter.getCount() == 0) {
            return null;
        }

        double zOffset = elev;
        Point3d zOrigin = null;

        // In perpendicular mode the origin height is the mean local Z of the matching points when
        // more than deviationLog passed, and of all points otherwise; without perpendicular mode
        // it is elev.
        if (perpendicular) {
            List<CloudPoint> out2 = out.size() > deviationLog ? out :
                    filterPoints(null, project);
            double zOffsetSum = 0;
            for (CloudPoint point : out2) {
                zOffsetSum += seedSurface.localZ(point.getX(), point.getY(), point.getZ());
            }
            zOffset = zOffsetSum / out2.size();
        }
        Point3d p = seedSurface.pointAt(0, 0, zOffset);
        zOrigin = p;
        int pointCount = out.size();
        Vector3d normal;

        // Alignment, or fewer matching points than deviationLog, keeps the seed normal.
        if (aligned || pointCount < deviationLog) {
            // Keep input plane direction
            normal = new Vector3d(seedSurface.getNormal());
        } else {
            // Fit a plane through the first sampled points
            int nPoints = Math.min(2 * deviationLog, pointCount);
            // With deviationLog 10 and 25 matching points, the fit uses the first 20 points in
            // filterPoints order.
            List<CloudPoint> pointsAsJava = new ArrayList<CloudPoint>();
            for (int i = 0; i < nPoints; i++) {
                pointsAsJava.add(out.get(i));
            }
            double[] plane9 = new double[pointsAsJava.size()];
            double[] plane3 = new double[3];
            // The normal is built from the three values PlaneFitter leaves in plane3, then
            // normalized.
            PlaneFitter.computeError(pointsAsJava, null, plane9, plane3, new double[4]);
            normal = new Vector3d(plane3[0], plane3[1], plane3[2]);
            normal.normalize();
        }
        // Flipped onto the seed normal's side, as in fitPlaneSearch.
        if (GeometryUtil.dot(normal, seedSurface.getNormal()) < 0) {
            normal.negate();
        }

        Point3d zOriginProjected = GeometryUtil.projectPoint(zOrigin, normal, rotationCenter, normal);
        // The seed frame is re-based on the projected origin and the new normal.
        AxisFrame surface = seedSurface.reframe(zOriginProjected, normal);
        return surface;
    }

}
