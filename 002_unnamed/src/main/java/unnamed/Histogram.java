/*
 * Builds and analyses one-dimensional histograms of equal-width bins, filled from raw values
 * (optionally masked), gray levels of images, byte buffers, RGB lists or a depth-masked panorama
 * frame. Each instance keeps a counts array plus derived statistics (range, bin width, total,
 * tallest bin, weighted sum), and every path that changes counts updates or recomputes those
 * statistics. Static helpers return plain 256-bin gray-level arrays and search bin arrays for
 * percentile windows and peaks. Instance methods smooth, pick peaks, filter and splice histograms,
 * render a chart to a JPG file, and read or write a labelled text form.
 */
package unnamed;

import rv3D.Nullable;
import resource.RvDepthBufferPano;
import tuples.Points.Point2i;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class Histogram {

    private static final Color defaultBackground = Color.BLACK;
    private static final Color defaultForeground = Color.GREEN;
    private static final boolean verbose = false;
    private static final Stroke defaultStroke = new BasicStroke(1);
    /**
     * Per-bin counts; null after reset or the no-argument constructor, so callers that index it
     * directly need a histogram that has bins.
     */
    protected int[] counts;
    protected double minValue;
    protected double maxValue;
    protected double binWidth;
    /**
     * Sum of all counts; getMean divides weightedSum by it.
     */
    protected long total;
    /**
     * Largest bin count; several constructors start it at Integer.MIN_VALUE so the first increment
     * always replaces it, while reset starts it at 0.
     */
    protected int maxCount;
    /**
     * Sum of value times count; addValue adds the exact values, whereas the constructors taking
     * counts and recalculateStats use each bin's lower edge, minValue + binWidth * index.
     */
    protected double weightedSum;
    /**
     * Caller-owned object carried along; no histogram logic reads it.
     */
    protected Object tag;
    /**
     * Label table used by loadText as the key separator and field keys, and by describe as the
     * line prefixes.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[17];
        int count = decodeStrings("", '\t', 55, decoded, 0);
        decodeStrings("", '\f', 68, decoded, count);
        strings = decoded;
    }

    // Each chunk is XOR-encoded; the char after a chunk holds the length of the next one.
    private static int decodeStrings(String data, int firstLength, int key, String[] out, int count) {
        int length = data.length();
        int chunkLength = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 49;
                        break;
                    case 1:
                        mask = 75;
                        break;
                    case 2:
                        mask = 73;
                        break;
                    case 3:
                        mask = 107;
                        break;
                    case 4:
                        mask = 76;
                        break;
                    case 5:
                        mask = 53;
                        break;
                    default:
                        mask = 84;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            out[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) {
                return count;
            }
            chunkLength = data.charAt(pos);
        }
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public int[] getCounts() {
        return counts;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getBinWidth() {
        return binWidth;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public long getTotal() {
        return total;
    }

    public int getBinCount() {
        return counts != null ? counts.length : 0;
    }

    public int getCount(int index) {
        // Any index outside the bins, or a histogram without bins, reads as 0 instead of throwing.
        return (counts != null && index >= 0 && index < counts.length) ? counts[index] : 0;
    }

    public double getMean() {
        // An empty histogram reports a mean of 0 rather than dividing by zero.
        return (total == 0) ? 0.0 : (weightedSum / total);
    }

    public Histogram() {
        reset();
    }

    /**
     * Leaves the histogram with no bins; add and addValue dereference counts, so bins must be
     * supplied again before values are added.
     */
    public void reset() {
        binWidth = 0.0;
        minValue = 0.0;
        maxValue = 0.0;
        total = 0;
        counts = null;
        maxCount = 0;
    }

    /**
     * Empty fixed layout: bin i covers minValue + i * binWidth up to the next edge, so 10 bins of
     * width 0.5 from 2 give maxValue 7.
     */
    public Histogram(int binCount, double binWidth, double minValue) {
        this.binWidth = binWidth;
        this.minValue = minValue;
        maxValue = minValue + (this.binWidth * binCount);
        total = 0;
        counts = new int[binCount];
        maxCount = Integer.MIN_VALUE;
    }

    /**
     * Copies the given counts and derives total, maxCount and a lower-edge weighted sum from them;
     * with a null array the histogram stays empty apart from width and minimum.
     */
    public Histogram(int[] counts, double binWidth, double minValue) {
        reset();
        this.binWidth = binWidth;
        this.minValue = minValue;
        if (counts != null) {
            maxValue = this.minValue + (this.binWidth * counts.length);
            maxCount = Integer.MIN_VALUE;
            this.counts = new int[counts.length];
            total = 0L;
            for (int i = 0; i < counts.length; i++) {
                this.counts[i] = counts[i];
                if (this.counts[i] > (this.maxCount)) {
                   this. maxCount = this.counts[i];
                }
                this.total += counts[i];
                weightedSum += counts[i] * (this.minValue + this.binWidth * i);
            }
        }
    }

    /**
     * Stores the given array itself, so later changes by either side are shared; total and
     * maxCount are taken as given and only the weighted sum is recomputed.
     */
    public Histogram(int[] counts, double minValue, double maxValue, double binWidth, long total, int maxCount) {
        this.counts = counts;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.binWidth = binWidth;
        this.total = total;
        this.maxCount = maxCount;
        weightedSum = 0.0;
        if (counts != null) {
            for (int i = 0; i < counts.length; i++) {
                weightedSum += counts[i] * (minValue + binWidth * i);
            }
        }
    }

    /**
     * Builds a 256-bin gray-level histogram of the image pixels that correspond to frame cells
     * with nonzero depth; a null frame gives an empty 0..255 histogram.
     */
    public Histogram(
        @Nullable RvDepthBufferPano frame,
        BufferedImage image,
        int i)
    {
        super();
        counts = new int[256];
        minValue = 0.0D;
        maxValue = 255D;
        binWidth = 1.0D;
        total = 0L;
        maxCount = Integer.MIN_VALUE;
        if(frame == null)
            return;
        int frameWidth = frame.getWidth();
        int frameHeight = frame.getHeight();
        int imageWidth = image.getWidth();
        for(int j = 0; j < frameWidth; j++)
        {
            for(int k = 0; k < frameHeight; k++)
            {
                // Cells with zero depth carry no measurement and are left out.
                if(frame.getDepth(j, k) == 0.0D)
                    continue;
                // Maps the frame cell to an image pixel, using the frame width, the offset i and
                // the image width.
                Point2i point = NumberUtils.toPoint(
                    j,
                    k,
                    0,
                    frameWidth,
                    i,
                    imageWidth);
                int l = image.getRGB(point.x, point.y);
                Color color = new Color(l);
                int i1 = ImageBytesReader.toGray(
                    color.getRed(),
                    color.getGreen(),
                    color.getBlue());
                // Gray levels are clamped so the index always fits the 256 bins.
                if(i1 >= 256)
                    i1 = 255;
                counts[i1]++;
                if(counts[i1] > (maxCount))
                   maxCount = counts[i1];
                total++;
            }
        }
    }

    /**
     * Sizes the bins from the data: the range runs from the smallest to the largest value, and
     * only entries whose mask value is 1 count when p is given (p must be at least as long as
     * values).
     */
    public Histogram(double[] values, short[] p, int binCount) {
        minValue = Double.POSITIVE_INFINITY;
        maxValue = Double.NEGATIVE_INFINITY;
        maxCount = Integer.MIN_VALUE;
        total = 0;
        counts = new int[binCount];
        if (p == null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] < minValue) {
                    minValue = values[i];
                }
                if (values[i] > maxValue) {
                    maxValue = values[i];
                }
            }
        } else {
            for (int i = 0; i < values.length; i++) {
                if (p[i] == 1) {
                    if (values[i] < minValue) {
                        minValue = values[i];
                    }
                    if (values[i] > maxValue) {
                        maxValue = values[i];
                    }
                }
            }
        }
        // Dividing by binCount - 1 lets the maximum land inside the last bin: values 0..10 with 11
        // bins give width 1, and 10 goes to bin 10.
        binWidth = (maxValue - minValue) / (binCount - 1);
        if (p == null) {
            for (int i = 0; i < values.length; i++) {
                add(values[i]);
            }
            return;
        }
        for (int i = 0; i < values.length; i++) {
            if (p[i] == 1) {
                add(values[i]);
            }
        }

    }

    /**
     * Same range scan as the bin-count constructor, but the width is fixed and the number of bins
     * follows from it.
     */
    public Histogram(double[] values, short[] p, double binWidth) {
        this.binWidth = binWidth;
        minValue = Double.POSITIVE_INFINITY;
        maxValue = Double.NEGATIVE_INFINITY;
        maxCount = Integer.MIN_VALUE;
        total = 0;
        if (p == null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] < minValue) {
                    minValue = values[i];
                }
                if (values[i] > maxValue) {
                    maxValue = values[i];
                }
            }
        } else {
            for (int i = 0; i < values.length; i++) {
                if (p[i] == 1) {
                    if (values[i] < minValue) {
                        minValue = values[i];
                    }
                    if (values[i] > maxValue) {
                        maxValue = values[i];
                    }
                }
            }
        }
        // One bin more than the whole widths in the range: min 2, max 7, width 2 gives 1 + 2 = 3
        // bins, and 7 falls into bin 2.
        counts = new int[1 + (int) ((maxValue - minValue) / this.binWidth)];
        if (p == null) {
            for (int i = 0; i < values.length; i++) {
                add(values[i]);
            }
            return;
        }
        for (int i = 0; i < values.length; i++) {
            if (p[i] == 1) {
                add(values[i]);
            }
        }
    }

    /**
     * Fixed layout chosen by the caller; values below minimumValue or past the last bin are
     * dropped by addValue.
     */
    public Histogram(double[] values, short[] p, int binCount, double binWidth, double minimumValue) {
        this.binWidth = binWidth;
        minValue = minimumValue;
        maxValue = minimumValue + (this.binWidth * binCount);
        total = 0;
        counts = new int[binCount];
        maxCount = Integer.MIN_VALUE;
        if (p == null) {
            for (int i = 0; i < values.length; i++) {
                add(values[i]);
            }
            return;
        }
        for (int i = 0; i < values.length; i++) {
            if (p[i] == 1) {
                add(values[i]);
            }
        }
    }

    public int add(double value) {
        return addValue(value, 1);
    }

    /**
     * Adds count copies of value to the bin found by truncating (value - minValue) / binWidth; a
     * bin outside the array changes nothing, and the returned index lets the caller tell which
     * case happened.
     */
    public int addValue(double value, int count) {
        int bin = (int) ((value - minValue) / binWidth);
        if (bin >= 0 && bin < counts.length) {
            counts[bin] += count;
            if (counts[bin] > (maxCount)) {
                 maxCount = counts[bin];
            }
            // Widens the recorded range if an accepted value lies beyond it.
            if (value < minValue) {
                minValue = value;
            }
            if (value > maxValue) {
                maxValue = value;
            }
            weightedSum += value * (double) count;
            total += count;
        }
        return bin;
    }

    /**
     * Inserts srcLength bins of source, starting at srcIndex, into this histogram at index clamped
     * to 0..length; for example [1,2,3] with index 1 and source [9,8] becomes [1,9,8,2,3].
     */
    public void splice(int index, Histogram source, int srcIndex, int srcLength) {
        if (srcLength != 0 && source != null && source.counts != null) {
            if (source.counts.length == 0) {
                return;
            }
            int[] destCounts = counts;
            int[] srcCounts = source.counts;
            int destLength = destCounts != null ? destCounts.length : 0;
            int dstIndex = index;
            if (dstIndex < 0) {
                dstIndex = 0;
            } else {
                if (dstIndex > destLength) {
                    dstIndex = destLength;
                }
            }
            // Bins before the insertion point are copied forward and those after it are copied
            // from the end backwards, leaving exactly srcLength free slots at dstIndex.
            int endLength = destLength + srcLength;
            int postLength = destLength - dstIndex;
            counts = new int[endLength];
            for (int k = 0; k < dstIndex; k++) {
                counts[k] = destCounts[k];
            }
            for (int k = 0; k < postLength; k++) {
                counts[endLength - 1 - k] = destCounts[destLength - 1 - k];
            }
            for (int k = 0; k < srcLength; k++) {
                counts[dstIndex + k] = srcCounts[srcIndex + k];
            }
            // minValue and binWidth are kept, so the inserted bins take on this histogram's layout
            // and all statistics are rebuilt from it.
            recalculateStats();
        }
    }

    /**
     * Appends all of the other histogram's bins after this histogram's last bin.
     */
    public void copyFrom(Histogram histogram) {
        splice(counts != null ? counts.length : 0, histogram, 0, (histogram != null && histogram.counts != null) ? histogram.counts.length : 0);
    }

    /**
     * Recomputes total, maxCount, maxValue and the lower-edge weighted sum from counts; without
     * bins only total and weightedSum are cleared.
     */
    private void recalculateStats() {
        total = 0;
        weightedSum = 0;
        if (counts == null) {
            return;
        }
        // The upper edge follows from the bin count, since splicing changes the number of bins.
        maxValue = minValue + binWidth * counts.length;
        maxCount = Integer.MIN_VALUE;
        for (int k = 0; k < counts.length; k++) {
            if (counts[k] > (maxCount)) {
                 maxCount = counts[k];
            }
            total += counts[k];
            weightedSum += counts[k] * (minValue + binWidth * k);
        }
    }

    /**
     * Returns {start, end} indices that trim each tail of bins until the next bin would bring that
     * tail's sum to percent * total; start and end are the last bins trimmed from each side, or 0
     * and length - 1 if none.
     */
    public static int[] findWindow(int[] bins, double percent, int minWidth) {
        int start = 0;
        int end = bins.length - 1;
        int total = 0;
        for (int i = 0; i < bins.length; i++) {
            total += bins[i];
        }
        // Example: ten bins of 1 with percent 0.3 need 3 per tail; the lower scan stops at bin 2
        // leaving start 1, the upper scan leaves end 8.
        double requiredCount = percent * (double) total;
        int foundCount = 0;
        for (int i = 0; i < bins.length; i++) {
            if (foundCount + bins[i] >= requiredCount) {
                break;
            }
            foundCount += bins[i];
            start = i;
        }
        foundCount = 0;
        for (int i = bins.length - 1; i >= 0; i--) {
            if (foundCount + bins[i] >= requiredCount) {
                break;
            }
            foundCount += bins[i];
            end = i;
        }
        // A window narrower than minWidth is widened downward from end; if that passes 0 it is
        // pinned to 0..minWidth instead.
        if (end - start < minWidth) {
            start = end - minWidth;
            if (start < 0) {
                start = 0;
                end = minWidth;
            }
        }
        return new int[]{start, end};
    }

    /**
     * Returns a 256-bin count of gray levels over every pixel of the image.
     */
    public static int[] fromImage(BufferedImage image) {
        int[] bins = new int[256];
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int rgb = image.getRGB(x, y);
                Color color = new Color(rgb);
                int intensity = ImageBytesReader.toGray(color.getRed(), color.getGreen(), color.getBlue());
                if (intensity >= 256) {
                    intensity = 255;
                }
                bins[intensity]++;
            }
        }
        return bins;
    }

    public static int[] fromImageRegion(BufferedImage image, int x0, int y0, int width, int height) {
        int[] bins = new int[256];
        for (int x = x0; x < x0 + width; x++) {
            // Pixels of the region that fall outside the image are skipped, so the region may
            // overhang any edge.
            if (x >= 0 && x < image.getWidth()) {
                for (int y = y0; y < y0 + height; y++) {
                    if (y >= 0 && y < image.getHeight()) {
                        int rgb = image.getRGB(x, y);
                        Color color = new Color(rgb);
                        int intensity = ImageBytesReader.toGray(color.getRed(), color.getGreen(), color.getBlue());
                        if (intensity >= 256) {
                            intensity = 255;
                        }
                        bins[intensity]++;
                    }
                }
            }
        }
        return bins;
    }

    /**
     * Reads width * height bytes as signed values shifted by 128, so byte -128 lands in bin 0 and
     * byte 0 in bin 128.
     */
    public static int[] fromBytes(byte[] bytes, int width, int height, boolean keepZero) {
        int[] bins = new int[256];
        for (int i = 0; i < width * height; i++) {
            int intensity = (((int) bytes[i]) + 0x80);
            if (intensity >= 256) {
                intensity = 255;
            }
            // When keepZero is false, bytes that map to bin 0 are not counted.
            if (intensity != 0 || keepZero) {
                bins[intensity]++;
            }
        }
        return bins;
    }

    public static int[] fromColors(List<CloudPoint> colors) {
        int[] bins = new int[256];
        for (CloudPoint item : colors) {
            Color color = new Color(item.getRgb());
            int intensity = ImageBytesReader.toGray(color.getRed(), color.getGreen(), color.getBlue());
            if (intensity >= 256) {
                intensity = 255;
            }
            bins[intensity]++;
        }
        return bins;
    }

    public static int[] fromRgbList(List<Integer> rgbList) {
        int[] bins = new int[256];
        for (Integer rgb : rgbList) {
            Color color = new Color(rgb);
            int intensity = ImageBytesReader.toGray(color.getRed(), color.getGreen(), color.getBlue());
            if (intensity >= 256) {
                intensity = 255;
            }
            bins[intensity]++;
        }
        return bins;
    }

    /**
     * Uses each value directly as a bin index and counts only values below 255.
     */
    public static int[] fromRgbListClamped(List<Integer> rgbList) {
        int[] bins = new int[256];
        for (Integer rgb : rgbList) {
            int value = rgb;
            if (value < 255) {
                bins[value]++;
            }
        }
        return bins;
    }

    /**
     * Draws the histogram onto a width by height image over the x range minimumX..maximumX and
     * saves it as JPG; the tallest bin reaches 80 percent of the height.
     */
    public void saveChartImage(double minimumX, double maximumX, int width, int height, String outputPath, Color background, Color foreground, boolean fill, Stroke stroke, @Nullable List<Integer> special) {
        double scaleFactor;
        double max;
        int k;
        max = binWidth;
        k = 0;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > k) {
                k = counts[i];
            }
        }
        int drawHeight = (int) (0.8f * height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        // Marker lines go first, in the inverse of the foreground color, so the histogram is drawn
        // over them.
        if (special != null) {
            g.setStroke(stroke);
            g.setColor(new Color(255 - foreground.getRed(), 255 - foreground.getGreen(), 255 - foreground.getBlue()));
            for (Integer item : special) {
                g.drawLine(item, 0, item, height);
            }
        }
        int[] x = new int[counts.length + 2];
        int[] y = new int[counts.length + 2];
        double scale = (maximumX - minimumX);
        scaleFactor = (max * width) / scale;
        // Pixel x of the first bin edge; each later edge advances width / (maximumX - minimumX)
        // pixels, one data unit per bin.
        double startingBin = (minValue - minimumX) * width / scale;
        x[0] = (int) startingBin;
        y[0] = (height - 1);
        for (int i = 0; i < counts.length; i++) {
            startingBin += width / scale;
            x[i + 1] = ((int) startingBin);
            // Bar tops are scaled to the tallest bin: with tallest 50 and height 100, drawHeight
            // is 80 and a count of 25 gives y = 99 - 40 = 59.
            y[i + 1] = (height - 1 - (int) ((float) drawHeight * counts[i] / k));
        }
        // The extra first and last points sit on the bottom row so the filled polygon closes along
        // the baseline.
        x[counts.length + 1] = ((int) startingBin);
        y[counts.length + 1] = (height - 1);
        g.setColor(foreground);
        // Outline mode draws one vertical line per point from the bottom edge up to its height;
        // fill mode fills the closed polygon.
        if (!fill) {
            g.setStroke(stroke);
            for (int i = 0; i < x.length - 1; i++) {
                g.drawLine(x[i], height, x[i], y[i]);
            }
        } else {
            Polygon p = new Polygon(x, y, x.length);
            g.fillPolygon(p);
        }
        g.dispose();
        ImageBytesReader.saveImage(image, outputPath, ImageFormat.JPG);
    }

    /**
     * Uses an x range of one unit per bin, with default colors, outline mode and the given
     * vertical marker positions.
     */
    public void saveChartWithMarks(int width, int height, String path, @Nullable List<Integer> xMarks) {
        saveChartImage(minValue, minValue + counts.length, width, height, path, defaultBackground, defaultForeground, false, defaultStroke, xMarks);
    }

    /**
     * One pixel per bin in a square image with no markers.
     */
    public void saveChart(String path) {
        int width = counts.length;
        int height = width;
        saveChartImage(minValue, minValue + counts.length, width, height, path, defaultBackground, defaultForeground, false, defaultStroke, null);
    }


    /**
     * Replaces each bin by the sum (not the average) of the bins within smoothingFactor / 2 on
     * each side, cut off at the ends; factor 3 turns [2,4,6] into [6,12,10].
     */
    private Histogram smooth(int smoothingFactor) {
        int[] newCounts = new int[counts.length];
        int maxCount = Integer.MIN_VALUE;
        int totalCount = 0;
        int radius = smoothingFactor / 2;
        for (int i = 0; i < newCounts.length; i++) {
            int sum = 0;
            for (int j = -radius; j <= radius; j++) {
                int index = i + j;
                if (index >= 0 && index < counts.length) {
                    sum += counts[index];
                }
            }
            newCounts[i] = sum;
            if (sum > maxCount) {
                maxCount = sum;
            }
            totalCount += sum;
        }
        return new Histogram(newCounts, minValue, maxValue, binWidth, totalCount, maxCount);
    }

    /**
     * Returns a histogram with the same layout that keeps only dominant peaks of the smoothed
     * counts, at their smoothed heights, and zero everywhere else.
     */
    public Histogram applyThreshold(int smoothingFactor, boolean useFullWidth, Settings2 thresholdType, double threshold) {
        Histogram smoothed = smooth(smoothingFactor);
        int[] smoothedCounts = smoothed.getCounts();
        int smoothedMaxCount = smoothed.getMaxCount();
        int radius = smoothingFactor / 2;

        int replacement = 0;
        boolean[] sign = new boolean[counts.length];
        int[] proposedCounts = new int[counts.length];

        int bestPeak = Integer.MIN_VALUE;
        int cutoff;

        // Keep only the local maxima of the smoothed counts
        for (int i = 0; i < counts.length; i++) {
            // Only bins with raw counts are candidates; bin 0 reads smoothedCounts[1], so at least
            // two bins are expected.
            if (counts[i] > 0) {
                // Bin 0 survives unless its right neighbour is higher, while the last bin must be
                // strictly higher than its left neighbour.
                if (i == 0) {
                    if (smoothedCounts[1] > smoothedCounts[0]) {
                        continue;
                    }
                } else if (i == counts.length - 1) {
                    if (smoothedCounts[i - 1] >= smoothedCounts[i]) {
                        continue;
                    }
                } else if (smoothedCounts[i - 1] > smoothedCounts[i] || smoothedCounts[i + 1] > smoothedCounts[i]) {
                    continue;
                }
                proposedCounts[i] = smoothedCounts[i];
                sign[i] = true;
                if (proposedCounts[i] > bestPeak) {
                    bestPeak = proposedCounts[i];
                }
            }
        }
        if (useFullWidth) {
            // PERCENT_THRESHOLD treats threshold as a fraction of the tallest smoothed bin, so 0.1
            // of 200 gives a cutoff of 20; any other type uses it as a count, and peaks at or
            // below the cutoff are dropped.
            cutoff = switch (thresholdType) {
                case PERCENT_THRESHOLD -> (int) (smoothedMaxCount * threshold);
                default -> (int) threshold;
            };
            for (int i = 0; i < proposedCounts.length; i++) {
                if (sign[i] && smoothedCounts[i] <= cutoff) {
                    proposedCounts[i] = replacement;
                    sign[i] = false;
                }
            }
        }
        // Peaks sorted by height, highest first
        List<Integer> peakMaxima = new ArrayList<>();
        // Insertion sort in step with peakMaxima: a peak is placed before the first stored value
        // that is strictly smaller, so equal heights keep their bin order.
        List<Integer> peakIndices = new ArrayList<>();
        for (int i = 0; i < proposedCounts.length; i++) {
            if (!sign[i]) {
                continue;
            }
            int peakValue = proposedCounts[i];
            int insertionIndex = -1;
            int j = 0;
            for (int peakValue2 : peakMaxima) {
                if (peakValue <= peakValue2) {
                    j++;
                    continue;
                }
                insertionIndex = j;
                break;
            }
            if (insertionIndex == -1) {
                peakMaxima.add(peakValue);
                peakIndices.add(i);
            } else {
                peakMaxima.add(insertionIndex, peakValue);
                peakIndices.add(insertionIndex, i);
            }
        }
        boolean[] removed = new boolean[sign.length];
        for (int j = 0; j < removed.length; j++) {
            removed[j] = false;
        }
        // Higher peaks suppress lower peaks within the smoothing radius
        for (int i = 0; i < peakMaxima.size(); i++) {
            int peakValue = peakMaxima.get(i);
            int center = peakIndices.get(i);
            for (int j = -radius; j <= radius; j++) {
                if (j == 0) {
                    continue;
                }
                int index = center + j;
                if (index >= 0 && index < proposedCounts.length && !removed[index]) {
                    sign[index] = false;
                }
            }
            // Here removed marks peaks that have already cleared their neighbourhood; lower peaks
            // processed later can no longer clear them.
            if (sign[center]) {
                removed[center] = true;
            }
        }
        int finalPeakCount = 0;
        int finalMaxCount = Integer.MIN_VALUE;
        int[] finalCounts = new int[counts.length];
        for (int i = 0; i < proposedCounts.length; i++) {
            // Bins without a surviving peak take the replacement value 0, and the new total is the
            // sum of the remaining peak heights.
            int p = sign[i] ? proposedCounts[i] : replacement;
            finalCounts[i] = p;
            finalPeakCount += p;
            if (p > finalMaxCount) {
                finalMaxCount = p;
            }
        }
        return new Histogram(finalCounts, minValue, maxValue, binWidth, finalPeakCount, finalMaxCount);
    }

    /**
     * With both predicates null the same instance is returned, not a copy.
     */
    public Histogram filter(Predicate<Integer> index, Predicate<Integer> value) {
        if (index == null && value == null) {
            return this;
        }
        Histogram result = new Histogram(getBinCount(), binWidth, minValue);
        int[] values = getCounts();
        for (int i = 0; i < values.length; i++) {
            if (index == null || index.test(i)) {
                int count = values[i];
                if (value == null || value.test(count)) {
                    // Re-adds the count at the bin's lower edge, which addValue maps back to bin i
                    // in a histogram with the same minimum and width.
                    result.addValue(minValue + i * binWidth, count);
                }
            }
        }
        return result;
    }

    /**
     * Parses a histogram from the text form read by loadText.
     */
    public static Histogram fromString(String data) {
        Histogram hist = new Histogram();
        hist.loadText(data);
        return hist;
    }

    /**
     * Clears every field, then reads one key and value per line; unknown keys are ignored and a
     * malformed number throws.
     */
    public void loadText(String data) {
        binWidth = 0.0;
        minValue = 0.0;
        maxValue = 0.0;
        total = 0;
        maxCount = 0;
        counts = null;
        weightedSum = 0.0;
        int bandCount = 0;
        String values = "";
        String[] lines = data.split("\n");
        for (int j = 0; j < lines.length; j++) {
            // A line with no separator, or more than one, gets an empty value, which fails to
            // parse if its key is a numeric field.
            String[] parts = lines[j].split(strings[7]);
            String key = parts[0];
            String value = parts.length == 2 ? parts[1] : "";
            if (key.equals(strings[13])) {
                minValue = Double.parseDouble(value.trim());
            } else if (key.equals(strings[9])) {
                maxValue = Double.parseDouble(value.trim());
            } else if (key.equals(strings[10])) {
                binWidth = Double.parseDouble(value.trim());
            } else if (key.equals(strings[8])) {
                total = Long.parseLong(value.trim());
            } else if (key.equals(strings[14])) {
                weightedSum = Double.parseDouble(value.trim());
            } else if (key.equals(strings[0])) {
                maxCount = Integer.parseInt(value.trim());
            } else if (key.equals(strings[4])) {
                bandCount = Integer.parseInt(value.trim());
            } else if (key.equals(strings[11])) {
                values = value.trim();
            }
        }

        // Counts are only allocated when a positive band count was given; the values field fills
        // them from index 0.
        if (bandCount > 0) {
            counts = new int[bandCount];
            if (!CollectionUtil.isEmpty(values)) {
                String[] countStrings = values.split("");
                for (int i = 0; i < countStrings.length; i++) {
                    counts[i] = Integer.parseInt(countStrings[i].trim());
                }
            }
        }
    }

    /**
     * Returns one labelled line per statistic, followed by a line holding all bin counts in order;
     * it needs bins to be present.
     */
    public List<String> describe() {
        List<String> out = new ArrayList<>();
        int bandCount = counts.length;
        out.add(strings[15] + bandCount);
        double min = minValue;
        out.add(strings[2] + min);
        double max = maxValue;
        out.add(strings[3] + max);
        double bandWidth = binWidth;
        out.add(strings[12] + bandWidth);
        long t = total;
        out.add(strings[5] + t);
        double ws = weightedSum;
        out.add(strings[16] + ws);
        int maxC = maxCount;
        out.add(strings[1] + maxC);
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < bandCount; j++) {
            int value = counts[j];
            sb.append(value);
            if (j < bandCount - 1) {
                sb.append("");
            }
        }
        String countText = sb.toString();
        out.add(strings[6] + countText);
        return out;
    }

    /**
     * Searches outward from the middle bin toward each end for the first bin above minPeak and
     * returns the one nearer the middle; on a tie the search toward bin 0 wins, and if neither
     * finds one the middle bin comes back.
     */
    public int findNearestPeakBin( int minPeak) {
        int k = getBinCount();
        int i = k / 2;
        int[] bins = getCounts();
        int leftBin = findNearestPeak(bins, i, k - 1, k, i, true, minPeak);
        int rightBin = findNearestPeak(bins, i, 0, k, i, true, minPeak);
        return Math.abs(leftBin - i) < Math.abs(rightBin - i) ? leftBin : rightBin;
    }

    /**
     * Returns the leftmost bin within range of center, clamped to the array, whose count exceeds
     * minCount, or -1 if none does.
     */
    public static int findPeakInRange(int[] bins, int center, int range, int binCount, int minCount) {
        int leftMost = Math.max(center - 1 * range, 0);
        int rightMost = Math.min(center + 1 * range, binCount - 1);
        for (int i = leftMost; i <= rightMost; i++) {
            int pValue = bins[i];
            if (pValue > 0) {
                if (pValue > minCount) {
                    return i;
                }
            }

        }
        return -1;
    }

    /**
     * Walks from startBin to endBin inclusive in either direction, skipping bins outside
     * 0..binCount - 1.
     */
    public static int findNearestPeak(int[] bins, int startBin, int endBin, int binCount, int bestPeak, boolean firstPeak, int minCount) {
        int direction = endBin < startBin ? -1 : 1;
        int currentBest = bestPeak;
        // bestPeak -1 means no starting candidate, so any positive bin can win; otherwise a bin
        // must beat the starting bin's count.
        int maxP = currentBest != -1 ? bins[currentBest] : Integer.MIN_VALUE;
        for (int i = 0; i <= Math.abs(endBin - startBin); i++) {
            int bin = startBin + direction * i;
            if (bin >= 0 && bin < binCount) {
                int pValue = bins[bin];
                if (pValue > 0) {
                    // In first-peak mode the walk stops at the first bin above minCount; otherwise
                    // it keeps the highest positive bin, and the earlier one wins on ties.
                    if (firstPeak && pValue > minCount) {
                        return bin;
                    }
                    if (pValue > maxP) {
                        maxP = pValue;
                        currentBest = bin;
                    }
                }
            }
        }
        // Returns bestPeak unchanged when no bin qualified.
        return currentBest;
    }
}
