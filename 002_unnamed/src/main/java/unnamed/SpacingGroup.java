/*
 * Collects line segments that run along one axis of a board into contour surfaces, groups them
 * into overlapping coordinate ranges, orders them by position, and checks the spacing between
 * neighbours against a tolerance. placeItems fills the range map and the ordered item list.
 * buildDensityMaps turns grid samples into per-range and whole-board histograms. shiftItems
 * rebuilds those histograms itself and then moves the item nearest to each histogram bin.
 * computeValue counts spacing violations between consecutive items that have a highlight curve,
 * and evaluate compares that count with the criterion's upper bound. The orientation slot picks
 * the U or V axis everywhere.
 */
package unnamed;

import rv3D.NotNull;
import tuples.Vectors.Vector3f;
import tuples.Points.Point2i;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vector3;
import tuples.Vectors.Vector3d;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class SpacingGroup extends BaseCompliance {

    private final PageLayout2 board;
    private final List<ContourSurface> items;
    /**
     * Keys are coordinate ranges, with x as the lower and y as the upper bound, both in
     * thousandths of the frame coordinate. Each key maps to the surfaces whose padded extent falls
     * in that range.
     */
    private final Map<Point2i, List<ContourSurface>> itemsByCell;
    /**
     * Raw histogram for each range key; cleared and refilled on every buildDensityMaps call.
     */
    private final Map<Point2i, Histogram> densityMaps;
    /**
     * Thresholded counterpart of each raw histogram in densityMaps, under the same range key.
     */
    private final Map<Point2i, Histogram> secondaryDensityMaps;
    /**
     * Whole-board histogram of tagged grid samples; secondaryMap is its thresholded form, and
     * shiftItems reads its bin count.
     */
    private Histogram primaryMap;
    private Histogram secondaryMap;
    /**
     * Divides the grid size to get the histogram resolution, and multiplies a bin index back to a
     * grid coordinate; the shown code never changes it from 1.
     */
    private int scale = 1;
    private final Slot orientation;
    /**
     * Message and name table filled by the static initializer and indexed by fixed positions; it
     * has room for 21 entries.
     */
    private static final String[] TEXTS;

    static {
        // Decodes the packed string tables
        final String[] table = new String[21];
        // count is the next free table slot; pos is pre-incremented each pass so it steps over the
        // length character that follows the previous chunk.
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Only the first chunk of each packed string uses this preset length; each later chunk's
        // length is read from the character just after the preceding chunk.
        int chunkLength = 5;
        int seed = 53;
        boolean lastTable = false;
        int pos = -1;
        while (true) {
            ++pos;
            final char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int j = 0;
            do {
                final int mask;
                switch (j % 7) {
                    case 0:
                        mask = 14;
                        break;
                    case 1:
                        mask = 86;
                        break;
                    case 2:
                        mask = 52;
                        break;
                    case 3:
                        mask = 60;
                        break;
                    case 4:
                        mask = 44;
                        break;
                    case 5:
                        mask = 72;
                        break;
                    default:
                        mask = 91;
                        break;
                }
                // Each character is XORed with the seed combined with a mask that repeats every
                // seven characters, so the key depends on the character's place within its chunk.
                chars[j] = (char) (chars[j] ^ (seed ^ mask));
                ++j;
            } while (j < chars.length);
            // Interning lets equal decoded strings share one instance.
            table[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // After the first packed string is used up, the loop switches once to a second string
            // with its own preset length and seed, then stops.
            if (lastTable) break;
            lastTable = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = 30;
            seed = 89;
            pos = -1;
        }
        TEXTS = table;
    }

    /**
     * Maps a histogram bin index back to a grid coordinate; with scale 1 it returns the index
     * unchanged.
     */
    private int scaleCoordinate(int x) {
        return x * this.scale; }

    public Slot getOrientation() {
        return orientation; }

    /**
     * Every collection starts empty and scale starts at 1, so placeItems must run before the
     * density or spacing methods have anything to work on.
     */
    public SpacingGroup(@NotNull PageLayout2 board, @NotNull Slot orientation, String label) {
        super(label);
        this.board = board;
        items = new ArrayList<>();
        itemsByCell = new HashMap<>();
        this.orientation = orientation;
        densityMaps = new HashMap<>();
        secondaryDensityMaps = new HashMap<>();
    }

    public void clearItems() {
        items.clear(); }

    /**
     * Returns at once on an empty list without changing any state. A U group measures along the
     * frame's primary axis; any other slot measures along the secondary axis. The arrange flag is
     * not read here.
     */
    public void placeItems(@NotNull List<LineSegment> items, boolean clear, boolean arrange) {
        if(CollectionUtil.isEmpty(items)) return;
        Vector3f primaryDir = null;
        final AxisFrame stats = this.board.getSettings();
        switch (this.orientation) {
            case U:
                primaryDir = stats.primaryAxis();
                stats.secondaryAxis();
                break;
            default:
                primaryDir = stats.secondaryAxis();
                stats.primaryAxis();
                break;
        }

        final double panelHeight = this.board.getHeight();
        double threshold = 0.9;
        final AxisFrame stats2 = this.board.getSettings();
        final ProjectInfo2 ds = this.board.getBounds();
        // Group every surface aligned with the primary direction into ranges
        for (final LineSegment item : items) {
            // Keeps only segments whose direction has a dot product of magnitude at least 0.9 with
            // the measuring axis, which is within about 26 degrees when both vectors are unit
            // length.
            if (Math.abs(GeometryUtil.dot((Vector3) item.getDirection(false), (Vector3) primaryDir)) < threshold) continue;
            final Point3f p1 = item.getPoint(0, false);
            final Point3f p2 = item.getPoint(1, false);
            final double v1 = stats2.coordinate(p1);
            final double v2 = stats2.coordinate(p2);
            final double width = item.getWidth(false);
            // Drops a segment if either endpoint lies more than half the panel height from the
            // frame origin. For example, with a height of 2.0, any endpoint coordinate beyond ±1.0
            // excludes the segment.
            if (Math.abs(v1) > 0.5 * panelHeight || Math.abs(v2) > 0.5 * panelHeight) continue;
            // Reverses the segment so it points along the measuring axis. v1 and v2 keep their
            // first order, which does no harm because only their min and max are used below.
            if (GeometryUtil.dot((Vector3) GeometryUtil.vectorOf(p1, p2), (Vector3) primaryDir) < 0.0)
                item.setEndpoints(new Point3d(p2), new Point3d(p1), width);
            // The stored attribute is a registry index. A segment with no matching project item is
            // logged and skipped, so it never becomes a surface.
            final long itemIndex = (long) item.getAttribute(TEXTS[17]);
            ProjectItem edgeItem = (ProjectItem) ds.getCatalog().getRegistry().findByIndex((int) itemIndex);
            if (edgeItem == null) {
                Log.warn(TEXTS[2]);
                continue;
            }
            final ContourSurface items1 = new ContourSurface(this, item, edgeItem, edgeItem.getName());
            final Point3f mid = item.getLocation(false);
            final Point2i cell = this.board.toCell(mid, false);
            // The slot is the cell column for U and the cell row for V; shiftItems later compares
            // slots with bin positions.
            items1.setSlot(this.orientation == Slot.U ? cell.x : cell.y);
            threshold = 0.9;
            // Pads the extent by 0.9 widths on each side, then scales to thousandths and
            // truncates. For example, v1 0.20, v2 0.30 and width 0.01 give 191 and 309.
            final int v3 = (int) (Math.min(v1 - threshold * width, v2 - threshold * width) * 1000.0);
            final int v4 = (int) (Math.max(v1 + threshold * width, v2 + threshold * width) * 1000.0);
            Log.debug(TEXTS[19] + v3 + TEXTS[5] + v4);
            boolean handled = false;
            for (final Map.Entry<Point2i, List<ContourSurface>> entry : this.itemsByCell.entrySet()) {
                final Point2i range = entry.getKey();
                final List<ContourSurface> collective = entry.getValue();
                // The overlap test is open, so ranges that only touch stay separate. The first
                // overlapping range found takes the surface and is widened to cover it.
                if (v3 >= range.y || v4 <= range.x) continue;
                if (v3 < range.x) range.x = v3;
                if (v4 > range.y) range.y = v4;
                collective.add(items1);
                handled = true;
                break;
            }
            if (!handled) {
                final List<ContourSurface> collective2 = new ArrayList<ContourSurface>();
                collective2.add(items1);
                this.itemsByCell.put(new Point2i(v3, v4), collective2);
            }
        }
        // Merge overlapping ranges until no range overlaps another
        Map<Point2i, List<ContourSurface>> mergedRects = this.itemsByCell;
        boolean merging = true;
        while (merging) {
            final Map<Point2i, List<ContourSurface>> newRects = new HashMap<>();
            final List<Point2i> discarded = new ArrayList<Point2i>();
            for (final Map.Entry<Point2i, List<ContourSurface>> entry2 : mergedRects.entrySet()) {
                final Point2i range2 = entry2.getKey();
                final List<ContourSurface> collective3 = entry2.getValue();
                boolean handled2 = false;
                for (final Map.Entry<Point2i, List<ContourSurface>> entry3 : newRects.entrySet()) {
                    final Point2i newRange = entry3.getKey();
                    if (range2.x < newRange.y && range2.y > newRange.x) {
                        final List<ContourSurface> newCollective = entry3.getValue();
                        newCollective.addAll(collective3);
                        if (range2.x < newRange.x) newRange.x = range2.x;
                        if (range2.y > newRange.y) newRange.y = range2.y;
                        discarded.add(range2);
                        handled2 = true;
                        break;
                    }
                }
                if (handled2) continue;
                // A range that overlaps nothing already kept becomes a new entry of this pass.
                newRects.put(range2, collective3);
            }
            mergedRects = newRects;
            if (discarded.isEmpty()) merging = false;
        }
        // Writes the merged lists back under their range keys.
        this.itemsByCell.putAll(mergedRects);
        if (clear) this.items.clear();
        final List<ContourSurface> itemsQueue = new ArrayList<>();
        final List<Integer> positionsQueue = new ArrayList<>();
        // Insertion sort keyed by position in thousandths: U uses coordinateOf and V uses
        // projectPoint. A new entry goes before the first strictly larger position, so equal
        // positions keep arrival order.
        final Consumer<ContourSurface> register = item2 -> {
            LineSegment in = item2.getMainCurve();
            final int position = (int) (((this.orientation == Slot.U) ? (stats.coordinateOf((tuples.Point3) in.getLocation(false))) : (stats.projectPoint(in.getLocation(false)))) * 1000.0);
            int insert = -1;
            for (int i1 = 0; i1 < positionsQueue.size(); ++i1) {
                if (position >= positionsQueue.get(i1)) continue;
                insert = i1;
                break;
            }
            if (insert != -1) {
                itemsQueue.add(insert, item2);
                positionsQueue.add(insert, position);
            } else {
                itemsQueue.add(item2);
                positionsQueue.add(position);
            }
        };
        // Register the existing items of this group
        for (final ContourSurface s : this.items) register.accept(s);
        // Sort the items of every range, label them and register them too
        for (final Map.Entry<Point2i, List<ContourSurface>> entry4 : this.itemsByCell.entrySet()) {
            final List<ContourSurface> col = entry4.getValue();
            final List<ContourSurface> x1 = new ArrayList<ContourSurface>();
            final List<Integer> x2 = new ArrayList<Integer>();
            for (final ContourSurface item3 : col) {
                LineSegment in2 = item3.getMainCurve();
                final int position2 = (int) (((this.orientation == Slot.U) ? (stats.coordinateOf((tuples.Point3) in2.getLocation(false))) : (stats.projectPoint(in2.getLocation(false)))) * 1000.0);
                int insert2 = -1;
                for (int i2 = 0; i2 < x2.size(); ++i2) {
                    if (position2 >= x2.get(i2)) continue;
                    insert2 = i2;
                    break;
                }
                final String prefix = (item3.getLabel() != null) ? item3.getLabel() : TEXTS[3];
                item3.setText(prefix + TEXTS[0] + position2 + TEXTS[16]);
                if (insert2 != -1) {
                    x1.add(insert2, item3);
                    x2.add(insert2, position2);
                } else {
                    x1.add(item3);
                    x2.add(position2);
                }
                register.accept(item3);
            }
            col.clear();
            col.addAll(x1);
        }
        // The group list receives the queue in ascending position order, which computeValue relies
        // on when it pairs neighbours.
        this.items.addAll(itemsQueue);
    }

    /**
     * Flattens every non-empty row into one list in map iteration order and delegates; placeItems
     * then orders the surfaces by position.
     */
    public void placeItemsByRow(@NotNull Map<Integer, List<LineSegment>> items, boolean clear, boolean arrange) {
        final List<LineSegment> collection = new ArrayList<LineSegment>();
        for (final Map.Entry<Integer, List<LineSegment>> entry : items.entrySet()) {
            final List<LineSegment> subGroup = entry.getValue();
            if (CollectionUtil.isEmpty(subGroup)) continue;
            collection.addAll(subGroup);
        }
        this.placeItems(collection, clear, arrange);
    }

    /**
     * Returns false when no grid is available. Bin 0 is skipped. Each later bin picks the item
     * whose slot is nearest its scaled index, and the first item wins on ties. The map is keyed by
     * item, so an item nearest several bins keeps the last one. Example: with slots 3 and 8 and
     * bins 1 to 9, the first item ends on bin 5 and the second on bin 9.
     */
    public boolean shiftItems() {
        if (!this.buildDensityMaps()) return false;
        Raster space = null;
        if (this.board != null) space = this.board.getGrid();
        if (space == null) return false;
        final Map<ContourSurface, Integer> assignment = new HashMap<ContourSurface, Integer>();
        final int[] counts = this.secondaryMap.getCounts();
        for (int i = 0; i < counts.length; ++i) {
            if (i > 0) {
                final int target = this.scaleCoordinate(i);
                final ContourSurface[] base = {null};
                final Counter shift = new Counter(Integer.MAX_VALUE);
                this.forEachItem(item -> {
                    final int distance = Math.abs(item.getSlot() - target);
                    if (distance < shift.get()) {
                        shift.set(distance);
                        base[0] = item;
                    }
                });
                if (base[0] != null) assignment.put(base[0], i);
            }
        }
        final AxisFrame stats = this.board.getSettings();
        for (final Map.Entry<ContourSurface, Integer> entry : assignment.entrySet()) {
            final ContourSurface item2 = entry.getKey();
            final int bin = entry.getValue();
            // Finds the item origin's grid cell and replaces its column (U) or row (V) with the
            // bin's grid coordinate. It converts the cell back to a point and passes that point,
            // with the original z, to the board frame's place.
            final Point3d itemCenter = stats.locate(item2.getSettings().getOrigin());
            final Point2i oldCell = space.toCell(itemCenter.x, itemCenter.y);
            final Point2i newCell = new Point2i(oldCell);
            if (this.orientation == Slot.U) newCell.x = this.scaleCoordinate(bin);
            else newCell.y = this.scaleCoordinate(bin);
            final Point2d newLocation = space.toPoint(newCell.x, newCell.y);
            stats.place(new Point3d(newLocation.x, newLocation.y, itemCenter.z));
        }
        return true;
    }

    /**
     * Returns false when no grid is available; otherwise it rebuilds all histograms with one bin
     * per grid unit along the group's axis.
     */
    public boolean buildDensityMaps() {
        Raster space = null;
        if (this.board != null) space = this.board.getGrid();
        if (space == null) return false;
        final boolean vertic = this.board.getOrientation() == 0;
        String ori = vertic ? TEXTS[10] : TEXTS[11];
        final String suffixScale = (this.orientation == Slot.U) ? "" : "";
        final int horizontalRes = (int) Math.ceil(space.getWidth() / this.scale);
        final int verticalRes = (int) Math.ceil(space.getHeight() / this.scale);
        final int resolution = (this.orientation == Slot.U) ? horizontalRes : verticalRes;
        this.densityMaps.clear();
        this.secondaryDensityMaps.clear();
        // One histogram per range. For every sample tagged with a cell, each indexed cloud point
        // whose z lies strictly between the range bounds adds the sample's U or V once.
        for (final Point2i cell : this.itemsByCell.keySet()) {
            final Histogram histo = new Histogram(resolution, 1.0, 0.0);
            space.forEachSample(sample -> {
                if (sample == null || sample.getCount() == 0) return;
                final Object tag = sample.getTag();
                if (tag instanceof Point2i) {
                    final Point2i pos1 = (Point2i) tag;
                    for (final int index : sample.getIndices()) {
                        final CloudPoint item4 = this.board.getItem(index);
                        final double v4 = item4.getPosZ();
                        if (!(v4 > cell.x) || !(v4 < cell.y)) continue;
                        histo.addValue((this.orientation == Slot.U) ? sample.getU() : sample.getV(), 1);
                    }
                }
            });
            // The same applyThreshold call also produces the whole-board map below, so per-range
            // and board histograms are processed alike.
            final Histogram smoothenedHisto = histo.applyThreshold(2 * 3 + 1, true, Settings2.PERCENT_THRESHOLD, 0.5);
            final Path path = Context.getOutputPath();
            // Charts are written only when an output directory is set; the file names carry the
            // board orientation text and the range bounds.
            if (path != null) {
                final int x = cell.x;
                final int y = cell.y;
                final String suffix = TEXTS[6] + x + TEXTS[7] + y;
                histo.saveChart(path.resolve(TEXTS[15] + ori + TEXTS[14] + suffixScale + "" + suffix).toString());
                smoothenedHisto.saveChart(path.resolve(TEXTS[8] + ori + TEXTS[4] + suffixScale + "" + suffix).toString());
            }
            this.densityMaps.put(cell, histo);
            this.secondaryDensityMaps.put(cell, smoothenedHisto);
        }
        // The whole-board histogram weights each tagged sample by its tag's y component, not by
        // the number of points.
        this.primaryMap = new Histogram(resolution, 1.0, 0.0);
        space.forEachSample(sample2 -> {
            if (sample2 == null || sample2.getCount() == 0) return;
            final Object tag2 = sample2.getTag();
            if (tag2 instanceof Point2i) {
                final Point2i cell2 = (Point2i) tag2;
                this.primaryMap.addValue((this.orientation == Slot.U) ? sample2.getU() : sample2.getV(), cell2.y);
            }
        });
        this.secondaryMap = this.primaryMap.applyThreshold(2 * 3 + 1, true, Settings2.PERCENT_THRESHOLD, 0.5);
        final Path path2 = Context.getOutputPath();
        if (path2 != null) {
            this.primaryMap.saveChart(path2.resolve(TEXTS[8] + ori + TEXTS[1] + suffixScale).toString());
            this.secondaryMap.saveChart(path2.resolve(TEXTS[8] + ori + TEXTS[12] + suffixScale).toString());
        }
        return true;
    }

    /**
     * A null consumer is ignored; items are visited in the position order placeItems built.
     */
    public void forEachItem(final Consumer<ContourSurface> consumer) {
        if (consumer == null) return;
        for (final ContourSurface item : this.items) consumer.accept(item);
    }

    /**
     * The range is found by key equality, so an unknown or empty range visits nothing.
     */
    public void forEachItemIn(@NotNull final Point2i cell, final Consumer<ContourSurface> consumer) {
        if (consumer == null) return;
        final List<ContourSurface> col = this.itemsByCell.get(cell);
        if (CollectionUtil.isEmpty(col)) return;
        for (final ContourSurface item : col) consumer.accept(item);
    }

    @Override
    public Object invoke(String property, String... args) {
        // Only this one property is answered here, with the slot; every other property goes to the
        // superclass.
        if (property.equals(TEXTS[13])) {
            return this.getOrientation();
        }
        return super.invoke(property, args);
    }

    /**
     * Always returns an empty list, and logs a warning only when an application state exists.
     */
    @Override
    public Collection<MenuItem> query(@NotNull PointerContext clientLocation) {
        if (ApplicationState.getCurrent() == null) return Collections.emptyList();
        Log.warn(TEXTS[18]);
        return Collections.emptyList();
    }

    @Override
    public String getTypeName() {
        return TEXTS[20]; }

    @Override
    public ProjectItem getOwner() {
        return this.board.getOwner(); }

    @Override
    public AxisFrame getSettings() {
        return this.board.getSettings(); }

    /**
     * Union of the project items of all surfaces; the set removes items shared by several
     * surfaces.
     */
    @Override
    public Set<ProjectItem> getItems() {
        final Set<ProjectItem> all = new HashSet<ProjectItem>();
        this.forEachItem(item -> {
            final Set<ProjectItem> list = item.getItems();
            if (!CollectionUtil.isEmpty(list)) all.addAll(list);
        });
        return all;
    }

    /**
     * Runs one task over just the surfaces that match the edit and settings flags.
     */
    @Override
    public void start(final boolean edit, final boolean updateSettings, final CellPanel playground, final double offset, final Runnable target) {
        final List<BaseCompliance> parts = new ArrayList<BaseCompliance>();
        this.forEachItem(item -> {
            if (item.matches(edit, updateSettings)) parts.add(item);
        });
        BaseCompliance.createTask(parts, TEXTS[9], playground, offset, target).execute();
    }

    /**
     * True only for the spacing-count criterion that matches this group's slot: NB_SPACING_NC_U
     * for U and NB_SPACING_NC_V for V.
     */
    @Override
    public boolean isRelevant(@NotNull ReinforcementCriterion c) {
        switch (c) {
            case NB_SPACING_NC_U: {
                if (this.orientation == Slot.U) return true;
                else return false;
            }
            case NB_SPACING_NC_V: {
                if (this.orientation == Slot.V) return true;
                else return false;
            }
        }
        return false;
    }

    /**
     * Returns 0 for a criterion that does not apply, and infinity when any surface is invalid.
     * Otherwise it returns the number of neighbour pairs whose gap falls outside the tolerance; a
     * list with fewer than two items gives 0.
     */
    @Override
    public double computeValue(@NotNull ReinforcementCriterion c) {
        if (!this.isRelevant(c)) return 0.0;
        Tolerance constraint = null;
        Vector3f primaryDir = null;
        Vector3f secondaryDir = null;
        final AxisFrame stats = this.board.getSettings();
        double height = 0.0;
        switch (this.orientation) {
            case U:
                constraint = this.getThreshold(ReinforcementCriterion.SPACING_U);
                primaryDir = stats.primaryAxis();
                secondaryDir = stats.secondaryAxis();
                height = this.board.getDepth();
                break;
            default:
                constraint = this.getThreshold(ReinforcementCriterion.SPACING_V);
                primaryDir = stats.secondaryAxis();
                secondaryDir = stats.primaryAxis();
                height = this.board.getWidth();
                break;
        }
        // Two reference points sit half the span either side of the frame origin along the
        // measuring axis. The span is the board depth for U and its width for V; a depth of 3.0,
        // for example, puts them 1.5 away.
        final Point3d p1 = GeometryUtil.shiftPoint(stats.getOrigin(), primaryDir, -height / 2.0);
        final Point3d p2 = GeometryUtil.shiftPoint(stats.getOrigin(), primaryDir, height / 2.0);
        final int total = this.items.size();
        int validItems = 0;
        int violations = 0;
        int passed = 0;
        final boolean siValue = this.isSupported();
        if (!siValue) return Double.POSITIVE_INFINITY;
        int i = 0;
        while (i < total - 1) {
            final ContourSurface item = this.items.get(i);
            final LineSegment curve = item.getHighlightCurve();
            if (curve != null) {
                ++validItems;
                int j = i + 1;
                boolean found = false;
                LineSegment nextCurve = null;
                // Finds the next later item with a highlight curve. j starts no higher than the
                // last index, so the lookup stays in bounds. If no later item has a curve,
                // nextCurve stays null and the pair is not counted.
                while (!found) {
                    nextCurve = this.items.get(j).getHighlightCurve();
                    ++j;
                    if (nextCurve != null || j >= total) found = true;
                }
                if (nextCurve != null) {
                    // Both curves are offset through both reference points. The pair passes only
                    // if both gaps, projected onto the cross axis, lie within the tolerance.
                    // Example: with a tolerance of [0.1, 0.2], gaps of 0.15 and 0.30 count as one
                    // violation.
                    final Point3d s1 = GeometryUtil.offsetPoint(p1, primaryDir, curve.getElevation(), curve.getDirection(false));
                    final Point3d s2 = GeometryUtil.offsetPoint(p2, primaryDir, curve.getElevation(), curve.getDirection(false));
                    final Point3d s3 = GeometryUtil.offsetPoint(p1, primaryDir, nextCurve.getElevation(), nextCurve.getDirection(false));
                    final Point3d s4 = GeometryUtil.offsetPoint(p2, primaryDir, nextCurve.getElevation(), nextCurve.getDirection(false));
                    final Vector3d v13 = GeometryUtil.vectorBetween(s1, s3);
                    final Vector3d v14 = GeometryUtil.vectorBetween(s2, s4);
                    final double d1 = GeometryUtil.projectLength(v13, secondaryDir);
                    final double d2 = GeometryUtil.projectLength(v14, secondaryDir);
                    final boolean ok = constraint.contains(d1) && constraint.contains(d2);
                    if (ok) ++passed;
                    else ++violations;
                }
            }
            ++i;
        }
        switch (c) {
            case NB_SPACING_NC_U:
            case NB_SPACING_NC_V: {
                return (double) violations;
            }
        }
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Infinity means the count could not be computed and maps to unknown. Otherwise both the count
     * and the threshold's upper bound are truncated to int. With an upper bound of 2.0, two
     * violations are compliant and three are not.
     */
    @Override
    public ComplianceResult evaluate(@NotNull ReinforcementCriterion c) {
        ComplianceResult outcome = ComplianceResult.COMPLIANCE_NOT_ASKED;
        if (!this.isRelevant(c)) return outcome;
        final double value = this.getValue2(c);
        switch (c) {
            case NB_SPACING_NC_U:
            case NB_SPACING_NC_V: {
                final int defaultLimit = (int) this.getThreshold(c).upper();
                if (value == Double.POSITIVE_INFINITY) {
                    outcome = ComplianceResult.COMPLIANCE_UNKNOWN;
                } else {
                    final int limit = (int) value;
                    outcome = (limit <= defaultLimit) ? ComplianceResult.COMPLIANT : ComplianceResult.NOT_COMPLIANT;
                }
                break;
            }
            default: {
                outcome = ComplianceResult.COMPLIANCE_NOT_ASKED;
                break;
            }
        }
        return outcome;
    }

    /**
     * An empty group counts as supported.
     */
    @Override
    public boolean isSupported() {
        for (int i = 0; i < this.items.size(); ++i) {
            if (!this.items.get(i).isValid()) return false;
        }
        return true;
    }
}
