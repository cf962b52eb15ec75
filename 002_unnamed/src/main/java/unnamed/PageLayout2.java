package unnamed;

import rv3D.NotNull;

import tuples.Vectors.Vector3f;
import tuples.Points.Point2i;
import tuples.Point3;
import tuples.Points.Point2d;
import tuples.Vectors.Vector3d;

import app.filter.FilterRule;

import java.awt.Color;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.util.Pair;

public class PageLayout2 extends BaseCompliance {

    public static final double SPACING_STEP = 0.03;

    private static final double HALF_RATIO = 0.5;

    public static final double MARGIN_RATIO = 0.2;

    public static final int MAX_ITEM_DISTANCE = 10;

    public static final int MIN_GROUP_SIZE = 4;

    public static final double DEFAULT_STEP = 0.005;

    private final PointCache model;
    private AxisFrame projection;
    private double width;
    private double depth;
    private double height;
    private int orientation;
    private final List<CloudPoint> items;
    private Raster grid;
    private final Map<Slot, List<Integer>> axisIndexes;
    private Map<Integer, TileHeatmap> pages;
    private int pageIndex;
    private Predicate<CloudPoint> itemFilter;
    private final Map<Slot, SpacingGroup> zoneMap;
    private final Map<Slot, List<ItemTable>> samplesByAxis;
    private final Map<Slot, Double> stepByAxis;
    private static final String[] STRINGS;

    static {
        // Decodes the string table: two blocks of length-prefixed parts, each XOR-ed with its own key
        String[] decoded = new String[37];
        int count = 0;
        String data = "";
        int length = "".length();
        char partLength = '\u0006';
        int pos = -1;
        int key = 124;
        boolean secondBlock = false;
        int[] masks = {89, 100, 110, 22, 33, 86, 101};
        while (true) {
            pos++;
            String part = data.substring(pos, pos + partLength);
            char[] chars = part.toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (key ^ masks[index % 7]));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((pos += partLength) < length) {
                partLength = data.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            data = "";
            length = "".length();
            partLength = '\t';
            pos = -1;
            key = 30;
        }
        STRINGS = decoded;
    }

    public double getWidth() {
        return width;
    }

    public double getDepth() {
        return depth;
    }

    public double getHeight() {
        return height;
    }

    public int getOrientation() {
        return orientation;
    }

    public String getLabel() {
        return getOrientation() == 0 ? STRINGS[7] : STRINGS[15];
    }

    public CloudPoint getItem(int i) {
        return items.get(i);
    }

    public List<CloudPoint> getItems2() {
        return items;
    }

    public Raster getGrid() {
        return grid;
    }

    public Pair<tuples.Points.Point3d, tuples.Points.Point3d> getEndpoints(@NotNull Slot axis, int value) {
        return getEndpoints(grid, axis, value);
    }

    public Pair<tuples.Points.Point3d, tuples.Points.Point3d> getEndpoints(@NotNull Raster g, @NotNull Slot axis, int v) {
        AxisFrame p = getSettings();
        tuples.Points.Point3d start = g.getPoint(
                axis == Slot.U ? v : 0,
                axis == Slot.U ? 0 : v);
        tuples.Points.Point3d end = g.getPoint(
                axis == Slot.U ? v : g.getColumns() - 1,
                axis == Slot.U ? g.getRows() - 1 : v);
        return new Pair<>(
                p.unproject(start),
                p.unproject(end)
        );
    }

    // Iterates over all axis indexes for the specified slot
    public void forEachAxisIndex(@NotNull Slot axis, @NotNull Consumer<Integer> callback) {
        List<Integer> indexes = axisIndexes.get(axis);
        if (CollectionUtil.isEmpty(indexes)) return;
        for (int index : indexes) {
            callback.accept(index);
        }
    }

    // Finds a page by zoom level
    public TileHeatmap findPage(int level) {
        for (Map.Entry<Integer, TileHeatmap> entry : pages.entrySet()) {
            if (entry.getValue().getZoomLevel() == level)
                return entry.getValue();
        }
        return null;
    }

    // Sets the current page by index
    public void setPageIndex(int index, boolean refresh) {
        pageIndex = index;
        if (refresh) {
            Context.refresh();
        }
    }

    // Gets the current page index
    public int getPageIndex() {
        return pageIndex >= 0 ? pageIndex : 0;
    }

    public TileHeatmap getCurrentPage() {
        TileHeatmap page = findPage(pageIndex);
        return page != null ? page : findPage(0);
    }

    // Gets the project of the model's map file
    public ProjectInfo2 getBounds() {
        return model.getMapFile().getProject();
    }

    // Gets a spacing group for the specified slot
    public SpacingGroup getZoneGroup(@NotNull Slot axis) {
        return zoneMap.get(axis);
    }

