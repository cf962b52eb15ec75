package unnamed;

import rv3D.NotNull;

import tuples.Points.Point2i;
import tuples.Points.Point2d;
import tuples.Points.Point3d;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.util.Pair;

public class TileHeatmap {
    // --- Constants -------------------------------------------------------

    public static final int BIN_LIMIT = 50;
    private static final int MIN_ZOOM_LEVEL = 4;

    private static final double DEFAULT_RATIO = 0.5;
    private static final double LOW_RATIO = 0.2;

    private static final Settings2 percentThreshold;

    // --- Core State ------------------------------------------------------

    private final PageLayout2 context;
    private final Raster grid;

    private final Predicate<double[]> pointFilter;
    private final Predicate<CloudPoint> cellFilter;

    private final int zoomLevel;
    private final int windowSize;
    private final int timeStep;

    private final Map<Slot, Histogram> primaryHistograms;
    private final Map<Slot, Histogram> secondaryHistograms;

    // File name fragments, decoded when the class is loaded.
    private static final String[] NAME_PARTS;

    public Predicate<CloudPoint> getCellFilter() {
        return cellFilter;
    }

    /** The filter of the cells shown (as {@link #getCellFilter()}). */
    public Predicate<CloudPoint> getFilter() {
        return getCellFilter();
    }

    /** The bin range of the segment (as {@link #computeIndexRange}). */
    public Point2i segmentFor(@NotNull ContourSurface segment) {
        return computeIndexRange(segment);
    }

    public int getZoomLevel(){
        return zoomLevel;
    }

    public TileHeatmap(@NotNull PageLayout2 context,
                       int zoomLevel,
                       int timeStep){

        this.zoomLevel = zoomLevel;
        this.context = context;

        this.timeStep = timeStep;
        this.windowSize = BIN_LIMIT;

        Raster raster = context.getGrid();


        double seconds1 = this.timeStep / 1e3;
        double seconds2 = seconds1 + windowSize / 1e3;

        this.pointFilter = point -> {
            double x = point[0], y = point[1], t = point[2];

            if (t < seconds1 || t > seconds2) {
                return false;
            }

            RasterCell sample = raster.cellAt(x, y);

            return sample != null && sample.getCount() > 0;

        };

        Point2d basePoint = new Point2d(raster.getMinX(), raster.getMinY());

        this.grid = new Raster(basePoint,
                raster.getWidth(),
                raster.getHeight(),
                raster.getDepth(),
                false);

        grid.populate(context.getItems2(),
                1,
                this.pointFilter,
                null,
                false,
                false);

        grid.build();



        AxisFrame frame = context.getSettings();

        this.cellFilter = item -> {

            if (frame == null || grid == null) {
                return false;
            }

            double px = item.getX();
            double py = item.getY();
            double pz = item.getZ();

            double x = frame.projectX(px, py, pz);
            double y = frame.projectY(px, py, pz);
            double z = frame.projectZ(px, py, pz);

            double[] point = new double[]{x,y,z};

            return pointFilter.test(point);
        };

        primaryHistograms = new HashMap<>();
        secondaryHistograms = new HashMap<>();
    }

    public 	void exportGrid(@NotNull Path folder){
        String label = context.getLabel();

        String filename = NAME_PARTS[2]
                + label + NAME_PARTS[0] + zoomLevel + NAME_PARTS[4] + timeStep;

        Path exportPath = folder.resolve(filename);

        this.grid.exportImage(
                exportPath,
                BIN_LIMIT,
                false,
                null
        );

    }

    public boolean buildAllAxes() {
        boolean rpt = buildHistograms(Slot.U);
        if (!buildHistograms(Slot.V)){
            rpt = false;
        }
        return rpt;
    }

    public boolean buildHistograms(@NotNull Slot axis) {
        if (grid == null) return false;

        int xcnt = grid.getWidth();
        int ycnt = grid.getHeight();

        int binCnt = axis == Slot.U ? xcnt : ycnt;
        int scanSize = axis == Slot.U ? ycnt : xcnt;

        int limit = (axis == Slot.U) ? grid.getHeight() : grid.getWidth();

        Histogram primary = new Histogram(binCnt, 1.0, 0.0);
        Histogram secondary = new Histogram(binCnt, 1.0, 0.0);

        primaryHistograms.put(axis, primary);

        Consumer<RasterCell> visit = sample -> {

            if (sample  == null) {
                return;
            } else if (sample.getCount() == 0) {
                return;
            }

            List<CloudPoint> items = sample.getItems();
            if (!CollectionUtil.isEmpty((Collection<?>) items)) {

                int bin = axis == Slot.U ? sample.getX() : sample.getY();

                primary.addValue(bin, items.size());
                secondary.add(bin);

            }
        };

        grid.forEachCell(visit);

        Histogram sparsePrimary = primary.applyThreshold(
                9, true,
                percentThreshold, DEFAULT_RATIO);

        Predicate<Integer> debugBreak = bin -> {
            return (context.getOrientation() == 1) && (axis == Slot.V) && bin == 29;
        };

        Predicate<Integer> binPredicate = bin -> {

            if (debugBreak.test(bin)){
                PlatformInfo.breakpoint();
            }

            int count = 0;

            for (int rel = -4; rel <= 4; ++rel) {

                int idx = bin + rel;

                if (idx < 0 || idx >= binCnt) {
                    continue;
                }

                for (int j = 0; j < scanSize; ++j) {

                    RasterCell sample = (axis == Slot.U)
                            ? grid.cellAtIndex(idx, j)
                            : grid.cellAtIndex(j, idx);

                    if (sample != null && sample.getCount() > 0) {
                        ++count;
                    }
                }
            }

            return count > 1.8 * limit;
        };

        Histogram dense = sparsePrimary.filter(binPredicate, (bin) -> {
            return bin > computeMaxCount(axis);
        });

        secondaryHistograms.put(axis, dense);

        return true;
    }