    public PageLayout2(@NotNull PointCache model, int orientation, String label) {
        super(label);
        height = 0.15;
        this.orientation = orientation;
        this.model = model;
        this.zoneMap = new HashMap<>();
        final Map<Slot, SpacingGroup> zoneMap2 = this.zoneMap;
        zoneMap2.put(Slot.U, new SpacingGroup(this, Slot.U, STRINGS[20]));
        this.zoneMap.put(Slot.V, new SpacingGroup(this, Slot.V, STRINGS[9]));
        this.pages = new HashMap<>();
        this.axisIndexes = new HashMap<>();
        this.items = new ArrayList<>();
        this.stepByAxis = new HashMap<>();
        stepByAxis.put(Slot.U, 0.0);
        stepByAxis.put(Slot.V, 0.0);
        this.samplesByAxis = new HashMap<>();
        final Map<Slot, List<ItemTable>> samplesByAxis2 = samplesByAxis;
        samplesByAxis2.put(Slot.U, new ArrayList<>());
        samplesByAxis2.put(Slot.V, new ArrayList<>());
    }

    // Sets the projection settings
    public void setFrame(@NotNull AxisFrame f, double width, double depth) {
        this.projection = new AxisFrame(f);
        this.width = width;
        this.depth = depth;
    }

    public void build(@NotNull AxisFrame f, double width, double depth, boolean selected, boolean export, boolean findIndexesAndColors) {
        // Set settings
        setFrame(f, width, depth);

        // Reset grid and pages
        grid = null;
        pages.clear();

        // Exit if project does not have all the required objects
        if (!isReady()) return;

        // Create and fill the grid
        if (!fillGrid(DEFAULT_STEP, selected, export)) return;

        // Get work dir
        Path workDir = Context.getWorkDir();
        if (workDir != null) {
            grid.exportImage(
                    workDir.resolve(STRINGS[1] + getLabel()),
                    50,
                    false,
                    null);
        }

        // Load pages
        loadPages(workDir);

        // Build index
        if (findIndexesAndColors) buildAxisIndexes();
    }

    public void loadPages(Path p) {
        pages.clear();
        int levels = 30;
        int step = 5;
        int bot = -75;
        for (int j = 0; j < levels; j++) {
            // Pick one column per page, from left to right or from right to left
            // depending on page orientation
            int column = getOrientation() == 0 ? j : levels - 1 - j;

            // Find index
            int index = bot + j * step;

            // Create page
            TileHeatmap page = new TileHeatmap(this, column, index);
            pages.put(index, page);

            // Build all axes
            page.buildAllAxes();

            // Export
            if (p != null) {
                page.exportGrid(p);
                page.writeHistograms(p);
            }
        }
    }

    private static List<PagePosition> selectGroup(@NotNull List<PagePosition> group,
                                               int margin) {
        List<PagePosition> items2 = new ArrayList<>();
        if (CollectionUtil.isEmpty(group) || group.size() < MIN_GROUP_SIZE)
            return items2;
        Map<Integer, List<PagePosition>> cols = new HashMap<>();
        boolean[] possible = new boolean[30];
        for (int j = 0; j < 30; j++)
            possible[j] = false;
        // Columns that lie within the margin of a detected column
        boolean[] covered = new boolean[30];
        for (int j = 0; j < 30; j++)
            covered[j] = false;
        for (PagePosition s : group) {
            int column = s.end();
            List<PagePosition> list = cols.get(column);
            if (list == null) {
                list = new ArrayList<>();
                cols.put(column, list);
                possible[column] = true;
                covered[column] = true;
                for (int dx = 1; dx < margin; dx++) {
                    if (column + dx < 30)
                        covered[column + dx] = true;
                }
            }
            list.add(s);
        }
        // Look for a run of covered columns holding at least MIN_GROUP_SIZE detected columns
        boolean valid = false;
        for (int y = 0; y < 30; y++) {
            valid = false;
            if (possible[y] && y < 29) {
                items2.addAll(cols.get(y));
                int count = 1;
                for (int x = y + 1; x < 30; x++) {
                    if (!covered[x]) {
                        valid = false;
                        break; // gap in the run
                    }
                    if (possible[x]) {
                        items2.addAll(cols.get(x));
                        count++;
                    }
                    if (count >= MIN_GROUP_SIZE) {
                        valid = true;
                        break;
                    }
                }
            }
            if (valid) break;

            // Reset list
            items2.clear();
        }

        return valid && items2.size() >= MIN_GROUP_SIZE ? items2 : new ArrayList<>();
    }

    // Builds the indexes of the pages on each axis.
    // Indexes are not registered if they do not contain
    // enough values.
    private void buildAxisIndexes() {
        Slot[] axes = new Slot[]{Slot.U, Slot.V};
        // Axes: maps indexes to contiguous page levels
        Map<Slot, Map<Integer, List<PagePosition>>> axes2 = new HashMap<>();
        axes2.put(Slot.U, new HashMap<>());
        axes2.put(Slot.V, new HashMap<>());
        axes2.get(Slot.U).clear();
        axes2.get(Slot.V).clear();
        axisIndexes.clear();

        // First round: gather the non-zero bins of all pages into groups of nearby positions
        for (Slot axis : axes) {
            Map<Integer, List<PagePosition>> bins = axes2.get(axis);
            for (int index = 0; index < 30; index++) {
                final int page2 = index;
                TileHeatmap page = findPage(page2);
                if (page == null) continue;
                page.forEachNonZeroBin(axis, (Integer a) -> {
                    // Register column
                    boolean found = false;
                    for (Map.Entry<Integer, List<PagePosition>> entry : bins.entrySet()) {
                        List<PagePosition> value = entry.getValue();
                        if (CollectionUtil.isEmpty(value))
                            continue;
                        Point2i bounds = PagePosition.boundsOf(value);
                        int indice = (bounds.x + bounds.y) / 2;
                        if (Math.abs(a - indice) >= MAX_ITEM_DISTANCE)
                            continue; // maybe next one
                        value.add(new PagePosition(a, page2));
                        found = true;
                        break;
                    }
                    if (!found) {
                        List<PagePosition> group = new ArrayList<>();
                        group.add(new PagePosition(a, page2));
                        bins.put(a, group);
                    }
                });
            }
        }

        // Second round: keep the groups that span enough pages
        int margin = 3;
        boolean selectGroups = true;
        for (Slot axis : axes) {
            Map<Integer, List<PagePosition>> map = axes2.get(axis);
            Map<Integer, List<PagePosition>> groups = new HashMap<>();
            List<Integer> colors = new ArrayList<>();
            int[] histogram = new int[30];
            for (Map.Entry<Integer, List<PagePosition>> entry : map.entrySet()) {
                List<PagePosition> value = entry.getValue();
                if (CollectionUtil.isEmpty(value))
                    continue;
                if (value.size() < MIN_GROUP_SIZE)
                    continue; // too few
                if (selectGroups) {
                    List<PagePosition> select = selectGroup(value, margin);
                    if (select.size() >= MIN_GROUP_SIZE) {
                        groups.put(entry.getKey(), select);

                        // Find axis index
                        Point2i bounds = PagePosition.boundsOf(select);
                        int indice = (bounds.x + bounds.y) / 2;
                        colors.add(indice);

                        for (PagePosition col : select) {
                            // Increase count by 1
                            histogram[col.end()]++;
                        }

                        String rdir = getLabel();
                        String axisLabel = axis == Slot.U ? "" : "";
                        Log.info(STRINGS[31] + rdir + STRINGS[36] + axisLabel + STRINGS[22] + indice);
                        for (PagePosition col : select) {
                            Log.info(STRINGS[8] + col.end() + STRINGS[21] + col.start());
                        }
                    }
                    continue;
                }
                groups.put(entry.getKey(), value);
                Point2i bounds = PagePosition.boundsOf(value);
                colors.add((bounds.x + bounds.y) / 2);
                for (PagePosition col : value) {
                    histogram[col.end()]++;
                }
            }

            // Write results
            String rdir = getLabel();
            String axisLabel = axis == Slot.U ? "" : "";
            Log.info(STRINGS[0] + rdir + STRINGS[19] + axisLabel + STRINGS[24]);
            for (int k = 0; k < 30; k++) {
                int count = histogram[k];
                Log.info(STRINGS[34] + k + STRINGS[29] + count + STRINGS[32]);
            }

            axes2.put(axis, groups);

            // Register
            axisIndexes.put(axis, colors);
        }
    }

    public boolean isReady() {
        if (model == null) return false;
        // Root node must be a TileNode
        if (!(model.getRootNode() instanceof TileNode)) {
            return false;
        }
        if (projection == null) {
            return false;
        }
        if (width == 0 || depth == 0 || height == 0) {
            return false;
        }
        return true;
    }