    private int computeMaxCount(@NotNull Slot axis){

        int cnt = axis == Slot.U
                ? grid.getHeight()
                : grid.getWidth();

        cnt *= BIN_LIMIT;

        final double UPPER_LIMIT_RATIO = 0.03 * 9.0;

        return (int) (UPPER_LIMIT_RATIO * cnt);
    }

    public void writeHistograms(@NotNull Path parentFolder){

        if (parentFolder == null) {
            return;
        }

        for (Slot axis : new Slot[] {Slot.U, Slot.V}) {

            String suffix = axis == Slot.U
                    ? ""
                    : "";

            Histogram primary = primaryHistograms.get(axis);
            Histogram secondary = secondaryHistograms.get(axis);


            String label = context.getLabel();
            String base = NAME_PARTS[6]
                    + label;
            base += NAME_PARTS[3] + timeStep;

            if (primary != null){
                String filename = base + NAME_PARTS[1] + suffix;
                Path pth = parentFolder.resolve(filename);
                primary.saveChart(pth.toString());
            }

             if (secondary != null){
                 String filename = base + NAME_PARTS[5] + suffix;
                 Path pth = parentFolder.resolve(filename);
                 secondary.saveChart(pth.toString());
             }
        }
    }

    public void forEachNonZeroBin(@NotNull Slot axis,
                                  @NotNull Consumer<Integer> visitor) {

        Histogram hist = secondaryHistograms.get(axis);

        if (hist == null) {
            return;
        }

        int[] counts = hist.getCounts();

        for (int i = 0; i < counts.length; ++i) {
            if (counts[i] > 0) {
                visitor.accept(i);
            }
        }
    }


    public Point2i getBinRange(@NotNull Slot axis) {

        Histogram hist = secondaryHistograms.get(axis);

        if (hist == null) {
            return null;
        }

        int[] counts = hist.getCounts();
        int limit = counts.length - 1;

        return new Point2i(0, limit);

    }

    public Point2i computeIndexRange(@NotNull ContourSurface segment) {


        Histogram hist = secondaryHistograms.get(segment.getOwner2().getOrientation());

        if (hist == null) {
            return null;
        }

        Slot axis = segment.getOwner2().getOrientation();

        Point3d wrd = segment.getMainCurve().endPoint(false);

        Point3d srf = context.getSettings().project(wrd);

        Point2i indexRng = grid.rangeAt(srf.x, srf.y);

        int limit = (axis == Slot.U)
                ? indexRng.x
                : indexRng.y;

        Counter low = new Counter(Integer.MAX_VALUE);
        Counter high = new Counter(Integer.MIN_VALUE);

        Consumer<Integer> visit = k -> {

            if (k <= limit) {

                if (k <= low.get()) {
                    return;
                }

                low.set(k);
                return;

            }

            if (k < high.get()) {
                high.set(k);
            }

        };

        forEachNonZeroBin(axis, visit);

        int rep = low.get();
        if (rep == Integer.MAX_VALUE) {
            rep = 0;
        }

        int top = high.get();
        if (top == Integer.MIN_VALUE) {
            top = hist.getBinCount() - 1;
        }

        return new Point2i(rep, top);
    }

    public Pair<Point3d, Point3d> getEndpoints(@NotNull Slot axis, int binIndex){

        int i = (axis == Slot.U) ? binIndex : 0;
        int j = (axis == Slot.U) ? 0 : binIndex;

        Point3d sp = grid.pointAt(i, j);

        i = (axis == Slot.U) ? binIndex : grid.getWidth() - 1;
        j = (axis == Slot.U) ? grid.getHeight() - 1 : binIndex;

        Point3d ep = grid.pointAt(i, j);


        sp = context.getSettings().unproject(sp);
        ep = context.getSettings().unproject(ep);

        return new Pair<>(sp, ep);
    }

    public static final int MIN_SAMPLES = 5;
    public static final int MAX_SAMPLES = 30;

    private static String[] decodeNameParts() {
        String[] parts = new String[7];
        int count = decodeBlob("", '\u0007', 80, parts, 0);
        decodeBlob("", '\u0011', 84, parts, count);
        return parts;
    }

    // A blob holds length-prefixed segments; the first segment's length is passed in.
    private static int decodeBlob(String blob, int firstLength, int base, String[] out, int count) {
        int length = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = blob.substring(pos, pos + length).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (base ^ keyAt(k % 7)));
            }
            out[count++] = new String(chars).intern();
            pos += length;
            if (pos >= blob.length()) {
                return count;
            }
            length = blob.charAt(pos);
            pos++;
        }
    }

    private static int keyAt(int index) {
        switch (index) {
            case 0:
                return 56;
            case 1:
                return 99;
            case 2:
                return 109;
            case 3:
                return 48;
            case 4:
                return 109;
            case 5:
                return 41;
            default:
                return 115;
        }
    }

    static {
        NAME_PARTS = decodeNameParts();
        percentThreshold = Settings2.PERCENT_THRESHOLD;
    }
}