    private boolean fillGrid(double threshold, boolean removeEmpty, boolean flatten) {
        if (!isReady()) return false;
        int minPointsPerBin = 50;
        int margin = 3;
        double userThreshold = 0.6 * threshold;
        // Import points
        MapFile mapFile = model.getMapFile();
        Project2 project = mapFile.getProject();
        AbstractStore store = mapFile.getStore();

        // Build a box shape to filter a 3D rectangle: this will be used
        // to query the store.
        BoxShape extents = BoxShape.createFromExtents(projection, project, -width / 2.0, -depth / 2.0, -height / 2.0, width / 2.0, depth / 2.0, height / 2.0);
        // Set up rule to filter out items that are outside the page
        // extents
        List<Constraint> rules = new ArrayList<>();
        rules.add(new FilterRule(new ShapeRegion(extents.asShape()), project));
        // And a mapping that will receive the query result mapping
        Map<TileNode, TileNode> mapping = new HashMap<>();
        // Build query
        List<CloudPoint> storeItems = store.queryByRadius(new QueryBuilder()
                        .setSource(project)
                        .setItems(rules)
                        .setExtraItems(null)
                        .setFilter(app.filter.SelectionFilter.conditionalPredicate(false, 0))
                        .setDepth(1)
                        .setTarget(null, 0)
                        .setMapper((Function<CloudPoint, CloudPoint>) PointItem::new)
                        .setMapping(mapping),
                userThreshold,
                0);
        if (!CollectionUtil.isEmpty(mapping)) {
            TileNode.releaseAll(mapping);
        }
        if (CollectionUtil.isEmpty(storeItems)) {
            // Nothing to render
            return false;
        }

        // Build own items
        items.clear();
        // For each item found in the store
        for (int i = 0; i < storeItems.size(); i++) {
            CloudPoint item = storeItems.get(i);
            // Compute box-view position
            double x = item.getX();
            double y = item.getY();
            double z = item.getZ();
            items.add(new PointItem(new tuples.Points.Point3d(
                    projection.xAt(x, y, z),
                    projection.yAt(x, y, z),
                    projection.zAt(x, y, z)
            )));
        }

        // Create grid
        // Add some padding needed for filtering operations
        int sx = 3;
        int sy = 3;
        Point2d gorig = new Point2d(
                -width / 2.0 - threshold,
                -depth / 2.0 - threshold
        );
        int cols = (int) Math.ceil(width / threshold) + sx;
        int rows = (int) Math.ceil(depth / threshold) + sy;
        grid = new Raster(gorig, cols, rows, threshold, false);

        // Add items
        grid.populate(items, 1, null, false, false);

        // Set item filter instance
        itemFilter = createItemFilter();

        // Collect isolated cells: cells that do not have non-empty neighbors
        if (removeEmpty) {
            ArrayList<RasterCell> targets = new ArrayList<>();
            grid.forEachCell((cell) -> {
                if (cell == null) return;
                if (CollectionUtil.isEmpty(cell.getItems())) return;
                int rowA = cell.getX();
                int colB = cell.getY();
                // Iterate over neighbor cells
                int count = 0; // count nearby cells
                for (int deltaRow = -1; deltaRow <= 1; deltaRow++) {
                    if (count > 0) break;
                    int rowC = rowA + deltaRow;
                    if (rowC < 0 || rowC >= cols) continue;
                    for (int deltaCol = -1; deltaCol <= 1; deltaCol++) {
                        // Ignore current cell
                        if (deltaRow == 0 && deltaCol == 0) continue;
                        int colD = colB + deltaCol;
                        if (colD < 0 || colD >= rows) continue;
                        RasterCell nearCell = grid.getCell(rowC, colD);
                        if (nearCell == null || nearCell.getCount() == 0) continue;
                        count++;
                        break;
                    }
                }

                // Check number of nearby cells
                if (count == 0) {
                    targets.add(cell);
                }
            });

            grid.removeCells(targets);
        }

        // Assign cell values: number of non-empty cells around the cell and their total count
        Consumer<RasterCell> assignValues = (cell) -> {
            if (cell == null) return;
            if (CollectionUtil.isEmpty(cell.getItems())) return;
            int count = 0; // total count of non-empty cells near cell
            int gr = 0; // number of non-empty cells near cell
            int rowA = cell.getX();
            int colB = cell.getY();
            for (int deltaRow = -margin; deltaRow <= margin; deltaRow++) {
                int rowC = rowA + deltaRow;
                if (rowC < 0 || rowC >= cols) continue;
                for (int deltaCol = -margin; deltaCol <= margin; deltaCol++) {
                    int colD = colB + deltaCol;
                    if (colD < 0 || colD >= rows) continue;
                    RasterCell nearCell = grid.getCell(rowC, colD);
                    if (nearCell == null || nearCell.getCount() == 0) continue;
                    count += nearCell.getCount();
                    gr++;
                }
            }

            cell.setValue(new Point2i(gr, count));
        };
        grid.forEachCell(assignValues);

        // Filter sparse cells, which have too few points around them
        if (flatten) {
            ArrayList<RasterCell> targets = new ArrayList<>();
            grid.forEachCell((cell) -> {
                if (cell == null) return;
                if (CollectionUtil.isEmpty(cell.getItems())) return;
                Object value;
                if ((value = cell.getValue()) instanceof Point2i) {
                    Point2i e = ((Point2i) value);
                    if (e.y < minPointsPerBin) {
                        targets.add(cell);
                    }
                }
            });

            grid.removeCells(targets);
            // Assign the cell values again
            grid.forEachCell(assignValues);
        }

        // Finish
        grid.finish();

        return true;
    }

    // Returns a predicate that determines whether a point in the project space
    // is inside the page, creating it when #itemFilter is not set.
    // A point is in the page-space only if:
    // - Its Z value is at most 1/2 * height
    // - Its grid cell has samples
    public Predicate<CloudPoint> getItemFilter() {
        return itemFilter != null ? itemFilter : createItemFilter();
    }

    // Creates a new page filter
    public Predicate<CloudPoint> createItemFilter() {
        // Create filter
        Predicate<CloudPoint> filter = (item) -> {
            if (projection == null || grid == null)
                return false;
            double x = item.getX();
            double y = item.getY();
            double z = item.getZ();
            // Must be at most HALF_RATIO * height
            if (Math.abs(projection.zAt(x, y, z)) > HALF_RATIO * height)
                return false;
            // Compute x and y at this z
            double xl = projection.xAt(x, y, z);
            double yl = projection.yAt(x, y, z);
            // Query the grid
            RasterCell cell = grid.getCellAt(xl, yl);
            if (cell == null || cell.getCount() <= 0)
                return false;
            // All checks passed
            return true;
        };

        // Return filter
        return filter;
    }

    public Point2i toCell(Point3 p, boolean checkLevels) {
        // Convert this item to project space
        double x = p.xd();
        double y = p.yd();
        double z = p.zd();
        double zLim = projection.zAt(x, y, z);
        if (checkLevels && Math.abs(zLim) > HALF_RATIO * height)
            return null;
        // Compute x and y at this z
        double xl = projection.xAt(x, y, z);
        double yl = projection.yAt(x, y, z);
        // Find a cell at x and y
        Point2i ind = grid.toCell(xl, yl);
        return ind;
    }

    @Override
    public AxisFrame getSettings() {
        return projection;
    }

    public void forEachSurface(Consumer<ContourSurface> callback) {
        if (callback == null) return;
        for (Map.Entry<Slot, SpacingGroup> entry : zoneMap.entrySet()) {
            SpacingGroup group = entry.getValue();
            group.forEachItem(callback);
        }
    }

    public void addOverlay(String header, Cache instance, Color color) {
        // Create home group
        Cache home = Cache.create(ApplicationState.current(), header, instance, true, true, new Date());
        if (color != null) home.setColor(color);
        // Process all space groups: create one sub-group for each
        for (Map.Entry<Slot, SpacingGroup> entry : zoneMap.entrySet()) {
            Slot axis = entry.getKey();
            SpacingGroup spaceGroup = entry.getValue();
            Cache group = Cache.create(ApplicationState.current(), axis.toString(), home, true, true, new Date());
            // Set style for the main curve of all items in the group
            spaceGroup.forEachItem((item) -> {
                LineSegment h = item.getMainCurve();
                if (h == null || !h.isVisible())
                    return;
                h.setColor(group.color(), false, false);
            });
        }
    }

    public BoxShape createOutline() {
        BoxShape box = BoxShape.createWithName(projection, model.getProject(), width / 2.0, depth / 2.0, height / 2.0, "", -1f, false, false, false, false, false);
        box.setName(orientation == 0 ? STRINGS[35] : STRINGS[30], false);
        return box;
    }

    public void parseLine(@NotNull String line) {
        // Split
        String[] x = line.split(STRINGS[3]);
        if (CollectionUtil.isNullOrEmpty(x) || x.length == 0)
            return;
        // First element is always label
        String lbl = x[0].trim();
        String data = x.length > 1 ? x[1].trim() : "";
        if (lbl.equals(STRINGS[23])) {
            data = data.trim();
            Path gridDir = Context.getOutputDir().resolve(data);
            // Create grid
            grid = new Raster(0.0);
            // Set path
            grid.setPath(gridDir);
            if (!CollectionUtil.isEmpty(items)) {
                grid.setItems(items);
            }
        } else if (lbl.equals(STRINGS[12])) {
            x = data.split(" ");
            double a = Double.parseDouble(x[0].trim());
            double e = Double.parseDouble(x[1].trim());
            double p = Double.parseDouble(x[2].trim());
            // Add to page items
            items.add(new PointItem(new tuples.Points.Point3d(a, e, p)));
            // Fill grid
            if (grid != null && grid.getBounds() == null) {
                grid.setItems(items);
            }
        }
    }

    public void writeTo(@NotNull PrintWriter writer) {
        // Serialize items and the grid file
        if (!CollectionUtil.isEmpty(items)) {
            for (CloudPoint item : items) {
                String v = CollectionUtil.formatPoint(
                        item.getX(), item.getY(), item.getZ());
                writer.println(STRINGS[25] + v);
            }
        }
        String lbl = getLabel();
        String fileName = STRINGS[28] + lbl + STRINGS[2];
        Path file = Context.getOutputDir().resolve(fileName);
        // Save grid
        grid.save(file.toString());
        writer.println(STRINGS[13] + fileName);
    }

    @Override
    public ProjectItem getOwner() {
        BoxItem box = BoxItem.createWithName(projection, model.getProject(), width / 2.0, depth / 2.0, height / 2.0, "", -1f, false, false, false, false, false);
        box.setName(orientation == 0 ? STRINGS[35] : STRINGS[30], false);
        return box;
    }

    @Override
    public Object invoke(String key, String... specifiers) {
        return super.invoke(key, specifiers);
    }

    @Override
    public Collection<MenuItem> query(@NotNull PointerContext ctx) {
        ApplicationState t = ApplicationState.current();
        if (t == null) return Collections.emptyList();
        Log.info(STRINGS[17]);
        return Collections.emptyList();
    }

    @Override
    public String getTypeName() {
        return STRINGS[33];
    }

    @Override
    public Set<ProjectItem> getItems() {
        Set<ProjectItem> segments = new HashSet<>();
        for (SpacingGroup group : zoneMap.values()) {
            Set<ProjectItem> set = group.getItems();
            if (CollectionUtil.isEmpty(set)) continue;
            segments.addAll(set);
        }
        return segments;
    }

    @Override
    public void start(boolean currentGroupOnly, boolean selectedItemsOnly, CellPanel tableModel, double maxSupportDistance, Runnable doneFx) {
        // Create a list of surfaces that are supported
        List<ContourSurface> surfaces = new ArrayList<>();
        forEachSurface((surface) -> {
            if (surface.isSupported(currentGroupOnly, selectedItemsOnly))
                surfaces.add(surface);
        });
        // Run new task
        BaseCompliance.createTask(surfaces, STRINGS[26],
                tableModel, maxSupportDistance, doneFx).execute();
    }

    @Override
    public boolean isRelevant(@NotNull ReinforcementCriterion constraint) {
        switch (constraint) {
            case NB_SPACING_NC_U:
            case NB_SPACING_NC_V:
                return true;
        }
        return false;
    }

    @Override
    public ComplianceResult evaluate(@NotNull ReinforcementCriterion constraint) {
        if (!isRelevant(constraint)) {
            return ComplianceResult.COMPLIANCE_NOT_ASKED;
        }
        // Combine results of both spacing groups
        List<BaseCompliance> set = new ArrayList<>();
        switch (constraint) {
            case NB_SPACING_NC_U:
            case NB_SPACING_NC_V:
                set.add(getZoneGroup(Slot.U));
                set.add(getZoneGroup(Slot.V));
                break;
        }
        return combineCompliance(constraint, set);
    }

    @Override
    public double computeValue(@NotNull ReinforcementCriterion constraint) {
        if (!isRelevant(constraint)) return 0;
        // Delegate to the spacing group of the constraint's axis
        BaseCompliance g;
        switch (constraint) {
            case NB_SPACING_NC_U:
                g = getZoneGroup(Slot.U);
                return g.computeValue(constraint);
            case NB_SPACING_NC_V:
                g = getZoneGroup(Slot.V);
                return g.computeValue(constraint);
        }
        return Double.POSITIVE_INFINITY;
    }

    @Override
    public boolean isSupported() {
        return getZoneGroup(Slot.U).isSupported() &&
                getZoneGroup(Slot.V).isSupported();
    }

    // Gets the range of grid indexes that bound a surface in the underlying grid.
    public Point2i cellRange(@NotNull ContourSurface surface) {
        // Get surface axis
        Slot axis = surface.getOwner2().getOrientation();
        // Get surface position
        tuples.Points.Point3d q = surface.getMainCurve().getPoint(false);
        q = getSettings().toLocal(q);
        int count = axis == Slot.U ? getGrid().getColumns() : getGrid().getRows();
        // Find current index
        Point2i ind = getGrid().toCell(q.x, q.y);
        // Extract correct axis
        final int index = axis == Slot.U ? ind.x : ind.y;
        // Search the nearest axis indexes below and above the current index
        final Counter bot = new Counter(Integer.MIN_VALUE);
        final Counter top = new Counter(Integer.MAX_VALUE);
        forEachAxisIndex(axis, (q2) -> {
            if (q2 <= index) {
                if (q2 > bot.value()) {
                    bot.setValue(q2);
                }
            } else if (q2 < top.value()) {
                top.setValue(q2);
            }
        });
        // Extract bot and top
        int first = bot.value();
        int last = top.value();
        if (first == Integer.MIN_VALUE)
            first = 0;
        if (last == Integer.MAX_VALUE)
            last = count - 1;

        return new Point2i(first, last);
    }

    public boolean generateFromImage(Path path) {
        // 1. SEARCH ITEMS
        // Set threshold
        double threshold = 0.005;
        // Set grid cell step
        double step = 0.02;
        // Minimum run lengths, in cells
        int colMargin = (int) Math.ceil(2.0 * SpacingParameters.halfWidth / step);
        int rowMargin = (int) Math.ceil(0.5 / step);
        // Search distance, in cells, in each direction
        int neighborhoodMargin = (int) Math.ceil(Math.max(colMargin, rowMargin) / 2) + 1;
        // Number of empty cells tolerated before a directional search stops
        int gapLimit = 0;
        if (model == null || projection == null
                || width == 0 || depth == 0 || height == 0) {
            return false;
        }

        // Import points
        MapFile mapFile = model.getMapFile();
        Project2 project = mapFile.getProject();
        AbstractStore store = mapFile.getStore();

        // Build a box shape to filter a 3D rectangle: this will be used
        // to query the store.
        BoxShape extents = BoxShape.createFromExtents(projection, project, -width / 2.0, -depth / 2.0, -height / 2.0, width / 2.0, depth / 2.0, height / 2.0);
        // Set up rule to filter out items that are outside the page
        // extents
        List<Constraint> rules = new ArrayList<>();
        rules.add(new FilterRule(new ShapeRegion(extents.asShape()), project));
        // And a mapping that will receive the query result mapping
        Map<TileNode, TileNode> mapping = new HashMap<>();
        // Build query
        List<CloudPoint> storeItems = store.queryByRadius(new QueryBuilder()
                        .setSource(project)
                        .setItems(rules)
                        .setExtraItems(null)
                        .setFilter(app.filter.SelectionFilter.conditionalPredicate(false, 0))
                        .setDepth(1)
                        .setTarget(null, 0)
                        .setMapper((Function<CloudPoint, CloudPoint>) PointItem::new)
                        .setMapping(mapping),
                threshold,
                0);
        if (!CollectionUtil.isEmpty(mapping)) {
            TileNode.releaseAll(mapping);
        }

        if (CollectionUtil.isEmpty(storeItems)) {
            // Nothing to render
            return false;
        }

        // Build own items
        List<Offset2> points = new ArrayList<>();
        List<Integer> iis = new ArrayList<>();
        // For each item found in the store
        for (int i = 0; i < storeItems.size(); i++) {
            CloudPoint item = storeItems.get(i);
            // Compute box-view position
            double x = item.getX();
            double y = item.getY();
            double z = item.getZ();
            points.add(new Offset2(
                    projection.xAt(x, y, z),
                    projection.yAt(x, y, z)
            ));
            iis.add(i);
        }

        // 2. COMPUTE CELL DEPTHS
        // Create grid
        // Add some padding needed for filtering operations
        Point2d gorig = new Point2d(
                -width / 2.0 - step,
                -depth / 2.0 - step
        );
        int cols = (int) Math.ceil(width / step) + 3;
        int rows = (int) Math.ceil(depth / step) + 3;
        Raster grid = new Raster(gorig, cols, rows, step, false);
        // Add items
        grid.populate(points, 1, null, false, false);

        // Cells to remove: wide runs along X that are narrow along Y
        Predicate<RasterCell> filter = (cell) -> {
            Object obj;
            if ((obj = cell.getValue()) instanceof Point2i) {
                Point2i extent = (Point2i) obj;
                return !(extent.y >= colMargin && extent.x < rowMargin);
            }
            return false;
        };

        // Cells to remove: wide runs along Y that are narrow along X
        Predicate<RasterCell> filterBorder = (cell) -> {
            Object obj;
            if ((obj = cell.getValue()) instanceof Point2i) {
                Point2i extent = (Point2i) obj;
                return !(extent.x >= colMargin && extent.y < rowMargin);
            }
            return false;
        };

        // Assign cell values: run lengths on the horizontal and vertical directions
        grid.forEachCell((cell) -> {
            if (cell == null) return;
            if (CollectionUtil.isEmpty(cell.getItems())) return;
            int cellX = cell.getX();
            int cellY = cell.getY();
            // Search in four directions
            Point2i[] directions = new Point2i[]{
                    new Point2i(1, 0),
                    new Point2i(-1, 0),
                    new Point2i(0, 1),
                    new Point2i(0, -1)
            };
            int[] depths = new int[4];
            for (int d = 0; d < directions.length; d++) {
                Point2i direction = directions[d];
                int disti = 0, c = 0;
                // Search in the specified direction
                for (int j = 1; j < neighborhoodMargin; j++) {
                    RasterCell nb = grid.getCell(cellX + j * direction.x, cellY + j * direction.y);
                    // Check null or empty cell
                    if (nb == null || CollectionUtil.isEmpty(nb.getItems())) {
                        if (c >= gapLimit)
                            break;
                        c++;
                    } else {
                        disti = j; // increment depth
                    }
                }

                // Register depth for the current direction
                depths[d] = disti;
            }

            // Total run length on each direction is the sum of both sides plus the cell itself
            int horizontal = 1 + depths[0] + depths[1];
            int vertical = 1 + depths[2] + depths[3];
            cell.setValue(new Point2i(horizontal, vertical));
        });

        // 3. ASSIGN TO SURFACES
        // Find or create surfaces
        SpacingGroup setU = zoneMap.get(Slot.U);
        if (setU == null) {
            setU = new SpacingGroup(this, Slot.U, STRINGS[14]);
            zoneMap.put(Slot.U, setU);
        }
        setU.clearItems();
        SpacingGroup setV = zoneMap.get(Slot.V);
        if (setV == null) {
            setV = new SpacingGroup(this, Slot.V, STRINGS[11]);
            zoneMap.put(Slot.V, setV);
        }
        setV.clearItems();

        final SpacingGroup setU2 = setU;
        final SpacingGroup setV2 = setV;

        // Creates one segment for each border contour
        Consumer<List> consumer = (contour) -> {
            // Map contour cells back to the store items
            List indexes = grid.mapCells(contour);
            List<CloudPoint> contourItems = new ArrayList<>();
            for (Object index : indexes) {
                contourItems.add(storeItems.get((Integer) index));
            }
            // Compute bounding box of the contour cells
            BoundingCircle box = new BoundingCircle();
            for (Object obj : contour) {
                RasterCell cell = (RasterCell) obj;
                box.extend(cell.getX(), cell.getY());
            }

            if (!BoundingCircle.isValid(box)) return;
            Vector3f a1 = box.getWidth() > box.getHeight() ? projection.yAxis() : projection.xAxis();
            Vector3f a2 = box.getWidth() > box.getHeight() ? projection.xAxis() : projection.yAxis();
            Slot axis = box.getWidth() > box.getHeight() ? Slot.U : Slot.V;
            SpacingGroup target = axis == Slot.U ? setU2 : setV2;
            BoundingCircle box2 = new BoundingCircle();
            tuples.Points.Point3d origin = projection.origin().toPoint3d();
            // Project the item offsets onto both axes
            for (CloudPoint item : contourItems) {
                Vector3d off = GeometryUtil.vectorBetween(origin, item.getPosition());
                box2.extend(
                        GeometryUtil.offsetBy(off, a1),
                        GeometryUtil.offsetBy(off, a2));
            }

            // Get points at the extremes
            final tuples.Points.Point3d start = GeometryUtil.projectPoint(origin, a1, box2.getMin().x);
            final tuples.Points.Point3d end = GeometryUtil.projectPoint(origin, a1, box2.getMax().x);
            // Fit a line on the items
            double[] fit = LineFit.fit(
                    start, end, box2.getHeight() / 2.0,
                    contourItems, null).getParameters();
            final Vector3d direction = LineFit.direction(fit);
            tuples.Points.Point3d linePoint = LineFit.point(fit);
            final double spread = LineFit.spread(fit);
            tuples.Points.Point3d intStart = GeometryUtil.intersectPoints(start, direction, linePoint, direction);
            tuples.Points.Point3d intEnd = GeometryUtil.intersectPoints(end, direction, linePoint, direction);

            // Register segment
            double mh2 = axis == Slot.U ? projection.localX(intStart) : projection.localY(intStart);
            String k = axis.toString();
            String n = CollectionUtil.formatValue(mh2, 1);
            String lbl = STRINGS[16] + k + STRINGS[10] + n + "";
            LineSegment instance = new LineSegment(null, project);
            instance.setLabel(lbl, false);
            instance.setEndpoints(intStart, intEnd, spread);
            instance.updateGeometry();
            target.placeItems(Arrays.asList(new LineSegment[]{instance}), false, false);
        };

        // Filter the cells, then export
        grid.filterCells(filterBorder);
        grid.grow(20);
        if (path != null)
            grid.exportImage(path.resolve(orientation == 0 ? STRINGS[5] : STRINGS[6]),
                    50,
                    false,
                    null);
        // Create segments from the borders
        grid.forEachBorder(consumer);
        grid.filterCells(filter);
        grid.grow(20);
        if (path != null) {
            String f = orientation == 0 ? STRINGS[18] : STRINGS[4];
            grid.exportImage(path.resolve(f),
                    50,
                    false,
                    null);
        }
        grid.forEachBorder(consumer);
        return true;
    }

    public void setSamples(ItemTable[] tables, @NotNull Slot axis, double step, boolean rebuild) {
        // Add sample table
        List<ItemTable> samples = samplesByAxis.get(axis);
        if (samples == null) {
            samples = new ArrayList<>();
            samplesByAxis.put(axis, samples);
        }
        samples.clear();
        if (tables != null) {
            for (ItemTable table : tables) {
                samples.add(table);
            }
        }
        // Set step
        stepByAxis.put(axis, step);
        // Rebuild taper groups
        if (rebuild) {
            rebuildGroups(axis);
        }
    }

    private void rebuildGroups(@NotNull Slot axis) {
        CheckboxTree model2 = model.getMapFile() != null ? model.getMapFile().getStore() : null;
        List<ItemTable> tables = samplesByAxis.get(axis);
        int count = tables != null ? tables.size() : 0;
        double step = stepByAxis.get(axis);
        SpacingGroup group = zoneMap.get(axis);
        if (group == null) {
            String axisLabel = axis.toString();
            group = new SpacingGroup(this, axis, STRINGS[27] + axisLabel);
            zoneMap.put(axis, group);
        }

        // Clear the spacing group of this axis
        group.clearItems();

        // Apply continuity rule
        // List of active tapers
        List<Taper> tapers = new ArrayList<>();
        for (int a = 0; a < count; a++) {
            double w = a * step;
            // Get current point list
            ItemTable table = tables.get(a);
            if (table == null) continue;

            for (int j = 0; j < table.size(); j++) {
                ScanPoint point = table.getItem(j);

                // Special behavior for first table
                if (a == 0) {
                    tapers.add(new Taper(point, w));
                    continue;
                }

                // Find the nearest taper that was extended recently
                // and ends close to the current point
                Taper nearest = null;
                double mm = Double.POSITIVE_INFINITY;
                for (Taper taper : tapers) {
                    if (w - taper.width > HALF_RATIO) continue;
                    // Check point is near
                    double dx = taper.endX() - point.posX;
                    double dy = taper.endY() - point.posY;
                    double gap = Math.sqrt(dx * dx + dy * dy);
                    if (gap > SPACING_STEP || !(gap < mm)) continue;
                    mm = gap;
                    nearest = taper;
                }
                if (nearest != null) {
                    // Add to existing taper
                    nearest.addPoint(point);
                    nearest.width = w;
                } else {
                    // No taper found: create a new one
                    tapers.add(new Taper(point, w));
                }
            }
        }
    }
}
